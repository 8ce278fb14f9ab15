package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the OneSignal push SDK's com.onesignal.OneSignal (com.onesignal:OneSignal), which
 * is not served here. It keeps the context and the app id it is given and logs them; there is no
 * push service to register with, so no notification ever arrives.
 */
public class OneSignal {

    private static final String TAG = OneSignal.class.getSimpleName();

    private static Context appContext;
    private static String appId;

    private OneSignal() {
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        Log.d(TAG, "initWithContext " + appContext.getPackageName());
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        if (appContext == null) {
            Log.w(TAG, "setAppId before initWithContext");
        }
        Log.i(TAG, "setAppId " + appId + ": no push service in this build, nothing is registered");
    }
}
