/*
 * Wraps FlurryAgent.logEvent, either with no parameters or with a single key/value pair put into a
 * new map on each call.
 */
package com.belratra.razmere.common;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryEvents {

    public static void logEvent(String event, String paramKey, String paramValue) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(paramKey, paramValue);

        FlurryAgent.logEvent(event, params);
    }

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }

}
