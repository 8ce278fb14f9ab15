/*
 * Runs the main screen against stubbed station configs. It checks the tabs, theme colours, overlay
 * screens, banners, back handling, volume keys and media session. The stub is picked by the
 * stubs.station system property, and fetchConfig() switches it and reruns the application's config
 * request, so one test can walk through several stations. Static state, such as the application's
 * initStatus and MainActivity's instance and media session, is read and set directly.
 * drainStartedActivities() empties the started-activity queue before a test looks for an intent of
 * its own.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gartetro.iab.ConsentManager;
import com.google.android.material.tabs.TabLayout;
import com.telvenia.globusnetworkitalia.R;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.adapters.FrequenceAdapter;
import app.ui.FrequenciesFragment;
import app.ui.InfoFragment;
import app.ui.PlayFragment;
import app.ui.SettingsFragment;
import app.ui.WebFragment;
import host.AppRunner;
import host.StartApp;
import host.Station;
import model.FrequencyItem;

@RunWith(AppRunner.class)
public class MainActivityTest {

    /**
     * Expected tab strings use the "Page:icon" form built by assertTabs. FULL is the full
     * station's five tabs in order.
     */
    private static final String PLAY = "Play:ic_play_circle_outline_white_24dp", USER = "User:ic_account_circle_white_24dp",
            MENU = "MenuWrapper:ic_ms_menu", MEDIA = "MediaWrapper:ic_photo_filter",
            FULL = MENU + " " + MEDIA + " " + PLAY + " ChartWrapper:ic_chart_24dp " + USER;

    @Test
    public void theMainScreenShowsTheTabsOfEachStation() {
        prepare();
        // The tabs depend on the station config, so the screen is built only once initStatus
        // reaches DONE.
        assertTrue(StartApp.waitUntil(20_000, () -> RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.DONE));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertTabs(main, "full", 0, FULL);
        // applyTheme: the status bar is the toolbar colour (#1A237E) shaded by 0.8, the light highlight
        // is lighter than the highlight colour (#3F51B5) on every channel, and not white.
        assertEquals(Color.rgb(21, 28, 101), main.getWindow().getStatusBarColor());
        int highlight = Color.parseColor("#3F51B5"), light = MainActivity.lightHighlightColor;
        assertEquals(0xFF, Color.alpha(light));
        // Shifts of 0, 8 and 16 pick the blue, green and red channels in turn.
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = light >> shift & 0xFF;
            assertTrue(channel > (highlight >> shift & 0xFF) && channel < 0xFF);
        }
        // Each smaller station config: its tabs, their icons and pages, and the start tab (the menu
        // with a tab layout, types 1 2 3 5, else the radio). A lone menu section (menu1) gives its icon.
        String menu = MENU + " " + PLAY + " " + USER;
        // Each row holds the station name, the start tab index counted from the left, and the
        // expected tabs. For example, layout4's 2 is its Play tab, which comes after the menu and
        // media tabs.
        String[][] stations = {{"basic", "0", PLAY + " " + USER}, {"layout0", "1", menu}, {"layout1", "0", menu},
                {"layout2", "0", menu}, {"layout3", "0", menu}, {"layout4", "2", MENU + " " + MEDIA + " " + PLAY + " " + USER},
                {"layout5", "0", menu}, {"menu1", "1", "MenuWrapper:ic_ms_calendar " + PLAY + " " + USER},
                {"layout6", "0", PLAY + " LastSongs:ic_ms_timer PlanningWrapper:ic_ms_calendar Favorite:ic_ms_heart"
                + " Contact:ic_account_circle_white_24dp"}};
        for (String[] station : stations) {
            // The screen before goes away as when a new start replaces it (not destroyed: that ends the process).
            screen.pause().stop();
            screen.get().getWindowManager().removeViewImmediate(screen.get().getWindow().getDecorView());
            // The status is checked before the new screen is built, since a failed fetch would
            // leave the previous station's config in place.
            assertEquals(RadioTelveniaApplication.InitStatus.DONE, fetchConfig(station[0]));
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            assertTabs(screen.get(), station[0], Integer.parseInt(station[1]), station[2]);
        }
    }

    @Test
    @Station("down")
    public void backendDownShowsTheRetryDialogAndRetryOpensTheMainScreen() {
        prepare();
        List<Activity> screens = StartApp.launch(10_000);
        // With the backend down, only the splash screen starts, and it shows the check-connection
        // dialog.
        assertEquals(1, screens.size());
        AlertDialog dialog = latestDialog();
        assertEquals(text(R.string.splash_dialog_check_connection_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The stub is switched to a working station before Retry is pressed, so the retried
        // request succeeds.
        System.setProperty("stubs.station", "full");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        // The intent is captured inside the wait, because getNextStartedActivity removes it from
        // the queue.
        assertTrue(StartApp.waitUntil(20_000, () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(screens.get(0).isFinishing());
        // Robolectric only records the started intent, so the main screen is built from it by
        // hand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        assertTabs(main, "full", 0, FULL);
    }

    @Test
    public void aSplashLeftBeforeTheConfigIsInStartsNothingLater() {
        prepare();
        assertTrue(StartApp.waitUntil(20_000, () -> RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.DONE));
        // Setting PROGRESS again makes the new splash wait as if the config were still loading.
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.PROGRESS;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        StartApp.idle(500);
        splash.get().finish();
        splash.pause().stop().destroy();
        // Intents started so far are discarded, so only an activity started after DONE would show
        // up.
        drainStartedActivities();
        // The config now counts as arrived, after the splash has already gone.
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.DONE;
        StartApp.idle(1_000);
        // The finished splash must not start the main screen once the config is in.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void toolbarButtonsOpenTheirScreensAndTheSettingsAreStored() {
        MainActivity main = start();
        SettingsFragment settings = open(main, R.id.settings_imagebutton, SettingsFragment.class, "Settings");
        // These are the defaults: the meter is on, and autoplay is off as prepare() stored it.
        assertTrue(main.getMeterSetting());
        assertFalse(main.isAutoPlayEnabled());
        settings.getView().findViewById(R.id.settings_meter_switch).performClick();
        settings.getView().findViewById(R.id.settings_autoplay_switch).performClick();
        assertFalse(main.getMeterSetting());
        assertTrue(main.isAutoPlayEnabled());
        // The fallbacks passed to getBoolean are the opposite of the expected values, so a key
        // that was never written also fails.
        assertFalse(prefs().getBoolean(text(R.string.sp_key_settings_meter), true));
        assertTrue(prefs().getBoolean(text(R.string.sp_key_settings_autoplay), false));
        back(main);
        open(main, R.id.info_imagebutton, InfoFragment.class, "Info");
        back(main);
        FrequenciesFragment frequencies = open(main, R.id.freq_imagebutton, FrequenciesFragment.class, "Frequencies");
        // The frequency text appears only once the station's list has loaded, hence the wait.
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(frequencies.getView(), "101.5 FM") != null));
        // a list handed over anew shows
        FrequencyItem harbour = new FrequencyItem();
        harbour.frequency = "99.9 FM";
        ((FrequenceAdapter) ((RecyclerView) frequencies.getView().findViewById(R.id.frequencies_recycler_view)).getAdapter())
                .setFrequencies(new ArrayList<>(List.of(harbour)));
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(frequencies.getView(), "99.9 FM") != null));
        back(main);
    }

    @Test
    public void bannersComeWithConsentRotateAndOpenTheirLinks() {
        MainActivity main = start();
        ImageView banner = main.findViewById(R.id.banner_imageview);
        StartApp.idle(500);
        // Before consent there are no banners, and the banner view stays hidden.
        assertFalse(main.hasBanners("test"));
        assertEquals(View.GONE, banner.getVisibility());
        ConsentManager.acceptAll();
        assertTrue(StartApp.waitUntil(10_000, () -> banner.getDrawable() != null));
        // banners.json: the first (2 s) links in the app, the second (0: the config's 3 s) goes out.
        Drawable first = banner.getDrawable();
        banner.performClick();
        StartApp.idle(300);
        // Clicking the first banner opens its link in the WebFragment overlay, not in another
        // activity.
        assertTrue(overlay(main) instanceof WebFragment);
        // The drawable changes when the rotation moves on to the next banner.
        assertTrue(StartApp.waitUntil(5_000, () -> banner.getDrawable() != first));
        Drawable second = banner.getDrawable();
        // Draining the queue means the next started intent is the one caused by the second
        // banner's click.
        drainStartedActivities();
        banner.performClick();
        Intent out = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/", out.getDataString());
        // The wait is longer than the 3 s interval that applies to the second banner.
        assertTrue(StartApp.waitUntil(6_000, () -> banner.getDrawable() != second));
    }

    @Test
    public void backOnTheHomeTabLeavesAndWhilePlayingAsksFirst() {
        MainActivity main = start();
        assertTrue(StartApp.waitUntil(3_000, () -> main.getCurrentTab() == MainActivity.startTabIndex));
        drainStartedActivities();
        // On the start tab, back sends a CATEGORY_HOME intent.
        pressBack(main);
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The activity stays alive rather than finishing.
        assertFalse(main.isFinishing());

        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.TAB_RADIO).select();
        StartApp.idle(300);
        View playButton = main.getFragmentAt(MainActivity.TAB_RADIO).getView().findViewById(R.id.play_play_button);
        playButton.performClick();
        // BASS reports the channel as playing once the stream has started.
        assertTrue(StartApp.waitUntil(20_000, () -> BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) == BASS.BASS_ACTIVE_PLAYING));
        pressBack(main);
        // Away from the start tab, back only returns to the start tab.
        assertEquals(MainActivity.startTabIndex, main.getCurrentTab());
        pressBack(main);
        // While audio plays, back on the start tab asks first: the exit dialog shows and no
        // activity is started.
        AlertDialog dialog = latestDialog();
        assertEquals(text(R.string.exit_dialog_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.TAB_RADIO).select();
        StartApp.idle(300);
        // The play button toggles, so this second click must stop the channel.
        playButton.performClick();
        assertTrue(StartApp.waitUntil(5_000, () -> BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) == BASS.BASS_ACTIVE_STOPPED));
    }

    @Test
    public void aVolumeKeyStepsOnceAndARecreatedScreenTakesTheMediaButtonsWhileTheOldOneStopsItsBanners() throws Exception {
        MainActivity main = start();
        assertTrue(StartApp.waitUntil(3_000, () -> main.getCurrentTab() == MainActivity.startTabIndex));
        // Volume up away from the radio tab: the play bar slider follows, and the key is left to
        // Android, which takes its one step (here by hand: Robolectric has no volume keys).
        AudioManager audio = app().getSystemService(AudioManager.class);
        // Sets a known volume of 5, so one raise step gives 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // onKeyDown returning false leaves the key to Android. The step is then taken by hand, and
        // the play bar slider must show it.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, ((SeekBar) main.findViewById(R.id.playbar_volume_seek_bar)).getProgress());
        // the same on the radio tab, where the player's own slider follows
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.TAB_RADIO).select();
        StartApp.idle(500);
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // On the radio tab, the player's own slider follows the volume instead, now at 7.
        assertEquals(7, ((SeekBar) main.getFragmentAt(MainActivity.TAB_RADIO).getView().findViewById(R.id.play_volume_seek_bar)).getProgress());

        ConsentManager.acceptAll();
        assertTrue(StartApp.waitUntil(10_000, () -> ((ImageView) main.findViewById(R.id.banner_imageview)).getDrawable() != null));
        // A configuration change (a rotation) recreates the screen; the app carries on.
        main.recreate();
        // recreate() builds a new instance, so the wait lasts until getInstance returns it and its
        // radio fragment exists.
        assertTrue(StartApp.waitUntil(5_000, () -> MainActivity.getInstance() != main && MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO) != null));
        MainActivity second = MainActivity.getInstance();
        // The old screen's banner rotation ends (its lock comes free) ...
        assertTrue(StartApp.waitUntil(10_000, () -> {
            // tryLock succeeds only when no other thread holds bannerLock. The lock is released at
            // once, so the test does not keep it held.
            if (!main.bannerLock.tryLock()) return false;
            main.bannerLock.unlock();
            return true;
        }));
        // ... and the media buttons play and pause on the new one.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Method getCallback = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImpl").getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback session = (MediaSessionCompat.Callback) getCallback.invoke(impl.get(MainActivity.mediaSession));
        session.onPlay();
        assertTrue(StartApp.waitUntil(20_000, () -> BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) == BASS.BASS_ACTIVE_PLAYING));
        session.onPause();
        assertTrue(StartApp.waitUntil(5_000, () -> BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) == BASS.BASS_ACTIVE_STOPPED));
        // The new screen is still alive after the media buttons acted on it.
        assertFalse(second.isFinishing());
    }

    // ------------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Notifications allowed, and autoplay off as the settings screen stores it: nothing plays unasked. */
    private static void prepare() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit() writes synchronously, so the value is in place before the app reads it.
        prefs().edit().putBoolean(text(R.string.sp_key_settings_autoplay), false).commit();
    }

    private static MainActivity start() {
        prepare();
        return (MainActivity) StartApp.launchMain();
    }

    /** Asks the backend for a station's config the way the splash's Retry does; the status it ends in. */
    static RadioTelveniaApplication.InitStatus fetchConfig(String station) {
        System.setProperty("stubs.station", station);
        // Setting PROGRESS first keeps the wait below from ending at once on the previous DONE.
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.PROGRESS;
        RadioTelveniaApplication.requestRadioResult(app());
        // The wait's result is ignored; on a timeout the status stays PROGRESS, and the caller's
        // assert reports it.
        StartApp.waitUntil(20_000, () -> RadioTelveniaApplication.initStatus != RadioTelveniaApplication.InitStatus.PROGRESS);
        return RadioTelveniaApplication.initStatus;
    }

    /** Each tab as "Page:icon" (its page's class without "Fragment", its icon's drawable name). */
    private static void assertTabs(MainActivity main, String station, int startTab, String expected) {
        TabLayout tabs = main.findViewById(R.id.tbl);
        int last = tabs.getTabCount() - 1;
        // The wait's result is ignored; if the start tab or the last page never arrives, the
        // asserts below fail with the station's name.
        StartApp.waitUntil(5_000, () -> main.getCurrentTab() == startTab && main.getFragmentAt(last) != null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            // The shadow keeps the resource id the icon drawable was created from, and that id's
            // entry name is the drawable's name.
            int icon = shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId();
            // For example, a PlayFragment page with the ic_play_circle_outline_white_24dp icon
            // gives Play:ic_play_circle_outline_white_24dp.
            shown.append(i > 0 ? " " : "").append(main.getFragmentAt(i).getClass().getSimpleName().replace("Fragment", ""))
                    .append(':').append(app().getResources().getResourceEntryName(icon));
        }
        assertEquals(station, expected, shown.toString());
        assertEquals(station, startTab, main.getCurrentTab());
    }

    private static <T extends Fragment> T open(MainActivity main, int button, Class<T> screen, String title) {
        main.findViewById(button).performClick();
        StartApp.idle(300);
        // Opening a screen hides the pager and sets the title. The page in the main_anchor_point
        // container is returned, and cast throws if it has another type.
        assertEquals(View.GONE, main.findViewById(R.id.pager).getVisibility());
        assertEquals(title, ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
        return screen.cast(overlay(main));
    }

    private static void back(MainActivity main) {
        main.findViewById(R.id.back_imagebutton).performClick();
        // Back must show the pager again, hide the overlay container and restore the main title.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_anchor_point).getVisibility());
        assertEquals("Radio Stand-in", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }

    private static Fragment overlay(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    private static void pressBack(Activity activity) {
        // Key down and key up are both sent, as a real press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The idle lets the press take effect before the caller checks the result.
        StartApp.idle(300);
    }

    private static AlertDialog latestDialog() {
        // Waits until the newest dialog is showing, since it may appear only after the call that
        // triggers it.
        assertTrue(StartApp.waitUntil(5_000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void drainStartedActivities() {
        // Pops every queued intent, so later checks see only what starts after this call.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the consent screen and anything else started before
        }
    }
}
