/*
 * Shows the programme schedule for seven days, today first, one tab per day, with the selected
 * day's programmes in a RecyclerView. The JSON feed is requested through the application only when
 * the list is empty, a refresh is forced, or 60 seconds have passed. The response is parsed into
 * the static cachedPlannings map keyed by lowercase English weekday. refreshAdapter copies the
 * selected tab's day into plannings, relabels a programme running over midnight from the day
 * before, and hands the list with its day key to PlanningAdapter. Tab selection and every response
 * or error go back through refreshAdapter and hideRefreshing.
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
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.adapters.DividerItemDecoration;
import app.adapters.PlanningAdapter;
import interfaces.RadioXdevelInterface;
import model.PlanningItem;
import model.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanningListFragment extends Fragment {

    public static final String TAG = PlanningListFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Uptime in milliseconds of the last request. It is static, so all instances share one 60
     * second window.
     */
    public static Long lastFetchTime;
    /**
     * Static, so the schedule outlives any one fragment. It is replaced as a whole in
     * responseListener.
     */
    public static HashMap<String, ArrayList<PlanningItem>>cachedPlannings = new HashMap<>();

    private String[] tabNames;
    private String currentDayKey;
    private Integer selectedTabPosition;

    private String argument1;
    private String argument2;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The cache is cleared only after the response has parsed, so a failed request or
                // parse keeps the previous data.
                HashMap<String, ArrayList<PlanningItem>> parsed = PlanningItem.parsePlannings(response);
                // Clear and putAll keep the same map object, so code holding cachedPlannings sees
                // the new data.
                cachedPlannings.clear();
                cachedPlannings.putAll(parsed);
                refreshAdapter();
            } catch (JSONException | IllegalStateException e){
                Log.e(TAG,e.toString());
            } finally {
                // Runs after success and after a caught failure alike, so the swipe spinner always
                // stops once a response arrives.
                hideRefreshing();
            }
        }
    };

    private void hideRefreshing() {
        // Null until onCreateView has found the layout; fetchPlannings can get here before that.
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Tab 0 is today, so for tab 0 the day before is tab 6. Tab 6 is today plus six days, the same
     * weekday as yesterday: with today Monday, tab 6 is "sun". The time strings compare as text,
     * which matches time order for zero-padded "HH:mm". A programme with the same title ending at
     * "23:59" or later yesterday and starting at "00:00" today gets a label of yesterday's start
     * time plus the "yesterday" string. The label is set on the item object shared with
     * cachedPlannings.
     */
    private void markYesterdayEntry() {
        int yesterdayPosition = tabLayout.getSelectedTabPosition() - 1;
        ArrayList<PlanningItem> yesterdays  = getPlanningsForTab((yesterdayPosition<0)?6:yesterdayPosition);
        if (yesterdays.size()>0 && plannings.size()>0) {
            PlanningItem lastOfYesterday = yesterdays.get(yesterdays.size() - 1);
            PlanningItem firstOfToday = plannings.get(0);

            if (lastOfYesterday.endTime.compareTo("23:59")>=0 && firstOfToday.startTime.compareTo("00:00") == 0 && lastOfYesterday.title.equals(firstOfToday.title)){
               firstOfToday.startTimeLabel = lastOfYesterday.startTime + " "+ getString(R.string.yesterday);
            }
        }
    }

    /**
     * Items of the selected day. PlanningAdapter receives this list in onCreateView, and
     * refreshAdapter refills it in place.
     */
    private ArrayList<PlanningItem> plannings = new ArrayList<>();



    View rootView;

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString throws IllegalStateException when the fragment is no longer attached,
                // which is why that exception is caught here.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    private int pageNumber = 1;


    private RecyclerView recyclerView;

    private RecyclerView.Adapter adapter;
    private RadioXdevelInterface activityCallback;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * A NullPointerException is logged and ends the update early. This covers a day key missing
     * from a non-empty cache and tabLayout not yet created.
     */
    private void refreshAdapter() {
        try {
            plannings.clear();
            plannings.addAll(getPlanningsForTab(tabLayout.getSelectedTabPosition()));
            currentDayKey = getDayKey(tabLayout.getSelectedTabPosition());
            markYesterdayEntry();
            ((PlanningAdapter) adapter).updateItems(plannings,currentDayKey);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void loadPlannings() {
        fetchPlannings(false);
    }

    /**
     * With lastFetchTime 100000 and now 150000, a non-forced call on a non-empty list returns,
     * since 150000 <= 160000. A new instance starts with an empty list and always requests.
     * lastFetchTime is set before the request, so a failed request also starts the window.
     */
    private void fetchPlannings(Boolean forceRefresh) {

        long now = SystemClock.uptimeMillis();

        if (!plannings.isEmpty() && !forceRefresh && lastFetchTime != null && now <= (lastFetchTime + (60 * 1000))) {
            // do not refetch planning if it is already fetch and time since last refresh is less than 60s
            return;
        }
        lastFetchTime = now;
        FeedItem feedItem = RadioTelveniaApplication.getRadioResult().getPlanningItem();
        if (feedItem!=null && feedItem.url != null) {
            Log.d(TAG, "GetUrl " + feedItem.url);
            RadioTelveniaApplication.requestJson(feedItem.url, responseListener, errorListener);
        } else {
            // Without a feed URL nothing is requested, so the spinner is stopped here.
            hideRefreshing();
        }
    }

    private ArrayList<PlanningItem> getPlanningsForTab(int tabPosition) {
        ArrayList<PlanningItem> items = new ArrayList<>();
        String dayKey = getDayKey(tabPosition);
        // Adds the stored item references, not copies. An empty cache gives an empty list.
        if (!cachedPlannings.isEmpty()) items.addAll(cachedPlannings.get(dayKey));
        return items;
    }

    /**
     * Locale.US keeps the keys in English ("mon" to "sun") whatever the device language; position
     * 0 is today.
     */
    private String getDayKey(int position) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.US);
        cal.add(Calendar.DATE, position);
        return sdf.format(cal.getTime()).toLowerCase();
    }

    /**
     * Uses the device's default locale, so the tab shows a localized weekday abbreviation with day
     * and month.
     */
    private String getTabTitle(int position) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d/MM");
        cal.add(Calendar.DATE, position);
        return sdf.format(cal.getTime());
    }


    public static PlanningListFragment newInstance() {
        return new PlanningListFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlanningListFragment() {
    }

    /**
     * Only the length of tabNames is used, to give the tab count; the text comes from getTabTitle.
     * The first tab added to an empty TabLayout is selected, so tab 0 gets the highlight colors.
     * The listener is registered after the tabs exist, so that first selection does not reach it.
     */
    private void setupTabs() {


        int count = tabNames.length;
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.newTab().setTag(i);
            tab.setCustomView(R.layout.user_fragment_tab_view);

            ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                    .setText(getTabTitle(i));
            tabLayout.addTab(tab);
            if (tab.isSelected()) {
                ((CardView) tab.getCustomView().findViewById(R.id.user_tab_view_cardview))
                        .setCardBackgroundColor(MainActivity.highlightColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.selectedIconColor);
            } else {

                ((CardView) tab.getCustomView().findViewById(R.id.user_tab_view_cardview))
                        .setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.dividerColor);
            }
        }

        tabLayout.setSelectedTabIndicatorColor(MainActivity.highlightColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    ((CardView) tab.getCustomView().findViewById(R.id.user_tab_view_cardview)).setCardBackgroundColor(MainActivity.highlightColor);
                    ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.selectedIconColor);
                    // Kept on the instance, so a view rebuilt after returning from a programme's
                    // details can select the same tab again.
                    selectedTabPosition = tab.getPosition();
                    refreshAdapter();
                } catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                try {
                    ((CardView) tab.getCustomView().findViewById(R.id.user_tab_view_cardview)).setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                    ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dividerColor);
                } catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements RadioXdevelInterface; the adapter receives this
        // reference in onCreateView.
        if (context instanceof RadioXdevelInterface) {
            activityCallback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString(ARG_PARAM1);
            argument2 = getArguments().getString(ARG_PARAM2);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView =
                inflater.inflate(R.layout.fragment_planning_list,container,false);
        Context context = rootView.getContext();
        int columnCount = MainActivity.layoutMode;
        // GridLayoutManager extends LinearLayoutManager, so one variable holds either. A
        // layoutMode of 1 or less gives a single column.
        LinearLayoutManager layoutManager = (columnCount <= 1) ?
                new LinearLayoutManager(context) :
                new GridLayoutManager(context, columnCount);


        // Runs before the views are found, so a response already cached in the shared map still
        // reaches an adapter only through refreshAdapter.
        loadPlannings();
        adapter = new PlanningAdapter(plannings, activityCallback, currentDayKey);
        recyclerView = rootView.findViewById(R.id.planning_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.planning_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPlannings(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Handler() binds to the looper of the calling thread, here the main thread. The adapter
        // is attached to the list 150 ms later.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {recyclerView.setAdapter(adapter);
                    }
        }, 150);
        recyclerView.addItemDecoration(new DividerItemDecoration());

        tabNames = getResources().getStringArray(R.array.planning_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.planning_tab_layout);
        setupTabs();
        // A recreated view (back from a programme's details) selects the day picked before, whose
        // programmes the list still holds.
        if (selectedTabPosition != null) tabLayout.getTabAt(selectedTabPosition).select();



       return rootView;

    }


    @Override
    public void onDetach() {
        super.onDetach();
        activityCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, which shows the back button again.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        ((AppCompatTextView)(getActivity().findViewById(R.id.main_textview_title))).setText(R.string.planning);


        RadioTelveniaApplication.logEvent("PLANNING_display");

    }
}
