/*
 * Lists songs as ranked rows with a position column, and turns a tap into playback. A song with a
 * preview URL becomes a PodcastCategory episode, which playEpisode hands to the radio tab's
 * PlayFragment. The current player is stopped and the episode is flagged. Once the fragment's
 * playback loop has released its lock, the episode is stored on the application and the radio tab
 * is selected. A song without a preview opens as a media item, unless the song click mode setting
 * is "0". Rows are bound straight from the list given to the constructor.
 */
package app.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import app.extras.AppUtils;
import interfaces.RadioXdevelInterface;
import app.ui.PlayFragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import model.PodcastCategory;
import model.Song;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Song} and makes a call to the
 * specified {@link RadioXdevelInterface}.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteHolder> {


    /**
     * Held by reference, not copied: getItemCount and binding read this list directly, so any
     * changes to it show only after a notify.
     */
    private final ArrayList<Song> songs;
    private ArrayList<Song> displayedSongs = new ArrayList<>();

    private final RadioXdevelInterface host;


    public FavoritesAdapter(ArrayList<Song> songs, final RadioXdevelInterface host) {
        this.songs = songs;
        this.host = host;
        displayedSongs.addAll(songs);
    }

    /**
     * Requires the host to be the MainActivity and the fragment at TAB_RADIO to be a PlayFragment,
     * because both casts throw otherwise.
     */
    private void playEpisode(PodcastCategory podcastCategory){

        final PlayFragment player = ((PlayFragment)
                ((MainActivity)host).getFragmentAt(MainActivity.TAB_RADIO));

        // Stopping playback first lets the playback loop wind down before the new episode is set.
        MyBass.instance.stop();
        // Flags the episode as handed over, so the radio tab plays it when its view is built
        // again after the stop.
        player.episodeHandedOver = true;
        // wait for the playback loop to release its lock
        long delay = 0;
        // If tryLock succeeds, no loop holds the lock; it is released at once and the switch runs
        // with no delay. If the lock is held, the switch waits 1100 ms.
        if(player.songLoopLock.tryLock()) {
            player.songLoopLock.unlock();
        } else {
            delay = 1100;
        }
        // The Handler is bound to the looper of the calling thread, here the main thread that
        // handled the click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The episode is stored before the tab switch and the refresh, so the radio tab
                // finds it when it is rebuilt.
                RadioTelveniaApplication.currentEpisode = podcastCategory;
                player.setVideoModeEnabled(false);
                host.selectTabIndex(MainActivity.TAB_RADIO);
                host.refreshTabs();
            }
        }, delay);

    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(final FavoriteHolder holder, int position) {
        holder.bind(songs.get(position));
        // The id is built from a fixed prefix, the song id and the row position; e.g. song id 42
        // at row 3 gives "podcast_id~default~42~3".
        final String episodeId = "podcast_id~default~" + holder.song.id + "~" + position;
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // A non-empty preview URL takes priority over the click-mode setting.
                    if(!holder.song.previewUrl.equals("")) {
                        RadioTelveniaApplication.logEvent("CHARTS_song_preview");
                        playEpisode(PodcastCategory.Builder.fromSong(episodeId, holder.song).build());
                    } else if(!RadioTelveniaApplication.getRadioResult().settings.songClickMode.equals("0")) {
                        RadioTelveniaApplication.logEvent("CHARTS_song_preview");
                        host.showMediaItem(holder.song, true);
                    }
                }
            }
        });
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false marks the long press as not handled.
                return false;

            }
        });
    }

    @Override
    public FavoriteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_favorite_item, parent, false);
        return new FavoriteHolder(view);
    }


    public class FavoriteHolder extends RecyclerView.ViewHolder {

        final View root;
        final AppCompatImageView cover;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;
        final AppCompatImageButton optionalButton;
        final LinearLayout positionLayout;
        final AppCompatImageView trendImage;
        final AppCompatTextView positionView;

        Song song;


        FavoriteHolder(View root) {
            super(root);
            this.root = root;
            cover = root.findViewById(R.id.song_cover);
            titleView = root.findViewById(R.id.song_title);
            artistView = root.findViewById(R.id.artist_name);
            labelView = root.findViewById(R.id.label_name);
            optionalButton = root.findViewById(R.id.optional_img);
            positionLayout = root.findViewById(R.id.favorite_item_pos_layout);
            trendImage = root.findViewById(R.id.favorite_item_trend_imageview);
            positionView = root.findViewById(R.id.favorite_item_pos_textview);
            // Rows here always show the position block, whose text is filled in bind.
            positionLayout.setVisibility(View.VISIBLE);
            positionView.setTextColor(MainActivity.dividerColor);
            titleView.setTextColor(MainActivity.accentColor);
            artistView.setTextColor(MainActivity.dividerColor);
            labelView.setTextColor(MainActivity.dividerColor);
        }

        void bind(Song song) {
            // The holder remembers its song so that the click listener set in onBindViewHolder
            // reads the current row's data.
            this.song = song;
            // An empty URL loads nothing (the loader refuses empty paths): the placeholder shows.
            Picasso.with(root.getContext()).load(TextUtils.isEmpty(song.imageUrl) ? null : song.imageUrl)
                    .fit()
                    .transform(AppUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(cover);
            titleView.setText(song.title);
            artistView.setText(song.artist);
            // Labels that are missing, empty or the literal text "null" are cleared, so a recycled
            // row shows no earlier label; the same goes for a missing position.
            if (song.label != null && !song.label.equals("") && !song.label.equals("null")) {
                labelView.setText(song.label);
            } else {
                labelView.setText("");
            }

                if (song.position != null && !song.position.equals("")) {
                    positionView.setText(song.position);
                } else {
                    positionView.setText("");
                }

        }

        @Override
        public String toString() {
            // Reads the bound song, so it relies on bind having run first.
            return super.toString() + " '" + song.title + "'";
        }
    }
}
