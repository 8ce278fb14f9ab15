/*
 * Shows one category of songs, taken from an ordered map of category name to song list, as a
 * vertical list. newInstance packs the map and a position into the arguments, and onCreate reads
 * them back. onCreateView inflates the layout, fills the shared items list through updateList and
 * hands that same list to a FavoritesAdapter. Pull-to-refresh runs updateList again. On resume the
 * activity's back button appears when the map holds more than one category, and on pause it is
 * hidden.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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
import java.util.LinkedHashMap;

import interfaces.RadioXdevelInterface;

import app.adapters.DividerItemDecoration;
import app.adapters.FavoritesAdapter;

import model.Song;

public class ChartListFragment extends Fragment {
    public static final String TAG = ChartListFragment.class.getSimpleName();
    private static final long REFRESH_INTERVAL = 60 * 1000L;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private View rootView;
    private RadioXdevelInterface listener;
    private LinkedHashMap<String, ArrayList<Song>> categories;
    /**
     * This is the one list instance the adapter displays; updateList clears and refills it in
     * place instead of replacing it.
     */
    private ArrayList<Song> items = new ArrayList<>();
    /**
     * This is a position in the map's key order. It stays null when no arguments were set, and
     * then updateList leaves the list empty.
     */
    private Integer selectedIndex;
    /**
     * A count of 1 or less gives a plain vertical list; anything above 1 gives a grid with that
     * many columns.
     */
    private int spanCount = 1;
    private SwipeRefreshLayout swipeRefresh;
    private AppCompatTextView titleView;

    public ChartListFragment() {
        // Required empty public constructor
    }

    /**
     * The map travels as a Serializable, so its song lists must be serializable; index picks a
     * category by its place in the key order.
     */
    public static ChartListFragment newInstance(LinkedHashMap<String, ArrayList<Song>> map, int index) {
        ChartListFragment fragment = new ChartListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", map);
        args.putInt("param2", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skipped before onCreateView has found the layout; a null pointer thrown inside is only
     * logged.
     */
    private void stopRefreshing() {
        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Needs rootView and titleView, so it can only run after inflation, and the index must be
     * below the key count. Example: with keys charts and Rock and selectedIndex 1, the list is
     * refilled with the Rock songs and the title row shows Rock. With index 0 the key is charts,
     * so the title row stays hidden.
     */
    private void updateList() {
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        if (categories != null) {
            items.clear();
            if (!categories.isEmpty() && selectedIndex != null) {
                String key = (String) categories.keySet().toArray()[selectedIndex];
                items.addAll(categories.get(key));
                if (!key.equals("charts")) {
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    titleView.setText(key);
                }
                Log.d(TAG, "updateChartListFromMap " + categories.keySet().toArray()[selectedIndex] + " " + selectedIndex);
            }
        }
        // Runs on every path, including a null map, so a refresh started by a swipe always ends.
        stopRefreshing();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categories = (LinkedHashMap<String, ArrayList<Song>>) getArguments().getSerializable("param1");
            // getInt yields 0 when the key is absent, so a bundle without an index selects the
            // first category.
            selectedIndex = getArguments().getInt("param2");
            // An optional prebuilt song list under param3 replaces the empty default, but
            // updateList clears it whenever a map is present.
            if (getArguments().getSerializable("param3") != null)
                items = (ArrayList<Song>) getArguments().getSerializable("param3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        titleView = rootView.findViewById(R.id.podcast_list_category_title_textview);
        titleView.setTextColor(MainActivity.dividerColor);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // The list is filled before the adapter is built, so the adapter receives the populated
        // list.
        updateList();

        adapter = new FavoritesAdapter(items, listener);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);

        swipeRefresh = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        // A swipe rereads the same map; it does not fetch new data.
        swipeRefresh.setOnRefreshListener(() -> updateList());

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Attach the adapter after a short delay
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new DividerItemDecoration());

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

    }

    @Override
    public void onPause (){
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onResume (){
        super.onResume();
        RadioTelveniaApplication.logEvent("CHARTS_display");
        // This assumes the map was supplied. With a single category there is nothing to go back
        // to, so the button stays hidden.
        if (categories.size() > 1 )
            getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
    }
}
