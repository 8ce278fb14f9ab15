/*
 * Shows the chart categories as a list or grid, and when the feed holds a single category it goes
 * straight to that category's chart instead. The category map and the time of the last fetch are
 * static, so they outlive this fragment and are shared by every instance. fetchCategories reuses
 * them for five minutes unless the map is empty or the user pulls to refresh. Answers go to
 * categoriesListener, which replaces the map and then either passes it to the adapter or calls
 * showChartFragment to put a ChartListFragment inside the chart tab's wrapper.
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

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ChartCategoryAdapter;
import app.adapters.DividerItemDecoration;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import model.FeedItem;
import model.Song;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastCategoryListFragment extends Fragment {
    public static final String TAG = PodcastCategoryListFragment.class.getSimpleName();

    /**
     * Uptime in milliseconds when the last fetch was decided; null until the first fetch in this
     * process.
     */
    private static Long lastFetchTime;
    /**
     * Shared cache whose keys keep the insertion order from parsing. Both the adapter and
     * ChartListFragment are given this map.
     */
    private static LinkedHashMap<String,ArrayList<Song>> categories = new LinkedHashMap<>();

    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View rootView;

    private RadioXdevelInterface host;
    private String param1;
    private String param2;
    private int spanCount = 1;

    public PodcastCategoryListFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for a new instance of this fragment.
     *
     * @return A new instance of fragment PodcastCategoryListFragment.
     */
    public static PodcastCategoryListFragment newInstance() {
        return new PodcastCategoryListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();

        FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getChartItem();
        // A grid feed outside TV mode always gets two columns. Otherwise the host's layout mode
        // sets the count, and a value of 1 or less gives a plain list.
        spanCount = feedItem.grid && !MainActivity.isTvMode() ? 2 : MainActivity.layoutMode;

        // GridLayoutManager extends LinearLayoutManager, so one variable holds either, and
        // setOrientation below works for both.
        LinearLayoutManager layoutManager = spanCount <= 1 ?
                new LinearLayoutManager(context) :
                new GridLayoutManager(context, spanCount);

        // Built on the static map, so an adapter created while a fetch is running starts with
        // whatever the cache already holds.
        adapter = new ChartCategoryAdapter(categories, host);

        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchCategories(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // attach the adapter after a short delay
        // The adapter is attached 50 ms after the view is built rather than right away; the
        // runnable still runs if the view is gone by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // disable divider in grid layout
        if (!feedItem.grid && !MainActivity.isTvMode())
            recyclerView.addItemDecoration(new DividerItemDecoration());

        loadCategories();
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
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    private void loadCategories() {
        fetchCategories(false);
    }

    /**
     * Fetches when the map is empty, on a manual refresh, or when more than five minutes of uptime
     * (1000 * 60 * 5 = 300000 ms) have passed since the last fetch; otherwise it reuses the cache.
     */
    private void fetchCategories(Boolean refresh) {
        Long currentTime = SystemClock.uptimeMillis();
        if (categories.isEmpty() || refresh || (lastFetchTime == null || currentTime > lastFetchTime + 1000 * 60 * 5)) {
            // The time is stored when the fetch is decided, before any answer comes. A failed
            // request therefore still starts the five-minute wait, though an empty map fetches
            // again anyway.
            lastFetchTime = currentTime;

            FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getChartItem();
            if (feedItem != null && feedItem.url != null) {
                String url = feedItem.url;
                Log.d(TAG, "GetUrl " + url);

                // The spinner shows only when nothing is cached. A refresh of a filled list runs
                // without it.
                if (categories.isEmpty()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                RadioTelveniaApplication.requestJson(url, categoriesListener, categoriesErrorListener);
            }

        } else if (categories.size() == 1) {
            if (host.getCurrentTab() == MainActivity.TAB_CHART) {
                AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
                textView.setText(R.string.tab_chart_name_1);
            }
            showChartFragment();
        }
    }

    private Response.Listener<JSONObject> categoriesListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The outer try catches a NullPointerException from host or getActivity when the
            // answer arrives after the fragment has lost its activity.
            try {
                try {
                    // The map is cleared before parsing, so a parse failure leaves it empty, and
                    // the next fetchCategories call fetches again whatever the time.
                    categories.clear();
                    categories.putAll(Song.parseCategories(response));
                } catch (JSONException | NullPointerException e) {
                    Log.e(TAG, e.toString());
                } finally {
                    // Runs whether or not parsing worked, so the spinner never stays on after an
                    // answer.
                    stopRefreshing();
                }

                // With one category its chart is shown directly, and when the chart tab is on
                // screen the title switches to the singular label.
                if (categories.size() == 1) {
                    if (host.getCurrentTab() == MainActivity.TAB_CHART) {
                        AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
                        textView.setText(R.string.tab_chart_name_1);
                    }
                    showChartFragment();
                } else {
                    try {
                        ((ChartCategoryAdapter) adapter).updateCategories(categories);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private Response.ErrorListener categoriesErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString needs an attached fragment and throws IllegalStateException otherwise.
                // The catch keeps a late error from crashing, and finally still stops the spinner.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void showChartFragment() {
        try {
            // The category list sits inside the chart tab's wrapper fragment, and that wrapper's
            // child manager holds the back stack this method changes.
            ChartWrapperFragment fragment = (ChartWrapperFragment) host.getFragmentAt(MainActivity.TAB_CHART);
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            try {
                // Removes the top back-stack entry at once, before the new transaction is built. A
                // failure here is only logged, and the replace still runs.
                fragmentManager.popBackStackImmediate();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Index 0 selects the first category of the map, which here is the only one.
            ChartListFragment chartFragment = ChartListFragment.newInstance(categories, 0);
            // commitAllowingStateLoss lets this run from a network callback even after the
            // activity has saved its state.
            transaction.replace(R.id.chart_wrapper_anchor, chartFragment, ChartListFragment.TAG)
                    .addToBackStack(ChartListFragment.TAG).commitAllowingStateLoss();
        } catch (IllegalStateException | NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

}
