/*
 * Taps each contact row and social icon in the user tab and checks the Intent it starts, read back
 * through PageScreens.started. An app counts as installed once install adds it to Robolectric's
 * package manager, so each row that depends on an app is tapped before and after its install. The
 * last part turns on strict activity checks so no outside handler exists, and links must then open
 * in the app's own WebView.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;
import host.StartApp;

@RunWith(AppRunner.class)
public class ContactTest {

    /**
     * Set at the start of the test; social() reads it to find buttons.
     */
    private MainActivity main;

    @Test
    public void contactRowsFireTheirIntents() {
        main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_USER);
        PageScreens.tap(main, "example.org");
        expect(Intent.ACTION_VIEW, "https://example.org/");
        PageScreens.tap(main, "example.net");
        expect(Intent.ACTION_VIEW, "https://example.net/");
        PageScreens.tap(main, "+390212345678");
        expect(Intent.ACTION_DIAL, "tel:+390212345678");

        // WhatsApp: the store without the app, the chat with it
        PageScreens.tap(main, "WhatsApp");
        // Without the app the row opens its store listing and shows a toast.
        expect(Intent.ACTION_VIEW, "market://details?id=com.whatsapp");
        assertEquals(main.getString(R.string.contact_whatsapp_not_installed_msg), ShadowToast.getTextOfLatestToast());
        install("com.whatsapp");
        PageScreens.tap(main, "WhatsApp");
        expect(Intent.ACTION_VIEW, "https://api.whatsapp.com/send?phone=+391234567890");

        // each network in the browser without its app; Facebook's page in its app once installed
        social(R.id.contact_facebook_image_button, "https://www.facebook.com/radiostandin");
        install("com.facebook.katana");
        social(R.id.contact_facebook_image_button, "fb://page/100000000000001");
        social(R.id.contact_tiktok_image_button, "https://www.tiktok.com/@radiostandin");
        social(R.id.contact_instagram_image_button, "https://www.instagram.com/radiostandin");
        social(R.id.contact_twitter_image_button, "https://twitter.com/radiostandin");
        social(R.id.contact_youtube_image_button, "https://www.youtube.com/@radiostandin");
        // This app is never installed here, so only the toast is checked.
        PageScreens.tap(main.findViewById(R.id.contact_telegram_image_button));
        assertEquals("Telegram is not Installed.", ShadowToast.getTextOfLatestToast());

        // the e-mail row writes to the station
        PageScreens.tap(main, "studio@example.org");
        expect(Intent.ACTION_SENDTO, "mailto:studio@example.org");

        // a device with no dialer, mail or browser (a TV): the rows stay put, and a link opens in the app's
        // web view, where a page without a title keeps the bar's title
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PageScreens.tap(main, "+390212345678");
        PageScreens.tap(main, "studio@example.org");
        // Read before the link tap, to compare with the title once the page has loaded.
        String title = ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
        PageScreens.tap(main, "example.org");
        StartApp.idle(500);
        assertEquals("https://example.org/", shadowOf((WebView) main.findViewById(R.id.myWebView)).getLastLoadedUrl());
        assertEquals(title, ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }

    private void social(int button, String url) {
        PageScreens.tap(main.findViewById(button));
        expect(Intent.ACTION_VIEW, url);
    }

    /**
     * Exact match on action and data string, so any encoding or trailing-slash difference fails.
     */
    private static void expect(String action, String data) {
        Intent intent = PageScreens.started();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * A bare PackageInfo holding only the name is enough for lookups by package name to find it;
     * it stays installed for the rest of the test.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
