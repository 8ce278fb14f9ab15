package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (play-services-ads), which
 * is not served here. Initialisation has no ad network to start: it completes at once and tells
 * the listener on the main thread.
 */
public class MobileAds {

    private static final String TAG = MobileAds.class.getSimpleName();

    /** The domain of the errors the stand-in ads report. */
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.d(TAG, "initialize: no ad network in this build");
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
