/*
 * Shows PodcastCategory entries as a list or grid with swipe-to-refresh, and shows the activity's
 * back button while resumed. The fragment is built either from a sorted map of categories plus the
 * index of the one to show, or from a ready list; both arrive through the Bundle and are read in
 * onCreate. refreshItems fills the shared items list from the selected map entry and pushes it to
 * the PodcastAdapter2 made in onCreateView. That adapter is attached to the RecyclerView after a
 * short delay. The column count comes from MainActivity.layoutMode.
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

import app.adapters.DividerItemDecoration;
import app.adapters.PodcastAdapter2;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;
import java.util.TreeMap;

import interfaces.RadioXdevelInterface;

import model.PodcastCategory;

public class PodcastListFragment extends Fragment {

    public static final String TAG = PodcastListFragment.class.getSimpleName();

    /**
     * TreeMap keeps the keys sorted, and selectedIndex indexes that sorted order.
     */
    private TreeMap<String, ArrayList<PodcastCategory>> categories;
    private Integer selectedIndex;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private AppCompatTextView titleView;
    private RadioXdevelInterface listener;
    /**
     * Kept as the raw RecyclerView type; refreshItems casts it back to PodcastAdapter2.
     */
    private RecyclerView.Adapter adapter;

    /**
     * The same list object is given to the adapter; refreshItems clears and refills it in place.
     */
    private ArrayList<PodcastCategory> items = new ArrayList<>();

    /**
     * "param3" is absent with this factory, so items starts as the empty list and refreshItems
     * fills it from the selected category.
     */
    public static PodcastListFragment newInstanceWithCategories(TreeMap<String, ArrayList<PodcastCategory>> categories, int selectedIndex) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", categories);
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With this factory categories stays null and selectedIndex reads as 0 (the getInt default),
     * so refreshItems keeps the given list and only ends the spinner.
     */
    public static PodcastListFragment newInstanceWithItems(ArrayList<PodcastCategory> items) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param3", items);
        fragment.setArguments(args);
        return fragment;
    }

    private static final long CACHE_DURATION = 60 * 1000L;

    public PodcastListFragment() {
        // Required empty public constructor
    }

    /**
     * Ends the swipe spinner at the end of each refreshItems pass, including passes that load
     * nothing.
     */
    private void stopRefreshing(){

        if(refreshLayout != null)
        {
            try {
                refreshLayout.setRefreshing(false);
            }
            catch (NullPointerException e){
                Log.e(TAG, e.toString());
            }
        }
    }

    private void refreshItems(){

        if(categories != null) {

            items.clear();

            if(!categories.isEmpty() && selectedIndex != null) {

                // Example: keys Jazz, News, Podcast with index 1 give News. An index outside
                // 0..size-1 throws ArrayIndexOutOfBoundsException.
                String category = categories.keySet().toArray()[selectedIndex].toString();

                items.addAll(categories.get(category));

                // "Podcast" (exact case) and "default" (any case) leave the title text as the
                // layout sets it.
                if (!category.equals("Podcast") && !category.equalsIgnoreCase("default")) {
                    titleView.setText(category);
                }

                // During onCreateView the adapter already exists when this runs, so the update
                // reaches the list before the adapter is attached.
                try {
                    ( (PodcastAdapter2) adapter).updateItems(items);
                }
                catch(NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }

        }

        stopRefreshing();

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
            // The cast is unchecked. getInt returns 0 when "param2" is missing.
            categories = (TreeMap<String, ArrayList<PodcastCategory>>) getArguments().getSerializable("param1");
            selectedIndex = getArguments().getInt("param2");

            if(getArguments().getSerializable("param3") != null) {
                items = (ArrayList<PodcastCategory>) getArguments().getSerializable("param3");
            }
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
        // A layoutMode of 0 or 1 gives a single-column linear list; a value of 3, for example,
        // gives a 3-column grid.
        int columns = MainActivity.layoutMode;

        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        adapter = new PodcastAdapter2(items, listener);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        refreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // GridLayoutManager extends LinearLayoutManager, so both choices take the vertical
        // orientation.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The adapter is attached 50 ms later on the thread that runs onCreateView. refreshItems
        // below has already filled items by then, so the first bind shows them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new DividerItemDecoration());

        // First load happens here, before the delayed adapter attach; later loads come from
        // swipes.
        refreshItems();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The back button lives in the activity layout and is hidden while this list is not in
        // front.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        // Shown again on each resume, paired with the hide in onPause.
        backImageButton.setVisibility(View.VISIBLE);

    }




}
