/*
 * Builds the app's main screen: a pager of tabs for the radio player, menus, media, charts and
 * user pages, with a toolbar, a bottom play bar that has its own volume slider, a stereo level
 * meter and a strip for banners or an ad. onCreate reads the shared app configuration and works
 * out the tab numbering and theme colours, which it keeps in public static fields. It then wires
 * the views and the pager, and loads banners or an ad once consent allows. Full-screen pages
 * opened through showFragment cover the pager inside an anchor view. The back key and the toolbar
 * back button step back through those pages and the tab wrappers' child back stacks, then return
 * to the start tab, then leave. Background threads run the level meter, the banner rotation and
 * the volume slider's auto-hide, and hand their view work back to the main thread.
 */
package com.telvenia.radioxdevel;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.gartetro.iab.ConsentCallback;
import com.un4seen.bass.BASS;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.utils.BitmapDataObject;
import com.telvenia.radioxdevel.utils.CustomViewPager;
import com.telvenia.radioxdevel.utils.MyBass;
import com.telvenia.radioxdevel.utils.MyOneSignal;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import interfaces.RadioXdevelInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.ui.SettingsFragment;
import app.ui.SongDetailsFragment;
import app.ui.UserFragment;
import app.ui.WebFragment;
import app.ui.PlanningListFragment;
import app.ui.PlanningWrapperFragment;
import app.ui.InfoFragment;
import app.ui.MediaFragment;
import app.ui.PodcastListFragment;
import app.ui.MediaWrapperFragment;
import app.ui.MenuWrapperFragment;
import app.ui.PodcastWrapperFragment;
import app.ui.PodcastCategoryListFragment;
import app.ui.ChartWrapperFragment;
import app.ui.ContactFragment;
import app.ui.DashboardFragment2;
import app.ui.FavoriteFragment;
import app.ui.FrequenciesFragment;
import app.ui.LastSongsFragment;
import app.ui.MenuFragment;
import app.ui.PlayFragment;

import app.extras.AppUtils;
import app.extras.ContactIntents;
import app.extras.UrlBuilder;

import model.AppConfig;
import model.ThemeConfig;
import model.BannerItem;
import model.FeedItem;
import model.Song;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.facebook.appevents.AppEventsLogger;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.initialization.InitializationStatus;

/**
 * Serves as the host that fragments reach through the RadioXdevelInterface methods, and as a
 * ConsentCallback so that consent changes reload banners and ads. onCreate stores the newest
 * instance in the static field that getInstance() returns.
 */
public class MainActivity extends FragmentActivity implements RadioXdevelInterface, ConsentCallback {

    /**
     * Created once per process by initMediaSession and kept across activity instances; each new
     * activity replaces only its callback.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * Volume state for the music stream, filled in onCreate. currentVolume is the level the
     * sliders and volume icons show, and both the slider listener and the volume-key handler write
     * it.
     */
    public static AudioManager audioManager;
    public static Integer maxVolume, currentVolume;
    /**
     * Theme colours that applyTheme parses from the configuration's colour strings; the shaded
     * variants are derived from them with AppUtils.shadeColor. Because they are static, they keep
     * the last theme applied in this process.
     */
    public static int toolbarColor, statusBarColor, toolbarTextColor, accentColor, dividerColor, bannerColor, tvBackgroundColor, activeIconColor, playBarColor, secondaryColor, meterColor, progressColor, highlightColor, lightHighlightColor, darkHighlightColor, selectedIconColor, tvAccentColor, lightAccentColor, tvTextColor;
    public static int buttonTextColor, iconColor, foregroundColor;
    public final static String TAG = MainActivity.class.getSimpleName();
    private static MainActivity instance;
    /**
     * Null until isTvMode() first asks the UiModeManager; after that it holds that answer for the
     * rest of the process.
     */
    public static Boolean tvModeCache;
    /**
     * Height of the banner strip in pixels. loadConsentAndBanners sets it before any banner loads,
     * and startBannerTurnover applies it to the banner view.
     */
    public static int bannerHeightPx;
    /**
     * The page the app opens on and the page goToHomeTab returns to; set in onCreate after
     * configureTabs has numbered the tabs.
     */
    public static int startTabIndex;
    private AppConfig appConfig;
    public final static Boolean defaultTrue = true;
    private final static Boolean defaultMeterSetting = defaultTrue;
    /**
     * The page index of each tab inside the pager, rewritten by configureTabs for the detected
     * layout; -1 marks a tab the layout does not have. Each layout numbers its tabs 0..n-1 with no
     * gaps, and getCount, getItem and getTabIcon rely on that.
     */
    public static int TAB_MENU = 0, TAB_PODCAST = 1, TAB_MEDIA = 2, TAB_RADIO = 3, TAB_TV = 4, TAB_CHART = 5, TAB_LASTSONGS = 6, TAB_PLANNING = 7, TAB_FAVORITES = 8, TAB_CONTACTS = 9, TAB_USER = 10;
    public static Integer defaultTabCount = 2;
    /**
     * setupTvMode sets this to 5 when the app runs on a television.
     */
    public static int layoutMode = 1;
    private AppCompatImageButton backButton, settingsButton, infoButton, frequencyButton, tvTabMenuButton, tvTabMediaButton, tvTabPlayButton, tvTabPlayVideoButton, tvTabChartButton, tvTabUserButton, tvTabInfoButton;
    private LinearLayout tvTabBar;
    private CustomViewPager pager;
    private FrameLayout anchorLayout;
    private TabLayout tabLayout;
    /**
     * Banners parsed from the banner feed. Whether this list has entries is what hasBanners
     * reports, and it decides between the banner rotation and an ad.
     */
    private List<BannerItem> bannerItems = new ArrayList<>();
    /**
     * bannerUrl is the link of the banner image on screen now. pendingBannerUrl holds the link of
     * the image being loaded and is copied into bannerUrl only when that image arrives, so a click
     * always opens the link of the image the user sees.
     */
    private String bannerUrl, pendingBannerUrl;
    private Toolbar toolbar;
    private TextView titleView;
    private FragmentPagerAdapter pagerAdapter;
    private ProgressBar leftLevelBar, rightLevelBar;
    /**
     * Placeholder entries from the same banner feed; the first one's image becomes the dashboard
     * placeholder bitmap.
     */
    public List<BannerItem> placeholderList = new ArrayList<>();
    /**
     * The level-meter thread and the banner-rotation thread each take their lock with tryLock. A
     * second start while a loop is running therefore returns at once instead of starting a second
     * loop.
     */
    Lock meterLock = new ReentrantLock();
    Lock bannerLock = new ReentrantLock();
    /**
     * tabsListenerAttached stops selectTab from adding a second tab listener; volumeHideScheduled
     * limits showVolumeBar to one hide thread; vuMeterStopped ends the meter loop; paused follows
     * onPause and onResume for isPaused().
     */
    private Boolean tabsListenerAttached = false, volumeHideScheduled = false, vuMeterStopped = false, paused = false;
    private AdView adView;
    private LinearLayout playBarView, meterLayout, volumeLayout, infoLayout;
    /**
     * True once the ad view has loaded an ad, and false again after a failed load.
     */
    public Boolean adLoaded = false;
    private ContactIntents navigator;
    private SharedPreferences preferences;
    private Context appContext;
    AppEventsLogger facebookLogger;
    /**
     * Uptime in milliseconds of the last volume slider change; the hide thread in showVolumeBar
     * waits until 3 s have passed since this moment.
     */
    private long lastVolumeTouchTime;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatImageButton volumeButton;
    private AppCompatImageView logoView;

    /**
     * Supplies one fragment per tab position by matching the position against the TAB_* indices.
     * It also remembers which page is primary so that getCurrentFragment() can reach it.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Set by setPrimaryItem; null until the pager has chosen a primary page.
         */
        private Fragment currentFragment;

        MainPagerAdapter(FragmentManager mgr) {

            super(mgr);
        }

        @Override
        public int getCount() {

            // The page count is the highest index in use plus one: TAB_USER when the layout has a
            // user tab, otherwise TAB_CONTACTS. The basic layout has TAB_USER = 1 and gets 2
            // pages; layout6 has TAB_USER = -1 and TAB_CONTACTS = 4 and gets 5 pages.
            if (MainActivity.TAB_USER > 0)
                return MainActivity.TAB_USER + 1;
            else
                return MainActivity.TAB_CONTACTS + 1;
        }

        @Override
        public int getItemPosition(Object object) {

            // Reporting every page as changed makes the pager rebuild its pages on
            // notifyDataSetChanged, which refreshTabs relies on. FragmentPagerAdapter then
            // reattaches the existing fragment stored under that page's tag.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // setupWithViewPager copies these empty titles onto the tabs, and selectTab then sets
            // the real tab text and icons.
            return "";
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // The cast holds because getItem returns a Fragment for every position.
            if (getPrimaryFragment() != object) this.currentFragment = (Fragment) object;

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            // A TAB_* value of -1 never matches, because positions start at 0. A position that
            // matches no TAB_* index falls through to the placeholder page.
            if (position == MainActivity.TAB_MENU) {

                return MenuWrapperFragment.newInstance();
            } else if (position == MainActivity.TAB_PODCAST) {

                return PodcastWrapperFragment.newInstance();
            } else if (position == MainActivity.TAB_MEDIA) {

                return MediaWrapperFragment.newInstance();
            } else if (position == MainActivity.TAB_RADIO) {

                return PlayFragment.newInstance();
            } else if (position == MainActivity.TAB_TV) {

                return PlayFragment.newInstance(MainActivity.TAB_TV);
            } else if (position == MainActivity.TAB_CHART) {

                return ChartWrapperFragment.newInstance();
            } else if (position == MainActivity.TAB_LASTSONGS) {

                return LastSongsFragment.newInstance();
            } else if (position == MainActivity.TAB_PLANNING) {

                return PlanningWrapperFragment.newInstance();
            } else if (position == MainActivity.TAB_FAVORITES) {

                return FavoriteFragment.newInstance();
            } else if (position == MainActivity.TAB_CONTACTS) {

                return ContactFragment.newInstance();
            } else if (position == MainActivity.TAB_USER) {

                return UserFragment.newInstance();
            } else {
                // Return a PlaceholderFragment (defined as a static inner class below).
                return PlaceholderFragment.newInstance(position + 1);
            }
        }

        Fragment getPrimaryFragment() {

            return currentFragment;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public final static String TAG = PlaceholderFragment.class.getSimpleName();

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {

            // Stores the section number in the arguments bundle, where onCreateView reads it back;
            // arguments survive the fragment being recreated, unlike constructor values.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
            // Without arguments the label keeps the text from the layout.
            if (getArguments() != null) {
                TextView textView = rootView.findViewById(R.id.section_label);
                textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            }
            return rootView;
        }
    }

    /**
     * Returns the activity that ran onCreate most recently, or null before the first one has.
     */
    public static MainActivity getInstance() {

        return instance;
    }

    @Override
    public ViewPager getViewPager() {

        return pager;
    }

    /**
     * Reads the level-meter preference; if the user has never set it, the meter is on.
     */
    @Override
    public Boolean getMeterSetting() {

        return preferences.getBoolean(getString(R.string.sp_key_settings_meter), defaultMeterSetting);
    }

    @Override
    public Boolean isTablet() {

        // Comes from a boolean resource, so the value follows the resource qualifiers of the
        // current configuration.
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public MainActivity getActivity() {

        // Returns the static instance, which is the newest activity and not necessarily this one
        // when more than one exists.
        return instance;
    }

    @Override
    public void openUrl(String url) {

        // Does nothing for null, for an empty string or for the literal text "null".
        if (url != null && !url.equals("null") && !url.equals("")) {

            // Resets PlayVideoActivity's wasPlayingOnPause flag to false before another app takes
            // over the screen.
            PlayVideoActivity.setWasPlayingOnPause(false);
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                showFragment(WebFragment.newInstance(url));
            }
        }
    }

    @Override
    public Boolean hasBanners(String tag) {

        // True when the parsed banner list has at least one entry.
        return bannerItems != null && !bannerItems.isEmpty();
    }

    @Override
    public Fragment getFragmentAt(int position) {

        // FragmentPagerAdapter stores each page's fragment under a tag made from the pager id and
        // the position, so this finds a page without going through the adapter. It returns null
        // when the page has not been created yet.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Override
    public void showMediaItem(Song record, Boolean fullCover) {

        // Because && binds tighter than ||, details are skipped when detailsEnabled is explicitly
        // false or when the record is a podcast; a null detailsEnabled counts as enabled.
        if (record.detailsEnabled != null && !record.detailsEnabled || record.type.equals("Podcast"))
            return;

        showFragment(SongDetailsFragment.newInstance(record, fullCover));
    }

    @Override
    public int getCurrentTab() {

        return pager.getCurrentItem();
    }

    @Override
    public void refreshTabs() {

        // notifyDataSetChanged rebuilds the pages, because getItemPosition returns POSITION_NONE.
        // selectTab then reapplies the icons, colours and title for the current page.
        Objects.requireNonNull(pager.getAdapter()).notifyDataSetChanged();
        selectTab(pager.getCurrentItem());
    }

    @Override
    public void markStopped() {

        // Only raises the flag; the meter thread reads it at its next fifth sample and then zeroes
        // the bars.
        vuMeterStopped = true;
    }

    public void logFacebookEvent(String eventName) {

        // Events are logged only when the Facebook login scheme resource is not empty. The logger
        // is created on the first event and reused after that.
        if (!getString(R.string.fb_login_protocol_scheme).equals("")) {

            if (facebookLogger == null) facebookLogger = AppEventsLogger.newLogger(this, getString(R.string.facebook_app_id));
            // Each event name gets the "Android - " prefix, so "startup completed" is logged as
            // "Android - startup completed".
            facebookLogger.logEvent("Android - " + eventName);
        }
    }

    @Override
    public void refreshFavorites() {

        // Does nothing when no favorites fragment exists.
        FavoriteFragment fragment = findFavoriteFragment();

        if (fragment != null) {

            fragment.refreshList();
        }
    }

    private FavoriteFragment findFavoriteFragment() {
        // In layout6 the favorites list is a pager page. In the other layouts it is a full-screen
        // fragment looked up by tag in the activity's fragment manager, and the result is null
        // when that fragment is not shown.
        return (FavoriteFragment) (isLayout6Version() ? getFragmentAt(TAB_FAVORITES) : getSupportFragmentManager().findFragmentByTag(FavoriteFragment.TAG));
    }

    public static String getAppVersionType() {

        // Returns an empty name when the configuration has not loaded. In that case every
        // isXxxVersion check is false and configureTabs uses its last branch.
        String versionType;
        AppConfig appConfig = RadioTelveniaApplication.getRadioResult();

        if (appConfig != null) {

            // The menu tab exists when any one of its five items is configured.
            Boolean menuTab = appConfig.getLastSongsItem() != null || appConfig.getPlanningItem() != null || appConfig.getWebItem() != null || appConfig.getPodcastItem() != null || appConfig.getVideoPodcastItem() != null;
            Boolean chartTab = appConfig.getChartItem() != null;
            // Televisions never get the media tab.
            Boolean mediaTab = appConfig.getMediaItem() != null && !isTvMode();

            Log.d(TAG, "getAppVersionType tabs: menuTab " + menuTab + ", chartTab " + chartTab + ", mediaTab " + mediaTab);

            // Layout type 6 takes priority over the tab flags. Otherwise the three flags choose
            // the name: menu and media with no chart gives "menu_3nd_media", and no tabs at all
            // gives "basic".
            if (RadioTelveniaApplication.getRadioResult().getThemeConfig().layoutType == 6) {

                versionType = "layout6";
            } else if (menuTab && chartTab && mediaTab) {

                versionType = "pro";
            } else if (menuTab && chartTab && !mediaTab) {

                versionType = "menu_3nd_chart";
            } else if (!menuTab && chartTab && !mediaTab) {

                versionType = "menu_chart";
            } else if (menuTab && !chartTab && !mediaTab) {

                versionType = "menu";
            } else if (!menuTab && !chartTab && mediaTab) {

                versionType = "media";
            } else if (menuTab && !chartTab && mediaTab) {

                versionType = "menu_3nd_media";
            } else if (!menuTab && chartTab && mediaTab) {

                versionType = "chart_3nd_media";
            } else {

                versionType = "basic";
            }

            Log.d(TAG, "getAppVersionType " + versionType);
        } else
            versionType = "";

        return versionType;
    }

    /**
     * Returns the drawable for a page index, or -1 when the layout shows that tab without an icon.
     * An unknown index throws IllegalArgumentException; pages passed in by selectTab always match,
     * because each layout numbers its pages without gaps.
     */
    private int getTabIcon(int tabId) {

        int icon = -1;

        if (isKissKissVersion()) {

            if (tabId == TAB_USER)
                icon = R.drawable.ic_ms_heart;
        } else {

            if (tabId == TAB_MENU) {
                // The menu icon is chosen from a bit set of the configured menu items: 1 for last
                // songs (only with a non-empty URL), 2 planning, 4 web, 8 podcast, 16 video
                // podcast. The set is built only for layout type 0.
                int menuFlags = 0;
                if (appConfig.getThemeConfig().layoutType == 0) {
                    if (appConfig.getLastSongsItem() != null && !RadioTelveniaApplication.getRadioResult().getLastSongsItem().url.equals("")) {
                        menuFlags = 1;
                    }
                    if (appConfig.getPlanningItem() != null) {
                        menuFlags = menuFlags | 2;
                    }
                    if (appConfig.getWebItem() != null) {
                        menuFlags = menuFlags | 4;
                    }
                    if (appConfig.getPodcastItem() != null) {
                        menuFlags = menuFlags | 8;
                    }
                    if (appConfig.getVideoPodcastItem() != null) {
                        menuFlags = menuFlags | 16;
                    }
                }
                // A single menu item gets its own icon; any mix of items, or none, gets the
                // generic menu icon. Last songs plus planning gives 3, which shows the menu icon.
                if (menuFlags == 1)
                    icon = R.drawable.ic_ms_timer;
                else if (menuFlags == 2)
                    icon = R.drawable.ic_ms_calendar;
                else if (menuFlags == 4)
                    icon = R.drawable.ic_ms_globe;
                else if (menuFlags == 8)
                    icon = R.drawable.ic_headphone;
                else if (menuFlags == 16)
                    icon = R.drawable.ic_ms_video_podcast;
                else
                    icon = R.drawable.ic_ms_menu;
            } else if (tabId == TAB_PODCAST)
                icon = R.drawable.ic_headphone;
            else if (tabId == TAB_MEDIA)
                icon = R.drawable.ic_photo_filter;
            else if (tabId == TAB_RADIO)
                icon = R.drawable.ic_play_circle_outline_white_24dp;
            else if (tabId == TAB_TV)
                icon = R.drawable.ic_channel_chooser;
            else if (tabId == TAB_CHART)
                icon = R.drawable.ic_chart_24dp;
            else if (tabId == TAB_LASTSONGS)
                icon = R.drawable.ic_ms_timer;
            else if (tabId == TAB_PLANNING)
                icon = R.drawable.ic_ms_calendar;
            else if (tabId == TAB_FAVORITES)
                icon = R.drawable.ic_ms_heart;
            else if (tabId == TAB_CONTACTS || tabId == TAB_USER)
                icon = R.drawable.ic_account_circle_white_24dp;
            else
                throw new IllegalArgumentException("No icon id for the given tab id");
        }

        return icon;
    }

    private String getTabTitle(int tabId) {

        // Tab text is used only in the kisskiss layout, where it is upper-cased; every other
        // layout shows icon-only tabs with empty text.
        int title = -1;

        if (isKissKissVersion()) {

            if (tabId == TAB_MENU)
                title = R.string.tab_menu;
            else if (tabId == TAB_PODCAST)
                title = R.string.tab_podcast;
            else if (tabId == TAB_MEDIA)
                title = R.string.tab_social;
            else if (tabId == TAB_RADIO)
                title = R.string.tab_radio;
            else if (tabId == TAB_TV)
                title = R.string.tab_tv;
            else if (tabId == TAB_CHART)
                title = R.string.tab_chart;
            else if (tabId == TAB_PLANNING)
                title = R.string.tab_planning;
            else if (tabId == TAB_USER)
                title = R.string.tab_favorites;
            else
                throw new IllegalArgumentException("No icon id for the given tab id");

            return getString(title).toUpperCase();
        } else
            return "";
    }

    public static Boolean isLocked() {

        return false;
    }

    public static Boolean isDisabledFlag() {

        return false;
    }

    /**
     * Each isXxxVersion check rebuilds the version name from the configuration and compares it.
     * Nothing is cached, so the answer follows the configuration loaded at the moment of the call.
     */
    public static Boolean isBasicVersion() {

        return getAppVersionType().equals("basic");
    }

    public static Boolean isKissKissVersion() {

        return getAppVersionType().equals("kisskiss");
    }

    public static Boolean isKissKissAltVersion() {

        return getAppVersionType().equals("kisskiss_");
    }

    public static Boolean isLayout6Version() {

        return getAppVersionType().equals("layout6");
    }

    public static Boolean isMenuVersion() {

        return getAppVersionType().equals("menu");
    }

    public static Boolean isMenuChartVersion() {

        return getAppVersionType().equals("menu_chart");
    }

    public static Boolean isMenu3ndChartVersion() {

        return getAppVersionType().equals("menu_3nd_chart");
    }

    public static Boolean isMenu3ndMediaVersion() {

        return getAppVersionType().equals("menu_3nd_media");
    }

    public static Boolean isMediaVersion() {

        return getAppVersionType().equals("media");
    }

    public static Boolean isChart3ndMediaVersion() {

        return getAppVersionType().equals("chart_3nd_media");
    }

    public static Boolean isPodcastVersion() {

        return getAppVersionType().equals("podcast");
    }

    public static Boolean hasTabLayout() {

        // Layout types 1, 2, 3 and 5 use the tab-bar layout. In that layout the app starts on the
        // menu tab, and the menu tab's title is the app name.
        int layoutType = RadioTelveniaApplication.getRadioResult().getThemeConfig().layoutType;

        return layoutType == 1 || layoutType == 2 || layoutType == 3 || layoutType == 5;
    }

    public static Boolean isFavoritesOnlyMode() {

        // The user tab shows the favourites alone when they are switched on and the contacts are
        // switched off.
        AppConfig appConfig = RadioTelveniaApplication.getRadioResult();

        return appConfig.isFavoritesEnabled() && !appConfig.isContactsEnabled();
    }

    public static Boolean isTvMode() {

        // Asks the system once per process; later calls return the cached flag even if the UI mode
        // changes.
        if (tvModeCache == null) {

            UiModeManager uiModeManager = (UiModeManager) RadioTelveniaApplication.getAppContext().getSystemService(UI_MODE_SERVICE);
            tvModeCache = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }

        return tvModeCache;
    }

    private boolean isVideoModeActive() {

        // Returns false until the play page has been created; without a play page, video mode
        // counts as off.
        PlayFragment playTab = (PlayFragment) getFragmentAt(TAB_RADIO);

        return playTab != null && playTab.isVideoModeEnabled();
    }

    /**
     * Shows the play bar volume slider. While the slider is visible, a background thread hides it
     * again 3 s after the last change. toggle only matters when the slider is already visible:
     * true toggles it off straight away.
     */
    private void showVolumeBar(Boolean toggle) {

        // Sets the slider's range and position again on each call, so it reflects any volume
        // change made since it was last shown.
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);

        // Only a hidden slider starts the hide timer. A slider that is already visible is left
        // alone, or hidden at once when toggle is true.
        if (volumeLayout.getVisibility() != View.VISIBLE) {

            volumeLayout.setVisibility(View.VISIBLE);
            // The volume slider and the info row share the play bar, and only one of them shows at
            // a time.
            infoLayout.setVisibility(View.GONE);

            // On televisions focus moves to the slider so the remote can change it, and it returns
            // to the volume button when the slider hides.
            if (isTvMode())
                volumeSeekBar.requestFocus();

            lastVolumeTouchTime = SystemClock.uptimeMillis();

            if (!volumeHideScheduled) {

                volumeHideScheduled = true;
                final Thread hideThread = new Thread() {
                    @Override
                    public void run() {

                        try {
                            // Checks every 250 ms until 3 s have passed since the last slider
                            // change, so each change extends the wait. If the slider is shown at 0
                            // ms and changed at 2000 ms, the first check at or after 5000 ms ends
                            // the wait.
                            while (SystemClock.uptimeMillis() < lastVolumeTouchTime + 3000)
                                Thread.sleep(250);

                            runOnUiThread(new Runnable() {
                                public void run() {

                                    volumeLayout.setVisibility(View.GONE);
                                    infoLayout.setVisibility(View.VISIBLE);
                                    if (isTvMode())
                                        volumeButton.requestFocus();
                                }
                            });

                            // Cleared after the hide has been posted to the main thread, so the
                            // next showVolumeBar call can start a new hide thread.
                            volumeHideScheduled = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };

                hideThread.start();
            }
        } else if (toggle) {

            volumeLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void animatePlayBar() {

        // In video mode the play bar is not brought back.
        if (isVideoModeActive())
            return;

        // Slides the play bar back to its resting place. When the slide starts, the meter is
        // pushed down by its own height and the bar becomes visible; when the slide ends, the
        // meter returns. Each call replaces the listener on the play bar's animator.
        playBarView.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                meterLayout.animate().translationY(0);
            }

            @Override
            public void onAnimationStart(Animator animator) {

                super.onAnimationStart(animator);

                meterLayout.animate().translationY(meterLayout.getHeight());
                playBarView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showInfoBar() {

        // Slides the play bar down by twice its height. The bar is hidden as soon as the slide
        // starts, and the meter moves back into place.
        playBarView.animate().translationY(playBarView.getHeight() * 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {

                super.onAnimationStart(animator);

                meterLayout.animate().translationY(0);
                playBarView.setVisibility(View.GONE);
            }
        });

        // Makes sure the play bar shows its info row, not the volume slider, the next time it
        // appears.
        volumeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    private void updateTitle(int page) {

        String title = "";

        // Each page has its own title; a page that matches no tab, such as a placeholder, gets an
        // empty one.
        if (page == TAB_MENU) {

            if (MainActivity.hasTabLayout()) {

                title = RadioTelveniaApplication.getRadioResult().getAppName();
            } else {
                title = getString(R.string.tab_menu_name);
            }
        } else if (page == TAB_RADIO) {

            // The radio and TV pages show what is playing, and fall back to the app name when
            // nothing is.
            if (PlayFragment.currentTitle == null || PlayFragment.currentTitle.equals(""))
                title = appConfig.getAppName();
            else
                title = PlayFragment.currentTitle;
        } else if (page == TAB_TV) {

            if (PlayFragment.currentTitle == null || PlayFragment.currentTitle.equals(""))
                title = appConfig.getAppName();
            else
                title = PlayFragment.currentTitle;
        } else if (page == TAB_MEDIA) {

            title = getString(R.string.tab_media_name);
        } else if (page == TAB_CHART) {

            title = getString(R.string.tab_chart_name);
        } else if (page == TAB_LASTSONGS) {

            title = getString(R.string.tab_lastsongs_name);
        } else if (page == TAB_PLANNING) {

            title = getString(R.string.tab_planning_name);
        } else if (page == TAB_FAVORITES) {

            title = getString(R.string.tab_favorites_name);
        } else if (page == TAB_PODCAST) {

            title = getString(R.string.tab_podcast_name);
        } else if (page == TAB_CONTACTS) {

            title = getString(R.string.tab_contacts_name);
        } else if (page == TAB_USER) {

            // The user page gets the signed-in title only when the play bar is on and a user is
            // logged in.
            title = appConfig.isPlayBarEnabled() && appConfig.isUserLoggedIn() ? getString(R.string.tab_user_name) : getString(R.string.tab1_name);
        }

        titleView.setText(title);
    }

    private void initPagerAdapter() {

        // Built on the activity's fragment manager, which is the manager getFragmentAt searches by
        // tag.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
    }

    private void applyTheme() {

        // Must run before onCreate colours the views. Color.parseColor throws
        // IllegalArgumentException for a colour string it cannot read.
        ThemeConfig theme = appConfig.getThemeConfig();

        toolbarColor = Color.parseColor(theme.toolbarColor);
        statusBarColor = AppUtils.shadeColor(toolbarColor, 0.8f);
        toolbarTextColor = Color.parseColor(theme.toolbarTextColor);
        accentColor = Color.parseColor(theme.accentColor);
        dividerColor = Color.parseColor(theme.dividerColor);
        // Text drawn straight on the page background takes the same colour as the other page texts.
        foregroundColor = dividerColor;
        bannerColor = Color.parseColor(theme.bannerColor);
        tvBackgroundColor = Color.parseColor(theme.tvBackgroundColor);
        activeIconColor = Color.parseColor(theme.activeIconColor);
        playBarColor = Color.parseColor(theme.playBarColor);
        secondaryColor = Color.parseColor(theme.secondaryColor);
        meterColor = Color.parseColor(theme.meterColor);
        progressColor = Color.parseColor(theme.progressColor);
        highlightColor = Color.parseColor(theme.highlightColor);
        lightHighlightColor = AppUtils.shadeColor(highlightColor, 1.25f);
        darkHighlightColor = AppUtils.shadeColor(highlightColor, 2);
        selectedIconColor = Color.parseColor(theme.selectedIconColor);
        // Dashboard button labels and icons take the colour of the menu cards' labels and icons.
        buttonTextColor = selectedIconColor;
        iconColor = selectedIconColor;
        setLightStatusBar(this, theme.statusBarStyle.toLowerCase().equals("light"));
        tvAccentColor = Color.parseColor(theme.tvAccentColor);
        lightAccentColor = AppUtils.shadeColor(tvAccentColor, 2);
        // A theme value of "#000000" leaves tvTextColor at whatever value it already had.
        if (!theme.tvTextColor.equals("#000000"))
            tvTextColor = Color.parseColor(theme.tvTextColor);
    }

    /**
     * Changes only the light-status-bar bit of the decor view's visibility flags and keeps all the
     * others.
     */
    private static final void setLightStatusBar(Activity activity, boolean lightStatusBar) {

        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(lightStatusBar ? (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    /**
     * Numbers the pages for the layout named by getAppVersionType, with -1 removing a tab. Layouts
     * that have no branch of their own, such as "pro", take the last branch: menu, media, radio,
     * chart, user. This must run before the pager adapter and the tab setup, which read these
     * indices.
     */
    private void configureTabs() {

        if (isBasicVersion()) {

            TAB_MENU = -1;
            TAB_PODCAST = -1;
            TAB_RADIO = 0;
            TAB_MEDIA = -1;
            TAB_TV = -1;
            TAB_CHART = -1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_USER = 1;
            TAB_CONTACTS = -1;
        } else if (isMenuVersion()) {

            TAB_MENU = 0;
            TAB_PODCAST = -1;
            TAB_RADIO = 1;
            TAB_MEDIA = -1;
            TAB_TV = -1;
            TAB_CHART = -1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 2;
        } else if (isMenuChartVersion()) {

            TAB_MENU = -1;
            TAB_PODCAST = -1;
            TAB_RADIO = 0;
            TAB_MEDIA = -1;
            TAB_TV = -1;
            TAB_CHART = 1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 2;
        } else if (isMenu3ndChartVersion()) {

            TAB_MENU = 0;
            TAB_PODCAST = -1;
            TAB_RADIO = 1;
            TAB_MEDIA = -1;
            TAB_TV = -1;
            TAB_CHART = 2;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 3;
        } else if (isMediaVersion()) {

            TAB_MENU = -1;
            TAB_PODCAST = -1;
            TAB_MEDIA = 0;
            TAB_RADIO = 1;
            TAB_TV = -1;
            TAB_CHART = -1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 2;
        } else if (isMenu3ndMediaVersion()) {

            TAB_MENU = 0;
            TAB_PODCAST = -1;
            TAB_MEDIA = 1;
            TAB_RADIO = 2;
            TAB_TV = -1;
            TAB_CHART = -1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 3;
        } else if (isChart3ndMediaVersion()) {

            TAB_MENU = -1;
            TAB_PODCAST = -1;
            TAB_MEDIA = 0;
            TAB_RADIO = 1;
            TAB_TV = -1;
            TAB_CHART = 2;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 3;
        } else if (isPodcastVersion()) {

            TAB_MENU = 0;
            TAB_PODCAST = 1;
            TAB_RADIO = 2;
            TAB_MEDIA = -1;
            TAB_TV = -1;
            TAB_CHART = -1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 3;
        } else if (isLayout6Version()) {

            TAB_MENU = -1;
            TAB_PODCAST = -1;
            TAB_RADIO = 0;
            TAB_MEDIA = -1;
            TAB_TV = -1;
            TAB_CHART = -1;
            TAB_LASTSONGS = 1;
            TAB_PLANNING = 2;
            TAB_FAVORITES = 3;
            TAB_CONTACTS = 4;
            TAB_USER = -1;
        } else if (isKissKissVersion()) {

            TAB_MENU = 0;
            TAB_PODCAST = -1;
            TAB_MEDIA = 1;
            TAB_RADIO = 2;
            TAB_TV = 3;
            TAB_CHART = -1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 4;
        } else if (isKissKissAltVersion()) {

            TAB_MENU = 0;
            TAB_PODCAST = -1;
            TAB_MEDIA = -1;
            TAB_RADIO = 1;
            TAB_TV = 2;
            TAB_CHART = -1;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = 3;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 4;
        } else {

            TAB_MENU = 0;
            TAB_PODCAST = -1;
            TAB_MEDIA = 1;
            TAB_RADIO = 2;
            TAB_TV = -1;
            TAB_CHART = 3;
            TAB_LASTSONGS = -1;
            TAB_PLANNING = -1;
            TAB_FAVORITES = -1;
            TAB_CONTACTS = -1;
            TAB_USER = 4;
        }
    }

    private void setupTabs() {

        // Colours page 0 as selected for the first pass; selectTabIndex later moves to the real
        // start tab.
        selectTab(0);
    }

    private void selectTab(int selectedPage) {

        // Sets the icon, text and tint of every tab on each call. The selected tab takes the
        // active colour (the selected-icon colour in kisskiss) and the others turn grey.
        for (int page = 0; page < tabLayout.getTabCount(); page++) {

            int iconId = getTabIcon(page);

            if (iconId != -1) {

                tabLayout.getTabAt(page).setIcon(iconId);
            }

            tabLayout.getTabAt(page).setText(getTabTitle(page));

            try {

                if (tabLayout.getTabAt(page).getIcon() != null) {

                    if (page == selectedPage)
                        tabLayout.getTabAt(page).getIcon().setColorFilter(isKissKissVersion() ? selectedIconColor : activeIconColor, PorterDuff.Mode.SRC_IN);
                    else
                        tabLayout.getTabAt(page).getIcon().setColorFilter(isKissKissVersion() ? ContextCompat.getColor(this, R.color.colorPrimaryDark) : ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        // The play bar is hidden on the radio page and whenever the configuration turns it off.
        if (selectedPage == TAB_RADIO || !appConfig.isPlayBarEnabled())
            playBarView.setVisibility(View.GONE);

        updateTitle(selectedPage);

        // The listener is attached only once, because refreshTabs calls selectTab again.
        if (!tabsListenerAttached) {

            tabsListenerAttached = true;
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                    // Tapping the current tab again reruns the selection steps, which also resets
                    // that tab's inner back stack.
                    onTabSelected(tab);
                }

                @Override
                public void onTabSelected(final TabLayout.Tab tab) {

                    // Tapping a tab while a full-screen page covers the pager closes that page and
                    // brings the pager back.
                    if (pager.getVisibility() == View.GONE) {

                        pager.setVisibility(View.VISIBLE);
                        anchorLayout.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }

                    if (tab.getIcon() != null) {
                        try {
                            tab.getIcon().setColorFilter(isKissKissVersion() ? selectedIconColor : activeIconColor, PorterDuff.Mode.SRC_IN);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    // On the radio and TV pages the play bar slides away; on the other pages it
                    // comes back.
                    if (tab.getPosition() == TAB_RADIO || tab.getPosition() == TAB_TV)
                        showInfoBar();
                    else
                        animatePlayBar();

                    // Tapping the menu, media or chart tab returns its wrapper to its first page.
                    // If the fragment at the wrapper's anchor is not a root list, every back stack
                    // entry except the first is popped, so 3 entries give 2 pops. Each
                    // popBackStack call queues one pop that runs later.
                    if (tab.getPosition() == TAB_MENU || tab.getPosition() == TAB_MEDIA || tab.getPosition() == TAB_CHART) {

                        int anchorId = -1;

                        if (tab.getPosition() == TAB_MENU)
                            anchorId = R.id.menu_wrapper_anchor;
                        else if (tab.getPosition() == TAB_MEDIA)
                            anchorId = R.id.media_wrapper_anchor;
                        else if (tab.getPosition() == TAB_CHART)
                            anchorId = R.id.chart_wrapper_anchor;

                        FragmentManager fragmentManager = getCurrentFragment().getChildFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentById(anchorId);

                        if (fragment != null && !(fragment instanceof MenuFragment) && !(fragment instanceof MediaFragment) && !(fragment instanceof PodcastCategoryListFragment)) {

                            int backStackCount = fragmentManager.getBackStackEntryCount();

                            if (backStackCount > 1) {

                                for (int i = 1; i < backStackCount; i++)
                                    fragmentManager.popBackStack();
                            }
                        }
                    }

                    updateTitle(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                    if (tab.getIcon() != null)
                        try {
                            tab.getIcon().setColorFilter(isKissKissVersion() ? ContextCompat.getColor(RadioTelveniaApplication.getAppContext(), R.color.colorPrimaryDark) : ContextCompat.getColor(RadioTelveniaApplication.getAppContext(), R.color.light_grey), PorterDuff.Mode.SRC_IN);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                }
            });
        }
    }

    private void setupTvMode() {

        // On televisions the TV tab bar replaces the phone tab bar and the toolbar's settings,
        // info and frequency buttons.
        if (isTvMode()) {

            RadioTelveniaApplication.logEvent("ANDROID_TV_start");
            layoutMode = 5;
            settingsButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            frequencyButton.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            tvTabBar.setVisibility(View.VISIBLE);
            pager.setTvMode(true);
            setupTvTabButtons();
        }
    }

    private void setupTvTabButtons() {

        // Uses the configured TV background unless it is white ("#FFFFFF" in any letter case); in
        // that case the lighter highlight shade is used.
        tvTabBar.setBackgroundColor(!RadioTelveniaApplication.getRadioResult().getThemeConfig().tvBackgroundColor.equalsIgnoreCase("#FFFFFF") ? MainActivity.tvBackgroundColor : MainActivity.lightHighlightColor);

        tvTabMenuButton = findViewById(R.id.tv_tab_menu);
        tvTabMediaButton = findViewById(R.id.tv_tab_media);
        tvTabPlayButton = findViewById(R.id.tv_tab_play);
        tvTabPlayVideoButton = findViewById(R.id.tv_tab_play_video);
        tvTabChartButton = findViewById(R.id.tv_tab_chart);
        tvTabUserButton = findViewById(R.id.tv_tab_user);
        tvTabInfoButton = findViewById(R.id.tv_tab_info);

        // A button is hidden when its tab has index -1 in the current layout. The info button has
        // no tab and stays visible.
        tvTabMenuButton.setVisibility(TAB_MENU == -1 ? View.GONE : View.VISIBLE);
        tvTabMediaButton.setVisibility(TAB_MEDIA == -1 ? View.GONE : View.VISIBLE);
        tvTabPlayButton.setVisibility(TAB_RADIO == -1 ? View.GONE : View.VISIBLE);
        tvTabPlayVideoButton.setVisibility(TAB_TV == -1 ? View.GONE : View.VISIBLE);
        tvTabChartButton.setVisibility(TAB_CHART == -1 ? View.GONE : View.VISIBLE);
        tvTabUserButton.setVisibility(TAB_USER == -1 ? View.GONE : View.VISIBLE);

        tvTabMenuButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
        tvTabMediaButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
        tvTabPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
        tvTabPlayVideoButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
        tvTabChartButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
        tvTabUserButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
        tvTabInfoButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);

        // The first highlighted button is the menu button in tab-bar layouts and the play button
        // otherwise.
        AppCompatImageButton activeButton = hasTabLayout() ? tvTabMenuButton : tvTabPlayButton;

        activeButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);

        // Each tab button selects its page, then tints itself active and every other button grey,
        // so only one button is highlighted after a click.
        tvTabMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTabIndex(TAB_MENU);
                tvTabMenuButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);
                tvTabMediaButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayVideoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabChartButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabUserButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabInfoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        });
        tvTabMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTabIndex(TAB_MEDIA);
                tvTabMediaButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);
                tvTabMenuButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayVideoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabChartButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabUserButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabInfoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        });
        tvTabPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTabIndex(TAB_RADIO);
                tvTabPlayButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);
                tvTabMenuButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayVideoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabMediaButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabChartButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabUserButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabInfoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        });
        tvTabPlayVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTabIndex(TAB_TV);
                tvTabPlayVideoButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);
                tvTabPlayButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabMenuButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabMediaButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabChartButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabUserButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabInfoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        });
        tvTabChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTabIndex(TAB_CHART);
                tvTabChartButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);
                tvTabMenuButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayVideoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabMediaButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabUserButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabInfoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        });
        tvTabUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTabIndex(TAB_USER);
                tvTabUserButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);
                tvTabMenuButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayVideoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabChartButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabMediaButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabInfoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        });
        tvTabInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The info button opens the info page full-screen instead of changing tabs, but it
                // takes the highlight the same way the tab buttons do.
                showFragment(InfoFragment.newInstance());
                tvTabInfoButton.setColorFilter(MainActivity.activeIconColor, PorterDuff.Mode.SRC_IN);
                tvTabMenuButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabPlayVideoButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabChartButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabMediaButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
                tvTabUserButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
            }
        });
    }

    public static boolean isSalesForceEnabled() {

        // Enabled only when both the application id resource and the access token resource are
        // non-empty.
        boolean enabled = !RadioTelveniaApplication.getAppContext().getString(R.string.salesforce_mc_application_id).equals("") && !RadioTelveniaApplication.getAppContext().getString(R.string.salesforce_mc_access_token).equals("");

        Log.d(TAG, "SalesForceIsEnabled " + enabled + " " + RadioTelveniaApplication.getAppContext().getString(R.string.salesforce_mc_application_id));
        return enabled;
    }

    public static boolean isGartetroEnabled() {

        // Enabled only when both the site id resource and the cookie policy id resource are
        // non-empty. When it is enabled, onCreate registers for consent changes, and banners wait
        // for consent.
        boolean enabled = !RadioTelveniaApplication.getAppContext().getString(R.string.gartetro_site_id).equals("") && !RadioTelveniaApplication.getAppContext().getString(R.string.gartetro_cookie_policy_id).equals("");

        Log.d(TAG, "GartetroIsEnabled " + enabled + " " + RadioTelveniaApplication.getAppContext().getString(R.string.gartetro_site_id) + " " + RadioTelveniaApplication.getAppContext().getString(R.string.gartetro_cookie_policy_id));
        return enabled;
    }

    private void initMediaSession() {

        // The session is static and created once per process, so later activity instances reuse
        // the first one; each instance sets its own callback, which looks up its own pages.
        if (mediaSession == null) {

            // The session accepts media buttons and transport controls; its callbacks go to
            // MediaSessionCallback.
            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
        mediaSession.setCallback(new MediaSessionCallback());
    }

    private void showNotificationRationale() {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        // OK sends the runtime permission request with request code 707, the code that
        // onRequestPermissionsResult checks.
        dialogBuilder.setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.notification_permission_required).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 707);
            }
        });

        //Creating dialog box
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Requests the banner feed as JSON through the application's request helper; the response goes
     * to bannerCallback and any failure goes to bannerErrorCallback.
     */
    private void loadBannerList() {

        String bannerUrl = RadioTelveniaApplication.getRadioResult().getBannerUrl();

        // A missing or empty feed URL sends no request.
        if (bannerUrl != null && !bannerUrl.equals("")) {

            Log.d(TAG, "volleyGetBannerList GetUrl " + bannerUrl);
            RadioTelveniaApplication.requestJson(bannerUrl, bannerCallback, bannerErrorCallback);
        }
    }

    /**
     * Fills both lists from the feed, then starts the banner rotation or, when there are no
     * banners, falls back to an ad.
     */
    private Response.Listener<JSONObject> bannerCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {

                // The lists are cleared before parsing. If parsing throws, bannerItems is left
                // empty, so the banner check inside initAdMob lets the ad load.
                bannerItems.clear();
                bannerItems.addAll(BannerItem.bannersFromJson(response));
                placeholderList.clear();
                placeholderList.addAll(BannerItem.placeholdersFromJson(response));

                // Downloads the first placeholder's image and keeps it as the dashboard's
                // placeholder bitmap.
                if (placeholderList.size() > 0) {

                    DashboardFragment2.placeholderBitmap = new BitmapDataObject(AppUtils.getBitmapFromUrl(placeholderList.get(0).imageUrl)).getBitmap();
                }

                if (bannerItems != null && !bannerItems.isEmpty())
                    startBannerTurnover();
                else
                    initAdMob();
            } catch (JSONException e) {

                initAdMob();
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Banners and ads load only when consent handling is disabled or consent has already been
     * given. onConsentChanged() calls this again when consent changes.
     */
    private void loadConsentAndBanners() {

        if (!isGartetroEnabled() || UrlBuilder.hasConsent()) {

            String bannerUrl = RadioTelveniaApplication.getRadioResult().getBannerUrl();
            int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;

            // The strip height is 0.15625 (5/32) of the smallest screen width converted with
            // AppUtils.dpToPx, truncated to a whole number. A width of 720 px gives a 112 px
            // strip.
            bannerHeightPx = (int) (AppUtils.dpToPx(this, smallestWidth) * 0.15625);

            // With no banner feed configured, the ad is tried straight away.
            if (bannerUrl != null && !bannerUrl.equals("")) {

                loadBannerList();
            } else {

                initAdMob();
            }
        }
    }

    private void requestNotificationPermission() {

        // Asks only outside TV mode, only on API 33 or later where posting notifications needs a
        // runtime grant, and only while the permission is not yet granted.
        if (!isTvMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            // The explanation dialog appears whenever the permission is missing; the request
            // itself is sent from the dialog's OK button.
            showNotificationRationale();
        }
    }

    /**
     * Any failure of the banner request falls back to the ad.
     */
    private Response.ErrorListener bannerErrorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            try {

                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());

                initAdMob();
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    public static void setLevelBarColor(ProgressBar bar, int color) {
        // Tints only the indeterminate drawable; the meter bars are tinted with
        // AppUtils.tintProgressBar instead.
        bar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public Boolean isLargeScreen() {
        try {
            // A configuration without this resource counts as not large.
            return getResources().getBoolean(R.bool.isH600dp);
        } catch (Resources.NotFoundException ex) {
            return false;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Televisions are locked to landscape and tablets may rotate freely; phones keep the
        // orientation they already have.
        if (isTvMode()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (isTablet()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Set before anything else can read getInstance(), such as the media session callback.
        instance = this;
        navigator = new ContactIntents(this);
        // Runs before the configuration is checked; getAppVersionType handles a missing
        // configuration by returning an empty name.
        configureTabs();

        appContext = this.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        appConfig = RadioTelveniaApplication.getRadioResult();

        // Without a loaded configuration none of the screen can be built, so the activity closes.
        if (appConfig == null) {

            finish();
            return;
        }

        initMediaSession();
        // The theme colours must exist before the status bar and the views below are coloured.
        applyTheme();

        MyOneSignal myOneSignal = new MyOneSignal(this);

        myOneSignal.init();

        ImageView bg = findViewById(R.id.main_bg_radio);
        Bitmap mainBg = appConfig.getMainBackground();

        if (mainBg != null) {

            // On televisions the background is passed through AppUtils.prepareTvBackground first.
            if (isTvMode()) {

                mainBg = AppUtils.prepareTvBackground(mainBg);
            }

            bg.setImageBitmap(mainBg);
        }

        Window window = getWindow();

        // The status bar colour takes effect only when translucency is off and the window draws
        // the system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);

        // Paired with the removeListener call in onDestroy.
        if (isGartetroEnabled())
            com.gartetro.iab.ConsentManager.addListener(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(toolbarTextColor);
        toolbar.setSubtitleTextColor(toolbarTextColor);
        titleView = findViewById(R.id.main_textview_title);
        titleView.setTextColor(toolbarTextColor);
        tabLayout = findViewById(R.id.tbl);
        tvTabBar = findViewById(R.id.tv_tab);
        anchorLayout = findViewById(R.id.main_anchor_point);
        backButton = findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackNavigation();
            }
        });
        settingsButton = findViewById(R.id.settings_imagebutton);
        settingsButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showFragment(SettingsFragment.newInstance());
            }
        });
        infoButton = findViewById(R.id.info_imagebutton);
        logoView = findViewById(R.id.toolbar_logo);

        // Logo mode 1 shows the toolbar logo image (the TV logo on televisions) in place of the
        // text title. Both modes give the info button the same tint and action.
        if (RadioTelveniaApplication.getRadioResult().getThemeConfig().logoMode == 1) {

            titleView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageBitmap(isTvMode() ? RadioTelveniaApplication.getRadioResult().getTvLogo() : RadioTelveniaApplication.getRadioResult().getToolbarLogo());
            infoButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showFragment(InfoFragment.newInstance());
                }
            });
        } else {

            titleView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            infoButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showFragment(InfoFragment.newInstance());
                }
            });
        }

        final FeedItem frequencyItem = RadioTelveniaApplication.getRadioResult().getFrequencyItem();

        frequencyButton = findViewById(R.id.freq_imagebutton);
        frequencyButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        // The button is hidden when no frequency item is configured, so the captured item is not
        // null when the button is clicked. HTML content opens as a titled web page; any other
        // content type shows the frequency list.
        frequencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFragment(frequencyItem.contentType.equalsIgnoreCase("HTML") ? WebFragment.newInstanceWithTitle(frequencyItem.url, frequencyItem.title) : FrequenciesFragment.newInstance());
            }
        });
        frequencyButton.setVisibility(frequencyItem != null ? View.VISIBLE : View.GONE);

        playBarView = findViewById(R.id.play_bar_view);
        playBarView.setBackgroundColor(playBarColor);

        // Reads the music stream's range and level once here; later changes arrive through the
        // slider listener and the volume keys.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeLayout = findViewById(R.id.playbar_volume_layout);
        infoLayout = findViewById(R.id.playbar_info_layout);
        volumeSeekBar = findViewById(R.id.playbar_volume_seek_bar);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only a drag writes the stream volume: the volume keys set the slider to the
                // level the system's own step gives. Every change pushes back the auto-hide.
                if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                currentVolume = progress;
                lastVolumeTouchTime = SystemClock.uptimeMillis();
                updateVolumeIcons();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        volumeButton = findViewById(R.id.playbar_volume_button);
        volumeButton.setVisibility(isTvMode() ? View.GONE : View.VISIBLE);
        // Sets the first icon from the level just read.
        updateVolumeIcons();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The volume button toggles the slider: it shows a hidden slider or hides a
                // visible one.
                showVolumeBar(true);
            }
        });
        meterLayout = findViewById(R.id.main_meter_view);
        meterLayout.setBackgroundColor(meterColor);
        leftLevelBar = findViewById(R.id.db_level_progress_bar_left);
        AppUtils.tintProgressBar(leftLevelBar, progressColor, meterColor);
        rightLevelBar = findViewById(R.id.db_level_progress_bar_right);
        AppUtils.tintProgressBar(rightLevelBar, progressColor, meterColor);
        initPagerAdapter();
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Keeps every page alive once it has been created, so getFragmentAt can find the play page
        // and the wrapper pages from any tab.
        pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        tabLayout.setBackgroundColor(MainActivity.tvBackgroundColor);
        // Creates one tab per adapter page; selectTab later replaces their empty titles.
        tabLayout.setupWithViewPager(pager);

        setupTabs();

        // In tab-bar layouts, phones and tablets start on the menu tab; other layouts and
        // televisions start on the radio page.
        startTabIndex = hasTabLayout() && !isTvMode() ? TAB_MENU : TAB_RADIO;

        selectTabIndex(startTabIndex);

        // Runs 50 ms later, after the posted page switch, so the title left on screen belongs to
        // the start tab.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                updateTitle(startTabIndex);
            }
        }, 50);

        // Loads banners or an ad now if consent allows it; otherwise onConsentChanged loads them
        // later.
        loadConsentAndBanners();
        setupTvMode();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (isGartetroEnabled())
            com.gartetro.iab.ConsentManager.removeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(TAG, "onKeyDown " + keyCode);

        try {
            Log.d(TAG, "onKeyDown view id " + getResources().getResourceName(getCurrentFocus().getId()));
        } catch (NullPointerException | Resources.NotFoundException e) {
            Log.e(TAG, e.toString());
        }

        AppCompatSeekBar playerVolumeSeekBar = findViewById(R.id.play_volume_seek_bar);

        // Each key handled here still goes on to super.onKeyDown afterwards, and that call's
        // result is returned.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                onBackNavigation();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:

                // On televisions, pressing down from a toolbar button moves focus to the radio
                // logo.
                if (isTvMode() && getCurrentFocus() != null && ((View) getCurrentFocus().getParent()).getId() == R.id.toolbar) {

                    findViewById(R.id.logo_radio).requestFocus();
                }

                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:

                if (isTvMode()) {

                    final PlayFragment fragment = (PlayFragment) getFragmentAt(TAB_RADIO);

                    if (fragment != null) {

                        // With an episode selected, rewind goes back an episode; without it, rewind
                        // changes channel. Each path respects its own lock, and the work is posted
                        // to the main thread.
                        if (RadioTelveniaApplication.currentEpisode != null && !fragment.episodeSkipLocked) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    fragment.restartOrPreviousEpisode();
                                }
                            });
                        } else if (RadioTelveniaApplication.currentEpisode == null && !fragment.skipLocked) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    fragment.skipChannel(-1);
                                }
                            });
                        }
                    }
                }

                break;

            // Key 3 is the forward version of rewind: it moves to the next episode when one is
            // selected and to the next channel otherwise, under the same locks.
            case KeyEvent.KEYCODE_3:

                if (isTvMode()) {

                    final PlayFragment fragment = (PlayFragment) getFragmentAt(TAB_RADIO);

                    if (fragment != null) {

                        if (RadioTelveniaApplication.currentEpisode != null && !fragment.episodeSkipLocked) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    fragment.skipTrack(1);
                                }
                            });
                        } else if (RadioTelveniaApplication.currentEpisode == null && !fragment.skipLocked) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    fragment.skipChannel(1);
                                }
                            });
                        }
                    }
                }

                break;

            case KeyEvent.KEYCODE_VOLUME_UP:

                // The stream level read here does not yet include this key press, so one step is
                // added to get the level the slider should show.
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1;

                // On the radio page the player's own slider shows the change; on other pages the
                // play bar slider appears, without toggling.
                if (tabLayout.getSelectedTabPosition() == TAB_RADIO) {

                    if (playerVolumeSeekBar != null) {
                        playerVolumeSeekBar.setProgress(currentVolume);
                        Fragment fragment = getCurrentFragment();

                        if (fragment instanceof PlayFragment) {
                            ((PlayFragment) fragment).showVolumeSeekBar(false);
                        }
                    }
                } else {

                    // When the value changes, setting the progress calls the slider listener with
                    // fromUser false. That records the level and refreshes the icons without
                    // writing to the stream.
                    volumeSeekBar.setProgress(currentVolume);
                    showVolumeBar(false);
                }

                ((PlayFragment) getFragmentAt(TAB_RADIO)).refreshVideoVolumeIcon();
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:

                // Works like volume up, but one step lower.
                currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1;

                if (tabLayout.getSelectedTabPosition() == TAB_RADIO) {

                    if (playerVolumeSeekBar != null) {
                        playerVolumeSeekBar.setProgress(currentVolume);
                        Fragment fragment = getCurrentFragment();

                        if (fragment instanceof PlayFragment) {
                            ((PlayFragment) fragment).showVolumeSeekBar(false);
                        }
                    }
                } else {

                    volumeSeekBar.setProgress(currentVolume);
                    showVolumeBar(false);
                }

                ((PlayFragment) getFragmentAt(TAB_RADIO)).refreshVideoVolumeIcon();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Reports key-up events as unhandled without calling super, so Activity's default key-up
        // handling, where a back press normally reaches onBackPressed, is skipped. The back key is
        // handled in onKeyDown instead.
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {

        return false;
    }

    public void onFavoriteRecordLongClick(View view) {

        // Expects findFavoriteFragment to return a fragment, and turns on swiping for that list.
        FavoriteFragment fragment = findFavoriteFragment();

        fragment.setSwipeEnabled(true);
    }

    public void updateVolumeIcons() {

        // Posted to the main thread so that any thread can call this method.
        Runnable task = new Runnable() {
            public void run() {

                // Chooses one of three icons: the muted icon at or below 0, the full icon at or
                // above the maximum, and the middle icon for anything between. With a maximum of
                // 15, level 7 shows the middle icon.
                if (MainActivity.currentVolume <= 0) {
                    Log.d(MainActivity.TAG, "sCurVolume 4 " + MainActivity.currentVolume);
                    volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                } else if (MainActivity.currentVolume >= MainActivity.maxVolume) {
                    volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                }

                // The player page's own volume button, looked up across the whole view tree, gets
                // the same icon when it exists.
                AppCompatImageButton playerVolumeButton = findViewById(R.id.play_volume_button);

                if (playerVolumeButton != null) {

                    if (MainActivity.currentVolume <= 0) {
                        playerVolumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                    } else if (MainActivity.currentVolume >= MainActivity.maxVolume) {
                        playerVolumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                    } else {
                        playerVolumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                    }
                }

                // The playback notification is refreshed as well when the MyBass instance exists.
                MyBass bass = MyBass.instance;

                if (bass != null)
                    bass.updateNotification();
            }
        };

        new Handler(getMainLooper()).post(task);
    }

    private void onBackNavigation() {

        // When the ContactIntents navigator reports that it is expanded, back is handed to the
        // play page (the TV page in kisskiss).
        if (navigator.isExpanded()) {

            PlayFragment fragment = (PlayFragment) getFragmentAt(isKissKissVersion() ? TAB_TV : TAB_RADIO);

            if (fragment != null) {

                fragment.handleBack();
            }
        } else {

            int anchor = R.id.planning_wrapper_anchor;
            FragmentManager fragmentManager;

            if (pager.getVisibility() != View.GONE) {

                int currentItem = pager.getCurrentItem();

                // On pages that have no wrapper back stack, back closes a selected podcast on
                // televisions and otherwise goes to the home tab.
                if (currentItem != TAB_MENU && currentItem != TAB_MEDIA && currentItem != TAB_CHART && currentItem != TAB_PODCAST && currentItem != TAB_PLANNING) {

                    if (PlayFragment.hasPodcastSelected() && isTvMode()) {

                        final PlayFragment fragment = (PlayFragment) getFragmentAt(TAB_RADIO);

                        if (fragment != null) {
                            fragment.closePodcast();
                            return;
                        }
                    }

                    goToHomeTab();

                    return;
                }

                // The planning tab keeps the default planning anchor; the other wrapper tabs use
                // their own anchors.
                if (currentItem == TAB_MENU)
                    anchor = R.id.menu_wrapper_anchor;
                else if (currentItem == TAB_MEDIA)
                    anchor = R.id.media_wrapper_anchor;
                else if (currentItem == TAB_CHART)
                    anchor = R.id.chart_wrapper_anchor;
                else if (currentItem == TAB_PODCAST)
                    anchor = R.id.podcast_wrapper_anchor;
                else if (currentItem != TAB_PLANNING)
                    anchor = -1;

                Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(anchor);

                // Because && binds tighter than ||, the podcast categories, podcast list and
                // planning list count as root pages only in their own layouts. At a root page, or
                // with one entry or fewer left, back goes to the home tab instead of popping.
                if (fragment instanceof MenuFragment || fragment instanceof MediaFragment || fragment instanceof PodcastCategoryListFragment && !isKissKissVersion() || fragment instanceof PodcastListFragment && isPodcastVersion() || fragment instanceof PlanningListFragment && isLayout6Version() || getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() <= 1) {

                    goToHomeTab();

                    return;
                }

                // A fragment tagged "web_radio" gets an extra pop here, so together with the pop
                // at the end two entries are removed.
                if (fragment.getTag().equals("web_radio"))
                    getCurrentFragment().getChildFragmentManager().popBackStack();

                fragmentManager = getCurrentFragment().getChildFragmentManager();
            } else {

                // The pager is hidden, so a full-screen page from showFragment is showing.
                // showFragment adds no back stack entry, so the count is 0 and the first back
                // press returns to the pager.
                fragmentManager = getSupportFragmentManager();

                if (fragmentManager.getBackStackEntryCount() <= 1) {

                    pager.setVisibility(View.VISIBLE);
                    anchorLayout.setVisibility(View.GONE);
                    updateTitle(pager.getCurrentItem());
                    backButton.setVisibility(View.GONE);

                    Fragment fragment;

                    if (pager.getCurrentItem() == TAB_MENU) {

                        fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
                        // After returning to the pager, the back button stays visible only when
                        // the tab's wrapper still shows a page below its root.
                        if (fragment != null && !(fragment instanceof MenuFragment)) backButton.setVisibility(View.VISIBLE);
                    } else if (pager.getCurrentItem() == TAB_MEDIA) {

                        fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof MediaFragment)) backButton.setVisibility(View.VISIBLE);
                    } else if (pager.getCurrentItem() == TAB_CHART) {

                        fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof PodcastCategoryListFragment)) backButton.setVisibility(View.VISIBLE);
                    } else if (pager.getCurrentItem() == TAB_PODCAST) {

                        fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.podcast_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof PodcastListFragment)) backButton.setVisibility(View.VISIBLE);
                    } else if (pager.getCurrentItem() == TAB_PLANNING) {

                        fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.planning_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof PlanningListFragment)) backButton.setVisibility(View.VISIBLE);
                    }

                    // Returning to the play page hides the play bar again.
                    if (getCurrentFragment() instanceof PlayFragment) {

                        showInfoBar();
                    }

                    return;
                }
            }

            // Otherwise one entry is popped from whichever fragment manager was chosen above.
            fragmentManager.popBackStack();
        }
    }

    private void goToHomeTab() {

        // Back from any other tab goes to the start tab; back on the start tab leaves the app.
        if (pager.getCurrentItem() != startTabIndex) {

            pager.setCurrentItem(startTabIndex);

            backButton.setVisibility(View.GONE);
        } else
            exitApp();
    }

    private void exitApp() {

        // Audio counts as live when the BASS channel is neither stopped nor paused, or when MyBass
        // reports itself active. In that case the user is asked first; otherwise the home screen
        // comes to the front and the activity is left running.
        int chanStatus = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());

        if (chanStatus != BASS.BASS_ACTIVE_STOPPED && chanStatus != BASS.BASS_ACTIVE_PAUSED || MyBass.isActive) {

            showExitDialog();
        } else {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    private void showExitDialog() {

        // No dialog is shown while the activity is finishing.
        if (!isFinishing()) {

            // OK finishes the activity, cancel closes the dialog, and the neutral button sends the
            // app to the background with a home intent.
            new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.exit_dialog_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    RadioTelveniaApplication.logEvent("APP_exit");
                    finish();
                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();
                }
            }).setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    RadioTelveniaApplication.logEvent("APP_background");
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            }).create().show();
        }
    }

    @Override
    public ContactIntents getNavigator() {

        return navigator;
    }

    @Override
    public void showFragment(Fragment fragment) {

        replaceFragment(fragment, false);
    }

    @Override
    public void confirmDeleteSong(final RecyclerView.ViewHolder viewHolder) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        // Confirms removal from favorites, on the favorites fragment that findFavoriteFragment()
        // gives.
        dialogBuilder.setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(getString(R.string.delete_song_dialog_msg)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The fragment is looked up again when the user confirms, so the favorites
                // fragment on screen at that moment removes the row.
                FavoriteFragment fragment = findFavoriteFragment();
                fragment.removeFavorite(viewHolder);
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public Fragment getCurrentFragment() {

        // The pager's primary page, which tab switching and back navigation use to reach a
        // wrapper's child fragments.
        return ((MainPagerAdapter) pagerAdapter).getPrimaryFragment();
    }

    @Override
    public void replaceFragment(Fragment fragment, Boolean addToBackStack) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.main_anchor_point);

        // When opening from the pager, any old fragment left at the anchor is removed, then the
        // pager hides and the anchor shows. When the anchor is already showing, a request for the
        // same fragment class as the one on screen is ignored.
        if (anchorLayout.getVisibility() != View.VISIBLE) {

            if (currentFragment != null) {

                fragmentManager.beginTransaction().remove(currentFragment).commit();
            }

            pager.setVisibility(View.GONE);
            anchorLayout.setVisibility(View.VISIBLE);
        } else if (currentFragment != null && currentFragment.getClass().equals(fragment.getClass()))
            return;

        backButton.setVisibility(View.VISIBLE);

        // The fragment is tagged with its simple class name, which also becomes the back stack
        // name when an entry is added.
        String backStateName = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom).replace(R.id.main_anchor_point, fragment, backStateName);

        // showFragment passes false, so full-screen pages replace each other without adding back
        // stack entries.
        if (addToBackStack)
            transaction.addToBackStack(backStateName);

        transaction.commit();
        // Brings the play bar up over the full-screen page.
        animatePlayBar();
    }

    @Override
    public void onConsentChanged() {
        // Reloads banners or an ad; loadConsentAndBanners does this only once consent has been
        // given.
        if (isGartetroEnabled()) {
            Log.d(TAG, "onConsentChanged " + com.gartetro.iab.ConsentManager.isConsentGiven());
            loadConsentAndBanners();
        }
    }

    @Override
    public void startVuMeter() {

        // Does nothing when the meter is turned off in settings.
        if (!getMeterSetting()) return;

        // Cleared before the thread starts, so a loop that is already running keeps going instead
        // of ending at its next check.
        vuMeterStopped = false;

        Runnable meterRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }

                // Only one meter loop runs at a time; if the lock is already held, the new thread
                // exits at once.
                if (meterLock.tryLock()) {

                    try {

                        // Waits up to 20 × 250 ms = 5 s for the channel to start playing, then
                        // samples anyway.
                        for (int i = 0; i < 20 && BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel()) != BASS.BASS_ACTIVE_PLAYING; i++) {

                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        // The channel is read once and sampled for the whole loop.
                        final int chan = PlayFragment.getBassChannel();

                        leftLevelBar = findViewById(R.id.db_level_progress_bar_left);
                        leftLevelBar.setMax(1000);
                        rightLevelBar = findViewById(R.id.db_level_progress_bar_right);
                        rightLevelBar.setMax(1000);

                        double count = 0;

                        // keep sampling while playing, stopping only on every fifth sample
                        do {

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }

                            // BASS returns each side's level in the range 0 to 1 over a 20 ms
                            // window, scaled here to the bars' 0 to 1000 range, so 0.5 becomes
                            // 500. The loop ends only after a multiple of 5 samples, that is every
                            // 500 ms.
                            final float[] levels = new float[2];
                            BASS.BASS_ChannelGetLevelEx(chan, levels, 0.02f, BASS.BASS_LEVEL_STEREO);
                            leftLevelBar.setProgress((int) (levels[0] * 1000));
                            rightLevelBar.setProgress((int) (levels[1] * 1000));

                            count++;
                        } while (count % 5 != 0 || BASS.BASS_ChannelIsActive(chan) == BASS.BASS_ACTIVE_PLAYING && !vuMeterStopped);

                        // The bars are zeroed when the loop ends so they do not stay frozen on the
                        // last reading.
                        leftLevelBar.setProgress(0);
                        rightLevelBar.setProgress(0);
                    } finally {
                        meterLock.unlock();
                    }
                }
            }
        };

        new Thread(meterRunnable).start();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void startBannerTurnover() {

        // With no banners there is nothing to rotate.
        if (!hasBanners("startBannerTurnover")) return;

        // Fills tvModeCache before the checks below.
        isTvMode();

        // Tablets are locked to portrait while banners are shown.
        if (isTablet()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final AppCompatImageView bannerView = findViewById(R.id.banner_imageview);

        // On televisions and tablets the whole banner image is fitted inside the strip.
        if (isTvMode() || isTablet()) {

            bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RadioTelveniaApplication.logEvent("BANNER_open_link");

                // Links containing "in_app=true" open in an in-app web page; all other links go
                // through openUrl.
                if (bannerUrl.contains("in_app=true")) {

                    showFragment(WebFragment.newInstanceWithTitle(bannerUrl, ""));
                } else
                    openUrl(bannerUrl);
            }
        });


        bannerView.getLayoutParams().height = bannerHeightPx;

        // Picasso delivers the bitmap here. Only a successful load changes the image and the link,
        // so after a failed load the previous banner and its link stay.
        final Target target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                bannerView.setImageBitmap(bitmap);
                bannerUrl = pendingBannerUrl;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        runOnUiThread(new Runnable() {
            public void run() {

                // On phones the play page resizes its logo to make room for the strip.
                bannerView.setVisibility(View.VISIBLE);

                if (!isTablet() && !isTvMode()) {

                    PlayFragment playTab = (PlayFragment) getFragmentAt(TAB_RADIO);

                    if (playTab != null) {
                        playTab.applyBannerLogoSize();
                    }
                }
            }
        });

        // The interval applied to banners whose own duration is 0.
        final Integer defaultInterval = RadioTelveniaApplication.getRadioResult().getBannerInterval();
        final Runnable turnoverRunnable = new Runnable() {
            @Override
            public void run() {

                // Only one rotation loop runs at a time; a second call's thread exits when the
                // lock is held.
                if (bannerLock.tryLock()) {

                    try {
                        // The destroyed check runs once per full pass over the banners.
                        turnover:
                        while (!isDestroyed()) {

                            int i = 0;

                            do {

                                // A final copy of the index for the runnable, because i changes
                                // before the runnable runs.
                                final int pos = i;

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        pendingBannerUrl = bannerItems.get(pos).linkUrl;
                                        Picasso.with(MainActivity.this)
                                                .load(bannerItems.get(pos).imageUrl)
                                                .into(target);
                                    }
                                });

                                try {
                                    // A duration of 0 falls back to the configured interval, and
                                    // both are in seconds. With durations 0 and 10 and an interval
                                    // of 8, the first banner shows for 8 s and the second for 10
                                    // s.
                                    Thread.sleep((bannerItems.get(i).duration == 0 ? defaultInterval : bannerItems.get(i).duration) * 1000);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }

                                i++;

                                // a single banner is shown once, several are rotated until
                                // the screen is destroyed
                                if (bannerItems.size() <= 1)
                                    break turnover;
                            } while (i < bannerItems.size());
                        }
                    } finally {
                        bannerLock.unlock();
                    }
                }
            }
        };

        new Thread(turnoverRunnable).start();
    }

    @Override
    public Boolean hasAdConfig() {

        return RadioTelveniaApplication.getRadioResult().getAdMobConfig() != null;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void initAdMob() {

        // An ad is used only when there are no banners and an ad configuration exists.
        if (hasBanners("initAdMob") || !hasAdConfig()) return;

        boolean isTabletDevice = isTablet();

        if (isTabletDevice) {

            // Tablets are locked to portrait while the ad is shown.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Starts the Mobile Ads SDK. The completion callback is empty, and the ad request below
        // does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError);
                Log.d(TAG, "initAdMob onAdFailedToLoad ");
                // A failed ad frees the strip, and on phones the play page sizes its logo for a 0
                // px banner.
                adView.setVisibility(View.GONE);
                adLoaded = false;

                if (!isTablet() && !isTvMode()) {
                    PlayFragment playTab = (PlayFragment) getFragmentAt(TAB_RADIO);

                    if (playTab != null) {

                        playTab.resizeLogoForBanner(0);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                Log.d(TAG, "initAdMob onAdLoaded");
                // A loaded ad takes the strip, and on phones the play page sizes its logo for it.
                adView.setVisibility(View.VISIBLE);
                adLoaded = true;

                if (!isTablet() && !isTvMode()) {
                    PlayFragment playTab = (PlayFragment) getFragmentAt(TAB_RADIO);

                    if (playTab != null) {
                        playTab.applyBannerLogoSize();
                    }
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Receives media-button and transport-control calls from the static media session and passes
     * them to the play page, posting the work to the main thread. Previous and next find the page
     * through getInstance(); the other handlers use the activity that set this callback.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onStop() {

            Log.d(TAG, "onStop");
        }

        @Override
        public void onSkipToPrevious() {

            final PlayFragment fragment = (PlayFragment) getInstance().getFragmentAt(TAB_RADIO);

            if (fragment != null) {

                // With a podcast selected, previous restarts the episode or goes back one;
                // otherwise it switches to the previous channel. Each path checks its own lock.
                if (PlayFragment.hasPodcastSelected() && !fragment.episodeSkipLocked) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            fragment.restartOrPreviousEpisode();
                        }
                    });
                } else if (!PlayFragment.hasPodcastSelected() && !fragment.skipLocked) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            fragment.skipChannel(-1);
                        }
                    });
                }
            }
        }

        @Override
        public void onSkipToNext() {

            try {
                final PlayFragment fragment = (PlayFragment) getInstance().getFragmentAt(TAB_RADIO);

                if (fragment != null) {

                    // With a podcast selected, next moves to the next episode; otherwise it
                    // switches to the next channel.
                    if (PlayFragment.hasPodcastSelected() && !fragment.episodeSkipLocked) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                fragment.skipTrack(1);
                            }
                        });
                    } else if (!PlayFragment.hasPodcastSelected() && !fragment.skipLocked) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                fragment.skipChannel(1);
                            }
                        });
                    }
                }
            } catch (NullPointerException e) {

                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {


        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            PlayFragment fragment = (PlayFragment) getFragmentAt(TAB_RADIO);

            if (fragment != null) {

                // The media id must be the decimal index of a channel in the configured channel
                // list, so "2" starts the third channel.
                fragment.startChannel(RadioTelveniaApplication.getRadioResult().getChannels().get(Integer.valueOf(mediaId)));
            }
        }

        @Override
        public void onSeekTo(long position) {


        }

        @Override
        public void onSkipToQueueItem(long id) {


        }

        @Override
        public void onPause() {

            // Pause acts only while audio is live, using the same test as exitApp, and then runs
            // the play page's play/pause handler.
            int chanStatus = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());

            if (chanStatus != BASS.BASS_ACTIVE_STOPPED && chanStatus != BASS.BASS_ACTIVE_PAUSED || MyBass.isActive) {

                final PlayFragment fragment = (PlayFragment) getFragmentAt(TAB_RADIO);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        fragment.onClickPlayPauseButton(true);
                    }
                });
            }
        }

        @Override
        public void onPlay() {

            int chanStatus = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());

            // Play acts only when the channel is stopped or paused and MyBass is not active, the
            // exact opposite of the pause test. In video mode it starts the video instead of the
            // audio.
            if ((chanStatus == BASS.BASS_ACTIVE_STOPPED || chanStatus == BASS.BASS_ACTIVE_PAUSED) && !MyBass.isActive) {
                final PlayFragment fragment = (PlayFragment) getFragmentAt(TAB_RADIO);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (isVideoModeActive()) {

                            fragment.onClickVideoPlay();
                        } else {

                            fragment.onClickPlayPauseButton(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public Boolean isAutoPlayEnabled() {

        // If the user has never set it, autoplay is on unless UrlBuilder reports that autoplay is
        // restricted.
        return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), UrlBuilder.isAutoplayRestricted() ? false : MainActivity.defaultTrue);
    }

    @Override
    public void selectTabIndex(final int tabIndex) {

        // Posted so the page switch runs after the main thread's current work, including while
        // onCreate is still wiring the tabs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {

                pager.setCurrentItem(tabIndex);
            }
        });
    }

    @Override
    public Boolean isPaused() {

        return paused;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "checkSelfPermission SYSTEM_ALERT_WINDOW 4");

        // Handles the result of the overlay settings screen (request code 706). If overlays are
        // now allowed but the permission check still fails, a permission request with code 705
        // follows.
        if (requestCode == 706) {
            Log.d(TAG, "checkSelfPermission SYSTEM_ALERT_WINDOW 5");

            if (Settings.canDrawOverlays(this)) {
                Log.d(TAG, "checkSelfPermission SYSTEM_ALERT_WINDOW 7");

                if (checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "checkSelfPermission SYSTEM_ALERT_WINDOW 8");

                    requestPermissions(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}, 705);
                }
            }
        }
    }

    @Override
    protected void onResume() {

        try {
            // The meter restarts on every resume; onPause stops it through markStopped.
            paused = false;

            super.onResume();
            startVuMeter();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        paused = true;

        // Stops the level meter at its next check while the activity is not in the foreground.
        markStopped();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        // super writes the state of the activity and its fragments into the bundle. Clearing it
        // afterwards means a recreated activity restores no fragments, and onCreate builds the
        // pages from scratch.
        super.onSaveInstanceState(bundle);
        // Clear savedInstanceState from this activity and all fragments:
        bundle.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 707 is the notification request from showNotificationRationale; once it is granted,
        // the playback notification is refreshed so it can appear.
        if (requestCode == 707) {
            // Permission request was accepted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                MyBass bass = MyBass.instance;

                if (bass != null)
                    bass.updateNotification();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Log.d(TAG, "onPostCreate");
        logFacebookEvent("startup completed");

        RadioTelveniaApplication.logEvent("APP_start");

        // When consent handling is enabled, the consent prompt is requested each time the activity
        // is created, and the answer comes back through onConsentChanged.
        if (isGartetroEnabled()) {

            com.gartetro.iab.ConsentManager.askConsent(this);
        }

        // When MyAndroidAutoMusicService.isCarMode reports car mode, two extra startup events are
        // logged.
        if (MyAndroidAutoMusicService.isCarMode(this)) {

            logFacebookEvent("android auto startup");
            RadioTelveniaApplication.logEvent("ANDROID_AUTO_connect");
            Log.d(TAG, "IsCarUiMode 5");
        }

        // Requested last, after the consent prompt has been asked for.
        requestNotificationPermission();
    }
}
