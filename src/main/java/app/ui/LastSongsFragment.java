/*
 * Fetches the last-songs feed as JSON through RadioTelveniaApplication.requestJson and shows it in
 * a RecyclerView. fetchSongs decides whether to send a request, successListener parses the reply
 * into the static songs list and pushes it into the adapter, and both listeners stop the
 * swipe-refresh spinner. Because the list and lastFetchTime are static, a throttle window started
 * by one instance carries over to the next. onResume shows the activity's back button and sets its
 * title, and onPause hides the button again.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;

import app.adapters.DividerItemDecoration;
import app.adapters.SongListAdapter;

import model.FeedItem;
import model.Song;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the recently played songs from the feed URL; the list is static, so it is shared by every
 * instance, while each instance has its own adapter.
 */
public class LastSongsFragment extends Fragment {

    public static final String TAG = LastSongsFragment.class.getSimpleName();
    /**
     * Uptime in milliseconds when a fetch was last started; null until the first fetch.
     */
    public static Long lastFetchTime;

    private static ArrayList<Song> songs = new ArrayList<>();
    private SongListAdapter songAdapter;

	private final static long REFRESH_INTERVAL_MS = 60 * 1000L;

    /** RECYCLER VIEW */
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private int initialPage = 1;

    /** CALLBACK */
    private RadioXdevelInterface callback;

    private String firstArg;
    private String secondArg;

    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The list is cleared before parsing, so a JSONException leaves it empty rather
                // than holding the old songs; the finally block stops the spinner either way.
                songs.clear();
                songs.addAll(Song.parseList(response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
            try {
                // The adapter is created in onCreateView; if it does not exist yet, the
                // NullPointerException is caught and only logged.
                songAdapter.replaceSongs(songs);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

    };

    // Handle error
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            try {
				// getString throws IllegalStateException when the fragment is no longer attached
				// to a context, which is why that exception is caught here.
				Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch(NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }

    };

	private View rootView;

    // Factory Pattern
    public static LastSongsFragment newInstance() {
        return new LastSongsFragment();
    }

    private void hideRefreshing() {
        // swipeRefresh is assigned in onCreateView, so a callback that arrives before then does
        // nothing.
        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void loadSongs() {
        fetchSongs(false);
    }

    private void fetchSongs(Boolean forceUpdate) {
        // Fetches last songs unless they were fetched recently
        final long now = SystemClock.uptimeMillis();
        // Skips the request only when all four conditions hold: songs are present, the call is not
        // forced, a previous fetch time exists, and the 60 s window has not passed. Example: last
        // fetch at uptime 100000 ms and now 150000 ms gives 150000 <= 160000, so no request; at
        // 170000 ms a request goes out.
        if(!songs.isEmpty() && !forceUpdate && lastFetchTime!=null && now <= (lastFetchTime + REFRESH_INTERVAL_MS)) {
            return;
        }
        // Set before the request is sent, so the window starts even when the feed is missing or
        // the request later fails.
        lastFetchTime = now;
        final FeedItem feed = RadioTelveniaApplication.getRadioResult().getLastSongsItem();
        if (feed != null && feed.url != null) {
            Log.d(TAG, "GetUrl " + feed.url);
            RadioTelveniaApplication.requestJson(feed.url, successListener, errorListener);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            						 Bundle savedInstanceState) {

        /* INFLATE UI LAYOUT */
        rootView = inflater.inflate(R.layout.fragment_last_song_list, container, false);

        /* LIST VIEW */
        Context context = rootView.getContext();
        final int layoutMode = MainActivity.layoutMode;
        final LinearLayoutManager layoutManager;

        // A layoutMode of 0 or 1 gives a single-column list, and a larger value becomes the grid's
        // column count, e.g. 3 gives three columns; GridLayoutManager extends LinearLayoutManager,
        // so one variable holds either.
        if (layoutMode <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, layoutMode);
        }

        // Clearing the shared list first means fetchSongs sees an empty list, so opening this
        // screen always requests fresh songs.
        songs.clear();
        loadSongs();
        final FeedItem feed = RadioTelveniaApplication.getRadioResult().getLastSongsItem();
        // The third argument is false only when the feed URL starts with that fixed prefix; it is
        // true when there is no feed or no URL.
        songAdapter = new SongListAdapter(songs, callback, feed == null || feed.url == null || !feed.url.startsWith("https://api.radio.example"));

        recyclerView = rootView.findViewById(R.id.last_song_list_recycler_view);
        swipeRefresh = rootView.findViewById(R.id.last_song_list_swipe_refresh_layout);
        // Pull-to-refresh passes true to bypass the 60 s window.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchSongs(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The adapter is attached 50 ms later through a Handler on the calling (main) thread,
        // after the layout manager is set; until then the RecyclerView has no adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(songAdapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new DividerItemDecoration());

        return rootView;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which shows the same activity back button, so the button is hidden
        // whenever this screen leaves the foreground.
        final AppCompatImageButton imageButton = getActivity().findViewById(R.id.back_imagebutton);
        imageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("LASTSONGS_display");

        // Show back button
        final AppCompatImageButton imageButton = getActivity().findViewById(R.id.back_imagebutton);
        imageButton.setVisibility(View.VISIBLE);

        // Last songs title
        final AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.last_songs);
    }

}
