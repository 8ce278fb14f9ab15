/*
 * Lists podcast entries as rows. On a tap it plays audio in the radio tab, plays or opens a video,
 * opens a details or video list screen in the menu tab, or opens a link. Rows, counts and clicks
 * all read podcasts, which setItems replaces before a full rebind. Handing an episode to the radio
 * tab stops the shared MyBass player and coordinates with PlayFragment through its
 * episodeHandedOver flag and songLoopLock.
 */
package app.adapters;

import android.os.Handler;
import android.text.TextUtils;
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
import app.extras.UrlBuilder;
import app.ui.PlayFragment;
import app.ui.MenuWrapperFragment;
import app.ui.PodcastDetailsFragment;
import app.ui.PodcastVideoListFragment;

import com.bumptech.glide.Glide;

import interfaces.RadioXdevelInterface;

import model.PodcastCategory;

import java.util.ArrayList;

public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {

    private ArrayList<PodcastCategory> podcasts;
    private final RadioXdevelInterface host;

    private ArrayList<PodcastCategory> items = new ArrayList<>();
    /**
     * Set by the constructor and never reset in this class, so it records that at least one
     * adapter was built.
     */
    public static boolean initialized = false;


    /**
     * Keeps the caller's list by reference. Binding, item count and click handling all read
     * podcasts, the list that setItems hands over.
     */
    public PodcastAdapter(ArrayList<PodcastCategory> podcasts, RadioXdevelInterface host) {
        this.podcasts = podcasts;
        this.host = host;
        items.addAll(podcasts);
        initialized = true;
    }

    /**
     * Hands an audio podcast to the radio tab. Stops current playback first, then stores the
     * podcast as the current episode and switches tabs.
     */
    private void playAudio(PodcastCategory podcast) {

        // Unchecked cast. The radio tab fragment must be a PlayFragment and must not be
        // null here, unlike in openPodcastLink.
        PlayFragment fragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO);
        // Playback stops and the handover flag is set before any delay, so both take effect even
        // when the tab switch waits.
        MyBass.instance.stop();
        fragment.episodeHandedOver = true;
        // If tryLock succeeds, the lock is released at once and the switch runs with no delay. If
        // it fails, the switch is posted 1100 ms later rather than blocking here. The lock is not
        // held while the delayed task runs.
        long delay = 1100;
        if (fragment.songLoopLock.tryLock()) {
            delay = 0;
            fragment.songLoopLock.unlock();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RadioTelveniaApplication.currentEpisode = podcast;
                fragment.setVideoModeEnabled(false);
                host.selectTabIndex(MainActivity.TAB_RADIO);
                host.refreshTabs();
            }
        }, delay);
    }

    /**
     * Stops radio audio and radio-tab video only when that fragment exists. A media URL containing
     * "youtube.com" then goes straight to openUrl, and any other URL plays in PlayVideoActivity
     * after 250 ms.
     */
    private void openPodcastLink(PodcastCategory podcast) {
        PlayFragment fragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO);

        if (fragment != null) {
            MyBass.instance.stop();
            fragment.stopVideo();
        }

        if (podcast.mediaUrl.contains("youtube.com")) {
            host.openUrl(podcast.mediaUrl);
        } else {
            new Handler().postDelayed(() -> playVideo(podcast), 250);
        }
    }

    private static void playVideo(PodcastCategory podcast) {

        // Each video start builds a new ad tag URL for the "video_on_demand" kind and passes it
        // with the media URL to PlayVideoActivity.
        String adsTagUrl = UrlBuilder.buildVastTagUrl("video_on_demand");
        PlayVideoActivity.start(MainActivity.getInstance(), podcast.mediaUrl, adsTagUrl);
    }

    @Override
    public void onBindViewHolder(final PodcastViewHolder holder, int position) {

        // The click listener below reads podcasts again at the position captured here.
        holder.bind(podcasts.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null host makes the tap do nothing. The listener is replaced on each bind.
                if (host != null) {

                    PodcastCategory podcast = podcasts.get(position);
                    // Decision order: a non-empty mediaUrl wins. Next come categories that have
                    // videos, and last an item with only a link.
                    if (!TextUtils.isEmpty(podcast.mediaUrl)) {
                        RadioTelveniaApplication.logEvent("PODCAST_display_details");
                        // details must be non-null here. Empty details mean the item is
                        // played directly, as video if mediaType contains "video" and otherwise as
                        // audio. Non-empty details open the details screen.
                        if (podcast.details.equals("")) {
                            if (podcast.mediaType.contains("video")) {
                                openPodcastLink(podcast);
                            } else {
                                // Before audio playback, the whole current list is published as
                                // PodcastDetailsFragment's episode list.
                                PodcastDetailsFragment.episodes = podcasts;
                                playAudio(podcast);
                            }
                        } else {
                            ((MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU)).getChildFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.menu_wrapper_anchor, PodcastDetailsFragment.newInstance(podcasts, position), PodcastDetailsFragment.TAG)
                                            .addToBackStack(PodcastDetailsFragment.TAG)
                                            .commit();
                        }
                    } else if (!podcast.getVideos().isEmpty()) {
                        // getVideos must not return null. A category with videos puts a
                        // PodcastVideoListFragment for this list and position in the menu anchor,
                        // logged under the same event name as the link branch.
                        RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                        ((MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU)).getChildFragmentManager()
                                .beginTransaction()
                                .replace(R.id.menu_wrapper_anchor, PodcastVideoListFragment.newInstance(podcasts, position), PodcastVideoListFragment.TAG)
                                .addToBackStack(PodcastVideoListFragment.TAG)
                                .commit();
                    } else if (TextUtils.isEmpty(podcast.mediaUrl) && !TextUtils.isEmpty(podcast.link)) {
                        RadioTelveniaApplication.logEvent("PODCAST_video_display_details");

                        // A link holding the literal text "null" is treated as absent.
                        if (!podcast.link.equals("") && !podcast.link.equals("null")) {
                            // The link opens through openUrl 250 ms after the tap. The event above
                            // is logged even when the link is then skipped.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    host.openUrl(podcast.link);
                                }
                            }, 250);
                        }
                    }
                }
            }
        });
        // Returning false leaves the long click unconsumed, so it is not reported as handled.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_item, parent, false);
        return new PodcastViewHolder(view);
    }

    /**
     * Shows the given podcasts from now on: getItemCount, binding and clicks read podcasts.
     */
    public void setItems(ArrayList<PodcastCategory> podcastCategories) {

        podcasts = podcastCategories;
        items.clear();
        items.addAll(podcastCategories);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

    public class PodcastViewHolder extends RecyclerView.ViewHolder {

        PodcastCategory podcast;
        final View itemView;

        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;

        PodcastViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnailView = view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_title_textview);
            contentView = view.findViewById(R.id.podcast_content_textview);

            // Both text colors are read from a static MainActivity field when the holder is
            // created.
            titleView.setTextColor(MainActivity.dividerColor);
            contentView.setTextColor(MainActivity.dividerColor);
        }

        void bind(PodcastCategory podcast) {

            this.podcast = podcast;
            // An image URL that is empty or the text "null" falls back to fallbackImageUrl.
            // imageUrl itself must be non-null. A failed load shows the launcher icon.
            String imgUrl = podcast.imageUrl;
            if (imgUrl.equals("") || imgUrl.equals("null")) {
                imgUrl = podcast.fallbackImageUrl;
            }
            Glide.with(itemView.getContext())
                    .load(imgUrl)
                    .apply(AppUtils.getImageOptions())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnailView);

            titleView.setText(podcast.title);
            // The description view is shown again when the item has one, since a recycled holder
            // may have hidden it.
            if (TextUtils.isEmpty(podcast.description)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(podcast.description);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + podcast.title + "'";
        }
    }
}
