/*
 * Shows the details of one LocationEvent that arrives in the launching intent's extras under
 * "locationEvent". It picks one of two layouts by the event's pictureId, fills in the title and
 * icon, and then inflates one cam_details row per camera into that layout's camera container,
 * loading each image from its URL. The camera image views are stored in an array in the same order
 * as locationEvent.cameras, so the click handler and RefreshCameras can map a view back to its
 * camera by index. Back press either just finishes or opens MainActivity, depending on whether a
 * "caller" extra was present. The optional banner ad follows the activity's pause, resume and
 * destroy calls, and an analytics session spans onStart to onStop.
 */
package com.belratra.razmere.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belratra.R;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.widgets.UrlImageViewHelper;

public class EventDetailsActivity extends Activity 
{
	//Model:
	private LocationEvent locationEvent = null;
	/**
	 * Set in onCreate from whether the "caller" extra is present; only its presence counts, not
	 * its value. When it is false, back press opens MainActivity before finishing.
	 */
	private boolean goToPreviusActivity = true;

	private AdView mAdmobBannerView;
	/**
	 * Parallel to locationEvent.cameras: index i holds the image view for camera i. It is built in
	 * onCreate and read by the click listener and RefreshCameras.
	 */
	private ImageView []cameraImageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{        
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras(); 
		if (extras.containsKey("locationEvent")) 
        {
			locationEvent = (LocationEvent)extras.get("locationEvent");
			goToPreviusActivity = extras.containsKey("caller");
			
        	LinearLayout camLayout;
        	// A pictureId below 10 selects event_view, which also shows the summary and time; 10
        	// or more selects cam_view, with only title and icon. For example, pictureId 3 takes
        	// this branch.
        	if (locationEvent.pictureId < 10) // TrafficEvent
        	{
        		setContentView(R.layout.event_view);
        		TextView tv = (TextView)findViewById(R.id.event_details_title);
        		tv.setText(locationEvent.title);
        		tv = (TextView)findViewById(R.id.event_details_summary);
        		tv.setText(locationEvent.text);
        		tv = (TextView)findViewById(R.id.event_details_time);
        		tv.setText(locationEvent.GetTimeAndDistanceString());
        		ImageView eventIcon = (ImageView)findViewById(R.id.event_details_icon);
        		BitmapDrawable bd = locationEvent.GetIconBitmapDrawable(this);
        		// The icon is replaced only when both the view and the drawable exist; otherwise
        		// the layout's default image stays.
        		if (eventIcon != null && bd != null)
        		{
        			eventIcon.setImageBitmap(bd.getBitmap());
        		}
        		camLayout = (LinearLayout)findViewById(R.id.event_details_cameras_layout);
        		// With no cameras the container is hidden, and the loop below adds nothing.
        		if (locationEvent.cameras.size() == 0)
        			camLayout.setVisibility(View.GONE);        		
        	}
        	else // Camera
        	{
        		setContentView(R.layout.cam_view);
        		TextView tv = (TextView)findViewById(R.id.cam_view_title);
        		tv.setText(locationEvent.title);
        		ImageView eventIcon = (ImageView)findViewById(R.id.cam_view_icon);
        		BitmapDrawable bd = locationEvent.GetIconBitmapDrawable(this);
        		if (eventIcon != null && bd != null)
        		{
        			eventIcon.setImageBitmap(bd.getBitmap());
        		}
	    		camLayout = (LinearLayout)findViewById(R.id.cam_view_cameras_layout);
        		if (locationEvent.cameras.size() == 0)
        			camLayout.setVisibility(View.GONE);
        	}   
    		
    		// Sized before the loop so that each iteration can store its image view at index i.
    		cameraImageView = new ImageView[locationEvent.cameras.size()];
        	// Cameras
    		for (int i = 0; i < locationEvent.cameras.size(); ++i)
    		{
    			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false so the row takes its layout params from camLayout but is
                // added explicitly by addView further down.
                View camDetails = inflater.inflate(R.layout.cam_details, camLayout, false);
                TextView camTitle = (TextView)camDetails.findViewById(R.id.cam_title);                            
                ImageView camImage = (ImageView)camDetails.findViewById(R.id.cam_image); 
                TextView camDist = (TextView)camDetails.findViewById(R.id.cam_distance);                            
                cameraImageView[i] = camImage;
                // In the camera layout the title and distance are hidden, so each row shows only
                // the image.
                if (locationEvent.pictureId < 10) // TrafficEvent
                {
                	camTitle.setText(locationEvent.cameras.get(i).name);
	                camDist.setText("Oddaljenost kamere od dogodka: " + locationEvent.cameras.get(i).GetDistanceString());
                }
                else
                {
                	camTitle.setVisibility(View.GONE);
                	camDist.setVisibility(View.GONE);
        		}                
                // RefreshCameras repeats this same call for each stored view.
                UrlImageViewHelper.setUrlDrawable(camImage, locationEvent.cameras.get(i).url);
                camLayout.addView(camDetails);
                camImage.setOnClickListener(new View.OnClickListener() 
        		{
        			public void onClick(View v) 
        			{
        				ImageView iw = (ImageView)v;
        				// This i is the listener's own and is not the loop index. It finds the
        				// clicked view by reference in cameraImageView and opens that camera's url
        				// full screen; tapping the second image matches index 1 and sends
        				// cameras.get(1).url.
        				for (int i = 0; i< cameraImageView.length; ++i)
        				{
        					if (cameraImageView[i] == iw)
        					{        						
        						Intent fullScreenIntent = new Intent(v.getContext(), FullScreenImageActivity.class);
        						fullScreenIntent.putExtra("url", locationEvent.cameras.get(i).url);
        						startActivity(fullScreenIntent);
        						break;
        					}
        				}
        			}
        		});                
                // Only the last row loses its separator, so the list ends with no trailing
                // divider; with 3 cameras, only the row at i == 2 hides it.
                if (i == locationEvent.cameras.size() - 1)
                {
                	View sep = camDetails.findViewById(R.id.cam_seperator);
                	sep.setVisibility(View.GONE);
                }
    		}
	        // Layouts without the addView id return null here, and then no ad is requested and the
	        // lifecycle methods skip the banner.
	        mAdmobBannerView = (AdView)findViewById(R.id.addView);
	        if (mAdmobBannerView != null)
	        {
	        	AdRequest request = new AdRequest.Builder().build();
	        	mAdmobBannerView.loadAd(request);
	        }
        }
		else // Traffic event must be present to display EventDetails
        {
			finish();
        }		    
	}
	
	@Override
    protected void onStart()
    {
       super.onStart();
       // Paired with onEndSession in onStop.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
       FlurryAgent.onEndSession(this);
       super.onStop();
    }
    
    @Override
    public void onBackPressed()
    {
    	if (goToPreviusActivity)
    		finish();
    	else
    	{
    		Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
        	finish();	
    	}
    }
    
    /**
     * Reloads every camera image into its stored view by index. It relies on cameraImageView
     * having one entry per camera, as built in onCreate.
     */
    public void RefreshCameras()
    {
		for (int i = 0; i < locationEvent.cameras.size(); ++i)
		{
			UrlImageViewHelper.setUrlDrawable(cameraImageView[i], locationEvent.cameras.get(i).url);			
		}		
    	
    }
    
    /**
     * The View parameter is ignored; the activity finishes whichever view triggered it.
     */
    public void closeView(View view) 
    {
        super.finish();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
      // Stored under the same key the intent uses, so onRestoreInstanceState can read it back.
      savedInstanceState.putSerializable("locationEvent", locationEvent);
      super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {    	
      super.onRestoreInstanceState(savedInstanceState);
      // Only the model field is replaced here; the views are built in onCreate from the intent's
      // extras.
      if (savedInstanceState.containsKey("locationEvent"))
    	  locationEvent = (LocationEvent)savedInstanceState.get("locationEvent");
    }
    
    
    // Menu 
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.event_details_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		boolean ret = true;
		
		// The back item finishes and the refresh item reloads the camera images; for any other id,
		// the superclass's result is returned.
		switch (item.getItemId()) 
		{
			case R.id.event_details_back:
				super.finish();
				break;
			
			case R.id.cameras_refresh:
				RefreshCameras();
				break;
				
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
        return ret;
    }
	
	@Override 
	public void onPause()
	{
	  if (mAdmobBannerView != null)
		  mAdmobBannerView.pause();
	  super.onPause();
	}

	@Override
	public void onResume()
	{  
	  super.onResume();	  
	  if (mAdmobBannerView != null)
		  mAdmobBannerView.resume();
	}

	@Override
	public void onDestroy()
	{
	  if (mAdmobBannerView != null)
		  mAdmobBannerView.destroy();
	  super.onDestroy();
	}
}
