/*
 * Shows the videos of one podcast category, chosen by index from a list of categories. newInstance
 * stores the list and the index, and onCreate reads them back. onCreateView builds a list or grid
 * according to MainActivity.layoutMode, fills the videos list, wraps it in a PodcastListAdapter
 * and attaches the adapter shortly after returning the view. While resumed, the fragment shows the
 * activity's back button and sets the activity title to the video podcast string; onPause hides
 * the back button again.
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

import java.util.ArrayList;

import app.adapters.PodcastListAdapter;
import interfaces.RadioXdevelInterface;
import model.PodcastCategory;
import model.PodcastVideo;

public class PodcastVideoListFragment extends Fragment {

    public static final String TAG =
            PodcastVideoListFragment.class.getSimpleName();

    private static final long REFRESH_INTERVAL =
            60 * 1000L;

    private View rootView;
    private AppCompatTextView categoryTitleView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView.Adapter adapter;

    private ArrayList<PodcastCategory> categories;

    /**
     * The adapter is built over this same list object, so updateVideoList changes it in place with
     * clear and addAll instead of replacing it.
     */
    private ArrayList<PodcastVideo> videos = new ArrayList<PodcastVideo>();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private RadioXdevelInterface callbacks;

    private int pageNumber = 1;

    /**
     * A boxed Integer, so updateVideoList can check it for null. Once arguments exist, getInt
     * supplies a value, and that value is 0 when the key is absent.
     */
    private Integer categoryIndex;

    public static PodcastVideoListFragment newInstance(ArrayList<PodcastCategory> categories, int categoryIndex) {
        PodcastVideoListFragment fragment = new PodcastVideoListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, categories);
        args.putInt(ARG_PARAM2, categoryIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public PodcastVideoListFragment() {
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
            categories = (ArrayList<PodcastCategory>) getArguments().getSerializable(ARG_PARAM1);
            categoryIndex = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        categoryTitleView = rootView.findViewById(R.id.podcast_list_category_title_textview);
        // The category heading text uses the activity's divider color.
        categoryTitleView.setTextColor(MainActivity.dividerColor);

        // one column uses a linear list, more columns use a grid
        int columnCount = MainActivity.layoutMode;
        Context context = rootView.getContext();
        // One variable serves both cases because GridLayoutManager extends LinearLayoutManager. A
        // layoutMode of 1 or less gives a single-column list; for example, 3 gives a three-column
        // grid.
        LinearLayoutManager layoutManager;

        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // initialize adapter
        updateVideoList();
        // updateVideoList runs before the adapter exists, so the adapter starts with the items
        // already in videos. It needs rootView and categoryTitleView to be set first.
        // swipeRefreshLayout is still null at that point, so its stopRefreshing call does nothing.
        adapter = new PodcastListAdapter(videos, callbacks);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);

        swipeRefreshLayout =
                rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        // A swipe reloads from the categories list held since onCreate and refills videos in
        // place.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateVideoList();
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
                recyclerView.setAdapter(adapter);
            }
        }, 50);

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

        // The back button and the main title are views of the activity's layout. The button is
        // shown here and hidden again in onPause.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);

        // set title
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title))
                .setText(R.string.video_podcast);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing before swipeRefreshLayout is assigned. A NullPointerException from
     * setRefreshing is logged rather than thrown.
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
     * categories must not be null, and categoryIndex must lie within its bounds. For example, with
     * categories titled "Podcast" and "Interviste", index 1 loads the second category's videos and
     * shows its title as the heading. Index 0 loads the "Podcast" videos and keeps the heading
     * hidden. An empty list clears videos and leaves the heading hidden. Every call ends by
     * stopping the refresh spinner.
     */
    private void updateVideoList() {
        Log.d(TAG, "updatePodcastVideoListFromSubList 1");
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        Log.d(TAG, "updatePodcastVideoListFromSubList 2");
        videos.clear();
        if (!categories.isEmpty() && categoryIndex != null) {
            Log.d(TAG, "updatePodcastVideoListFromSubList 3");
            PodcastCategory category = categories.get(categoryIndex);
            videos.addAll(category.getVideos());
            if (!category.title.equals("Podcast")) {
                rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                categoryTitleView.setText(category.title);
            }
        }
        stopRefreshing();
    }

}
