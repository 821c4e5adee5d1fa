/*
 * Tests the home-screen widget. WidgetService's factory builds one row for each filtered event,
 * and the test merges a row's fill-in intent into an explicit details intent, as the list template
 * would. The provider schedules a repeating alarm when it is enabled and removes it when disabled.
 * The widget's refresh button sends get_events to the API server started by AppHarness.
 */
package com.belratra.razmere.widget;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.belratra.R;
import com.belratra.razmere.AppHarness;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.views.EventDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.belratra.host.Host.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RazmereWidgetProviderTest extends AppHarness {

	@Test
	public void widgetListsTheFilteredEventsAndARowOpensItsDetails() {
		// The factory comes from the service's onGetViewFactory and is given an empty intent.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class).create().get()
				.onGetViewFactory(new Intent());
		factory.onCreate();
		// The widget shows the same seven filtered events as the app's list.
		assertEquals(7, factory.getCount());
		RemoteViews rv = factory.getViewAt(0);
		View row = rv.apply(app, new FrameLayout(app));
		// Row 0 is the newest event, 109 in Maribor.
		assertEquals("Maribor", ((TextView) row.findViewById(R.id.event_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.event_time)).getText().toString().startsWith("Pred "));

		// within 15 minutes the list is not loaded from the server again
		server.requests.clear();
		factory.onDataSetChanged();
		// The clean log shows that onDataSetChanged served the rows from what was already loaded.
		assertTrue(server.requests.isEmpty());

		// the row's fill-in intent, as the home screen merges it into the list's template on a tap
		Intent fillIn = null;
		// RemoteViews keeps its click actions in a private list; the row's fill-in intent is read
		// from the SetOnClickResponse action through its private fields.
		for (Object action : (List<?>) ReflectionHelpers.getField(rv, "mActions"))
			if (action.getClass().getSimpleName().equals("SetOnClickResponse"))
				fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
		// The fill-in extras are copied into an explicit intent for EventDetailsActivity.
		Intent open = new Intent(app, EventDetailsActivity.class).putExtras(fillIn);
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
		// The fill-in intent carries the whole serialized event, so the details screen shows it
		// without fetching.
		assertEquals(109, ((LocationEvent) fillIn.getSerializableExtra("locationEvent")).id);
		assertEquals("Maribor", ((TextView) details.findViewById(R.id.event_details_title)).getText().toString());
	}

	@Test
	public void enabledWidgetRefreshesEveryMinuteAndItsButtonReloadsFromTheServer() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		RazmereWidgetProvider provider = new RazmereWidgetProvider();
		provider.onEnabled(app);
		// onEnabled schedules a repeating alarm with an interval of 60000 ms.
		assertEquals(60 * 1000, alarms.peekNextScheduledAlarm().interval);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// A widget created from the provider's layout lets the test click its refresh button.
		int id = widgets.createWidget(RazmereWidgetProvider.class, R.layout.widget_layout);
		widgets.getViewFor(id).findViewById(R.id.refresh).performClick();
		// The reload is waited for instead of checked at once.
		waitFor(() -> !server.requests.isEmpty());
		assertEquals("get_events", server.requests.get(0).getString("method"));

		provider.onDisabled(app);
		// onDisabled removes the alarm, so none is scheduled any more.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
