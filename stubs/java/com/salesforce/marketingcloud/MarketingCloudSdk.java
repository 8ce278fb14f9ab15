package com.salesforce.marketingcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Salesforce Marketing Cloud MobilePush's com.salesforce.marketingcloud.MarketingCloudSdk
 * (marketingcloudsdk), which is not served here. init checks the configuration and reports the
 * outcome to the listener on the main thread; there is no push service to register with, so no
 * message ever arrives.
 */
public class MarketingCloudSdk {

    private static final String TAG = MarketingCloudSdk.class.getSimpleName();

    private MarketingCloudSdk() {
    }

    public static void init(Context context, MarketingCloudConfig newConfig, final InitializationListener listener) {
        final InitializationStatus status;
        if (newConfig.applicationId().equals("") || newConfig.accessToken().equals("")) {
            status = new InitializationStatus(InitializationStatus.Status.FAILED, "application id and access token are required");
        } else {
            status = new InitializationStatus(InitializationStatus.Status.SUCCESS, "no push service in this build, nothing is registered");
        }
        Log.i(TAG, "init " + newConfig.applicationId() + ": " + status);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.complete(status);
                }
            });
        }
    }

    public interface InitializationListener {

        void complete(InitializationStatus status);
    }
}
