/*
 * Map tab for traffic events that also opens preferences from a settings button. On each data
 * change it refills the overlay with events, passes the first event flagged new to FocusEvent, and
 * then asks the manager to mark traffic events seen.
 */
package com.belratra.razmere.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belratra.R;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.widgets.MapTabView;

import java.util.List;

public class EventsMapActivity extends MapTabView 
{
	@Override
	protected void onCreate(Bundle icicle) 
	{
		mapViewName = "Events";
        super.onCreate(icicle);    
        View settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				Intent prefsIntend = new Intent(EventsMapActivity.this, PreferencesActivity.class);	        
				startActivity(prefsIntend);
			}
        });	    
	    // Fills the overlay once at creation, before any data-change callback.
	    OnDataChanged();
    }
	
	@Override
	public synchronized void OnDataChanged() 
	{
		List<LocationEvent> events = locationEventsManager.GetTrafficEvents();
		mItemsOverlay.setOverlayItems(events);
		
		// Find new event	    
	    LocationEvent newEvent = null;
		// Only the first new event in list order is focused. If none is new, nothing is focused
		// and nothing is marked seen.
		for (int i = 0; i < events.size(); ++i)
		{
			if (events.get(i).isNew)
			{
				newEvent = events.get(i);
				break;
			}
		}		
		if (newEvent != null)
		{
			FocusEvent(newEvent);				
			locationEventsManager.MarkTrafficEventsSeen();
		}	
	}	
}
