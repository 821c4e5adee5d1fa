// Robolectric host glue (registered in src/test/resources/robolectric.properties): Robolectric's own TabActivity shadow
// hands out a TabHost of its own, outside the layout, so TabHost.setup() finds no TabWidget. This shadow leaves
// TabActivity's own getTabHost() (the layout's TabHost) in place.
package com.belratra.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class ShadowLayoutTabActivity extends ShadowActivityGroup {
}
