/*
 * Lists the traffic events held by a LocationEventsManager. The adapter is refilled from the
 * manager on every onResume, so returning to the screen shows the current events. Tapping a row
 * opens EventDetailsActivity with that event and a "caller" extra. An analytics session runs from
 * onStart to onStop.
 */
package com.belratra.razmere.views;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.belratra.R;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.service.LocationEventsManager;

public class EventsListActivity extends ListActivity
{
	private LocationEventsManager locationEventsManager;
	private EventsListArrayAdapter locationEventsArrayAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
		// OnDataChanged reads the current event list from this manager.
		locationEventsManager = LocationEventsManager.GetInstance(getApplicationContext());
		locationEventsArrayAdapter = new EventsListArrayAdapter(getApplicationContext(), R.layout.event_listitem);
		setListAdapter(locationEventsArrayAdapter);
		
		getListView().setTextFilterEnabled(true);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				// The position indexes the adapter's own list, which matches the rows currently
				// shown.
				LocationEvent locEvent = locationEventsArrayAdapter.getItem(position);
				if (locEvent != null)
				{	
					Intent eventDetailsIntend = new Intent(getApplicationContext(), EventDetailsActivity.class);
					eventDetailsIntend.putExtra("locationEvent", locEvent);	
					// Only the presence of this extra matters: it makes back press on the details
					// screen just finish and return here.
					eventDetailsIntend.putExtra("caller", "Events list");
					startActivity(eventDetailsIntend);					
				}			
			}
		}
		);
	}
		
	@Override
    protected void onStart()
    {
       super.onStart();
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");       
    }

    @Override
    protected void onStop()
    {
       FlurryAgent.onEndSession(this);
       super.onStop();
    }
    
    @Override 
	public void onResume()
	{
	  super.onResume();
	  // Reloads the list each time the screen comes to the foreground, including the first time
	  // after onCreate.
	  OnDataChanged();
	}
	
    @Override 
	public void onPause()
	{
	  super.onPause();
	}
    
	/**
	 * Synchronized on the activity. It replaces the adapter's contents, and the adapter then
	 * notifies the list view.
	 */
	public synchronized void OnDataChanged()
	{
		locationEventsArrayAdapter.SetData(locationEventsManager.GetTrafficEvents());
	}	
}
