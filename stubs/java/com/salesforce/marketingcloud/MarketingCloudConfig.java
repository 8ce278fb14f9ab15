package com.salesforce.marketingcloud;

import android.content.Context;

/**
 * Stand-in for Salesforce Marketing Cloud MobilePush's com.salesforce.marketingcloud.MarketingCloudConfig
 * (marketingcloudsdk), which is not served here. The application id and access token of the
 * Marketing Cloud app, made with builder().
 */
public class MarketingCloudConfig {

    private final String applicationId;
    private final String accessToken;

    private MarketingCloudConfig(String applicationId, String accessToken) {
        this.applicationId = applicationId;
        this.accessToken = accessToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String applicationId() {
        return applicationId;
    }

    public String accessToken() {
        return accessToken;
    }

    public static class Builder {

        private String applicationId = "";
        private String accessToken = "";

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId != null ? applicationId : "";
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken != null ? accessToken : "";
            return this;
        }

        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(applicationId, accessToken);
        }
    }
}
