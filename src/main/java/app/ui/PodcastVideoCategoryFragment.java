/*
 * Shows the categories of the app's video podcast feed in a list or grid, with the parsed map
 * cached statically across instances. onCreateView chooses the column count, wraps the cache in a
 * PodcastCategoryAdapter2 and loads without forcing, so a cache younger than five minutes of
 * uptime is reused. The response listener replaces the cache, then either updates the adapter or,
 * when there is exactly one category, opens that category's episodes in the menu tab. The request
 * always goes to the app's video podcast item, and the host must implement RadioXdevelInterface.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.DividerItemDecoration;
import app.adapters.PodcastCategoryAdapter2;
import interfaces.RadioXdevelInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import model.FeedItem;
import model.PodcastCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link RadioXdevelInterface}
 * interface.
 */
public class PodcastVideoCategoryFragment extends Fragment {
    /**
     * Keys whose values onCreate reads into categoryId and categoryUrl when arguments exist.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = PodcastVideoCategoryFragment.class.getSimpleName();

    /**
     * Category name to its podcast categories, sorted by key. responseListener assigns a new map,
     * and updateCategories hands that map to the adapter, which was built over the earlier one.
     */
    private static TreeMap<String, ArrayList<PodcastCategory>> categoriesCache = new TreeMap<>();
    /**
     * Uptime millis of the last load that was started, shared by all instances; null forces the
     * first fetch.
     */
    private static Long lastLoadTime;
    private RecyclerView.Adapter adapter;
    private RadioXdevelInterface listener;
    private String categoryId;
    private String categoryUrl;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private int columnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastVideoCategoryFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment PodcastVideoCategoryFragment.
     */
    @SuppressWarnings("unused")
    public static PodcastVideoCategoryFragment newInstance() {
        return new PodcastVideoCategoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getString(ARG_PARAM1);
            categoryUrl = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();

        FeedItem mainCategory = RadioTelveniaApplication.getRadioResult().getVideoPodcastItem();
        // A grid feed outside TV mode gets two columns; otherwise the app's layout mode decides.
        // For example, a layout mode of 3 gives a three-column grid and 1 gives a plain list.
        if (mainCategory.grid && !MainActivity.isTvMode()) columnCount = 2;
        else columnCount = MainActivity.layoutMode;

        LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // The adapter gets the column count as well as the shared cache map.
        adapter = new PodcastCategoryAdapter2(categoriesCache, listener, columnCount);
        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideoCategories(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms later on the current thread's looper; data that arrives
        // first is read once it is attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        // The divider is used only for the plain list case, meaning a non-grid feed outside TV
        // mode.
        if (!mainCategory.grid && !MainActivity.isTvMode()) {
            recyclerView.addItemDecoration(new DividerItemDecoration());
        }
        // Not forced: a fresh cache is reused, and a cached single category jumps straight to its
        // episodes.
        reloadCategories();
        return rootView;
    }

    private void reloadCategories() {
        loadVideoCategories(false);
    }

    /**
     * Fetches when the cache is empty, the call is forced (a swipe), no load happened yet, or more
     * than five minutes of uptime passed. Example: last load at 2,000,000 ms; an unforced call at
     * 2,200,000 with data reuses the cache, while one at 2,300,001 refetches. The video podcast
     * item is looked up again on each call.
     */
    private void loadVideoCategories(Boolean forceRefresh) {
        long now = SystemClock.uptimeMillis();
        Long cacheValiditySpan = DateUtils.MINUTE_IN_MILLIS * 5L;
        if (categoriesCache.isEmpty() || forceRefresh || lastLoadTime == null || now > lastLoadTime + cacheValiditySpan) {
            lastLoadTime = now;
            FeedItem selectedCategory = RadioTelveniaApplication.getRadioResult().getVideoPodcastItem();
            if (selectedCategory != null && selectedCategory.url != null) {
                Log.d(TAG, "GetUrl " + selectedCategory.url);
                // The spinner is turned on only when there is nothing to show; a swipe already
                // shows its own indicator.
                if (categoriesCache.isEmpty()) refreshLayout.setRefreshing(true);
                RadioTelveniaApplication.requestJson(selectedCategory.url, responseListener, errorListener);
            }
        } else if (categoriesCache.size() == 1) {
            showVideoCategoriesFragment();
        }
    }

    /**
     * A parse failure skips the assignment and keeps the previous map. The spinner stops before
     * the branch; a single category opens its episodes directly, and any other count refreshes the
     * adapter.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                categoriesCache = PodcastCategory.parseCategories(response);
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
            if (categoriesCache.size() == 1) {
                showVideoCategoriesFragment();
            } else {
                try {
                    ((PodcastCategoryAdapter2)adapter).updateCategories(categoriesCache);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * The cache is left unchanged on error. getString throws IllegalStateException once the
     * fragment is detached, and the catch lets the spinner still stop.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    /**
     * Opens the video episodes at index 0 in the menu tab, replacing the current screen and adding
     * it to the back stack. The pop is queued rather than immediate, so it also runs when this is
     * called from onCreateView; back then leaves the episodes instead of reopening them.
     */
    private void showVideoCategoriesFragment() {
        try {
            // A null listener after onDetach throws the NullPointerException that the outer catch
            // logs.
            FragmentManager fragmentManager = ((MenuWrapperFragment) listener.getFragmentAt(MainActivity.TAB_MENU)).getChildFragmentManager();
            try {
                fragmentManager.popBackStack();
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise.toString());
            }
            // Passes the whole map with index 0, the first key in sorted order and the only one on
            // the single-category paths. commitAllowingStateLoss lets this commit even after the
            // activity saved its state.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.menu_wrapper_anchor, PodcastListFragment.newInstanceWithCategories(categoriesCache, 0), PodcastListFragment.TAG)
                    .addToBackStack(PodcastListFragment.TAG)
                    .commitAllowingStateLoss();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void stopRefreshing() {
        // refreshLayout is null until onCreateView has run.
        if (refreshLayout != null) {
            try {
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later network callbacks then cannot reach the detached activity through the listener.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared back button is shown only while this screen is resumed; getActivity must be
        // non-null here.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("PODCAST_video_display");
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        // The title is always the fixed video podcast string, because this screen takes no
        // category title.
        titleTextView.setText(R.string.video_podcast);
    }
}
