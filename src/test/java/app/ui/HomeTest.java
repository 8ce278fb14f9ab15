/*
 * Robolectric tests of the home tab, each annotated with a @Station name. The static helpers share
 * the activity in main, so launch() must run first: showTab selects a tab and drives the pager
 * scroll by hand, shown and home poll the tab's wrapper fragment until a fragment of the wanted
 * type is resumed in its anchor, and backTo pops the child back stack to a named entry. day and
 * onAir read the expected schedule from planning.json, taking the day from the default calendar
 * and the time slot from Rome time.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import host.AppRunner;
import host.StartApp;
import host.Station;
import model.FeedItem;
import model.PlanningItem;

/** The home tab: the home screen each layout gets, its buttons and cards, the on-air header. */
@RunWith(AppRunner.class)
public class HomeTest {

    /**
     * Static so lambdas and static helpers reach it without passing it around; each test sets it
     * again through launch().
     */
    static MainActivity main;

    static MainActivity launch() {
        // Granted before the activity starts, so the permission is already held while MainActivity
        // starts up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return main = (MainActivity) StartApp.launchMain();
    }

    /** Selects the tab as the app does; the pager's scroll runs on frames Robolectric does not draw, so run it here. */
    static void showTab(int tab) {
        main.selectTabIndex(tab);
        // The idle lets the posted selection work run before the scroll is driven.
        StartApp.idle(500);
        // computeScroll advances the pager's scroller; the idle after it lets the resulting
        // fragment changes run.
        main.getViewPager().computeScroll();
        StartApp.idle(300);
    }

    /** Waits until the tab's wrapper shows a fragment of that type in its anchor, and returns it. */
    static <T extends Fragment> T shown(Class<T> type, int tab, int anchor) {
        // One-element array because the lambda can only capture effectively final locals; it
        // carries the fragment out.
        Fragment[] found = new Fragment[1];
        // Polls for up to 15 seconds, with the type name as the failure message.
        assertTrue(type.getSimpleName() + " is not shown", StartApp.waitUntil(15_000, () -> {
            Fragment wrapper = main.getFragmentAt(tab);
            found[0] = wrapper == null ? null : wrapper.getChildFragmentManager().findFragmentById(anchor);
            // A fragment found in the manager may still be starting, so it must also be resumed
            // and have a view; callers use getView() at once.
            return type.isInstance(found[0]) && found[0].isResumed() && found[0].getView() != null;
        }));
        return type.cast(found[0]);
    }

    static <T extends Fragment> T home(Class<T> type) {
        // Every home screen, the first and the ones it opens, lives in TAB_MENU's wrapper at
        // menu_wrapper_anchor.
        return shown(type, MainActivity.TAB_MENU, R.id.menu_wrapper_anchor);
    }

    /** Goes back to the tab's first screen, the one of that type. */
    static void backTo(Class<? extends Fragment> type, int tab) {
        // Flags 0 pops everything above the entry named after the class and keeps that entry; it
        // works only if the first screen was added under its simple name, else nothing is popped.
        main.getFragmentAt(tab).getChildFragmentManager().popBackStack(type.getSimpleName(), 0);
        StartApp.idle(300);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list planning.json gives for the day so many days from today. */
    static JSONArray day(int offset) {
        // Offset from the local date: offset 1 on a Monday gives Tuesday.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        try {
            // The file is keyed by the lowercase English weekday abbreviation, e.g. "tue";
            // Locale.US keeps the key English whatever the default locale.
            return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/planning.json")), "UTF-8"))
                    .getJSONArray(new SimpleDateFormat("EEE", Locale.US).format(day.getTime()).toLowerCase(Locale.US));
        } catch (Exception e) {
            // Read, parse or missing-day failures become unchecked, so callers inside lambdas need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The entry of today's list in planning.json whose "HH:mm" times hold the time in Rome now. */
    static JSONObject onAir() {
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.ITALY);
        // Pins the clock to Rome whatever the machine's zone.
        hhmm.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        String now = hhmm.format(new Date());
        JSONArray today = day(0);
        for (int i = 0; i < today.length(); i++) {
            JSONObject p = today.optJSONObject(i);
            // Plain string comparison works because both sides are zero-padded "HH:mm"; both ends
            // are inclusive, so at "10:00" slots 09:00-10:00 and 10:00-11:00 both match and the
            // one earlier in the list wins.
            if (now.compareTo(p.optString("startTime")) >= 0 && now.compareTo(p.optString("endTime")) <= 0) return p;
        }
        // Null when no slot holds the current time.
        return null;
    }

    /** Clicks each view (by tag or id), checks the screen it opens in the home tab, goes back. */
    private static void opensEach(Class<? extends Fragment> homeType, boolean byTag, Map<Integer, Class<? extends Fragment>> screens) {
        // Each entry maps a tag or id to the screen it must open; the home screen is looked up
        // again each round because going back may rebuild its view.
        for (Map.Entry<Integer, Class<? extends Fragment>> e : screens.entrySet()) {
            View root = home(homeType).getView();
            (byTag ? root.findViewWithTag(e.getKey()) : root.findViewById(e.getKey())).performClick();
            // Waits for the new screen in the home anchor; backTo then returns to the home screen
            // for the next entry.
            home(e.getValue());
            backTo(homeType, MainActivity.TAB_MENU);
        }
    }

    @Test
    @Station("full")
    public void dashboardButtonsOpenWhatTheirTypeSays() {
        launch();
        home(DashboardFragment2.class);
        // Button type to expected screen; LinkedHashMap keeps the click order stable.
        Map<String, Class<? extends Fragment>> byType = new LinkedHashMap<>();
        byType.put("Menu", LastSongsFragment.class);
        byType.put("Planning", PlanningListFragment.class);
        byType.put("Html", WebFragment.class);
        byType.put("News", NewsCategoryFragment.class);
        byType.put("Podcast", PodcastCategoryFragment.class);
        byType.put("VideoPodcast", PodcastVideoCategoryFragment.class);
        byType.put("JsonFeed", PodcastListFragment.class); // a feed of one category opens its list at once
        byType.put("Frequencies", FrequenciesFragment.class);
        byType.put("Feed", NewsListFragment.class); // a feed of one category opens its list at once
        // Buttons are tagged with their index in the first feed group, so the index serves as the
        // tag opensEach looks up.
        ArrayList<FeedItem> items = RadioTelveniaApplication.getRadioResult().getFeedGroups().get(0).getItems();
        Map<Integer, Class<? extends Fragment>> screens = new LinkedHashMap<>();
        for (int n = 0; n < items.size(); n++) {
            // remove() both yields the screen and marks the type as seen, so a type that appears
            // twice is checked only at its first index.
            if (byType.containsKey(items.get(n).type)) screens.put(n, byType.remove(items.get(n).type));
        }
        // Any type left over had no button in this config.
        assertTrue("no button for " + byType.keySet(), byType.isEmpty());
        opensEach(DashboardFragment2.class, true, screens);

        home(DashboardFragment2.class).getView().findViewWithTag(indexOf(items, "Chart")).performClick();
        // The Chart button switches tabs instead of pushing a screen, so the test waits on the
        // current tab and then returns to the menu tab.
        assertTrue(StartApp.waitUntil(5_000, () -> main.getCurrentTab() == MainActivity.TAB_CHART));
        showTab(MainActivity.TAB_MENU);
        // One past the first AudioLive item, which relies on the second channel coming right after
        // the first in the item list.
        int live = indexOf(items, "AudioLive") + 1; // the second channel; the first plays at start
        home(DashboardFragment2.class).getView().findViewWithTag(live).performClick();
        // Passes only when the play tab is current and the selected channel is that exact item
        // object.
        assertTrue(StartApp.waitUntil(5_000, () -> main.getCurrentTab() == MainActivity.TAB_RADIO
                && PlayFragment.selectedChannel == items.get(live)));
    }

    private static int indexOf(List<FeedItem> items, String type) {
        for (int n = 0; n < items.size(); n++) if (items.get(n).type.equals(type)) return n;
        throw new AssertionError("no " + type + " button");
    }

    @Test
    @Station("layout2")
    public void headerShowsTheProgrammeOnAirAndRefreshes() {
        launch();
        // The header must come to show the slot onAir finds, its title and "start - end"; onAir is
        // recomputed on every poll because the slot can change while waiting.
        View header = home(DashboardFragment2.class).getView();
        assertTrue("the header shows " + text(header, R.id.dashboard_top_name_textview), StartApp.waitUntil(10_000, () ->
                text(header, R.id.dashboard_top_name_textview).equals(onAir().optString("title"))
                && text(header, R.id.dashboard_top_time_textview).equals(onAir().optString("startTime") + " - " + onAir().optString("endTime"))));
        String title = text(header, R.id.dashboard_top_name_textview);

        // Tapping the header opens that programme's details in the home tab.
        header.findViewById(R.id.dashboard_top_layout).performClick();
        assertEquals(title, text(home(PlanningDetailsFragment.class).getView(), R.id.planning_details_title_textview));
        // Keeps the list fetched for today's code so the next wait can spot a fresh fetch by
        // identity.
        List<PlanningItem> fetched = PlanningListFragment.cachedPlannings.get(PlayFragment.getCurrentDayCode());
        backTo(DashboardFragment2.class, MainActivity.TAB_MENU);
        // Back on the dashboard it fetches the feed again; then the programme on air leaves the schedule,
        // and the next refresh shows what the header shows between programmes.
        assertTrue(StartApp.waitUntil(10_000, () -> PlanningListFragment.cachedPlannings.get(PlayFragment.getCurrentDayCode()) != fetched));
        // With the programme gone from the new cached list no slot holds the current time, so the
        // next refresh must fall back to the app name and subtitle.
        PlanningListFragment.cachedPlannings.get(PlayFragment.getCurrentDayCode()).removeIf(p -> p.title.equals(title));
        View again = home(DashboardFragment2.class).getView();
        // A longer wait than the others, since it depends on a later refresh rather than the first
        // load.
        assertTrue(StartApp.waitUntil(20_000, () ->
                text(again, R.id.dashboard_top_name_textview).equals(RadioTelveniaApplication.getRadioResult().getAppName())
                && text(again, R.id.dashboard_top_time_textview).equals(RadioTelveniaApplication.getRadioResult().getSubtitle())));
    }

    @Test
    @Station("layout4")
    public void layout4ShowsTextButtonsAndOnDemand() {
        launch();
        showTab(MainActivity.TAB_MENU);
        View root = home(DashboardFragment3.class).getView();
        // texts collects the label texts under the root; this layout shows them in capitals, so
        // the expected labels are upper case.
        List<String> labels = StartApp.texts(root);
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("LAST SONGS", "SCHEDULE", "ON DEMAND")));
        // A channel's name must not appear among the buttons on this dashboard.
        assertFalse(labels.toString(), labels.contains("STAND-IN ONE"));
        View button = StartApp.findText(root, "ON DEMAND");
        while (button.getId() != R.id.dashboard_kisskiss_button_layout) button = (View) button.getParent();
        button.performClick();
        home(OnDemandFragment.class);
    }

    @Test
    @Station("layout4")
    public void layout4OnTvHasOneChannelsButtonAndEachButtonOpensItsOwnItem() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch so the activity is in TV mode from its first frame.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        showTab(MainActivity.TAB_MENU);
        // Upper-cased with the default locale, as the dashboard label is compared in capitals.
        String channels = main.getString(R.string.play_channels).toUpperCase();
        // The second round runs on the dashboard rebuilt after backTo: it must still have one
        // channels button, and About Us must still open its own page.
        for (int round = 0; round < 2; round++) { // the second round on the view made again after back
            View root = home(DashboardFragment3.class).getView();
            assertEquals(1, Collections.frequency(StartApp.texts(root), channels));
            View button = StartApp.findText(root, "ABOUT US");
            while (button.getId() != R.id.dashboard_kisskiss_button_layout) button = (View) button.getParent();
            button.performClick();
            WebView page = home(WebFragment.class).getView().findViewById(R.id.myWebView);
            // Only the end of the path is checked, so the host the page is served from does not
            // matter.
            assertTrue(StartApp.waitUntil(5_000, () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("data/pages/about.html")));
            backTo(DashboardFragment3.class, MainActivity.TAB_MENU);
        }
    }

    @Test
    @Station("layout1")
    public void tvGetsTheCardMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // On TV, layout1 gets the card menu checked below.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        showTab(MainActivity.TAB_MENU);
        home(MenuFragment.class);
        // Card id to the screen it must open; the two JSON feed cards open different screens.
        Map<Integer, Class<? extends Fragment>> cards = new LinkedHashMap<>();
        cards.put(R.id.menu_last_songs_card_view, LastSongsFragment.class);
        cards.put(R.id.menu_planning_card_view, PlanningListFragment.class);
        cards.put(R.id.menu_news_card_view, NewsCategoryFragment.class);
        cards.put(R.id.menu_podcast_card_view, PodcastCategoryFragment.class);
        cards.put(R.id.menu_html_card_view, WebFragment.class);
        cards.put(R.id.menu_video_podcast_card_view, PodcastVideoCategoryFragment.class);
        cards.put(R.id.menu_jsonfeed1_card_view, PodcastListFragment.class);
        cards.put(R.id.menu_jsonfeed2_card_view, PodcastCategoryListFragment2.class);
        opensEach(MenuFragment.class, false, cards);

        home(MenuFragment.class).getView().findViewById(R.id.menu_channels_card_view).performClick();
        // The channels card opens a dialog, not a screen; the idle lets it show before the latest
        // dialog is read.
        StartApp.idle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull("no channel picker", picker);
        // Both channel names must be listed in the picker's window.
        assertTrue(StartApp.texts(picker.getWindow().getDecorView()).containsAll(Arrays.asList("Stand-in One", "Stand-in Two")));
    }

    @Test
    @Station("menu1")
    public void menuOpensALoneSectionStraightAway() {
        launch();
        showTab(MainActivity.TAB_MENU);
        // With a single section the menu opens it at once instead of showing a list.
        home(PlanningListFragment.class);
        // Exactly one back-stack entry: the section was pushed once, with no menu screen under it.
        assertEquals(1, main.getFragmentAt(MainActivity.TAB_MENU).getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    @Station("menu-podcast")
    public void menuOpensALonePodcastSectionOnceAndBackLeavesIt() {
        launch();
        showTab(MainActivity.TAB_MENU);
        home(PodcastCategoryFragment.class);
        // A full back press, down then up, as the activity's key handling receives it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives the back handling and any tab change time to settle.
        StartApp.idle(1_500);
        // Back leaves the menu tab rather than showing an empty menu.
        assertTrue(main.getCurrentTab() != MainActivity.TAB_MENU);
        // The section is still pushed just once: back neither popped it nor pushed it again.
        assertEquals(1, main.getFragmentAt(MainActivity.TAB_MENU).getChildFragmentManager().getBackStackEntryCount());
    }
}
