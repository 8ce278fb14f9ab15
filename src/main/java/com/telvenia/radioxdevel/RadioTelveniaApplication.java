/*
 * Process-wide application object that keeps the app's shared state in static fields and drives
 * startup. onCreate takes a Wi-Fi lock, hooks screen and activity-lifecycle events, and sets up
 * analytics, consent, the advertising id and a Volley request queue. It then reloads favorites and
 * the last config from SharedPreferences and requests a fresh config. The response flows through
 * processRadioResult, which may start a key-polling thread and, for geo streams, a geo-polling
 * thread. Both report through initStatus, which SplashActivity polls to decide when to move on.
 * The requests built here all go through requestJson, so they need the queue created in onCreate.
 */
package com.telvenia.radioxdevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.gartetro.iab.GartetroCMPConfig;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.utils.MyBass;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import model.PodcastCategory;
import model.AppConfig;
import model.Song;

import app.extras.SfmcManager;
import app.extras.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTelveniaApplication extends Application {

    private static final String TAG = RadioTelveniaApplication.class.getSimpleName();

    /**
     * Set to the Application itself in onCreate; the screen-size getters and the advertising-id
     * task read it, so they need onCreate to have run.
     */
    private static Context appContext;

    /**
     * Volley cache made in createRequestQueue; the low-memory and trim callbacks clear it.
     */
    private static Cache diskCache;

    /**
     * Shared Volley queue, made and started once in onCreate; it is null before that, so
     * requestJson can't be used earlier.
     */
    private static RequestQueue requestQueue;
    /**
     * Current config: first the copy loaded from SharedPreferences, later replaced by
     * processRadioResult when a newer or different one arrives.
     */
    private static AppConfig radioResult;
    private static ArrayList<Song> favoriteSongs;
    private static FirebaseAnalytics analytics;
    private static String advertisingId;
    /**
     * Geo data from the last successful MaxMind response (the object under the first key of its
     * "result"); null until one arrives.
     */
    private static JSONObject maxMindResponse;
    public static PodcastCategory currentEpisode;
    private WifiManager.WifiLock wifiLock;

    /**
     * Startup state polled by SplashActivity. PROGRESS means still waiting, DONE means
     * MainActivity may start, and ERROR means the config or geo request failed.
     */
    public enum InitStatus {
        PROGRESS,
        DONE,
        ERROR        
    }
    
    public static InitStatus initStatus = InitStatus.PROGRESS;
    /**
     * Each lock lets only one polling thread of its kind run. The loops never exit, so the thread
     * that wins tryLock keeps the lock, and later start calls return at once.
     */
    static Lock refreshLock = new ReentrantLock();
    static Lock maxMindLock = new ReentrantLock();
    /**
     * Key from the stream-solution endpoint; empty until a response reports success, and left
     * unchanged when a later request fails.
     */
    public static String wasKey = "";

    /**
     * Serializes the list to JSON under the favorites key; apply() updates the preferences in
     * memory at once and writes to disk in the background.
     */
    private static void saveFavoriteSongs(ArrayList<Song> favoriteSongs, Context context){
        String s = new Gson().toJson(favoriteSongs);
        Log.d(TAG, "saveFavoriteSongsToSP");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.sp_key_favorite_songs), s);
        editor.apply();
    }

    /**
     * Same storage scheme as saveFavoriteSongs, under the radio-result key.
     */
    private static void saveRadioResult(AppConfig radioResult, Context context){
        String s = new Gson().toJson(radioResult);
        Log.d(TAG, "saveRadioResultToFile");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.sp_key_radio_result), s);
        editor.apply();
    }

    /**
     * Persists first, then replaces the static copy, so every change made through this setter also
     * reaches SharedPreferences.
     */
    public static void setFavoriteSongs(ArrayList<Song> favoriteSongs, Context context) {
        saveFavoriteSongs(favoriteSongs, context);
        RadioTelveniaApplication.favoriteSongs = favoriteSongs;
    }

    public static void setRadioResult(AppConfig radioResult, Context context) {
        saveRadioResult(radioResult, context);
        RadioTelveniaApplication.radioResult = radioResult;
    }

    /**
     * Starts a background thread that requests geo data at once and then every 40 minutes (40 * 60
     * * 1000 = 2,400,000 ms). An interrupt only cuts the current sleep short; the loop goes on.
     */
    public static void startMaxMindService(final Context context){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (maxMindLock.tryLock()) {
                    try {
                        Log.d(TAG, "MaxMind startMaxMindService");
                        while (true) {
                            requestMaxMind(context);
                            try {
                                Thread.sleep(40 * 60 * 1000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        maxMindLock.unlock();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Same pattern as startMaxMindService, with a 10-minute period (600,000 ms). After starting
     * the thread, the caller itself sleeps 500 ms. That blocks the calling thread, including when
     * this is called from processRadioResult inside a Volley response callback.
     */
    public static void startWasKeyPolling(final Context context){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (refreshLock.tryLock()) {
                    try {
                        while (true) {
                            refreshWasKey();
                            try {
                                Thread.sleep(10 * 60 * 1000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        refreshLock.unlock();
                    }
                }
            }
        };
        new Thread(runnable).start();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
    }



    /**
     * Fetches the app config and sets initStatus from the outcome. On success the JSON is parsed
     * into an AppConfig and handed to processRadioResult. initStatus becomes DONE here only for
     * non-geo streams; for geo streams requestMaxMind sets it after the lookup. A parse failure
     * clears the stored config and sets ERROR, while a network failure sets ERROR and keeps the
     * stored config.
     */
    public static void requestRadioResult(final Context context) {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "sRadioResult 3");
                try {
                    Log.d(TAG, "sRadioResult 4");
                    AppConfig.Builder partialResultBuilder = AppConfig.Parser.parse(response);
                    AppConfig radioResult = partialResultBuilder.build();
                    processRadioResult(radioResult, context);
                    if(!isGeoStream()) initStatus = InitStatus.DONE;
                } catch (NullPointerException | JSONException e) {
                    Log.d(TAG, "sRadioResult 5");
                    Log.e(TAG, e.toString());
                    setRadioResult(null, context);
                    initStatus = InitStatus.ERROR;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    // If context is null, getString throws NullPointerException; the catch still
                    // sets ERROR, so the splash screen still sees the failure.
                    Log.d(TAG, context.getString(R.string.connection_error_msg) + error.toString());
                    initStatus = InitStatus.ERROR;
                }catch (NullPointerException e){
                    initStatus = InitStatus.ERROR;
                    Log.e(TAG, e.toString());
                }
            }
        };

        String url = UrlBuilder.buildAppConfigUrl("502");
        Log.d(TAG, "GetUrl " + url);
        requestJson(url, responseListener, errorListener);
    }

    static String getTag() {
        return TAG;
    }

    static void refreshWasKey() {
        requestWasKey();
    }

    private static void requestWasKey() {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // optBoolean gives false when "success" is missing or not a boolean, so such
                    // responses leave wasKey as it was.
                    boolean success = response.optBoolean("success");
                    Log.d(TAG, "GetWasKey 2 success " + success);
                    if (success) {
                        // optString gives an empty string when "message" is absent, and that empty
                        // string then replaces the old key.
                        wasKey = response.optString("message");
                        Log.d(TAG, "GetWasKey 3 wasKey received");
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, "Connection Error: " + error.toString());
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        String url = UrlBuilder.buildStreamSolutionUrl();
        Log.d(TAG, "GetWasKey 1 GetUrl " + url);
        requestJson(url, responseListener, errorListener);
    }

    /**
     * Fetches geo data once. A response stores it and sets initStatus to DONE; a network failure
     * sets ERROR. The polling thread calls this again on each poll, so each poll rewrites
     * initStatus.
     */
    public static void requestMaxMind(final Context context) {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject result = response.optJSONObject("result");
                    if (result != null && result.length() > 0) {
                        // Only the first key of "result" is used. An empty "result" counts as no
                        // geo data, like an absent one.
                        String firstKey = result.keys().next();
                        RadioTelveniaApplication.maxMindResponse = result.optJSONObject(firstKey);
                        Log.d(TAG, "MaxMind maxMindResponse " + RadioTelveniaApplication.maxMindResponse);
                    }
                    // Reached even when "result" is absent or empty, so a response without geo data
                    // still ends initialization as DONE.
                    initStatus = InitStatus.DONE;
                } catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                    initStatus = InitStatus.ERROR;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, context.getString(R.string.connection_error_msg) + error.toString());
                    initStatus = InitStatus.ERROR;
                } catch (NullPointerException e) {
                    initStatus = InitStatus.ERROR;
                    Log.e(TAG, e.toString());
                }
            }
        };

        String url = UrlBuilder.buildMaxMindUrl();
        Log.d(TAG, "MaxMind GetUrl " + url);
        requestJson(url, responseListener, errorListener);
    }

    /**
     * Builds a Volley queue with the disk cache and a HurlStack network; on 4 cores it gets 4 + 1
     * = 5 network dispatcher threads. It also sets the static diskCache that the memory callbacks
     * clear.
     */
    private RequestQueue createRequestQueue() {
        // Create the cache and network.
        diskCache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        int threadPoolSize = Runtime.getRuntime().availableProcessors()+1;
        return new RequestQueue(diskCache, network, threadPoolSize);
    }

    public static void logEvent(String eventName) {
        logEventWithParams(eventName, null);
    }

    /**
     * Does nothing until onCreate has set analytics; a null props bundle logs the event without
     * parameters.
     */
    public static void logEventWithParams(String eventName, Bundle props) {
        if(getAnalytics() != null) {
            Log.d(TAG, "firebaseEvent " + eventName);
            getAnalytics().logEvent(eventName, props);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ArrayList<Song> getFavoriteSongs() {
        return favoriteSongs;
    }
 
    public static FirebaseAnalytics getAnalytics() {return analytics;}

    public static JSONObject getMaxMindResponse() {return maxMindResponse;}

    public static AppConfig getRadioResult() { return radioResult; }

    /**
     * Reads the current configuration on each call, so the value follows rotations; it needs
     * appContext set by onCreate.
     */
    public static int getScreenHeightDp() { return appContext.getResources().getConfiguration().screenHeightDp; }

    public static int getScreenWidthDp() { return appContext.getResources().getConfiguration().screenWidthDp; }

    /**
     * Returns an empty string until the background fetch in fetchAdvertisingId succeeds, and also
     * when that fetch fails or yields no id.
     */
    public static String getAdvertisingId() {
        return advertisingId != null ? advertisingId : "";
    }
    public static RequestQueue getRequestQueue() { return requestQueue; }

    /**
     * Compares the new config with the one held now, taken from SharedPreferences at startup or
     * from an earlier response. For example, a held timestamp of 1,000,000,000 plus one week
     * (604,800,000) gives 1,604,800,000. A new timestamp of 1,200,000,000 is below that, so an
     * equal config is kept and nothing is rebuilt. Otherwise the new config is prepared, stored
     * and made current.
     */
    private static void processRadioResult(AppConfig radioResult, Context context){
        Log.d(TAG, "sRadioResult 6 " + radioResult.timestamp);
        // Key polling starts on every response that asks for it, even when the config turns out
        // unchanged; a running poller makes later starts return at once.
        if(radioResult.shouldPollWasKey()){
            startWasKeyPolling(context);
        }
        // Keep the stored result if it is less than a week older and unchanged
        if(getRadioResult() != null
                && getRadioResult().timestamp + 604800000L > radioResult.timestamp
                && getRadioResult().equals(radioResult)){
            Log.d(TAG, "sRadioResult 7");
            if(isGeoStream()) {
                startMaxMindService(context);
            }
            return;
        }
        Log.d(TAG, "sRadioResult 8");
        radioResult.prepareStreams();
        radioResult.prepareSettings();
        radioResult.prepareLayout();
        // Mode 3 applies the stream config. Any other mode of 1 or more (for example 1 or 2)
        // clears the streams, and a mode of 0 or below keeps the prepared streams as they are.
        int mode = radioResult.getStreamConfig().mode;
        if(mode >= 1){
            if(mode == 3){
                radioResult.getStreamConfig().apply();
            } else {
                radioResult.clearStreams();
            }
        }
        // The copy saved and made current is the prepared one, after the mode handling above.
        setRadioResult(radioResult, context);
        if(isGeoStream()) {
            startMaxMindService(context);
        }
    }

    /**
     * Reads the "IsGeoStream" flag from the current config's settings JSON; optBoolean gives false
     * when the flag is missing. It needs a current config, which processRadioResult has just set
     * or kept.
     */
    public static boolean isGeoStream() {
        return getRadioResult().settings.getJson().optBoolean("IsGeoStream");
    }

    /**
     * An empty stored string means nothing was saved and gives an empty list. The TypeToken keeps
     * the element type, so Gson builds Song objects rather than maps.
     */
    private ArrayList<Song> loadFavoriteSongs() {
        String jsonString = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.sp_key_favorite_songs), "");
        Log.d(TAG, "loadFavoriteSongsFromSP 1");
        ArrayList<Song> results = new ArrayList<>();
        if (!jsonString.equals("")) {
            Log.d(TAG, "loadFavoriteSongsFromSP 2");
            TypeToken<ArrayList<Song>> songListType = new TypeToken<ArrayList<Song>>() {};
            results = new Gson().fromJson(jsonString, songListType.getType());
        }
        return results;
    }

    /**
     * Returns null when nothing is stored or when the stored JSON is malformed, so callers treat
     * both cases as having no cached config.
     */
    private AppConfig loadRadioResult(Context context) {
        String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(getString(R.string.sp_key_radio_result), "");
        Log.d(TAG, "loadRadioResultFromFile 1");
        if (!jsonString.equals("")) {
            Log.d(TAG, "loadRadioResultFromFile 2");
            AppConfig radioResult = null;
            try {
                radioResult = new Gson().fromJson(jsonString, AppConfig.class);
            } catch (JsonSyntaxException e) {
                Log.d(TAG, "loadRadioResultFromFile 3");
                Log.e(TAG, e.toString());
            }
            return radioResult;
        }
        return null;
    }

    /**
     * Sends a GET with no body. DefaultRetryPolicy(15000, 2, 1f) allows two retries and doubles
     * the timeout each time, so the attempts wait 15 s, 30 s and then 60 s. The listeners run
     * once, after the last attempt, on the main thread through Volley's default delivery.
     */
    public static void requestJson(String url, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener){

        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1f));
        RadioTelveniaApplication.getRequestQueue().add(jsonRequest);
    }

    /**
     * Same as requestJson, but the listener receives the raw body as a String.
     */
    public static void requestString(String url, Response.Listener<String> responseListener, Response.ErrorListener errorListener){

        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, responseListener, errorListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1f));
        RadioTelveniaApplication.getRequestQueue().add(stringRequest);
    }

    /**
     * Runs on AsyncTask's shared background executor because the advertising-id lookup blocks; any
     * failure is only logged and leaves advertisingId as it was.
     */
    public void fetchAdvertisingId() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getAppContext());
                    advertisingId = adInfo != null ? adInfo.getId() : null;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    public void acquireWifiLock(){
        wifiLock.acquire();
    }

    @SuppressWarnings("MissingPermission")
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the device sleeps. The lock is held
        // from process start and released in the MainActivity destroy path below.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");
        acquireWifiLock();
        // Must be set before fetchAdvertisingId and requestRadioResult below, which read it
        // through getAppContext or take it as an argument.
        appContext = this;

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A null getAction() throws here and is caught below. Turning the screen off
                    // in TV mode finishes MainActivity, which leads to onActivityDestroyed below
                    // and so ends the process.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        Log.d(TAG, Intent.ACTION_SCREEN_OFF);
                        if(MainActivity.isTvMode() && MainActivity.getInstance() != null){
                            MainActivity.getInstance().finish();
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        Log.d(TAG, Intent.ACTION_SCREEN_ON);
                    }
                } catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }
        };

        this.registerReceiver(screenStateReceiver, screenStateFilter);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused1 " + activity.getClass().getSimpleName());
                if(activity.getClass().equals(MainActivity.class)){
                    Log.d(TAG, "onActivityPaused2 " + activity.getClass());
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivitySaveInstanceState1 " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed1 " + activity.getClass().getSimpleName());
                // Destroying MainActivity ends the whole app, unless it is only being recreated
                // for a configuration change (e.g. a rotation). The notification is cancelled, the
                // Wi-Fi lock released and the play service stopped before System.exit.
                if(activity.getClass().equals(MainActivity.class) && !activity.isChangingConfigurations()){
                    Log.d(TAG, "onActivityDestroyed2 " + activity.getClass());
                    MyBass.cancelNotification();
                    releaseWifiLock();
                    stopService(new Intent(getApplicationContext(), MyBass.PlayService.class));
                    System.exit(0);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.d(TAG, "onActivityCreated " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
            }
        });

        // Consent setup runs only when the flag is on, and runs before the analytics,
        // advertising-id and network setup.
        if (MainActivity.isGartetroEnabled()) {
            com.gartetro.iab.ConsentManager.initialize(this,
                GartetroCMPConfig.builder()
                    .siteId(getString(R.string.gartetro_site_id))
                    .cookiePolicyId(getString(R.string.gartetro_cookie_policy_id))
                    // Set this to true to force consent for every user
                    .forceConsent(true)
                    .jsonResource(R.raw.gartetro_config_json)
                    .applyStyles(true)
                    .build());
        }

        // Each of these one-time setups runs only while its static field is still unset.
        if(analytics == null){
            analytics = FirebaseAnalytics.getInstance(this);
        }

        if(advertisingId == null){
            this.fetchAdvertisingId();
        }

        if(MainActivity.isSalesForceEnabled()) {
            SfmcManager sfmcManager = new SfmcManager();
            sfmcManager.init(appContext);
        }

        // The queue must exist before requestRadioResult below, because requestJson adds to it.
        if(requestQueue == null) {
            requestQueue = createRequestQueue();
            requestQueue.start();
        }

        if(favoriteSongs == null) {
            favoriteSongs = loadFavoriteSongs();
        }

        Log.d(TAG, "sRadioResult 1");

        // The stored config becomes current before the network request, so processRadioResult can
        // compare the fresh response against it.
        radioResult = loadRadioResult(appContext);

        Log.d(TAG, "sRadioResult 2");

        requestRadioResult(appContext);

    }

    public void releaseWifiLock(){
        wifiLock.release();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops all cached responses when the system reports low memory.
        diskCache.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            diskCache.clear();
        } catch (NullPointerException e){
            Log.e(TAG, e.toString());
        }
    }

}
