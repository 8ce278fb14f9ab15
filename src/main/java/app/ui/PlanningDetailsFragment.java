/*
 * Shows one programme from the schedule: its cover, title, weekday and time range and description,
 * plus a card that, once the user confirms in a dialog, sets an alarm to raise a reminder
 * notification at the programme's start time. The programme and its day key come in through the
 * arguments written by newInstance and read in onCreate, which also registers the notification
 * channel that buildNotification names. A single cover is loaded straight into the image view.
 * Several covers are cycled by a background thread that posts each load to the UI thread.
 * activityCallback is set in onAttach and cleared in onDetach, and it is both that thread's stop
 * signal and the guard on each posted load.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlanningNotificationPublisher;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;
import app.extras.AppUtils;
import model.PlanningItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlanningDetailsFragment extends Fragment {

    public static final String TAG = PlanningDetailsFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The programme shown, read from the arguments in onCreate; stays null if the fragment was
     * created without them.
     */
    private PlanningItem entry;
    /**
     * Volatile, as the image cycle thread reads it as its stop signal.
     */
    private volatile RadioXdevelInterface activityCallback;
    private String dayKey;

    private AppCompatImageView coverImageView;
    private AppCompatTextView titleTextView;
    private AppCompatTextView dateRangeTextView;
    private AppCompatTextView descriptionTextView;
    private CardView noteCardView;
    private AppCompatTextView noteTextView;
    /**
     * Large icon for the reminder. It is set by the Picasso target once notificationImageUrl
     * loads, or set to the launcher icon when that URL is rejected. It stays null until one of
     * these happens, in which case buildNotification leaves the large icon out.
     */
    Bitmap coverBitmap;

    /**
     * Theme value read in onCreateView that selects the layout to inflate.
     */
    Integer layoutType;

    private View rootView;

    /**
     * Held by the thread running startImageCycle, so that only one cover cycle runs per fragment
     * at a time.
     */
    Lock loadLock = new ReentrantLock();
    /**
     * Runs on a background thread started by loadCoverImages. When another cycle already holds
     * loadLock, tryLock fails and this call returns at once instead of waiting.
     */
    private void startImageCycle(final ArrayList<String> covers) {
        if (loadLock.tryLock()) {
            try {
                // The loop runs until onDetach clears activityCallback, stepping through covers
                // every 3 seconds and wrapping back to the first. Each step reads the field once
                // into callback, which it then uses, so a detach between them cannot null it.
                RadioXdevelInterface callback;
                while (activityCallback!=null) {
                    for (int i = 0; i< covers.size() && (callback = activityCallback) != null; i++) {
                        Log.d(TAG,"startImageCycle "+i);
                        final int j = i;
                        // Picasso and the image view must be used on the main thread, so each step
                        // only posts loadCoverAt there. The sleeping stays on this thread.
                        callback.getActivity().runOnUiThread(() -> loadCoverAt(covers, j));
                        try {
                            // Three seconds per cover; with three covers one full round takes nine
                            // seconds before index 0 shows again.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            // An interrupt only shortens the current wait. The loop goes on,
                            // because the only way to stop it is a null activityCallback.
                            Log.e(TAG,e.toString());
                        }
                    }
                }
            } finally {
                loadLock.unlock();
            }
        }
    }

    public PlanningDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * The programme is stored as a Serializable and the day key as a string. onCreate reads both
     * back, including after the system recreates the fragment.
     */
    public static PlanningDetailsFragment newInstance(PlanningItem entry, String dayKey) {
        PlanningDetailsFragment fragment = new PlanningDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, entry);
        args.putString(ARG_PARAM2, dayKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm carrying the built notification, aimed at eventTime on the
     * weekday named by dayKey. It is called only from the dialog's OK button while the view
     * exists, as the closing Snackbar needs getView().
     */
    private void scheduleNotification(Notification notification, String eventTime,String dayKey) {

        Intent notificationIntent = new Intent(getContext(), PlanningNotificationPublisher.class);
        notificationIntent.putExtra("notification-id", 1);
        notificationIntent.putExtra("notification", notification);
        // Request code 0 and the same target class make every call return the same PendingIntent,
        // with its extras updated to the newest notification. Setting it again therefore replaces
        // any alarm still pending for it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Integer dayOffset;
        // An unknown or unmatched key takes the "mon" offset. Worked as in the comment below with
        // today Wednesday (4): "sun" gives -(4-1) = -3, back to the Sunday that starts the current
        // week.
        switch (dayKey) {
            case "mon":
                dayOffset = -2;
                break;
            case "tue":
                dayOffset = -3;
                break;
            case "wed":
                dayOffset = -4;
                break;
            case "thu":
                dayOffset = -5;
                break;
            case "fri":
                dayOffset = -6;
                break;
            case "sat":
                dayOffset = -7;
                break;
            case "sun":
                dayOffset = -1;
                break;
            default:
                dayOffset = -2;
                break;
        }


        Log.d(TAG, "scheduleNotification daykey " + dayKey + " dayOffset " + dayOffset);
        // eventTime must be "HH:mm". Without a colon, separatedHour[1] throws
        // ArrayIndexOutOfBoundsException, and non-digits make Integer.valueOf throw
        // NumberFormatException.
        String[] separatedHour = eventTime.split(":");
        Log.d(TAG, "scheduleNotification separatedHour " + separatedHour[0]+ " "+ separatedHour[1]);

        Calendar calendar = Calendar.getInstance();
        // The offset moves the calendar back by its own weekday number plus dayOffset, landing on
        // the target day of the current week. With Calendar's Sunday=1 numbering and
        // today Wednesday (4), "mon" gives -(4-2) = -2 days, back to Monday; "sat" gives -(4-7) =
        // +3, on to Saturday.
        calendar.add(Calendar.DAY_OF_WEEK, -(calendar.get(Calendar.DAY_OF_WEEK)+dayOffset));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(separatedHour[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(separatedHour[1]));
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        Long startTime = calendar.getTimeInMillis();
        // A start time already in the past is pushed one week ahead, so the alarm only fires for
        // the next occurrence.
        if (startTime - System.currentTimeMillis() < 0) {
            Log.d(TAG, "scheduleNotification add timer " + startTime);
            // Exactly one week is added, so a target earlier in the current week lands on the same
            // weekday and time of the next week.
            startTime += (AlarmManager.INTERVAL_DAY * 7);
        }

        Log.d(TAG, "scheduleNotification " + startTime );
        Log.d(TAG, "scheduleNotification current " + System.currentTimeMillis() );
        Log.d(TAG, "scheduleNotification diff " + (startTime - System.currentTimeMillis()));

        // set() is inexact on API 19 and later, so the system may deliver the broadcast somewhat
        // after startTime.
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime , pendingIntent);
        Snackbar.make(getView(), R.string.get_notified_snackbar_msg, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
    }

    /**
     * Runs at the end of onCreateView, after the cover from entry.imageUrl was requested. A later
     * Picasso request into the same image view replaces that one.
     */
    private void loadCoverImages() {
        ArrayList<String> planningCovers ;
        planningCovers = entry.getCovers();

        // if there is only an image load it. An item without images keeps the cover set in
        // onCreateView.
        if (planningCovers.size()<=1) {
            // An empty string is skipped, since Picasso rejects an empty path with
            // IllegalArgumentException.
            if (!planningCovers.isEmpty() && !planningCovers.get(0).equals("")) {
                Picasso.with(getContext())
                        .load(planningCovers.get(0))
                        .transform(AppUtils.getImageTransformation())
                        .into(coverImageView);
            }
        } else {
            // if there are multiple images load them in a separate thread
            Runnable proc = () -> startImageCycle(planningCovers);
            // The cycle sleeps between covers, so it runs off the main thread. startImageCycle's
            // lock makes a second thread started by a recreated view return at once while the
            // first still runs.
            new Thread(proc).start();
        }
    }

    /**
     * Runs in every onCreate. Creating a channel whose id already exists does not add a second
     * one. The id must stay equal to the one buildNotification passes to the builder.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel is created with low importance. On API 26 and later the channel's
            // importance applies rather than the builder's PRIORITY_HIGH.
            NotificationChannel channel = new NotificationChannel("planning_notification_502", name, importance);
            // Register the channel with the system
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Builds the reminder shown later by the alarm. Tapping it opens NotificationPlayerActivity,
     * and the title is shown quoted, followed by the planning_content_title string.
     */
    private Notification buildNotification(String title, String msg, Bitmap image) {
        Intent resultIntent = new Intent(getContext(), NotificationPlayerActivity.class);
        PendingIntent resultPendingIntent =PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "planning_notification_502")
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(MainActivity.toolbarColor)
                .setContentIntent(resultPendingIntent)
                .setContentTitle("\"" + title + "\" " + getString(R.string.planning_content_title))
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_notifications_black_24dp);
        if(image != null) {
            // Scaled to 128 x 128 pixels before use as the large icon.
            builder.setLargeIcon(AppUtils.scaleBitmap(image,128,128 ));
        }
        return builder.build();
    }

    private void showNotificationDialog(String title) {

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.get_notified_dialog_msg,title))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // Uses the coverBitmap held at the moment OK is pressed; if the
                        // notification image has not loaded yet, the reminder has no large icon.
                        Notification notification = buildNotification(
                                entry.title,
                                entry.shortDescription,
                                coverBitmap);
                        // dayKey is the day this item was opened for, as passed to
                        // newInstance.
                        scheduleNotification(notification, entry.startTime, dayKey);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Runs on the main thread, posted by startImageCycle; i is always below planningCovers.size(),
     * by that loop's bound.
     */
    private void loadCoverAt(ArrayList<String> planningCovers, int i) {
        // A step posted just before a detach finds no context; it is dropped like the rest.
        if (activityCallback == null) return;
        Picasso.with(getContext())
                .load(planningCovers.get(i))
                .transform(AppUtils.getImageTransformation())
                .into(coverImageView);
    }

    /**
     * Throws unless the host activity implements RadioXdevelInterface. The reference kept here
     * starts the cover cycle's run condition.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
            // getSerializable gives back a deserialized PlanningItem whenever the arguments were
            // restored after recreation.
            entry = (PlanningItem) getArguments().getSerializable(ARG_PARAM1);
            dayKey = getArguments().getString(ARG_PARAM2);
        }
        createNotificationChannel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Starts as the default layout, kept for any layoutType the switch does not list.
        Integer layoutRes = R.layout.fragment_planning_details;
        layoutType = RadioTelveniaApplication.getRadioResult().getThemeConfig().layoutType;

        // The switch unboxes layoutType, so a null theme value throws NullPointerException here.
        switch (layoutType) {
            case 1: layoutRes = R.layout.fragment_planning_details;
                break;
            case 2:
            // Types 2 and 4 share one layout.
            case 4: layoutRes = R.layout.fragment_planning_details_4;
                break;
            case 5: layoutRes = R.layout.fragment_planning_details_2;
                break;
        }

        Log.d(TAG,"mLayoutType "+ layoutType);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(layoutRes, container, false);


        coverImageView = rootView.findViewById(R.id.planning_details_cover_imageview);
        titleTextView = rootView.findViewById(R.id.planning_details_title_textview);
        dateRangeTextView = rootView.findViewById(R.id.planning_details_date_range_textview);
        descriptionTextView = rootView.findViewById(R.id.planning_details_description_textview);
        noteCardView = rootView.findViewById(R.id.planning_details_note_cardview);
        noteTextView = rootView.findViewById(R.id.planning_details_note_textview);

        // Target to get a Bitmap
        Target target = new Target() {

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                coverBitmap = bitmap;
            }
        };

        // Picasso rejects an empty URL with IllegalArgumentException. The application's default
        // cover is shown in that case instead.
        try {
            Picasso.with(getContext())
                    .load(entry.imageUrl)
                    .transform(AppUtils.getImageTransformation())
                    .into(coverImageView);
        } catch (IllegalArgumentException e){
            Log.e(TAG,e.toString());
            coverImageView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultCover());
        }
        try {
            Picasso.with(getContext())
                    .load(entry.notificationImageUrl)
                    .transform(AppUtils.getImageTransformation())
                    .into(target);
        } catch (IllegalArgumentException e){
            Log.e(TAG, e.toString());
            // Fallback large icon, used when the notification image URL is rejected.
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        titleTextView.setText(entry.title);
        // The day name comes from dayKey through AppUtils, followed by the start and end times as
        // given in the item.
        dateRangeTextView.setText(getString(R.string.planning_details_date_range,
                AppUtils.getDayName(getContext(), dayKey) ,
                entry.startTime,
                entry.endTime));
        // An empty description falls back to the short one. description must not be null, as
        // equals is called on it.
        descriptionTextView.setText(!entry.description.equals("") ?
                entry.description :
                entry.shortDescription);

        titleTextView.setTextColor(MainActivity.dividerColor);
        dateRangeTextView.setTextColor(MainActivity.dividerColor);
        descriptionTextView.setTextColor(MainActivity.dividerColor);
        noteTextView.setBackgroundColor(MainActivity.highlightColor);
        noteTextView.setTextColor(MainActivity.selectedIconColor);

        // The tap only opens the confirmation dialog; the alarm is set from the dialog's OK
        // button.
        noteCardView.setOnClickListener(view -> {
            RadioTelveniaApplication.logEvent("PLANNING_push_notification");
            showNotificationDialog(entry.title);
        });

        // INVISIBLE rather than GONE, so in TV mode the card keeps its space in the layout.
        noteCardView.setVisibility((MainActivity.isTvMode()) ? View.INVISIBLE: View.VISIBLE );

        loadCoverImages();


        return rootView;

    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the cover cycle at its next check and turns any loads already posted into no-ops.
        activityCallback = null;
    }



    @Override
    public void onResume() {
        super.onResume();

        // Needs the host activity's layout to contain both back_imagebutton and
        // main_textview_title.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        ((AppCompatTextView)(getActivity().findViewById(R.id.main_textview_title))).setText(R.string.planning);
    }

}
