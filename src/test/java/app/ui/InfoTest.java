/*
 * Robolectric tests of the station info page and of a menu web page. Each test starts the main
 * screen through PageScreens, taps a view, and then checks either the text shown or the intent the
 * tap started. PageScreens.tap clears the recorded activity starts before it clicks, so each
 * started() call returns only what the tap just before it launched. The privacy, cookie and about
 * addresses are built from the backend_base_url string resource, so the expectations follow
 * whatever base the build configures.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gartetro.iab.internal.ui.ConsentActivity;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.AppRunner;
import host.StartApp;

@RunWith(AppRunner.class)
public class InfoTest {

    @Test
    public void infoPageShowsTheStationAndOpensItsLinks() {
        MainActivity main = PageScreens.start();
        // The base is read from the app's own resources so that the expected page addresses need
        // no hard-coded host.
        String base = main.getString(R.string.backend_base_url);
        PageScreens.tap(main.findViewById(R.id.info_imagebutton));
        // Seeing this version text means the info page has loaded and bound its data; the waits up
        // to 10 s happen inside await.
        PageScreens.await(main, "Version 2.0.0:195");
        assertEquals("Radio Stand-in", text(main, R.id.info_radio_name));
        assertEquals("Info", text(main, R.id.main_textview_title));

        PageScreens.tap(main.findViewById(R.id.info_radio_logo));
        // started() unwraps a chooser to its inner intent, so the assertion reads the data URI of
        // the intent that was actually asked for.
        assertEquals("https://example.org/", PageScreens.started().getDataString());
        PageScreens.tap(main.findViewById(R.id.info_privacy_layout));
        assertEquals(base + "data/pages/privacy.html", PageScreens.started().getDataString());
        PageScreens.tap(main.findViewById(R.id.info_cookie_layout));
        assertEquals(base + "data/pages/cookies.html", PageScreens.started().getDataString());
        PageScreens.tap(main.findViewById(R.id.info_gartetro_layout));
        // The consent screen is launched by explicit component and carries no data URI, so its
        // class name is compared instead.
        assertEquals(ConsentActivity.class.getName(), PageScreens.started().getComponent().getClassName());

        // brandMode "1": the powered-by logos show and open nothing
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_brand_layout).getVisibility());
        assertFalse(main.findViewById(R.id.info_telvenia_image_button).hasOnClickListeners());
    }

    @Test
    public void webPageWithTitle() {
        MainActivity main = PageScreens.start();
        PageScreens.tap(main, "About us");
        // The extra idle gives the page fragment time to hand its address to the WebView before
        // the shadow is read.
        StartApp.idle(500);
        assertEquals("About us", text(main, R.id.main_textview_title));
        // The Robolectric WebView shadow records the last address passed to it, so this checks the
        // requested URL without loading anything.
        assertEquals(main.getString(R.string.backend_base_url) + "data/pages/about.html", shadowOf((WebView) main.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }

    /**
     * The id must belong to a TextView; any other view type fails here with a ClassCastException.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
