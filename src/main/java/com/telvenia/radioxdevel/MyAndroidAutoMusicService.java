/*
 * Publishes live radio channels and a podcast catalog to car media browsers, and drives playback
 * through MyBass in response to their commands. onBind, in car mode, creates the media session,
 * registers a local broadcast receiver and a new player, then polls until app start-up finishes.
 * onLoadChildren turns "~"-separated media ids into a browse tree, and MediaSessionCallback maps
 * play, skip and search requests onto BASS calls. Player events come back through the
 * PlayerListener methods, which post to the main looper and republish state through
 * notifyAndroidAutoChange. Playback state is shared in static fields of PlayFragment,
 * PodcastDetailsFragment and RadioTelveniaApplication, and busy flags cleared by delayed runnables
 * throttle repeated skips.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.utils.MediaConstants;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.un4seen.bass.BASS;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.utils.MyBass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.extras.AppUtils;
import app.extras.UrlBuilder;
import app.ui.PlayFragment;
import app.ui.PodcastDetailsFragment;

import model.FeedItem;
import model.PodcastCategory;
import model.Song;

import app.text.HtmlTextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the browser service and the player's listener, so MyBass reports buffering, idle,
 * focus and end-of-podcast events straight back into this instance.
 */
public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat implements MyBass.PlayerListener {

    public static final String TAG = MyAndroidAutoMusicService.class.getSimpleName();

    public static String lastArtist = "";

    public static String lastTitle = "";

    public static String lastAlbum = "";

    public static int lastPlaybackState = -1;

    /**
     * Maps series name to category name to episode list. Being TreeMaps, both levels iterate in
     * sorted key order, which fixes the order of browse folders and which entry counts as "first".
     * Each successful fetch replaces the whole catalog.
     */
    private static TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> podcastCatalog = new TreeMap<>();

    /**
     * Id of the episode now playing. It is set to null when a live channel starts, and is used to
     * mark the matching browse item and as the media id in metadata and playback state.
     */
    public static String currentPodcastMediaId = "";

    /**
     * Set to true by every onBind. On API 30 and later, isCarMode returns this flag instead of
     * asking UiModeManager.
     */
    public static boolean carUiMode = false;

    /**
     * Uptime in ms of the last catalog request; null until the first request is made.
     */
    private static Long lastFetchTime;

    private MediaSessionCompat mediaSession;

    private BroadcastReceiver androidAutoReceiver;

    /**
     * Computed on the first call of isAndroidAutoApp and then reused for the life of the process,
     * so the first context passed in decides the answer.
     */
    private static Boolean carCapableCache;

    /**
     * True while a live channel step is in progress; stepChannelOnce clears it 1500 ms later, and
     * the skip callbacks ignore requests while it is set.
     */
    public Boolean channelStepBusy = false;

    /**
     * True while an episode step is in progress; onPodcastEnd clears it after the switch delay
     * plus 1500 ms.
     */
    public Boolean episodeStepBusy = false;

    /**
     * Used here only as a probe with tryLock and an immediate unlock. If another thread holds it,
     * podcast starts are delayed by 1100 ms instead of running at once.
     */
    public Lock seekLock = new ReentrantLock();

    public Boolean wasPlaying = false;

    /**
     * Set while a metadata parse has just run, so onPlaying parses at most once per 200 ms window.
     */
    private Boolean metaBusy = false;

    /**
     * Poll interval in ms for initWaitTask, also used as its first delay.
     */
    long retryDelay = 200;

    /**
     * Created by a field initializer, so it is bound to the looper of the thread that constructs
     * the service.
     */
    Handler handler = new Handler();

    Runnable initWaitTask = new Runnable() {
        @Override
        public void run() {
            // This task polls every retryDelay ms until app initialization finishes. It then
            // sets up BASS, selects the first channel and publishes the cover and state. On ERROR the process
            // exits.
            if (RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.DONE) {
                Log.d(TAG, "Waiting for initialization 3 " + RadioTelveniaApplication.initStatus);
                MyBass.instance.initBass();
                RadioTelveniaApplication.logEvent("ANDROID_AUTO_connect");
                // Playback starts from channel 0 of the loaded radio result; setCurrentChannel
                // resets the shared episode and song state before anything is published.
                setCurrentChannel(RadioTelveniaApplication.getRadioResult().getChannels().get(0));
                // The cover is published before the state, so the session has metadata when the
                // first playback state reaches the browser.
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
            } else if (RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.ERROR) {
                System.exit(0);
            } else {
                // Wait for a while before checking again
                Log.d(TAG, "Waiting for initialization 2 " + RadioTelveniaApplication.initStatus);
                // Reposting the same runnable keeps polling at retryDelay intervals until the
                // status becomes DONE or ERROR.
                handler.postDelayed(this, retryDelay);
            }
        }
    };

    /**
     * True only when the android_auto_meta string resource matches the car application marker,
     * compared ignoring case, and the app is not in TV mode.
     */
    private static boolean isAndroidAutoApp(Context context) {
        if (carCapableCache == null) {
            carCapableCache = context.getString(R.string.android_auto_meta).equalsIgnoreCase("com.google.android.gms.car.application") && !MainActivity.isTvMode();
        }
        return carCapableCache;
    }

    /**
     * On API 30 and later this returns the carUiMode flag. Below that, it needs a car-capable app
     * and a UiModeManager mode type of car. A NullPointerException, for example from a missing
     * system service, is logged and counts as not in car mode.
     */
    public static boolean isCarMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(TAG, "IsCarUiMode " + carUiMode);
            return carUiMode;
        } else {
            try {
                if (isAndroidAutoApp(context)
                        && ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                    Log.d(TAG, "Running in Car mode");
                    return true;
                } else {
                    Log.d(TAG, "NOT Running on a Car mode");
                    return false;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
                return false;
            }
        }
    }

    /**
     * carUiMode is set before the check, so on API 30 and later every bind of a car-capable app
     * takes the setup path. Setup finishes any open MainActivity and drops its player, then
     * creates the session, the receiver and a new MyBass tied to this session. super.onBind is
     * returned either way, so browsing still connects if setup is skipped or throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        carUiMode = true;
        try {
            Log.d(TAG, "car step 1 " + isCarMode(getApplicationContext()));
            if (isAndroidAutoApp(getApplicationContext()) && isCarMode(getApplicationContext())) {
                if (MainActivity.getInstance() != null) {
                    Log.d(TAG, "onCreate 2 finish MainActivity");
                    MainActivity.getInstance().finish();
                    // The old player is dropped before a new MyBass is created below;
                    // MyBass.instance stays null until then.
                    MyBass.instance = null;
                }

                // The session must exist before MyBass is built, because the player receives it as
                // a constructor argument.
                initMediaSession();

                registerAndroidAutoReceiver();

                Log.d(TAG, "car step 2");

                MyBass.instance = new MyBass(this, this, mediaSession);

                // BASS is set up and the channel chosen only after the app's init completes, through initWaitTask.
                handler.postDelayed(initWaitTask, retryDelay);
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "car step 1b");
            Log.e(TAG, e.toString());
        }
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "car step 0 ");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (androidAutoReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(androidAutoReceiver);
        MyBass.cancelNotification();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: clientPackageName " + clientPackageName + "; clientUid " + clientUid);
        return new BrowserRoot("radioxdevel_root_502", null);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            Log.d(TAG, "onLoadChildren parentMediaId " + parentMediaId);
            List<MediaBrowserCompat.MediaItem> mediaItems = null;
            if ("radioxdevel_root_502".equals(parentMediaId)) {
                mediaItems = buildRootItems();
            } else if ("radioxdevel_channels_id".equals(parentMediaId)) {
                mediaItems = buildChannelItems();
            } else if ("radioxdevel_podcasts_id".equals(parentMediaId)) {
                mediaItems = buildPodcastSeriesItems();
            } else if ("podcast_series_id".equals(parentMediaId.split("~")[0])) {
                mediaItems = buildPodcastCategoryItems(parentMediaId.split("~")[1]);
            } else if ("podcast_category_id".equals(parentMediaId.split("~")[0])) {
                mediaItems = buildPodcastEpisodeItems(parentMediaId.split("~")[1],parentMediaId.split("~")[2]);
            } else {
                // An unrecognised parent id returns here without calling sendResult.
                return;
            }
            result.sendResult(mediaItems);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            result.sendResult(new ArrayList<>());
        }
    }

    /**
     * Each channel becomes a playable item whose media id is its index in the channel list, for
     * example "2" for the third channel. onPlayFromMediaId parses that index back against the same
     * list. A NullPointerException part way through returns the items built so far.
     */
    public static List<MediaBrowserCompat.MediaItem> buildChannelItems() {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        try {
            ArrayList<FeedItem> stations = RadioTelveniaApplication.getRadioResult().getChannels();
            for (int i = 0; i < stations.size(); i++) {
                mediaItems.add(new MediaBrowserCompat.MediaItem(
                        new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(i))
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "")
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, stations.get(i).title)
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, stations.get(i).getLogo())
                                .build()
                                .getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return mediaItems;
    }

    /**
     * Resets the shared playback state for a live channel: it sets the selection and default
     * titles, and clears the song, its artwork, the current episode and the episode list. It then
     * pushes a cover update. A null channel leaves all state untouched.
     */
    public void setCurrentChannel(FeedItem channel) {
        if (channel == null) {
            return;
        }
        PlayFragment.selectedChannel = channel;
        PlayFragment.currentTitle = channel.title;
        PlayFragment.currentArtist = channel.artist;
        PlayFragment.nowPlaying = null;
        PlayFragment.songBitmap = null;
        RadioTelveniaApplication.currentEpisode = null;
        PodcastDetailsFragment.episodes = null;
        PodcastDetailsFragment.selectedPosition = 0;
        notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
    }

    /**
     * Idempotent: only the first call creates the session. Passing its token to setSessionToken
     * lets connected browsers control it, and the flags route media buttons and transport controls
     * to MediaSessionCallback.
     */
    private void initMediaSession() {
        Log.d(TAG, "initAndroidAutoMediaSession 1");
        if (mediaSession == null) {
            Log.d(TAG, "initAndroidAutoMediaSession 2");
            mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");
            setSessionToken(mediaSession.getSessionToken());
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * Records the episode as current, stores its own id as currentPodcastMediaId, and starts its
     * media URL. MyBass.instance must already exist.
     */
    private static void playPodcastEpisode(PodcastCategory episode) {
        RadioTelveniaApplication.currentEpisode = episode;
        currentPodcastMediaId = episode.id;
        MyBass.instance.setStreamUrl(RadioTelveniaApplication.currentEpisode.mediaUrl);
        MyBass.instance.playDefault();
    }

 /**
  * Stops current playback and marks wasPlaying, then starts the episode on a Handler of the
  * calling thread. The delay is 0 ms when seekLock is free and 1100 ms when another thread holds
  * it. Because ReentrantLock is reentrant, a lock held by the calling thread does not cause the
  * delay.
  */
 private void playPodcastDelayed(final PodcastCategory episode) {
  MyBass.instance.stop();
  wasPlaying = true;
  long newDelay = 1100;
  if (seekLock.tryLock()) {
   newDelay = 0;
   seekLock.unlock();
  }
  new Handler().postDelayed(() -> {
   playPodcastEpisode(episode);
  }, newDelay);
 }

    @Override
    public void onPlaying() {
        // Stream metadata is parsed only for live channels, meaning no selected channel or an
        // empty podcastId. Podcast metadata comes through showPodcastInfo instead.
        if (PlayFragment.selectedChannel == null || PlayFragment.selectedChannel.podcastId.equals("")) {
            Log.d(TAG, "dometa 2");
            // A live channel flagged as having no metadata skips parsing and keeps its default
            // title and artist.
            if (PlayFragment.selectedChannel != null && !PlayFragment.selectedChannel.hasMetadata) {
                Log.d(TAG, "dometa 2a return");
                return;
            }

            if (metaBusy) {
                Log.d(TAG, "dometa 2b return");
                return;
            } else {
                metaBusy = true;
            }

            // The channel's current title and artist are the defaults whenever no tag yields a
            // value.
            String title = PlayFragment.currentTitle;
            String artist = PlayFragment.currentArtist;

            // The three tag sources are tried in order: Shoutcast META, then OGG comments, then
            // HLS EXTINF. Only the first one present is used.
            String streamMeta = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_META);
            if (streamMeta != null) {
                Log.d(TAG, "dometa 2a meta " + streamMeta);
                int titlePos = streamMeta.indexOf("StreamTitle='");
                if (titlePos >= 0) {
                    try {
                        // Tilde format: the text after "StreamTitle='" is split on "~", and with
                        // more than two parts the first two are title and artist. For
                        // "StreamTitle='Blue~Band~x';" the parts are "Blue", "Band" and "x';", so
                        // title is "Blue" and artist is "Band". "StreamTitle='Blue~Band';" gives
                        // only two parts and falls through to the " - " format.
                        String[] meta = streamMeta.substring(titlePos + "StreamTitle='".length()).split("~");
                        if (meta.length > 2) {
                            title = meta[0];
                            artist = meta[1];
                            Log.d(TAG, "dometa 2b meta " + title + " " + artist);
                        } else {
                            // Dash format: the title runs from the prefix to the next " - ", and
                            // the artist runs from the first " - " in the string up to "';". For
                            // "StreamTitle='Blue - Band';" this gives "Blue" and "Band". With no "
                            // - ", indexOf returns -1 and substring throws, which restores the
                            // defaults.
                            title = streamMeta.substring(titlePos + "StreamTitle='".length(), streamMeta.indexOf(" - ", titlePos + "StreamTitle='".length()));
                            artist = streamMeta.substring(streamMeta.indexOf(" - ") + " - ".length(), streamMeta.indexOf("';", titlePos + "StreamTitle='".length()));
                            Log.d(TAG, "dometa 2c meta " + title + " " + artist);
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        title = PlayFragment.currentTitle;
                        artist = PlayFragment.currentArtist;
                        Log.e(TAG, e.toString());
                    }
                    title = HtmlTextUtils.clean(title);
                    artist = HtmlTextUtils.clean(artist);
                    // If cleaning leaves both values empty, the channel defaults are restored so
                    // an empty pair is never sent on.
                    if (title.isEmpty() && artist.isEmpty()) {
                        title = PlayFragment.currentTitle;
                        artist = PlayFragment.currentArtist;
                    }
                }
                // Called even when the META string lacks "StreamTitle='"; in that case the channel
                // defaults are sent.
                fetchSongInfo(title, artist);
            } else {
                String[] oggMeta = (String[]) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_OGG);
                if (oggMeta != null) {
                    String streamTitle = null;
                    String streamArtist = null;
                    // OGG comments are "key=value" strings matched on their prefix ignoring case.
                    // When a key repeats, the last match wins.
                    for (String item : oggMeta) {
                        if (item.regionMatches(true, 0, "artist=", 0, 7)) {
                            streamArtist = item.substring(7);
                        } else if (item.regionMatches(true, 0, "title=", 0, 6)) {
                            streamTitle = item.substring(6);
                        }
                    }
                    if (streamTitle != null) {
                        streamTitle = HtmlTextUtils.clean(streamTitle);
                        artist = streamTitle;
                    }
                    if (streamArtist != null) {
                        streamArtist = HtmlTextUtils.clean(streamArtist);
                        title = streamArtist;
                    }
                    fetchSongInfo(title, artist);
                } else {
                    String hlsMeta = (String) BASS.BASS_ChannelGetTags(MyBass.getStreamHandle(), BASS.BASS_TAG_HLS_EXTINF);
                    if (hlsMeta != null) {
                        // Everything after the first comma of
                        // the EXTINF tag is taken as the stream title. A comma at position 0, or
                        // no comma at all, is ignored.
                        int titlePos = hlsMeta.indexOf(',');
                        if (titlePos > 0) {
                            String streamTitle = hlsMeta.substring(titlePos + 1);
                            streamTitle = HtmlTextUtils.clean(streamTitle);
                            // The EXTINF text goes in as the artist argument, with the channel's
                            // current title as the title.
                            fetchSongInfo(title, streamTitle);
                        }
                    }
                }
            }
            // Clears metaBusy 200 ms after the parse, on a Handler of the calling thread. This
            // runs even when nothing was fetched.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    metaBusy = false;
                }
            }, 200);
        }
    }

    @Override
    public void showPodcastInfo() {
        // Podcast metadata is built from the current episode rather than from stream tags.
        updatePodcastInfo();
    }

    /**
     * Central publisher for the session. It creates or reactivates the session if needed. The
     * cover action prefers nowPlaying over the channel defaults and falls back to the app name for
     * the album line. The state action republishes playback state at the current position. Any
     * other action only activates the session.
     */
    private void notifyAndroidAutoChange(String action) {
        Log.d(TAG, "androidAutoNotifyChange 1");

        String songTitle, artistName, podcastName = "";

        if (mediaSession == null) {
            Log.d(TAG, "androidAutoNotifyChange 2");
            initMediaSession();
        }
        if (mediaSession != null) {
            if (!mediaSession.isActive()) {
                Log.d(TAG, "androidAutoNotifyChange 3");
                mediaSession.setActive(true);
            }
            if (action.equals("AndroidAutoIntentActionUpdateCover")) {
                songTitle = PlayFragment.nowPlaying != null ? PlayFragment.nowPlaying.title : PlayFragment.currentTitle;
                artistName = PlayFragment.nowPlaying != null ? PlayFragment.nowPlaying.artist : PlayFragment.currentArtist;
                try {
                    // A NullPointerException here, from a null title or radio result, is logged
                    // and leaves podcastName as "".
                    podcastName = !PlayFragment.currentTitle.equals("") ? PlayFragment.currentTitle : RadioTelveniaApplication.getRadioResult().getAppName();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                // A position of 0 makes updateSessionMetadata include the duration when a podcast
                // is selected.
                long position = 0;
                long maxTime = -1;
                long queueNumber = 0;
                updateSessionMetadata(artistName, songTitle, podcastName, position, maxTime, queueNumber);
            } else if (action.equals("AndroidAutoIntentActionUpdateState")) {
                updatePlaybackState(getTrackPositionMs());
            }
        }
    }

    /**
     * For podcasts, the byte position is converted to seconds and cast to long before being
     * multiplied by 1000, so the result is in whole seconds: 12.7 s gives 12000 ms. Live channels
     * return -1.
     */
    public long getTrackPositionMs() {
        long position;
        if (PlayFragment.hasPodcastSelected()) {
            long pos = BASS.BASS_ChannelGetPosition(PlayFragment.getBassChannel(), BASS.BASS_POS_BYTE);
            position = (long) BASS.BASS_ChannelBytes2Seconds(PlayFragment.getBassChannel(), pos) * 1000;
        } else {
            position = -1;
        }
        return position;
    }

    /**
     * Same whole-second truncation as getTrackPositionMs, applied to the channel length; live
     * channels return 0.
     */
    public long getTrackDurationMs() {
        long duration;
        if (PlayFragment.hasPodcastSelected()) {
            long len = BASS.BASS_ChannelGetLength(PlayFragment.getBassChannel(), BASS.BASS_POS_BYTE);
            duration = (long) BASS.BASS_ChannelBytes2Seconds(PlayFragment.getBassChannel(), len) * 1000;
        } else {
            duration = 0;
        }
        return duration;
    }

    /**
     * Builds a browsable folder item, despite the name, with its title taken from the subtitle
     * argument. Under MediaConstants content-style values, 1 asks for list items and 2 for grid
     * items. The channels folder shows its playable children as a grid when there are at most 3
     * channels: 3 channels give 2, 4 give 1.
     */
    private MediaBrowserCompat.MediaItem buildPlayableItem(String mediaId, String subtitle, Uri art) {
        MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(subtitle)
                .setIconUri(art);
        Bundle ext = new Bundle();
        ext.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        ext.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", mediaId.equals("radioxdevel_channels_id") && RadioTelveniaApplication.getRadioResult().getChannels().size() <= 3 ? 2 : 1);
        description.setExtras(ext);
        return new MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Builds a playable episode item with the subtitle also used as its description. The extras
     * bundle, including the playable hint, is attached only when mediaId equals
     * currentPodcastMediaId; every other episode carries no extras.
     */
    private MediaBrowserCompat.MediaItem buildPodcastItem(String mediaId, String title, String subtitle, Uri art) {
        MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(subtitle)
                .setIconUri(art);

        Bundle ext = new Bundle();
        ext.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2);
        if (mediaId.equals(currentPodcastMediaId)) {
            ext.putLong("android.media.IS_EXPLICIT", 1);
            ext.putInt("android.media.extra.PLAYBACK_STATUS", 1);
            description.setExtras(ext);
        }

        return new MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns a new list without entries whose mediaType contains "video" (a case-sensitive
     * check); the input list is not changed. Episode indexes used for playback refer to this
     * filtered list, so browsing and playing must filter the same way.
     */
    private ArrayList<PodcastCategory> filterVideos(ArrayList<PodcastCategory> list) {
        ArrayList<PodcastCategory> filtered = new ArrayList<>();
        PodcastCategory episode;
        Iterator<PodcastCategory> it = list.iterator();
        while (it.hasNext()) {
            episode = it.next();
            if (!episode.mediaType.contains("video")) {
                filtered.add(episode);
            }
        }
        return filtered;
    }

    /**
     * Main handler for all user interaction with the media session.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        MediaSessionCallback() {
        }

        @Override
        public void onPlay() {
            onAaPlay();
        }

        @Override
        public void onPlayFromMediaId(final String mediaId, final Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId 1 " + mediaId);
            if ("podcast_id".equals(mediaId.split("~")[0])) {
                Log.d(TAG, "onPlayFromMediaId 2 ");
                try {
                    // currentPodcastMediaId takes the full id before any lookup, so it changes
                    // even when the lookup then fails.
                    currentPodcastMediaId = mediaId;
                    String seriesId = mediaId.split("~")[1];
                    String categoryId = mediaId.split("~")[2];
                    int index = Integer.parseInt(mediaId.split("~")[3]);
                    TreeMap<String, ArrayList<PodcastCategory>> categories = podcastCatalog.get(seriesId);
                    ArrayList<PodcastCategory> episodes = filterVideos(categories.get(categoryId));
                    if (!episodes.isEmpty()) {
                        Log.d(TAG, "onPlayFromMediaId 3 ");
                        PodcastCategory episode = episodes.get(index);
                        // An episode equal to the current episode is not restarted.
                        if (episode != null
                                && (RadioTelveniaApplication.currentEpisode == null
                                || !RadioTelveniaApplication.currentEpisode.equals(episode))) {
                            Log.d(TAG, "onPlayFromMediaId 4 ");
                            // Storing the filtered list and position lets next and previous step
                            // through this same category in switchChannelDelayed.
                            PodcastDetailsFragment.episodes = episodes;
                            PodcastDetailsFragment.selectedPosition = index;
                            playPodcastDelayed(episode);
                        }
                    }
                } catch (NullPointerException | NumberFormatException e) {
                    Log.d(TAG, "onPlayFromMediaId 5 ");
                    Log.e(TAG, e.toString());
                }
            } else {
                Log.d(TAG, "onPlayFromMediaId 6 ");
                try {
                    // Clearing the podcast id first ensures that state published for the live
                    // channel carries no episode media id.
                    currentPodcastMediaId = null;
                    int index = Integer.parseInt(mediaId);
                    FeedItem channel = RadioTelveniaApplication.getRadioResult().getChannels().get(index);
                    playAudioLive(channel);
                } catch (NullPointerException | NumberFormatException e) {
                    Log.d(TAG, "onPlayFromMediaId 7 ");
                    Log.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onSkipToQueueItem(long pos) {
        }

        @Override
        public void onPause() {
            onAaPause();
        }

        @Override
        public void onSkipToNext() {
            try {
                // Podcast skipping is gated by episodeStepBusy and live skipping by channelStepBusy. Each action
                // is posted to the main looper, so the BASS and handler work runs on the UI
                // thread.
                if (PlayFragment.hasPodcastSelected() && !episodeStepBusy) {
                    // Only the podcast path steps through episodes; live stepping via
                    // stepChannelOnce additionally requires the AudioLive channel type.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        skipStep(1);
                    });
                } else if (!PlayFragment.hasPodcastSelected() && !channelStepBusy) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        stepChannelOnce(1);
                    });
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (PlayFragment.hasPodcastSelected() && !episodeStepBusy) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // For podcasts, previous either restarts the current episode or steps back
                    // one, depending on how far it has played.
                    restartOrSkipPrevious();
                });
            } else if (!PlayFragment.hasPodcastSelected() && !channelStepBusy) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    stepChannelOnce(-1);
                });
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }

        @Override
        public void onSeekTo(long pos) {
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            Log.d(TAG, "onPlayFromSearch 1 " + query);
            if (TextUtils.isEmpty(query)) {
                Log.d(TAG, "onPlayFromSearch 2 " + query);
                playCurrentOrFirst();
            } else {
                String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
                String artist = "";
                String album = "";
                Log.d(TAG, "onPlayFromSearch 3 " + "mediaFocus: " + mediaFocus);
                if (TextUtils.equals(mediaFocus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                    artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                    Log.d(TAG, "onPlayFromSearch 4 " + "artist " + artist);
                } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                    album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                    Log.d(TAG, "onPlayFromSearch 5 " + "album " + album);
                }
                ArrayList<FeedItem> channels = RadioTelveniaApplication.getRadioResult().getChannels();
                for (FeedItem channel : channels) {
                    if (query.equalsIgnoreCase(channel.title)) {
                        Log.d(TAG, "onPlayFromSearch 6a audioLive " + channel.title);
                        playAudioLive(channel);
                        return;
                    }
                }
                for (FeedItem channel : channels) {
                    if (PodcastCategory.matchesSearch(query, channel.title)) {
                        Log.d(TAG, "onPlayFromSearch 6b audioLive " + channel.title);
                        playAudioLive(channel);
                        return;
                    }
                }
                PodcastCategory episode = PodcastCategory.findBySearch(podcastCatalog, query);
                if (episode != null) {
                    Log.d(TAG, "onPlayFromSearch 7 podcast " + episode.title);
                    playPodcastDelayed(episode);
                } else {
                    Log.d(TAG, "onPlayFromSearch 7 podcast is null");
                    playCurrentOrFirst();
                }
            }
        }

        /**
         * Prefers the selected channel and falls back to channel 0. A missing result or an empty
         * list is logged and nothing plays.
         */
        public void playCurrentOrFirst() {
            try {
                FeedItem currentChannel = PlayFragment.selectedChannel != null ? PlayFragment.selectedChannel : RadioTelveniaApplication.getRadioResult().getChannels().get(0);
                playAudioLive(currentChannel);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            super.onPrepareFromSearch(query, extras);
            Log.d(TAG, "onPrepareFromSearch");

        }

        /**
         * Clears the podcast id, resets shared state through setCurrentChannel, stops the current
         * stream handle, and then plays the channel URL, in that order.
         */
        public void playAudioLive(final FeedItem channel) {
            try {
                currentPodcastMediaId = null;
                setCurrentChannel(channel);
                BASS.BASS_ChannelStop(MyBass.getStreamHandle());
                MyBass.instance.playUrl(channel.url, false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
        }
    }

    /**
     * Acts when BASS reports the channel neither stopped nor paused, or when MyBass.isActive is
     * set, for example during buffering. It deactivates the session before requesting the toggle.
     */
    private void onAaPause() {
        final int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());
        Log.d(TAG, "aaOnPause 1 " + channelState);
        if ((channelState != BASS.BASS_ACTIVE_STOPPED
                && channelState != BASS.BASS_ACTIVE_PAUSED) || MyBass.isActive) {
            Log.d(TAG, "aaOnPause 2 " + channelState);
            mediaSession.setActive(false);
            togglePlayPauseIfState(channelState);
        }
    }

    /**
     * The mirror of onAaPause: it acts only when the channel is paused or stopped and MyBass is
     * not flagged active. It reactivates the session before requesting the toggle.
     */
    private void onAaPlay() {
        final int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());
        Log.d(TAG, "aaOnPlay 1 " + channelState);
        if ((channelState == BASS.BASS_ACTIVE_PAUSED ||
                channelState == BASS.BASS_ACTIVE_STOPPED) && !MyBass.isActive) {
            Log.d(TAG, "aaOnPlay 2 ");

            if (!mediaSession.isActive()) {
                Log.d(TAG, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }
            togglePlayPauseIfState(channelState);
        }
    }

    /**
     * Posts to the main looper and toggles only if the channel still reports the state captured by
     * the caller. A state change in between, such as playback starting on its own, cancels the
     * toggle. onFocusPause posts again, so the actual play or pause runs one more main-loop turn
     * later.
     */
    private void togglePlayPauseIfState(final int state) {
        try {
            Log.d(TAG, "aaOnClickPlayPause 2 ");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "aaOnClickPlayPause 3 ");
                    if (BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) == state) {
                        Log.d(TAG, "aaOnClickPlayPause 4 " + state);
                        onFocusPause();
                    }
                }
            });
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process reach the receiver.
     * The "AndroidAutoNotifyIntentFilter" action is accepted, but notifyAndroidAutoChange handles
     * it only by activating the session.
     */
    private void registerAndroidAutoReceiver() {
        Log.d(TAG, "registerAAReceiver");
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    notifyAndroidAutoChange(action);
                }
            }
        };
        IntentFilter filter = new IntentFilter("AndroidAutoNotifyIntentFilter");
        filter.addAction("AndroidAutoIntentActionUpdateCover");
        filter.addAction("AndroidAutoIntentActionUpdateState");

        // The receiver forwards each action it receives to notifyAndroidAutoChange. It takes the
        // place of one registered by an earlier bind; onDestroy unregisters it.
        if (androidAutoReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(androidAutoReceiver);
        androidAutoReceiver = br;
        LocalBroadcastManager.getInstance(this).registerReceiver(br, filter);
    }

    /**
     * Does nothing unless a podcast is selected; setPodcastInfo needs currentEpisode to be set.
     */
    public void updatePodcastInfo() {
        if (PlayFragment.hasPodcastSelected()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                setPodcastInfo();
            });
        }
    }

    /**
     * The try/finally schedules the reset even if the switch throws, so a failed step cannot leave
     * channelStepBusy stuck on true.
     */
    public void stepChannelOnce(int step) {
        if (!channelStepBusy) {
            try {
                channelStepBusy = true;
                switchAudioLiveChannel(step);
            } finally {
                // channelStepBusy blocks further live channel steps for 1500 ms after each switch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelStepBusy = false;
                    }
                }, 1500);
            }
        }
    }

    /**
     * Steps to the previous episode when the stream is stopped or less than 2 seconds in.
     * Otherwise it seeks back to byte 0: at 1.5 s it goes back one episode, at 30 s it restarts
     * the current one.
     */
    public void restartOrSkipPrevious() {
        if (BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_STOPPED
                || BASS.BASS_ChannelBytes2Seconds(MyBass.getStreamHandle(), BASS.BASS_ChannelGetPosition(MyBass.getStreamHandle(), BASS.BASS_POS_BYTE)) < 2) {
            skipStep(-1);
        } else {
            BASS.BASS_ChannelSetPosition(MyBass.getStreamHandle(), 0, BASS.BASS_POS_BYTE);
        }
    }

    public void skipStep(int step) {
        // Manual skips take the same throttled path as the end of an episode, with sync false.
        onPodcastEnd(step, false);
    }

    /**
     * Steps only between AudioLive channels when no podcast is selected and there are at least two
     * channels. The selected channel is found with equals; if it is not in the list, nothing
     * happens. Overflow wraps to the first or last entry rather than by modulo, which suits steps
     * of ±1: with 5 channels, index 4 plus 1 gives 0 and index 0 minus 1 gives 4.
     */
    private void switchAudioLiveChannel(int step) {
        if (!PlayFragment.hasPodcastSelected() && PlayFragment.selectedChannel.type.equals("AudioLive")) {
            ArrayList<FeedItem> channels = RadioTelveniaApplication.getRadioResult().getChannels();
            if (channels.size() > 1) {
                for (int i = 0; i < channels.size(); i++) {
                    if (PlayFragment.selectedChannel.equals(channels.get(i))) {
                        int pos = i + step;
                        if (step > 0) {
                            if (pos > channels.size() - 1) {
                                pos = 0;
                            }
                        } else if (pos < 0) {
                            pos = channels.size() - 1;
                        }
                        setCurrentChannel(channels.get(pos));
                        // The stream is stopped only when it is not paused, and then the new URL
                        // is played in either case.
                        if (!MyBass.isPaused()) {
                            BASS.BASS_ChannelStop(MyBass.getStreamHandle());
                        }
                        MyBass.instance.playUrl(channels.get(pos).url, false);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPodcastEnd(int step, boolean sync) {
        if (!episodeStepBusy) {
            long newDelay = 1100;
            if (seekLock.tryLock()) {
                newDelay = 0;
                seekLock.unlock();
            }
            try {
                episodeStepBusy = true;
                switchChannelDelayed(step, sync, newDelay);
            } finally {
                // episodeStepBusy stays set for 1500 ms beyond the switch delay, 2600 ms at most.
                // Repeated next or previous presses within that window are ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        episodeStepBusy = false;
                    }
                }, newDelay + 1500);
            }
        }
    }

    /**
     * Does nothing without an episode list. It records whether the stream was playing, stops it,
     * and after the delay advances selectedPosition with wrap-around. With 3 episodes, position 2
     * plus 1 becomes 0 and position 0 minus 1 becomes 2. It then starts the chosen episode and
     * stores that episode's own id as currentPodcastMediaId.
     */
    private void switchChannelDelayed(final int step, final boolean sync, long newDelay) {
        if (PodcastDetailsFragment.episodes != null) {
            wasPlaying = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
            MyBass.instance.stop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PodcastDetailsFragment.selectedPosition = PodcastDetailsFragment.selectedPosition + step;
                    if (PodcastDetailsFragment.selectedPosition > PodcastDetailsFragment.episodes.size() - 1) {
                        PodcastDetailsFragment.selectedPosition = 0;
                    } else if (PodcastDetailsFragment.selectedPosition < 0) {
                        PodcastDetailsFragment.selectedPosition = PodcastDetailsFragment.episodes.size() - 1;
                    }
                    RadioTelveniaApplication.currentEpisode = PodcastDetailsFragment.episodes.get(PodcastDetailsFragment.selectedPosition);
                    currentPodcastMediaId = RadioTelveniaApplication.currentEpisode.id;
                    MyBass.instance.setStreamUrl(RadioTelveniaApplication.currentEpisode.mediaUrl);
                    MyBass.instance.playDefault();
                }
            }, newDelay);
        }
    }

    /**
     * The display title takes artistName, the subtitle songTitle and the album podcastName. The
     * channel logo is refreshed from the selected channel, and the song image is loaded from
     * nowPlaying's URL. Album art prefers the song image and falls back to the logo. Duration and
     * media id are added only for podcasts, and the player notification is refreshed after the
     * session.
     */
    private void updateSessionMetadata(String artistName, String songTitle, String podcastName, long position,
                                       long maxTime, long queueNumber) {
        Log.d(TAG, "updateAAmediaSessionMetadata");

        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, artistName)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, songTitle)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, podcastName);

        if (PlayFragment.selectedChannel != null) {
            PlayFragment.channelLogoBitmap = PlayFragment.selectedChannel.getLogo();
        }
        if (PlayFragment.nowPlaying != null) {
            PlayFragment.songBitmap = AppUtils.getBitmapFromUrl(PlayFragment.nowPlaying.imageUrl);
        }

        if (PlayFragment.channelLogoBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.channelLogoBitmap)
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.channelLogoBitmap);
        }
        if (PlayFragment.songBitmap != null || PlayFragment.channelLogoBitmap != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.songBitmap != null ? PlayFragment.songBitmap : PlayFragment.channelLogoBitmap);
        }

        if (PlayFragment.hasPodcastSelected()) {
            if (position == 0) {
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getTrackDurationMs());
            }
            Log.d(TAG, "mCurrentPodcastMediaId 1 " + currentPodcastMediaId);
            if (currentPodcastMediaId != null) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, currentPodcastMediaId);
            }
        }

        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadataBuilder.build()));
        MyBass.instance.updateNotification();
    }

    /**
     * Every BASS state other than stopped or paused is reported as playing, with speed 1; paused
     * and stopped both report paused with speed 0. Skip actions are offered for podcasts or when
     * there is more than one channel, so a single live channel offers only play and pause. A
     * NullPointerException is logged and no state is published.
     */
    private void updatePlaybackState(long position) {

        try {
            Log.d(TAG, "updateAAmediaSessionPlaybackState 1");

            int playbackState;
            final int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());
            if (channelState != BASS.BASS_ACTIVE_STOPPED &&
                    channelState != BASS.BASS_ACTIVE_PAUSED) {
                playbackState = PlaybackState.STATE_PLAYING;
            } else {
                playbackState = PlaybackState.STATE_PAUSED;
            }
            long actions = PlayFragment.hasPodcastSelected() || RadioTelveniaApplication.getRadioResult().getChannels().size() > 1 ? PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    : PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;

            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

            stateBuilder.setActions(actions);
            if (PlaybackState.STATE_PAUSED == playbackState) {
                stateBuilder.setState(PlaybackState.STATE_PAUSED, position, 0);
                Log.d(TAG, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
            } else {
                stateBuilder.setState(PlaybackState.STATE_PLAYING, position, 1);
                Log.d(TAG, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
            }

            // The media id extra lets the browser match the playing entry in its episode list.
            if (currentPodcastMediaId != null) {
                Bundle extras = new Bundle();
                Log.d(TAG, "mCurrentPodcastMediaId 2 " + currentPodcastMediaId);
                extras.putString(MediaConstants.PLAYBACK_STATE_EXTRAS_KEY_MEDIA_ID, currentPodcastMediaId);
                stateBuilder.setExtras(extras);
            }

            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
        } catch (NullPointerException e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void setBufferMode(int mode) {

    }

    @Override
    public void setBuffering(Boolean isBuffering) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setBufferingGraphic");
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                MyBass.endSyncEnabled = MyBass.isActive = true;
            }
        });
    }

    @Override
    public void onFocusPause() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final int channelState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                Log.d(TAG, "play step 0 isActive " + channelState);
                if ((channelState != BASS.BASS_ACTIVE_STOPPED &&
                        channelState != BASS.BASS_ACTIVE_PAUSED) || MyBass.isActive) {
                    Log.d(TAG, "play step 2 stopMusic");
                    if (PlayFragment.hasPodcastSelected()) {
                        Log.d(TAG, "playMusic pauseMusic");
                        MyBass.instance.pausePlayback();
                    } else {
                        Log.d(TAG, "playMusic stopMusic");
                        MyBass.instance.stop();
                    }
                } else {
                    Log.d(TAG, "play step 1 playMusicService");
                    MyBass.isActive = true;
                    MyBass.instance.playDefault();
                }
            }
        });
    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onIdle() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setPlayGraphic");
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                MyBass.endSyncEnabled = MyBass.isActive = false;
            }
        });
    }

    @Override
    public void onPrepared() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setStopGraphic");
                notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                MyBass.endSyncEnabled = MyBass.isActive = false;
            }
        });
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onStop() {

    }

    /**
     * Builds nowPlaying from the current episode. The series name, or the localized podcast string
     * when it is empty, becomes the song title, the episode title becomes the artist, and the
     * episode image becomes the URL. It then pushes a cover update.
     */
    private void setPodcastInfo() {
        String songTitle, artistName;
        songTitle = !RadioTelveniaApplication.currentEpisode.seriesName.equals("") ? RadioTelveniaApplication.currentEpisode.seriesName : getString(R.string.podcast);
        artistName = RadioTelveniaApplication.currentEpisode.title;
        PlayFragment.nowPlaying = Song.Builder.create(songTitle, artistName).setUrl(RadioTelveniaApplication.currentEpisode.imageUrl).build();
        notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
    }

    /**
     * The channels folder is always present; the podcasts folder appears only when the radio
     * result has a podcast item. An empty catalog starts a forced fetch. The response arrives
     * asynchronously, so a podcasts listing requested before then is built from the old, possibly
     * empty, catalog.
     */
    public List<MediaBrowserCompat.MediaItem> buildRootItems() {
        List<MediaBrowserCompat.MediaItem> categories = new ArrayList<>();
        categories.add(buildPlayableItem("radioxdevel_channels_id", getString(R.string.play_channels).toUpperCase(), null));
        if (RadioTelveniaApplication.getRadioResult().getPodcastItem() != null) {
            categories.add(buildPlayableItem("radioxdevel_podcasts_id", getString(R.string.podcast).toUpperCase(), null));
            // if the catalog is empty, try to fetch it from the server
            if (podcastCatalog.size() == 0) {
                fetchPodcastCategories(true);
            }
        }
        return categories;
    }


    public List<MediaBrowserCompat.MediaItem> buildPodcastSeriesItems() {
        // A catalog with one series skips a level and lists that series' categories directly.
        // Those items carry category ids, which onLoadChildren already handles.
        if (podcastCatalog.size() == 1) {
            String seriesName = (String) podcastCatalog.keySet().toArray()[0];
            return buildPodcastCategoryItems(seriesName);
        }
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        try {
            // One folder per series in sorted order, with artwork from the first episode of its
            // first category. For series "A" and "B" the ids are "podcast_series_id~A" and
            // "podcast_series_id~B".
            for (String seriesName : podcastCatalog.keySet()) {
                Log.d(TAG, "key: " + seriesName + "; " + "Value: " + podcastCatalog.get(seriesName));
                TreeMap<String, ArrayList<PodcastCategory>> podcastSeriesItem = podcastCatalog.get(seriesName);
                String categoryName = (String) podcastSeriesItem.keySet().toArray()[0];
                String imgUrl = podcastSeriesItem.get(categoryName).get(0).imageUrl;
                Uri uri = Uri.parse(imgUrl);
                String mediaId = "podcast_series_id" + "~" + seriesName;
                items.add(buildPlayableItem(mediaId, seriesName, uri));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return items;
    }

    /**
     * An unknown series name leaves podcastSeriesItem null; the NullPointerException in the loop
     * is caught and an empty list is returned.
     */
    public List<MediaBrowserCompat.MediaItem> buildPodcastCategoryItems(String seriesName) {
        List<MediaBrowserCompat.MediaItem> categoryItems = new ArrayList<>();
        TreeMap<String, ArrayList<PodcastCategory>> podcastSeriesItem = podcastCatalog.get(seriesName);
        try {
            for (String categoryName : podcastSeriesItem.keySet()) {
                String imgUrl = podcastSeriesItem.get(categoryName).get(0).imageUrl;
                Uri uri = Uri.parse(imgUrl);
                String mediaId = "podcast_category_id" + "~" + seriesName + "~" + categoryName;
                categoryItems.add(buildPlayableItem(mediaId, categoryName, uri));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return categoryItems;
    }

    /**
     * Items come from the filtered episode list, so position i matches the index used for
     * playback. The subtitle falls back from artist to album, the image from imageUrl to
     * fallbackImageUrl, and each media id is the episode's own id.
     */
    public List<MediaBrowserCompat.MediaItem> buildPodcastEpisodeItems(String seriesName, String categoryName) {
        List<MediaBrowserCompat.MediaItem> episodeItems = new ArrayList<>();
        TreeMap<String, ArrayList<PodcastCategory>> categories = podcastCatalog.get(seriesName);
        try {
            ArrayList<PodcastCategory> episodes = filterVideos(categories.get(categoryName));
            for (int i = 0; i < episodes.size(); i++) {
                PodcastCategory episode = episodes.get(i);
                String titleMediaId = episode.id;
                String title = episode.title;
                String subtitle = !episode.artist.equals("") ? episode.artist : episode.album;
                String imgUrl = !episode.imageUrl.equals("") ? episode.imageUrl : episode.fallbackImageUrl;
                Uri uri = Uri.parse(imgUrl);
                episodeItems.add(buildPodcastItem(titleMediaId, title, subtitle, uri));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return episodeItems;
    }

    /**
     * Requests the catalog when it is empty, when forced, on the first call, or when the last
     * request is older than an hour (3,600,000 ms of uptime). lastFetchTime is set before the
     * request, whatever its outcome. A parse failure keeps the previous catalog, and a successful
     * parse replaces it.
     */
    private void fetchPodcastCategories(final Boolean forceFetch) {
        Response.Listener<JSONObject> onPodcastCategoriesFetched = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    podcastCatalog = PodcastCategory.parseCatalog(response);
                } catch (JSONException | IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg;
                try {
                    errorMsg = getString(R.string.connection_error_msg) + error.toString();
                    Log.d(TAG, errorMsg);
                } catch (NullPointerException | IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        long currentMillis = SystemClock.uptimeMillis();
        if (podcastCatalog.isEmpty() || forceFetch || lastFetchTime == null || currentMillis > (lastFetchTime + (3600 * 1000))) {
            lastFetchTime = currentMillis;
            FeedItem mainChannel = RadioTelveniaApplication.getRadioResult().getPodcastItem();
            if (mainChannel != null && mainChannel.url != null) {
                Log.d(TAG, "volleyGetMainPodcastCategories GetUrl " + mainChannel.url);
                RadioTelveniaApplication.requestJson(mainChannel.url, onPodcastCategoriesFetched, errorListener);
            }
        }
    }

    /**
     * Without forcing, a request is made only when the title or artist differs from the current
     * song.
     */
    private void fetchSongInfo(final String title, final String artist) {
        fetchSongInfoIfChanged(title, artist, false);
    }

    /**
     * Requests song info only when forced, when no song is known, or when title or artist differs
     * from nowPlaying. Identical tags read on repeated onPlaying calls therefore cause no request.
     * The URL includes the selected channel's id. A request error clears nowPlaying, so the next
     * call fetches again.
     */
    private void fetchSongInfoIfChanged(final String title, final String artist, final boolean forceFetch) {
        Response.Listener<JSONObject> onSongInfoFetched = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());
                applySongInfo(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMsg;
                try {
                    errorMsg = getString(R.string.connection_error_msg) + " " + error.toString();
                    Log.d(TAG, errorMsg);
                    PlayFragment.nowPlaying = null;
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        if (forceFetch
                || PlayFragment.nowPlaying == null
                || !title.equals(PlayFragment.nowPlaying.title)
                || !artist.equals(PlayFragment.nowPlaying.artist)) {
            String url = UrlBuilder.buildSongInfoUrl(title, artist, PlayFragment.selectedChannel.channelId);
            Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, onSongInfoFetched, errorListener);
        } else {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
        }
    }

    /**
     * Parses the response into nowPlaying, passing whether the channel has a podcast id. A failed
     * parse clears nowPlaying. The cover update in finally runs in both cases.
     */
    private void applySongInfo(final JSONObject response) {
        try {
            PlayFragment.nowPlaying = Song.fromJson(response, !PlayFragment.selectedChannel.podcastId.equals(""));
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.toString());
            PlayFragment.nowPlaying = null;
        } finally {
            notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
        }
    }
}
