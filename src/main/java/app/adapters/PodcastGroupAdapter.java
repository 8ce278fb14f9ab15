/*
 * Lists podcast groups, the keys of a sorted map whose values are themselves category maps. Each
 * row shows the group name and an image taken from the first entry of the group's first category.
 * A tap opens PodcastCategoryListFragment2 with that group's category map. The fallback image is
 * chosen once in the constructor by group count, and the item layout is chosen per holder from the
 * group count and the podcast feed's grid flag. The layout is stored in layoutRes, which the
 * holder constructor reads.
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
import app.ui.PodcastCategoryListFragment2;
import app.ui.PodcastWrapperFragment;
import app.extras.AppUtils;
import model.FeedItem;
import model.PodcastCategory;

public class PodcastGroupAdapter extends RecyclerView.Adapter<PodcastGroupAdapter.GroupViewHolder>
{
    //Podcast groups
    private ArrayList<String> groupNames = new ArrayList<>();
    /**
     * Filled once in the constructor and not changed by updateGroups.
     */
    private ArrayList<String> groupNamesCopy = new ArrayList<>();
    /**
     * Group name to category name to entries; both levels are TreeMaps, so keys come out sorted.
     */
    private TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> groups;

    private final RadioXdevelInterface host;

    /**
     * Set in onCreateViewHolder just before each holder is built and read by its constructor.
     */
    private Integer layoutRes;

    private Drawable placeholderDrawable;

    /**
     * Four or more groups select the launcher icon as fallback image and, together with the grid
     * flag, the grid item layout.
     */
    public final static Integer GRID_THRESHOLD = 4;

    public PodcastGroupAdapter(TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> sourceGroups, RadioXdevelInterface host)
    {
        Bitmap placeholder;

        this.groups = sourceGroups;
        groupNames.addAll(this.groups.keySet());

        this.host = host;

        groupNamesCopy.addAll(groupNames);

        if (groupNames.size() >= GRID_THRESHOLD)
        {
            placeholderDrawable = ((MainActivity)host).getResources().getDrawable(R.mipmap.ic_launcher);
        }
        else
        {
            // Fewer than four groups use the station logo, or the default logo when none is
            // loaded.
            placeholder = RadioTelveniaApplication.getRadioResult().getLogoBitmap();

            if (placeholder == null)
            {
                placeholder = RadioTelveniaApplication.getRadioResult().getDefaultLogoBitmap();
            }

            placeholderDrawable = new BitmapDrawable(((MainActivity)host).getResources(), placeholder);
        }
    }

    /**
     * Replaces the map and the names and refreshes every row; the fallback image is not chosen
     * again.
     */
    public void updateGroups(TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> groups)
    {
        this.groups = groups;

        groupNames = new ArrayList<>(groups.keySet());

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return groupNames.size();
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, final int position)
    {
        // The click uses this name rather than the position, so it looks the group up in whatever
        // map the adapter holds at tap time.
        final String groupName = groupNames.get(position);
        holder.bind(groupName);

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

                    // Only the tapped group's inner category map is handed on.
                    transaction.replace(container, PodcastCategoryListFragment2.newInstanceWithCategories(groups.get(groupName)), PodcastCategoryListFragment2.TAG).
                                addToBackStack(PodcastCategoryListFragment2.TAG).commit();
                }
            }
        });
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Read on every holder creation.
        FeedItem podcastItem = RadioTelveniaApplication.getRadioResult().getPodcastItem();

        // Uses the grid layout only when there are at least four groups and the podcast item doesn't
        // force the list layout; a null podcast item throws here.
        layoutRes = groupNames.size() >= GRID_THRESHOLD && podcastItem.grid? R.layout.fragment_podcast_category_item :
                                                                      R.layout.fragment_podcast_category_item_2;

        // Example: 5 groups with grid set gives fragment_podcast_category_item; 3 groups, or grid
        // unset, gives fragment_podcast_category_item_2.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new GroupViewHolder(view);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder
    {
        final View itemView;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;

        String boundKey;

        GroupViewHolder(View view)
        {
            super(view);
            itemView = view;

            thumbnail = view.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_category_title_textview);

            // The divider colour is applied only to the grid layout's title.
            if (layoutRes == R.layout.fragment_podcast_category_item)
            {
                titleView.setTextColor(MainActivity.dividerColor);
            }
        }

        void bind(String key)
        {
            boundKey = key;

            String imgUrl = null;

            if (groups.get(key) != null && !groups.get(key).isEmpty())
            {
                // keySet().toArray()[0] is the smallest category name, because the inner map is a
                // TreeMap; the image then comes from that category's first entry.
                imgUrl = groups.get(key).get(groups.get(key).keySet().toArray()[0]).get(0).groupImage;

                // Fallback order is groupImage, then categoryImage, then imageUrl; a null
                // groupImage throws on this check.
                if (imgUrl.equals(""))
                {
                    imgUrl = groups.get(key).get(groups.get(key).keySet().toArray()[0]).get(0).categoryImage;
                }

                if (imgUrl.equals(""))
                {
                    imgUrl = groups.get(key).get(groups.get(key).keySet().toArray()[0]).get(0).imageUrl;
                }
            }

            // dummy path when no image is available
            if (TextUtils.isEmpty(imgUrl)) imgUrl = "asd";

            // A failed load, including the dummy path, which Picasso can't resolve, shows the
            // fallback image chosen in the constructor.
            Picasso.with(itemView.getContext()).
                    load(imgUrl).
                    transform(AppUtils.getImageTransformation()).
                    placeholder(R.drawable.grey_background).
                    error(placeholderDrawable).
                    into(thumbnail);

            titleView.setText(key);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + boundKey + "'";
        }
    }
}
