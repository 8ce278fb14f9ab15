package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (play-services-ads), which
 * is not served here. A request carries no targeting; the stand-in AdView answers every request
 * with ERROR_CODE_NO_FILL.
 */
public class AdRequest {

    /** The ad request succeeded, but no ad was returned due to lack of ad inventory. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
