/*
 * Holds one serializable event or camera with its position, start time and picture number, and
 * formats it for display. The time-ago text counts from validFrom to the current clock. The
 * distance comes from the last GPS fix held by a static LocationManager shared by every instance,
 * so Init must run before any distance is available. The icon is looked up as a drawable resource
 * named from pictureId.
 */
package com.belratra.razmere.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class LocationEvent implements Serializable {
    /**
     * Fixed version number, so lists written by LocationEventsService.SaveLocal can still be read
     * back after the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;
    public int id;
    public Date validFrom;
    public String title;
    public String text;
    public double latitude;
    public double longitude;
    public int pictureId;
    /**
     * Set to true by LocationEventsService.LoadServer for events from the server, and cleared when
     * events are marked seen, which also happens after a load from disk.
     */
    public boolean isNew = false;
    public ArrayList<EventCamera> cameras = new ArrayList<EventCamera>();

    private static LocationManager locationManager;

    public String GetTimeAgoString() {
        String timeAgo;

        if (this.validFrom == null) {
            timeAgo = "?";
        } else {
            Date today = new Date();

            long diff = today.getTime() - this.validFrom.getTime();
            // Each unit truncates toward zero, and the largest nonzero unit wins: 90 minutes gives
            // diffMinutes 90, diffHours 1 and diffDays 0, so the hour branch is taken. A validFrom
            // in the future gives a negative diff and ends in the last branch.
            final long diffMinutes = diff / (60 * 1000);
            final long diffHours = diff / (60 * 60 * 1000);
            final long diffDays = diff / (24 * 60 * 60 * 1000);

            if (diffDays > 0) {
                if (diffDays == 1) {
                    timeAgo = "Pred 1 dnevom";
                } else if (diffDays == 2) {
                    timeAgo = "Pred 2 dnevoma";
                } else {
                    timeAgo = "Pred " + diffDays + " dnevi";
                }
            } else if (diffHours > 0) {

                if (diffHours == 1) {
                    timeAgo = "Pred 1 uro";
                } else if (diffHours == 2) {
                    timeAgo = "Pred 2 urama";
                } else {
                    timeAgo = "Pred " + diffHours + " urami";
                }
            } else if (diffMinutes > 0) {
                if (diffMinutes == 1) {
                    timeAgo = "Pred 1 minuto";
                } else if (diffMinutes == 2) {
                    timeAgo = "Pred 2 minutama";
                } else {
                    timeAgo = "Pred " + diffMinutes + " minutami";
                }
            } else {
                timeAgo = "Pravkar";
            }
        }

        return timeAgo;
    }

    @SuppressWarnings("deprecation")
    public int GetDistanceFromHere() {
        try {
            if (locationManager != null) {
                // Only the cached GPS fix is read and no new fix is requested, so without an
                // earlier fix the method returns -1.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    float[] distance_between = new float[2];
                    Location.distanceBetween(latitude, longitude, location.getLatitude(),
                            location.getLongitude(), distance_between);

                    if (distance_between.length > 0) {
                        // Element 0 holds the distance in meters, which is truncated to an int.
                        return (int) distance_between[0];
                    }
                }
            }
        } catch (Exception e) {
        }

        // -1 means unknown: Init was never called, there is no fix, or something above threw.
        return -1;
    }

    public String GetDistanceFromHereString() {
        int d = GetDistanceFromHere();

        // For example, 950 gives "950m" and 2600 gives "2km", because kilometres are truncated
        // rather than rounded; -1 gives an empty string.
        return d < 0 ? "" : d < 1000 ? d + "m" : (int) (d / 1000.0) + "km";
    }

    public String GetTimeAndDistanceString() {
        String distance = GetDistanceFromHereString();

        // The distance part is left off when the empty string for an unknown distance comes back.
        return GetTimeAgoString() + (distance != "" ? (", Oddaljenost: " + distance) : "");
    }

    public BitmapDrawable GetIconBitmapDrawable(Context context) {
        // The resource name is "event" followed by pictureId, so pictureId 3 looks up drawable
        // event3. When no such drawable exists, the identifier is 0 and getDrawable throws. The
        // cast requires the resource to be a bitmap.
        int resID = context.getResources().getIdentifier("event" + pictureId,
                "drawable", context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(resID);

        return ((BitmapDrawable) drawable);
    }

    public static void Init(Context c) {
        // Stores the location service in the static field shared by all instances; a later call
        // replaces it.
        locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }
}
