/*
 * Shows the news items of one category, taken from a map of category name to item list.
 * newInstance stores the map, a category position and a type, and onCreateView builds a one-column
 * list, or a four-column grid in TV mode. updateNewsList copies the chosen category's items into
 * the newsItems list that the NewsAdapter holds, shows the category name as a heading unless it is
 * "News", and ends any swipe-refresh spinner. The adapter is attached shortly after the view is
 * returned. The activity's back button is shown while the fragment is resumed and hidden when it
 * pauses.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import app.adapters.DividerItemDecoration;
import app.adapters.NewsAdapter;
import interfaces.RadioXdevelInterface;
import model.NewsItem;

public class NewsListFragment extends Fragment {

    public static final String TAG =
            NewsListFragment.class.getSimpleName();

    private static final long REFRESH_INTERVAL =
            60 * 1000L;

    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * This fragment's own adapter, so each list keeps its own items.
     */
    private RecyclerView.Adapter newsAdapter;

    /**
     * A TreeMap keeps its keys in sorted String order, so categoryIndex counts positions in that
     * sorted order, not in the order the categories were added.
     */
    private TreeMap<String, ArrayList<NewsItem>> newsByCategory;

    private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
    private String type;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private RadioXdevelInterface callbacks;

    /**
     * Position within the map's sorted keys. Whenever the map is not empty it must be below the
     * number of keys, or the array lookup in updateNewsList throws.
     */
    private Integer categoryIndex;

    /**
     * Stays 1 outside TV mode, which gives a linear list; onCreateView raises it to 4 in TV mode.
     */
    private int columns = 1;

    public static NewsListFragment newInstance(TreeMap<String, ArrayList<NewsItem>> newsCategories, int categoryIndex, String type) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, newsCategories);
        args.putInt(ARG_PARAM2, categoryIndex);
        args.putString(ARG_PARAM3, type);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            callbacks = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            newsByCategory = (TreeMap<String, ArrayList<NewsItem>>) getArguments().getSerializable(ARG_PARAM1);
            categoryIndex = getArguments().getInt(ARG_PARAM2);
            type = getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        // one column uses a linear list, more columns use a grid
        Context context = rootView.getContext();
        // Declared as LinearLayoutManager because GridLayoutManager extends it, so one variable
        // serves both cases and setOrientation applies to either.
        LinearLayoutManager layoutManager;

        if(MainActivity.isTvMode()) {
            columns =
                    4;
        }

        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        // The adapter wraps the newsItems list before updateNewsList fills it and passes it to
        // setItems, so the adapter holds the items before it is attached. updateNewsList needs
        // rootView already inflated, since it looks up the heading views there. At this point
        // swipeRefreshLayout is still null, so the stopRefreshing call at its end does nothing.
        newsAdapter = new NewsAdapter(newsItems, callbacks, type);
        // fill the list
        updateNewsList();

        recyclerView = rootView.findViewById(R.id.news_list_recycler_view);

        swipeRefreshLayout =
                rootView.findViewById(R.id.news_list_swipe_refresh_layout);
        // Pull-to-refresh re-reads the same map held since onCreate, so nothing new is fetched;
        // the spinner stops at the end of updateNewsList.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateNewsList();
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // defer adapter to draw list
        // The adapter is attached about 50 ms after the view is returned, so the first frame lays
        // out without items.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(newsAdapter);
            }
        }, 50);

        // Only event lists get divider lines between rows, and the null check lets a missing type
        // skip them.
        if(type != null && type.equals("event")) {
            recyclerView.addItemDecoration(new DividerItemDecoration());
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume logs the NEWS_display_list event through the application class, so returning
        // to the list from another screen counts again.
        RadioTelveniaApplication.logEvent("NEWS_display_list");

        // The back button belongs to the activity's layout, not this fragment's. It is made
        // visible here and hidden again in onPause.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing before swipeRefreshLayout is assigned in onCreateView. A NullPointerException
     * from setRefreshing is logged rather than thrown.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The heading is hidden first on every call, so an earlier title never stays. For example,
     * with keys "Eventi", "News" and "Sport" and categoryIndex 2, the key is "Sport": its items
     * replace the list and the heading reads "Sport". With index 1 the key "News" leaves the
     * heading hidden. A null map leaves the list unchanged, and an empty map clears it.
     */
    private void updateNewsList() {
        rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.GONE);
        if (newsByCategory != null) {
            newsItems.clear();
            if (!newsByCategory.isEmpty() && newsItems != null) {
                String key = (String) newsByCategory.keySet().toArray()[categoryIndex];
                newsItems.addAll(newsByCategory.get(key));
                if (!key.equals("News")) {
                    rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.VISIBLE);
                    ((AppCompatTextView) rootView.findViewById(R.id.news_list_category_title_textview)).setText(key);
                }
                // update adapter
                try {
                    ((NewsAdapter) newsAdapter).setItems(newsItems);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        stopRefreshing();
    }

}
