/*
 * Shows news grouped by category in a swipe-to-refresh list or grid. The feed is fetched over the
 * network and parsed into a static map that every instance shares. onCreateView decides whether
 * that map can be reused, builds the adapter over the same map object, and calls loadNews. The
 * response listeners refill the map in place, then either update the adapter or, when the feed has
 * exactly one category, open that category's items straight away in the menu tab. The host must
 * implement RadioXdevelInterface, since onAttach throws otherwise and showNewsFragment reaches the
 * menu tab through it.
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
import app.adapters.NewsCategoryAdapter;
import app.extras.AppUtils;
import interfaces.RadioXdevelInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import model.FeedItem;
import model.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link RadioXdevelInterface}
 * interface.
 */
public class NewsCategoryFragment extends Fragment {
    /**
     * ARG_PARAM1 carries the serialized FeedItem category; ARG_PARAM2 is read as the showAllItems
     * flag, defaulting to false.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = NewsCategoryFragment.class.getSimpleName();
    /**
     * Shared by all instances. Category name maps to its news items. It is cleared whenever a
     * specific category is shown, and when the default feed follows one, so two instances never
     * mix their data.
     */
    private static TreeMap<String, ArrayList<NewsItem>> newsCache = new TreeMap<>();
    /**
     * Uptime millis of the last load that was started, shared by all instances; null before the
     * first load, which forces a fetch. It is set when the request is sent, not when it succeeds,
     * so a failed request with a non-empty cache still counts as fresh for five minutes.
     */
    private static Long lastLoadTime;
    /**
     * True while newsCache holds a specific category's news rather than the default feed's.
     */
    private static boolean cacheHoldsCategory;
    /**
     * Declared as the base adapter type; the response listeners cast it to NewsCategoryAdapter to
     * push new data.
     */
    private RecyclerView.Adapter adapter;
    private RadioXdevelInterface listener;
    private FeedItem category;
    /**
     * The feed actually requested; its contentType also goes to the item list opened by
     * showNewsFragment.
     */
    private FeedItem selectedCategory;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private boolean showAllItems = false;
    private int columnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsCategoryFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment NewsCategoryFragment.
     */
    @SuppressWarnings("unused")
    public static NewsCategoryFragment newInstance() {
        return new NewsCategoryFragment();
    }

    /**
     * The category is stored as a serializable argument so a recreated fragment gets it back in
     * onCreate; instances made here always force a load in onCreateView.
     */
    public static NewsCategoryFragment newInstanceWithCategory(FeedItem category) {
        NewsCategoryFragment fragment = new NewsCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity becomes the listener used by the adapter and by showNewsFragment to
        // reach the menu tab.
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
            // A missing key yields null, which makes this instance show the app's default news
            // feed.
            category = (FeedItem) getArguments().getSerializable(ARG_PARAM1);
            showAllItems = getArguments().getBoolean(ARG_PARAM2, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_category_list, container, false);
        Context context = rootView.getContext();
        // The app-wide layout mode is used as a column count: 1 or less gives a plain list, 2
        // gives a two-column grid. GridLayoutManager extends LinearLayoutManager, so one variable
        // holds either.
        int columns = MainActivity.layoutMode;
        LinearLayoutManager layoutManager;
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }
        String categoryName = "";
        // A specific category always starts from an empty cache and a forced load, because the
        // shared cache may hold another category's news. The default feed starts from an empty
        // cache when a specific category filled it.
        if (category != null) {
            newsCache.clear();
            categoryName = category.contentType;
        } else if (cacheHoldsCategory) {
            newsCache.clear();
        }
        // Recorded after the checks above, so the next default-feed instance knows whether this
        // one left category data behind.
        cacheHoldsCategory = category != null;
        // The adapter receives the cache map itself, so the in-place clear and putAll in the
        // listeners change what it reads.
        adapter = new NewsCategoryAdapter(newsCache, listener, categoryName);
        if (category != null) {
            // selectedCategory is the one that is actually fetched: the argument if given,
            // otherwise the app's news category.
            selectedCategory = category;
        } else {
            // getRadioResult must not return null here; if getNewsItem is null, loadNews sends no
            // request and the list stays empty.
            selectedCategory = RadioTelveniaApplication.getRadioResult().getNewsItem();
        }
        recyclerView = rootView.findViewById(R.id.news_category_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.news_category_list_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms later on the current thread's looper. A response arriving
        // first is harmless, because the adapter reads the same shared map once attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new DividerItemDecoration());
        // The default feed is not forced, so a fresh cache is reused; a specific category was just
        // cleared and always fetches.
        loadNews(category != null);
        return rootView;
    }

    /**
     * Fetches when the cache is empty, the call is forced, no load happened yet, or five minutes
     * have passed. Example: last load at uptime 1,000,000 ms, span 300,000 ms; an unforced call at
     * 1,250,000 with data reuses the cache, while one at 1,300,001 refetches. A reused cache with
     * exactly one category jumps straight to its items.
     */
    private void loadNews(Boolean forceRefresh) {
        long now = SystemClock.uptimeMillis();
        Long cacheValiditySpan = DateUtils.MINUTE_IN_MILLIS * 5L;
        if (newsCache.isEmpty() || forceRefresh || lastLoadTime == null || now > lastLoadTime + cacheValiditySpan) {
            lastLoadTime = now;

            if (selectedCategory != null && selectedCategory.url != null) {
                Log.d(TAG, "GetUrl " + selectedCategory.url);
                // The spinner is turned on only when there is nothing on screen; during a swipe
                // the layout already shows its own indicator.
                if (newsCache.isEmpty()) refreshLayout.setRefreshing(true);
                // In locked mode the response is requested as JSON; otherwise as text that
                // stringListener parses with AppUtils.parseJson. Both paths end in the same
                // parsing and branching.
                if (MainActivity.isLocked()) {
                    RadioTelveniaApplication.requestJson(selectedCategory.url, responseListener, errorListener);
                } else {
                    RadioTelveniaApplication.requestString(selectedCategory.url, stringListener, errorListener);
                }
            }
        } else if (newsCache.size() == 1) {
            showNewsFragment();
        }
    }

    /**
     * Clearing and refilling keeps the map instance the adapter holds. parseCategorized runs
     * before putAll, so a JSONException leaves the cache empty and the adapter is then updated
     * with no categories. The spinner stops before the branch below.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                newsCache.clear();
                newsCache.putAll(NewsItem.parseCategorized(response, showAllItems));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
            // A single category skips the category list and opens its items directly; two or more,
            // or none, refresh the adapter.
            if (newsCache.size() == 1) {
                showNewsFragment();
            } else {
                try {
                    ((NewsCategoryAdapter)adapter).updateCategories(newsCache);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    private Response.Listener<String> stringListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Same handling as responseListener, except that the text response is first turned
            // into a JSONObject.
            JSONObject jsonObject = AppUtils.parseJson(response);
            try {
                newsCache.clear();
                newsCache.putAll(NewsItem.parseCategorized(jsonObject, showAllItems));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
            if (newsCache.size() == 1) {
                showNewsFragment();
            } else {
                try {
                    ((NewsCategoryAdapter)adapter).updateCategories(newsCache);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * The cache is left untouched on error, so previously loaded news stays visible. getString
     * throws IllegalStateException once the fragment is detached; catching it lets the finally
     * block still stop the spinner.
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
     * Replaces the menu tab's content with the item list for index 0 and adds it to the back
     * stack. selectedCategory must be non-null, or the NullPointerException is logged. The pop is
     * queued rather than immediate, so it also runs when this is called from onCreateView.
     */
    private void showNewsFragment() {
        try {
            // A null listener after onDetach causes the NullPointerException that the outer catch
            // logs.
            FragmentManager fragmentManager = ((MenuWrapperFragment) listener.getFragmentAt(MainActivity.TAB_MENU)).getChildFragmentManager();
            try {
                // Removes the current top entry of the menu tab's back stack before pushing the
                // item list, so back navigation does not return to the screen being replaced.
                fragmentManager.popBackStack();
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise.toString());
            }
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // saved its state, for example when a response arrives while the app is in the
            // background.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.menu_wrapper_anchor, NewsListFragment.newInstance(newsCache, 0, selectedCategory.contentType), NewsListFragment.TAG)
                    .addToBackStack(NewsListFragment.TAG)
                    .commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException e) {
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
        // Dropping the host reference means later network callbacks cannot reach the detached
        // activity; showNewsFragment then fails with the NullPointerException it logs.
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
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        RadioTelveniaApplication.logEvent("NEWS_display");
        // Falls back to the generic news title when there is no category, or when its title is
        // empty or the literal text "null".
        if (category != null
                && !category.title.equals("")
                && !category.title.equals("null")
        ) {
            titleTextView.setText(category.title);
        } else {
            titleTextView.setText(R.string.menu_news);
        }
    }
}
