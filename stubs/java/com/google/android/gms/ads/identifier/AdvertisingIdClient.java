package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient
 * (play-services-ads-identifier), which is not served here. There are no Google Play services to
 * ask, so there is no advertising id: getAdvertisingIdInfo answers null, which the caller
 * (RadioTelveniaApplication.fetchAdvertisingId) takes as "no id".
 */
public class AdvertisingIdClient {

    private static final String TAG = AdvertisingIdClient.class.getSimpleName();

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Log.d(TAG, "getAdvertisingIdInfo: no advertising id in this build");
        return null;
    }

    /** An advertising id and whether the user limited ad tracking. */
    public static final class Info {

        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
