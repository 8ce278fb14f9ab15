package app.extras;

import android.content.Context;

import com.gartetro.iab.ConsentManager;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The backend addresses, every one built from the single base address in the string resource
 * backend_base_url, and the ad and autoplay settings (bool resources vast_enabled and
 * autoplay_restricted). Not the consent package's own UrlBuilder.
 */
public class UrlBuilder {

    /** The app's configuration: base + "config/" + appId. */
    public static String buildAppConfigUrl(String appId) {
        return getBaseUrl() + "config/" + encode(appId);
    }

    /** The stream key service: base + "streamkey". */
    public static String buildStreamSolutionUrl() {
        return getBaseUrl() + "streamkey";
    }

    /** The listener's geo location: base + "geo". */
    public static String buildMaxMindUrl() {
        return getBaseUrl() + "geo";
    }

    /** The details of a song: base + "songinfo?artist=..&title=..&channel=..", values URL-encoded. */
    public static String buildSongInfoUrl(String artist, String title, String channelId) {
        return getBaseUrl() + "songinfo?artist=" + encode(artist) + "&title=" + encode(title) + "&channel=" + encode(channelId);
    }

    /**
     * The VAST ad tag for a placement ("audio_live", "audio_on_demand", "video_on_demand"):
     * base + "vast?placement=..".
     */
    public static String buildVastTagUrl(String placement) {
        return getBaseUrl() + "vast?placement=" + encode(placement);
    }

    /** Whether pre-roll ads (VAST) are played before streams and videos: the bool resource vast_enabled. */
    public static boolean isVastEnabled() {
        // Read on every call, so the value comes from the resources of the current application
        // context.
        return getContext().getResources().getBoolean(R.bool.vast_enabled);
    }

    /** Whether the user has given consent, as the consent package says. */
    public static boolean hasConsent() {
        return ConsentManager.isConsentGiven();
    }

    /**
     * Whether playback may not start by itself when the app opens: the bool resource
     * autoplay_restricted. When true, the autoplay setting defaults to off.
     */
    public static boolean isAutoplayRestricted() {
        return getContext().getResources().getBoolean(R.bool.autoplay_restricted);
    }

    private static Context getContext() {
        return RadioTelveniaApplication.getAppContext();
    }

    /** backend_base_url, ending in "/". */
    private static String getBaseUrl() {
        String base = getContext().getString(R.string.backend_base_url).trim();
        // Every builder appends a relative path, so the base needs a trailing slash: a base "api"
        // becomes "api/", and "api/" is kept as it is.
        return base.endsWith("/") ? base : base + "/";
    }

    private static String encode(String value) {
        // Null becomes an empty value. A song with no artist gives "artist=&title=...".
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder does form encoding, which turns spaces into "+". A literal "+" is already
            // "%2B" by then, so only spaces are rewritten: "Da Da" gives "Da%20Da".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this cannot happen in practice.
            throw new IllegalStateException(e);
        }
    }
}
