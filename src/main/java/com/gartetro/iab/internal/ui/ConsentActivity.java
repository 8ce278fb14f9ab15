package com.gartetro.iab.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartetro.iab.ConsentManager;
import com.gartetro.iab.internal.data.UrlBuilder;

import org.json.JSONObject;

/**
 * Shows the consent page in a WebView. The page answers through the JavaScript object
 * "GartetroIAB": GartetroIAB.postMessage(JSON.stringify({tcString: "...", preferences: {consent: true},
 * googleAdsPersonalized: false, close: true})). Each key is optional: tcString goes to the TCF values,
 * preferences is stored and the listeners are told, close finishes the activity.
 */
public class ConsentActivity extends Activity {
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_SMALL_POPUP = "smallPopup";
    public static final String JS_INTERFACE_NAME = "GartetroIAB";

    private WebView webView;
    private final ConsentBridge bridge = new ConsentBridge();

    public static Intent createIntent(Context context, String action, boolean smallPopup) {
        Intent intent = new Intent(context, ConsentActivity.class);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_SMALL_POPUP, smallPopup);
        // Starting from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK, or the start throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity finishes before creating the WebView, so webView stays null and onDestroy
        // skips it.
        if (!ConsentManager.isInitialized()) {
            Log.d("GartetroIAB", "ConsentActivity: not initialized");
            finish();
            return;
        }
        String action = getIntent().getStringExtra(EXTRA_ACTION);
        // smallPopup is only logged here.
        Log.d("GartetroIAB", "ConsentActivity, action=" + action + ", smallPopup=" + getIntent().getBooleanExtra(EXTRA_SMALL_POPUP, false));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The interface is added before loadUrl so the page can call GartetroIAB from its first
        // load.
        webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
        setContentView(webView);
        webView.loadUrl(new UrlBuilder().createUrl(ConsentManager.getConfig(), ConsentManager.createConsentApi(), action));
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The bridge is removed before destroy so the page can no longer reach it.
            webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            webView.destroy();
        }
        super.onDestroy();
    }

    /** The object the page calls (the one added with addJavascriptInterface). */
    public ConsentBridge getConsentBridge() {
        return bridge;
    }

    public class ConsentBridge {
        /** Takes one answer of the page, a JSON object as described on the class. */
        @JavascriptInterface
        public void postMessage(String message) {
            Log.d("GartetroIAB", "page message: " + message);
            try {
                JSONObject json = new JSONObject(message);
                tcf.ConsentData api = ConsentManager.createConsentApi();
                // A null API skips both TCF writes and the listener call below.
                boolean tcfChanged = api != null && (json.has("tcString") || json.has("googleAdsPersonalized"));
                if (tcfChanged && json.has("tcString")) api.setConsentString(json.optString("tcString", ""));
                if (tcfChanged && json.has("googleAdsPersonalized")) api.setGoogleAdsPersonalized(json.optBoolean("googleAdsPersonalized"));
                JSONObject preferences = json.optJSONObject("preferences");
                // Storing the preferences tells the listeners; a TCF-only answer tells them here.
                if (preferences != null) storage.ConsentStorage.setPreferences(preferences.toString());
                else if (tcfChanged) storage.ConsentStorage.notifyListeners();
                if (json.optBoolean("close", false)) {
                    // postMessage runs on a WebView thread, not the UI thread, so finish() is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            finish();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
