/*
 * Tests the push-message receiver against the API server that AppHarness starts on a copy of the
 * sample data. Registration broadcasts store the id in shared preferences and on the server, or
 * remove it from both. A message received while the app is open fetches the events again into the
 * open list. With the app closed, the message raises a notification only when a registration id is
 * stored and a time window allows it. setNoon and restoreZone shift the default time zone so the
 * local clock reads 12:xx during each test, which the windows from 11:0 to 13:0 rely on.
 */
package com.belratra.razmere.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.belratra.razmere.AppHarness;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.service.BelraTraService;
import com.belratra.razmere.views.EventsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.TimeZone;

import static com.belratra.host.Host.waitFor;
import static com.belratra.host.Host.waitForServerTask;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class C2DMRegistrationReceiverTest extends AppHarness {

	/**
	 * All three registration broadcasts use this action with the "com.belratra" category; they
	 * differ only in the extra they carry: registration_id, error or unregistered.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/**
	 * Read when JUnit builds the test instance, before setNoon runs, so restoreZone can put back
	 * the zone the JVM had.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	// The clock for the notification windows: a time zone in which it is now 12:xx.
	@Before
	public void setNoon() {
		// Example: if the UTC hour is 9, the format gives "GMT+3" and local time becomes 12:xx; at
		// 15 UTC it gives "GMT-3". %+d always prints a sign, so at 12 UTC the id is "GMT+0". The
		// minutes are left unchanged.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
	}

	@After
	public void restoreZone() {
		// Without this, later tests in the same JVM would keep the shifted zone.
		TimeZone.setDefault(zone);
	}

	private SharedPreferences prefs() {
		// The same preferences file that the assertions in these tests read the registration id,
		// the failure flag and the window settings from.
		return app.getSharedPreferences("razmere-prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Writes the four keys of one window, "morning" or "afternoon": its switch, its
	 * working-days-only switch and its from and to times in the "H:m" form, such as "11:0".
	 * commit() writes synchronously, so the receiver sees the values at once.
	 */
	private void window(String part, boolean enabled, boolean workingDays, String from, String to) {
		prefs().edit().putBoolean("notifications_" + part + "_enabled", enabled)
				.putBoolean("notifications_" + part + "_working_days_enabled", workingDays)
				.putString("notifications_" + part + "_from_time", from)
				.putString("notifications_" + part + "_to_time", to).commit();
	}

	private void message(String text) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.belratra").putExtra("message", text));
		// Idling the main looper runs the receiver's onReceive before the method returns, so
		// checks right after a call see its first effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationIdReachesTheServerAnErrorRegistersAgainAndUnregisteredRemovesIt() {
		// The server keeps registrations keyed by this device id.
		String device = new BelraTraService(app).GetDeviceId();
		app.sendBroadcast(new Intent(REGISTRATION).addCategory("com.belratra").putExtra("registration_id", "reg-1"));
		// The test waits for the preference rather than checking at once; only then does it look
		// up the server's record for this device.
		waitFor(() -> "reg-1".equals(prefs().getString("c2dm_registration_id", null)));
		assertEquals("reg-1", server.registrations.get(device));

		app.sendBroadcast(new Intent(REGISTRATION).addCategory("com.belratra").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// An error broadcast leaves a registration-failed flag in the preferences.
		waitFor(() -> prefs().contains("c2dm_registration_failed"));
		// On a first start MainActivity also sends REGISTER (see MainActivityTest), so the
		// first-time flag is cleared here to show that the REGISTER below follows from the stored
		// failure.
		new BelraTraService(app).SetIsFirstTime(false);
		startMain();
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		app.sendBroadcast(new Intent(REGISTRATION).addCategory("com.belratra").putExtra("unregistered", "com.belratra"));
		// Unregistering removes the id from the preferences and also clears the server's record
		// for the device.
		waitFor(() -> !prefs().contains("c2dm_registration_id"));
		assertNull(server.registrations.get(device));
	}

	@Test
	public void messageWithTheAppOpenFetchesTheEventsAgainIntoTheOpenList() throws Exception {
		// The list tab is opened before the message arrives, so the check below shows that this
		// same list instance gets the new events.
		EventsListActivity list = (EventsListActivity) tab(startMain().get(), "EventsList");
		writeData("events.json", "[{\"id\": 110, \"title\": \"Nesreča na A1\", \"text\": \"t\", \"category\": 9, \"lat\": 46, \"lng\": 14.5, \"from_time\": \"2026-12-10 09:00:00\"}]");
		// With the log emptied, index 0 is the first request that the message causes.
		server.requests.clear();
		message("Nesreča na A1");
		waitForServerTask();
		assertEquals("get_events", server.requests.get(0).getString("method"));
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(110, ((LocationEvent) list.getListAdapter().getItem(0)).id);
		// While the app is open, the message refreshes the events but raises no notification.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void messageWithTheAppClosedNotifiesInsideAWindowWithTheChosenSound() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		// The morning window from 11:0 to 13:0 contains the shifted 12:xx clock; the afternoon
		// window is switched off.
		window("morning", true, false, "11:0", "13:0");
		window("afternoon", false, false, "0:0", "0:0");
		message("Zastoj na A2");
		// Even inside an open window, nothing is shown while no registration id is stored.
		assertTrue("no registration: no notification", notifications.getAllNotifications().isEmpty());

		prefs().edit().putString("c2dm_registration_id", "reg-1").commit();
		message("Zastoj na A2");
		waitFor(() -> notifications.size() == 1);
		// The notification is posted under id 1.
		Notification shown = notifications.getNotification(1);
		assertEquals("Nov prometni dogodek", shadowOf(shown).getContentTitle().toString());
		assertEquals("Zastoj na A2", shadowOf(shown).getContentText().toString());
		// With no notifications_sound stored, the notification uses the default sound flag.
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults & Notification.DEFAULT_SOUND);
		assertEquals("get_events", server.requests.get(server.requests.size() - 1).getString("method"));

		prefs().edit().putString("notifications_sound", "content://media/internal/audio/media/7").commit();
		// Cancelling first means the wait for size() == 1 counts only the notification for the
		// next message.
		manager.cancelAll();
		message("Poledica");
		waitFor(() -> notifications.size() == 1);
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), notifications.getNotification(1).sound);
		// A chosen ringtone URI becomes the notification's sound, and the default-sound flag is
		// then left out.
		assertEquals(0, notifications.getNotification(1).defaults & Notification.DEFAULT_SOUND);

		// An empty sound string means silence: no sound URI and no default flag.
		prefs().edit().putString("notifications_sound", "").commit();
		manager.cancelAll();
		message("Sneg");
		waitFor(() -> notifications.size() == 1);
		assertNull(notifications.getNotification(1).sound);
		assertEquals(0, notifications.getNotification(1).defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void windowsFollowTheirTimesSwitchesAndWorkingDays() {
		// The window check is called directly, with no broadcast and no server.
		C2DMRegistrationReceiver receiver = new C2DMRegistrationReceiver();
		prefs().edit().putString("c2dm_registration_id", "reg-1").commit();
		window("morning", true, false, "14:0", "16:0");
		window("afternoon", false, false, "11:0", "13:0");
		// Morning (14:0 to 16:0) misses 12:xx, and the afternoon window covers it but is switched
		// off, so no window applies.
		assertFalse(receiver.isNowValidScheduleTime(app));
		window("afternoon", true, false, "11:0", "13:0");
		assertTrue(receiver.isNowValidScheduleTime(app));

		window("afternoon", true, true, "11:0", "13:0");
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// With working days only, the expected answer follows the current weekday, so the test
		// passes on any day.
		assertEquals(day != Calendar.SATURDAY && day != Calendar.SUNDAY, receiver.isNowValidScheduleTime(app));
	}
}
