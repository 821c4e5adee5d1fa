// Stand-in for the Google Maps v1 add-on: a layer drawn over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	// A tap on the MapView at (x, y) pixels; true when this layer took it.
	boolean tap(int x, int y, MapView mapView) {
		return false;
	}
}
