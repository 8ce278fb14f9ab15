/*
 * Shows one news or event item in full: newInstance packs the item, a category and a type into the
 * arguments, onCreate reads them back, and onCreateView fills the cover image, date, title,
 * description and share button from the item. The cover loads through Glide with the station logo
 * as placeholder. The date line comes from the publication date, reformatted by formatDate, or
 * from the raw event date when the type is "event". The host activity must implement
 * RadioXdevelInterface, and the reference to it is held only between onAttach and onDetach.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.adapters.NewsCategoryAdapter;
import interfaces.RadioXdevelInterface;
import model.NewsItem;
import app.text.HtmlTextUtils;

public class NewsDetailFragment extends Fragment {

    public static final String TAG =
            NewsDetailFragment.class.getSimpleName();

    View rootView;

    ImageView coverImageView;

    ImageView shareImageView;

    TextView dateTextView;

    TextView titleTextView;

    TextView descriptionTextView;

    ImageView playButton;

    TextView darkLayer;

    /**
     * The keys used here must match those read in onCreate. type must not be null, because
     * onCreateView calls equals on it; any value other than "event" selects the publication date.
     */
    public static NewsDetailFragment newInstance(NewsItem newsItem, String category,
                                                 String type) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, newsItem);
        args.putString(ARG_PARAM3, category);
        args.putString(ARG_PARAM4, type);
        fragment.setArguments(args);
        return fragment;
    }

    private NewsItem newsItem;
    private int listPosition;
    private String category;
    private String type;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    private RadioXdevelInterface callbacks;

    public NewsDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Attaching to a host that does not implement RadioXdevelInterface throws a RuntimeException,
     * so a wrong host fails at attach time rather than later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            callbacks = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            newsItem = (NewsItem) getArguments().getSerializable(ARG_PARAM1);
            listPosition = getArguments().getInt(ARG_PARAM2);
            category = getArguments().getString(ARG_PARAM3);
            type = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_news_details, container, false);

        coverImageView = rootView.findViewById(R.id.news_details_cover_imageview);
        shareImageView = rootView.findViewById(R.id.news_details_share_imageview);
        dateTextView = rootView.findViewById(R.id.news_details_date_textview);
        titleTextView = rootView.findViewById(R.id.news_details_title_textview);
        descriptionTextView = rootView.findViewById(R.id.news_details_description_textview);
        playButton = rootView.findViewById(R.id.news_details_play_button);
        darkLayer = rootView.findViewById(R.id.news_details_dark_layer);

        // The station logo is preferred, and the default logo is used when it is null. The chosen
        // bitmap is wrapped as a drawable so Glide can show it while the thumbnail loads.
        Bitmap logo = RadioTelveniaApplication.getRadioResult().getLogoBitmap();
        if (logo == null) {
            logo = RadioTelveniaApplication.getRadioResult().getDefaultLogoBitmap();
        }
        // get default drawable
        final BitmapDrawable defaultDrawable = new BitmapDrawable(
                getResources(), logo);

        // The image url comes from the helper that NewsCategoryAdapter exposes, so list and detail
        // take the thumbnail from the same item fields.
        String url = NewsCategoryAdapter.getThumbnailUrl(newsItem);

        Glide.with(getContext())
                .load(url)
                .placeholder(defaultDrawable)
                .into(coverImageView);

        dateTextView.setText(formatDate(newsItem.pubDate));

        // Event items show eventDate as stored text with no parsing, while all other types
        // reformat pubDate. In both branches an empty or null date hides the date view with GONE,
        // so it takes no space.
        if (!type.equals("event")) {
            if (!TextUtils.isEmpty(newsItem.pubDate)) {
                dateTextView.setText(formatDate(newsItem.pubDate));
            } else {
                dateTextView.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(newsItem.eventDate)) {
                dateTextView.setText(newsItem.eventDate);
            } else {
                dateTextView.setVisibility(View.GONE);
            }
        }
        titleTextView.setText(newsItem.title);
        // The title takes the activity's accent color, and the share icon is tinted with the TV
        // accent color; SRC_IN keeps the icon's shape and fills it with that color.
        titleTextView.setTextColor(MainActivity.accentColor);
        shareImageView.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);

        // Removes every U+FFFC character from the description. The first pattern also removes the
        // two newlines directly before one, so no blank gap is left where it stood. trim then
        // drops leading and trailing whitespace.
        String descr = newsItem.description
                .replaceAll("\\n\\n\\uFFFC", "")
                .replaceAll("\\uFFFC", "")
                .replaceAll("\\\uFFFC", "")
                .trim();

        descriptionTextView.setText(descr);

        // The button is shown and wired only when there is a link to share; an empty or null
        // link hides it while keeping its space.
        if (newsItem != null && newsItem.link != null && !newsItem.link.equals("")) {
            shareImageView.setVisibility(View.VISIBLE);
            shareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared text is PlayFragment.shareText when it is set, followed by a
                    // newline and the item link; with no share text the message is just a newline
                    // and the link. The chooser titled share_msg lets the user pick the receiving
                    // app.
                    StringBuilder string = new StringBuilder();
                    if(PlayFragment.shareText != null) {
                        string.append(PlayFragment.shareText);
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, string.toString() + "\n" + newsItem.link);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_msg)));
                }
            });
        } else {
            shareImageView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    /**
     * Clearing callbacks means the fragment holds no reference to the activity after leaving it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Parses an RFC 822 style date in Locale.US, so English day and month abbreviations match
     * whatever the device language is. The zone letter is z when the text names GMT or PDT, and Z
     * for a numeric offset such as +0200. The result uses full day name, unpadded day, full month
     * and year in the device's default locale. On ParseException the input passes through
     * unchanged, and either way it goes through HtmlTextUtils.cleanText. date must not be null,
     * because contains is called on it.
     */
    private String formatDate(String date) {
        String req = "EEE, " +
                "dd MMM yyyy " +
                "HH:mm:ss " +
                (date.contains("GMT") || date.contains("PDT") ? "z" : "Z");

        DateFormat original = new SimpleDateFormat(req, Locale.US);
        String format = date;
        try {
            Date parsedDate = original.parse(date);
            SimpleDateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy");
            format = df.format(parsedDate);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        return HtmlTextUtils.cleanText(format);
    }
}
