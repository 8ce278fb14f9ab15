/*
 * Lists podcast entries as rows with a thumbnail, a title and a content or summary text, and sends
 * each tap down one of several paths. An entry with a media URL and no details plays at once: a
 * video opens in the browser host or in PlayVideoActivity, and audio is handed to PlayFragment on
 * the radio tab. An entry with a media URL and details opens PodcastDetailsFragment. An entry
 * without a media URL opens its link or, when it has videos, a video list fragment. Audio
 * hand-over shares state with PlayFragment (its flag and song-loop lock) and with static fields of
 * PodcastDetailsFragment.
 */
package app.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;

import interfaces.RadioXdevelInterface;

import app.ui.MenuWrapperFragment;
import app.ui.PlayFragment;
import app.ui.PodcastDetailsFragment;
import app.ui.PodcastVideoListFragment;
import app.ui.PodcastWrapperFragment;
import app.extras.AppUtils;
import app.extras.UrlBuilder;
import model.PodcastCategory;

public class PodcastAdapter2 extends RecyclerView.Adapter<PodcastAdapter2.PodcastViewHolder>
{
    /**
     * A separate copy that updateItems clears and refills; the count, the bind and the click
     * handler all read sourceItems instead.
     */
    private ArrayList<PodcastCategory> items = new ArrayList<>();
    /**
     * The caller's list, held by reference and never replaced.
     */
    private final ArrayList<PodcastCategory> sourceItems;

    private final RadioXdevelInterface host;

    public PodcastAdapter2(ArrayList<PodcastCategory> items, RadioXdevelInterface host)
    {
        sourceItems = items;
        this.host = host;
        this.items.addAll(items);

    }

    @Override
    public int getItemCount()
    {
        return sourceItems.size();
    }

    @Override
    public void onBindViewHolder(PodcastViewHolder holder, final int position)
    {
        holder.bind(sourceItems.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (host != null)
                {
                    // Looked up again at tap time with the position captured at bind time, so it
                    // is the entry now at that index of sourceItems.
                    final PodcastCategory item = sourceItems.get(position);

                    FragmentTransaction transaction = null;

                    int container = 0;

                    // TextUtils.isEmpty treats both null and "" as empty, so either sends the tap
                    // to the link or video branch below.
                    if (!TextUtils.isEmpty(item.mediaUrl))
                    {
                        RadioTelveniaApplication.logEvent("PODCAST_display_details");

                        if (item.details.equals(""))
                        {
                            // Any media type containing "video", such as "video/mp4", goes to the
                            // video player; all other types go to audio.
                            if (item.mediaType.contains("video"))
                            {
                                playVideo(item);
                            }
                            else
                            {
                                // The full list and the tapped index are stored before playback
                                // starts; a tap on the third row stores 2.
                                PodcastDetailsFragment.episodes = sourceItems;
                                PodcastDetailsFragment.selectedPosition = position;

                                playEpisode(item);
                            }
                        }
                        else
                        {
                            // Podcast builds show details in the podcast tab's wrapper; other
                            // builds use the menu tab's wrapper.
                            if (MainActivity.isPodcastVersion())
                            {
                                PodcastWrapperFragment wrapper = (PodcastWrapperFragment) host.getFragmentAt(MainActivity.TAB_PODCAST);
                                transaction = wrapper.getChildFragmentManager().beginTransaction();
                                container = R.id.podcast_wrapper_anchor;

                                transaction.replace(container, PodcastDetailsFragment.newInstance(sourceItems, position), PodcastDetailsFragment.TAG).
                                        addToBackStack(PodcastDetailsFragment.TAG).commit();
                            }
                            else
                            {
                                MenuWrapperFragment wrapper = (MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU);
                                transaction = wrapper.getChildFragmentManager().beginTransaction();
                                container = R.id.menu_wrapper_anchor;

                                transaction.replace(container, PodcastDetailsFragment.newInstance(sourceItems, position), PodcastDetailsFragment.TAG).
                                        addToBackStack(PodcastDetailsFragment.TAG).commit();
                            }
                        }
                    }
                    else
                    {
                        // Taken only when the entry has no videos and a non-empty link.
                        if (item.getVideos().isEmpty() && TextUtils.isEmpty(item.mediaUrl) && !TextUtils.isEmpty(item.link))
                        {
                            RadioTelveniaApplication.logEvent("PODCAST_video_display_details");

                            // A link that is the literal text "null" is ignored.
                            if (item.link.equals("") || item.link.equals("null")) return;

                            // Handler() binds to the looper of the current thread, here the UI
                            // thread running the click, and opens the link 250 ms later.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    host.openUrl(item.link);
                                }

                            }, 250);
                        }
                        else if (!item.getVideos().isEmpty())
                        {
                            RadioTelveniaApplication.logEvent("PODCAST_video_display_details");

                            // Unlike the details path, the video list always goes into the menu
                            // tab's wrapper, whatever the build.
                            MenuWrapperFragment wrapper = (MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU);
                            transaction = wrapper.getChildFragmentManager().beginTransaction();
                            container = R.id.menu_wrapper_anchor;

                            transaction.replace(container, PodcastVideoListFragment.newInstance(sourceItems, position), PodcastVideoListFragment.TAG).
                                    addToBackStack(PodcastVideoListFragment.TAG).commit();
                        }
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    /**
     * Stops the audio engine, flags the hand-over, waits if the song loop still holds its lock,
     * and then publishes the episode and switches to the radio tab.
     */
    private void playEpisode(final PodcastCategory item)
    {
        final PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO);

        MyBass.instance.stop();
        // Marks the episode as handed over so the player plays it after the tab switch.
        playFragment.episodeHandedOver = true;

        long delay = 0;

        // wait for the song loop to release its lock before switching
        if (playFragment.songLoopLock.tryLock())
        {
            playFragment.songLoopLock.unlock();
        }
        else
        {
            // A fixed wait rather than a blocking one; the posted step runs after it whether or
            // not the lock has been freed by then.
            delay = 1100;
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Set only inside the delayed step, so the episode becomes current after the wait
                // and just before the tab switch.
                RadioTelveniaApplication.currentEpisode = item;

                playFragment.setVideoModeEnabled(false);
                // The tab is selected first and the tabs are refreshed after it.
                host.selectTabIndex(MainActivity.TAB_RADIO);
                host.refreshTabs();
            }

        }, delay);
    }

    private void playVideo(final PodcastCategory item)
    {
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO);

        // Audio and any running video are stopped only when the radio tab's fragment exists.
        if (playFragment != null)
        {
            MyBass.instance.stop();
            playFragment.stopVideo();
        }

        // A URL containing "youtube.com" is opened through the host instead of the in-app player.
        if (item.mediaUrl.contains("youtube.com"))
        {
            host.openUrl(item.mediaUrl);
        }
        else
        {
            // Other videos start PlayVideoActivity after 250 ms on the calling thread's looper.
            new Handler().postDelayed(() -> launchVideoActivity(item), 250);
        }
    }

    private static void launchVideoActivity(PodcastCategory item)
    {
        // Builds the ad tag for the on-demand video context and passes it with the media URL.
        String vastTagUrl = UrlBuilder.buildVastTagUrl("video_on_demand");
        PlayVideoActivity.start(MainActivity.getInstance(), item.mediaUrl, vastTagUrl);
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.fragment_podcast_item, parent, false);
        return new PodcastViewHolder(view);
    }

    /**
     * Runs on the calling thread and refreshes every row. It refills only items, so the rows still
     * come from sourceItems.
     */
    public void updateItems(final ArrayList<PodcastCategory> newItems)
    {
        items.clear();
        items.addAll(newItems);

        notifyDataSetChanged();
    }

    public class PodcastViewHolder extends RecyclerView.ViewHolder
    {
        final View itemView;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;

        PodcastCategory item;

        PodcastViewHolder(View view)
        {
            super(view);
            itemView = view;

            // On TV the thumbnail spans the full width and the row stacks vertically.
            if (MainActivity.isTvMode())
            {
                view.findViewById(R.id.item_thumbnail_layout).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                ((LinearLayout) view.findViewById(R.id.item_layout)).setOrientation(LinearLayout.VERTICAL);
            }

            thumbnail = view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_title_textview);
            contentView = view.findViewById(R.id.podcast_content_textview);

            titleView.setTextColor(MainActivity.dividerColor);
            contentView.setTextColor(MainActivity.dividerColor);
        }

        void bind(PodcastCategory item)
        {
            String imgUrl = null;

            this.item = item;

            // Falls back to fallbackImageUrl when imageUrl is empty or the text "null"; a null imageUrl
            // throws here.
            imgUrl = !item.imageUrl.equals("") && !item.imageUrl.equals("null") ? item.imageUrl : item.fallbackImageUrl;

            // When the URL is empty the load is skipped and the launcher icon shown, so a recycled
            // holder drops the previous image.
            if (!Objects.equals(imgUrl, ""))
            {
                Picasso.with(itemView.getContext()).
                        load(imgUrl).
                        transform(AppUtils.getImageTransformation()).
                        placeholder(R.drawable.grey_background).
                        error(R.mipmap.ic_launcher).
                        into(thumbnail);
            }
            else
            {
                // Cancelling keeps a still-pending load from an earlier bind of this view from
                // replacing the icon later.
                Picasso.with(itemView.getContext()).cancelRequest(thumbnail);
                thumbnail.setImageResource(R.mipmap.ic_launcher);
            }

            titleView.setText(this.item.title);

            // content takes priority over summary; when both are empty the text is cleared.
            if (!TextUtils.isEmpty(this.item.content))
            {
                contentView.setText(this.item.content);
            }
            else if (!TextUtils.isEmpty(this.item.summary))
            {
                contentView.setText(this.item.summary);
            }
            else
            {
                // Cleared explicitly so a recycled holder doesn't keep the previous row's text.
                contentView.setText("");
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + item.title + "'";
        }
    }

}
