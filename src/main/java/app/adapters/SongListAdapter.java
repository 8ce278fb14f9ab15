package app.adapters;

import android.util.Log;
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

import app.extras.AppUtils;
import app.extras.UrlBuilder;
import app.interfaces.RadioTelveniaInterface;

import ib.t_2;

import java.util.ArrayList;

import model.AppConfig2;
import model.Song;

import org.json.JSONException;
import org.json.JSONObject;

import q1.u_2;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Song} and makes a call to the
 * specified {@link RadioTelveniaInterface}.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongHolder> {

    private static final String LOG_TAG = "c";


    private final ArrayList<Song> songs;
    private ArrayList<Song> displayedSongs = new ArrayList<>();
    /**
     * Read once, when the adapter is built.
     */
    AppConfig2 config = RadioTelveniaApplication.getRadioResult().getConfig();
    private final RadioTelveniaInterface host;
    private Boolean showRemoteCovers = false;


    public SongListAdapter(ArrayList<Song> songs, final RadioTelveniaInterface host) {
        this.songs = songs;
        this.host = host;
        displayedSongs.addAll(songs);
    }

    /**
     * remoateCovers turns on per-row cover lookup by artist and title rather than the song's own
     * coverUrl.
     */
    public SongListAdapter(ArrayList<Song> songs, final RadioTelveniaInterface host, Boolean remoateCovers) {
        this.songs = songs;
        this.host = host;
        displayedSongs.addAll(songs);
        showRemoteCovers = remoateCovers;
    }

    @Override
    public int getItemCount() {
        // Rows come from songs, so replaceSongs changes displayedSongs but not what is shown.
        return songs.size();
    }

    /**
     * Sets collection of songs to display.
     *
     * @param songs new songs to display.
     */
    public void replaceSongs(ArrayList<Song> songs) {
        displayedSongs.clear();
        displayedSongs.addAll(songs);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final SongHolder holder, int position) {
        holder.bind(songs.get(position));
        // With songClickMode "0", no click listener is set. A recycled row then keeps any listener
        // it had before.
        if(!RadioTelveniaApplication.getRadioResult().settings.songClickMode.equals("0")) {
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host != null) {
                        try {
                            if (holder.song.playable != null && holder.song.playable) {
                                // Any non-empty stream URL on the current station counts as
                                // playing. A missing station or URL ends in the
                                // NullPointerException handler below.
                                boolean isPlaying = !host.getStationData().getCurrentStation().streamUrl.equals("");
                                host.openSong(holder.song, isPlaying);
                            }
                        } catch (NullPointerException e) {
                            Log.e(LOG_TAG, e.toString());
                        }
                    }
                }
            });
        }
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // host is used here without the null check the click path has.
                host.onSongLongClick(holder);
                return false;
            }
        });

    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_favorite_item, parent, false);
        return new SongHolder(view);
    }




    public class SongHolder extends RecyclerView.ViewHolder {

        final View root;
        final AppCompatImageView cover;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;
        final AppCompatImageButton optionalButton;
        final LinearLayout positionLayout;

        Song song;


        SongHolder(View root) {
            super(root);
            this.root = root;
            cover = (AppCompatImageView)root.findViewById(R.id.song_cover);
            titleView = (AppCompatTextView)root.findViewById(R.id.song_title);
            artistView = (AppCompatTextView)root.findViewById(R.id.artist_name);
            labelView = (AppCompatTextView)root.findViewById(R.id.label_name);
            optionalButton = (AppCompatImageButton)root.findViewById(R.id.optional_img);
            positionLayout = (LinearLayout)root.findViewById(R.id.favorite_item_pos_layout);
            titleView.setTextColor(MainActivity.accentColor);
            artistView.setTextColor(MainActivity.dividerColor);
            labelView.setTextColor(MainActivity.dividerColor);
            positionLayout.setVisibility(View.GONE);
            if(MainActivity.isTvMode()) {
                View itemThumbnailLayout = root.findViewById(R.id.item_thumbnail_layout);
                // -1 is MATCH_PARENT. On TV the thumbnail fills the width and sits above the text.
                itemThumbnailLayout.getLayoutParams().width = -1;
                LinearLayout itemLayout = (LinearLayout) root.findViewById(R.id.item_layout);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        void bind(Song song) {
            this.song = song;
            if (showRemoteCovers) {
                String artistName = song.artist;
                String trackName = song.title;
                fetchCover(artistName, trackName);
            } else {
                String imageUrl = song.coverUrl;
                // Null, empty or the literal text "null" means there is no cover, and the launcher
                // icon is shown.
                if(imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
                    t_2.p(root.getContext()).k(song.coverUrl)
                            .d()
                    .l(AppUtils.imageTransformation())
                    .i(R.drawable.grey_background)
                    .b(R.mipmap.ic_launcher)
                    .f(cover);
                } else {
                    cover.setImageResource(R.mipmap.ic_launcher);
                }
            }
            titleView.setText(song.title);
            artistView.setText(song.artist);
            if (song.label != null && !song.label.equals("") && !song.label.equals("null")) {
                labelView.setText(song.label);
            }


        }

        /**
         * Wrapper for {@link #requestCover} call
         *
         * @param artist track author
         * @param track  track name
         */
        private void fetchCover(String artist, String track) {
            requestCover(artist, track);
        }

        private void requestCover(String artist, String track) {
            String getUrl = UrlBuilder.buildSongInfoUrl(artist, track, "");
            Log.d(LOG_TAG, "GetUrl " + getUrl);
            // The reply comes back later and may land on a holder that has since been rebound to
            // another row.
            RadioTelveniaApplication.requestJson(getUrl, responseListener, errorListener);
        }

        private q1.p_2.b_2<JSONObject> responseListener = new q1.p_2.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                try {
                    Song song = Song.fromJson(response);
                    if (song != null) {
                        // Replaces the bound song with the fetched one, so toString and later
                        // clicks use the looked-up data.
                        SongHolder.this.song = song;
                        String url = song.coverUrl;
                        // A reply with no cover returns and leaves the earlier image in place.
                        if (url.equals("null") || url.equals("")) {
                            return;
                        }
                        t_2.p(root.getContext()).k(song.coverUrl)
                                .d()
                        .l(AppUtils.imageTransformation())
                        .i(R.drawable.grey_background)
                        .b(R.mipmap.ic_launcher)
                        .f(cover);

                    }
                } catch (NullPointerException | JSONException e) {
                    cover.setImageResource(R.mipmap.ic_launcher);
                    Log.e(LOG_TAG, e.toString());
                }
            }
        };
        private q1.p_2.a_2 errorListener = new q1.p_2.a_2() {
            @Override
            public void a(u_2 error) {
                cover.setImageResource(R.mipmap.ic_launcher);
            }
        };
        @Override
        public String toString() {
            return super.toString() + " '" + song.title + "'";
        }
    }
}
