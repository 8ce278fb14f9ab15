/*
 * Lists podcast category names, the keys of a sorted map, as rows showing the name and the image
 * and description of the category's first entry. A tap opens PodcastListFragment with the whole
 * map and the tapped position. The constructor picks the fallback image once: the launcher icon
 * for four or more categories, otherwise the station logo or its default. onCreateViewHolder
 * stores the chosen layout in layoutRes before building each holder, and the holder constructor
 * reads it to decide text colours.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.TreeMap;

import interfaces.RadioXdevelInterface;

import app.ui.MenuWrapperFragment;
import app.ui.PodcastListFragment;
import app.ui.PodcastWrapperFragment;
import app.extras.AppUtils;
import model.PodcastCategory;

public class PodcastCategoryAdapter2 extends RecyclerView.Adapter<PodcastCategoryAdapter2.CategoryViewHolder>
{
    //Podcast categories
    private ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Filled once in the constructor; updateCategories replaces categoryNames but leaves this copy
     * as it was.
     */
    private ArrayList<String> categoryNamesCopy = new ArrayList<>();
    /**
     * A TreeMap, so categoryNames is in sorted key order and row i is the i-th key; the position
     * passed on click relies on this match.
     */
    private TreeMap<String, ArrayList<PodcastCategory>> categories;

    private final RadioXdevelInterface host;

    /**
     * 1 selects the single-column item layout; any other value selects the second layout.
     */
    private int spanCount;
    /**
     * Written on every onCreateViewHolder and read by the CategoryViewHolder constructor that
     * follows, so the order of those two steps matters.
     */
    private Integer layoutRes;

    private Drawable placeholderDrawable;

    /**
     * With at least this many categories the fallback image is the launcher icon. Example: 3
     * categories use the station logo, 4 use the icon.
     */
    public final static Integer GRID_THRESHOLD = 4;

    public PodcastCategoryAdapter2(TreeMap<String, ArrayList<PodcastCategory>> sourceCategories, RadioXdevelInterface host, int spanCount)
    {
        Bitmap placeholder;

        this.categories = sourceCategories;
        categoryNames.addAll(this.categories.keySet());

        this.host = host;

        categoryNamesCopy.addAll(categoryNames);

        this.spanCount = spanCount;

        if (categoryNames.size() >= GRID_THRESHOLD)
        {
            // The host is cast to MainActivity here, so it must be that activity.
            placeholderDrawable = ((MainActivity)host).getResources().getDrawable(R.mipmap.ic_launcher);
        }
        else
        {
            // Uses the station logo and falls back to the default logo when none is loaded.
            placeholder = RadioTelveniaApplication.getRadioResult().getLogoBitmap();

            if (placeholder == null)
            {
                placeholder = RadioTelveniaApplication.getRadioResult().getDefaultLogoBitmap();
            }

            placeholderDrawable = new BitmapDrawable(((MainActivity)host).getResources(), placeholder);
        }
    }

    /**
     * Swaps the map and the names, then refreshes every row. The fallback image chosen in the
     * constructor stays as it is.
     */
    public void updateCategories(TreeMap<String, ArrayList<PodcastCategory>> categories)
    {
        this.categories = categories;

        categoryNames = new ArrayList<>(categories.keySet());

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return categoryNames.size();
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position)
    {
        holder.bind(categoryNames.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (host != null)
                {
                    FragmentTransaction transaction = null;

                    int container = 0;

                    if (MainActivity.isPodcastVersion())
                    {
                        PodcastWrapperFragment wrapper = (PodcastWrapperFragment) host.getFragmentAt(MainActivity.TAB_PODCAST);
                        transaction = wrapper.getChildFragmentManager().beginTransaction();
                        container = R.id.podcast_wrapper_anchor;
                    }
                    else
                    {
                        MenuWrapperFragment wrapper = (MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU);
                        transaction = wrapper.getChildFragmentManager().beginTransaction();
                        container = R.id.menu_wrapper_anchor;
                    }

                    // Hands over the whole current map and the position captured at bind time.
                    transaction.replace(container, PodcastListFragment.newInstanceWithCategories(categories, position), PodcastListFragment.TAG).
                                                                                                         addToBackStack(PodcastListFragment.TAG).commit();
                }
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // TV mode wins over the span count, and the span count picks between the two phone
        // layouts.
        layoutRes = MainActivity.isTvMode()? R.layout.fragment_podcast_category_item_tv :
                    spanCount == 1? R.layout.fragment_podcast_category_item :
                                        R.layout.fragment_podcast_category_item_2;

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        return new CategoryViewHolder(view);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder
    {
        final View itemView;
        final AppCompatImageView thumbnail;
        final AppCompatTextView layerView;
        final AppCompatTextView titleView;
        final AppCompatTextView descriptionView;

        String boundKey;

        CategoryViewHolder(View view)
        {
            super(view);
            itemView = view;

            thumbnail = view.findViewById(R.id.podcast_category_thumbnail_imageview);
            layerView = view.findViewById(R.id.podcast_category_layer);
            titleView = view.findViewById(R.id.podcast_category_title_textview);
            descriptionView = view.findViewById(R.id.podcast_category_description_textview);

            // layoutRes is unboxed for this comparison. Only the single-column layout gets the
            // divider colour on its texts.
            if (layoutRes == R.layout.fragment_podcast_category_item)
            {
                titleView.setTextColor(MainActivity.dividerColor);
                descriptionView.setTextColor(MainActivity.dividerColor);
            }

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Only in TV mode does focus change the overlay: the focus background is set
                    // on focus and 0 removes it.
                    if (MainActivity.isTvMode())
                    {
                        layerView.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
                    }
                }
            });
        }

        void bind(String key)
        {
            boundKey = key;

            String imgUrl = null;

            // The image comes from the category's first entry: categoryImage, then imageUrl when
            // that is empty.
            if (categories.get(key) != null && !categories.get(key).isEmpty())
            {
                // When the list is non-empty, only the first entry of the category supplies the
                // image.
                imgUrl = categories.get(key).get(0).categoryImage;

                if (imgUrl.equals(""))
                {
                    imgUrl = categories.get(key).get(0).imageUrl;
                }
            }

            // dummy path when no image is available
            if (TextUtils.isEmpty(imgUrl)) imgUrl = "asd";

            // Picasso rejects an empty path, so the dummy value instead makes the load fail and
            // show the fallback image chosen in the constructor.
            Picasso.with(itemView.getContext()).
                    load(imgUrl).
                    transform(AppUtils.getImageTransformation()).
                    placeholder(R.drawable.grey_background).
                    error(placeholderDrawable).
                    into(thumbnail);

            titleView.setText(key);
            // Hidden first on every bind; see the check below.
            descriptionView.setVisibility(View.GONE);

            if (categories.get(key) != null && !categories.get(key).isEmpty())
            {
                // The description also comes from the first entry only.
                String description = categories.get(key).get(0).categoryDescription;

                // The view is made visible only here, after the hiding above, so on a recycled
                // holder a row without a description shows none.
                if (!description.equals(""))
                {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(description);
                }
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + boundKey + "'";
        }
    }
}
