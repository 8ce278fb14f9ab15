package com.gartetro.iab.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored answer of the consent page: its preferences JSON, e.g. {"consent": true, ...}.
 * Only "consent" is read; the whole JSON is kept as given.
 */
public class Preferences {
    public boolean consent;
    private final String json;

    public Preferences(String json) throws JSONException {
        // Malformed JSON throws JSONException. A missing "consent" reads as false.
        JSONObject obj = new JSONObject(json);
        this.consent = obj.optBoolean("consent", false);
        // The given string is kept unchanged, so toJson() returns it exactly as passed in.
        this.json = json;
    }

    public String toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json;
    }
}
