/*
 * Checks what the user tab of the main screen shows in three setups: the default station with
 * Contacts and Favourites tabs, a station with favourites only, and a device in television mode.
 * Each test starts the main screen through PageScreens and selects the user tab. It then polls
 * with shows() until the expected fragment is resumed and visible on screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.AppRunner;
import host.StartApp;
import host.Station;

@RunWith(AppRunner.class)
public class UserTest {

    @Test
    public void contactsAndFavouritesGiveTwoTabs() {
        MainActivity main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_USER);
        PageScreens.await(main, "Contacts");
        // Contacts is the tab selected first. Tapping each tab title swaps which fragment is on
        // screen, and tapping Contacts again proves the switch works in both directions.
        assertTrue(shows(main, ContactFragment.TAG));
        PageScreens.tap(main, "Favourites");
        assertTrue(shows(main, FavoriteFragment.TAG));
        PageScreens.tap(main, "Contacts");
        assertTrue(shows(main, ContactFragment.TAG));
    }

    @Test
    @Station("favorites-only")
    public void favouritesOnlyWithoutTabs() {
        MainActivity main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_USER);
        assertTrue(shows(main, FavoriteFragment.TAG));
        // With a single section there is nothing to switch between, so the tab strip is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.user_tab_layout).getVisibility());
        // The contacts fragment is never added, not merely hidden.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ContactFragment.TAG));
    }

    @Test
    public void tvShowsSettings() {
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // The UI mode is set before the app starts, so the main screen sees television mode from
        // its first layout.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_USER);
        assertTrue(shows(main, SettingsFragment.TAG));
        assertEquals(View.GONE, main.findViewById(R.id.user_tab_layout).getVisibility());
    }

    /** Whether the fragment with this tag is (or within 5 s becomes) the one on screen. */
    private static boolean shows(MainActivity main, String tag) {
        return StartApp.waitUntil(5_000, () -> {
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
            // isShown is true only when the view and every one of its ancestors are visible, so a
            // fragment still held by the manager but hidden does not count.
            return fragment != null && fragment.isResumed() && fragment.getView() != null && fragment.getView().isShown();
        });
    }
}
