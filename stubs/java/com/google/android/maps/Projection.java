// Stand-in for the Google Maps v1 add-on: a flat projection around the MapView's centre (256 pixels span the world at zoom 0).
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double pixelsPerE6 = (256 << mapView.zoom) / 360e6;
		out.x = mapView.getWidth() / 2 + (int) Math.round((in.longitudeE6 - mapView.center.longitudeE6) * pixelsPerE6);
		out.y = mapView.getHeight() / 2 - (int) Math.round((in.latitudeE6 - mapView.center.latitudeE6) * pixelsPerE6);
		return out;
	}
}
