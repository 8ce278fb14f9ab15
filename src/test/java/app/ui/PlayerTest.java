/*
 * Robolectric tests of the radio player on the main screen, covering playback, stream titles,
 * channel steps, favourites, notification buttons, media session callbacks and keys. On the
 * "player" station they also cover a channel that cannot open, a stalling channel and a dropping
 * channel. start() writes the autoplay preference, launches MainActivity, selects the radio tab
 * and keeps the PlayFragment. The helpers then read its views, the BASS channel handle from
 * PlayFragment.getBassChannel, the static PlayFragment.nowPlaying song, and notification 502.
 * Every wait polls through StartApp.waitUntil for up to 20 s, so each check is on what the player
 * reaches, not on fixed delays. Tests that hold onto one Song set the stubs.stream.titleSeconds
 * property to 600, and an @After step clears it again.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationIntentService;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppRunner;
import host.StartApp;
import host.Station;
import model.FeedItem;
import model.Song;

/** The radio player on the main screen, against the stand-in backend's ICY streams through the BASS stand-in. */
@RunWith(AppRunner.class)
public class PlayerTest {

    /**
     * The Robolectric application is used for preferences, system services and the records of
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are set by start(); every helper that reads a view goes through player or main.
     */
    private MainActivity main;
    private PlayFragment player;

    @After
    public void restoreTitlePeriod() {
        // System properties persist for the whole JVM, so without this the 600 set by two tests
        // would carry over into the tests after them.
        System.clearProperty("stubs.stream.titleSeconds");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void autoplaysThenStopsAndPlaysFromTheRadioTabWithTheMeterMoving() {
        // With autoplay true, playback must begin with no tap, and the play button then reads
        // "Stop".
        start(true);
        await("autoplay", this::playing);
        assertEquals("Stop", shown(R.id.play_play_button));
        // meter() reads the left level bar; a positive value shows that levels are being fed while
        // the stream plays.
        await("the meter moves", () -> meter() > 0);
        click(R.id.play_play_button);
        await("stopped", () -> !playing() && shown(R.id.play_play_button).equals("Play"));
        // After the stop, the level bar must fall back to exactly 0.
        await("the meter rests", () -> meter() == 0);
        click(R.id.play_play_button);
        await("plays again", () -> playing() && shown(R.id.play_play_button).equals("Stop"));
    }

    @Test
    public void showsTheStreamTitleWithItsSongInfoAndFollowsItsChanges() throws Exception {
        start(true);
        // The path is relative to the working directory; every "Artist - Title" the player shows
        // must be one of this file's lines.
        List<String> playlist = Files.readAllLines(Paths.get("stubs/data/stream/radio1.txt"));
        await("a title from the stream", () -> playlist.contains(song()));
        await("the toolbar shows it", () -> title().equals(PlayFragment.nowPlaying.title));
        // This waits for the looked-up song info: a non-empty album, a loaded cover, player text
        // equal to nowPlaying's artist and title, and a notification that matches.
        await("its song info and cover, in the notification too", () -> !PlayFragment.nowPlaying.album.isEmpty() && PlayFragment.songBitmap != null
                && song().equals(PlayFragment.nowPlaying.artist + " - " + PlayFragment.nowPlaying.title) && notified().equals(song()));
        // The loaded cover also appears as the notification's large icon.
        assertNotNull(notification().getLargeIcon());
        String first = song();
        // Under the default title period the stream moves on, so this waits for another playlist
        // line different from the first.
        await("the next title", () -> playlist.contains(song()) && !song().equals(first));
        await("the notification and the toolbar follow", () -> notified().equals(song()) && title().equals(PlayFragment.nowPlaying.title));
    }

    @Test
    public void stepsChannelsAndPicksOne() {
        start(true);
        await("autoplay", this::playing);
        click(R.id.play_next_button);
        // playing("radio2") matches the BASS channel's filename, and currentTitle is the channel
        // name that the player shows.
        await("next channel", () -> playing("radio2") && PlayFragment.currentTitle.equals("Stand-in Two"));
        // Each channel step in these tests is separated by 1.6 s of looper time before the
        // opposite step.
        StartApp.idle(1600);
        click(R.id.play_previous_button);
        await("previous channel", () -> playing("radio1") && PlayFragment.currentTitle.equals("Stand-in One"));
        // pick opens the channel list dialog and clicks the row whose index matches this title in
        // getChannels().
        pick("Stand-in Two");
        await("picked channel", () -> playing("radio2"));
    }

    @Test
    public void favouriteHeartAddsAndRemovesThePlayingSong() {
        // A 600 value is set before launch so that the song read below stays the one playing
        // during the test.
        System.setProperty("stubs.stream.titleSeconds", "600");
        start(true);
        await("a song", () -> PlayFragment.nowPlaying != null);
        Song song = PlayFragment.nowPlaying;
        click(R.id.play_favorite_button);
        assertTrue(song.isFavorite());
        // Favourites are stored as one string under sp_key_favorite_songs in the default
        // preferences, so a contains check on the title is enough.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.sp_key_favorite_songs), "").contains(song.title));
        main.selectTabIndex(MainActivity.TAB_USER);
        // The user tab builds its tabs after it is selected, so this waits for more than one tab
        // before selecting tab 1, the favourites list.
        await("the user tab", () -> main.findViewById(R.id.user_tab_layout) != null && ((TabLayout) main.findViewById(R.id.user_tab_layout)).getTabCount() > 1);
        ((TabLayout) main.findViewById(R.id.user_tab_layout)).getTabAt(1).select();
        await("listed", () -> favourites(song.title));
        // PageScreens.tab waits until getCurrentTab reports the radio tab again before the heart
        // is clicked.
        PageScreens.tab(main, MainActivity.TAB_RADIO);
        click(R.id.play_favorite_button);
        assertFalse(song.isFavorite());
        PageScreens.tab(main, MainActivity.TAB_USER);
        await("no longer listed", () -> !favourites(song.title));
    }

    @Test
    public void notificationActionsDriveThePlayerAndItsTapBringsTheMainScreenBack() throws Exception {
        System.setProperty("stubs.stream.titleSeconds", "600");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting from 5 makes the notification buttons measurable: SILENCE must give 0, and the
        // following VOLUME UP must restore 5 rather than step to 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start(true);
        // The actions are read only after notification 502 shows the current song, so send() finds
        // the buttons of that song.
        await("a song", () -> PlayFragment.nowPlaying != null && notified().equals(song()));
        Song song = PlayFragment.nowPlaying;
        send("ADD");
        assertTrue(song.isFavorite());
        send("REMOVE");
        assertFalse(song.isFavorite());
        send("STOP");
        // The stop and play buttons trade places: once stopped, the actions list "PLAY", and once
        // playing again, they list "STOP".
        await("stopped", () -> !playing() && actions().contains("PLAY"));
        send("PLAY");
        await("plays again", () -> playing() && actions().contains("STOP"));
        send("SILENCE");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        send("VOLUME UP");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        send("NEXT");
        await("next channel", () -> playing("radio2"));
        StartApp.idle(1600);
        send("PREV");
        await("previous channel", () -> playing("radio1"));

        // Robolectric only records the start, so the activity is then built by hand from the
        // recorded intent.
        notification().contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(NotificationPlayerActivity.class, tap).setup().get();
        // The notification activity is expected to start MainActivity with REORDER_TO_FRONT and to
        // finish itself.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaSessionAndMediaKeysToggleAndStep() throws Exception {
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // The television UI mode is set before start(), so the main screen is created in that
        // mode.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        start(true);
        await("autoplay", this::playing);
        // The system hands transport controls to the session's callback; Robolectric has no such link.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        // MediaSessionImpl is a nested type of MediaSessionCompat; its getCallback, called on the
        // session's mImpl, returns the callback that the app registered.
        Method getCallback = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImpl").getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback session = (MediaSessionCompat.Callback) getCallback.invoke(impl.get(MainActivity.mediaSession));
        session.onPause();
        // A pause must both stop the channel and clear MyBass.isActive.
        await("paused", () -> !playing() && !MyBass.isActive);
        session.onPlay();
        await("plays", this::playing);
        session.onSkipToNext();
        await("next channel", () -> playing("radio2"));
        StartApp.idle(1600);
        session.onSkipToPrevious();
        await("previous channel", () -> playing("radio1"));
        StartApp.idle(1600);
        // Key 3 and media rewind are passed straight to onKeyDown; they must step to the next and
        // previous channel.
        main.onKeyDown(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        await("key 3: next channel", () -> playing("radio2"));
        StartApp.idle(1600);
        main.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        await("rewind: previous channel", () -> playing("radio1"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // volume up is left to Android, which takes its one step (by hand here: Robolectric has no volume keys)
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // ------------------------------------------------------------------ error paths (player.json)

    @Test
    @Station("player")
    public void withoutAutoplayNothingPlaysAndAStreamThatCannotOpenShowsWhyAndStops() {
        start(false);
        StartApp.idle(1000);
        // With autoplay off, the app starts no service at launch.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("Play", shown(R.id.play_play_button));
        pick("Off Air");
        // The expected dialog text is the can't-play message and the offline message joined by a
        // blank line.
        String message = app.getString(R.string.cant_play_error_msg) + "\n\n" + app.getString(R.string.radio_offline_msg);
        await("the message", () -> shows(main.getWindow().getDecorView(), message));
        // After the failure, the button returns to "Play" and MyBass.serviceStarted is false.
        await("stopped", () -> shown(R.id.play_play_button).equals("Play") && !MyBass.serviceStarted);
        assertFalse(playing());
    }

    @Test
    @Station("player")
    public void aStalledStreamBuffersThenReopens() {
        start(false);
        pick("Stalling");
        await("plays", this::playing);
        // The BASS handle is kept so that a reopen can be told apart by a new handle.
        int first = PlayFragment.getBassChannel();
        // While buffering, the progress bar shows and the channel is not playing, but the button
        // still reads "Stop".
        await("buffering", () -> main.findViewById(R.id.play_buffering_progress).getVisibility() == View.VISIBLE && !playing());
        assertEquals("Stop", shown(R.id.play_play_button));
        await("reopened", () -> playing() && PlayFragment.getBassChannel() != first);
    }

    @Test
    @Station("player")
    public void aDroppedStreamReconnectsAndStopsWhenTheNetworkStaysAway() {
        start(false);
        pick("Dropping");
        await("plays", this::playing);
        int first = PlayFragment.getBassChannel();
        // A reconnect after the drop opens a new channel, so the handle changes.
        await("reconnected", () -> playing() && PlayFragment.getBassChannel() != first);
        int second = PlayFragment.getBassChannel();
        // Clearing the active network info leaves the device with no network for the rest of the
        // test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        await("ended", () -> !playing());
        StartApp.idle(1000);
        // One second after the channel ends, the player still reads "Stop", so it is still waiting
        // for the stream to come back.
        assertEquals("Stop", shown(R.id.play_play_button));
        // Advancing the main looper by 95 s is enough for the player to give up: "Play" is shown,
        // no new handle has replaced the second one, and MyBass is inactive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        StartApp.idle(500);
        assertEquals("Play", shown(R.id.play_play_button));
        assertEquals(second, PlayFragment.getBassChannel());
        assertFalse(MyBass.isActive);
    }

    // ------------------------------------------------------------------ helpers

    private void start(boolean autoplay) {
        // commit() writes synchronously, so the activity reads the chosen autoplay value when it
        // launches.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.sp_key_settings_autoplay), autoplay).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = (MainActivity) StartApp.launchMain();
        // The radio tab is selected and idled, so its fragment exists before it is cast to
        // PlayFragment.
        main.selectTabIndex(MainActivity.TAB_RADIO);
        StartApp.idle(200);
        player = (PlayFragment) main.getFragmentAt(MainActivity.TAB_RADIO);
    }

    /** Idles until the condition holds. */
    private void await(String what, BooleanSupplier condition) {
        // The label names the awaited condition in the failure message when 20 s pass without it
        // holding.
        assertTrue(what, StartApp.waitUntil(20_000, condition));
    }

    private boolean playing() {
        // This is false for a paused, stopped or stalled channel, and for a handle that no longer
        // plays.
        return BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) == BASS.BASS_ACTIVE_PLAYING;
    }

    /** Playing the backend stream of that name. */
    private boolean playing(String stream) {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // BASS_ChannelGetInfo fills info for the current handle; its filename is the stream
        // address that is opened, matched against "stream/<name>".
        return playing() && BASS.BASS_ChannelGetInfo(PlayFragment.getBassChannel(), info) && info.filename.contains("stream/" + stream);
    }

    private String shown(int id) {
        // Ids are looked up in the radio fragment's view only, so a view from another tab cannot
        // match.
        return ((TextView) player.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.getView().findViewById(id).performClick();
        // The 200 ms idle lets the click's posted work run before the next check.
        StartApp.idle(200);
    }

    /** "Artist - Title" as the player shows it. */
    private String song() {
        return shown(R.id.play_artist_text) + " - " + shown(R.id.play_title_text);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
    }

    /** Whether the favourites tab lists this title. */
    private boolean favourites(String title) {
        Fragment list = main.getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);
        // The favourites fragment may not exist yet or may have no view, and both count as not
        // listed.
        return list != null && list.getView() != null && shows(list.getView(), title);
    }

    /** Whether a shown text view under the view has this text (the pager does not scroll under Robolectric). */
    private static boolean shows(View view, String text) {
        // The text must match exactly, with no trimming; a matching view that is not shown counts
        // as not found.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.isShown();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private int meter() {
        // The left level bar's progress stands for the meter in these checks.
        return ((ProgressBar) main.findViewById(R.id.db_level_progress_bar_left)).getProgress();
    }

    /** Chooses a channel in the channel picker. */
    private void pick(String channel) {
        click(R.id.play_channels_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<FeedItem> channels = RadioTelveniaApplication.getRadioResult().getChannels();
        int index = 0;
        while (!channels.get(index).title.equals(channel)) index++;
        // The list row at that index is clicked as a tap would click it, and the dialog then
        // selects that channel.
        dialog.getListView().performItemClick(null, index, index);
        StartApp.idle(200);
    }

    private Notification notification() {
        // The player's notification is id 502, the one the schedule reminder (id 1) does not use.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(502);
    }

    /** "Artist - Title" as the notification shows it. */
    private String notified() {
        Notification n = notification();
        // With no notification yet, this returns "", so comparisons fail and the waits keep
        // polling; EXTRA_TEXT comes first and EXTRA_TITLE second.
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " - " + n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    private String actions() {
        StringBuilder titles = new StringBuilder();
        // The button labels are joined with a comma after each label, so contains checks can match
        // one label.
        for (Notification.Action action : notification().actions) titles.append(action.title).append(',');
        return titles.toString();
    }

    /** Presses a notification button: its PendingIntent starts NotificationIntentService. */
    private void send(String action) throws Exception {
        for (Notification.Action a : notification().actions) {
            if (a.title.toString().equals(action)) {
                a.actionIntent.send();
                StartApp.idle(300);
                return;
            }
        }
        // The error lists the labels that exist, in case the notification offers no button with
        // this title.
        throw new AssertionError("no " + action + " in " + actions());
    }
}
