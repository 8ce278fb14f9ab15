package interfaces;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.extras.ContactIntents;

import model.Song;

/**
 * The host screen as the fragments, adapters and services see it. MainActivity implements it and
 * the fragments cast their context to it in onAttach.
 */
public interface RadioXdevelInterface {

    ViewPager getViewPager();

    Boolean getMeterSetting();

    Boolean isTablet();

    Activity getActivity();

    void openUrl(String url);

    Boolean hasBanners(String tag);

    /**
     * position is a tab index. NotificationIntentService casts the fragment at TAB_RADIO to
     * PlayFragment, so that tab must hold one.
     */
    Fragment getFragmentAt(int position);

    void showMediaItem(Song record, Boolean fullCover);

    int getCurrentTab();

    void refreshTabs();

    void markStopped();

    void refreshFavorites();

    Boolean isLargeScreen();

    ContactIntents getNavigator();

    void showFragment(Fragment fragment);

    void confirmDeleteSong(RecyclerView.ViewHolder viewHolder);

    void replaceFragment(Fragment fragment, Boolean addToBackStack);

    void startVuMeter();

    Boolean hasAdConfig();

    Boolean isAutoPlayEnabled();

    void selectTabIndex(int tabIndex);

    Boolean isPaused();
}
