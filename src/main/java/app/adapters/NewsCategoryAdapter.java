/*
 * Groups news by category. Each row shows one category name with a thumbnail from the first item
 * in that category that has one. The TreeMap keeps keys in sorted order, and the categories list
 * copies that order, so an adapter position picks the same key from either. Tapping a row opens a
 * pager for a single-item category when isKissKissVersion is true; otherwise it opens a
 * NewsListFragment in the menu tab. getThumbnailUrl is also used by NewsAdapter and prefers a
 * YouTube still over an item's image URL.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.extras.AppUtils;

import app.ui.MenuWrapperFragment;
import app.ui.NewsListFragment;
import app.ui.NewsPagerFragment;

import com.bumptech.glide.Glide;

import interfaces.RadioXdevelInterface;

import model.NewsItem;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsCategoryAdapter extends RecyclerView.Adapter<NewsCategoryAdapter.NewsCategoryViewHolder> {

    private ArrayList<String> categories = new ArrayList<>();
    private TreeMap<String, ArrayList<NewsItem>> itemsByCategory;
    private final RadioXdevelInterface host;
    private String sourceTitle;
    private ArrayList<String> allCategories = new ArrayList<>();
    private Drawable placeholder;

    public NewsCategoryAdapter(TreeMap<String, ArrayList<NewsItem>> itemsByCategory, RadioXdevelInterface host, String sourceTitle) {
        this.itemsByCategory = itemsByCategory;
        categories.addAll(itemsByCategory.keySet());
        this.host = host;
        allCategories.addAll(categories);
        this.sourceTitle = sourceTitle;
        Bitmap logo = RadioTelveniaApplication.getRadioResult().getLogoBitmap();

        // The placeholder bitmap comes from getLogoBitmap, falling back to getDefaultLogoBitmap
        // when that is null. The host must be a MainActivity because of the cast below.
        if (logo == null) {
            logo = RadioTelveniaApplication.getRadioResult().getDefaultLogoBitmap();
        }

        placeholder = new BitmapDrawable(((MainActivity) host).getResources(), logo);
    }

    public static String getThumbnailUrl(NewsItem newsItem) {

       String url = "";
       if (!TextUtils.isEmpty(newsItem.embedUrl)) {
           String videoId   = extractVideoId(newsItem.embedUrl);
           if (TextUtils.isEmpty(videoId)) {
               if (!TextUtils.isEmpty(newsItem.imageUrl)) {
                   url = newsItem.imageUrl;
               }
           } else {
               url = "https://i.ytimg.com/vi/"+ videoId + "/hqdefault.jpg";
           }
       } else if (!TextUtils.isEmpty(newsItem.imageUrl)) {
           url = newsItem.imageUrl;
       }

       return url;
    }

    private static String extractVideoId(String embedUrl) {
        int markerIndex = embedUrl.indexOf("www.youtube.com/embed/");
        // not a YouTube embed link: no video id to extract
        if (markerIndex < 0) {
            return null;
        }
        return embedUrl.substring(markerIndex + 22, embedUrl.length());
    }

    /**
     * With searchAll true, returns the first non-empty thumbnail, or "" if none is found. With
     * false, it uses only the first item, and an empty list throws IndexOutOfBoundsException.
     */
    static String findThumbnail(ArrayList<NewsItem> newsItemList, Boolean searchAll) {

        // searchAll is unboxed here, so a null Boolean throws NullPointerException.
        if (searchAll) {
            for (NewsItem newsItem : newsItemList) {
                String thumbnailUrl = getThumbnailUrl(newsItem);
                if (!TextUtils.isEmpty(thumbnailUrl))
                    return thumbnailUrl;
            }
        } else {
            return getThumbnailUrl(newsItemList.get(0));
        }

        return "";
    }

    public void updateCategories(TreeMap<String, ArrayList<NewsItem>> itemsByCategory) {

        // The swap and the notification run later on the main thread, so callers on any thread can
        // hand in a new map. Both fields change together before notifyDataSetChanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NewsCategoryAdapter.this.itemsByCategory = itemsByCategory;
                categories = new ArrayList<>(itemsByCategory.keySet());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(final NewsCategoryViewHolder holder, int position) {

        // The key is looked up again by index in the map's sorted key set. It equals
        // categories.get(position) because both are built from the same TreeMap at the same time.
        String category = (String) itemsByCategory.keySet().toArray()[position];
        final ArrayList<NewsItem> items = itemsByCategory.get(category);

        holder.bind(categories.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When isKissKissVersion is true, a category with at most one item opens the pager
                // directly. Every other tap, given a host and a menu tab fragment, puts a
                // NewsListFragment for the whole map and this position in the menu anchor.
                if (items != null && items.size() <= 1 && MainActivity.isKissKissVersion()) {
                    host.showFragment(NewsPagerFragment.newInstance(items, 0, -1, "", sourceTitle));
                } else if (host != null) {

                    MenuWrapperFragment menuWrapperFragment = ((MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU));
                    if (menuWrapperFragment != null) {

                        // addToBackStack lets Back return from the news list to this view.
                        menuWrapperFragment.getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.menu_wrapper_anchor, NewsListFragment.newInstance(itemsByCategory, position, sourceTitle), NewsListFragment.TAG)
                                .addToBackStack(NewsListFragment.TAG)
                                .commit();

                    }
                }
            }
        });
    }

    @Override
    public NewsCategoryViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_category_item, parent, false);
        return new NewsCategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class NewsCategoryViewHolder extends RecyclerView.ViewHolder {

        String category;
        final View itemView;

        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;

        NewsCategoryViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnailView = view.findViewById(R.id.news_category_thumbnail_imageview);
            titleView = view.findViewById(R.id.news_category_title_textview);

            // The title color is read from a static MainActivity field when the holder is created.
            titleView.setTextColor(MainActivity.dividerColor);

            // In TV mode the thumbnail container fills the row width and the row stacks
            // vertically.
            if (MainActivity.isTvMode()) {
                itemView.findViewById(R.id.item_thumbnail_layout).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                // SET ORIENTATION VERTICAL
                ((LinearLayout)itemView.findViewById(R.id.item_layout)).setOrientation(LinearLayout.VERTICAL);
            }
        }

        void bind(String category) {

            this.category = category;

            // The category must be a key in itemsByCategory, since findThumbnail iterates the list
            // it receives to find the first non-empty thumbnail.
            ArrayList<NewsItem> newsItems = itemsByCategory.get(category);
            String coverUrl = findThumbnail(newsItems, true);

            // An empty URL is replaced by a fixed non-empty string, so Glide never gets an empty
            // model, and a failed load shows the logo placeholder.
            if (TextUtils.isEmpty(coverUrl)) {
                coverUrl = "asd";
            }
            Glide.with(itemView.getContext())
                    .load(coverUrl)
                    .apply(AppUtils.getImageOptions())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnailView);

            titleView.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + category + "'";
        }
    }
}
