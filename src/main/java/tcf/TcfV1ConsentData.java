/*
 * Stores TCF v1 values in the default preferences inherited from ConsentData, each written with
 * apply(). Setting the consent string also writes the purpose and vendor bit strings from
 * TcStringDecoder in the same edit, so the three keys always change together; the other setters
 * each write one key.
 */
package tcf;

import android.content.Context;

import com.gartetro.iab.internal.data.TcStringDecoder;

import gdpr.GdprStatus;

/**
 * IAB TCF v1 values (IABConsent_*). The purpose and vendor bits are decoded from the consent string.
 */
public class TcfV1ConsentData extends ConsentData {
    public static final String CMP_PRESENT = "IABConsent_CMPPresent";
    public static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
    public static final String CONSENT_STRING = "IABConsent_ConsentString";
    public static final String PARSED_PURPOSE_CONSENTS = "IABConsent_ParsedPurposeConsents";
    public static final String PARSED_VENDOR_CONSENTS = "IABConsent_ParsedVendorConsents";

    public TcfV1ConsentData(Context context) {
        super(context);
    }

    public void setCmpPresent(boolean present) {
        prefs.edit().putBoolean(CMP_PRESENT, present).apply();
    }

    public void setSubjectToGdpr(GdprStatus status) {
        prefs.edit().putString(SUBJECT_TO_GDPR, status.getValue()).apply();
    }

    @Override
    public String getConsentString() {
        return prefs.getString(CONSENT_STRING, "");
    }

    @Override
    public void setConsentString(String consentString) {
        // Null is stored as "", so the key exists afterwards and isConsentSet turns true after any
        // call.
        String cs = consentString != null ? consentString : "";
        TcStringDecoder decoder = new TcStringDecoder(cs);
        prefs.edit()
                .putString(CONSENT_STRING, cs)
                .putString(PARSED_PURPOSE_CONSENTS, decoder.getPurposeBits())
                .putString(PARSED_VENDOR_CONSENTS, decoder.getConsentBits())
                .apply();
    }

    @Override
    public boolean isConsentSet() {
        // Checks for the key, not its content: an empty string still counts as set.
        return prefs.contains(CONSENT_STRING);
    }
}
