package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Facebook's com.facebook.appevents.AppEventsLogger (facebook-core). The real
 * library is served, but its logger works only after FacebookSdk has been initialised, which its
 * manifest content provider does on a device and Robolectric does not do, and it sends the events
 * to Facebook. This one writes each event to the log, with the app id it was made for.
 */
public class AppEventsLogger {

    private static final String TAG = AppEventsLogger.class.getSimpleName();

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName + " (app " + applicationId + ")");
    }
}
