/*
 * Static entry point that holds the application context and config, picks a TCF version, and
 * decides whether to launch the consent screen. initialize must run first, either directly or
 * through loadCachedConfig, which rebuilds the config from the file ConfigCache wrote. Until then
 * config is null, so acceptAll, createConsentApi and shouldGetConsent return early. askConsent and
 * showConsent reach launchConsentActivity, which starts ConsentActivity and marks the notice
 * shown; that flag feeds shouldGetConsent on later calls. Consent reads and writes go through a
 * TcfV1ConsentData or TcfV2ConsentData chosen by currentTcfVersion.
 */
package com.gartetro.iab;

import android.content.Context;
import android.util.Log;

import com.gartetro.iab.internal.data.ConfigCache;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.internal.ui.ConsentActivity;

import org.json.JSONObject;

import tcf.TcfV2ConsentData;

public class ConsentManager {

    /**
     * Shared executor for the AcceptConsentTask runs started by acceptAll.
     */
    private static final tasks.TaskExecutor taskExecutor = new tasks.TaskExecutor();
    /**
     * Stays -1 until initialize resolves it. A value of 2 selects the v2 consent API and any other
     * value the v1 one.
     */
    private static int currentTcfVersion = -1;
    /**
     * Set to the application context in initialize, not to the context the caller passed.
     */
    private static Context context;
    /**
     * Null means not initialized, because isInitialized checks only this field.
     */
    private static GartetroCMPConfig config;

    public static void acceptAll() {
        if (!isInitialized()) {
            return;
        }
        // The flag is written before the task runs, so acceptIfStored repeats the acceptance on
        // each later initialize.
        storage.ConsentStorage.putBoolean("ACCEPT", true);
        taskExecutor.execute(new consent.AcceptConsentTask(context, config, createConsentApi()));
    }

    public static void askConsent(Context context) {
        Log.d("GartetroIAB", "askConsent");
        // Lets askConsent work in a process where initialize was not called, as long as a config
        // was cached earlier.
        loadCachedConfig(context);
        if (isInitialized() && shouldGetConsent() && canGetConsent(context)) {
            showConsentPopup(context);
        }
    }

    public static tcf.ConsentData createConsentApi() {
        if (!isInitialized()) {
            return null;
        }
        // Any version other than 2, including the fallback 1, gets the v1 implementation. A new
        // object wraps the context on every call.
        return currentTcfVersion == 2 ? new TcfV2ConsentData(context) : new tcf.TcfV1ConsentData(context);
    }

    private static boolean canGetConsent(Context context) {
        boolean canGet = true;
        // Connectivity is checked only when the config asks to skip the notice while offline.
        if (config.getSkipNoticeWhenOffline() && !network.Connectivity.isOnline(context)) canGet = false;
        Log.d("GartetroIAB", "canGetConsent: " + canGet);
        return canGet;
    }

    public static GartetroCMPConfig getConfig() {
        return config;
    }

    /**
     * Starts from 2 and returns 2 at once, ignoring the cached JSON, at or after the later fixed
     * timestamp. Before the earlier timestamp the default drops to 1. In both earlier cases a
     * tcfVersion key in the stored config JSON overrides the default, and unparsable JSON keeps
     * it.
     */
    private static int resolveTcfVersion(GartetroCMPConfig config) {
        long now = System.currentTimeMillis();
        int version = 2;
        if (now >= 1597104000000L) return 2;
        if (System.currentTimeMillis() < 1595894400000L) version = 1;
        String configJson = storage.ConsentStorage.getConfigJson(config);
        if (configJson != null && !configJson.isEmpty()) {
            try {
                JSONObject json = new JSONObject(configJson);
                version = json.optInt("tcfVersion", version);
            } catch (Exception jex) {
                jex.printStackTrace();
            }
        }
        return version;
    }

    private static void applyGdprSettings() {
        tcf.TcfV1ConsentData api = new tcf.TcfV1ConsentData(context);
        // Marks a CMP as present and records the config's GDPR flag through the v1 API, whichever
        // TCF version is active.
        api.setCmpPresent(true);
        api.setSubjectToGdpr(config.isGDPREnabled() ? gdpr.GdprStatus.GDPREnabled : gdpr.GdprStatus.GDPRDisabled);
    }

    private static void applyCmpSdkId() {
        TcfV2ConsentData api = new TcfV2ConsentData(context);
        // Written through the v2 API on every initialize, whichever version is active.
        api.setCmpSdkId(123);
    }

    public static void initialize(Context context, GartetroCMPConfig config) {
        Log.d("GartetroIAB", "Initializing Gartetro SDK");
        ConsentManager.context = context.getApplicationContext();
        storage.ConsentStorage.init(context);
        ConsentManager.config = config;
        // Runs after storage init and after config is set, since it reads the stored config JSON.
        // acceptIfStored below likewise needs config to be non-null for acceptAll to proceed.
        currentTcfVersion = resolveTcfVersion(config);
        applyGdprSettings();
        applyCmpSdkId();
        acceptIfStored();
        // Written on a background thread so that a later process can rebuild this config through
        // loadCachedConfig.
        ConfigCache.saveAsync(context, config);
        Log.d("GartetroIAB", "Initialized v2.4.0 tcf" + currentTcfVersion + "\nconfig: " + config);
    }

    public static void loadCachedConfig(Context context) {
        // An existing config wins, so a cached config never replaces the live one.
        if (isInitialized()) return;
        GartetroCMPConfig cfg = ConfigCache.load(context);
        if (cfg != null) {
            Log.d("GartetroIAB", "Loaded config from cache");
            initialize(context, cfg);
        }
    }

    public static boolean isConsentGiven() {
        Log.d("GartetroIAB", "isConsentGiven?");
        // A stored preferences object takes priority over any TCF string.
        Preferences p = storage.ConsentStorage.getPreferences();
        if (p != null) {
            Log.d("GartetroIAB", "consent from json: " + p.consent);
            return p.consent;
        }
        String msg;
        boolean legacy = false;
        // Only the v1 path falls back to a non-empty consent string or the ACCEPT flag. Under v2
        // without stored preferences the answer is false.
        if (currentTcfVersion == 1) {
            tcf.ConsentData api = createConsentApi();
            String cs = api.getConsentString();
            if (!cs.isEmpty() || storage.ConsentStorage.getBoolean("ACCEPT")) legacy = true;
            msg = "legacy consent" + legacy;
        } else {
            msg = "no consent found";
        }
        Log.d("GartetroIAB", msg);
        return legacy;
    }

    public static boolean isInitialized() {
        return config != null;
    }

    private static void showConsentPopup(Context context) {
        // smallPopup is true when no consent string exists yet. The action is always empty here.
        launchConsentActivity(context, "", (createConsentApi() != null) && createConsentApi().getConsentString().isEmpty());
    }

    private static void launchConsentActivity(Context context, String action, boolean smallPopup) {
        Log.d("GartetroIAB", "launchConsentActivity, action=" + action + ", smallPopup=" + smallPopup);
        // Needed for showConsent, which reaches here without loading the cached config first.
        loadCachedConfig(context);
        if (!isInitialized()) {
            Log.d("GartetroIAB", "not initialized");
            return;
        }
        context.startActivity(ConsentActivity.createIntent(context, action, smallPopup));
        // Recorded after the activity starts. From then on shouldGetConsent stays false unless the
        // config forces consent.
        storage.ConsentStorage.setNoticeShown(true);
    }

    // public API
    public static void showConsent(Context context) {
        showConsentPopup(context);
    }
    public static void addListener(ConsentCallback listener) {
        storage.ConsentStorage.addListener(listener);
    }

    private static void acceptIfStored() {
        if (storage.ConsentStorage.getBoolean("ACCEPT")) acceptAll();
    }

    public static boolean shouldGetConsent() {
        tcf.ConsentData api = isInitialized() ? createConsentApi() : null;
        // True only when initialized, the API reports no consent set, the consent string is empty,
        // and either forceConsent is on or the notice was never shown. isInitialized is tested
        // first, so api is never dereferenced while null.
        boolean should = isInitialized() && !api.isConsentSet() && api.getConsentString().isEmpty() && (config.isForceConsent() || !storage.ConsentStorage.isNoticeShown());
        Log.d("GartetroIAB", "shouldGetConsent: " + should);
        return should;
    }

    public static void removeListener(ConsentCallback listener) {
        storage.ConsentStorage.removeListener(listener);
    }
}
