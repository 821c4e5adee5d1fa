// Stand-in for the Google Maps v1 add-on (not served; the map renderer is not rebuilt): an Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
