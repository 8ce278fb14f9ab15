/*
 * Shows one row per key of a sorted map of podcast-episode lists. A row's position indexes
 * categoryKeys, which is copied from the map's keys. Tapping a row puts a PodcastListFragment for
 * that position into the menu tab wrapper's anchor and adds it to the back stack. The grid or list
 * layout is chosen from the category count against MIN_GRID_ITEMS and from the podcast feed's grid
 * flag. The same count picks the error image: the launcher icon for grids, the station logo for
 * shorter lists. onCreateViewHolder sets layoutId for each holder's constructor to read.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.extras.AppUtils;
import interfaces.RadioXdevelInterface;
import app.ui.MenuWrapperFragment;
import app.ui.PodcastListFragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.TreeMap;

import model.FeedItem;
import model.PodcastCategory;

/**
 * {@link RecyclerView.Adapter} that displays categories of {@link PodcastCategory} items and makes a call to the
 * specified {@link RadioXdevelInterface}.
 */
public class PodcastCategoryAdapter extends RecyclerView.Adapter<PodcastCategoryAdapter.PodcastCategoryHolder> {

    /**
     * With 4 or more categories, rows may use the grid layout and the launcher icon as error
     * image; with 3 or fewer, they get the list layout and the station logo.
     */
    public static final Integer MIN_GRID_ITEMS = 4;
    /**
     * The TreeMap keeps its keys sorted, so row n shows the n-th key in sorted order, e.g. keys
     * "Music" and "News" put Music at row 0.
     */
    private TreeMap<String, ArrayList<PodcastCategory>> categories;
    private Integer layoutId;
    private ArrayList<String> categoryKeys = new ArrayList<>();
    private ArrayList<String> visibleKeys = new ArrayList<>();


    private final RadioXdevelInterface host;
    /**
     * Chosen once in the constructor from the initial category count; updateCategories does not
     * choose it again.
     */
    private Drawable placeholder;


    public PodcastCategoryAdapter(TreeMap<String, ArrayList<PodcastCategory>> categories, final RadioXdevelInterface host) {
        this.categories = categories;
        categoryKeys.addAll(categories.keySet());
        this.host = host;
        visibleKeys.addAll(categoryKeys);
        if (categoryKeys.size() >= MIN_GRID_ITEMS) {
            // Both this branch and the logo branch cast the host to MainActivity to reach its
            // resources.
            placeholder = ((MainActivity) host).getResources().getDrawable(R.mipmap.ic_launcher);
        } else {
            // Uses the station logo, or the default logo when the station has none.
            Bitmap logo = RadioTelveniaApplication.getRadioResult().getLogoBitmap();
            if (logo == null) {
                logo = RadioTelveniaApplication.getRadioResult().getDefaultLogoBitmap();
            }
            placeholder = new BitmapDrawable(((MainActivity)host).getResources(), logo);
        }
    }

    /**
     * Updates visible podcast categories.
     * @param categories new categories
     */
    public void updateCategories(TreeMap<String, ArrayList<PodcastCategory>> categories) {
        this.categories = categories;
        // The key list is rebuilt before the notify, so row positions match the new map's sorted
        // order.
        categoryKeys = new ArrayList<>(categories.keySet());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categoryKeys.size();
    }


    @Override
    public void onBindViewHolder(final PodcastCategoryHolder holder, final int position) {
        holder.bind(categoryKeys.get(position));
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // Only the menu tab is used; the cast requires the fragment at TAB_MENU to be
                    // a non-null MenuWrapperFragment.
                    FragmentManager fm = ((MenuWrapperFragment)host.getFragmentAt(MainActivity.TAB_MENU)).getChildFragmentManager();
                    int fragmentToAnchorInId = R.id.menu_wrapper_anchor;

                    // The position is the category's index in the map's sorted key order, which
                    // the list fragment uses to find it.
                    PodcastListFragment listFragment = PodcastListFragment.newInstanceWithCategories
                            (categories, position);
                    fm.beginTransaction().replace(fragmentToAnchorInId, listFragment, PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG).commit();
                }
            }
        });
    }

    @Override
    public PodcastCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The feed item is read on every holder creation, so each new row uses the grid flag's
        // current value.
        FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getPodcastItem();
        // The grid layout needs at least MIN_GRID_ITEMS categories and grid switched on;
        // every other case gets the list layout.
        layoutId =
                (categoryKeys.size() >= MIN_GRID_ITEMS) && (feedItem.grid) ?
                        R.layout.fragment_podcast_category_item :
                        R.layout.fragment_podcast_category_item_2;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new PodcastCategoryHolder(view);
    }


    public class PodcastCategoryHolder extends RecyclerView.ViewHolder {

        final View root;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView descriptionView;
        String key;


        PodcastCategoryHolder(View root) {
            super(root);
            this.root = root;
            thumbnail = root.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = root.findViewById(R.id.podcast_category_title_textview);
            descriptionView = root.findViewById(R.id.podcast_category_description_textview);
            // The title gets the divider colour in both layouts; the grid layout also colours the
            // description.
            titleView.setTextColor(MainActivity.dividerColor);
            if (layoutId == R.layout.fragment_podcast_category_item) {
                titleView.setTextColor(MainActivity.dividerColor);
                descriptionView.setTextColor(MainActivity.dividerColor);
            }
        }

        void bind(String key) {
            this.key = key;

            String imageUrl = null;
            // A missing or empty category leaves imageUrl null; otherwise the first episode's
            // image is used, with fallbackImageUrl taking over when that is empty.
            if (categories.get(key) != null && !(categories.get(key).isEmpty())) {
                imageUrl = categories.get(key).get(0).imageUrl;
                if (imageUrl.equals("")) {
                    imageUrl = categories.get(key).get(0).fallbackImageUrl;
                }
            }
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = "asd";
            }
            // A failed load shows the drawable chosen in the constructor: the launcher icon or the
            // logo.
            Picasso.with(root.getContext()).load(imageUrl)
                    .transform(AppUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);
            titleView.setText(key);
            // Hidden by default, so a recycled row loses any description it showed before.
            descriptionView.setVisibility(View.GONE);
            if (categories.get(key) != null && !(categories.get(key).isEmpty())) {
                String description = categories.get(key).get(0).description;
                // The description is shown only when non-empty; a recycled row hides the old one
                // above.
                if (!description.equals("")) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(description);
                }
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + key + "'";
        }
    }
}
