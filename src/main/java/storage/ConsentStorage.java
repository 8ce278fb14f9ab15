package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gartetro.iab.ConsentCallback;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.internal.data.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The consent package's own stored state (flags, the page's preferences JSON, whether the notice
 * was shown) and the listeners told when consent changes. Reads give defaults until init.
 */
public class ConsentStorage {
    private static final String PREFS_NAME = "gartetro_consent";
    private static final String KEY_PREFERENCES = "preferences";
    private static final String KEY_NOTICE_SHOWN = "notice_shown";

    private static Context context;
    private static SharedPreferences prefs;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while a notification
     * loops over a snapshot.
     */
    private static final CopyOnWriteArrayList<ConsentCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Keeps the application context, so the static field never holds the caller's activity. A
     * second call replaces prefs.
     */
    public static void init(Context context) {
        ConsentStorage.context = context.getApplicationContext();
        prefs = ConsentStorage.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Until init this does nothing, and getBoolean returns false.
     */
    public static void putBoolean(String key, boolean value) {
        if (prefs == null) return;
        prefs.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs != null && prefs.getBoolean(key, false);
    }

    /** The text of the config's jsonResource raw resource, null when there is none or it can't be read. */
    public static String getConfigJson(GartetroCMPConfig config) {
        // A resource id of 0 means no resource was given.
        if (context == null || config == null || config.getJsonResource() == 0) return null;
        try {
            InputStream in = context.getResources().openRawResource(config.getJsonResource());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** The stored preferences, null when none is stored or it can't be parsed. */
    public static Preferences getPreferences() {
        if (prefs == null) return null;
        String json = prefs.getString(KEY_PREFERENCES, null);
        if (json == null) return null;
        try {
            return new Preferences(json);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Stores the preferences JSON and tells the listeners that consent changed. */
    public static void setPreferences(String json) {
        if (prefs == null) return;
        // apply writes to disk later, but the in-memory value changes at once, so listeners
        // already read the new JSON.
        prefs.edit().putString(KEY_PREFERENCES, json).apply();
        notifyListeners();
    }

    public static void setNoticeShown(boolean shown) {
        if (prefs == null) return;
        prefs.edit().putBoolean(KEY_NOTICE_SHOWN, shown).apply();
    }

    public static boolean isNoticeShown() {
        return prefs != null && prefs.getBoolean(KEY_NOTICE_SHOWN, false);
    }

    public static void addListener(ConsentCallback listener) {
        // Null is ignored. Adding the same listener twice keeps a single entry, so it is called
        // once.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(ConsentCallback listener) {
        listeners.remove(listener);
    }

    /** Calls every listener on the main thread. */
    public static void notifyListeners() {
        Log.d("GartetroIAB", "consent changed, listeners: " + listeners.size());
        // Posted to the main looper, so callbacks run on the main thread even when the change
        // comes from a background task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                for (ConsentCallback listener : listeners) listener.onConsentChanged();
            }
        });
    }
}
