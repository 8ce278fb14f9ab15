/*
 * Drives MyAndroidAutoMusicService the way a car host would and checks what it plays. Each test
 * first calls connect(), which resolves the service through the media browser intent, creates and
 * binds it, and uses reflection to take the session's implementation object and the callback the
 * service registered on it; until then service, session and controls are null. Browsing goes
 * through onLoadChildren into a ReadableResult. Playback commands go to controls, and their effect
 * is read back from BASS's current stream and the session's metadata and playback state.
 * Asynchronous results are polled with await().
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.ReadableResult;

import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ui.PlayFragment;
import host.AppRunner;
import host.StartApp;
import host.Station;

/** The car's view of the app: MyAndroidAutoMusicService browsed and driven as an Android Auto host does. */
@RunWith(AppRunner.class)
public class MyAndroidAutoMusicServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MyAndroidAutoMusicService service;
    /**
     * MediaSessionCompat's internal mImpl object; read() takes the session's metadata and playback
     * state from it.
     */
    private Object session;
    /**
     * The callback the service set on its session; calling its methods stands for the transport
     * commands a car sends.
     */
    private MediaSessionCompat.Callback controls;

    @Test
    public void browsesChannelsAndPodcastsBySeriesCategoryAndEpisode() throws Exception {
        // the manifest tells the car the app is a media app
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // The car meta-data entry names an XML resource. The loop advances to the first "uses"
        // start tag and asserts on each step that the document has not ended, so a resource
        // without one fails instead of looping forever.
        XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt("com.google.android.gms.car.application"));
        while (xml.next() != XmlResourceParser.START_TAG || !xml.getName().equals("uses")) assertTrue(xml.getEventType() != XmlResourceParser.END_DOCUMENT);
        assertEquals("media", xml.getAttributeValue(null, "name"));
        connect();
        // The root is asked for as the Android Auto projection package with uid 1000 and no hints.
        assertEquals("radioxdevel_root_502", service.onGetRoot("com.google.android.projection.gearhead", 1000, null).getRootId());
        // items() also asserts that every child carries the given flag, so both root entries must
        // be browsable.
        assertEquals("[radioxdevel_channels_id CHANNELS, radioxdevel_podcasts_id PODCAST]", items("radioxdevel_root_502", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        assertEquals("[0 Stand-in One, 1 Stand-in Two]", items("radioxdevel_channels_id", MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        // children() asserts that a result was sent during the call, so the podcast node answers
        // even while the catalogue is loading; the test polls until that answer has entries.
        await("the podcast catalogue", () -> !children("radioxdevel_podcasts_id").isEmpty());
        // Ids nest with "~": a series id adds the series name, a category id adds series and
        // category, and an episode id adds its position as well, 0 or 1 for the two Highlights
        // episodes.
        assertEquals("[podcast_series_id~Morning Show Morning Show, podcast_series_id~Music Talk Music Talk]",
                items("radioxdevel_podcasts_id", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        assertEquals("[podcast_category_id~Morning Show~Highlights Highlights, podcast_category_id~Morning Show~Interviews Interviews]",
                items("podcast_series_id~Morning Show", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        // the video of the category is left out
        assertEquals("[podcast_id~Morning Show~Highlights~0 Best of the week, podcast_id~Morning Show~Highlights~1 Listener requests]",
                items("podcast_category_id~Morning Show~Highlights", MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        // an id with a part missing answers an empty list; an unknown one answers nothing
        assertEquals(new ArrayList<>(), children("podcast_category_id~Morning Show"));
        ReadableResult<List<MediaBrowserCompat.MediaItem>> unknown = new ReadableResult<>();
        service.onLoadChildren("something_else", unknown);
        assertFalse(unknown.sent);

        // Plays position 1 of Highlights; the wait holds until BASS plays that file and the
        // display shows the episode title over the series name.
        controls.onPlayFromMediaId("podcast_id~Morning Show~Highlights~1", null);
        await("the episode plays", () -> playing("media/episode2.mp3") && shown().equals("Listener requests / Morning Show"));
        assertEquals("podcast_id~Morning Show~Highlights~1", metadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        // Taken before the skip, so the wait below can tell the next episode's stream from this
        // one.
        int first = MyBass.getStreamHandle();
        controls.onSkipToNext();
        // the episodes are short: the first stream opened after the skip must be the next one, not the same again
        await("a new stream", () -> MyBass.getStreamHandle() != first && MyBass.getStreamHandle() != 0);
        // Position 1 is the last of the two in Highlights, so next wraps to position 0, whose file
        // is media/episode1.mp3.
        assertTrue(address().contains("media/episode1.mp3"));
        await("next episode, wrapping round", () -> playing("media/episode1.mp3") && shown().equals("Best of the week / Morning Show"));
        assertEquals("podcast_id~Morning Show~Highlights~0", metadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        // paused and played on twice (each pause right after the start), the episode goes on where it was and still ends once
        int ends = podcastEnds(), handle = MyBass.getStreamHandle();
        for (int i = 0; i < 2; i++) {
            controls.onPause();
            // Polling the saved handle means pause and play must act on the open stream; a newly
            // opened stream would never show this handle as paused.
            await("paused", () -> BASS.BASS_ChannelIsActive(handle) == BASS.BASS_ACTIVE_PAUSED);
            controls.onPlay();
            await("played on", () -> BASS.BASS_ChannelIsActive(handle) == BASS.BASS_ACTIVE_PLAYING);
        }
        await("its end", () -> MyBass.getStreamHandle() != handle);
        // The idle gives the end event time to be logged; exactly one more end is expected, so
        // neither pause may log one.
        StartApp.idle(500);
        assertEquals(ends + 1, podcastEnds());
    }

    @Test
    public void playsAChannelFromItsIdWithTheStreamTitleAndCoverAndStepsChannels() throws Exception {
        connect();
        // Each line is a title the stream can announce, written with " - " where shown() puts " /
        // ".
        List<String> playlist = Files.readAllLines(Paths.get("stubs/data/stream/radio1.txt"));
        controls.onPlayFromMediaId("0", null);
        await("playing", () -> playing("stream/radio1") && state() == PlaybackStateCompat.STATE_PLAYING);
        await("the stream's title", () -> playlist.contains(shown().replace(" / ", " - ")));
        // The album art must be the bitmap PlayFragment holds for the current song, while the
        // plain art key holds a different bitmap.
        Bitmap cover = metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        assertNotNull(PlayFragment.songBitmap);
        assertTrue(PlayFragment.songBitmap.sameAs(cover));
        assertFalse(cover.sameAs(metadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART)));
        assertEquals("Stand-in One", metadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

        controls.onSkipToNext();
        await("next channel", () -> playing("stream/radio2") && "Stand-in Two".equals(metadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM)));
        StartApp.idle(1600);
        // With two channels, next from the second wraps to the first, and previous from the first
        // goes back to the second.
        controls.onSkipToNext();
        await("round to the first", () -> playing("stream/radio1"));
        StartApp.idle(1600);
        controls.onSkipToPrevious();
        await("previous channel", () -> playing("stream/radio2"));
        controls.onPause();
        // playing("") holds for any playing stream, since every address contains the empty string,
        // so this checks that nothing plays and the session reports paused.
        await("stopped", () -> !playing("") && state() == PlaybackStateCompat.STATE_PAUSED);
        controls.onPlay();
        await("plays again", () -> playing("stream/radio2") && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void searchFindsAChannelByNameThenAnEpisodeElseTheCurrentChannel() throws Exception {
        connect();
        children("radioxdevel_root_502");
        // The episode search below runs only once the podcast node has entries.
        await("the podcast catalogue", () -> !children("radioxdevel_podcasts_id").isEmpty());
        controls.onPlayFromSearch("stand-in two", new Bundle());
        await("the channel", () -> playing("stream/radio2"));
        // A query matching no channel name falls through to episode titles; this one is part of a
        // Morning Show episode title.
        controls.onPlayFromSearch("Juno Farrell", new Bundle());
        await("the episode", () -> playing("media/episode1.mp3") && shown().equals("Interview with Juno Farrell / Morning Show"));
        // With no match the service plays the current channel, still the one the first search
        // chose, not the episode.
        controls.onPlayFromSearch("no such thing", new Bundle());
        await("the current channel", () -> playing("stream/radio2"));
    }

    @Test
    @Station("basic")
    public void withoutPodcastsTheRootListsChannelsAndIdsThatNameNothingPlayNothing() throws Exception {
        // car mode: from Android R the service's bind decides, below it the UI mode
        assertFalse(MyAndroidAutoMusicService.isCarMode(app));
        connect();
        assertTrue(MyAndroidAutoMusicService.isCarMode(app));
        // SDK_INT is lowered to Q to take the pre-R path, which reads the UI mode; finally sets
        // VANILLA_ICE_CREAM again for the rest of the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            assertFalse(MyAndroidAutoMusicService.isCarMode(app));
            shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
            assertTrue(MyAndroidAutoMusicService.isCarMode(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }

        assertEquals("[radioxdevel_channels_id CHANNELS]", items("radioxdevel_root_502", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        // Neither id plays: the root shows no podcasts for the episode id to name, and "radio1" is
        // not a channel position such as "0".
        controls.onPlayFromMediaId("podcast_id~Morning Show~Highlights~0", null);
        controls.onPlayFromMediaId("radio1", null);
        // The idle leaves time for any playback these ids might start before checking that none
        // did.
        StartApp.idle(1500);
        assertFalse(playing(""));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    // ------------------------------------------------------------------ helpers

    /** Binds the service as the car host does and waits until it has picked the first channel. */
    private void connect() throws Exception {
        // The intent names the media browser interface and this package, so the first resolved
        // service must be this class, exported so a host can reach it.
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, 0);
        assertEquals(MyAndroidAutoMusicService.class.getName(), found.get(0).serviceInfo.name);
        assertTrue(found.get(0).serviceInfo.exported);
        service = Robolectric.buildService(MyAndroidAutoMusicService.class, bind).create().get();
        assertNotNull(service.onBind(bind));
        Field field = MyAndroidAutoMusicService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        // The system links a car's controller to the session; under Robolectric the test reads and drives
        // the session's own implementation.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        session = impl.get(field.get(service));
        // getCallback is declared on the nested MediaSessionImpl interface and returns the
        // callback registered on the session.
        Method getCallback = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImpl").getMethod("getCallback");
        getCallback.setAccessible(true);
        controls = (MediaSessionCompat.Callback) getCallback.invoke(session);
        // Metadata must be set too, so helpers that read it do not see null.
        await("connected", () -> PlayFragment.selectedChannel != null && metadata() != null);
    }

    /**
     * Returns the items the service sent for a parent, failing the test if no result was sent
     * during the call.
     */
    private List<MediaBrowserCompat.MediaItem> children(String parent) {
        ReadableResult<List<MediaBrowserCompat.MediaItem>> result = new ReadableResult<>();
        service.onLoadChildren(parent, result);
        assertTrue(result.sent);
        return result.items;
    }

    /** "id title" of each child, all of the given kind. */
    private String items(String parent, int flag) {
        List<String> out = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : children(parent)) {
            assertEquals(flag, item.getFlags());
            out.add(item.getMediaId() + " " + item.getDescription().getTitle());
        }
        return out.toString();
    }

    private MediaMetadataCompat metadata() {
        // Works only while the session implementation is the API 21 class, whose private mMetadata
        // field is read.
        return (MediaMetadataCompat) read("mMetadata");
    }

    private Object read(String name) {
        try {
            Field field = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21").getDeclaredField(name);
            field.setAccessible(true);
            return field.get(session);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError carrying the cause, so a field the
            // library lacks fails the test.
            throw new AssertionError(e);
        }
    }

    /** "display title / display subtitle" of the session's metadata. */
    private String shown() {
        MediaMetadataCompat m = metadata();
        return m.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) + " / " + m.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
    }

    private int state() {
        PlaybackStateCompat state = (PlaybackStateCompat) read("mPlaybackState");
        // -1 stands for no playback state set yet; no PlaybackStateCompat state constant equals
        // it.
        return state == null ? -1 : state.getState();
    }

    /** BASS plays a stream whose address has this in it. */
    private boolean playing(String address) {
        // Checks the stream MyBass holds now, so a stopped stream or a handle of 0 gives false.
        return BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING && address().contains(address);
    }

    /** The address of MyBass's stream. */
    private String address() {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // Empty when BASS has no info for the handle, for example after the stream is freed.
        return BASS.BASS_ChannelGetInfo(MyBass.getStreamHandle(), info) ? info.filename : "";
    }

    /** How many episode ends the app has reported to analytics. */
    private static int podcastEnds() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Each log line under that tag starting with this event name counts as one episode
            // end.
            if (item.msg.startsWith("logEvent PODCAST_end")) count++;
        }
        return count;
    }

    /** Idles until the condition holds, running the player service the app starts as Android would. */
    private void await(String what, BooleanSupplier condition) {
        // Fails with the description if the condition is still false after 20 seconds.
        assertTrue(what, StartApp.waitUntil(20_000, condition));
    }
}
