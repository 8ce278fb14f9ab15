/*
 * Shows a song's details (cover image, artist, title, album, label, movimenti, performers, chart
 * position and radio date) and hides each row whose value is missing. The song comes in serialized
 * in the arguments along with a flag. When the flag is set, every onResume asks the song-info
 * service for fresh data, and the success listener swaps in the parsed song before drawing.
 * Otherwise the argument song is drawn as it is. A failed request draws what is known and retries
 * through loadSongInfo, whose counter allows two requests per resume.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.extras.AppUtils;
import app.extras.UrlBuilder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import com.squareup.picasso.Picasso;

import interfaces.RadioXdevelInterface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.Song;

import org.json.JSONException;
import org.json.JSONObject;

public class SongDetailsFragment extends Fragment {
    public static final String TAG = SongDetailsFragment.class.getSimpleName();

    private RadioXdevelInterface host;
    private Song song;
    /**
     * Read from the arguments. True means data is requested again on each resume instead of only
     * showing the argument song.
     */
    private Boolean fetchOnResume;
    View rootView;
    AppCompatImageView backgroundImageView;
    AppCompatTextView artistTextView, titleTextView,
            albumTextView, labelTextView, movimentiTextView, performersTextView,
            positionTextView, radioDateTextView, infoTextView;
    LinearLayout albumContainer, labelContainer, movimentiContainer,
            performersContainer, positionContainer, radioDateContainer;
    /**
     * Counts calls to loadSongInfo since the last reset in onResume; the guard there stops at the
     * third call.
     */
    int urlRetryCount = 0;

    public SongDetailsFragment() {
        // Required empty public constructor
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDate(String dateString) {
        // Input must be year-month-day separated by dashes. Locale.US keeps parsing independent of
        // the device language.
        DateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date;
        try {
            date = fromFormat.parse(dateString);
            // The output uses the default locale, so the month name is written in the device's
            // language.
            DateFormat toFormat = new SimpleDateFormat("dd MMMM yyyy");
            dateString = toFormat.format(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return dateString;
    }

    private String valueOrNa(String value) {
        // Treats null, the empty string and the literal text "null" all as missing and returns
        // "n/a" for them.
        return value == null || value.equals("") || value.equals("null") ? "n/a" : value;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SongDetailsFragment.
     */
    public static SongDetailsFragment newInstance(Song song, Boolean fetchOnResume) {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        // Stored under the keys param1 and param2, which onCreate reads back.
        args.putSerializable("param1", song);
        args.putBoolean("param2", fetchOnResume);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            song = (Song)getArguments().getSerializable("param1");
            fetchOnResume = getArguments().getBoolean("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_song_details, container, false);
        albumContainer = rootView.findViewById(R.id.album_container);
        labelContainer = rootView.findViewById(R.id.label_container);
        movimentiContainer = rootView.findViewById(R.id.movimenti_container);
        performersContainer = rootView.findViewById(R.id.performers_container);
        positionContainer = rootView.findViewById(R.id.position_container);
        radioDateContainer = rootView.findViewById(R.id.radiodate_container);

        backgroundImageView = rootView.findViewById(R.id.song_details_bg_image_view);
        artistTextView = rootView.findViewById(R.id.song_details_artist_text_view);
        titleTextView = rootView.findViewById(R.id.song_details_title_text_view);
        albumTextView = rootView.findViewById(R.id.song_details_album_text_view);
        labelTextView = rootView.findViewById(R.id.song_details_label_text_view);
        movimentiTextView = rootView.findViewById(R.id.song_details_movimenti_text_view);
        performersTextView = rootView.findViewById(R.id.song_details_performers_text_view);
        positionTextView = rootView.findViewById(R.id.song_details_position_text_view);
        radioDateTextView = rootView.findViewById(R.id.song_details_radiodate_text_view);
        infoTextView = rootView.findViewById(R.id.byearone_textview);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            host = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (fetchOnResume) {
            // This fetch runs on every resume, not just the first one, each with its own retry.
            urlRetryCount = 0;
            loadSongInfo(song.artist, song.title);
        }
        else {
            showSongDetails();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    private void showSongDetails() {

        if (song != null) {
            // imageUrl is compared without a null check, so any song drawn here must carry a
            // non-null imageUrl.
            if (!song.imageUrl.equals("")) {
                try {
                    Picasso.with(getContext()).load(song.imageUrl).transform(AppUtils.getImageTransformation()).into(backgroundImageView);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.toString());
                }
            }

            // hide n/a fields
            albumContainer.setVisibility(valueOrNa(song.album).equals("n/a") ? View.GONE : View.VISIBLE);
            labelContainer.setVisibility(valueOrNa(song.label).equals("n/a") ? View.GONE : View.VISIBLE);
            movimentiContainer.setVisibility(valueOrNa(song.movimenti).equals("n/a") ? View.GONE : View.VISIBLE);
            performersContainer.setVisibility(valueOrNa(song.performers).equals("n/a") ? View.GONE : View.VISIBLE);
            positionContainer.setVisibility(valueOrNa(song.position).equals("n/a") ? View.GONE : View.VISIBLE);
            radioDateContainer.setVisibility(valueOrNa(song.radioDate).equals("n/a") ? View.GONE : View.VISIBLE);
            // The info line hides only when both radio date and position are missing; either one
            // keeps it visible.
            infoTextView.setVisibility(valueOrNa(song.radioDate).equals("n/a") && valueOrNa(song.position).equals("n/a") ? View.GONE : View.VISIBLE);

            // fill with contents if available
            artistTextView.setText(valueOrNa(song.artist));
            titleTextView.setText(valueOrNa(song.title));
            albumTextView.setText(valueOrNa(song.album));
            labelTextView.setText(valueOrNa(song.label));
            movimentiTextView.setText(valueOrNa(song.movimenti));
            performersTextView.setText(valueOrNa(song.performers));

            String position = valueOrNa(song.position);
            // A present position gets a leading hash, so "3" becomes "#3".
            if (!position.equals("n/a")) position = '#' + position;
            positionTextView.setText(position);

            String radioDate = valueOrNa(song.radioDate);
            // Only a real value reaches formatDate. Its result goes through valueOrNa again, so a
            // formatted or unparsed date is shown as returned.
            if (!radioDate.equals("n/a")) radioDate = formatDate(radioDate);
            radioDateTextView.setText(valueOrNa(radioDate));
        }
    }

    private void loadSongInfo(String artistName, String trackName) {
        String urlSongInfo = UrlBuilder.buildSongInfoUrl(artistName, trackName, "");

        Log.d(TAG, "buildUrlSongInfo " + urlSongInfo);

        // retry once only
        if (urlRetryCount++ > 1) {
            return;
        }

        RadioTelveniaApplication.requestJson(urlSongInfo, songInfoListener, songInfoErrorListener);

    }

    private Response.Listener<JSONObject> songInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // A null parse result keeps the previous song, and the details are drawn in either
                // case.
                Song song = Song.fromJson(response);
                if (song != null) {
                    // Assigns the field, which the local variable of the same name hides.
                    SongDetailsFragment.this.song = song;
                }
                showSongDetails();
            } catch (NullPointerException | JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private Response.ErrorListener songInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                String msg = getString(R.string.connection_error_msg) + error.toString();
                Log.d(TAG, msg);

                // Known fields are drawn before retrying, so the screen fills even if every
                // request fails.
                showSongDetails();

                // Retries with the field song. The counter in loadSongInfo ends this chain of
                // error and retry.
                loadSongInfo(song.artist, song.title);

            } catch (NullPointerException | IllegalStateException e) {
                // getString throws IllegalStateException when the answer comes after the fragment
                // was detached.
                Log.e(TAG, e.toString());
            }
        }
    };

}
