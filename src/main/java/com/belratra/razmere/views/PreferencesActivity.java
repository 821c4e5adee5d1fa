/*
 * Shows the notification settings screen, backed by the same razmere-prefs store as MainActivity,
 * and handles three entries by hand: the notifications toggle, which registers or unregisters
 * C2DM; a region picker; and a notification sound picker. Region choices are kept as a serialized
 * boolean array in a private file and mirrored into the notifications_regions preference as
 * 1-based comma-separated indexes. The ringtone picker reports back through onActivityResult under
 * request code 5, which stores the chosen URI.
 */
package com.belratra.razmere.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.flurry.android.FlurryAgent;
import com.belratra.R;
import com.belratra.razmere.service.BelraTraService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class PreferencesActivity extends PreferenceActivity
{
	private BelraTraService belraTraService;
	private static final String PREFERENCE_NAME	= "razmere-prefs";
	
	/**
	 * Private app file holding the serialized region filter array.
	 */
	private String notificationRegionsDataFile = "regions.dat";
	
	/**
	 * Index-aligned with notificationsRegionsFilter: entry i is region number i + 1 in the stored
	 * list.
	 */
	public CharSequence[] notificationsRegions = {
			"Osrednje slovenska", "LJ ring", "Gorenjska", "Podravska", "Koroška", "Savinjska in zasavska", "Pomurska", "Spodnjesavska", "Dolenjska", "Bela krajina", "Notranjsko-kraška", "Obalno-kraška", "Goriška"
	};
	
	/**
	 * Thirteen flags, all on by default; replaced by the array read from the file when loading
	 * succeeds.
	 */
	public boolean[] notificationsRegionsFilter = {true, true, true, true, true, true, true, true, true, true, true, true, true};
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must come before addPreferencesFromResource so the screen's preferences are read from
        // and written to razmere-prefs instead of the default store.
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
        addPreferencesFromResource(R.layout.preferences);
     
        final PreferencesActivity activity = this; 
        
        belraTraService = new BelraTraService(getApplicationContext());
        CheckBoxPreference notificationsEnabledPref = (CheckBoxPreference)getPreferenceManager().findPreference("notifications_enabled");
        // The checkbox reflects whether a registration id exists, not a stored boolean.
        notificationsEnabledPref.setChecked(belraTraService.GetC2DMRegistrationId() != null);
        notificationsEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean res = false;
				// Returning false before Froyo leaves the checkbox unchanged and shows a warning;
				// on later versions the change is accepted after registering or unregistering.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {					
	        		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(activity);  
	        		alertDialog2.setTitle("Opozorilo!")
	        		.setMessage(R.string.c2dm_disabled_messages)  
	        		.setPositiveButton("V redu", new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int id){}}).create().show();
				} else {
					if (newValue.toString() == "true") {
						belraTraService.Register2C2DM();
					} else {
						belraTraService.Unregister2C2DM();
					}
					res = true;
				}
				return res;
			}
        });
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
    	String key = preference.getKey();
    	
    	if (key != null && key.equals("notifications_regions")) {   		
    		// Reloads the saved array first so the boxes show the last saved choice; the dialog
    		// edits the array in place, and OK saves it.
    		LoadNotificationRegionsFilter();
    		new AlertDialog.Builder(this)  
    			.setTitle("Področja obveščanja")
    			.setMultiChoiceItems(notificationsRegions, notificationsRegionsFilter, new DialogInterface.OnMultiChoiceClickListener(){public void onClick(DialogInterface arg0, int index, boolean check){}})
    			.setPositiveButton("OK", new DialogButtonClickHandler()).create().show();
    	} else if (key != null && key.equals("notifications_sound")) {
    		SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
    		Uri existingUri = null;
    		// Stays null when no sound has been stored, so the picker opens with no preselection.
    		if (settings.contains("notifications_sound")) {
    			existingUri = Uri.parse(settings.getString("notifications_sound", ""));
    		}	

    		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
    		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

    		// Request code 5 is matched in onActivityResult.
    		startActivityForResult(intent, 5);
    	}   	
    	
    	return true;
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { 
    	// Canceled pickers and other request codes are ignored.
    	if (resultCode == RESULT_OK && requestCode == 5) {
    		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    		SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		// A null picked URI is stored as an empty string, so the key exists after any
    		// confirmed pick.
    		if (uri != null) {
    			editor.putString("notifications_sound", uri.toString()); 
    		} else {
    			editor.putString("notifications_sound", ""); 
    		}
    		
    		editor.commit();
    	}
    }
    
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int clicked)
        {
            switch (clicked)
            {
            case DialogInterface.BUTTON_POSITIVE:
            		SaveNotificationRegionsFilter();
                break;
            }
        }
    }
    
    /**
     * Serializes the array to the file, then builds the preference list, e.g. flags
     * true,false,true and the rest false give "1,3"; with no region checked the list is empty.
     */
    private void SaveNotificationRegionsFilter()
    {
        try {
            FileOutputStream fos = openFileOutput(notificationRegionsDataFile, MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this.notificationsRegionsFilter);
            os.close();
            
        	String csvRegions = "";
        	for (int i = 0; i < notificationsRegionsFilter.length; i++) {
        		if (notificationsRegionsFilter[i]) {
        			if (csvRegions.equals("") == false) {
        				csvRegions += ",";
        			}
        			csvRegions += (i + 1);
        		}
        	}
            
    		SharedPreferences	settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
    		SharedPreferences.Editor	editor = settings.edit();
    		editor.putString("notifications_regions", csvRegions); 
    		editor.commit();
            return;
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // Reached only when writing failed; removing the file makes the next load fall back and
        // rewrite it.
        deleteFile(notificationRegionsDataFile);
    }
    
    /**
     * On any read failure (no file yet, corrupt data or wrong type), closes the stream, deletes
     * the file and saves the in-memory array, so the first open creates both the file and the
     * preference list. If that save also fails, it deletes the file and returns, so no loop
     * occurs.
     */
    private void LoadNotificationRegionsFilter()
    {
        FileInputStream fis = null;
        try {
            fis = openFileInput(notificationRegionsDataFile);
            ObjectInputStream is = new ObjectInputStream(fis);
            // The array read from the file replaces the field, including its length.
            notificationsRegionsFilter = (boolean[])is.readObject();
			
            is.close();
            return;
		} catch (FileNotFoundException e) {
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
        
        try {
            if (fis != null)
                fis.close();
        } catch (IOException e) {
        }
        
        deleteFile(notificationRegionsDataFile);
        SaveNotificationRegionsFilter();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
 	    // Analytics session for this screen, closed in onStop.
 	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop()
    {
    	FlurryAgent.onEndSession(this);
    	
    	super.onStop();
    }
    
    @Override
    public void onPause() {
      super.onPause();
    }

    @Override
    public void onResume() {
      super.onResume();
    }
}
