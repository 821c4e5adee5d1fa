/*
 * Holds app-wide constants: an analytics key and widget refresh periods of 60 seconds locally and
 * 900 seconds remotely.
 */
package com.belratra.razmere.common;

public class AppConfig {

    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

    public static final int WIDGET_UPDATE_LOCAL_PERIOD_SECONDS = 60; /* 1 min */
    public static final int WIDGET_UPDATE_REMOTE_PERIOD_SECONDS = 15 * 60; /* 15 min */

}
