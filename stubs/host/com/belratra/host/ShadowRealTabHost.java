// Robolectric host glue (registered in src/test/resources/robolectric.properties): adds nothing to TabHost, so the
// real TabHost runs in place of Robolectric's ShadowTabHost and starts each tab's activity through the
// LocalActivityManager of MainActivity, as on a device.
package com.belratra.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
