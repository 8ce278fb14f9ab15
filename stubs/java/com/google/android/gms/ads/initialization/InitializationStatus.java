package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus (play-services-ads), which is not served
 * here. The state of the ad adapters after initialisation; the stand-in has none, and the app reads
 * nothing from it.
 */
public interface InitializationStatus {
}
