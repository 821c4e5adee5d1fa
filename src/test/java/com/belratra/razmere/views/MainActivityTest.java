/*
 * Drives MainActivity through AppHarness against the API server started on the sample data. The
 * tests cover the first start, the options menu, the event-type filter dialog, refresh, error
 * dialogs and the return from settings. Each one checks the requests and data that the server
 * recorded, together with what the tabs show. openList selects the list tab, and errorText waits
 * for the fetch and reads the alert it leaves on screen.
 */
package com.belratra.razmere.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belratra.R;
import com.belratra.razmere.AppHarness;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.service.BelraTraService;
import com.belratra.razmere.service.LocationEventsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

import static com.belratra.host.Host.text;
import static com.belratra.host.Host.waitForServerTask;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppHarness {

	private static EventsListActivity openList(MainActivity main) {
		return (EventsListActivity) tab(main, "EventsList");
	}

	private static String errorText() {
		// The error dialog appears only after the failed server task ends, so the test waits
		// first.
		waitForServerTask();
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error instanceof AlertDialog && error.isShowing());
		return shadowOf((AlertDialog) error).getMessage().toString();
	}

	@Test
	public void firstStartRegistersFetchesBehindProgressDialogAndFillsTheTabs() {
		// launchMain is used instead of startMain so the progress dialog can be seen while the
		// first fetch is still running.
		MainActivity main = launchMain().get();
		// The map tab is read without selecting it, since the TabHost has already started it.
		EventsMapActivity map = (EventsMapActivity) main.getLocalActivityManager().getActivity("EventsMap");
		EventsListActivity list = openList(main);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		// A first start also writes the default notification windows, with the morning one
		// starting at "8:0".
		assertEquals("8:0", app.getSharedPreferences("razmere-prefs", Context.MODE_PRIVATE).getString("notifications_morning_from_time", null));
		waitForServerTask();

		TabWidget tabs = main.getTabHost().getTabWidget();
		String[] titles = {"Zemljevid", "Seznam", "Kamere"};
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], text(tabs.getChildTabViewAt(i), R.id.tabsText));
		// both tabs show the fetched events: newest first; "Delo na cesti" (3) and "Prepoved za tovornjake" (4) are unticked
		int[] ids = {109, 108, 106, 105, 104, 102, 101};
		assertEquals(ids.length, list.getListAdapter().getCount());
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], ((LocationEvent) list.getListAdapter().getItem(i)).id);
		// The map overlay holds one marker for each event in the list.
		assertEquals(ids.length, map.mItemsOverlay.size());
	}

	@Test
	public void menuHoldsFiveItemsAndAboutShowsTheVersion() {
		MainActivity main = startMain().get();
		// RoboMenu lets the test count the menu items without a real options menu on screen.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());

		shadowOf((Activity) main).clickMenuItem(R.id.aboutapp);
		TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.info_text);
		assertEquals("Razmere na cestah\nVerzija: 1.0", info.getText().toString());
	}

	@Test
	public void filterDialogHidesUntickedTypeAndIsSavedForTheNextStart() {
		MainActivity main = startMain().get();
		EventsListActivity list = openList(main);
		shadowOf((Activity) main).clickMenuItem(R.id.filter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling lets the dialog's item list be built before the test clicks an item in it.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(dialog).clickOnItem(0); // "Zastoj"
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Unticking type 0 takes the list from 7 events down to 6.
		assertEquals(6, list.getListAdapter().getCount());
		// Clearing the singleton makes GetInstance build a new manager that can only know the
		// filter as saved.
		LocationEventsManager.instance = null;
		assertFalse(LocationEventsManager.GetInstance(app).trafficEventFilter[0]);
	}

	@Test
	public void refreshAsksPastTheLastIdAddsNewEventsAndDropsRemovedOnes() throws Exception {
		MainActivity main = startMain().get();
		EventsListActivity list = openList(main);
		// The server now answers with event 102, which is already known, and a new event 110; the
		// other startup events are missing from the answer.
		writeData("events.json", "[{\"id\": 102, \"title\": \"stari\", \"text\": \"t\", \"category\": 9, \"lat\": 46, \"lng\": 14.5, \"from_time\": \"2026-12-10 08:40:00\"},"
				+ "{\"id\": 110, \"title\": \"Nov zastoj\", \"text\": \"Zastoj na A1.\", \"category\": 1, \"lat\": 46.2, \"lng\": 15.2, \"from_time\": \"2026-12-10 12:30:00\"}]");
		shadowOf((Activity) main).clickMenuItem(R.id.refresh);
		waitForServerTask();

		// The refresh's get_events is the second-to-last request in the log; one more request
		// follows it.
		JSONObject request = server.requests.get(server.requests.size() - 2);
		assertEquals("get_events", request.getString("method"));
		// 109 is the highest id fetched at startup, and the refresh sends it as last_id.
		assertEquals(109, request.getJSONObject("data").getInt("last_id"));
		// Events the server no longer returns are dropped, which leaves 110 and 102.
		assertEquals(2, list.getListAdapter().getCount());
		LocationEvent added = (LocationEvent) list.getListAdapter().getItem(0);
		assertEquals("Nov zastoj", added.title);
		// from_time is read as local time, so formatting it back gives "12:30".
		assertEquals("12:30", new SimpleDateFormat("HH:mm").format(added.validFrom));
		// Event 102 keeps the title it was stored with, not "stari" from the new answer, so a
		// known event is not overwritten.
		assertEquals("Ljubljanska obvoznica", ((LocationEvent) list.getListAdapter().getItem(1)).title);
		assertEquals(2, ((EventsMapActivity) main.getLocalActivityManager().getActivity("EventsMap")).mItemsOverlay.size());

		// a restart reads the saved events and the last id back
		server.requests.clear();
		LocationEventsManager.instance = null;
		assertEquals(2, LocationEventsManager.GetInstance(app).GetTrafficEvents().size());
		startMain();
		// The restarted manager asks past 110, the last id it saved.
		assertEquals(110, server.requests.get(0).getJSONObject("data").getInt("last_id"));
	}

	@Test
	public void failedFetchShowsTheErrorOfBelraTraService() {
		MainActivity main = startMain().get();
		// With the server stopped, a refresh ends in the server-not-available message.
		server.stop();
		shadowOf((Activity) main).clickMenuItem(R.id.refresh);
		assertEquals(app.getString(R.string.Error_ServerNotAvailable), errorText());

		// With no active network, the message changes to network-not-available.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((Activity) main).clickMenuItem(R.id.refresh);
		assertEquals(app.getString(R.string.Error_NetworkNotAvailable), errorText());
	}

	@Test
	public void settingsReachTheServerBackOnTheMainScreen() throws Exception {
		ActivityController<MainActivity> main = startMain();
		shadowOf((Activity) main.get()).clickMenuItem(R.id.settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf((Activity) main.get()).getNextStartedActivity().getComponent().getClassName());
		// The setting is changed while the preferences screen would be in front of MainActivity.
		app.getSharedPreferences("razmere-prefs", Context.MODE_PRIVATE).edit().putString("notifications_morning_to_time", "9:30").commit();

		// Returning to the foreground leads to an update_configuration request that carries the
		// changed time.
		main.pause().stop().restart().start().resume();
		waitForServerTask();
		JSONObject request = server.requests.get(server.requests.size() - 1);
		assertEquals("update_configuration", request.getString("method"));
		assertEquals("9:30", request.getJSONObject("data").getString("notifications_morning_to_time"));
		// The server keeps the configuration per device id.
		assertEquals("9:30", server.configurations.get(new BelraTraService(app).GetDeviceId()).getString("notifications_morning_to_time"));
	}
}
