/*
 * Shows news items as RecyclerView rows and routes a tap on a row to a pager, a video URL, an
 * external link or an in-app web view. The type string becomes empty when null. It picks both the
 * row layout and the bind path: "event" rows show an event date and a colored category tag, while
 * other rows show a formatted publication date. Thumbnails come from
 * NewsCategoryAdapter.getThumbnailUrl and load through Glide, with a logo drawable built once in
 * the constructor as the error image. Item data comes from newsList, which setItems replaces
 * before a full rebind.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import app.extras.AppUtils;
import app.ui.PlayFragment;
import app.ui.NewsPagerFragment;
import app.ui.WebFragment;

import drawables.DrawableUtils;

import com.bumptech.glide.Glide;

import interfaces.RadioXdevelInterface;

import model.NewsItem;
import app.text.HtmlTextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private static final String TAG = NewsAdapter.class.getSimpleName();

    private ArrayList<NewsItem> newsList;
    private final RadioXdevelInterface host;
    private String type;
    private ArrayList<NewsItem> items = new ArrayList<>();
    private Drawable placeholder;

    public NewsAdapter(ArrayList<NewsItem> newsList, RadioXdevelInterface host, String type) {

        this.newsList = newsList;
        this.host = host;
        // A null type becomes empty, so the equalsIgnoreCase checks in onCreateViewHolder and bind
        // never run on null.
        this.type = type != null ? type : "";
        items.addAll(newsList);

        // The error image is the radio's logo, or its default logo when none is set. Building it
        // needs the host's Resources, so the host must be a MainActivity.
        Bitmap logo = RadioTelveniaApplication.getRadioResult().getLogoBitmap();

        if (logo == null) {
            logo = RadioTelveniaApplication.getRadioResult().getDefaultLogoBitmap();
        }

        placeholder = new BitmapDrawable(((MainActivity) host).getResources(), logo);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {

        // A new listener is attached on every bind and closes over this holder and position. A
        // click reads its item from the holder, which is whichever item was bound last.
        holder.bind(newsList.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (host != null) {

                    RadioTelveniaApplication.logEvent("NEWS_display_details");
                    NewsItem newsItem = holder.news;
                    String embedUrl = newsItem.embedUrl;
                    String link = newsItem.link;

                    // Checked in order. First, when isKissKissVersion is true, a pager opens over
                    // the whole list at this position. Next, an embed URL containing
                    // "youtube.com/embed/" is opened. Last, a link that is non-empty and not the
                    // text "null" is opened.
                    if (MainActivity.isKissKissVersion()) {
                        host.showFragment(NewsPagerFragment.newInstance(newsList, position, -1, "", type));
                    } else if (!TextUtils.isEmpty(embedUrl) && embedUrl.toLowerCase().contains("youtube.com/embed/")) {

                        // The embed test lowercases the URL, so a mixed-case host still matches,
                        // while openUrl receives the URL in its original case. Radio audio and
                        // radio-tab video are stopped, and the resume-on-pause flag cleared, only
                        // when the radio tab fragment exists.
                        PlayFragment fragment = (PlayFragment) host.getFragmentAt(MainActivity.TAB_RADIO);
                        if (fragment != null) {
                            MyBass.instance.stop();
                            fragment.stopVideo();
                            PlayVideoActivity.setWasPlayingOnPause(false);
                        }
                        // openUrl runs 250 ms later on a handler bound to the looper of the thread
                        // handling the click, after the stop calls above have been issued.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.openUrl(embedUrl);
                            }
                        }, 250);
                    } else if (link != null && !link.equals("null") && !link.equals("")) {
                        // Outside TV mode the link goes to openUrl. In TV mode it is shown in a
                        // WebFragment inside the app.
                        if (!MainActivity.isTvMode()) {
                            host.openUrl(link);
                        } else {
                            host.showFragment(WebFragment.newInstance(link));
                        }
                    }
                }
            }
        });
    }

    @Override
    public NewsViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // The "event" type, matched in any case (as bind does), uses the alternate layout.
        int resItemLayout = type.equalsIgnoreCase("event") ? R.layout.fragment_news_item_2 : R.layout.fragment_news_item;
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(resItemLayout, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    public void setItems(ArrayList<NewsItem> newsItems) {

        newsList = newsItems;
        items.clear();
        items.addAll(newsItems);
        notifyDataSetChanged();
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        /**
         * The item last bound. The click listener reads it, not the list.
         */
        NewsItem news;
        final View itemView;

        final AppCompatImageView imageView;
        final AppCompatImageView playIcon;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;
        final AppCompatTextView focusLayer;

        // Variables to handle elements in an 'EVENT' UI
        final AppCompatTextView categoryView;

        NewsViewHolder(View view) {
            super(view);
            itemView = view;
            imageView = view.findViewById(R.id.news_img_imageview);
            playIcon = view.findViewById(R.id.news_item_play_imageview);
            dateView = view.findViewById(R.id.news_pub_date_textview);
            titleView = view.findViewById(R.id.news_title_textview);
            focusLayer = view.findViewById(R.id.news_focus_layer);

            categoryView = view.findViewById(R.id.news_category_textview);
            // The focus highlight applies only in TV mode. Resource 0 clears the background when
            // focus leaves.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (MainActivity.isTvMode()) {
                        focusLayer.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
                    }
                }
            });
        }

        /**
         * Returns the date rewritten as weekday, day, month name and year. A date that fails to
         * parse is logged and passed through as given. Either way, the result goes through
         * HtmlTextUtils.cleanText.
         */
        private String formatDate(String rssDate) {

            // Dates containing GMT or PDT are parsed as zone names (z). Any other date is parsed
            // as a numeric offset (Z). For example, "Tue, 05 Mar 2019 10:00:00 +0100" uses Z. The
            // hour is on the 24-hour clock, as in RSS dates.
            String dateFormat = "EEE, dd MMM yyyy HH:mm:ss ";
            if (!rssDate.contains("GMT") && !rssDate.contains("PDT")) {
                dateFormat += "Z";
            } else {
                dateFormat += "z";
            }
            // Locale.US lets the English day and month abbreviations used in RSS dates parse
            // whatever the device language is.
            SimpleDateFormat rssFormat = new SimpleDateFormat(dateFormat, Locale.US);

            try {
                Date date = rssFormat.parse(rssDate);
                // The output pattern has no explicit locale, so names follow the device default.
                // For example, the +0100 sample above becomes "Tuesday 5 March 2019" in an English
                // locale near UTC.
                rssDate = new SimpleDateFormat("EEEE d MMMM yyyy").format(date);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
            return HtmlTextUtils.cleanText(rssDate);
        }

        void bind(NewsItem newsItem) {

            news = newsItem;
            Log.d(TAG, "news " + newsItem);
            // An empty thumbnail URL is replaced by a fixed non-empty string, so Glide is never
            // given an empty string.
            String coverUrl = NewsCategoryAdapter.getThumbnailUrl(newsItem);

            Log.d(TAG, "getNewsCoverUrl " + coverUrl);

            if (TextUtils.isEmpty(coverUrl)) {
                coverUrl = "asd";
            }
            // Glide shows the grey background while loading and the logo placeholder if the load
            // fails. Calling into on a recycled imageView replaces any earlier request for that
            // view.
            Glide.with(itemView.getContext())
                    .load(coverUrl)
                    .apply(AppUtils.getImageOptions())
                    .placeholder(DrawableUtils.getDrawable(RadioTelveniaApplication.getAppContext(), R.drawable.grey_background))
                    .error(placeholder)
                    .into(imageView);


            // The play icon marks items that have an embed URL. The null check covers a layout
            // with no view of that id, for which findViewById returns null.
            if (playIcon != null) {
                playIcon.setVisibility(TextUtils.isEmpty(newsItem.embedUrl) ? View.GONE : View.VISIBLE);
            }

            // Views hidden for an item that lacks the field are shown again for one that has it,
            // since a recycled holder may have hidden them before.
            if (!type.equalsIgnoreCase("event")) {
                // Each visibility is set in both branches, so a recycled holder never keeps a view
                // hidden or shown for the previous item. categoryView is touched only on the event
                // path.
                if (!TextUtils.isEmpty(newsItem.pubDate)) {
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(formatDate(newsItem.pubDate));
                } else {
                    dateView.setVisibility(View.GONE);
                }
            } else {
                if (TextUtils.isEmpty(newsItem.eventDate)) {
                    dateView.setVisibility(View.GONE);
                } else {
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(newsItem.eventDate);
                }
                if (!TextUtils.isEmpty(newsItem.categoryMarkup)) {
                    // The label is whatever HtmlTextUtils.extractBetween returns for these two
                    // markers. It must be non-null, since equalsIgnoreCase is called on it below.
                    String category = HtmlTextUtils.extractBetween(newsItem.categoryMarkup, "\"content\":\"", "\",\"rel\":");
                    categoryView.setVisibility(View.VISIBLE);
                    categoryView.setText(category);
                    // A "musica" category, in any letter case, gets the meter and progress colors,
                    // and every other category gets the selected-icon and highlight colors. Both
                    // branches set both colors, so a recycled view never keeps the previous row's
                    // scheme.
                    if (category.equalsIgnoreCase("musica")) {
                        categoryView.setTextColor(MainActivity.meterColor);
                        categoryView.setBackgroundColor(MainActivity.progressColor);
                    } else {
                        categoryView.setTextColor(MainActivity.selectedIconColor);
                        categoryView.setBackgroundColor(MainActivity.highlightColor);
                    }
                } else {
                    categoryView.setVisibility(View.GONE);
                }
            }

            // Title visibility is reset on each bind for the same recycling reason as the date
            // views.
            if (TextUtils.isEmpty(newsItem.title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(newsItem.title);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + news.title + "'";
        }
    }
}
