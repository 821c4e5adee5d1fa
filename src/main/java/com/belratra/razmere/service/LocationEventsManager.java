/*
 * A shared holder of two LocationEventsService stores, one for traffic events and one for cameras,
 * plus an on/off filter for each traffic event type, saved to filter.dat. Construction loads the
 * filter and both cached lists from local files; callers then start server refreshes and read the
 * lists. Traffic events are filtered by pictureId, which maps to trafficEventTypes and
 * trafficEventFilter starting at 1, and sorted by descending id. Cameras are returned unfiltered.
 */
package com.belratra.razmere.service;

import android.content.Context;

import com.belratra.razmere.common.FlurryEvents;
import com.belratra.razmere.models.LocationEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationEventsManager {

    private LocationEventsService locationEventsService;
    private LocationEventsService camerasService;

    /**
     * Created on the first GetInstance call, which keeps the Context it was given until this field
     * is replaced.
     */
    public static LocationEventsManager instance = null;
    private String filterDataFile = "filter.dat";

    /**
     * Labels for pictureId 1 through 9; position i pairs with trafficEventFilter[i].
     */
    public CharSequence[] trafficEventTypes = {
            "Zastoj",
            "Izredni dogodek",
            "Delo na cesti",
            "Prepoved za tovornjake",
            "Zaprta cesta",
            "Poledica",
            "Veter",
            "Sneg",
            "Nesreča",
    };

    /**
     * Default visibility for each type. It is replaced by the saved array when filter.dat loads,
     * and that array's length then decides which pictureIds can pass.
     */
    public boolean[] trafficEventFilter = {true, true, false, false, true, true, true, true, true};

    private Context context;

    public LocationEventsManager(Context context) {
        this.context = context;

        // The two stores differ only by server method name, which also names their data files and
        // preference keys.
        locationEventsService = new LocationEventsService(context, "get_events");
        camerasService = new LocationEventsService(context, "get_cams");

        LoadEventsFilter();
        locationEventsService.LoadLocal();
        camerasService.LoadLocal();
    }

    public static LocationEventsManager GetInstance(Context c) {
        if (instance == null)
            instance = new LocationEventsManager(c);

        return instance;
    }

    public List<LocationEvent> GetTrafficEvents() {
        // GetFilteredEvents builds a new list, so sorting it does not reorder the stored events.
        return GetFilteredEvents(trafficEventFilter, locationEventsService.locationEvents, true);
    }

    public boolean UpdateTrafficEvents(String source) {
        // Locks on the traffic store, so two traffic refreshes cannot merge into its list at the
        // same time.
        synchronized (locationEventsService) {
            FlurryEvents.logEvent("UpdateTrafficEvents", "source", source);
            return locationEventsService.LoadServer();
        }
    }

    public void MarkTrafficEventsSeen() {
        locationEventsService.MarkEventsSeen();
    }

    public List<LocationEvent> GetCameras() {
        // Returns the store's live list, not a copy.
        return camerasService.locationEvents;
    }

    public boolean UpdateCameras() {
        return camerasService.LoadServer();
    }

    public List<LocationEvent> GetFilteredEvents(boolean[] filter, List<LocationEvent> locationEvents, boolean sort) {
        List<LocationEvent> filteredEvents = new ArrayList<LocationEvent>();
        LocationEvent event;

        for (int i = 0; i < locationEvents.size(); i++) {
            event = locationEvents.get(i);
            // pictureId starts at 1: pictureId 1 checks filter[0], and pictureId 4 checks
            // filter[3], which is false by default. Values of 0, negative values and values above
            // filter.length are dropped rather than used as an index.
            int p = event.pictureId - 1;

            if (p >= 0 && p < filter.length) {
                if (filter[p]) {
                    filteredEvents.add(event);
                }
            }
        }

        if (sort) {
            SortByDate(filteredEvents);
        }

        return filteredEvents;
    }

    public void SortByDate(final List<LocationEvent> events) {
        Collections.sort(events, new Comparator<LocationEvent>() {
            @Override
            public int compare(LocationEvent e1, LocationEvent e2) {
                // Larger ids sort first, so ids 5, 9 and 7 become 9, 7 and 5; validFrom is not
                // read.
                return e1.id > e2.id ? -1 : 1;
            }
        });
    }

    public boolean SaveEventsFilter() {
        if (context != null) {
            try {
                // MODE_PRIVATE truncates the file, so each save replaces the whole array.
                FileOutputStream fos = context.openFileOutput(this.filterDataFile,
                        Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);

                os.writeObject(trafficEventFilter);
                os.close();

                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after a write error; the partial file is removed so the next load keeps
            // the array it already holds.
            context.deleteFile(this.filterDataFile);
        }

        return false;
    }

    public void LoadEventsFilter() {
        if (context != null) {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(this.filterDataFile);
                ObjectInputStream is = new ObjectInputStream(fis);

                // On any read failure the current array stays, which is the default one during
                // construction.
                this.trafficEventFilter =  (boolean[])is.readObject();

                is.close();
            } catch (FileNotFoundException fnfe) {
                // Do nothing
            } catch (StreamCorruptedException e) {
                // Do nothing
            } catch (IOException e) {
                // Do nothing
            } catch (ClassNotFoundException e) {
                // Do nothing
            }

            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                // Do nothing
            }

            // Runs after both success and failure: the file is deleted and written again from the
            // array now held, so an unreadable file is replaced by the defaults.
            context.deleteFile(this.filterDataFile);

            SaveEventsFilter();
        }
    }

}
