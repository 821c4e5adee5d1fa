/*
 * Map tab that fills its item overlay with the camera list, at creation and on each data change.
 */
package com.belratra.razmere.views;

import android.os.Bundle;

import com.belratra.razmere.widgets.MapTabView;

public class CamerasMapActivity extends MapTabView 
{
	@Override
	protected void onCreate(Bundle icicle) 
	{
		// Assigned before super.onCreate runs, so it is set during base setup.
		mapViewName = "Cameras";
		super.onCreate(icicle);
		OnDataChanged();
    }
	
	@Override
	public synchronized void OnDataChanged() 
	{
		mItemsOverlay.setOverlayItems(locationEventsManager.GetCameras());
	}
}
