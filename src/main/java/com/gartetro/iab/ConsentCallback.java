/*
 * Single-method listener that ConsentManager.addListener registers with ConsentStorage.
 */
package com.gartetro.iab;

public interface ConsentCallback {
    void onConsentChanged();
}
