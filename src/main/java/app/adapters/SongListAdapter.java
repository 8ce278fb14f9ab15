/*
 * Lists songs as rows without a position block. A tap opens the song, and a long press asks the
 * host to confirm deleting it. Covers come from each song's own imageUrl or, when the adapter is
 * built with remoteCovers true, from a JSON request built from artist and title on every bind.
 * Each holder remembers the song it last bound. The reply listeners compare against the song that
 * was current when the request went out, so a recycled holder drops stale replies. A matching
 * reply replaces the holder's song with the one parsed from the JSON. replaceSongs swaps the whole
 * list and redraws.
 */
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
import app.ui.PlayFragment;
import interfaces.RadioXdevelInterface;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import model.ThemeConfig;
import model.Song;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Song} and makes a call to the
 * specified {@link RadioXdevelInterface}.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongHolder> {

    private static final String LOG_TAG = SongListAdapter.class.getSimpleName();


    private ArrayList<Song> songs;
    private ArrayList<Song> displayedSongs = new ArrayList<>();
    ThemeConfig config = RadioTelveniaApplication.getRadioResult().getThemeConfig();
    private final RadioXdevelInterface host;
    /**
     * Stays false with the two-argument constructor, so those rows use the song's own imageUrl.
     */
    private Boolean showRemoteCovers = false;


    public SongListAdapter(ArrayList<Song> songs, final RadioXdevelInterface host) {
        this.songs = songs;
        this.host = host;
        displayedSongs.addAll(songs);
    }

    /**
     * remoteCovers turns on per-row cover lookup by artist and title rather than the song's own
     * imageUrl.
     */
    public SongListAdapter(ArrayList<Song> songs, final RadioXdevelInterface host, Boolean remoteCovers) {
        this.songs = songs;
        this.host = host;
        displayedSongs.addAll(songs);
        showRemoteCovers = remoteCovers;
    }

    @Override
    public int getItemCount() {
        // The row count follows songs, the list given to the constructor or to replaceSongs.
        return songs.size();
    }

    /**
     * Sets collection of songs to display.
     *
     * @param songs new songs to display.
     */
    public void replaceSongs(ArrayList<Song> songs) {
        // The new list is kept by reference, while displayedSongs is refilled with the same
        // elements.
        this.songs = songs;
        displayedSongs.clear();
        displayedSongs.addAll(songs);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final SongHolder holder, int position) {
        holder.bind(songs.get(position));
        // With click mode "0", no click listener is set in this bind.
        if(!RadioTelveniaApplication.getRadioResult().settings.songClickMode.equals("0")) {
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host != null) {
                        try {
                            // Only songs whose playable flag is true open; a null flag counts as
                            // not playable.
                            if (holder.song.playable != null && holder.song.playable) {
                                // isPlaying is true when the selected channel has a non-empty URL;
                                // a null channel or URL throws a NullPointerException, which is
                                // caught below and logged.
                                boolean isPlaying = !PlayFragment.selectedChannel.url.equals("");
                                host.showMediaItem(holder.song, isPlaying);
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
                // The long press hands the whole holder to the host for delete confirmation;
                // returning false marks the long press as not handled.
                host.confirmDeleteSong(holder);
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
            cover = root.findViewById(R.id.song_cover);
            titleView = root.findViewById(R.id.song_title);
            artistView = root.findViewById(R.id.artist_name);
            labelView = root.findViewById(R.id.label_name);
            optionalButton = root.findViewById(R.id.optional_img);
            positionLayout = root.findViewById(R.id.favorite_item_pos_layout);
            titleView.setTextColor(MainActivity.accentColor);
            artistView.setTextColor(MainActivity.dividerColor);
            labelView.setTextColor(MainActivity.dividerColor);
            // The position block is always hidden in this adapter's rows.
            positionLayout.setVisibility(View.GONE);
            if(MainActivity.isTvMode()) {
                View itemThumbnailLayout = root.findViewById(R.id.item_thumbnail_layout);
                // On TV the thumbnail fills the width and sits above the text.
                itemThumbnailLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                LinearLayout itemLayout = root.findViewById(R.id.item_layout);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        void bind(Song song) {
            this.song = song;
            // Remote mode skips imageUrl entirely, and the cover keeps its current image until a
            // reply or error arrives.
            if (showRemoteCovers) {
                fetchCover(song.artist, song.title);
            } else {
                String imageUrl = song.imageUrl;
                // A null URL, the literal text "null" or an empty URL shows the launcher icon
                // directly, without a load.
                if(imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")) {
                    Picasso.with(root.getContext()).load(song.imageUrl)
                            .fit()
                    .transform(AppUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(cover);
                } else {
                    cover.setImageResource(R.mipmap.ic_launcher);
                }
            }
            titleView.setText(song.title);
            artistView.setText(song.artist);
            // A missing, empty or "null" label is cleared, so a recycled row shows no earlier
            // label.
            if (song.label != null && !song.label.equals("") && !song.label.equals("null")) {
                labelView.setText(song.label);
            } else {
                labelView.setText("");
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
            // The lookup URL is built by UrlBuilder from the song's artist and title.
            String getUrl = UrlBuilder.buildSongInfoUrl(artist, track, "");
            Log.d(LOG_TAG, "GetUrl " + getUrl);
            // The reply comes back later; a holder that has since been rebound to another song
            // drops it.
            final Song requested = song;
            RadioTelveniaApplication.requestJson(getUrl, response -> {
                if (song == requested) responseListener.onResponse(response);
            }, error -> {
                if (song == requested) errorListener.onErrorResponse(error);
            });
        }

        private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If fromJson returns null, nothing changes and the cover stays as it was.
                    Song song = Song.fromJson(response);
                    if (song != null) {
                        // The holder's song becomes the parsed song, so later clicks, long presses
                        // and toString use the reply's data.
                        SongHolder.this.song = song;
                        String url = song.imageUrl;
                        // A reply with no cover shows the launcher icon, as a song without one does.
                        if (url.equals("null") || url.equals("")) {
                            cover.setImageResource(R.mipmap.ic_launcher);
                            return;
                        }
                        Picasso.with(root.getContext()).load(song.imageUrl)
                                .fit()
                        .transform(AppUtils.getImageTransformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(cover);

                    }
                } catch (NullPointerException | JSONException e) {
                    // A malformed reply, or a null field in it, falls back to the launcher icon
                    // and is logged.
                    cover.setImageResource(R.mipmap.ic_launcher);
                    Log.e(LOG_TAG, e.toString());
                }
            }
        };
        private Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network error shows the launcher icon in place of the cover.
                cover.setImageResource(R.mipmap.ic_launcher);
            }
        };
        @Override
        public String toString() {
            return super.toString() + " '" + song.title + "'";
        }
    }
}
