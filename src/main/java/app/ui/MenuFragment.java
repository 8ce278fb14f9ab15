/*
 * Builds the menu screen of section cards from the station data in
 * RadioTelveniaApplication.getRadioResult(). It shows only the sections whose items exist, tints
 * icons and labels with MainActivity colors and, in TV mode, highlights the focused card. A card
 * click swaps in a section fragment through showFragment, which replaces whatever sits in the
 * parent fragment's R.id.menu_wrapper_anchor container, so the menu only navigates when it is the
 * child of a fragment owning that container. The host activity must implement
 * RadioXdevelInterface: it supplies the radio tab fragment, URL opening and the current tab. When
 * exactly one section is visible, onCreateView opens that section at once instead of leaving a
 * one-card menu.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.extras.AppUtils;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

import model.FeedItem;

public class MenuFragment extends Fragment {

    public static final String TAG = MenuFragment.class.getSimpleName();
    /**
     * Host activity, cast in onAttach and set to null in onDetach, so click handlers and onResume
     * rely on the fragment being attached.
     */
    private RadioXdevelInterface listener;
    private String firstArg;
    private String secondArg;
    View rootView;

    CardView channelsCard, lastSongsCard, planningCard, newsCard, podcastCard, htmlCard, videoPodcastCard, jsonFeed1Card, jsonFeed2Card;
    AppCompatImageView channelsImage, lastSongsImage, planningImage, newsImage, podcastImage, htmlImage, videoPodcastImage, jsonFeed1Image, jsonFeed2Image;
    AppCompatTextView channelsText, lastSongsText, planningText, newsText, podcastText, htmlText, videoPodcastText, jsonFeed1Text, jsonFeed2Text;
    LinearLayout channelsLayout, lastSongsLayout, planningLayout, newsLayout, podcastLayout, htmlLayout, videoPodcastLayout, jsonFeed1Layout, jsonFeed2Layout;

    /**
     * One listener is shared by every card and acts only in TV mode. The focused card's first
     * child (its inner layout) is painted with the dark highlight color, and on focus loss it gets
     * the standard card background back. Outside TV mode focus changes leave the card as it is.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if(MainActivity.isTvMode())
            {
                View cardLayout = ((ViewGroup)v).getChildAt(0);
                if (hasFocus) {
                    cardLayout.setBackgroundColor(MainActivity.darkHighlightColor);
                }
                else {
                    cardLayout.setBackground(AppUtils.getCardBackground());
                }
            }

        }
    };

    /**
     * Sections opened this way sit on the back stack above the menu, so back returns to the menu.
     */
    private void addFragment(Fragment fragment) {
        showFragment(fragment, true);
    }

    /**
     * Works through the parent fragment's child manager, which also holds this menu, so the
     * replace swaps the menu out of the anchor. Both the tag and the optional back stack name are
     * the fragment's simple class name. With no parent fragment the call does nothing.
     */
    private void showFragment(Fragment fragment, boolean addToBackstack) {

        if(getParentFragment() != null) {

            try {

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                if (addToBackstack) {
                    ft.addToBackStack(fragment.getClass().getSimpleName());
                }
                ft.commit();

            }
            catch(IllegalStateException e){
                // commit throws IllegalStateException once the fragment manager has saved its
                // state. The transaction is then dropped and only logged, so the click or
                // auto-open has no effect.
                Log.e(TAG, e.toString());
            }


        }


    }

    /**
     * Run with a delay from the single-section auto-open below. Like the other lone sections it
     * takes no back stack entry, so back does not return to the one-card menu that opens it again.
     */
    private void openDefaultFragment() {
        showFragment(PodcastCategoryFragment.newInstance(), false);
    }


    /**
     * Sets no arguments, so onCreate leaves firstArg and secondArg null on this path.
     */
    public static MenuFragment newInstance() {
        return new MenuFragment();

    }

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot serve as the listener that the card clicks
        // and onResume depend on.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        channelsCard = rootView.findViewById(R.id.menu_channels_card_view);
        lastSongsCard = rootView.findViewById(R.id.menu_last_songs_card_view);
        planningCard = rootView.findViewById(R.id.menu_planning_card_view);
        newsCard = rootView.findViewById(R.id.menu_news_card_view);
        podcastCard = rootView.findViewById(R.id.menu_podcast_card_view);
        htmlCard = rootView.findViewById(R.id.menu_html_card_view);
        videoPodcastCard = rootView.findViewById(R.id.menu_video_podcast_card_view);
        jsonFeed1Card = rootView.findViewById(R.id.menu_jsonfeed1_card_view);
        jsonFeed2Card = rootView.findViewById(R.id.menu_jsonfeed2_card_view);

        channelsLayout = rootView.findViewById(R.id.menu_channels_layout_view);
        lastSongsLayout = rootView.findViewById(R.id.menu_last_songs_layout_view);
        planningLayout = rootView.findViewById(R.id.menu_planning_layout_view);
        newsLayout = rootView.findViewById(R.id.menu_news_layout_view);
        podcastLayout = rootView.findViewById(R.id.menu_podcast_layout_view);
        htmlLayout = rootView.findViewById(R.id.menu_html_layout_view);
        videoPodcastLayout = rootView.findViewById(R.id.menu_video_podcast_layout_view);
        jsonFeed1Layout = rootView.findViewById(R.id.menu_jsonfeed1_layout_view);
        jsonFeed2Layout = rootView.findViewById(R.id.menu_jsonfeed2_layout_view);

        channelsImage = rootView.findViewById(R.id.menu_channels_imageview);
        lastSongsImage = rootView.findViewById(R.id.menu_last_songs_imageview);
        planningImage = rootView.findViewById(R.id.menu_planning_imageview);
        newsImage = rootView.findViewById(R.id.menu_news_imageview);
        podcastImage = rootView.findViewById(R.id.menu_podcast_imageview);
        htmlImage = rootView.findViewById(R.id.menu_html_imageview);
        videoPodcastImage = rootView.findViewById(R.id.menu_video_podcast_imageview);
        jsonFeed1Image = rootView.findViewById(R.id.menu_jsonfeed1_imageview);
        jsonFeed2Image = rootView.findViewById(R.id.menu_jsonfeed2_imageview);

        channelsText = rootView.findViewById(R.id.menu_channels_textview);
        lastSongsText = rootView.findViewById(R.id.menu_last_songs_textview);
        planningText = rootView.findViewById(R.id.menu_planning_textview);
        newsText = rootView.findViewById(R.id.menu_news_textview);
        podcastText = rootView.findViewById(R.id.menu_podcast_textview);
        htmlText = rootView.findViewById(R.id.menu_html_textview);
        videoPodcastText = rootView.findViewById(R.id.menu_video_podcast_textview);
        jsonFeed1Text = rootView.findViewById(R.id.menu_jsonfeed1_textview);
        jsonFeed2Text = rootView.findViewById(R.id.menu_jsonfeed2_textview);

        // The inner layouts start with the card background, which is the same background
        // focusListener puts back when a card loses focus.
        channelsLayout.setBackground(AppUtils.getCardBackground());
        lastSongsLayout.setBackground(AppUtils.getCardBackground());
        planningLayout.setBackground(AppUtils.getCardBackground());
        newsLayout.setBackground(AppUtils.getCardBackground());
        podcastLayout.setBackground(AppUtils.getCardBackground());
        htmlLayout.setBackground(AppUtils.getCardBackground());
        videoPodcastLayout.setBackground(AppUtils.getCardBackground());
        jsonFeed1Layout.setBackground(AppUtils.getCardBackground());
        jsonFeed2Layout.setBackground(AppUtils.getCardBackground());

        //color filter
        channelsImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        lastSongsImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        planningImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        newsImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        podcastImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        htmlImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        videoPodcastImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        jsonFeed1Image.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        jsonFeed2Image.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);

        // Cards stay focusable targets for TV navigation; the shared listener ignores focus
        // outside TV mode.
        channelsCard.setOnFocusChangeListener(focusListener);
        lastSongsCard.setOnFocusChangeListener(focusListener);
        planningCard.setOnFocusChangeListener(focusListener);
        newsCard.setOnFocusChangeListener(focusListener);
        podcastCard.setOnFocusChangeListener(focusListener);
        htmlCard.setOnFocusChangeListener(focusListener);
        videoPodcastCard.setOnFocusChangeListener(focusListener);
        jsonFeed1Card.setOnFocusChangeListener(focusListener);
        jsonFeed2Card.setOnFocusChangeListener(focusListener);

        //text color filter
        channelsText.setTextColor(MainActivity.selectedIconColor);
        lastSongsText.setTextColor(MainActivity.selectedIconColor);
        planningText.setTextColor(MainActivity.selectedIconColor);
        newsText.setTextColor(MainActivity.selectedIconColor);
        podcastText.setTextColor(MainActivity.selectedIconColor);
        htmlText.setTextColor(MainActivity.selectedIconColor);
        videoPodcastText.setTextColor(MainActivity.selectedIconColor);
        jsonFeed1Text.setTextColor(MainActivity.selectedIconColor);
        jsonFeed2Text.setTextColor(MainActivity.selectedIconColor);

        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast expects the fragment registered for TAB_RADIO to be a PlayFragment. If
                // the host returns null, the click does nothing. The clicked card is passed along
                // as the picker's anchor view.
                PlayFragment playFragment = (PlayFragment) listener.getFragmentAt(MainActivity.TAB_RADIO);
                if(playFragment != null) {
                    playFragment.showChannelPicker(v);
                }

            }
        });

        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This and the other section cards go through addFragment, so each gets a back
                // stack entry named after its class.
                addFragment(LastSongsFragment.newInstance());

            }
        });

        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addFragment(PlanningListFragment.newInstance());

            }
        });

        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addFragment(NewsCategoryFragment.newInstance());

            }
        });

        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addFragment(PodcastCategoryFragment.newInstance());

            }
        });

        htmlCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The card is only visible when getWebItem() is non-null, as set below, so this
                // relies on that visibility check.
                FeedItem htmlItem = RadioTelveniaApplication.getRadioResult().getWebItem();

                // A url containing "youtube.com/" is handed to the host's openUrl. Any other url,
                // including a null one, opens in a WebFragment titled with the item's title.
                if(htmlItem.url != null && htmlItem.url.contains("youtube.com/")){
                    listener.openUrl(htmlItem.url);
                }
                else {
                    addFragment(WebFragment.newInstanceWithTitle(htmlItem.url, htmlItem.title));
                }

            }
        });

        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addFragment(PodcastVideoCategoryFragment.newInstance());

            }
        });

        jsonFeed1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The card is visible only when getJsonFeed1Item() is non-null, so the item passed
                // here is the same one whose title labels the card.
                addFragment(PodcastCategoryListFragment2.newInstanceForStation(RadioTelveniaApplication.getRadioResult().getJsonFeed1Item()));

            }
        });

        jsonFeed2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same as the first JSON feed card, using the second feed item.
                addFragment(PodcastCategoryListFragment2.newInstanceForStation(RadioTelveniaApplication.getRadioResult().getJsonFeed2Item()));

            }
        });

        // bit flags of the visible sections; when only one is shown it is opened directly
        int visibleSections = 0;

        // Last songs also needs a non-empty url; an item whose url is null counts as having none.
        if(RadioTelveniaApplication.getRadioResult().getLastSongsItem() != null && RadioTelveniaApplication.getRadioResult().getLastSongsItem().url != null && !RadioTelveniaApplication.getRadioResult().getLastSongsItem().url.equals(""))
        {
            lastSongsCard.setVisibility(View.VISIBLE);
            // Each section sets its own bit: last songs 0x1, planning 0x2, news 0x4, podcast 0x8,
            // web 0x10, video podcast 0x20, JSON feeds 0x40 and 0x80.
            visibleSections = visibleSections | 0x1;
        }
        else {
            lastSongsCard.setVisibility(View.GONE);
        }

        // Planning, news and the later sections need only a non-null item to be shown.
        if(RadioTelveniaApplication.getRadioResult().getPlanningItem() != null) {
            planningCard.setVisibility(View.VISIBLE);
            visibleSections = visibleSections | 0x2;
        }
        else{
            planningCard.setVisibility(View.GONE);
        }

        if(RadioTelveniaApplication.getRadioResult().getNewsItem() != null)
        {
            newsCard.setVisibility(View.VISIBLE);
            visibleSections = visibleSections | 0x4;
        }
        else {
            newsCard.setVisibility(View.GONE);
        }

        if(RadioTelveniaApplication.getRadioResult().getPodcastItem() != null) {
            podcastCard.setVisibility(View.VISIBLE);
            // The podcast, web, video podcast and both JSON feed cards take their labels from the
            // item title. The last songs, planning and news cards keep the text from the layout.
            podcastText.setText(RadioTelveniaApplication.getRadioResult().getPodcastItem().title);

            visibleSections = visibleSections | 0x8;
        }
        else {
            podcastCard.setVisibility(View.GONE);
        }

        if(RadioTelveniaApplication.getRadioResult().getWebItem() != null)
        {
            htmlCard.setVisibility(View.VISIBLE);
            htmlText.setText(RadioTelveniaApplication.getRadioResult().getWebItem().title);
            visibleSections = visibleSections | 0x10;
        }
        else {
            htmlCard.setVisibility(View.GONE);
        }

        if(RadioTelveniaApplication.getRadioResult().getVideoPodcastItem() != null)
        {
            videoPodcastCard.setVisibility(View.VISIBLE);

            videoPodcastText.setText(RadioTelveniaApplication.getRadioResult().getVideoPodcastItem().title);
            visibleSections = visibleSections | 0x20;
        }
        else {
            videoPodcastCard.setVisibility(View.GONE);
        }

        if(RadioTelveniaApplication.getRadioResult().getJsonFeed1Item() != null)
        {
            jsonFeed1Card.setVisibility(View.VISIBLE);
            jsonFeed1Text.setText(RadioTelveniaApplication.getRadioResult().getJsonFeed1Item().title);
            visibleSections = visibleSections | 0x40;
        }
        else {
            jsonFeed1Card.setVisibility(View.GONE);
        }

        if(RadioTelveniaApplication.getRadioResult().getJsonFeed2Item() != null)
        {
            jsonFeed2Card.setVisibility(View.VISIBLE);
            jsonFeed2Text.setText(RadioTelveniaApplication.getRadioResult().getJsonFeed2Item().title);
            visibleSections = visibleSections | 0x80;
        }
        else {
            jsonFeed2Card.setVisibility(View.GONE);
        }


        // The channels card sets no bit, so it never affects auto-open. It shows only in TV mode
        // when there is more than one channel.
        if( RadioTelveniaApplication.getRadioResult().getChannels().size() > 1 && MainActivity.isTvMode()) {
            channelsCard.setVisibility(View.VISIBLE);
        }
        else {
            channelsCard.setVisibility(View.GONE);
        }



        // Only a value with a single bit set can match a case. For example, last songs plus news
        // gives 0x1 | 0x4 = 5, which matches nothing and leaves the full menu. A lone web (16) or
        // JSON feed (64, 128) section has no case either and stays as a single card. Each matched
        // case replaces this menu in the anchor without a back stack entry.
        switch(visibleSections) {

            case 1:
                // Committed while this view is still being created; the replace takes the menu out
                // of the anchor once the transaction runs.
                showFragment(LastSongsFragment.newInstance(), false);
                break;
            case 2:
                showFragment(PlanningListFragment.newInstance(), false);
                break;
            case 4:
                showFragment(NewsCategoryFragment.newInstance(), false);
                break;
            case 8:
                // The podcast case alone is delayed by one second; like the other cases it gets no
                // back stack entry.
                new Handler().postDelayed(() -> openDefaultFragment(), 1000);
                break;
            case 32:
                showFragment(PodcastVideoCategoryFragment.newInstance(), false);
                break;
        }


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to the activity. Clicks or onResume
        // after this point would find it null.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each time the menu comes back into view, it restores the toolbar title to the menu name.
        super.onResume();

        AppCompatTextView toolbarTextView = getActivity().findViewById(R.id.main_textview_title);
        // The title is only set while the host reports the menu tab as current, so a menu resumed
        // behind another tab leaves the title alone.
        if(listener.getCurrentTab() == MainActivity.TAB_MENU) {
            toolbarTextView.setText(R.string.tab_menu_name);
        }
    }


}
