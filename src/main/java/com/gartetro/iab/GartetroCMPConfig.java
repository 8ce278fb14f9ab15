/*
 * Holds the consent package's settings. Builder collects five values, and build() copies them into
 * a new instance. The other five fields keep their declared defaults, because no builder call sets
 * them. The class has no setters, so callers only read a config through its getters. toString
 * prints every field on its own line.
 */
package com.gartetro.iab;

import java.io.Serializable;

/**
 * Settings of the consent package, made with builder(). ConfigCache writes it with Java
 * serialization and reads it back, so the fields and serialVersionUID must stay as they are.
 */
public class GartetroCMPConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String siteId;
    private String cookiePolicyId;
    private boolean forceConsent;
    private int jsonResource;
    private boolean applyStyles;
    // No builder call sets these; they keep their defaults.
    private boolean skipNoticeWhenOffline = false;
    /**
     * For any config made by build(), isGDPREnabled() returns true and isGoogleAdsEnabled()
     * returns false.
     */
    private boolean gdprEnabled = true;
    private boolean googleAdsEnabled = false;
    private String cssUrl = null;
    private String csVersion = "1";

    public static Builder builder() {
        return new Builder();
    }

    public String getSiteId() {
        return siteId;
    }

    public String getCookiePolicyId() {
        return cookiePolicyId;
    }

    public boolean isForceConsent() {
        return forceConsent;
    }

    /** Raw resource id of the config JSON, 0 when none was given. */
    public int getJsonResource() {
        return jsonResource;
    }

    public boolean getApplyStyles() {
        return applyStyles;
    }

    public boolean getSkipNoticeWhenOffline() {
        return skipNoticeWhenOffline;
    }

    public boolean isGDPREnabled() {
        return gdprEnabled;
    }

    public boolean isGoogleAdsEnabled() {
        return googleAdsEnabled;
    }

    public String getCssUrl() {
        return cssUrl;
    }

    public String getCsVersion() {
        return csVersion;
    }

    @Override
    public String toString() {
        // Each field prints as name=value on its own line, and unset strings print as null. For
        // example, a config built with no builder calls starts
        // "siteId=null\ncookiePolicyId=null\nforceConsent=false\njsonResource=0".
        return "siteId=" + siteId +
                "\ncookiePolicyId=" + cookiePolicyId +
                "\nforceConsent=" + forceConsent +
                "\njsonResource=" + jsonResource +
                "\napplyStyles=" + applyStyles +
                "\nskipNoticeWhenOffline=" + skipNoticeWhenOffline +
                "\ngdprEnabled=" + gdprEnabled +
                "\ngoogleAdsEnabled=" + googleAdsEnabled +
                "\ncssUrl=" + cssUrl +
                "\ncsVersion=" + csVersion;
    }

    /**
     * Builder fields start at Java defaults: null strings, false booleans and a jsonResource of 0.
     * So any value that is not set reaches the config in that form.
     */
    public static class Builder {
        private String siteId;
        private String cookiePolicyId;
        private boolean forceConsent;
        private int jsonResource;
        private boolean applyStyles;

        /**
         * Each setter returns the same builder so calls can be chained; if a setter is called
         * twice, the last value wins.
         */
        public Builder siteId(String siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder cookiePolicyId(String cookiePolicyId) {
            this.cookiePolicyId = cookiePolicyId;
            return this;
        }

        public Builder forceConsent(boolean forceConsent) {
            this.forceConsent = forceConsent;
            return this;
        }

        public Builder jsonResource(int jsonResource) {
            this.jsonResource = jsonResource;
            return this;
        }

        public Builder applyStyles(boolean applyStyles) {
            this.applyStyles = applyStyles;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so one builder can
         * produce several configs. Setter calls made later do not change configs that were already
         * built.
         */
        public GartetroCMPConfig build() {
            GartetroCMPConfig config = new GartetroCMPConfig();
            config.siteId = siteId;
            config.cookiePolicyId = cookiePolicyId;
            config.forceConsent = forceConsent;
            config.jsonResource = jsonResource;
            config.applyStyles = applyStyles;
            return config;
        }
    }
}
