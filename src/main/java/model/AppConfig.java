package model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Objects;

import app.extras.AppUtils;

/**
 * The remote app configuration. It is built by Parser from the config document, then prepared
 * (streams, settings, layout) and saved with Gson by RadioTelveniaApplication. Everything Gson
 * saves is plain data: the settings document is kept as text and parsed when asked for, and the
 * bitmaps are transient, loaded once by prepareLayout (or by the first getter that needs them when
 * a saved copy is used). Two configs are equal when they come from the same config document; the
 * timestamp (when it was fetched) is not part of that.
 */
public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();

    public long timestamp;
    public Settings settings;
    public ContactSettings contactSettings;

    /**
     * The whole config document as text. equals and hashCode depend on it alone.
     */
    private String source;
    private String appName;
    private String subtitle;
    private String shareText;
    private String logoUrl;
    private String defaultCoverUrl;
    private String backgroundUrl;
    private String toolbarLogoUrl;
    private String tvLogoUrl;
    private String photoFrameUrl;
    private String bannerUrl;
    /**
     * Boxed, so a saved copy without the field reads as null; getBannerInterval then gives 10.
     */
    private Integer bannerInterval;
    private String adMobConfig;
    private boolean playBarEnabled;
    private boolean userLoggedIn;
    private boolean notificationEnabled;
    private boolean favoritesEnabled;
    private boolean contactsEnabled;
    private ThemeConfig themeConfig;
    private StreamConfig streamConfig;
    private FeedItem station;
    /**
     * Initialised here, but a saved copy can hold null. Read these lists through getChannels and
     * getFeedGroups.
     */
    private ArrayList<FeedItem> channels = new ArrayList<>();
    private ArrayList<FeedGroup> feedGroups = new ArrayList<>();
    private FeedItem lastSongsItem;
    private FeedItem planningItem;
    private FeedItem webItem;
    private FeedItem newsItem;
    private FeedItem podcastItem;
    private FeedItem videoPodcastItem;
    private FeedItem chartItem;
    private FeedItem mediaItem;
    private FeedItem frequencyItem;
    private FeedItem jsonFeed1Item;
    private FeedItem jsonFeed2Item;

    /**
     * Transient, so a copy loaded with Gson starts unprepared and loads its images on first use.
     */
    private transient boolean layoutPrepared;
    private transient Bitmap logoBitmap;
    private transient Bitmap defaultCover;
    private transient Bitmap mainBackground;
    private transient Bitmap toolbarLogo;
    private transient Bitmap tvLogo;
    private transient Bitmap photoFrame;

    /**
     * Shared by all configs and decoded only once.
     */
    private static Bitmap defaultLogoBitmap;

    /**
     * Server side settings. The document is kept as text (it holds "IsGeoStream", "BASSConfig",
     * "BannerHome", ...) and parsed on each getJson call.
     */
    public static class Settings {

        public String songClickMode = "1";
        /**
         * Kept as text so that Gson saves it as a plain string. getJson builds a new object on
         * every call, so changes made to that object are not kept.
         */
        private String json = "{}";

        public JSONObject getJson() {
            try {
                // A null or broken document gives an empty object, never null.
                return new JSONObject(json != null ? json : "{}");
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                return new JSONObject();
            }
        }
    }

    /**
     * How the channel streams are chosen: mode 0 keeps the channel urls, 3 replaces them with
     * streams (apply) and needs the stream key, other modes drop the stream list.
     */
    public static class StreamConfig {

        public int mode = 0;
        public ArrayList<String> streams = new ArrayList<>();
        /**
         * Not saved. getStreamConfig sets it again; until then apply does nothing.
         */
        transient AppConfig owner;

        /**
         * Gives channel i the stream i of the list (and the dashboard entries that pointed at the
         * same stream as that channel).
         */
        public void apply() {
            if (owner == null || streams == null) return;
            ArrayList<FeedItem> channels = owner.getChannels();
            // Pairs by index and stops at the shorter list. Example: 3 streams and 5 channels
            // change channels 0 to 2 only.
            for (int i = 0; i < streams.size() && i < channels.size(); i++) {
                String stream = streams.get(i);
                // An empty entry leaves that channel's url as it is.
                if (stream == null || stream.equals("")) continue;
                String oldUrl = channels.get(i).url;
                for (FeedGroup group : owner.getFeedGroups()) {
                    for (FeedItem item : group.getItems()) {
                        // Dashboard live entries are matched by the channel's old url, so they
                        // must be updated before the channel url changes.
                        if (isChannel(item) && Objects.equals(item.url, oldUrl)) item.url = stream;
                    }
                }
                channels.get(i).url = stream;
            }
        }
    }

    public static class Parser {

        /**
         * Reads the config document (format: stubs/data/config/*.json). "appName", "themeConfig"
         * and "channels" are required: a document without them throws.
         */
        public static Builder parse(JSONObject json) throws JSONException {
            Builder builder = new Builder();
            AppConfig config = builder.config;
            // The full document text, which equality compares.
            config.source = json.toString();
            config.appName = json.getString("appName");
            config.subtitle = json.optString("subtitle", "");
            config.shareText = json.optString("shareText", "");
            config.logoUrl = json.optString("logoUrl", "");
            config.defaultCoverUrl = json.optString("defaultCoverUrl", "");
            config.backgroundUrl = json.optString("backgroundUrl", "");
            config.toolbarLogoUrl = json.optString("toolbarLogoUrl", "");
            config.tvLogoUrl = json.optString("tvLogoUrl", "");
            config.photoFrameUrl = json.optString("photoFrameUrl", "");
            config.bannerUrl = json.optString("bannerUrl", "");
            config.bannerInterval = json.optInt("bannerInterval", 10);
            // An explicit JSON null gives null, not the text "null".
            config.adMobConfig = json.isNull("adMobConfig") ? null : json.optString("adMobConfig", null);
            config.playBarEnabled = json.optBoolean("playBarEnabled", true);
            config.userLoggedIn = json.optBoolean("userLoggedIn", false);
            config.notificationEnabled = json.optBoolean("notificationEnabled", true);
            config.favoritesEnabled = json.optBoolean("favoritesEnabled", true);
            config.contactsEnabled = json.optBoolean("contactsEnabled", true);
            config.themeConfig = ThemeConfig.fromJson(json.getJSONObject("themeConfig"));

            JSONObject settingsJson = json.optJSONObject("settings");
            Settings settings = new Settings();
            if (settingsJson != null) {
                settings.json = settingsJson.toString();
                settings.songClickMode = settingsJson.optString("songClickMode", "1");
            }
            config.settings = settings;

            JSONObject streamJson = json.optJSONObject("streamConfig");
            StreamConfig streamConfig = new StreamConfig();
            if (streamJson != null) {
                streamConfig.mode = streamJson.optInt("mode", 0);
                JSONArray streams = streamJson.optJSONArray("streams");
                if (streams != null) {
                    for (int i = 0; i < streams.length(); i++) streamConfig.streams.add(streams.getString(i));
                }
            }
            config.streamConfig = streamConfig;

            config.contactSettings = ContactSettings.fromJson(json.optJSONObject("contactSettings"));
            config.station = FeedItem.fromJson(json.optJSONObject("station"));
            // A missing station becomes an empty item, so a parsed config never has a null
            // station.
            if (config.station == null) config.station = new FeedItem();

            JSONArray channels = json.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                // An entry that is not an object throws, and the whole parse fails.
                config.channels.add(FeedItem.fromJson(channels.getJSONObject(i)));
            }
            JSONArray groups = json.optJSONArray("feedGroups");
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    config.feedGroups.add(FeedGroup.fromJson(groups.getJSONObject(i)));
                }
            }

            config.lastSongsItem = FeedItem.fromJson(json.optJSONObject("lastSongsItem"));
            config.planningItem = FeedItem.fromJson(json.optJSONObject("planningItem"));
            config.webItem = FeedItem.fromJson(json.optJSONObject("webItem"));
            config.newsItem = FeedItem.fromJson(json.optJSONObject("newsItem"));
            config.podcastItem = FeedItem.fromJson(json.optJSONObject("podcastItem"));
            config.videoPodcastItem = FeedItem.fromJson(json.optJSONObject("videoPodcastItem"));
            config.chartItem = FeedItem.fromJson(json.optJSONObject("chartItem"));
            config.mediaItem = FeedItem.fromJson(json.optJSONObject("mediaItem"));
            config.frequencyItem = FeedItem.fromJson(json.optJSONObject("frequencyItem"));
            config.jsonFeed1Item = FeedItem.fromJson(json.optJSONObject("jsonFeed1Item"));
            config.jsonFeed2Item = FeedItem.fromJson(json.optJSONObject("jsonFeed2Item"));
            return builder;
        }
    }

    public static class Builder {

        private final AppConfig config = new AppConfig();

        /**
         * The config as parsed, stamped with the current time.
         */
        public AppConfig build() {
            // The timestamp is set at build time. Equality ignores it.
            config.timestamp = System.currentTimeMillis();
            return config;
        }
    }

    private static boolean isChannel(FeedItem item) {
        return item.type.equals("AudioLive") || item.type.equals("VideoLive");
    }

    /**
     * Gives every channel what the player reads: an id (its position) and the live marker "".
     */
    public void prepareStreams() {
        ArrayList<FeedItem> list = getChannels();
        for (int i = 0; i < list.size(); i++) {
            FeedItem channel = list.get(i);
            // Example: the third channel without an id gets "2".
            if (channel.channelId == null || channel.channelId.equals("")) channel.channelId = String.valueOf(i);
            if (channel.podcastId == null) channel.podcastId = "";
        }
    }

    /**
     * Makes sure the settings exist, with at least an empty document and a song click mode.
     */
    public void prepareSettings() {
        if (settings == null) settings = new Settings();
        if (settings.json == null) settings.json = "{}";
        // Only fills a null mode, from the document, defaulting to "1".
        if (settings.songClickMode == null) settings.songClickMode = settings.getJson().optString("songClickMode", "1");
    }

    /**
     * Downloads the images the config names (synchronously, through AppUtils.getBitmapFromUrl)
     * and keeps them: logo, default cover, background, toolbar and TV logos, photo frame, the
     * dashboard default image and the channel logos.
     */
    public void prepareLayout() {
        // Set before loading, so a failed image is not retried and a nested call does not load
        // everything again.
        layoutPrepared = true;
        logoBitmap = loadBitmap(logoUrl);
        defaultCover = loadBitmap(defaultCoverUrl);
        mainBackground = loadBitmap(backgroundUrl);
        toolbarLogo = loadBitmap(toolbarLogoUrl);
        tvLogo = loadBitmap(tvLogoUrl);
        photoFrame = loadBitmap(photoFrameUrl);
        if (themeConfig != null) themeConfig.loadImages();
        for (FeedItem channel : getChannels()) {
            channel.getLogo();
        }
    }

    /**
     * The image getters call this on first use, so for a saved copy the first getter does the
     * downloads on the calling thread.
     */
    void ensureLayout() {
        if (!layoutPrepared) prepareLayout();
    }

    public StreamConfig getStreamConfig() {
        if (streamConfig == null) streamConfig = new StreamConfig();
        // The owner is set on every call because it is transient and lost in a saved copy.
        streamConfig.owner = this;
        return streamConfig;
    }

    /**
     * Drops the alternative stream list; the channels keep their own stream urls.
     */
    public void clearStreams() {
        if (streamConfig != null && streamConfig.streams != null) streamConfig.streams.clear();
    }

    /**
     * Streams of mode 3 need the stream key, which is then fetched every 10 minutes.
     */
    public boolean shouldPollWasKey() {
        return streamConfig != null && streamConfig.mode == 3;
    }

    public String getAppName() {
        return appName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getShareText() {
        return shareText;
    }

    public ThemeConfig getThemeConfig() {
        if (themeConfig == null) themeConfig = new ThemeConfig();
        // Same as getStreamConfig: the transient owner is restored on every call.
        themeConfig.owner = this;
        return themeConfig;
    }

    public ArrayList<FeedItem> getChannels() {
        if (channels == null) channels = new ArrayList<>();
        return channels;
    }

    public ArrayList<FeedGroup> getFeedGroups() {
        if (feedGroups == null) feedGroups = new ArrayList<>();
        return feedGroups;
    }

    /**
     * Entry n of the first feed group (the dashboard buttons); null when there is none.
     */
    public FeedItem getDashboardItem(Integer n) {
        if (n == null || getFeedGroups().isEmpty()) return null;
        ArrayList<FeedItem> items = getFeedGroups().get(0).getItems();
        // Example: with 4 items, n = 4 or n = -1 gives null.
        return n >= 0 && n < items.size() ? items.get(n) : null;
    }

    /**
     * The station: social links, contact buttons and privacy page.
     */
    public FeedItem getFeedItem() {
        return station;
    }

    public FeedItem getLastSongsItem() {
        return lastSongsItem;
    }

    public FeedItem getPlanningItem() {
        return planningItem;
    }

    public FeedItem getWebItem() {
        return webItem;
    }

    public FeedItem getNewsItem() {
        return newsItem;
    }

    public FeedItem getPodcastItem() {
        return podcastItem;
    }

    public FeedItem getVideoPodcastItem() {
        return videoPodcastItem;
    }

    public FeedItem getChartItem() {
        return chartItem;
    }

    public FeedItem getMediaItem() {
        return mediaItem;
    }

    public FeedItem getFrequencyItem() {
        return frequencyItem;
    }

    public FeedItem getJsonFeed1Item() {
        return jsonFeed1Item;
    }

    public FeedItem getJsonFeed2Item() {
        return jsonFeed2Item;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    /**
     * Seconds each banner stays when it gives no duration of its own.
     */
    public Integer getBannerInterval() {
        return bannerInterval != null ? bannerInterval : 10;
    }

    /**
     * The AdMob unit id, or null when the station shows no AdMob banner.
     */
    public String getAdMobConfig() {
        return adMobConfig;
    }

    public boolean isPlayBarEnabled() {
        return playBarEnabled;
    }

    public boolean isUserLoggedIn() {
        return userLoggedIn;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean isFavoritesEnabled() {
        return favoritesEnabled;
    }

    public boolean isContactsEnabled() {
        return contactsEnabled;
    }

    public Bitmap getMainBackground() {
        ensureLayout();
        return mainBackground;
    }

    public Bitmap getToolbarLogo() {
        ensureLayout();
        // Fallback order: toolbar logo, then station logo, then launcher icon.
        return toolbarLogo != null ? toolbarLogo : getLogoOrDefault();
    }

    public Bitmap getTvLogo() {
        ensureLayout();
        return tvLogo != null ? tvLogo : getLogoOrDefault();
    }

    /**
     * The station logo, or null when the config names none.
     */
    public Bitmap getLogoBitmap() {
        ensureLayout();
        return logoBitmap;
    }

    public Bitmap getDefaultLogoBitmap() {
        return defaultLogo();
    }

    /**
     * The image shown when a cover is missing: the configured default cover, else the logo.
     */
    public Bitmap getDefaultCover() {
        ensureLayout();
        return defaultCover != null ? defaultCover : getLogoOrDefault();
    }

    /**
     * The frame laid over selfies, or null when the config names none.
     */
    public Bitmap getPhotoFrame() {
        ensureLayout();
        return photoFrame;
    }

    private Bitmap getLogoOrDefault() {
        return logoBitmap != null ? logoBitmap : defaultLogo();
    }

    static Bitmap loadBitmap(String url) {
        // No url means no image and no request. A failed download also gives null.
        if (url == null || url.equals("")) return null;
        try {
            return AppUtils.getBitmapFromUrl(url);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    static Bitmap defaultLogo() {
        // Without an application context nothing is decoded and null is returned. A later call
        // tries again.
        if (defaultLogoBitmap == null && RadioTelveniaApplication.getAppContext() != null) {
            defaultLogoBitmap = BitmapFactory.decodeResource(RadioTelveniaApplication.getAppContext().getResources(), R.mipmap.ic_launcher);
        }
        return defaultLogoBitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppConfig)) return false;
        // The same document fetched twice gives equal configs even though their timestamps differ.
        return Objects.equals(source, ((AppConfig) o).source);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal configs hash alike.
        return Objects.hashCode(source);
    }
}
