/*
 * Runs a home-screen list widget whose rows come from WidgetService, and refreshes it from a
 * repeating alarm or a refresh button. onEnabled arms an alarm that broadcasts REFRESH_ACTION back
 * to this class, and onDisabled cancels it by rebuilding an equal PendingIntent (same class,
 * action and request code 0). onReceive sends both custom actions to sendUpdateRequestToWidget,
 * which marks every widget's list data as changed so each list factory reloads. The button path
 * also starts a server fetch first. onUpdate binds the list adapter, the row click template and
 * the refresh button for each widget id.
 */
package com.belratra.razmere.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belratra.R;
import com.belratra.razmere.common.AppConfig;
import com.belratra.razmere.common.FlurryEvents;
import com.belratra.razmere.service.LocationEventsManager;
import com.belratra.razmere.views.EventDetailsActivity;

public class RazmereWidgetProvider extends AppWidgetProvider {

	public static final String EXTRA_EVENT_ID = "event-id";
	private static final String REFRESH_ACTION = "refresh-action";
	private static final String REFRESH_BUTTON_ACTION = "refresh-button-action";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.e("WIDGET", "onEnabled(): enabled");

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, RazmereWidgetProvider.class);
		intent.setAction(REFRESH_ACTION);
		// Request code 0 and flags 0 must stay equal to those in onDisabled, otherwise the cancel
		// there would not match this alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// RTC does not wake a sleeping device, and the first broadcast fires at once. The period
		// is given in milliseconds, so a setting of 300 seconds becomes 300000 ms.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				AppConfig.WIDGET_UPDATE_LOCAL_PERIOD_SECONDS * 1000, pi);

		FlurryEvents.logEvent("WidgetEnabled");
	}

	@Override
	public void onDisabled(Context context) {
		AlarmManager alarmManager;
		PendingIntent sender;
		Toast.makeText(context, "onDisabled():last widget instance removed", Toast.LENGTH_SHORT).show();
		Log.e("WIDGET", "disabled");

		Intent intent = new Intent(context, RazmereWidgetProvider.class);
		intent.setAction(REFRESH_ACTION);
		sender = PendingIntent.getBroadcast(context, 0, intent, 0);

		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);

		super.onDisabled(context);

		FlurryEvents.logEvent("WidgetDisabled");

	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		Log.i("WDIGET", "Action: " + action);

		// Any other action, such as the standard widget broadcasts, skips both branches and is
		// handled by super.onReceive below.
		if (action.equals(REFRESH_ACTION)) {
			Log.i("WDIGET", "REFRESHING..");
			sendUpdateRequestToWidget(ctx, false);
		} else if (action.equals(REFRESH_BUTTON_ACTION)) {
			Log.i("WDIGET", "REFRESHING (button)..");
			sendUpdateRequestToWidget(ctx, true);
		}

		// The base class dispatches the standard broadcasts to onEnabled, onUpdate and onDisabled,
		// so this call must stay.
		super.onReceive(ctx, intent);
	}

	private void sendUpdateRequestToWidget(final Context context,
			boolean loadFromServer) {
		if (loadFromServer) {
			// The fetch runs on its own thread, and the data-changed notice below is sent without
			// waiting for it to finish.
			Thread thread = new Thread() {
                public void run() {
                    new LocationEventsManager(context).UpdateTrafficEvents("widget-button");
                }
            };
            thread.start();
		}
				
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName provider = new ComponentName(context, RazmereWidgetProvider.class);
		int[] widgetIds = manager.getAppWidgetIds(provider);
		// This makes each widget's list factory run onDataSetChanged and then rebuild its rows.
		manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widgetList);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int widgetCount = appWidgetIds.length;
		Log.i("WIDGET", "update: " + widgetCount);

		for (int i = 0; i < widgetCount; i++) {
			int appWidgetId = appWidgetIds[i];

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);

			// The adapter service is started with this widget's id, so each widget gets its own
			// list factory.
			Intent serviceIntent = new Intent(context, WidgetService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetIds[i]);

			views.setRemoteAdapter(appWidgetIds[i], R.id.widgetList,
					serviceIntent);
			// The adTitle view is shown in place of the list whenever the factory reports zero
			// rows.
			views.setEmptyView(R.id.widgetList, R.id.adTitle);

			Intent onClickIntent = new Intent(context,
					EventDetailsActivity.class);

			// This acts as the click template for every row. Each row's fill-in intent adds its
			// "locationEvent" extra before the activity starts.
			PendingIntent onClickPendingIntent = PendingIntent.getActivity(
					context, 0, onClickIntent, 0);

			views.setPendingIntentTemplate(R.id.widgetList,
					onClickPendingIntent);

			Intent refreshIntent = new Intent(context, RazmereWidgetProvider.class);
			refreshIntent.setAction(REFRESH_BUTTON_ACTION);
			// Tapping the refresh button broadcasts REFRESH_BUTTON_ACTION to this class, which
			// leads to the server fetch in onReceive.
			views.setOnClickPendingIntent(R.id.refresh,
					PendingIntent.getBroadcast(context, 0, refreshIntent, 0));
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
