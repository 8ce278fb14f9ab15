/*
 * Drives the app's podcast, JSON-feed and video screens under Robolectric by finding visible text,
 * clicking the nearest clickable view around it and waiting for the text that should appear next.
 * Each test first sets the main field through open or start, because every helper reads the
 * activity from that field. Audio playback is checked through the BASS channel that PlayFragment
 * exposes, together with the application's current episode title. Video and link launches are
 * checked by reading the next intent that Robolectric recorded as started.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.adapters.PodcastCategoryAdapter2;
import host.AppRunner;
import host.StartApp;
import host.Station;
import model.PodcastCategory;

/** Podcasts, JSON feeds and video podcasts from the dashboard, on the stand-in backend's feeds. */
@RunWith(AppRunner.class)
public class PodcastTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Expected URLs are built by appending a relative path to this resource value, for example
     * base + "media/video1.mp4".
     */
    private final String base = app.getString(R.string.backend_base_url);
    private MainActivity main;

    @Test
    public void groupsCategoriesEpisodesAndDetailsFromTheFeed() throws Exception {
        open("Podcasts", "Music Talk");
        // The category list for a podcast group must lay its rows out in a grid of two columns.
        assertEquals(2, ((GridLayoutManager) list(R.id.podcast_category_list_recycler_view).getLayoutManager()).getSpanCount());
        tap("Morning Show", "Guests of the morning show.");
        // pulled to refresh, a group's categories (given, not fetched) stop the spinner
        SwipeRefreshLayout refresh = main.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        refresh.setRefreshing(true);
        // The listener is called directly because no swipe gesture is performed. Setting
        // refreshing to true first lets the wait below prove that the app's code turned the
        // spinner off.
        PageScreens.refreshListener(refresh).onRefresh();
        await("the spinner stops", () -> !refresh.isRefreshing());
        tap("Highlights", "Listener requests");
        // No raw "<p>" may remain in any text on screen, so the description's HTML must be
        // rendered rather than shown as markup.
        assertFalse(StartApp.texts(main.getWindow().getDecorView()).toString().contains("<p>"));
        // No expected text is given because this item starts another activity; assertVideo then
        // checks the intent that was launched.
        tap("Studio video", null);
        assertVideo(base + "media/video1.mp4");
        tap("Best of the week", null);
        assertEquals("Best of the week: the full episode & more.", text(main.findViewById(R.id.podcast_details_description_textview)));
        click(main.findViewById(R.id.podcast_details_cover_imageview));
        // Both the stream's file name and the episode title must match, so a stale title from an
        // earlier stream does not pass.
        await("the episode plays as a podcast", () -> playing("media/episode1.mp3") && "Best of the week".equals(episode()));
        assertEquals(MainActivity.TAB_RADIO, main.getCurrentTab());
        assertEquals("Morning Show", text(main.findViewById(R.id.main_textview_title)));
    }

    @Test
    public void anEpisodeTappedInTheListPlaysAndItsEndMovesToTheNext() {
        open("Podcasts", "Morning Show");
        tap("Morning Show", "Interviews");
        tap("Interviews", "Interview with Delta Lowe");
        tap("Interview with Delta Lowe", null);
        await("the second episode plays", () -> playing("media/episode2.mp3") && "Interview with Delta Lowe".equals(episode()));
        assertNotNull(find(main.getFragmentAt(MainActivity.TAB_RADIO).getView(), "Interview with Delta Lowe"));
        // The handle of the second episode's channel is kept so that the next wait can tell a
        // newly opened stream apart from it.
        int second = PlayFragment.getBassChannel();
        await("its end plays another stream", () -> PlayFragment.getBassChannel() != second && playing(".mp3"));
        // The second episode is the list's last one, so when it ends the player wraps around to
        // the first episode.
        assertTrue("the next, wrapping to the first", playing("media/episode1.mp3") && "Interview with Juno Farrell".equals(episode()));
        StartApp.idle(1600);
        click(main.findViewById(R.id.play_next_button));
        await("next", () -> playing("media/episode2.mp3") && "Interview with Delta Lowe".equals(episode()));
    }

    @Test
    public void jsonFeedsShowTheirCategoriesOrGoStraightToTheirOnlyOne() {
        open("Specials", "Stories from the city.");
        assertEquals("Specials", text(main.findViewById(R.id.main_textview_title)));
        // a row that showed a description shows none for a category without one
        TreeMap<String, ArrayList<PodcastCategory>> plain = new TreeMap<>();
        // A category built with no arguments has no description, so a recycled row that showed one
        // must clear it.
        plain.put("Plain", new ArrayList<>(List.of(new PodcastCategory())));
        ((PodcastCategoryAdapter2) list(R.id.podcast_category_list_recycler_view).getAdapter()).updateCategories(plain);
        shown("Plain");
        assertNull(find(main.getWindow().getDecorView(), "Stories from the city."));
        assertNull(find(main.getWindow().getDecorView(), "Special programmes."));
        back(1);
        tap("Specials", "Stories from the city.");
        tap("Holiday specials", "New Year special");
        tap("Show page", null);
        // This is the intent from the "Show page" tap: a view action on the page URL rather than
        // an in-app screen.
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(base + "data/pages/about.html", link.getDataString());
        // Going back twice reaches the dashboard, which checks that the podcast group still lists
        // its categories after a JSON feed was opened.
        back(2);
        tap("Podcasts", "Music Talk");
        tap("Morning Show", "Highlights");
        back(2);
        tap("Interviews", "Mara Velde on writing Paper Satellites.");
        assertNull(find(main.getWindow().getDecorView(), "Long interviews."));
        // back leaves the lone category's episodes; the group seen before the feed still has its categories
        back(1);
        tap("Podcasts", "Music Talk");
        tap("Morning Show", "Highlights");
    }

    @Test
    public void aVideoOfAVideoPodcastOpensTheVideoPlayer() {
        open("Videos", "Backstage");
        tap("Live sessions", "Winter sessions");
        tap("Spring sessions", "Paper Satellites live");
        tap("Static Heart live", null);
        assertVideo(base + "media/video1.mp4");
    }

    @Test
    @Station("video-one")
    public void aLoneVideoCategoryOpensAtOnceAndBackLeavesIt() {
        main = start();
        PageScreens.tab(main, MainActivity.TAB_MENU);
        for (int i = 0; i < 2; i++) { // the second time from the feed kept for five minutes
            // The feed has a single category, so its episodes open at once without a category list
            // in between.
            tap("Videos", "Mara Velde on writing Paper Satellites.");
            back(1);
            shown("Last songs");
        }
    }

    @Test
    @Station("podcastfail")
    public void aFailedFeedLeavesAnEmptyListAndStopsTheSpinner() {
        main = start();
        // a good podcast feed seen first leaves its groups to it alone
        tap("Podcast archive", "Music Talk");
        back(1);
        for (String feed : new String[] {"Podcasts", "Videos"}) {
            // No text is awaited because a failed feed shows nothing; the wait below on the
            // adapter and the spinner replaces it.
            tap(feed, null);
            RecyclerView list = list(R.id.podcast_category_list_recycler_view);
            SwipeRefreshLayout refresh = main.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
            // The failure path must both attach an adapter and stop the spinner within 10 s, or
            // this assertion fails and names the feed.
            assertTrue(feed, StartApp.waitUntil(10_000, () -> list.getAdapter() != null && !refresh.isRefreshing()));
            assertEquals(0, list.getAdapter().getItemCount());
            // An empty result keeps a plain layout manager instead of switching to the two-column
            // grid.
            assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
            back(1);
        }
    }

    /** Starts the app and taps a dashboard button, then waits for a text of the screen it opens. */
    private void open(String button, String expected) {
        main = start();
        tap(button, expected);
    }

    private MainActivity start() {
        // The permission is granted before launch so that the app finds it already held when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return (MainActivity) StartApp.launchMain();
    }

    /** Taps the text's own click target (the nearest view around it that takes clicks), then waits for the expected text. */
    private void tap(String text, String expected) {
        // Walks upward from the text view one parent at a time. At each level the whole subtree is
        // searched, the level itself first, so the first level with any click listener inside it
        // supplies the target.
        for (View around = shown(text); ; around = (View) around.getParent()) {
            View target = clickable(around);
            if (target != null) {
                click(target);
                break;
            }
        }
        // A null expected text skips the wait entirely.
        if (expected != null) shown(expected);
    }

    private void back(int times) {
        for (int i = 0; i < times; i++) click(main.findViewById(R.id.back_imagebutton));
        // One 500 ms idle follows all the clicks, not each one.
        StartApp.idle(500);
    }

    private View shown(String text) {
        // The result of the wait is ignored on purpose; the assertion below reports a failure with
        // the missing text in its message.
        StartApp.waitUntil(10_000, () -> find(main.getWindow().getDecorView(), text) != null);
        View view = find(main.getWindow().getDecorView(), text);
        assertNotNull("shown: " + text, view);
        return view;
    }

    private static View find(View root, String text) {
        // isShown is false when this view or any ancestor is hidden, so text on hidden pages never
        // matches. The match is exact after trimming.
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        // The search is depth first in child order and returns the first match it finds.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View clickable(View root) {
        // Only views with a registered click listener count; a view that is merely marked
        // clickable does not.
        if (root.hasOnClickListeners()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = clickable(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View view) {
        // performClick runs the listener at once, and the 300 ms idle then lets work that the
        // listener posted to the looper run.
        view.performClick();
        StartApp.idle(300);
    }

    private Intent started() {
        // Each call takes one intent off the recorded queue, so successive calls return activity
        // launches in the order they happened, or null when none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    private RecyclerView list(int id) {
        return main.findViewById(id);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void assertVideo(String url) {
        // The idle comes first so that the launch posted by the tap has run before its intent is
        // read.
        StartApp.idle(500);
        Intent video = started();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        // The player receives the media URL in the "param1" extra.
        assertEquals(url, video.getStringExtra("param1"));
    }

    private static String episode() {
        // Yields null when no episode is set, so the equals checks in the tests simply fail
        // instead of throwing.
        return RadioTelveniaApplication.currentEpisode == null ? null : RadioTelveniaApplication.currentEpisode.title;
    }

    /** BASS plays the backend's media file of that name. */
    private static boolean playing(String media) {
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // The match is on the end of the file name, so a relative path matches wherever the
        // backend is hosted, and ".mp3" matches any MP3 stream.
        return BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) == BASS.BASS_ACTIVE_PLAYING
                && BASS.BASS_ChannelGetInfo(PlayFragment.getBassChannel(), info) && info.filename.endsWith(media);
    }

    /** Idles until the condition holds. */
    private void await(String what, BooleanSupplier condition) {
        // Allows 20 s, twice the 10 s used by shown, because it waits on playback starting or
        // ending.
        assertTrue(what, StartApp.waitUntil(20_000, condition));
    }
}
