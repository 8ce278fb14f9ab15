/*
 * Initialises the Marketing Cloud SDK with an application id and access token read from string
 * resources, and logs the status the SDK passes to its completion callback.
 */
package app.extras;

import android.content.Context;
import android.util.Log;

import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.telvenia.globusnetworkitalia.R;

/**
 * Push registration with Salesforce Marketing Cloud, from the strings salesforce_mc_application_id
 * and salesforce_mc_access_token (the app calls init only when both are set).
 */
public class SfmcManager {

    private static final String TAG = SfmcManager.class.getSimpleName();

    public void init(Context context) {
        // Both resources are read again on every init call, and build needs the context as well.
        MarketingCloudConfig config = MarketingCloudConfig.builder()
                .setApplicationId(context.getString(R.string.salesforce_mc_application_id))
                .setAccessToken(context.getString(R.string.salesforce_mc_access_token))
                .build(context);
        MarketingCloudSdk.init(context, config, new MarketingCloudSdk.InitializationListener() {
            @Override
            public void complete(InitializationStatus status) {
                // Only a FAILED status is logged as an error; every other status goes to the debug
                // log.
                if (status.status() == InitializationStatus.Status.FAILED) {
                    Log.e(TAG, "init failed: " + status);
                } else {
                    Log.d(TAG, "init " + status);
                }
            }
        });
    }
}
