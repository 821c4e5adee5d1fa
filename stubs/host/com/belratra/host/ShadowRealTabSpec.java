// Robolectric host glue (registered in src/test/resources/robolectric.properties): adds nothing to TabHost.TabSpec.
// Robolectric's own TabSpec shadow keeps the indicator and the content to itself, and the real TabHost then
// refuses the tab.
package com.belratra.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
