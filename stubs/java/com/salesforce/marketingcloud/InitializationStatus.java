package com.salesforce.marketingcloud;

/**
 * Stand-in for Salesforce Marketing Cloud MobilePush's com.salesforce.marketingcloud.InitializationStatus
 * (marketingcloudsdk), which is not served here. The outcome of MarketingCloudSdk.init.
 */
public class InitializationStatus {

    public enum Status {
        SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED
    }

    private final Status status;
    private final String message;

    InitializationStatus(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        return status + " (" + message + ")";
    }
}
