package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.adapters.SongListAdapter;
import host.AppRunner;
import host.StartApp;
import host.Station;
import model.Song;

/** The song screens on the "full" station: last songs, favourites, charts, song details. */
@RunWith(AppRunner.class)
public class SongsTest {

    private MainActivity main;
    private View root;

    @Before
    public void launch() {
        // Granted before launch so the app starts without asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // autoplay off: the song on air is the one a test puts there, not the stream's
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
        main = (MainActivity) StartApp.launchMain();
        root = main.getWindow().getDecorView();
    }

    @Test
    public void lastSongsShowTheFeedWithLookedUpCoversAndOpenDetails() throws Exception {
        View button = StartApp.findText(root, "Last songs");
        ((ViewGroup) button.getParent()).findViewById(R.id.dashboard_button_image).performClick();
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(root, "Paper Satellites") != null));
        assertTrue(StartApp.texts(root).containsAll(List.of("Morning Over Harbour Street", "The Tin Lanterns", "Lantern Records")));

        // The feed is not the app's own API and has no covers: each row looks its cover up.
        RecyclerView list = main.findViewById(R.id.last_song_list_recycler_view);
        // Reads "" for rows not yet bound, so the wait also covers the list being laid out.
        assertTrue(StartApp.waitUntil(10_000, () -> cover(list, 0).contains("PicassoDrawable") && cover(list, 1).contains("PicassoDrawable")));

        // Pull to refresh fetches again, past the 60 s window, and stops the spinner.
        long fetched = LastSongsFragment.lastFetchTime;
        // Lets the clock move on so the new fetch time can be strictly greater.
        StartApp.idle(200);
        SwipeRefreshLayout refresh = main.findViewById(R.id.last_song_list_swipe_refresh_layout);
        // Calling the listener directly does not show the spinner, so it is set first; otherwise
        // the wait below would pass at once.
        refresh.setRefreshing(true);
        PageScreens.refreshListener(refresh).onRefresh();
        assertTrue(StartApp.waitUntil(10_000, () -> !refresh.isRefreshing()));
        assertTrue(LastSongsFragment.lastFetchTime > fetched);
        assertNotNull(StartApp.findText(root, "Paper Satellites"));

        // A row opens the song's details, filled from the song-info lookup (the feed has no radio date).
        tap(StartApp.findText(root, "Paper Satellites"));
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(root, "Orbits") != null));
        TextView radioDate = main.findViewById(R.id.song_details_radiodate_text_view);
        assertTrue(StartApp.waitUntil(10_000, () -> radioDate.getText().toString().equals("02 February 2024")));

        // A list handed over anew shows; a row rebound before its cover lookup answers keeps its new song.
        main.findViewById(R.id.back_imagebutton).performClick();
        SongListAdapter adapter = (SongListAdapter) list.getAdapter();
        adapter.replaceSongs(new ArrayList<>(List.of(Song.Builder.create("Paper Satellites", "Mara Velde").build(),
                Song.Builder.create("Unknown Title", "Nobody Known").build())));
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(root, "Nobody Known") != null));
        // Gives the first cover lookups time to start.
        StartApp.idle(1_000);
        SongListAdapter.SongHolder row = (SongListAdapter.SongHolder) list.findViewHolderForAdapterPosition(0);
        // The same holder is bound to the first song, then the second, before the first lookup
        // answers; the late answer must not put the first song back.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        StartApp.idle(1_000);
        // The tap must open the second song, the one the row was last bound to.
        tap(row.itemView);
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(main.findViewById(R.id.main_anchor_point), "Nobody Known") != null));
    }

    @Test
    public void favouritesFollowTheHeartSwipeUndoLongPressAndRestart() throws Exception {
        Song song = Song.Builder.create("Paper Satellites", "Mara Velde").build();
        // With autoplay off, nothing replaces this as the song on air.
        PlayFragment.nowPlaying = song;
        showTab(MainActivity.TAB_USER);
        tap(StartApp.findText(root, "Favourites"));
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(root, main.getString(R.string.ui_favorites_empty)) != null));

        // The player's heart stores the song on air; the open list follows at once.
        ImageView heart = main.findViewById(R.id.play_favorite_button);
        showTab(MainActivity.TAB_RADIO);
        heart.performClick();
        showTab(MainActivity.TAB_USER);
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(root, "Paper Satellites") != null));
        assertEquals(R.drawable.ic_ms_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // A left swipe (the only direction) removes it, the heart empties, and the snackbar's undo brings it back.
        FavoriteFragment favorites = (FavoriteFragment) main.getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG);
        RecyclerView list = favorites.getView().findViewById(R.id.favorite_list_recycler_view);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Left is the only swipe direction the list allows.
        assertEquals(ItemTouchHelper.LEFT, favorites.swipeCallback.getSwipeDirs(list, row));
        // Called directly instead of through a drag gesture.
        favorites.swipeCallback.onSwiped(row, ItemTouchHelper.LEFT);
        StartApp.idle(500);
        assertNull(StartApp.findText(root, "Paper Satellites"));
        assertFalse(song.isFavorite());
        assertEquals(R.drawable.ic_ms_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        tap(StartApp.findText(root, main.getString(R.string.undo_snack_msg)));
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(root, "Paper Satellites") != null));
        assertTrue(song.isFavorite());

        // A long press asks first; OK removes it.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The confirmation dialog is the most recent one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(500);
        assertFalse(song.isFavorite());
        assertNull(StartApp.findText(root, "Paper Satellites"));

        // Stored through Gson: a new process (empty statics, same prefs) reads it back.
        showTab(MainActivity.TAB_RADIO);
        heart.performClick();
        showTab(MainActivity.TAB_USER);
        // Clearing the private static store and running the application's start again reads
        // favourites back from preferences alone.
        Field stored = RadioTelveniaApplication.class.getDeclaredField("favoriteSongs");
        stored.setAccessible(true);
        stored.set(null, null);
        ((RadioTelveniaApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Compared with the song stored before, through the song's equality.
        assertEquals(List.of(song), RadioTelveniaApplication.getFavoriteSongs());
        // The open list does not reload by itself after the store is read back.
        main.refreshFavorites();
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(root, "Mara Velde") != null));
    }

    @Test
    public void chartsShowEachCategorysSongsAndPlayPreviews() {
        showTab(MainActivity.TAB_CHART);
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(root, "New entries") != null));
        tap(StartApp.findText(root, "New entries"));
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(root, "Static Heart") != null));
        assertNotNull(StartApp.findText(root, "Midnight Transit")); // its song has no image
        // A song of the other chart category must not show here.
        assertNull(StartApp.findText(root, "Morning Over Harbour Street"));

        main.findViewById(R.id.back_imagebutton).performClick();
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(root, "Top 5") != null));
        tap(StartApp.findText(root, "Top 5"));
        assertTrue(StartApp.waitUntil(5_000, () -> StartApp.findText(root, "Paper Satellites") != null));
        // The chart screen starts with its title, then the rank, then the song.
        assertEquals(List.of("Top 5", "1", "Morning Over Harbour Street"), StartApp.texts(main.findViewById(R.id.chart_wrapper_anchor)).subList(0, 3));

        // A song with a preview plays it in the player as an episode.
        tap(StartApp.findText(root, "Morning Over Harbour Street"));
        assertTrue(StartApp.waitUntil(5_000, () -> main.getCurrentTab() == MainActivity.TAB_RADIO));
        assertTrue(PlayFragment.hasPodcastSelected());
        assertTrue(RadioTelveniaApplication.currentEpisode.mediaUrl.endsWith("media/episode2.mp3"));

        // Playing it rebuilds the tab pages: the home and media tabs keep their one first screen, no copy on top.
        StartApp.idle(500);
        for (int tab : new int[] {MainActivity.TAB_MENU, MainActivity.TAB_MEDIA}) {
            assertEquals(1, main.getFragmentAt(tab).getChildFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void songDetailsKeepOwnFieldsWhenTheLookupFailsAndOpenOnlyForSongsWithDetails() {
        Song off = Song.Builder.create("Paper Satellites", "Mara Velde").build();
        // Neither this song with details turned off nor the podcast-typed one below may open a
        // details screen.
        off.detailsEnabled = false;
        main.showMediaItem(off, true);
        Song episode = Song.Builder.create("Paper Satellites", "Mara Velde").build();
        episode.type = "Podcast";
        main.showMediaItem(episode, true);
        // Time for a details screen to appear if either call opened one.
        StartApp.idle(1_000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SongDetailsFragment.TAG));

        Song unknown = Song.Builder.create("Unknown Title", "Nobody Known").build();
        // The lookup finds nothing for this song, so the album it already has must stay.
        unknown.album = "Own Album";
        main.showMediaItem(unknown, true);
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(root, "Own Album") != null));
        // Lets the lookup answer before the texts are read in order.
        StartApp.idle(2_000);
        assertEquals(List.of("Nobody Known", "Unknown Title", main.getString(R.string.ui_song_album), "Own Album"),
                StartApp.texts(main.findViewById(R.id.main_anchor_point)));

        // Its view made again (detached and attached, as pages are) looks the song up again and is filled;
        // an answer that comes once the screen is gone is dropped.
        FragmentManager screens = main.getSupportFragmentManager();
        Fragment details = screens.findFragmentByTag(SongDetailsFragment.TAG);
        screens.beginTransaction().detach(details).commitNow();
        screens.beginTransaction().attach(details).commitNow();
        assertTrue(StartApp.waitUntil(10_000, () -> StartApp.findText(root, "Own Album") != null));
        screens.beginTransaction().detach(details).commitNow();
        screens.beginTransaction().attach(details).commitNow();
        // The screen is removed while its second lookup is still out; the pause lets that answer
        // arrive with no view to fill.
        screens.beginTransaction().remove(details).commitNow();
        StartApp.idle(2_000);
    }

    @Test
    @Station("layout6-nosongs")
    public void lastSongsTabWithoutAFeedShowsAnEmptyList() {
        showTab(MainActivity.TAB_LASTSONGS);
        RecyclerView list = main.findViewById(R.id.last_song_list_recycler_view);
        // An adapter is set even when the station has no feed.
        assertTrue(StartApp.waitUntil(5_000, () -> list.getAdapter() != null));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private void showTab(int tab) {
        // The user's tab tap scrolls the pager smoothly, which needs drawing; jump straight there.
        main.getViewPager().setCurrentItem(tab, false);
        StartApp.idle(1_000);
    }

    private static void tap(View view) {
        while (!view.hasOnClickListeners() && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The class of a row's cover: Picasso's drawable once a loaded image shows. */
    private static String cover(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // "" when the row is not bound; "null" when its image has no drawable yet.
        return row == null ? "" : String.valueOf(((ImageView) row.itemView.findViewById(R.id.song_cover)).getDrawable());
    }
}
