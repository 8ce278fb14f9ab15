package app.adapters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.utils.MyBass;

import java.util.ArrayList;

import app.extras.AppUtils;
import app.extras.UrlBuilder;
import app.ui.PlayFragment;
import interfaces.RadioXdevelInterface;
import model.PodcastVideo;

/**
 * Lists the videos of one video-podcast category; a tap stops the radio and plays the video in
 * PlayVideoActivity with a video-on-demand ad tag, or opens a YouTube address as a link.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.VideoViewHolder> {

    private final ArrayList<PodcastVideo> videos;
    private final RadioXdevelInterface host;

    /** Keeps the caller's list by reference: the caller refills it in place. */
    public PodcastListAdapter(ArrayList<PodcastVideo> videos, RadioXdevelInterface host) {
        this.videos = videos;
        this.host = host;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final PodcastVideo video = videos.get(position);
        holder.bind(video);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(video);
            }
        });
    }

    private void playVideo(final PodcastVideo video) {
        PlayFragment playFragment = (PlayFragment) host.getFragmentAt(MainActivity.TAB_RADIO);
        if (playFragment != null) {
            MyBass.instance.stop();
            playFragment.stopVideo();
        }

        if (video.mediaUrl.contains("youtube.com")) {
            host.openUrl(video.mediaUrl);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayVideoActivity.start(host.getActivity(), video.mediaUrl, UrlBuilder.buildVastTagUrl("video_on_demand"));
                }
            }, 250);
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;

        VideoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_title_textview);
            contentView = view.findViewById(R.id.podcast_content_textview);
            titleView.setTextColor(MainActivity.dividerColor);
            contentView.setTextColor(MainActivity.dividerColor);
        }

        void bind(PodcastVideo video) {
            titleView.setText(video.title);
            contentView.setText(video.description);
            if (!video.imageUrl.equals("")) {
                Picasso.with(itemView.getContext()).load(video.imageUrl)
                        .transform(AppUtils.getImageTransformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnail);
            }
        }
    }
}
