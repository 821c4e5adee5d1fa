/*
 * Handles push broadcasts: registration results are passed to BelraTraService, and each incoming
 * message either makes the running MainActivity fetch events or, when no activity instance exists,
 * triggers a background refresh, a widget update and a notification. The background path runs only
 * when a registration id is stored in preferences and the current time falls inside an enabled
 * morning or afternoon window. Server work runs on new threads rather than on the receiver's
 * thread.
 */
package com.belratra.razmere.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.belratra.R;
import com.belratra.razmere.service.LocationEventsManager;
import com.belratra.razmere.service.BelraTraService;
import com.belratra.razmere.views.MainActivity;
import com.belratra.razmere.widget.RazmereWidgetProvider;

import java.util.Calendar;

public class C2DMRegistrationReceiver extends BroadcastReceiver {

    public static final String MESSAGE_KEY_1 = "MessageKey1";
    /**
     * Name of the shared preferences file that holds the registration id, the schedule windows and
     * the notification sound.
     */
    private static final String PREFERENCE_NAME = "razmere-prefs";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two C2DM actions are handled; any other action is ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }
    }

    public void handleMessage(Context context, Intent intent) {
        // The payload comes from the "message" extra and is used only if a notification is shown.
        String mes = intent.getExtras().getString("message");

        // The static flag is set before branching, so it is set whether or not the app is running.
        MainActivity.newC2DMMessage = true;

        // A non-null instance means the UI refreshes itself through its own async task, so no
        // notification is shown.
        MainActivity activity = MainActivity.instance();
        if (activity != null) {
            // Aplikacija je vklopljena - posodobi dogodke
            activity.ExecuteAsyncTask(BelraTraService.BelraTraServiceTaskType.ServerTask_FetchEvents);
        } else {
            // Aplikacija je izklopljena - prikazi obvestilo
            onTrafficNotificationReceived(mes, context);
        }
    }

    public void handleRegistration(final Context context, final Intent intent) {
        String action = intent.getAction();
        Log.w("C2DM", "Registration Receiver called");

        // The action is checked again because this public method can be called directly.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            final String registrationId = intent.getStringExtra("registration_id");

            final BelraTraService belraTraService = new BelraTraService(context);

            // An "error" extra marks registration as failed, and no id is sent.
            if (intent.getStringExtra("error") != null) {
                belraTraService.SetC2DMRegistrationFailed();
            } else {
                // Registration complete. registrationId is the push
                // notification service registration key, pass it on to the server.

                Thread thread = new Thread() {
                    public void run() {
                        // An "unregistered" extra clears the id by passing an empty string;
                        // otherwise a non-null id is passed on; with neither extra, nothing is
                        // done.
                        if (intent.getStringExtra("unregistered") != null) {
                            Log.w("C2DM", "Received unregister confirmation.");

                            // Remove the registration
                            belraTraService.UpdateC2DMRegistration("");
                        } else if (registrationId != null) {
                            Log.w("C2DM", "Received registration ID");
                            belraTraService.UpdateC2DMRegistration(registrationId);
                        }
                    }
                };

                // The thread is not joined, so this method returns before the update finishes.
                thread.start();
            }
        }
    }

    public void onTrafficNotificationReceived(final String message, final Context context) {
        // Outside the allowed schedule the message is dropped: no refresh, no widget update and no
        // notification.
        if (isNowValidScheduleTime(context)) {

            Thread thread = new Thread() {
                // Events are fetched first, so the widget is told its data changed only after the
                // fetch has run.
                public void run() {
                    // Posodobi dogodke
                    updateEventsFromServer(context);

                    // Posodobi widget
                    updateWidget(context);

                    // Prikazi obvestilo
                    showTrafficNotificationMessage(message, context);
                }
            };

            thread.start();
        }
    }

    public boolean isNowValidScheduleTime(Context context) {
        // Preveri custom conf
        SharedPreferences settings = context.getApplicationContext()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (settings.getString("c2dm_registration_id", null) == null) {
            // Obvestila niso vklopljena
            return false;
        }

        Calendar c = Calendar.getInstance();

        // Saturday and Sunday count as weekend; this matters only for windows limited to working
        // days.
        boolean isWeekend = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
                c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;

        // The current time in minutes since midnight, e.g. 07:45 gives 7*60+45 = 465.
        int nowMinutesFromMidnight = c.getTime().getHours() * 60 + c.getTime().getMinutes();

        // Check morning settings
        if (settings.getBoolean("notifications_morning_enabled", false)) {
            boolean onlyOnWorkingDays = settings.getBoolean("notifications_morning_working_days_enabled", false);
            // A window applies every day unless its working-days flag is set, in which case it is
            // skipped on weekends.
            if (!onlyOnWorkingDays || !isWeekend) {
                int morningFrom = getMinutesFromMidnight(settings.getString("notifications_morning_from_time", "0:0"));
                int morningTo = getMinutesFromMidnight(settings.getString("notifications_morning_to_time", "0:0"));

                // Bounds are inclusive and do not wrap past midnight: 7:00 to 9:00 is 420..540, so
                // 465 matches; if from is later than to, no time matches.
                if (morningFrom <= nowMinutesFromMidnight && nowMinutesFromMidnight <= morningTo) {
                    return true;
                }
            }
        }

        // Check afternoon settings
        if (settings.getBoolean("notifications_afternoon_enabled", false)) {
            boolean onlyOnWorkingDays = settings.getBoolean("notifications_afternoon_working_days_enabled", false);
            // Same rule as the morning window; a match in either window is enough.
            if (!onlyOnWorkingDays || !isWeekend) {
                int afternoonFrom = getMinutesFromMidnight(settings.getString("notifications_afternoon_from_time", "0:0"));
                int afternoonTo = getMinutesFromMidnight(settings.getString("notifications_afternoon_to_time", "0:0"));

                if (afternoonFrom <= nowMinutesFromMidnight && nowMinutesFromMidnight <= afternoonTo) {
                    return true;
                }
            }
        }

        // Reached when no enabled window contains the current minute, including when both windows
        // are disabled.
        return false;
    }

    /**
     * Parses "H:M" into minutes, e.g. "8:30" gives 510; a string without exactly one colon gives
     * -1, and non-numeric parts make Integer.valueOf throw NumberFormatException.
     */
    private int getMinutesFromMidnight(String t) {
        String[] tt = t.split(":");
        if (tt.length == 2) {
            return Integer.valueOf(tt[0]) * 60 + Integer.valueOf(tt[1]);
        }

        return -1;

    }

    public void showTrafficNotificationMessage(String message, Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        int icon = R.drawable.icon;
        CharSequence tickerText = message;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        CharSequence contentTitle = "Nov prometni dogodek";
        CharSequence contentText = message;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A stored non-empty URI sets the sound, a stored empty string means silent, and no stored
        // value falls back to the default sound.
        if (settings.contains("notifications_sound")) {
            String sound = settings.getString("notifications_sound", "");
            if (!sound.isEmpty())
                notification.sound = Uri.parse(sound);
        } else {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // The fixed id 1 makes each new message replace the previous notification.
        mNotificationManager.notify(1, notification);
    }

    private void updateEventsFromServer(Context context) {
        // Runs on the caller's thread, which here is the background thread.
        new LocationEventsManager(context).UpdateTrafficEvents("c2dm");
    }

    private void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, RazmereWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // The widget is notified only when at least one instance is placed; R.id.widgetList is the
        // collection view whose data is refreshed.
        if (appWidgetIds.length > 0) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetList);
        }
    }

}
