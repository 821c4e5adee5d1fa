/*
 * Checks how LocationEvent and EventCamera turn times and distances into display text. Ages come
 * out with singular, dual and plural forms for minutes, hours and days. Distances are shown in
 * metres, in whole kilometres, or not at all, and the distance from here uses the device's last
 * known GPS fix.
 */
package com.belratra.razmere.models;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationEventTest {

	private static String ago(long minutes) {
		LocationEvent event = new LocationEvent();
		// The extra second puts the age one second past the whole number of minutes, so it lies
		// inside the intended minute rather than on its boundary.
		event.validFrom = new Date(System.currentTimeMillis() - minutes * 60 * 1000 - 1000);
		return event.GetTimeAgoString();
	}

	@Test
	public void timeAgoUsesSingularDualAndPluralForms() {
		// An event without validFrom gives "?".
		assertEquals("?", new LocationEvent().GetTimeAgoString());
		assertEquals("Pravkar", ago(0));
		assertEquals("Pred 1 minuto", ago(1));
		assertEquals("Pred 2 minutama", ago(2));
		assertEquals("Pred 5 minutami", ago(5));
		assertEquals("Pred 1 uro", ago(60));
		assertEquals("Pred 2 urama", ago(120));
		assertEquals("Pred 5 urami", ago(300));
		assertEquals("Pred 1 dnevom", ago(24 * 60));
		assertEquals("Pred 2 dnevoma", ago(2 * 24 * 60));
		assertEquals("Pred 5 dnevi", ago(5 * 24 * 60));
	}

	@Test
	public void distancesInMetresKilometresOrNone() {
		EventCamera cam = new EventCamera();
		cam.distance = -1;
		// A distance of -1 means there is none and yields an empty string.
		assertEquals("", cam.GetDistanceString());
		cam.distance = 850;
		assertEquals("850m", cam.GetDistanceString());
		cam.distance = 3200;
		// 3200 m shows as whole kilometres: "3km".
		assertEquals("3km", cam.GetDistanceString());

		Context context = RuntimeEnvironment.getApplication();
		// Init is given the application before any distance from here is asked for.
		LocationEvent.Init(context);
		LocationEvent event = new LocationEvent();
		event.latitude = 46.0;
		event.longitude = 14.5;
		// With no last known fix, the distance from here is empty, and the combined string holds
		// only the time part "?".
		assertEquals("", event.GetDistanceFromHereString());
		assertEquals("?", event.GetTimeAndDistanceString());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.0);
		here.setLongitude(14.51);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// 0.01 degrees of longitude at 46 degrees north is about 774 m, so the result stays in
		// metres.
		assertEquals("774m", event.GetDistanceFromHereString());
		here.setLongitude(14.6);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// 0.1 degrees is about 7.7 km and shows as "7km", so the fraction is dropped rather than
		// rounded up.
		assertEquals("?, Oddaljenost: 7km", event.GetTimeAndDistanceString());
	}
}
