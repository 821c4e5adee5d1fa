/*
 * Supplies list rows for LocationEvents from the adapter's own list instead of the superclass's
 * storage. getCount and getItem are overridden to read that list, and SetData replaces its
 * contents and notifies the view. getView reuses or inflates an event_listitem row and fills its
 * icon, title, summary and time from the event at that position.
 */
package com.belratra.razmere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratra.R;
import com.belratra.razmere.models.LocationEvent;

import java.util.ArrayList;
import java.util.List;

public class EventsListArrayAdapter extends ArrayAdapter<LocationEvent>
{
	/**
	 * The superclass storage stays empty; this list is the only data source. SetData copies the
	 * caller's elements, so later changes to the caller's list show only after the next SetData.
	 */
	private List<LocationEvent> locationEvents = new ArrayList<LocationEvent>();			
	/**
	 * These hold the views of the most recently bound row and are reassigned on every getView
	 * call.
	 */
	private ImageView eventIcon;
	private TextView eventTitle;
	private TextView eventSummary;
	private TextView eventTime;
	private Context context;
	public EventsListArrayAdapter(Context context, int textViewResourceId) 
	{
		super(context, textViewResourceId);		
		this.context = context;
	}	
	public void SetData(List<LocationEvent> objects)
	{
		// Clears before copying so the list holds exactly the given events; passing an empty list
		// empties the view, and passing null makes addAll throw.
		this.locationEvents.clear();
		this.locationEvents.addAll(objects);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() 
	{
		return this.locationEvents.size();
	}
	@Override
	public LocationEvent getItem(int index) 
	{
		return this.locationEvents.get(index);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		// A recycled row is reused as is, so each field below must be set for every position.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.event_listitem, parent, false);
		}		
		// Set on every bind, so a recycled row never keeps another background.
		row.setBackgroundColor(Color.WHITE);

		LocationEvent locationEvent = getItem(position);
		eventIcon = (ImageView) row.findViewById(R.id.event_icon);
		eventTitle = (TextView) row.findViewById(R.id.event_title);
		eventSummary = (TextView) row.findViewById(R.id.event_summary);
		eventTime = (TextView) row.findViewById(R.id.event_time);
		
		eventTitle.setText(locationEvent.title);
		BitmapDrawable bd = locationEvent.GetIconBitmapDrawable(this.context);
		if (bd != null)
		{
			eventIcon.setImageBitmap(bd.getBitmap());
		}
		else
			eventIcon.setImageDrawable(null);
		eventSummary.setText(locationEvent.text);
		eventTime.setText(locationEvent.GetTimeAndDistanceString());
		
		return row;
	}
}
