/*
 * Keeps the TCF v2 CMP id and TC string in the default preferences, each under its own key and
 * written with apply().
 */
package tcf;

import android.content.Context;

/**
 * IAB TCF v2 values (IABTCF_*).
 */
public class TcfV2ConsentData extends ConsentData {
    public static final String CMP_SDK_ID = "IABTCF_CmpSdkID";
    public static final String TC_STRING = "IABTCF_TCString";

    public TcfV2ConsentData(Context context) {
        super(context);
    }

    public void setCmpSdkId(int id) {
        prefs.edit().putInt(CMP_SDK_ID, id).apply();
    }

    @Override
    public String getConsentString() {
        return prefs.getString(TC_STRING, "");
    }

    @Override
    public void setConsentString(String consentString) {
        // Null is stored as "", so isConsentSet reports true after any call, even one without a
        // string.
        prefs.edit().putString(TC_STRING, consentString != null ? consentString : "").apply();
    }

    @Override
    public boolean isConsentSet() {
        return prefs.contains(TC_STRING);
    }
}
