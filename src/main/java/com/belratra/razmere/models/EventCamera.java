/*
 * A serializable camera record with a name, URL and distance, where distance is shown in metres
 * below 1000, in truncated kilometres from 1000 up, and as an empty string when negative.
 */
package com.belratra.razmere.models;

import java.io.Serializable;

public class EventCamera implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String url;
    public int distance;
    /**
     * Static, so one value is shared by all instances.
     */
    public static int maxDistance = 5000;

    public String GetDistanceString() {
        // For example, 750 gives "750m", 2500 gives "2km" and -1 gives "".
        return distance < 0 ? "" : distance < 1000 ? distance
                + "m" : (int) (distance / 1000.0) + "km";
    }
}
