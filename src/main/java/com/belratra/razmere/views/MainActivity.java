/*
 * Hosts three tabs (events map, events list and camera map), each backed by its own embedded
 * activity, and coordinates background server work for them. onCreate builds the tabs and seeds
 * notification defaults in the shared preference file. onStart decides whether to register for
 * C2DM push messages and which server task to run, based on static flags that the options menu and
 * other code set. ExecuteAsyncTask runs a task on a worker thread while a progress dialog is
 * shown. The thread's Handler then refreshes every tab through OnDataChanged or shows an error,
 * and a static volatile flag makes new tasks be skipped while one is marked running.
 */
package com.belratra.razmere.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belratra.R;
import com.belratra.razmere.models.LocationEvent;
import com.belratra.razmere.service.LocationEventsManager;
import com.belratra.razmere.service.BelraTraService;
import com.belratra.razmere.widgets.MapTabView;

public class MainActivity extends TabActivity
{
    /**
     * Set in onStart and cleared in onStop, so instance() returns this activity only between those
     * calls and null otherwise.
     */
    private static MainActivity mInst = null;
    /**
     * True when onCreate ran without saved state; onStart uses it once to register and fetch, then
     * resets it to false.
     */
    public static boolean newAppInstance = false;
    /**
     * When true at onStart, a fetch runs and the flag is cleared.
     */
    public static boolean newC2DMMessage = false;
    /**
     * Set when the settings screen is opened; the next onStart pushes settings to the server
     * unless a fetch is due.
     */
    public static boolean preferencesChanged = false;
	/**
	 * Same file name as PreferencesActivity uses, so both screens read and write one preference
	 * store.
	 */
	private static final String PREFERENCE_NAME	= "razmere-prefs";
    
    public static MainActivity instance()
    {
    	return mInst;
    }
    
    public LocationEventsManager locationEventsManager = null;
    public  EventsListArrayAdapter locationEventsArrayAdapter = null;
    public LocationListener locationListener;
    private BelraTraService belraTraService = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
        
        // A null bundle means a fresh launch rather than a recreation from saved state.
        newAppInstance = (savedInstanceState == null);

        setContentView(R.layout.main);	
        
		LocationEvent.Init(this);
		
        belraTraService = new BelraTraService(getApplicationContext());
		locationEventsManager = LocationEventsManager.GetInstance(getApplicationContext());
		
        TabHost tabHost = getTabHost();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        
        { // Events Map tab
        	tabHost.setup();
        
        	// Added first, so this tab is index 0, which setCurrentTab(0) and the my-location menu
        	// item rely on; the tag "EventsMap" is the id later passed to
        	// getLocalActivityManager().getActivity.
        	TabHost.TabSpec spec2 = tabHost.newTabSpec("EventsMap");
        	spec2.setIndicator(createTabView("Zemljevid", R.drawable.map));        	
        	Intent intent2 = new Intent(this.getApplicationContext(), EventsMapActivity.class);
        	spec2.setContent(intent2);
        	tabHost.addTab(spec2);
        }
        
        { // Events List tab
            TabHost.TabSpec spec1 = tabHost.newTabSpec("EventsList");
            View itemView = createTabView("Seznam", R.drawable.list);
            spec1.setIndicator(itemView);
        
            Intent intent1 = new Intent(this.getApplicationContext(), EventsListActivity.class);
            spec1.setContent(intent1);
            tabHost.addTab(spec1);
        }
        
        { // Cameras Map tab
        	TabHost.TabSpec spec3 = tabHost.newTabSpec("CamerasMap");
        	spec3.setIndicator(createTabView("Kamere", R.drawable.cameratab));
        
        	Intent intent3 = new Intent(this.getApplicationContext(), CamerasMapActivity.class);
        	spec3.setContent(intent3);
        	tabHost.addTab(spec3);
        }

        // Writes only keys that are still missing, so values the user changed survive every
        // launch.
        InitDefaultPreferences();
        
        tabHost.setCurrentTab(0);
    }
    
    /**
     * For each of eight notification keys absent from the store, puts a default: both morning and
     * afternoon windows on, both working-days flags true, morning 8:0 to 10:0 and afternoon 14:0
     * to 16:0, with times kept as unpadded "hour:minute" strings. A single commit writes
     * everything; when all keys already exist, nothing new is stored.
     */
    public void InitDefaultPreferences()
    {
		SharedPreferences	settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor	editor = settings.edit();
		
		if (!settings.contains("notifications_morning_enabled")) {
			editor.putBoolean("notifications_morning_enabled", true);
		}
		
		if (!settings.contains("notifications_morning_working_days_enabled")) {
			editor.putBoolean("notifications_morning_working_days_enabled", true);
		}
		
		if (!settings.contains("notifications_morning_from_time")) {
			editor.putString("notifications_morning_from_time", "8:0");
		}
		
		if (!settings.contains("notifications_morning_to_time")) {
			editor.putString("notifications_morning_to_time", "10:0");
		}
		
		if (!settings.contains("notifications_afternoon_enabled")) {
			editor.putBoolean("notifications_afternoon_enabled", true);
		}

		if (!settings.contains("notifications_afternoon_working_days_enabled")) {
			editor.putBoolean("notifications_afternoon_working_days_enabled", true);
		}

		if (!settings.contains("notifications_afternoon_from_time")) {
			editor.putString("notifications_afternoon_from_time", "14:0");
		}
		
		if (!settings.contains("notifications_afternoon_to_time")) {
			editor.putString("notifications_afternoon_to_time", "16:0");
		}
		
		editor.commit();
    }
    
    public View createTabView(final String text, final int icon)
    {
    	// Inflated with no parent because the TabHost attaches the returned view as the tab
    	// indicator.
    	View view = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        ImageView iv = (ImageView) view.findViewById(R.id.tabIcon);
        iv.setImageResource(icon);
        return view;
    }
    
    @Override
    public void onResume()
    {   	
    	super.onResume();
    	
    	// Refreshes all tabs on each return to the foreground, so data loaded while away is shown.
    	OnDataChanged();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
 	    // Opens an analytics session that is closed in onStop.
 	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

 	    mInst = this;
 	    
 	    // Runs only on a fresh launch, and only on the first run or after a failed C2DM
 	    // registration.
 	    if (newAppInstance && (belraTraService.IsFirstTime() || belraTraService.GetC2DMRegistrationFailed())) {
 	    	// Cases: first run before Froyo shows a non-cancelable warning; Froyo or later
 	    	// registers on either condition; a failed registration before Froyo on a later run
 	    	// does neither.
 	    	if (belraTraService.IsFirstTime() == true && Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {					
 	    		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);  
 	    		alertDialog2.setTitle("Opozorilo!")
 	    		.setMessage(R.string.c2dm_disabled_messages)  
 	    		.setCancelable(false)
 	    		.setPositiveButton("V redu", new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int id){}}).create().show();
 	    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
 	    		belraTraService.Register2C2DM();
 	    	}
 	    	// Cleared in every branch of this block.
 	    	belraTraService.SetIsFirstTime(false);
 	    }
 	    
 	    // A fetch takes precedence: if this is a fresh launch and preferencesChanged is also true,
 	    // only the fetch runs and preferencesChanged stays true until a later start.
 	    if (newAppInstance || newC2DMMessage) {
 	    	newC2DMMessage = false;
 	    	newAppInstance = false;
 	    	ExecuteAsyncTask(BelraTraService.BelraTraServiceTaskType.ServerTask_FetchEvents);
 	    } else if (preferencesChanged) {
 	    	preferencesChanged = false;
 	    	ExecuteAsyncTask(BelraTraService.BelraTraServiceTaskType.ServerTask_UpdateSettings);
 	    }	    
    }
    
    @Override
    public void onPause()
    {    		
    	super.onPause();
    }
    
    @Override
    public void onStop()
    {
    	// Ends the analytics session and drops the static instance before the superclass stops the
    	// activity.
    	FlurryAgent.onEndSession(this);
    	
    	mInst = null;
    	
    	super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.layout.main_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; unknown items go to the superclass.
        switch (item.getItemId()) {
        case R.id.refresh:       	
	        	ExecuteAsyncTask(BelraTraService.BelraTraServiceTaskType.ServerTask_FetchEvents);
	            break;
        case R.id.mylocaiton:
        		// Switch to first tab
        		getTabHost().setCurrentTab(0);
        		
        		// getActivity can return null for a tab not yet created, hence the guard; the
        		// events map activity must be a MapTabView for this cast.
        		MapTabView eventsActivity = (MapTabView)getLocalActivityManager().getActivity("EventsMap");
        		if (eventsActivity != null) {
        			eventsActivity.ShowMyLocation(true);
        		}
        	break;
        case R.id.filter:    
        	// The dialog toggles entries of the manager's trafficEventFilter array in place as
        	// boxes are ticked, so the listener can stay empty and OK only has to refresh and
        	// save.
        	new AlertDialog.Builder(this)  
        		.setTitle("Tipi dogodkov")
        		.setMultiChoiceItems(locationEventsManager.trafficEventTypes, locationEventsManager.trafficEventFilter, new DialogInterface.OnMultiChoiceClickListener() {public void onClick(DialogInterface arg0, int arg1, boolean arg2) {}})
        		.setPositiveButton("OK", new DialogButtonClickHandler()).create().show();
            break;
        case R.id.settings: {
			Intent prefsIntend = new Intent(this, PreferencesActivity.class);
			// Set before launching so that onStart, on return, sends the settings to the server.
			preferencesChanged = true;
			startActivity(prefsIntend);
        }
            break;
        case R.id.aboutapp: {
        	ShowAboutDialog();
            break;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * Asks each tab activity that exists to reload from shared data; tabs not yet created are
     * skipped. The two map tabs must implement MapTabView.
     */
    void OnDataChanged()
    {	
    	MapTabView eventsActivity = (MapTabView)getLocalActivityManager().getActivity("EventsMap");
		if (eventsActivity != null) {
			eventsActivity.OnDataChanged();
		}
	
		MapTabView camerasActivity = (MapTabView)getLocalActivityManager().getActivity("CamerasMap");
		if (camerasActivity != null) {
			camerasActivity.OnDataChanged();
		} 	

    	EventsListActivity eventsListActivity = (EventsListActivity)getLocalActivityManager().getActivity("EventsList");
    	if (eventsListActivity != null) {
    		eventsListActivity.OnDataChanged();
    	}
    }
    
    /**
     * Shared by the filter dialog and the error dialog, so closing an error with its positive
     * button also refreshes the tabs and saves the event filter.
     */
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int clicked)
        {
            switch (clicked)
            {
            case DialogInterface.BUTTON_POSITIVE:
            		OnDataChanged();
            		locationEventsManager.SaveEventsFilter();
                break;
            }
        }
    }
    
    void ShowAboutDialog()
    {
    	final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.about);
		dialog.setTitle("This is my custom dialog box");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle("O aplikaciji");
		
		// The version name comes from the package manager; if the lookup throws, the info text
		// keeps its layout default.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView tv = (TextView) dialog.findViewById(R.id.info_text);
			tv.setText("Razmere na cestah\nVerzija: " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		dialog.show();
    }
    
    /**
     * A one-shot worker thread. Its Handler is created in a field initializer, so it is bound to
     * the thread that constructs this object (the UI thread via ExecuteAsyncTask), and
     * handleMessage can touch dialogs.
     */
    public class AsyncTaskThread extends Thread
    {  
    	final Handler handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
        	  	
				// Wrapped because the dialog may already be gone, for example if the activity was
				// closed while the task ran.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {}
          	
              	// arg1 is 1 only when run() reported success; a successful settings update needs
              	// no UI change.
              	if (msg.arg1 == 1) {
              		switch (mTaskType) {
              		case ServerTask_FetchEvents:
              			OnDataChanged();
              			break;
              		case ServerTask_UpdateSettings:
              			break;
              		}
              	} else {
                	// Default text; for a reported error, the enum constant's name must match a
                	// string resource name, e.g. BelraTraError.X is looked up as R.string.X.
                	String errorMessage = "Napaka pri komunikaciji s strežnikom.";
                	BelraTraService.BelraTraError error = belraTraService.GetLastError();
            		if (error != BelraTraService.BelraTraError.Error_NoError) {
            			int res = mContext.getResources().getIdentifier(error.name(), "string", mContext.getPackageName());
            			errorMessage = MainActivity.this.getString(res);
            		}                	
            		
                	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Napaka").setMessage(errorMessage).setPositiveButton("Zapri", new DialogButtonClickHandler()).create().show();
                }
          }
      };
    	
    	ProgressDialog progressDialog;
    	BelraTraService.BelraTraServiceTaskType mTaskType;
    	Context mContext;

    	AsyncTaskThread(Context context, BelraTraService.BelraTraServiceTaskType taskType)
    	{
    		mTaskType = taskType;
    		mContext = context;
    	}
    	
    	public void ExecuteTask()
    	{
    		// When a task is marked running, the call does nothing: no thread and no dialog.
    		if (!asyncTaskThreadRunning) {
    			// Text resource named after the task plus "__Loading", e.g.
    			// ServerTask_FetchEvents__Loading.
    			int res = mContext.getResources().getIdentifier(mTaskType.name() + "__Loading", "string", mContext.getPackageName());
    	        String loading = MainActivity.this.getString(res);
    	        // Set before start() so a second request arriving meanwhile is ignored.
    	        asyncTaskThreadRunning = true;
    	        start();
    	        // Shown after start(), but the handler runs on this same UI thread, so its dismiss
    	        // is processed only after this method returns and progressDialog is assigned.
    	        progressDialog = ProgressDialog.show(mContext, "", loading, true);
    		}
    	}
    	
        @Override
        public void run()
        {
        	boolean res = false;
        	
        	// For a fetch, success depends only on the traffic-event update; the camera update's
        	// outcome is ignored. Unknown task types report failure.
        	switch (mTaskType) {
        	case ServerTask_FetchEvents:
	        	res = locationEventsManager.UpdateTrafficEvents("app");
	        	locationEventsManager.UpdateCameras();
	            break;
        	case ServerTask_UpdateSettings:
        		res = belraTraService.UpdateConfiguration();
	            break;
			default:
				break;
        	}
        	
        	Message msg = handler.obtainMessage();
            msg.arg1 = (res == false ? 0 : 1);
            handler.sendMessage(msg);
            // Cleared on the worker thread after the result message is queued.
            asyncTaskThreadRunning = false;
        }
    }
    /**
     * Static, so it is shared by every activity instance; volatile, so the worker's reset is seen
     * by the UI thread.
     */
    static volatile boolean asyncTaskThreadRunning = false;
    
    public void ExecuteAsyncTask(BelraTraService.BelraTraServiceTaskType taskType)
    {
		// A new thread is built per call because a Thread can be started only once.
		AsyncTaskThread	asyncTaskThread = new AsyncTaskThread(this, taskType);
		asyncTaskThread.ExecuteTask();
    }
}
