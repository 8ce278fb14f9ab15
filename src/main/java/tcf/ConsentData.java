package tcf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The IAB TCF values in the default SharedPreferences, where ad SDKs read them. The subclasses
 * hold the keys of TCF v1 and v2.
 */
public abstract class ConsentData {
    private static final String GOOGLE_ADS_PERSONALIZED = "GartetroIAB_GoogleAdsPersonalized";
    protected final SharedPreferences prefs;

    /**
     * The default file, not the consent package's own, because that is where the ad SDKs look.
     */
    protected ConsentData(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored consent string, "" when there is none. */
    public abstract String getConsentString();

    public abstract void setConsentString(String consentString);

    /** True once an answer was stored, even an empty consent string. */
    public abstract boolean isConsentSet();

    public boolean isGoogleAdsPersonalized() {
        // False until setGoogleAdsPersonalized stores a value.
        return prefs.getBoolean(GOOGLE_ADS_PERSONALIZED, false);
    }

    public void setGoogleAdsPersonalized(boolean personalized) {
        prefs.edit().putBoolean(GOOGLE_ADS_PERSONALIZED, personalized).apply();
    }
}
