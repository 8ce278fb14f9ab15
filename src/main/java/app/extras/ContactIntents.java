package app.extras;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.text.HtmlTextUtils;
import interfaces.RadioXdevelInterface;

/**
 * Opens the station's social pages and WhatsApp chat: in the app when it is installed, otherwise
 * in the browser through the host's openUrl (ContactFragment does the same inline).
 */
public class ContactIntents {

    private static final String TAG = ContactIntents.class.getSimpleName();

    private final Activity activity;

    public ContactIntents(Activity activity) {
        this.activity = activity;
    }

    /**
     * This navigator opens other apps only and shows no panel of its own, so it is never
     * expanded; MainActivity's back handling asks it first.
     */
    public boolean isExpanded() {
        return false;
    }

    /**
     * The Facebook app shows the page with this id, or the URL when there is no id; without the
     * app (or with it disabled) the URL opens in the browser.
     */
    public void openFacebook(String facebookUrl, String pageId) {
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            Intent it = null;
            if (!app.enabled) {
                Log.d(TAG, "openFacebook app disabled");
                openUrl(facebookUrl);
            } else if (pageId == null || pageId.equals("")) {
                Log.d(TAG, "openFacebook url " + facebookUrl);
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + facebookUrl));
            } else {
                Log.d(TAG, "openFacebook pageId " + pageId);
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            }
            if (it != null) {
                activity.startActivity(it);
            }
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            // Facebook app not available: open the page in the browser
            Log.d(TAG, "openFacebook browser " + e);
            openUrl(facebookUrl);
        }
    }

    public void openTiktok(String url) {
        openInApp(url, "com.zhiliaoapp.musically");
    }

    /** The Twitter app opens the profile named after "twitter.com/" in the URL; otherwise the browser opens the URL. */
    public void openTwitter(String url) {
        String packagename = "com.twitter.android";
        if (url != null && AppUtils.isPackageInstalled(activity, packagename)) {
            String screenname = HtmlTextUtils.substringAfter(url, "twitter.com/");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + screenname));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException anfe) {
                Log.e(TAG, anfe.toString());
            }
        }
        openUrl(url);
    }

    public void openYoutube(String url) {
        openUrl(url);
    }

    public void openInstagram(String url) {
        openInApp(url, "com.instagram.android");
    }

    /**
     * Opens a WhatsApp chat with the station's number from the config (stored without "+"); without
     * WhatsApp it says so and opens WhatsApp's store page.
     */
    public void openWhatsapp() {
        String whatsappPackage = "com.whatsapp";
        if (AppUtils.isPackageInstalled(activity, whatsappPackage)) {
            String whatsappNumber = RadioTelveniaApplication.getRadioResult().contactSettings.whatsappNumber;
            if (whatsappNumber != null && !whatsappNumber.equals("null") && !whatsappNumber.equals("")) {
                openUrl("https://api.whatsapp.com/send?phone=+" + whatsappNumber);
            }
        } else {
            Toast.makeText(activity, R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + whatsappPackage)));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /** The URL opened by the app of that package when it is installed and takes it, otherwise in the browser. */
    private void openInApp(String url, String packageName) {
        if (url != null && AppUtils.isPackageInstalled(activity, packageName)) {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.setPackage(packageName);
            try {
                activity.startActivity(it);
                return;
            } catch (ActivityNotFoundException anfe) {
                Log.e(TAG, anfe.toString());
            }
        }
        openUrl(url);
    }

    /** The host's openUrl (browser, or the in-app page when no browser takes it). */
    private void openUrl(String url) {
        if (activity instanceof RadioXdevelInterface) {
            ((RadioXdevelInterface) activity).openUrl(url);
        } else if (url != null && !url.equals("null") && !url.equals("")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
