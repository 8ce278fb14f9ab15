package consent;

import android.content.Context;
import android.util.Log;

import com.gartetro.iab.GartetroCMPConfig;

import org.json.JSONObject;

import tcf.ConsentData;

/**
 * Accept all without the consent page: stores a consent answer, keeps the stored consent string
 * (there is no page to make a new one) and tells the listeners.
 */
public class AcceptConsentTask implements Runnable {
    private final GartetroCMPConfig config;
    private final ConsentData consentData;

    public AcceptConsentTask(Context context, GartetroCMPConfig config, ConsentData consentData) {
        this.config = config;
        this.consentData = consentData;
    }

    @Override
    public void run() {
        Log.d("GartetroIAB", "AcceptConsentTask, siteId=" + config.getSiteId());
        if (consentData != null) {
            // Writing the string back marks the answer as set.
            consentData.setConsentString(consentData.getConsentString());
            // Accepting everything allows personalised Google ads.
            consentData.setGoogleAdsPersonalized(true);
        }
        try {
            // Stored even when there is no ConsentData, so the answer is kept either way. A
            // failure here is only printed.
            storage.ConsentStorage.setPreferences(new JSONObject().put("consent", true).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
