/*
 * Exercises the individual screens against the API server started on the sample data: event and
 * camera details with downloaded pictures, the full-screen viewer, the event and camera maps, list
 * rows, preferences and the house ad. fetched loads events and cameras into the shared
 * LocationEventsManager once and looks an item up by id. tap and assertCentredOn turn a latitude
 * and longitude into map pixels through the map's projection. Picture widths of 80, 96 and 64 px
 * tell apart which image file was downloaded.
 */
package com.belratra.razmere.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratra.R;
import com.belratra.razmere.AppHarness;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.service.LocationEventsManager;
import com.belratra.razmere.widgets.MapTabView;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static com.belratra.host.Host.text;
import static com.belratra.host.Host.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppHarness {

	private static int pictureWidth(ImageView image) {
		// Pictures appear only after their download ends, so the width is read once a drawable is
		// set.
		waitFor(() -> image.getDrawable() != null);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private LocationEvent fetched(int id) {
		LocationEventsManager manager = LocationEventsManager.GetInstance(app);
		// Loads from the server only while the manager is still empty, so repeated calls in one
		// test reuse the first fetch.
		if (manager.GetTrafficEvents().isEmpty()) {
			manager.UpdateTrafficEvents("test");
			manager.UpdateCameras();
		}
		for (LocationEvent e : manager.GetTrafficEvents())
			if (e.id == id)
				return e;
		// An id that matches no event is taken as a 1-based camera position: fetched(1) returns
		// the first camera.
		return manager.GetCameras().get(id - 1);
	}

	private static Intent details(Activity from) {
		// Takes the next started activity from the queue, so each call checks a different start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(EventDetailsActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// a tap just above and left of the point hits the marker centred on it
	private static void tap(MapTabView map, double lat, double lng) {
		// GeoPoint takes microdegrees, so 46.5550 becomes 46555000.
		Point p = map.mapView.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), null);
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x - 3, p.y - 3, 0));
	}

	private static void assertCentredOn(MapTabView map, double lat, double lng) {
		Point p = map.mapView.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), null);
		// The map counts as centred when the point lands on the view's middle pixel, found by
		// integer division of its width and height.
		assertEquals(new Point(map.mapView.getWidth() / 2, map.mapView.getHeight() / 2), p);
	}

	@Test
	public void eventDetailsShowTheEventAndDownloadItsCameraPictures() throws Exception {
		// The "caller" extra marks the screen the details were opened from; the camera test below
		// leaves it out.
		Intent intent = new Intent(app, EventDetailsActivity.class).putExtra("locationEvent", fetched(102)).putExtra("caller", "Events list");
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
		View root = details.findViewById(android.R.id.content);
		assertEquals("Ljubljanska obvoznica", text(root, R.id.event_details_title));
		assertEquals("Nesreča na severni obvoznici pri Tomačevem.", text(root, R.id.event_details_summary));
		assertTrue(text(root, R.id.event_details_time).startsWith("Pred "));
		LinearLayout cams = details.findViewById(R.id.event_details_cameras_layout);
		// Event 102 comes with two nearby cameras; the second row's separator is hidden, as it is
		// the last row.
		assertEquals(2, cams.getChildCount());
		assertEquals("Tomačevo", text(cams.getChildAt(0), R.id.cam_title));
		assertEquals("Oddaljenost kamere od dogodka: 3km", text(cams.getChildAt(1), R.id.cam_distance));
		assertEquals(View.GONE, cams.getChildAt(1).findViewById(R.id.cam_seperator).getVisibility());
		ImageView picture = cams.getChildAt(0).findViewById(R.id.cam_image);
		// 80 px is the width of the first camera's picture in the sample data.
		assertEquals(80, pictureWidth(picture));

		// the camera has a new picture: "refresh cameras" downloads it
		Files.copy(new File(data, "koseze.png").toPath(), new File(data, "tomacevo.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Clearing the drawable makes pictureWidth wait for the new download instead of reading
		// the old picture.
		picture.setImageDrawable(null);
		shadowOf(details).clickMenuItem(R.id.cameras_refresh);
		assertEquals(96, pictureWidth(picture));

		picture.performClick();
		Intent full = shadowOf(details).getNextStartedActivity();
		// The full-size URL is the picture's file name resolved in place of api.php on the same
		// server.
		assertEquals(server.url().replace("api.php", "tomacevo.png"), full.getStringExtra("url"));
		FullScreenImageActivity fullScreen = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
		ImageView image = fullScreen.findViewById(R.id.image_viewer_image);
		assertEquals(96, pictureWidth(image));
		image.performClick();
		// A tap on the full-screen image finishes its activity.
		assertTrue(fullScreen.isFinishing());

		shadowOf(details).clickMenuItem(R.id.event_details_back);
		assertTrue(details.isFinishing());
	}

	@Test
	public void cameraDetailsOpenedFromTheWidgetGoBackToTheMainScreen() {
		Intent intent = new Intent(app, EventDetailsActivity.class).putExtra("locationEvent", fetched(1));
		// Opened without a caller extra, the way a tap in the widget opens it.
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
		assertEquals("Kastelec", ((TextView) details.findViewById(R.id.cam_view_title)).getText().toString());
		LinearLayout cams = details.findViewById(R.id.cam_view_cameras_layout);
		// The camera layout hides each row's own title; the name is shown in the screen title
		// instead.
		assertEquals(View.GONE, cams.getChildAt(0).findViewById(R.id.cam_title).getVisibility());
		assertEquals(64, pictureWidth(cams.getChildAt(0).findViewById(R.id.cam_image)));

		details.onBackPressed();
		// Without a caller, going back starts MainActivity and then finishes the details screen.
		assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(details.isFinishing());
	}

	@Test
	public void eventsMapShowsMarkersFocusesTheNewEventAndMyLocationCentresOnTheGpsFix() {
		MainActivity main = startMain().get();
		EventsMapActivity map = (EventsMapActivity) tab(main, "EventsMap");
		assertEquals(7, map.mItemsOverlay.size());
		// On opening, the map centres on the newest event among the new ones.
		assertCentredOn(map, 46.5550, 15.6480); // the newest new event

		tap(map, 45.6430, 14.8630);
		// The tap at these coordinates hits the marker of event 108.
		assertEquals(108, ((LocationEvent) details(map).getSerializableExtra("locationEvent")).id);

		// Switching to the list first shows that the my-location menu item switches back to the
		// map tab itself.
		tab(main, "EventsList");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.05);
		fix.setLongitude(14.5);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the simulated fix to the location listeners before the menu click.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((Activity) main).clickMenuItem(R.id.mylocaiton);
		assertEquals("EventsMap", main.getTabHost().getCurrentTabTag());
		assertCentredOn(map, 46.05, 14.5);

		map.findViewById(R.id.settingsButton).performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		// a map recreated from its saved state centres on the fix too
		EventsMapActivity restored = Robolectric.buildActivity(EventsMapActivity.class).create(new Bundle()).start().resume().get();
		// A copy of the fix is simulated so that the restored map gets a location of its own.
		shadowOf((LocationManager) restored.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(fix));
		shadowOf(Looper.getMainLooper()).idle();
		restored.ShowMyLocation(true);
		assertCentredOn(restored, 46.05, 14.5);
	}

	@Test
	public void camerasMapMarkerOpensTheCamera() {
		CamerasMapActivity map = (CamerasMapActivity) tab(startMain().get(), "CamerasMap");
		// The camera map shows one marker for each of the four cameras.
		assertEquals(4, map.mItemsOverlay.size());
		tap(map, 45.8480, 13.9700);
		assertEquals("Rebernice", ((LocationEvent) details(map).getSerializableExtra("locationEvent")).title);
	}

	@Test
	public void listRowsShowTheEventsAndOpenTheirDetails() {
		EventsListActivity list = (EventsListActivity) tab(startMain().get(), "EventsList");
		// Row 1 is the second newest event, 108.
		View row = list.getListAdapter().getView(1, null, list.getListView());
		assertEquals("Kočevje", text(row, R.id.event_title));
		assertEquals("Sneg, obvezna zimska oprema.", text(row, R.id.event_summary));
		assertTrue(text(row, R.id.event_time).startsWith("Pred "));

		shadowOf(list.getListView()).performItemClick(1);
		assertEquals(108, ((LocationEvent) details(list).getSerializableExtra("locationEvent")).id);
	}

	@Test
	public void preferencesRegisterPushAndStoreRegionsAndSound() {
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		CheckBoxPreference enabled = (CheckBoxPreference) prefs.findPreference("notifications_enabled");
		// Push notifications start switched off.
		assertFalse(enabled.isChecked());
		assertNotNull(prefs.findPreference("notifications_afternoon_to_time"));
		// Ticking the box sends REGISTER and unticking it sends UNREGISTER, both through the
		// listener the screen attaches.
		enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, true);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		enabled.getOnPreferenceChangeListener().onPreferenceChange(enabled, false);
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());

		Preference regions = prefs.findPreference("notifications_regions");
		prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), regions);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling lets the dialog's item list be built before the click.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(dialog).clickOnItem(1); // "LJ ring"
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every region starts ticked, so unticking item 1 removes region 2 and leaves the other
		// ids, comma-separated and in order.
		assertEquals("1,3,4,5,6,7,8,9,10,11,12,13", app.getSharedPreferences("razmere-prefs", Context.MODE_PRIVATE).getString("notifications_regions", null));

		prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("notifications_sound"));
		Intent picker = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(prefs).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
		// The picked ringtone's URI is stored as a string under notifications_sound.
		assertEquals("content://media/internal/audio/media/7", app.getSharedPreferences("razmere-prefs", Context.MODE_PRIVATE).getString("notifications_sound", null));
	}

	@Test
	public void houseAdShowsOnEveryTenthShowingAndOpensTheMarket() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Inflations 1 to 9 stay invisible, the tenth is visible and the eleventh is invisible
		// again.
		for (int i = 1; i < 10; i++)
			assertEquals(View.INVISIBLE, LayoutInflater.from(activity).inflate(R.layout.ad_layout, null).getVisibility());
		View ad = LayoutInflater.from(activity).inflate(R.layout.ad_layout, null);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The visible ad shows one of two texts.
		assertTrue(text(ad, R.id.adTextLine1).startsWith("Razvijte") || text(ad, R.id.adTextLine1).startsWith("Pošljite"));
		assertEquals(View.INVISIBLE, LayoutInflater.from(activity).inflate(R.layout.ad_layout, null).getVisibility());

		ad.performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// A click on the ad opens the market page of the app named by this id.
		assertEquals("market://details?id=com.zg.fotosfera", market.getDataString());
	}
}
