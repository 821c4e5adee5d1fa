/*
 * Supplies the rows of the widget list from LocationEventsManager. onDataSetChanged runs from
 * onCreate and after each data-changed notice. It fetches from the server on the first call, or
 * when the remote period has passed since the last fetch, and it always reloads the cached list
 * into events. getViewAt builds each row with its title, age and icon. It also attaches a fill-in
 * intent that carries the event, which merges into the provider's click template.
 */
package com.belratra.razmere.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belratra.R;
import com.belratra.razmere.common.AppConfig;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.service.LocationEventsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WidgetListArrayAdapter implements RemoteViewsService.RemoteViewsFactory {

	private static final String TAG = "WidgetListArrayAdapter";
	private Context context;
	private List<LocationEvent> events = new ArrayList<LocationEvent>();
	private LocationEventsManager locationEventsManager;
	/**
	 * The fetch timer starts at construction, and firstUpdate forces a fetch on the first call
	 * anyway.
	 */
	private Date lastServerUpdate = new Date();
	boolean firstUpdate = true;
	/**
	 * These counters are static and so shared by all factories; they are only ever incremented.
	 */
	static int dataSetChangeCount = 0;
	static int serverUpdateCount = 0;

	public WidgetListArrayAdapter(Context context, Intent intent) {
		Log.i(TAG, "WidgetListArrayAdapter");
		this.context = context;
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public long getItemId(int position) {
		// This value must stay the same for a given event, because hasStableIds returns true.
		return events.get(position).id;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the widget host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		LocationEvent event = events.get(position);
		String ago = event.GetTimeAgoString();
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.widget_event_listitem);
		rv.setTextViewText(R.id.event_title, event.title);
		rv.setTextViewText(R.id.event_time, ago);

		BitmapDrawable bd = event.GetIconBitmapDrawable(context);
		if (bd != null)
			rv.setBitmap(R.id.event_icon,
					"setImageBitmap", bd.getBitmap());
		else
			rv.setImageViewResource(R.id.event_icon, 0);

		Intent fillInIntent = new Intent();
        fillInIntent.putExtra("locationEvent", event);

        rv.setOnClickFillInIntent(R.id.widget_event_listitem, fillInIntent);
		

		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
		onDataSetChanged();
	}

	@Override
	public void onDataSetChanged() {

		Log.i(TAG, "onDataSetChanged");

		// The whole reload runs under the instance lock, so no two reloads overlap on one factory.
		synchronized (this) {
			Date now = new Date();

			dataSetChangeCount++;
			locationEventsManager = new LocationEventsManager(context);
			// reload from the server at most every 15 minutes
			if (now.getTime() - lastServerUpdate.getTime() > AppConfig.WIDGET_UPDATE_REMOTE_PERIOD_SECONDS * 1000 || firstUpdate)
			{
				Log.i(TAG, "onDataSetChanged Loading from server. DIFF: "
						+ (now.getTime() - lastServerUpdate.getTime()) / 1000
						+ " sec");
				// The timestamp is set before the fetch, so the period counts from the start of
				// this attempt.
				lastServerUpdate = now;
				firstUpdate = false;
				locationEventsManager.UpdateTrafficEvents("widget");
				serverUpdateCount++;
			}

			// The list is replaced rather than merged, and getCount and getViewAt read this new
			// list.
			events = locationEventsManager.GetTrafficEvents();
			Log.i(TAG, "onDataSetChanged received events: " + events.size());
		}

	}

	@Override
	public void onDestroy() {
	}

}
