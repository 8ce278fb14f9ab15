package com.telvenia.radioxdevel.utils;

import android.app.Activity;
import android.util.Log;

import com.onesignal.OneSignal;
import com.telvenia.globusnetworkitalia.R;

/**
 * Push registration with OneSignal for the app id in the string onesignal_app_id; nothing is
 * registered while it is empty. The notification permission is asked by MainActivity itself.
 */
public class MyOneSignal {

    private static final String TAG = MyOneSignal.class.getSimpleName();

    private final Activity activity;

    public MyOneSignal(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        String appId = activity.getString(R.string.onesignal_app_id);
        // Returning here means OneSignal is never started without an id.
        if (appId.equals("")) {
            Log.d(TAG, "init: no OneSignal app id, push not registered");
            return;
        }
        // The application context is used so that the SDK does not hold on to this activity.
        OneSignal.initWithContext(activity.getApplicationContext());
        OneSignal.setAppId(appId);
    }
}
