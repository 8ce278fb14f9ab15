/*
 * Robolectric tests of the layout6 schedule tab. openList launches the app through HomeTest, shows
 * the planning tab, and stores the list fragment's root view and RecyclerView in the two fields
 * that rows() and open() read. rows() turns the bound rows into strings. expected() builds the
 * same strings from the JSON days that HomeTest.day gives, so showsDay can poll until the two
 * lists match. The tests go from the day tabs to a programme's details and back, and from a
 * reminder's alarm to its notification and the screen that notification opens.
 */
package app.ui;

import static app.ui.HomeTest.day;
import static app.ui.HomeTest.onAir;
import static app.ui.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.adapters.PlanningAdapter;
import host.AppRunner;
import host.StartApp;
import host.Station;
import model.PlanningItem;

/** The schedule (layout 6 has it as a tab): day tabs, each day's list, a programme's details, the reminder. */
@RunWith(AppRunner.class)
@Station("layout6")
public class PlanningTest {

    /**
     * These fields are set by openList and must be looked up again after going back, because the
     * list fragment then has a new view.
     */
    private View screen;
    private RecyclerView list;

    /**
     * This must run before rows(), showsDay or open, which all read the screen and list fields.
     */
    private void openList() {
        HomeTest.launch();
        HomeTest.showTab(MainActivity.TAB_PLANNING);
        screen = HomeTest.shown(PlanningListFragment.class, MainActivity.TAB_PLANNING, R.id.planning_wrapper_anchor).getView();
        list = screen.findViewById(R.id.planning_list_recycler_view);
    }

    /** Each row as "start title", with " ON AIR" when its on-air badge shows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // A list with no adapter yields no rows, so showsDay keeps polling instead of failing on
        // null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView binds holders only for rows that are laid out, so each position is
            // scrolled to and idled before findViewHolderForAdapterPosition can return one.
            list.scrollToPosition(i);
            StartApp.idle(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A bound row reads, for example, "12:00 Special broadcast", with " ON AIR" added only
            // when the badge card is VISIBLE.
            rows.add(text(row, R.id.planning_item_hour_start_textview) + " " + text(row, R.id.planning_title_textview)
                    + (row.findViewById(R.id.planning_onair_cardview).getVisibility() == View.VISIBLE ? " ON AIR" : ""));
        }
        return rows;
    }

    /** The rows planning.json gives for a day: its first programme goes on from the day before at 23:00. */
    private static List<String> expected(int offset) {
        JSONArray day = day(offset);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < day.length(); i++) {
            JSONObject p = day.optJSONObject(i);
            // Only today's list (offset 0) can carry the badge, and only on the programme whose
            // startTime equals that of HomeTest.onAir().
            boolean onAir = offset == 0 && p.optString("startTime").equals(onAir().optString("startTime"));
            // Row 0 is expected to show "23:00" followed by the yesterday string instead of its
            // own startTime; every other row shows its JSON startTime.
            rows.add((i == 0 ? "23:00 " + RuntimeEnvironment.getApplication().getString(R.string.yesterday) : p.optString("startTime"))
                    + " " + p.optString("title") + (onAir ? " ON AIR" : ""));
        }
        return rows;
    }

    private void showsDay(int offset) {
        // Both sides are rebuilt on every poll for up to 10 s, so the test passes as soon as the
        // bound rows equal the rows derived from the JSON.
        assertTrue("rows " + rows(), StartApp.waitUntil(10_000, () -> rows().equals(expected(offset))));
    }

    /**
     * The row is scrolled into view first so that its holder exists; the returned view is the
     * details fragment's view, shown in the same wrapper anchor.
     */
    private View open(int row) {
        list.scrollToPosition(row);
        StartApp.idle(100);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return HomeTest.shown(PlanningDetailsFragment.class, MainActivity.TAB_PLANNING, R.id.planning_wrapper_anchor).getView();
    }

    @Test
    public void listShowsEachDaysProgrammes() {
        openList();
        TabLayout tabs = screen.findViewById(R.id.planning_tab_layout);
        Calendar day = Calendar.getInstance();
        // The tab bar holds 7 tabs, one for each day, and tab 0 is labelled with today's date in
        // "EEE d/MM".
        assertEquals(7, tabs.getTabCount());
        assertEquals(new SimpleDateFormat("EEE d/MM").format(day.getTime()), text(tabs.getTabAt(0).getCustomView(), R.id.tab_view_textview));
        showsDay(0);
        // Back from another screen (consent, the background) the list resumes again: still one tab a day.
        for (Lifecycle.State state : new Lifecycle.State[]{Lifecycle.State.STARTED, Lifecycle.State.RESUMED}) {
            // Capping the fragment at STARTED and then at RESUMED puts it through a pause and a
            // resume; the tab count must still be 7 afterwards.
            HomeTest.main.getSupportFragmentManager().beginTransaction()
                    .setMaxLifecycle(HomeTest.main.getFragmentAt(MainActivity.TAB_PLANNING), state).commitNow();
        }
        assertEquals(7, tabs.getTabCount());
        // a schedule handed over anew shows
        PlanningItem special = new PlanningItem();
        special.title = "Special broadcast";
        special.startTime = "12:00";
        ((PlanningAdapter) list.getAdapter()).updateItems(new ArrayList<>(List.of(special)), PlayFragment.getCurrentDayCode());
        assertTrue(StartApp.waitUntil(5_000, () -> rows().equals(List.of("12:00 Special broadcast"))));

        // Tab 2 is the day after tomorrow, so its rows come from day(2).
        tabs.getTabAt(2).select();
        showsDay(2);
        // Its description is empty: the details show the short one. The day is named in full.
        View details = open(3);
        JSONObject evening = day(2).optJSONObject(3);
        // The calendar is moved two days ahead so that "EEEE" formats the full name of the
        // selected day.
        day.add(Calendar.DATE, 2);
        assertEquals(evening.optString("title"), text(details, R.id.planning_details_title_textview));
        // For example, the range reads "<weekday> <startTime> - <endTime>", taken from the same
        // JSON programme.
        assertEquals(new SimpleDateFormat("EEEE").format(day.getTime()) + " " + evening.optString("startTime") + " - "
                + evening.optString("endTime"), text(details, R.id.planning_details_date_range_textview));
        assertEquals(evening.optString("shortDescription"), text(details, R.id.planning_details_description_textview));

        // back: the day picked before is still the one selected and listed
        HomeTest.main.findViewById(R.id.back_imagebutton).performClick();
        screen = HomeTest.shown(PlanningListFragment.class, MainActivity.TAB_PLANNING, R.id.planning_wrapper_anchor).getView();
        list = screen.findViewById(R.id.planning_list_recycler_view);
        assertEquals(2, ((TabLayout) screen.findViewById(R.id.planning_tab_layout)).getSelectedTabPosition());
        showsDay(2);

        // a programme without images: its details open on the station's cover
        PlanningItem bare = new PlanningItem();
        bare.title = "Open mic";
        // The details are shown directly for a programme that has only a title, with the day code
        // "mon", and are put on the back stack like a normal open.
        HomeTest.main.getFragmentAt(MainActivity.TAB_PLANNING).getChildFragmentManager().beginTransaction()
                .replace(R.id.planning_wrapper_anchor, PlanningDetailsFragment.newInstance(bare, "mon")).addToBackStack(null).commit();
        assertEquals("Open mic", text(HomeTest.shown(PlanningDetailsFragment.class, MainActivity.TAB_PLANNING, R.id.planning_wrapper_anchor).getView(),
                R.id.planning_details_title_textview));
    }

    @Test
    public void reminderAlarmPostsTheNotification() throws Exception {
        openList();
        showsDay(0);
        View details = open(0); // today's first programme, which began at 00:00
        // The note card opens a confirmation dialog; its positive button is what sets the
        // reminder.
        details.findViewById(R.id.planning_details_note_cardview).performClick();
        StartApp.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(300);

        Application app = RuntimeEnvironment.getApplication();
        // The alarm shadow keeps scheduled alarms in memory, so the next one can be read and fired
        // by hand.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar midnight = Calendar.getInstance();
        // Clearing hour, minute, second and millisecond gives today's midnight, the start time of
        // the first programme.
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) midnight.set(field, 0);
        // Today's has begun, so the reminder is for the same programme a week from today.
        assertEquals(midnight.getTimeInMillis() + 7 * AlarmManager.INTERVAL_DAY, alarm.triggerAtTime);
        // the reminder is notification 1 (the player's own is 502)
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));

        // Firing the alarm delivers its PendingIntent, which is expected to post notification 1.
        alarms.fireAlarm(alarm);
        StartApp.idle(300);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // The title is the programme title in double quotes, followed by " starts now".
        assertEquals("\"" + day(0).optJSONObject(0).optString("title") + "\" starts now",
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Sending the content intent records a start of NotificationPlayerActivity, which is read
        // back below.
        posted.contentIntent.send();
        StartApp.idle(300);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationPlayerActivity.class.getName(), started.getComponent().getClassName());
    }
}
