/*
 * Builds the query URL for the consent web page from config values and the current consent data.
 */
package com.gartetro.iab.internal.data;

import com.gartetro.iab.GartetroCMPConfig;

import java.net.URLEncoder;
import java.util.Locale;

public class UrlBuilder {
    /**
     * siteId, cookiePolicyId and cssUrl are URL-encoded. language, consent and action are appended
     * raw, with null turned into an empty string. A null csVersion or sdkVersion appends the text
     * null. Booleans appear as true or false, and configTimeout is the fixed value 10000.
     */
    private String buildUrl(
            String language, String siteId, String cookiePolicyId, boolean googleAdsEnabled, boolean googleAdsPersonalized,
            String cssUrl, boolean applyStyles, String sdkVersion, String csVersion,
            String consent, String action) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://cdn.gartetro.com/cs/mobile.htm?");
        sb.append("lang=");
        sb.append(language != null ? language : "");
        sb.append("&v=");
        sb.append(csVersion);
        sb.append("&siteId=");
        // The one-argument URLEncoder.encode uses the platform default charset.
        sb.append(siteId != null ? URLEncoder.encode(siteId) : "");
        sb.append("&cookiePolicyId=");
        sb.append(cookiePolicyId != null ? URLEncoder.encode(cookiePolicyId) : "");
        sb.append("&googleAdsPreferenceManagement=");
        sb.append(googleAdsEnabled);
        sb.append("&googleAdsPersonalized=");
        sb.append(googleAdsPersonalized);
        sb.append("&cssUrl=");
        sb.append(cssUrl != null ? URLEncoder.encode(cssUrl) : "");
        sb.append("&applyStyles=");
        sb.append(applyStyles);
        sb.append("&configTimeout=").append(10000);
        sb.append("&sdk=");
        sb.append(sdkVersion);
        sb.append("&consent=");
        sb.append(consent != null ? consent : "");
        sb.append("&action=");
        sb.append(action != null ? action : "");
        return sb.toString();
    }
    public String createUrl(GartetroCMPConfig config, tcf.ConsentData consentData, String action) {
        // Language is the default locale's code, for example en. consentData must be non-null,
        // because its personalization flag and consent string are read here.
        return buildUrl(Locale.getDefault().getLanguage(), config.getSiteId(), config.getCookiePolicyId(), config.isGoogleAdsEnabled(), consentData.isGoogleAdsPersonalized(), config.getCssUrl(), config.getApplyStyles(), "android-2.4.0",
                config.getCsVersion(),
                consentData.getConsentString(), action);
    }
}
