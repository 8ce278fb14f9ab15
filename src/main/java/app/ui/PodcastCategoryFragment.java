/*
 * Shows podcast groups, each a map from category name to its podcast categories, fetched as JSON
 * into a static cache tagged with the url it came from. onCreateView picks one or two columns from
 * the main podcast item's grid flag, drops the cache when locked or when the url differs, hands
 * the cache to a PodcastGroupAdapter and calls loadCategories. The response listener replaces the
 * cache with a newly parsed map and either updates the adapter or, with exactly one group, opens
 * that group's categories in the podcast tab or the menu tab, depending on the build. Cached data
 * counts as fresh for five minutes of uptime.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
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
import app.adapters.PodcastGroupAdapter;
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
public class PodcastCategoryFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    public static final String TAG = PodcastCategoryFragment.class.getSimpleName();
    /**
     * Group name to (category name to categories), sorted by key. responseListener assigns a new
     * map instead of filling this one, so the adapter keeps the old map until updateGroups hands
     * it the new one.
     */
    private static TreeMap<String, TreeMap<String, ArrayList<PodcastCategory>>> categoriesCache = new TreeMap<>();
    /**
     * Uptime millis of the last load that was started, shared by all instances; null forces the
     * first fetch.
     */
    private static Long lastLoadTime;
    /**
     * The url of the feed whose groups categoriesCache holds, shared like the cache.
     */
    private static String cachedUrl;
    private RecyclerView.Adapter adapter;
    private RadioXdevelInterface listener;
    private FeedItem category;
    private RecyclerView recyclerView;
    /**
     * Kept as a field so responseListener can remove the divider once the number of groups is
     * known.
     */
    private DividerItemDecoration spacingDecoration;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * Starts at 1 and becomes 2 in onCreateView when the main podcast item is marked as a grid.
     */
    private int columnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PodcastCategoryFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment PodcastCategoryFragment.
     */
    @SuppressWarnings("unused")
    public static PodcastCategoryFragment newInstance() {
        return new PodcastCategoryFragment();
    }

    /**
     * The category is stored as a serializable argument, read back in onCreate; without it the
     * app's main podcast item is shown.
     */
    public static PodcastCategoryFragment newInstanceWithCategory(FeedItem category) {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, category);
        fragment.setArguments(args);
        return fragment;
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
            category = (FeedItem) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();

        // The main podcast item must be non-null here, because its grid flag is read directly; it
        // also decides the divider below.
        FeedItem mainCategory = RadioTelveniaApplication.getRadioResult().getPodcastItem();
        if (mainCategory.grid) columnCount = 2;

        LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }
        spacingDecoration = new DividerItemDecoration();

        // In locked mode, or when the shared cache holds another feed's groups, the cache is
        // dropped before the adapter takes it. The load below then runs, so stale groups are never
        // shown first.
        String feedUrl = (category != null ? category : mainCategory).url;
        if (MainActivity.isLocked() || !TextUtils.equals(feedUrl, cachedUrl)) {
            categoriesCache.clear();
        }
        // Recorded after the check, so the next instance compares against this feed. Example:
        // showing url A after url B clears the cache and sets cachedUrl to A; showing A again
        // keeps the cached groups unless the app is locked.
        cachedUrl = feedUrl;

        adapter = new PodcastGroupAdapter(categoriesCache, listener);
        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        // The divider is added only in list mode, and responseListener may take it off again.
        if (!mainCategory.grid) {
            recyclerView.addItemDecoration(spacingDecoration);
        }
        // Forced only in locked mode, matching the cache clear above; otherwise a fresh cache from
        // the same url is reused.
        loadCategories(MainActivity.isLocked());
        return rootView;
    }

    /**
     * Uses the same freshness rule as the other category screens: empty cache, forced call, no
     * previous load, or more than five minutes of uptime since the last one. The feed is chosen on
     * every call, the argument category first and the main podcast item otherwise, and it is
     * always requested as JSON.
     */
    private void loadCategories(Boolean forceRefresh) {
        long now = SystemClock.uptimeMillis();
        Long cacheValiditySpan = DateUtils.MINUTE_IN_MILLIS * 5L;
        if (categoriesCache.isEmpty() || forceRefresh || lastLoadTime == null || now > lastLoadTime + cacheValiditySpan) {
            lastLoadTime = now;
            FeedItem selectedCategory;
            if (category != null) {
                selectedCategory = category;
            } else {
                selectedCategory = RadioTelveniaApplication.getRadioResult().getPodcastItem();
            }
            if (selectedCategory != null && selectedCategory.url != null) {
                Log.d(TAG, "volleyGetMainPodcastCategories GetUrl " + selectedCategory.url);
                // The spinner is turned on only when nothing is on screen; a swipe already shows
                // its own indicator.
                if (categoriesCache.isEmpty()) refreshLayout.setRefreshing(true);
                RadioTelveniaApplication.requestJson(selectedCategory.url, responseListener, errorListener);
            }
        } else if (categoriesCache.size() == 1) {
            showCategoriesFragment();
        }
    }

    /**
     * If parsing throws, the assignment never happens and the previous map stays. In the finally
     * block the divider is removed when there are fewer groups than
     * PodcastCategoryAdapter2.GRID_THRESHOLD, and the spinner stops before the branch below.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                categoriesCache = PodcastCategory.parseCatalog(response);
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                if (spacingDecoration != null && categoriesCache.size() < PodcastCategoryAdapter2.GRID_THRESHOLD) {
                    recyclerView.removeItemDecoration(spacingDecoration);
                }
                stopRefreshing();
            }
            // Exactly one group opens its categories directly; any other count refreshes the group
            // list.
            if (categoriesCache.size() == 1) {
                showCategoriesFragment();
            } else {
                try {
                    ((PodcastGroupAdapter) adapter).updateGroups(categoriesCache);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Leaves the cache as it is, so earlier groups stay on screen. getString throws
     * IllegalStateException once the fragment is detached, and catching it still lets the spinner
     * stop.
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
     * refreshLayout is null until onCreateView has run.
     */
    private void stopRefreshing() {
        if (refreshLayout != null) {
            try {
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Opens the first group's episodes in the host tab's child fragment manager, replacing the
     * current screen and adding it to the back stack. It assumes the cache is not empty. The pop is
     * queued rather than immediate, so it also runs when this is called from onCreateView.
     */
    private void showCategoriesFragment() {
        try {
            // The podcast build hosts episodes in the podcast tab, and other builds host them in
            // the menu tab.
            if (MainActivity.isPodcastVersion()) {
                PodcastWrapperFragment podcastWrapper = (PodcastWrapperFragment) listener.getFragmentAt(MainActivity.TAB_PODCAST);
                FragmentManager fragmentManager = podcastWrapper.getChildFragmentManager();
                try {
                    // Removes the top entry of that tab's back stack before pushing the episodes,
                    // so back navigation does not return to the replaced screen.
                    fragmentManager.popBackStack();
                } catch (IllegalStateException ise) {
                    Log.e(TAG, ise.toString());
                }
                // The first key in the TreeMap's ascending order; on the single-group paths that
                // call this method, it is the only group.
                String firstCategory = (String) categoriesCache.keySet().toArray()[0];
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.podcast_wrapper_anchor, PodcastCategoryListFragment2.newInstanceWithCategories(categoriesCache.get(firstCategory)), PodcastCategoryListFragment2.TAG)
                        .addToBackStack(PodcastCategoryListFragment2.TAG)
                        .commitAllowingStateLoss();
            } else {
                FragmentManager fragmentManager = ((MenuWrapperFragment) listener.getFragmentAt(MainActivity.TAB_MENU)).getChildFragmentManager();
                try {
                    fragmentManager.popBackStack();
                } catch (IllegalStateException ise) {
                    Log.e(TAG, ise.toString());
                }
                String firstCategory = (String) categoriesCache.keySet().toArray()[0];
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.menu_wrapper_anchor, PodcastCategoryListFragment2.newInstanceWithCategories(categoriesCache.get(firstCategory)), PodcastCategoryListFragment2.TAG)
                        .addToBackStack(PodcastCategoryListFragment2.TAG)
                        .commitAllowingStateLoss();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { /* intentionally saves no state and skips super */
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference makes later network callbacks fail with the
        // NullPointerException that showCategoriesFragment logs, instead of touching a detached
        // activity.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared back button is visible only while this screen is resumed; getActivity must be
        // non-null here.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("PODCAST_display");
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        // Falls back to the generic podcast title when there is no category, or when its title is
        // empty or the literal text "null".
        if (category != null
                && !category.title.equals("")
                && !category.title.equals("null")
            ) {
            titleTextView.setText(category.title);
        } else {
            titleTextView.setText(R.string.podcast);
        }
    }
}
