/*
 * Builds the dashboard screen: a header for the programme now on air, or a banner when
 * MainActivity's disabled flag is set, above one or two grids of buttons made from the first feed
 * group. Each button's item type picks a listener that plays a live channel, switches the host's
 * tab, opens a link or pushes a child fragment into the parent fragment's container. onResume
 * requests the planning JSON, and its response starts a background loop that posts a header update
 * to the main thread every 15 seconds while the menu tab is shown. The latest header image and
 * texts are kept in fields, so a recreated view starts from them instead of from placeholders.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.extras.AppUtils;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import interfaces.RadioXdevelInterface;

import model.ThemeConfig;
import model.FeedItem;
import model.PlanningItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment2 extends Fragment {

    public static final String TAG = DashboardFragment2.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. It is set only on the first view creation, from
     * that instance's layoutType, and this class never resets it.
     */
    public static  Bitmap placeholderBitmap = null;

    private String argument1;
    private String argument2;
    /**
     * Set in onAttach and cleared in onDetach. The refresh loop checks it for null before use; the
     * click listeners and onConfigurationChanged use it without a check.
     */
    private RadioXdevelInterface host;
    View rootView;

    LinearLayout topLayout;
    LinearLayout bottomLayout;
    AppCompatImageView topImage;
    AppCompatTextView topNameText;
    AppCompatTextView topTimeText;
    AppCompatTextView onAirText;
    FlexboxLayout buttonsLayout;

    /**
     * Header image and texts from the second pass of updateDashboardTexts. onCreateView reads
     * these three fields, so a rebuilt view shows the last values instead of the defaults.
     */
    Bitmap loadedBitmap;
    String title;
    String subtitle;

    /**
     * Read from ThemeConfig in onCreateView. Values 1, 2 and 5 pick their own layout; any other
     * value uses fragment_dashboard, and 3 also changes the placeholder choice and hides
     * onAirText.
     */
    Integer layoutType;

    /**
     * Held by the one running refresh loop for its whole life, so further startRefreshTimer
     * threads fail tryLock and end.
     */
    public Lock updateLock = new ReentrantLock();
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile Thread refreshThread;

    /**
     * Only in TV mode: the focused button's parent, the button layout, gets the rounded focus
     * background, and resource 0 removes it when focus leaves.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTvMode())
                ((View)v.getParent()).setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0) ;
        }
    };

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the index n that populateButtons set, an index into the first feed
            // group's items.
            playItem((Integer)v.getTag());
        }
    };

    View.OnClickListener feedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer) v.getTag());
            Log.d(TAG, "feedView " + feedItem.type + " " + feedItem.title + " " +  v.getTag());
            showFragment(NewsCategoryFragment.newInstanceWithCategory(feedItem));
        }
    };

    View.OnClickListener podcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The podcast build switches to the podcast tab instead of opening a category screen
            // for the item.
            if (MainActivity.isPodcastVersion())
                host.selectTabIndex(MainActivity.TAB_PODCAST);
            else {
                FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer) v.getTag());
                Log.d(TAG, "podcastListener " + v.getTag() + " " + feedItem.toString());
                showFragment(PodcastCategoryFragment.newInstanceWithCategory(feedItem));
            }
        }
    };

    View.OnClickListener jsonFeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer) v.getTag());
            Log.d(TAG, "jsonfeedListener " + v.getTag() + " " + feedItem.toString());
            showFragment(PodcastCategoryListFragment2.newInstanceForStation(feedItem));
        }
    };


    View.OnClickListener videoPodcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(PodcastVideoCategoryFragment.newInstance());
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(LastSongsFragment.newInstance());
        }
    };

    View.OnClickListener newsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           host.selectTabIndex(MainActivity.TAB_MEDIA);
        }
    };


    View.OnClickListener whatsappClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioTelveniaApplication.logEvent("MEDIA_whatsapp");
            // With the app installed, it opens a send link built from the configured number with a
            // "+" in front; a null or empty number does nothing. Without it, a toast is shown and
            // the store listing is opened, and a missing store app is only logged.
            if (AppUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                String number = RadioTelveniaApplication.getRadioResult().contactSettings.whatsappNumber;
                if (number!=null && !number.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + number)));
                }
            } else {
                Toast toast = Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT);
                toast.show();
                Uri uri = Uri.parse("market://details?id=com.whatsapp");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    View.OnClickListener chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.selectTabIndex(MainActivity.TAB_CHART);
        }
    };

    View.OnClickListener planningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(PlanningListFragment.newInstance());
        }
    };

    View.OnClickListener htmlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Links to youtube.com are handed to the host to open. Everything else is shown inside
            // WebFragment.
            FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer) v.getTag());
            if (feedItem!=null) {
                if (feedItem.url != null && feedItem.url.contains("youtube.com/"))
                    host.openUrl(feedItem.url);
                else
                    showFragment(WebFragment.newInstanceWithTitle(feedItem.url, feedItem.title));
            }
        }
    };

    View.OnClickListener frequenciesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(FrequenciesFragment.newInstance());
        }
    };

    /**
     * Replaces the static planning cache held by PlanningListFragment, which other screens share,
     * and then starts the refresh loop. The cache is cleared before parsing, so a JSONException
     * leaves it empty and starts no loop.
     */
    private Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                PlanningListFragment.cachedPlannings.clear();
                PlanningListFragment.cachedPlannings.putAll(PlanningItem.parsePlannings(response));
                startRefreshTimer();
            }
            catch (JSONException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };

    /**
     * Only logs. getString throws IllegalStateException once the fragment is no longer attached,
     * which is why that case is caught.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError requestError) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + requestError.toString());
            }
            catch (NullPointerException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };


    /**
     * Receives the bitmap from the second Picasso load in updateDashboardTexts and only stores it
     * for the next onCreateView; no view is touched here. A failed load leaves the previous bitmap
     * in place.
     */
    Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            loadedBitmap = bitmap;
        }
        @Override
        public void onPrepareLoad(Drawable placeholderDrawable) {

        }
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

    };


    /**
     * Sets no arguments, so argument1 and argument2 stay null for instances made here.
     */
    public static DashboardFragment2 newInstance() {
        return new DashboardFragment2();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment cannot work without a host that implements the interface, so any other
        // context fails at attach time.
        if (context instanceof RadioXdevelInterface) {
            host = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the refresh loop sees null and skips its updates.
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the refresh loop, which would otherwise keep this fragment for good.
        if (refreshThread != null) refreshThread.interrupt();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    /**
     * Chooses which feed items populateButtons adds: ALL adds every item, CHANNELS keeps only live
     * items and VIEWS keeps the rest.
     */
    private enum Section {
        ALL,
        CHANNELS, // only audio or video live items
        VIEWS, // all but not audio or video live items
    }

    /**
     * Inflates one button view for each feed item of the first group that the section keeps.
     * CHANNELS fills dashboard_channels_layout, and the other sections fill
     * dashboard_buttons_layout. Each button gets its image, its label when the theme asks for one,
     * and the click listener for its type.
     */
    private void populateButtons(LayoutInflater inflater, Section section) {

        // The number of grid columns, which sets both the flex basis and, at exactly 2, the larger
        // button size.
        int nIcons = RadioTelveniaApplication.getRadioResult().getThemeConfig().gridColumns;

        FlexboxLayout.LayoutParams buttonParams = null;
        FlexboxLayout buttonsLayout = section==Section.CHANNELS ? rootView.findViewById(R.id.dashboard_channels_layout) :
                rootView.findViewById(R.id.dashboard_buttons_layout);


        // Positions in this list become the button tags, and playItem reads the same list with the
        // tag.
        ArrayList<FeedItem> buttonItems = RadioTelveniaApplication.getRadioResult().getFeedGroups().get(0).getItems();

        for (int n = 0; n < buttonItems.size(); n++) {
            FeedItem item = buttonItems.get(n);
            View view = inflater.inflate(R.layout.fragment_dashboard_button_layout, buttonsLayout, false);
            LinearLayout buttonLayout = view.findViewById(R.id.dashboard_button_layout);
            AppCompatImageButton button = view.findViewById(R.id.dashboard_button_image);
            TextView textView = view.findViewById(R.id.dashboard_textview);

            // A view inflated for a skipped item is never added to the grid.
            if (section == Section.CHANNELS) {
                if (!item.type.equals("AudioLive") && !item.type.equals("VideoLive"))
                    continue;
            }
            else if (section == Section.VIEWS) {
                if (item.type.equals("AudioLive") || item.type.equals("VideoLive"))
                    continue;
            }

            // With two columns each button grows by a quarter, for example 80 px becomes (int)(80
            // * 1.25) = 100 px.
            if (nIcons == 2) {
                // Aumenta del 25% rispetto all'originale
                button.getLayoutParams().height = (int) (button.getLayoutParams().height * 1.25);
                button.getLayoutParams().width = (int) (button.getLayoutParams().width * 1.25);
            }

            // Built once from the first kept button's params and shared by the rest of the buttons
            // in this call. The basis truncates the percent: 3 columns gives 99/3 = 33.0, so 0.33,
            // and 4 columns gives 24.75, truncated to 24, so 0.24. Either way the total stays
            // below one row width.
            if (buttonParams==null) {
                buttonParams = new FlexboxLayout.LayoutParams(buttonLayout.getLayoutParams());
                buttonParams.setFlexBasisPercent((int) (99.0f / nIcons) / 100.0f);
            }
            buttonLayout.setLayoutParams(buttonParams);

            // An empty imageUrl leaves the button without a loaded image.
            if (!item.imageUrl.equals(""))
                Glide.with(this).load(item.imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(button);
            // Types that getClickListener does not know get no listener, and their layout is set
            // to GONE but still added to the grid.
            View.OnClickListener listener = getClickListener(item.type);
            if (listener!=null) {
                // n counts positions in the unfiltered list, not among the added buttons, so tags
                // in the VIEWS grid need not start at 0.
                button.setTag(n);
                button.setOnClickListener(listener);
                button.setOnFocusChangeListener(focusListener);
            }
            else {
                buttonLayout.setVisibility(View.GONE);
            }
            Log.d(TAG, "gridItemsLabel " + RadioTelveniaApplication.getRadioResult().getThemeConfig().gridItemsLabel);

            if (RadioTelveniaApplication.getRadioResult().getThemeConfig().gridItemsLabel) {
                textView.setText(item.title);
                textView.setTextColor(MainActivity.dividerColor);
            }
            buttonsLayout.addView(view);
        }
    }


    /**
     * optString returns "" when the banner has no "Link", and that empty string is still passed to
     * the host.
     */
    private void openBannerLink(JSONObject link, View v){
        host.openUrl(link.optString("Link"));
    }

    /**
     * With a schedule entry on air now, it opens that entry's details for today's day code.
     * Otherwise only layout 5 reacts, opening the link of MainActivity's first placeholder if the
     * list has one.
     */
    private void onHeaderClick(View v) {
        PlanningItem item = getCurrentSchedule();
        if (item !=null) {
            showFragment(PlanningDetailsFragment.newInstance(item, PlayFragment.getCurrentDayCode()));
        } else if (layoutType==5) {
            if (MainActivity.getInstance().placeholderList.size()>0)
                host.openUrl(MainActivity.getInstance().placeholderList.get(0).linkUrl);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        layoutType =  RadioTelveniaApplication.getRadioResult().getThemeConfig().layoutType ;
        // This default covers layout types without a case, such as 3.
        Integer layoutId = R.layout.fragment_dashboard;
        switch (layoutType) {
            case 1:{
                layoutId = R.layout.fragment_dashboard;
            }
            break;
            case 2:{
                layoutId = R.layout.fragment_dashboard_2;
            }
            break;
            case 5:{
                layoutId = R.layout.fragment_dashboard_5;
            }
            break;
        }

        Log.d(TAG, "mLayoutType " + layoutType);

        rootView = inflater.inflate(layoutId, container, false);
        ThemeConfig themeConfig =  RadioTelveniaApplication.getRadioResult().getThemeConfig();

        topLayout = rootView.findViewById(R.id.dashboard_top_layout);
        bottomLayout = rootView.findViewById(R.id.dashboard_bottom_layout);
        topImage = rootView.findViewById(R.id.dashboard_top_imageview);
        topNameText = rootView.findViewById(R.id.dashboard_top_name_textview);
        topTimeText = rootView.findViewById(R.id.dashboard_top_time_textview);
        onAirText = rootView.findViewById(R.id.dashboard_onair_textview);
        buttonsLayout = rootView.findViewById(R.id.dashboard_buttons_layout);

        // In disabled mode the header shows the BannerHome image and opens its link. onResume then
        // loads no planning data, so no refresh loop is started.
        if (MainActivity.isDisabledFlag()) {
            JSONObject bannerHome = RadioTelveniaApplication.getRadioResult().settings.getJson().optJSONObject("BannerHome");
            if (bannerHome!=null) {
                Picasso.with(getContext())
                        .load(bannerHome.optString("ImageUrl"))
                        .placeholder(AppUtils.getPlaceholder())
                        .into(topImage);
                topLayout.setOnClickListener(v -> openBannerLink(bannerHome, v));
            }
        } else {
            topLayout.setOnClickListener(v -> onHeaderClick(v));
        }

        // The placeholder is chosen only while the static field is empty. Layouts 3 and 5 use the
        // theme's default image, and the rest use the default cover.
        if (placeholderBitmap==null) {
            placeholderBitmap = (layoutType==3 || layoutType==5) ?
                    themeConfig.getDefaultImage() : RadioTelveniaApplication.getRadioResult().getDefaultCover();
        }

        // Styling per layout: layouts 1 and 5 draw the on-air text over a 70%-alpha play bar
        // colour, layout 2 colours the name and time texts, and layout 3 hides the on-air text.
        if (layoutType==1 || layoutType==5) {
            onAirText.setBackgroundColor(AppUtils.applyAlpha(MainActivity.playBarColor , 0.7f));
            onAirText.setTextColor(MainActivity.selectedIconColor);
            onAirText.setSelected(true);
        } else if (layoutType==2){
            topNameText.setTextColor(MainActivity.dividerColor);
            topTimeText.setTextColor(MainActivity.dividerColor);
        } else if (layoutType==3) {
            onAirText.setVisibility(View.INVISIBLE);
        }

        // Restores the last refresh. Texts are set only when both title and subtitle are non-null.
        // Layout 5 shows the title alone, and layout 3 keeps the layout's own texts.
        if (loadedBitmap!=null) {
            topImage.setImageBitmap(loadedBitmap);
            if (title!=null && subtitle!=null) {
                if (layoutType == 1 || layoutType == 5)
                    onAirText.setText(title);
                else if (layoutType == 2) {
                    topNameText.setText(title);
                    topTimeText.setText(subtitle);
                }
            }
        } else {
            // No refresh has stored a bitmap yet, so the header shows the placeholder and default
            // texts for the layout.
            topImage.setImageBitmap(placeholderBitmap);
            if (layoutType == 1)
                onAirText.setText(getString(R.string.dashboard_on_air_now));
            else if (layoutType == 2) {
                topNameText.setText(RadioTelveniaApplication.getRadioResult().getAppName());
                topTimeText.setText(RadioTelveniaApplication.getRadioResult().getSubtitle());
            } else if (layoutType == 5)
                onAirText.setText(getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase());

        }

        // Layout 5 shows two grids, live channels first and then the other items, divided by a
        // coloured separator. Other layouts show a single grid and hide the separator.
        if (layoutType==5) {
            populateButtons(inflater, Section.CHANNELS);
            populateButtons(inflater, Section.VIEWS);
            View separator = rootView.findViewById(R.id.dashboard_separator);
            separator.setBackgroundColor(MainActivity.dividerColor);
        } else {
            populateButtons(inflater, Section.ALL);
            View separator = rootView.findViewById(R.id.dashboard_separator);
            separator.setVisibility(View.GONE);
        }

        return rootView;
    }


    /**
     * On screens the host does not report as large, the header is hidden in landscape and shown
     * again in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!host.isLargeScreen() &&  topLayout!=null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                topLayout.setVisibility(View.GONE);
            else {
                topLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public DashboardFragment2() {}

    /**
     * Works only when the host already holds a PlayFragment. It switches to the radio tab and, 300
     * ms later on the main thread, starts the item at pos in the first feed group. If the list no
     * longer has that index, the IndexOutOfBoundsException is logged and nothing plays.
     */
    private void playItem(Integer pos) {
        PlayFragment playFragment = (PlayFragment) host.getFragmentAt(MainActivity.TAB_RADIO);
        if (playFragment != null) {
            host.selectTabIndex(MainActivity.TAB_RADIO);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<FeedItem> buttonItems = RadioTelveniaApplication.getRadioResult().getFeedGroups().get(0).getItems();
                        playFragment.startChannel(buttonItems.get(pos));
                    }
                    catch (IndexOutOfBoundsException ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
            }, 300);
        }
    }

    /**
     * Logs the display event, sets the activity title to the app name when the menu tab is current
     * and, unless disabled, reloads the schedule 200 ms later.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("DASHBOARD_display");
        Log.d(TAG, "onResume");
        if (host.getCurrentTab()==MainActivity.TAB_MENU) {
            AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
            textView.setText(RadioTelveniaApplication.getRadioResult().getAppName());
        }

        if (!MainActivity.isDisabledFlag()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // refresh is true, so each resume sends a new request. Each response starts a
                    // worker thread, but updateLock keeps a single loop running.
                    loadDashboardData(true);
                }
            }, 200);
        }
    }

    /**
     * Each call starts a new worker thread, but only the thread that wins tryLock on updateLock
     * runs the loop; later callers fail tryLock and exit at once, so at most one refresh loop runs
     * at a time. The loop runs until onDestroy interrupts it, and the finally block then releases
     * the lock.
     */
    private void startRefreshTimer() {
        Runnable workRunnable = new Runnable() {
            @Override
            public void run() {
                if (updateLock.tryLock()) {
                    refreshThread = Thread.currentThread();
                    try {
                        while (true) {
                            // The first update is posted at once, then one every 15 seconds. Each
                            // runs on the main thread, and only while a host is attached and the
                            // menu tab is current.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (host!=null  && host.getCurrentTab()==MainActivity.TAB_MENU) {
                                        updateDashboardTexts();
                                    }
                                }
                            });
                            // Pausa di 15 secondi
                            try {
                                // An interrupt, from onDestroy, ends the loop.
                                Thread.sleep(15000);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                                return;
                            }
                        }
                    } finally {
                        updateLock.unlock();
                    }
                }
            }
        };
        new Thread(workRunnable).start();
    }

    /**
     * Maps an item type string to its listener. AudioLive and VideoLive share itemClickListener,
     * and News and Feed share feedClickListener. Any other type returns null, which makes
     * populateButtons hide the button.
     */
    private View.OnClickListener getClickListener(String type) {
        View.OnClickListener listener;
        switch(type) {
            case "AudioLive":
                listener = itemClickListener;
                break;
            case "VideoLive":
                listener = itemClickListener;
                break;
            case "Podcast":
                listener = podcastClickListener;
                break;
            case "JsonFeed":
                listener = jsonFeedClickListener;
                break;
            case "VideoPodcast":
                listener = videoPodcastClickListener;
                break;
            case "Menu":
                listener = menuClickListener;
                break;
            case "Chart":
                listener = chartClickListener;
                break;
            case "Planning":
                listener = planningClickListener;
                break;
            case "News":
                listener = feedClickListener;
                break;
            case "Feed":
                listener = feedClickListener;
                break;
            case "Html":
                listener = htmlClickListener;
                break;
            case "Frequencies":
                listener = frequenciesClickListener;
                break;
            default:
                listener = null;
                break;
        }
        return listener;
    }


    /**
     * Runs on the main thread in two passes over the schedule entry on air now. The first pass
     * updates the visible header, and the second stores the same values in loadedBitmap, title and
     * subtitle through imageTarget. With no entry, planning is null, so reading its fields throws
     * NullPointerException, and each catch applies the layout's default image and texts. Picasso
     * also rejects an empty URL with IllegalArgumentException.
     */
    @SuppressLint("SetTextI18n")
    private void updateDashboardTexts() {
        PlanningItem planning = getCurrentSchedule();

        try {
            Picasso.with(getContext())
                    .load(planning.imageUrl)
                    .placeholder(AppUtils.getPlaceholder())
                    .into(topImage);
            if (layoutType==1) {
                String msg = getString(R.string.dashboard_on_air_now) + ": " +  planning.title.toUpperCase();
                // Replaced only when it differs. For example, a programme titled "Morning Show"
                // gives the on-air string, then ": MORNING SHOW".
                if (!onAirText.getText().toString().equals(msg))
                    onAirText.setText(msg);
            } else if (layoutType==2) {
                topNameText.setText(planning.title);
                // The range string is filled with the entry's own start and end texts, for example
                // "07:00" and "09:00".
                topTimeText.setText(getString(R.string.dashboard_date_range, planning.startTime, planning.endTime));
            } else if (layoutType==5) { // layout 5
                Log.d(TAG, "startDashboardImageAutoUpdate 7 ");
                // Layout 5 never shows the programme title, only the on-air text and the app name
                // in upper case.
                onAirText.setText(getString(R.string.dashboard_on_air_on)  + " " + getString(R.string.app_name).toUpperCase() );
            }
        }
        catch(NullPointerException | IllegalArgumentException ex) {
            Log.e(TAG, ex.toString());
            topImage.setImageBitmap(placeholderBitmap);
            if (layoutType==1)
                onAirText.setText(getString(R.string.dashboard_on_air_now));
            else if (layoutType==2) {
                topNameText.setText(RadioTelveniaApplication.getRadioResult().getAppName());
                topTimeText.setText(RadioTelveniaApplication.getRadioResult().getSubtitle());
            }
            else if (layoutType==5) {  // layout 5
                onAirText.setText(getString(R.string.dashboard_on_air_on)  + " " + getString(R.string.app_name).toUpperCase());
            }
        }

        // Second pass: the image goes to imageTarget instead of the view, so the bitmap is kept
        // for the next onCreateView.
        try {
            Picasso.with(getContext())
                    .load(planning.imageUrl)
                    .placeholder(AppUtils.getPlaceholder())
                    .into(imageTarget);
            if (layoutType==1) {
                title = getString(R.string.dashboard_on_air_now) + ": " +  planning.title.toUpperCase();
            } else if (layoutType==2) {
                title = planning.title;
                subtitle = getString(R.string.dashboard_date_range, planning.startTime, planning.endTime);
            } else if (layoutType==5) {
                title = getString(R.string.dashboard_on_air_on)  + " " + getString(R.string.app_name).toUpperCase();
            }
        }
        catch(NullPointerException | IllegalArgumentException ex) {
            Log.e(TAG, ex.toString());
            // The placeholder is stored as loadedBitmap, so the next onCreateView takes its
            // restore branch with these fallback texts.
            loadedBitmap = placeholderBitmap;
            if (layoutType==1)
                title = getString(R.string.dashboard_on_air_now);
            else if (layoutType==2) {
                title = RadioTelveniaApplication.getRadioResult().getAppName();
                subtitle = RadioTelveniaApplication.getRadioResult().getSubtitle();
            }
            else if (layoutType==5) { // Layout 5
                Log.d(TAG, "startDashboardImageAutoUpdate 11 ");
                title = getString(R.string.dashboard_on_air_on)  + " " + getString(R.string.app_name).toUpperCase();
            }
        }

    }

    /**
     * Requests the planning JSON when the cache is empty, refresh is true, nothing was fetched
     * before, or more than 60 s of uptime have passed. Otherwise it only starts the refresh loop.
     * For example, with lastFetchTime 100000 and now 150000, 150000 is not above 160000, so no
     * request is made. lastFetchTime is set before the request, so a failed request still counts
     * as a fetch, and a missing planning URL requests nothing and starts no loop.
     */
    private void loadDashboardData(Boolean refresh) {

        Long currentTimeMillis = SystemClock.uptimeMillis();
        Long threshold = 60000L; // 1 minuto in millisecondi
        if (PlanningListFragment.cachedPlannings.isEmpty() || refresh ||
                PlanningListFragment.lastFetchTime == null  || currentTimeMillis > ( PlanningListFragment.lastFetchTime + threshold)) {
            PlanningListFragment.lastFetchTime = currentTimeMillis;
            FeedItem planningItem = RadioTelveniaApplication.getRadioResult().getPlanningItem();
            if (planningItem!=null && planningItem.url != null) {
                Log.d(TAG, "GetUrl " + planningItem.url);
                RadioTelveniaApplication.requestJson(planningItem.url, jsonResponseListener, errorListener);
            }
        } else {
            startRefreshTimer();
        }
    }

    /**
     * Static, and reads only the shared cache. It finds today's list by day code and compares the
     * time now in Rome, as "HH:mm", with each entry's start and end. Plain string comparison
     * orders correctly only because both sides are zero-padded 24-hour "HH:mm". For example,
     * "14:30" matches "14:00" to "15:00". Both ends count, so at "15:00" an entry ending then and
     * one starting then both match, and the first one in the list wins. An empty cache, a missing
     * day or no match returns null.
     */
    public static PlanningItem getCurrentSchedule() {
        PlanningItem foundPlanning = null;
        if (!PlanningListFragment.cachedPlannings.isEmpty()) {
            String today = PlayFragment.getCurrentDayCode();
            List<PlanningItem> plannings = PlanningListFragment.cachedPlannings.get(today);
            DateFormat df = new SimpleDateFormat("HH:mm", Locale.ITALY);
            df.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            String currentTime = df.format(new Date());
            if (plannings != null) {
                for (PlanningItem p : plannings) {
                    String initialTime = p.startTime;
                    String finalTime = p.endTime;
                    // An entry whose end time is earlier than its start time, such as "23:00" to
                    // "01:00", runs past midnight: it matches from its start to the day's end.
                    if (currentTime.compareTo(initialTime) >= 0 && (currentTime.compareTo(finalTime) <= 0 || finalTime.compareTo(initialTime) < 0)) {
                        // Se l'ora corrente è compresa tra l'ora iniziale e quella finale, restituisci la programmazione
                        foundPlanning = p;
                        break;
                    }
                }
            }
        }
        return foundPlanning;
    }


    /**
     * After 150 ms on the main thread, it replaces the parent fragment's menu_wrapper_anchor
     * content and adds the change to the back stack, using the fragment's simple class name as
     * both tag and entry name. Without a parent fragment nothing happens. A commit after the state
     * is saved throws IllegalStateException, which is logged, and the fragment is not shown.
     */
    private void showFragment(Fragment fragment) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment()!=null) {
                    try {
                        getParentFragment().getChildFragmentManager().beginTransaction()
                                .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                                .addToBackStack(fragment.getClass().getSimpleName())
                                .commit();
                    } catch (IllegalStateException ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
            }
        }, 150);
    }
}
