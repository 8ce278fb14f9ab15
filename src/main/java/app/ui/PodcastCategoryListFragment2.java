/*
 * Shows a podcast's categories as a list or grid. They come from a map passed in the arguments,
 * from a static cache shared by all instances, or from a Volley JSON request to the feed URL.
 * onCreateView sets the cache, wraps it in the adapter and calls loadCategories. The response
 * handler then replaces the cache and either updates the adapter or, for exactly one category,
 * hands over to PodcastListFragment. That hand-over pops this list's entry in the podcast or menu
 * wrapper's child manager and pushes the episode list in its place.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import java.util.TreeMap;

import app.adapters.DividerItemDecoration;
import app.adapters.PodcastCategoryAdapter2;
import interfaces.RadioXdevelInterface;
import model.FeedItem;
import model.PodcastCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastCategoryListFragment2 extends Fragment {

	public static final String TAG = PodcastCategoryListFragment2.class.getSimpleName();
	/**
	 * The field is static, so every instance reads and replaces the same map. onCreateView
	 * reassigns it for each new view, and each response reassigns it again.
	 */
	private static TreeMap<String, ArrayList<PodcastCategory>> cachedCategories = new TreeMap<>();

	private TreeMap<String, ArrayList<PodcastCategory>> pendingCategories;

	private RadioXdevelInterface listener;
	private RecyclerView.Adapter adapter;
	private DividerItemDecoration itemDecoration;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private View rootView;
	private FeedItem station;
	private int spanCount = 1;

	private static Long cacheTimestamp; // uptime in milliseconds of the last request

	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// Parsing replaces the whole map. If it throws, the previous map stays, and the
				// adapter is then updated with that same map.
				cachedCategories = PodcastCategory.parseCategories(response);
			} catch (JSONException | IllegalStateException e) {
				Log.e(TAG, e.toString());
			} finally {
				// The divider decoration is removed when there are fewer than GRID_THRESHOLD
				// categories. The spinner stops whether or not parsing worked.
				if (itemDecoration != null && cachedCategories.size() < PodcastCategoryAdapter2.GRID_THRESHOLD) {
					recyclerView.removeItemDecoration(itemDecoration);
				}
				hideRefreshIndicator();
			}
			// A single category skips this screen and opens its episodes directly. Any other
			// count, zero included, goes to the adapter.
			if (cachedCategories.size() == 1) {
				showCategoriesFragment();
			} else {
				try {
					((PodcastCategoryAdapter2)adapter).updateCategories(cachedCategories);
				} catch (NullPointerException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			try {
				// Fragment.getString throws IllegalStateException when the fragment is not
				// attached, so a late error only logs that and still stops the spinner.
				Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
			} catch (NullPointerException | IllegalStateException e) {
				Log.e(TAG, e.toString());
			} finally {
				hideRefreshIndicator();
			}
		}
	};

	/**
	 * Does nothing until onCreateView has set swipeRefreshLayout.
	 */
	private void hideRefreshIndicator() {
		if (swipeRefreshLayout != null) {
			try {
				swipeRefreshLayout.setRefreshing(false);
			} catch (NullPointerException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Pending categories win over both cache and network, so a fragment built with categories
	 * stays on exactly those even on pull to refresh, whose spinner then just stops.
	 */
	private void loadCategories(Boolean forceRefresh) {
		if (pendingCategories != null) {
			// The jump passes cachedCategories, which onCreateView already pointed at this same
			// pending map.
			if (pendingCategories.size() == 1) {
				showCategoriesFragment();
			}
			hideRefreshIndicator();

			return;
		}
		Long now = SystemClock.uptimeMillis();

		// Cached data is reused only when present, not forced, and at most 300000 ms old. For
		// example, after a request at uptime 1,000,000, calls up to 1,300,000 use the cache and a
		// call at 1,300,001 fetches again. A missing timestamp always fetches.
		if (!cachedCategories.isEmpty() && !forceRefresh) {
			if (cacheTimestamp != null && now <= cacheTimestamp + 300000) { //this~5min
				if (cachedCategories.size() == 1) {
					showCategoriesFragment();
				}

				return;
			}
		}
		// The time is stamped before the request is sent, so the window starts even if the request
		// fails.
		cacheTimestamp = now;

		// A station given through newInstanceForStation takes precedence over the application's
		// podcast item.
		FeedItem feedItem = null;
		if (station != null) {
			feedItem = station;
		} else {
			feedItem = RadioTelveniaApplication.getRadioResult().getPodcastItem();
		}

		// Without an item or a URL, nothing is requested and no spinner is started here.
		if (feedItem != null && feedItem.url != null) {
			Log.d(TAG, "volleyGetPodcastCategories GetUrl " + feedItem.url);

			// The spinner is started only over an empty list, since a pull to refresh already
			// shows its own.
			if (cachedCategories.isEmpty()) {
				swipeRefreshLayout.setRefreshing(true);
			}

			RadioTelveniaApplication.requestJson(feedItem.url, responseListener, errorListener);
		}
	}

	@SuppressWarnings("VisibleForTests")
	private void showCategoriesFragment() {
		// In the podcast version the podcast tab's wrapper holds this list; otherwise the menu
		// tab's wrapper does. Its child manager is the one changed.
		FragmentManager fragmentManager = null;
		try {
			boolean podcastVersion = MainActivity.isPodcastVersion();
			if (podcastVersion) {
				fragmentManager = ((PodcastWrapperFragment)listener.getFragmentAt(MainActivity.TAB_PODCAST)).getChildFragmentManager();
			} else {
				fragmentManager = ((MenuWrapperFragment)listener.getFragmentAt(MainActivity.TAB_MENU)).getChildFragmentManager();
			}
			try {
				// This list's own entry is popped first (queued, so it also runs when called from
				// onCreateView), so back from the episodes does not come back here to open them again.
				fragmentManager.popBackStack();
			} catch (IllegalStateException e) {
				Log.e(TAG, e.toString());
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			if (podcastVersion) {
				// The episode list gets the current cached map, starting at position 0.
				// commitAllowingStateLoss lets the commit run after the activity saved its state,
				// though the change may be missing if that state is restored.
				fragmentTransaction.replace(R.id.podcast_wrapper_anchor, PodcastListFragment.newInstanceWithCategories(cachedCategories, 0), PodcastListFragment.TAG)
						.addToBackStack(PodcastListFragment.TAG)
						.commitAllowingStateLoss();
			} else {
				fragmentTransaction.replace(R.id.menu_wrapper_anchor, PodcastListFragment.newInstanceWithCategories(cachedCategories, 0), PodcastListFragment.TAG)
						.addToBackStack(PodcastListFragment.TAG)
						.commitAllowingStateLoss();
			}
		} catch (NullPointerException | IllegalStateException e) {
			// A missing wrapper or manager, or a state error, is only logged, and this list stays
			// on screen.
			Log.e(TAG, e.toString());
		}
	}

	public PodcastCategoryListFragment2() {
		// Required empty public constructor
	}

	/**
	 * Stores the map under "param3". onCreate reads it back as pendingCategories, which bypasses
	 * both cache and network.
	 */
	public static PodcastCategoryListFragment2 newInstanceWithCategories(TreeMap<String, ArrayList<PodcastCategory>> categories) {
		PodcastCategoryListFragment2 fragment = new PodcastCategoryListFragment2();
		Bundle args = new Bundle();
		args.putSerializable("param3", categories);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Stores the station under "param1". With a station set, onCreateView forces a network load of
	 * that station's feed.
	 */
	public static PodcastCategoryListFragment2 newInstanceForStation(FeedItem station) {
		PodcastCategoryListFragment2 fragment = new PodcastCategoryListFragment2();
		Bundle args = new Bundle();
		args.putSerializable("param1", station);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RadioXdevelInterface) {
			listener = (RadioXdevelInterface)context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement RadioXdevelInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			station = (FeedItem)getArguments().getSerializable("param1");
			pendingCategories = (TreeMap<String, ArrayList<PodcastCategory>>)getArguments().getSerializable("param3");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
		Context context = rootView.getContext();

		FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getPodcastItem();
		// && binds tighter than ||, so two columns are used for a grid feed off TV, or always in
		// the KissKiss version. A grid feed on TV outside KissKiss uses layoutMode.
		if (feedItem.grid && !MainActivity.isTvMode() || MainActivity.isKissKissVersion()) {
			spanCount = 2;
		} else {
			spanCount = MainActivity.layoutMode;
		}

		LinearLayoutManager linearLayoutManager;
		// GridLayoutManager extends LinearLayoutManager, so one variable holds either. A span
		// count of 1 or less gives a plain vertical list.
		if (spanCount <= 1) {
			linearLayoutManager = new LinearLayoutManager(context);
		} else {
			linearLayoutManager = new GridLayoutManager(context, spanCount);
		}

		itemDecoration = new DividerItemDecoration();

		// Without pending categories the shared cache starts as a new empty map, so every new view
		// starts with no categories on screen, and the map another list was given stays whole.
		if (pendingCategories == null) {
			cachedCategories = new TreeMap<>();
		} else {
			cachedCategories = pendingCategories;
		}

		// The adapter wraps the map cachedCategories points to now. Later responses pass their new
		// map through updateCategories.
		adapter = new PodcastCategoryAdapter2(cachedCategories, listener, spanCount);

		recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);

		swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(
			new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadCategories(true);
				}
			}
		);

		recyclerView.setLayoutManager(linearLayoutManager);
		linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
		linearLayoutManager.scrollToPosition(0);

		// The adapter is attached 50 ms later on this thread's looper, after the layout manager is
		// in place.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				recyclerView.setAdapter(adapter);
			}
		}, 50);

		// The divider is added only for a non-grid feed off TV, and a response may remove it again
		// for a short list.
		if (!feedItem.grid && !MainActivity.isTvMode()) {
			recyclerView.addItemDecoration(itemDecoration);
		}

		// A station fragment always fetches its own feed. Otherwise the map set above decides:
		// pending categories are shown as given, and an empty map leads to a request.
		loadCategories(station != null);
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

		// The activity's back button is visible only while this list is resumed.
		AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
		backImageButton.setVisibility(View.GONE);
	}

	@SuppressWarnings("VisibleForTests")
	@Override
	public void onResume() {
		super.onResume();

		AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
		backImageButton.setVisibility(View.VISIBLE);

		AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);

		// The title bar is changed only for a station whose title is neither empty nor the literal
		// "null".
		if (station != null && !station.title.equals("") && !station.title.equals("null")) {
			textView.setText(station.title);
		}
	}
}
