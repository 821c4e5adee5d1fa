/*
 * Serves as a base map screen that shows event markers, the user's GPS position with an accuracy
 * circle, and an ad banner. onCreate adds two overlays to the map: MapViewOverlay for events and
 * MyLocationOverlay for position. On a fresh start it centres the map on a fixed point. A GPS
 * listener is registered in onResume and removed in onStop, and it writes each fix into the
 * location overlay, which draws it on the next map redraw. Subclasses set mapViewName before
 * onCreate and override OnDataChanged, which runs on every resume. The ad view is loaded and
 * resumed in onResume, paused in onPause and destroyed in onDestroy.
 */
package com.belratra.razmere.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.belratra.R;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.service.LocationEventsManager;

import java.util.List;

public class MapTabView extends MapActivity {

    /**
     * This value is read once in onCreate and passed to the event overlay. It then appears in the
     * "caller" extra as the name plus " map".
     */
    protected String mapViewName = "No set"; // filled in child classes
    public MapController mapController;
    public MapView mapView; // this must be put in layout
    public MapViewOverlay mItemsOverlay;
    public LocationEventsManager locationEventsManager = null;
    private MyLocationOverlay myLocationOverlay;
    private LocationManager locationManager;
    private AdView mAdmobBannerView;
    private LocationListener locationListener;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_tab_view);

        // Configure the Map
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(false);
        List<Overlay> mapOverlays = mapView.getOverlays();

        Drawable drawable = this.getResources().getDrawable(R.drawable.icon);
        // These 20x20 bounds apply to the default marker; events with their own icon replace it in
        // MapViewOverlay.
        drawable.setBounds(0, 0, 20, 20);

        mItemsOverlay = new MapViewOverlay(drawable, this, mapView, mapViewName);
        mapOverlays.add(mItemsOverlay);

        locationEventsManager = LocationEventsManager.GetInstance(getApplicationContext());

        myLocationOverlay = new MyLocationOverlay();
        mapOverlays.add(myLocationOverlay);

        mAdmobBannerView = (AdView) findViewById(R.id.addView);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mapController = mapView.getController();
        // A restored activity skips the initial centring and zoom.
        if(savedInstanceState == null) {
            // GeoPoint takes microdegrees, so these are degrees times 1E6.
            mapController.setCenter(new GeoPoint(46070526, 14550737));
            if (mapView.getZoomLevel() < 9)
                mapController.setZoom(9);
            // The location overlay was just created and holds no fix yet, so this call only stores
            // null.
            ShowMyLocation(false);
        }

        locationListener = new LocationListener() {

            public void onLocationChanged(Location location) {
                UpdatePositionOnScreen(location, false, false);

            }

            public void onProviderDisabled(String provider) {

            }

            public void onProviderEnabled(String provider) {

            }

            public void onStatusChanged(String provider, int status,
                    Bundle extras) {
                // On loss of GPS the stored fix is cleared, so the overlay stops drawing the
                // position marker.
                if (status == LocationProvider.TEMPORARILY_UNAVAILABLE
                        || status == LocationProvider.OUT_OF_SERVICE) {
                    UpdatePositionOnScreen(null, false, false);
                }

            }
        };

    }

    public void OnDataChanged() {
        // On map data changed, overridden in child classes
    }

    @Override
    public void onResume() {
        super.onResume();
        // A minimum time and distance of 0 delivers every GPS fix. None of them move the camera,
        // because forceUpdate is false.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        // This lets a subclass reload its map data each time the screen returns to the foreground.
        OnDataChanged();

        AdRequest adRequest = new AdRequest.Builder()
                                           .build();
        mAdmobBannerView.loadAd(adRequest);
        mAdmobBannerView.resume();
    }

    @Override
    public void onPause() {
        mAdmobBannerView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdmobBannerView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry Initialization
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
        // Updates stop in onStop, but the listener is registered in onResume.
        locationManager.removeUpdates(locationListener);
        super.onStop();
    }

    public void FocusEvent(LocationEvent locationEvent) {

        mItemsOverlay.setFocus(locationEvent);

    }

    public void ShowMyLocation(boolean setcenter) {
        try {

            // This re-centres on the last stored fix. It does nothing when no fix has arrived yet.
            UpdatePositionOnScreen(myLocationOverlay.currentLocation, true, setcenter);

        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void UpdatePositionOnScreen(Location l, boolean forceUpdate, boolean setcenter) {
        myLocationOverlay.currentLocation = l;
        if (forceUpdate && l != null) {
            // Degrees become truncated microdegrees; for example, 14.5507379 becomes 14550737.
            GeoPoint point = new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
            mapController.animateTo(point);
            mapView.invalidate();
            if(setcenter) {
                // The zoom is raised to at least 10 only when centring is asked for; a closer zoom
                // is kept.
                if(mapView.getZoomLevel() < 10)
                    mapController.setZoom(10);
            }
        }

    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Draws a circle around the stored fix whose radius is the fix's accuracy, with the location
     * icon at its centre.
     */
    class MyLocationOverlay extends Overlay {
        public Location currentLocation;

        private Point center;
        private Point left;
        private int width;
        private int height;
        private Drawable drawable;
        private Paint accuracyPaint;

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                long when) {
            super.draw(canvas, mapView, shadow);

            accuracyPaint = new Paint();
            accuracyPaint.setAntiAlias(true);
            accuracyPaint.setStrokeWidth(2.0f);

            drawable = mapView.getContext().getResources()
                    .getDrawable(R.drawable.myloc);
            width = 40;
            height = 40;
            center = new Point();
            left = new Point();
            Projection projection = mapView.getProjection();

            if (currentLocation != null) {
                double latitude = currentLocation.getLatitude();
                double longitude = currentLocation.getLongitude();
                float accuracy = currentLocation.getAccuracy();
                float[] result = new float[1];
                // This measures one degree of longitude at this latitude in metres, which is used
                // to turn the accuracy into degrees.
                Location.distanceBetween(latitude, longitude, latitude,
                        longitude + 1, result);
                float longitudeLineDistance = result[0];

                // The accuracy in metres divided by metres per degree gives a longitude offset. If
                // one degree spans 77000 m, an accuracy of 50 m gives about 0.00065 degrees west
                // of the fix.
                GeoPoint leftGeo = new GeoPoint((int) (latitude * 1000000),
                        (int) ((longitude - accuracy / longitudeLineDistance) * 1000000));
                GeoPoint myLocation = new GeoPoint(
                        (int) (latitude * 1000000),
                        (int) (longitude * 1000000));
                projection.toPixels(leftGeo, left);
                projection.toPixels(myLocation, center);
                // The pixel gap between the fix and that western point is the circle radius at the
                // current zoom.
                int radius = center.x - left.x;

                accuracyPaint.setColor(0xff6666ff);
                accuracyPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

                // The high byte is alpha, so this fill is mostly transparent, while the outline
                // above is opaque.
                accuracyPaint.setColor(0x186666FF);
                accuracyPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

                // Configure the bounds of the drawable
                drawable.setBounds(center.x - width / 2, center.y - height / 2,
                        center.x + width / 2, center.y + height / 2);

                // The icon is 40 by 40 pixels and centred on the fix.
                drawable.draw(canvas);
            }

            return true;

        }

    }
}
