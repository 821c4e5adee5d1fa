/*
 * Acts as the app's client for a JSON-over-HTTP API and keeps the app's local preference state.
 * The public methods handle push registration, send notification settings, and fetch event and
 * camera lists. Each of these builds a small data object and passes it to SendRequest, which adds
 * device identity, app version and the last GPS fix. SendRequest then form-encodes the whole
 * envelope and posts it through PostData, which makes up to three attempts. All stored values live
 * in one private preference file, and the outcome of the latest request sits in a static error
 * field read through GetLastError, so every instance shares it and each call overwrites it.
 */
package com.belratra.razmere.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belratra.razmere.models.EventCamera;
import com.belratra.razmere.models.LocationEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelraTraService {

    /**
     * Outcome codes for a server call; SendRequest resets the field to Error_NoError at its start,
     * and each later failing step overwrites it with a more specific code.
     */
    public enum BelraTraError
    {
        Error_NoError,
        Error_NetworkNotAvailable,
        Error_ServerNotAvailable,
        Error_InvalidRequest,
        Error_InvalidResponse,
        Error_ServerTimeout
    }

    public enum BelraTraServiceTaskType
    {
        ServerTask_UpdateC2DMRegistration,
        ServerTask_FetchEvents,
        ServerTask_UpdateSettings
    }

    private Context context = null;
    /**
     * Static, so an error recorded by any instance is visible to all instances until the next
     * SendRequest resets it.
     */
    private static BelraTraError lastError = BelraTraError.Error_NoError;
    private LocationManager locationManager;

    /**
     * Every preference read and write in this class uses this file name in private mode, so all
     * keys below share one store.
     */
    private static final String PREFERENCE_NAME = "razmere-prefs";

    /**
     * Default endpoint; PostData uses it only when the razmere.server.url system property is
     * unset.
     */
    private static String serverURL = "https://api-server.example/api.php";
    private static String c2dmAccount = "push-sender@mail.example";
    /**
     * Process-wide cache filled by GetDeviceId on first use, so later instances skip the
     * preference lookup.
     */
    private static String deviceId = null;


    /**
     * Keeps the context for preference, connectivity and telephony access; the location manager
     * may be null, and SendRequest handles that by sending no coordinates.
     */
    public BelraTraService(Context ctx)
    {
        context = ctx;

        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    public BelraTraError GetLastError()
    {
        return lastError;
    }


    // First time
    public boolean IsFirstTime() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install reports a first run until SetIsFirstTime(false) is
        // committed.
        return settings.getBoolean("first_time", true);
    }

    public void SetIsFirstTime(boolean val) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first_time", val);
        editor.commit();
    }

    // Google push
    public void Register2C2DM()
    {
        // Registration is attempted only on Froyo or later; on older devices the call does
        // nothing.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // The broadcast PendingIntent under the app extra is how the push service identifies
            // the registering application.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", c2dmAccount);
            // Setting the package restricts delivery of the service intent to that one package.
            registrationIntent.setPackage("com.google.android.gsf");
            context.startService(registrationIntent);
        }
    }

    public void Unregister2C2DM()
    {
        // Mirrors Register2C2DM with the UNREGISTER action, the same sender and the same version
        // check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
            Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
            unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
            unregIntent.putExtra("sender", c2dmAccount);
            unregIntent.setPackage("com.google.android.gsf");
            context.startService(unregIntent);
        }

    }

    /**
     * Sends the push id to the server and stores it locally only when the server echoes the same
     * id back; any other outcome leaves preferences untouched and returns false.
     */
    public boolean UpdateC2DMRegistration(String regId) {
        try {
            JSONObject jRequest = new JSONObject();
            jRequest.put("registration_id", regId);

            JSONObject jResponse = SendRequest("update_c2dm", jRequest);

            if(jResponse != null)
            {
                // getString throws when the key is absent, which lands in the catch below and
                // yields false.
                String resRegId = jResponse.getString("registration_id");
                if(resRegId.equals(regId))
                {
                    SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // An empty id deletes the stored key instead of saving an empty value, so
                    // GetC2DMRegistrationId returns null afterwards.
                    if(!"".equals(regId))
                        editor.putString("c2dm_registration_id", regId);
                    else
                        editor.remove("c2dm_registration_id");

                    // A confirmed round trip also clears the marker set by
                    // SetC2DMRegistrationFailed.
                    editor.remove("c2dm_registration_failed");
                    editor.commit();

                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void SetC2DMRegistrationFailed() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("c2dm_registration_failed", true);
        editor.commit();
    }

    public boolean GetC2DMRegistrationFailed() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Only key presence matters, not the stored boolean, so the flag stays set until
        // UpdateC2DMRegistration removes the key.
        return settings.contains("c2dm_registration_failed");
    }

    public String GetC2DMRegistrationId() {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Null until the server has confirmed an id, and null again after an empty id is
        // confirmed.
        return settings.getString("c2dm_registration_id", null);
    }

    /**
     * Copies whichever notification settings have been saved into the request and posts them; keys
     * that were never saved are left out, so the request may be an empty object.
     */
    public boolean UpdateConfiguration() {

        JSONObject request = new JSONObject();
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

            // The defaults passed to the getters are never used, because each read is guarded by
            // contains.
            if (preferences.contains("notifications_morning_enabled"))
                request.put("notifications_morning_enabled", preferences.getBoolean("notifications_morning_enabled", true));
            if (preferences.contains("notifications_morning_working_days_enabled"))
                request.put("notifications_morning_working_days_enabled", preferences.getBoolean("notifications_morning_working_days_enabled", true));
            if (preferences.contains("notifications_morning_from_time"))
                request.put("notifications_morning_from_time", preferences.getString("notifications_morning_from_time", ""));
            if (preferences.contains("notifications_morning_to_time"))
                request.put("notifications_morning_to_time", preferences.getString("notifications_morning_to_time", ""));

            if (preferences.contains("notifications_afternoon_enabled"))
                request.put("notifications_afternoon_enabled", preferences.getBoolean("notifications_afternoon_enabled", true));
            if (preferences.contains("notifications_afternoon_working_days_enabled"))
                request.put("notifications_afternoon_working_days_enabled", preferences.getBoolean("notifications_afternoon_working_days_enabled", true));
            if (preferences.contains("notifications_afternoon_from_time"))
                request.put("notifications_afternoon_from_time", preferences.getString("notifications_afternoon_from_time", ""));
            if (preferences.contains("notifications_afternoon_to_time"))
                request.put("notifications_afternoon_to_time", preferences.getString("notifications_afternoon_to_time", ""));

            if (preferences.contains("notifications_regions"))
                request.put("notifications_regions", preferences.getString("notifications_regions", ""));

        } catch (JSONException e) {
            return false;
        }

        // Success means only that a JSON object came back; its contents are not inspected.
        JSONObject jResponse = SendRequest("update_configuration", request);

        if (jResponse != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Thin wrapper selecting the events endpoint; GetLocationEventsGeneric does the request and
     * parsing.
     */
    public boolean GetTrafficEvents(int lastId, ArrayList<LocationEvent> newLocationEvents, ArrayList<Integer> allLocationEvents)
    {
        return GetLocationEventsGeneric("get_events", lastId, newLocationEvents, allLocationEvents);
    }

    public boolean GetCameras(int lastId, ArrayList<LocationEvent> newLocationEvents, ArrayList<Integer> allLocationEvents)
    {
        return GetLocationEventsGeneric("get_cams", lastId, newLocationEvents, allLocationEvents);
    }

    /**
     * Fetches items newer than lastId from the given endpoint, appending parsed items to
     * newLocationEvents and every listed id to allLocationEvents. The lists are appended to, never
     * cleared, so on a JSON error they may already hold part of the result while false is returned
     * with Error_InvalidResponse set.
     */
    @SuppressLint("SimpleDateFormat")
	public boolean GetLocationEventsGeneric(String method, int lastId, ArrayList<LocationEvent> newLocationEvents, ArrayList<Integer> allLocationEvents)
    {
        JSONObject request = new JSONObject();

        try {
            request.put("last_id", lastId);

            JSONObject jResponse = SendRequest(method, request);

            if(jResponse != null)
            {
                // A missing required field in any item throws JSONException and aborts the rest of
                // the batch.
                JSONArray jEventsArray = jResponse.getJSONArray("new_items");
                for(int i = 0; i < jEventsArray.length(); i++)
                {
                    JSONObject jEvent = jEventsArray.getJSONObject(i);
                    LocationEvent locationEvent = new LocationEvent();

                    locationEvent.id = jEvent.getInt("id");
                    locationEvent.title = jEvent.getString("title");
                    locationEvent.text = jEvent.getString("text");
                    // The category number is stored as the picture id.
                    locationEvent.pictureId = jEvent.getInt("category");
                    locationEvent.latitude = jEvent.getDouble("lat");
                    locationEvent.longitude = jEvent.getDouble("lng");

                    // The timestamp is parsed in the device's default time zone; an unparseable
                    // from_time leaves validFrom unset instead of failing the item.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
						locationEvent.validFrom = df.parse(jEvent.getString("from_time"));
					} catch (ParseException e) {}


                    // Cameras are optional per item; when the key is absent, no cameras are added.
                    if(jEvent.has("cams")) {
                        JSONArray jCamsArray = jEvent.getJSONArray("cams");

                        for (int c = 0; c < jCamsArray.length(); c++) {
                            JSONObject jCam = jCamsArray.getJSONObject(c);

                            EventCamera cam = new EventCamera();

                            cam.url = jCam.getString("url");
                            // Spaces are percent-encoded and backslashes turned into slashes; for
                            // example, a b\c.jpg becomes a%20b/c.jpg.
                            cam.url = cam.url.replace(" ", "%20");
                            cam.url = cam.url.replace("\\", "/");
                            cam.name = jCam.getString("name");
                            cam.distance = jCam.getInt("d");

                            locationEvent.cameras.add(cam);
                        }
                    }

                    newLocationEvents.add(locationEvent);
                }

                // A plain array of integer ids, separate from new_items; it is required, so its
                // absence fails the whole call after the new items were already appended.
                JSONArray jAllEventsArray = jResponse.getJSONArray("all_items");
                for(int i = 0; i < jAllEventsArray.length(); i++)
                {
                    allLocationEvents.add(jAllEventsArray.getInt(i));
                }
                return true;
            }

        } catch (JSONException e) {
            e.getStackTrace();
            lastError = BelraTraError.Error_InvalidResponse;

        }

        return false;
    }

    // Generic json data send
    public JSONObject SendRequest(String method, JSONObject data)
    {
        // Returns the parsed response, or null on any failure, with lastError naming the stage
        // that failed: no network, request building, transport, body reading or JSON parsing.
        JSONObject jResponse = null;

        // Reset first so the final branch can tell whether PostData already recorded a more
        // specific error.
        lastError = BelraTraError.Error_NoError;

        if(!isDataConnectionAvailable(context))
        {
            lastError = BelraTraError.Error_NetworkNotAvailable;
            return jResponse;
        }

        // The local shadows the static field, but GetDeviceId fills that static cache as a side
        // effect.
        String deviceId = GetDeviceId();
        String appVersion = GetAppVersion();

        Location location = null;

        // Location is best effort: any exception from the provider is swallowed, and the request
        // then goes out without x and y.
        if (locationManager != null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
        }

        JSONObject jRequest = new JSONObject();

        try {
            jRequest.put("method",method);
            jRequest.put("id", deviceId);
            jRequest.put("devm",Build.MODEL);
            jRequest.put("devb",Build.BRAND);
            jRequest.put("deva",Build.VERSION.RELEASE);

            if (appVersion != null) {
                jRequest.put("ver", appVersion);
            }

            if(location != null) {
                // x carries longitude and y latitude.
                jRequest.put("x", location.getLongitude());
                jRequest.put("y", location.getLatitude());
            }

            // The method-specific payload is nested under data inside the envelope, and the
            // envelope itself is sent as a form field that is also named data.
            if(data != null)
                jRequest.put("data", data);

        } catch (JSONException e) {
            lastError = BelraTraError.Error_InvalidRequest;
            return jResponse;
        }

        // The capacity is only a hint; the list holds a single form pair.
        List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
        postData.add(new BasicNameValuePair("data", jRequest.toString()));

        HttpResponse response = PostData(postData);
        // PostData returns only 200 responses or null, so this status test repeats its check.
        if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {
            InputStream is = null;
            try
            {
                is = response.getEntity().getContent();
            } catch (IllegalStateException e) {
                lastError = BelraTraError.Error_InvalidResponse;
                return null;
            } catch (IOException e) {
                lastError = BelraTraError.Error_InvalidResponse;
                return null;
            }
            String result = null;
            try
            {
                // Bytes are decoded as ISO-8859-1 through an 8-character buffer, and lines are
                // joined without their line breaks, which JSON does not need between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                result=sb.toString();
            }
            catch(Exception e)
            {
                try {
                    is.close();
                } catch (IOException ce) {}
                lastError = BelraTraError.Error_InvalidResponse;
                return null;
            }
            // try parse the string to a JSON object
            try {
                jResponse = new JSONObject(result);

            } catch (JSONException e) {
                lastError = BelraTraError.Error_InvalidResponse;
            }
        }
        else
            if(lastError == BelraTraError.Error_NoError) // We have not network error but server does not respond
                lastError = BelraTraError.Error_ServerTimeout;

        // Null whenever any stage failed, including a 200 reply whose body is not valid JSON.
        return jResponse;
    }

    // Check if network is available
    public static boolean isDataConnectionAvailable(Context context) {

        // Reports only whether the active network is connected; it does not test whether the
        // server can be reached.
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null)
          return false;

        return connectivity.getActiveNetworkInfo().isConnected();
    }

    // Post data to server
    public HttpResponse PostData(List<NameValuePair> postData)
    {
        // Makes up to three attempts, each with a fresh client. A non-200 reply or an I/O error
        // moves on to the next attempt, and a protocol error stops retrying at once. Example:
        // three non-200 replies set no error here and return null, so SendRequest records
        // Error_ServerTimeout.
        for(int i = 0; i < 3; i++){
            HttpClient httpclient = new DefaultHttpClient();
            // The razmere.server.url system property, when set, overrides the built-in endpoint on
            // every attempt.
            HttpPost httppost = new HttpPost(System.getProperty("razmere.server.url", serverURL));

            try {
                httppost.setEntity(new UrlEncodedFormEntity(postData));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                if(response != null)
                {
                    StatusLine statusLine = response.getStatusLine();

                    if(statusLine.getStatusCode() == HttpStatus.SC_OK)
                    {
                        // The client is returned without being shut down, so the caller can still
                        // read the entity.
                        return response;
                    }
                }
            }
            catch (ClientProtocolException e) {
                lastError = BelraTraError.Error_InvalidResponse;
                e.getMessage();
                httpclient.getConnectionManager().shutdown();
                break;
            } catch (IOException e) {
                lastError = BelraTraError.Error_ServerNotAvailable;
                e.getMessage();
            } catch (Exception e)
            {
                lastError = BelraTraError.Error_InvalidRequest;
                e.getMessage();
            }
            // Closes the connections of each failed attempt before the next one starts.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }
    
    /**
     * Null when the package lookup fails; SendRequest then leaves out the ver field.
     */
    public String GetAppVersion() {
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Resolves the installation id in three tiers: the static cache, then the stored
     * installation_id, then a newly hashed id that is saved so later runs reuse it.
     */
    public String GetDeviceId() {
        if(deviceId == null ) {
            SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

            deviceId = settings.getString("installation_id", null);
            if(deviceId == null) {
                deviceId = GetDeviceUniqueId();

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("installation_id", deviceId);
                editor.commit();
            }
        }

        return deviceId;
    }

    public String GetDeviceUniqueId()
    {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice = tm.getDeviceId();
        String tmSerial = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // When there is no telephony id and the Android id equals this specific value, a random
        // UUID replaces it, so such devices get a per-install id.
        if(tmDevice == null && tmSerial.equals("9774d56d682e549c"))
            tmSerial = UUID.randomUUID().toString();

        // String concatenation turns a null telephony id into the text null, so the hash always
        // receives input.
        String hashIn = "" + tmDevice;
        hashIn = hashIn + tmSerial;
        String hash = md5(hashIn);
        return hash;
    }

    /**
     * Returns the MD5 digest rendered in base 16 through BigInteger, or an empty string if the
     * algorithm is unavailable.
     */
    public static String md5(String s) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(),0,s.length());
            hash = new BigInteger(1, digest.digest()).toString(16);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }
}
