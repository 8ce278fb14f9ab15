/*
 * Shows one row per key of an insertion-ordered map of song lists, and uses the first song of each
 * list for the row's thumbnail. categoryKeys copies the map's keys in order, so a row position
 * indexes both that list and, through ChartListFragment.newInstance, the map passed on click. A
 * tap looks for a container: first the chart tab's wrapper, then the menu tab's wrapper. It puts a
 * ChartListFragment into that container's anchor and adds it to the back stack. onCreateViewHolder
 * sets layoutId just before it builds each holder, and the holder reads it to pick its text
 * colour.
 */
package app.adapters;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.extras.AppUtils;
import interfaces.RadioXdevelInterface;
import app.ui.ChartListFragment;
import app.ui.ChartWrapperFragment;
import app.ui.MenuWrapperFragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import model.Song;

/**
 * {@link RecyclerView.Adapter} that displays categories of {@link Song} items and makes a call to the
 * specified {@link RadioXdevelInterface}.
 */
public class ChartCategoryAdapter extends RecyclerView.Adapter<ChartCategoryAdapter.CategoryHolder> {

    private static final String LOG_TAG = ChartCategoryAdapter.class.getSimpleName();


    /**
     * Maps each category title to its songs; the LinkedHashMap keeps the insertion order that row
     * positions rely on.
     */
    private LinkedHashMap<String, ArrayList<Song>> categories;
    private Integer layoutId;
    /**
     * Snapshot of the map's keys in iteration order; row n shows the n-th key, e.g. keys [Top,
     * New] make row 1 show "New".
     */
    private ArrayList<String> categoryKeys = new ArrayList<>();
    private ArrayList<String> visibleKeys = new ArrayList<>();


    private final RadioXdevelInterface host;


    public ChartCategoryAdapter(LinkedHashMap<String, ArrayList<Song>> categories, final RadioXdevelInterface host) {
        this.categories = categories;
        categoryKeys.addAll(categories.keySet());
        this.host = host;
        visibleKeys.addAll(categoryKeys);
    }

    @Override
    public int getItemCount() {
        // The row count comes from the key snapshot, so it changes only when the constructor or
        // updateCategories rebuilds that snapshot.
        return categoryKeys.size();
    }

    /**
     * Updates visible categories.
     * @param categories new categories
     */
    public void updateCategories(LinkedHashMap<String, ArrayList<Song>> categories) {
        this.categories = categories;
        // The key list is rebuilt before the notify, so getItemCount and binding already see the
        // new map.
        categoryKeys = new ArrayList<>(categories.keySet());
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(final CategoryHolder holder, final int position) {
        try {
            // An out-of-range position, or a category with an empty song list, throws inside this
            // try and is only logged, leaving the row unbound.
            holder.bind(categoryKeys.get(position));
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host != null) {
                        FragmentManager fm;
                        int fragmentToAnchorInId;
                        // The chart tab wins when both wrappers exist; when neither exists, the
                        // click does nothing.
                        Fragment f = (ChartWrapperFragment) host.getFragmentAt(MainActivity.TAB_CHART);
                        if (f != null) { // chart tab
                            fm = f.getChildFragmentManager();
                            fragmentToAnchorInId = R.id.chart_wrapper_anchor;
                        } else {
                            f = (MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU);
                            if (f != null) { // menu tab
                                fm = f.getChildFragmentManager();
                                fragmentToAnchorInId = R.id.menu_wrapper_anchor;
                            } else {
                                return;
                            }
                        }

                        // Passes the whole map plus the row position, so the list fragment finds
                        // the category by its index in the map's order.
                        ChartListFragment listFragment = ChartListFragment.newInstance
                                (categories, position);
                        // Adding the transaction to the back stack lets back navigation return to
                        // the category rows.
                        fm.beginTransaction().replace(fragmentToAnchorInId, listFragment, ChartListFragment.TAG).addToBackStack(ChartListFragment.TAG).commit();
                    }
                }
            });
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With grid off on a phone the list layout item_2 is used; TV always gets the tv layout;
        // otherwise the grid layout is used. E.g. grid false and not TV gives item_2, and grid
        // true and not TV gives the grid item.
        layoutId = (!RadioTelveniaApplication.getRadioResult().getChartItem().grid && !MainActivity.isTvMode()) ?
                R.layout.fragment_podcast_category_item_2 :
                (MainActivity.isTvMode() ?
                        R.layout.fragment_podcast_category_item_tv :
                        R.layout.fragment_podcast_category_item);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new CategoryHolder(view);
    }


    public class CategoryHolder extends RecyclerView.ViewHolder {

        final View root;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        String key;


        CategoryHolder(View root) {
            super(root);
            this.root = root;
            thumbnail = root.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = root.findViewById(R.id.podcast_category_title_textview);
            // layoutId holds the value onCreateViewHolder set just before this holder was
            // constructed, so only grid rows get the divider colour.
            if (layoutId == R.layout.fragment_podcast_category_item) {
                titleView.setTextColor(MainActivity.dividerColor);
            }
        }

        void bind(String key) {
            this.key = key;

            // Takes the image from the category's first song; when the thumbnail URL is empty it
            // falls back to the full image URL.
            String imageUrl = categories.get(key).get(0).thumbnailUrl;
            if (imageUrl.equals("")) {
                imageUrl = categories.get(key).get(0).imageUrl;
            }
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = "asd";
            }
            // The grey background shows while loading, and the launcher icon replaces it if the
            // load fails.
            Picasso.with(root.getContext()).load(imageUrl)
                    .transform(AppUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnail);
            titleView.setText(key);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + key + "'";
        }
    }
}
