/*
 * Drives the consent flow on top of the running app. start() launches the app and keeps its main
 * screen and open consent screen in fields, so every test calls it first. answer() feeds a JSON
 * reply into the consent screen's JavaScript bridge. nextScreen() pops the next started activity
 * intent, which lets a test see whether consent is asked again. Results are read back from the
 * default shared preferences and from the banner image on the main screen.
 */
package com.gartetro.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.gartetro.iab.internal.data.ConfigCache;
import com.gartetro.iab.internal.ui.ConsentActivity;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.AppRunner;
import host.StartApp;

/**
 * The consent job from the app's start: the Application initialises the package, MainActivity asks
 * for consent, the page's answer (played through the screen's JavaScript interface, as the page
 * would) is stored, and banners load only with consent.
 */
@RunWith(AppRunner.class)
public class ConsentTest {

    /**
     * Consent string carried in the replies; the tests only check that it is stored unchanged
     * under IABTCF_TCString.
     */
    private static final String TC = "CPzHq4APzHq4AAHABBENC-CgAP_AAH_AAAqIHWtf_X_fb39j-_59_9t0eY1f9_7_v-0zjhfds-8NyfAAA";

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity main;
    private ConsentActivity consent;

    @Test
    public void pageAcceptsConsentThenBannersLoadAndInfoReopensPreferences() {
        start();
        answer("{\"tcString\":\"" + TC + "\",\"preferences\":{\"consent\":true},\"googleAdsPersonalized\":false,\"close\":true}");
        assertTrue(ConsentManager.isConsentGiven());
        assertEquals(TC, tcf().getString("IABTCF_TCString", null));
        // The reply carries no CMP id, so this value is written by the package itself rather than
        // copied from the page.
        assertEquals(123, tcf().getInt("IABTCF_CmpSdkID", 0));
        // Waits up to 30 s, because bannerShown needs both a visible view and a loaded image.
        assertTrue("banners load once consent is given", StartApp.waitUntil(30_000, this::bannerShown));

        ConsentManager.askConsent(main);
        // With an answer on record, askConsent starts nothing, even though this config forces
        // consent.
        assertNull("answered: not asked again", nextScreen());

        // The info button opens the info screen, whose consent row must be visible and must start
        // the consent screen again so the choices can be changed.
        main.findViewById(R.id.info_imagebutton).performClick();
        StartApp.idle(500);
        View row = main.findViewById(R.id.info_gartetro_layout);
        assertEquals("info screen's consent row", View.VISIBLE, row.getVisibility());
        row.performClick();
        assertEquals(ConsentActivity.class.getName(), nextScreen());
    }

    @Test
    public void refusalKeepsBannersOffAndOnlyForceConsentAsksAgain() {
        start();
        ConsentManager.askConsent(main);
        // The consent screen opened by start() is still unanswered, yet askConsent starts it a
        // second time.
        assertEquals("forceConsent asks again while unanswered", ConsentActivity.class.getName(), nextScreen());

        // the Application's config without forceConsent: the notice, already shown, stays away
        ConsentManager.initialize(app, GartetroCMPConfig.builder()
                .siteId(app.getString(R.string.gartetro_site_id))
                .cookiePolicyId(app.getString(R.string.gartetro_cookie_policy_id))
                .jsonResource(R.raw.gartetro_config_json)
                .applyStyles(true)
                .build());
        ConsentManager.askConsent(main);
        assertNull("without forceConsent the notice shows once", nextScreen());

        // A refusal still stores the consent string; only the consent flag stays false.
        answer("{\"tcString\":\"" + TC + "\",\"preferences\":{\"consent\":false},\"close\":true}");
        assertFalse(ConsentManager.isConsentGiven());
        assertEquals(TC, tcf().getString("IABTCF_TCString", null));
        // A false result means the full 10 s passed without a banner image appearing.
        assertFalse("no banners without consent", StartApp.waitUntil(10_000, this::bannerShown));
    }

    @Test
    public void acceptAllLoadsBannersAndLaterStartReadsCachedConfig() throws Exception {
        start();
        // acceptAll grants consent without going through the page, so answer() is not used here.
        ConsentManager.acceptAll();
        assertTrue(StartApp.waitUntil(30_000, this::bannerShown));
        assertTrue(ConsentManager.isConsentGiven());
        ConsentManager.askConsent(main);
        assertNull(nextScreen());

        // as in a new process where nothing set the package up: only the cached config is left
        assertTrue(StartApp.waitUntil(10_000, () -> ConfigCache.load(app) != null));
        // Clearing the static config field makes the package look uninitialised. The wait before
        // it ensures the cache has been written, so showConsent has something to read.
        Field config = ConsentManager.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        ConsentManager.showConsent(main);
        assertEquals(ConsentActivity.class.getName(), nextScreen());
        // The site id and the forceConsent flag come back from the cache, and the stored consent
        // survives the reset.
        assertEquals(app.getString(R.string.gartetro_site_id), ConsentManager.getConfig().getSiteId());
        assertTrue(ConsentManager.getConfig().isForceConsent());
        assertTrue(ConsentManager.isConsentGiven());
    }

    /** Starts the app: the consent screen opens over the main screen, with no consent and no banner. */
    private void start() {
        // Every started screen is scanned. A consent screen that is already finishing is skipped,
        // so only the open one is kept.
        for (Activity screen : StartApp.launch(120_000)) {
            if (screen instanceof MainActivity) main = screen;
            if (screen instanceof ConsentActivity && !screen.isFinishing()) consent = (ConsentActivity) screen;
        }
        assertNotNull("main screen", main);
        assertNotNull("consent screen", consent);
        assertFalse(ConsentManager.isConsentGiven());
        assertFalse(bannerShown());
    }

    /** Plays the page's answer through the screen's JavaScript interface, as the page does. */
    private void answer(String json) {
        // The WebView is the first child of the consent screen's content view.
        WebView page = (WebView) ((ViewGroup) consent.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL must carry the site id and the cookie policy id from resources as query
        // parameters.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("siteId=" + app.getString(R.string.gartetro_site_id)
                + "&cookiePolicyId=" + app.getString(R.string.gartetro_cookie_policy_id)));
        ((ConsentActivity.ConsentBridge) shadowOf(page).getJavascriptInterface(ConsentActivity.JS_INTERFACE_NAME)).postMessage(json);
        // The short idle lets the reply be handled on the main looper. A reply with close set must
        // then have finished the screen.
        StartApp.idle(200);
        assertTrue("the page's close shuts the screen", consent.isFinishing());
    }

    private boolean bannerShown() {
        ImageView banner = main.findViewById(R.id.banner_imageview);
        // Visibility alone is not enough: an image must also be set.
        return banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null;
    }

    private String nextScreen() {
        StartApp.idle(200);
        // Each call consumes one queued intent, so a later call sees the next one, or null.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private SharedPreferences tcf() {
        // The IABTCF keys are written to the app's default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
