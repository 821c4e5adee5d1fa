/*
 * Keeps one list of LocationEvent for a single server method, cached in a private file named after
 * that method and updated step by step from the server. LoadLocal restores the list from the file.
 * LoadServer asks for events newer than the highest saved id and removes those the server no
 * longer lists. SaveLocal writes the list back and records the highest id and the update time in
 * shared preferences. The stored last id decides what the next server call asks for, so it is
 * reset to 0 whenever the file cannot be read or written, which forces a full reload.
 */
package com.belratra.razmere.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belratra.razmere.models.LocationEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LocationEventsService {

    private static final String PREFERENCE_NAME = "razmere-prefs";
    private static final String TAG = "LocationEventsService";

    /**
     * Public, and replaced with a new object by LoadLocal, so code holding the old reference does
     * not see a later load.
     */
    public List<LocationEvent> locationEvents = new ArrayList<LocationEvent>();

    private Context context;
    private String serverMethod;
    private String dataFile;
    private String lastLocationConfigKey;
    private String lastUpdateConfigKey;
    private BelraTraService belratraService;

    public LocationEventsService(Context context, String serverMethod) {
        this.context = context;
        this.serverMethod = serverMethod;
        // For "get_events" this gives the file get_events.dat and the keys get_events_last_id and
        // get_events_last_update, so instances with different methods share one preference file
        // without clashing.
        this.dataFile = serverMethod + ".dat";
        this.lastLocationConfigKey = serverMethod + "_last_id";
        this.lastUpdateConfigKey = serverMethod + "_last_update";
        this.belratraService = new BelraTraService(context);
    }

    public boolean LoadServer() {
        Log.i(TAG, "Loading events from server...");

        ArrayList<LocationEvent> newLocationEvents = new ArrayList<LocationEvent>();
        ArrayList<Integer> allLocationEvents = new ArrayList<Integer>();

        // The server call gets the highest id saved so far. Afterwards newLocationEvents is read
        // as the events to add, and allLocationEvents as the ids of every event that should
        // remain.
        boolean loaded = belratraService.GetLocationEventsGeneric(this.serverMethod,
                GetLastLocationEventId(context), newLocationEvents, allLocationEvents);

        if (loaded) {
            Log.i(TAG, "NEW: " + newLocationEvents.size() + ", ALL: " + allLocationEvents.size());

            // Dodaj nove dogodke na konec seznama
            for (int i = 0; i < newLocationEvents.size(); i++) {
                LocationEvent newEvent = newLocationEvents.get(i);
                // Every incoming event is flagged new before the duplicate check.
                newEvent.isNew = true;

                boolean exists = false;

                for (int j = 0; j < locationEvents.size(); j++) {
                    LocationEvent oldEvent = locationEvents.get(j);

                    if (newEvent.id == oldEvent.id) {
                        exists = true;
                        break;
                    }
                }

                // Appended only when no stored event has the same id; in that case the stored copy
                // stays as it is and is not updated.
                if (!exists) {
                    locationEvents.add(newEvent);
                }
            }


            // Removal runs after merging, so a just-added event missing from allLocationEvents is
            // dropped as well. For example, stored ids 3 and 4, new id 5 and all ids [4, 5] leave
            // 4 and 5; an empty allLocationEvents empties the list.
            Iterator<LocationEvent> iter = locationEvents.iterator();
            while (iter.hasNext()) {
                LocationEvent newEvent = iter.next();

                boolean exists = false;

                for (int j = 0; j < allLocationEvents.size(); j++) {
                    if (newEvent.id == allLocationEvents.get(j)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    iter.remove();
                }
            }


            // Saving also moves forward the last id used by the next request.
            SaveLocal();

            return true;
        } else {
            // On failure the list, the file and the saved ids stay as they were.
            Log.w(TAG, "Error retrieving events from server.");
        }

        return false;
    }

    public void MarkEventsSeen() {
        // Clears the flag in memory only; nothing is saved here, so the file keeps the flags from
        // the last save.
        for (int i = 0; i < locationEvents.size(); i++) {
            LocationEvent locationEvent = locationEvents.get(i);
            locationEvent.isNew = false;
        }
    }

    public boolean SaveLocal() {
        try {
            FileOutputStream fos = context.openFileOutput(this.dataFile, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);

            os.writeObject(locationEvents);
            os.close();

            // Zapomni si zadnji dogodek
            int lastLocationEventId = 0;
            // Finds the highest id present, or 0 for an empty list, in which case the next request
            // starts from 0.
            for (int i = 0; i < locationEvents.size(); i++) {
                if (locationEvents.get(i).id > lastLocationEventId) {
                    lastLocationEventId = locationEvents.get(i).id;
                }
            }

            SetLastLocationEventId(context, lastLocationEventId);

            // Zapomni si cas posodobitve
            SetLastUpdate();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Ce gre kaj narobe -> resetiraj stanje
        context.deleteFile(this.dataFile);
        // Reached on a write failure: with the file gone and the id at 0, the next LoadServer asks
        // for everything again.
        SetLastLocationEventId(context, 0);

        return false;
    }

    @SuppressWarnings("unchecked")
    public boolean LoadLocal() {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(this.dataFile);
            ObjectInputStream is = new ObjectInputStream(fis);

            // Replaces the list object instead of filling the existing one.
            locationEvents = (List<LocationEvent>) is.readObject();

            is.close();

            // Events restored from disk lose their new flag, so only events loaded from the server
            // in this run show as new.
            MarkEventsSeen();

            return true;

        } catch (FileNotFoundException fnfe) {
            // Do nothing
        } catch (StreamCorruptedException e) {
            // All read failures are swallowed here and handled by the reset below.
            e.getMessage();
        } catch (IOException e) {
            e.getMessage();
        } catch (ClassNotFoundException e) {
            e.getMessage();
        }

        try {
            if (fis != null)
                fis.close();
        } catch (IOException e) {
            e.getMessage();
        }

        // Ce gre kaj narobe -> resetiraj stanje
        context.deleteFile(this.dataFile);
        // Also reached when the file does not exist yet, so a first start begins from id 0.
        SetLastLocationEventId(context, 0);

        return false;
    }

    public int GetLastLocationEventId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);

        // Returns 0 when no id has been saved yet.
        return settings.getInt(this.lastLocationConfigKey, 0);
    }

    public void SetLastLocationEventId(Context context, int lastLocationEventId) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(this.lastLocationConfigKey, lastLocationEventId);
        // commit writes synchronously, so the new id is stored before SaveLocal returns.
        editor.commit();
    }

    public void SetLastUpdate() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        Date now = new Date();
        editor.putLong(this.lastUpdateConfigKey, now.getTime());
        editor.commit();
    }

    public Date GetLastUpdate() {

        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);

        // With no saved time this is the epoch, 0.
        return new Date(settings.getLong(this.lastUpdateConfigKey, 0));
    }

    public long GetSecondsSinceLastUpdate() {
        Date now = new Date();
        // Whole seconds, truncated; with no saved update this counts from the epoch.
        return (now.getTime() - GetLastUpdate().getTime()) / 1000;
    }

}
