/*
 * Holds traffic events as tappable map markers. setOverlayItems rebuilds two parallel lists,
 * mOverlays and mLocationEvents, in which index i describes the same event. setFocus and onTap
 * rely on that match. populate() makes the base class read size() and createItem, so it must run
 * after the lists change. Event icons are scaled to 25 dp wide, keep their aspect ratio, and are
 * centred on the point. Taps open EventDetailsActivity with the event and a caller name.
 */
package com.belratra.razmere.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.views.EventDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class MapViewOverlay extends ItemizedOverlay<OverlayItem> {
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private Context mContext;
    private MapView mMapView;
    private List<LocationEvent> mLocationEvents = new ArrayList<LocationEvent>();
    private String overlayName;

    public MapViewOverlay(Drawable marker, Context context, MapView mapView, String parentName) {
        // The default marker is anchored so that its bottom centre sits on the point.
        super(boundCenterBottom(marker));
        mContext = context;
        mMapView = mapView;
        overlayName = parentName;
    }

    /**
     * set OverlayItems according to scale of DPI
     *
     * @param l
     *            List of LocationEvent that convert to draw on maps
     */
    public synchronized void setOverlayItems(List<LocationEvent> l) {
        // Icon size setting
        int iconBaseSize = 25; // 25dp
        // This converts dp to pixels for the screen density; at a density of 2.0, 25 dp becomes 50
        // px.
        int iconSizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, iconBaseSize, mContext
                        .getResources().getDisplayMetrics());

        // Initial
        mOverlays.clear();
        mLocationEvents.clear();
        // populate runs on the emptied lists, so the base class drops the old items before the
        // rebuild.
        populate();

        // Setup OverlayItems and store in mOverlays
        for (int i = 0; i < l.size(); i++) {
            LocationEvent location = l.get(i);

            // Create overlay item
            GeoPoint point = new GeoPoint(
                    (int) (location.latitude * 1E6),
                    (int) (location.longitude * 1E6)
            );
            OverlayItem overlayitem = new OverlayItem(point, location.title,
                    location.text);

            BitmapDrawable bd = location.GetIconBitmapDrawable(mContext);
            if(bd != null) {
                // The bounds set by boundCenter are replaced just below by the scaled size.
                bd = (BitmapDrawable) boundCenter(bd);

                // Setup icon size by scale (according to DPI), centred on its point
                int iconHeightPx = (int) (iconSizePx * (bd
                        .getIntrinsicHeight() / (float) bd.getIntrinsicWidth()));
                bd.setBounds(-iconSizePx / 2, -iconHeightPx / 2,
                        iconSizePx - iconSizePx / 2, iconHeightPx - iconHeightPx / 2);

                // Events without an icon keep the default marker given to the constructor.
                overlayitem.setMarker(bd);
            }
            // Put into list
            mOverlays.add(overlayitem);
        }
        // Events are appended in the same order as mOverlays, which keeps the two lists aligned by
        // index.
        mLocationEvents.addAll(l);

        // Reload maps items
        populate();
    }

    public synchronized void setFocus(LocationEvent event) {

        for (int i = 0; i < mOverlays.size(); i++) {

            // Events are matched by id, and the first match wins. If nothing matches, the map is
            // left as it is.
            if (event.id == mLocationEvents.get(i).id) {
                super.setFocus(mOverlays.get(i));
                MapController mapController = mMapView.getController();
                mapController.setCenter(mOverlays.get(i).getPoint());
                if (mMapView.getZoomLevel() < 10) {
                    mapController.setZoom(10);
                }
                break;
            }
        }

    }

    /**
     * The base class calls this during populate for each index below size().
     */
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    public int size() {
        return mOverlays.size();
    }

    protected synchronized boolean onTap(int index) {
        
        // Indices outside the event list are ignored, but the tap is still consumed below.
        if (index >= 0 && index < mLocationEvents.size()) {

            Intent eventDetailsIntend = new Intent(mContext, EventDetailsActivity.class);

            eventDetailsIntend.putExtra("locationEvent", mLocationEvents.get(index));

            // The caller extra is the parent screen's name followed by " map".
            eventDetailsIntend.putExtra("caller", overlayName + " map");

            mContext.startActivity(eventDetailsIntend);
        }

        return true;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // Every pass is forwarded as a non-shadow pass, so marker shadows are never drawn.
        super.draw(canvas, mapView, false);

    }


}
