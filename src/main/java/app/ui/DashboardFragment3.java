/*
 * Builds the dashboard menu screen as a flexbox of buttons made from the first feed group's items.
 * Each button is wired by its item type to a listener that switches tab, opens a child fragment
 * through showFragment or starts a channel. A planning response fills the shared planning cache
 * and starts a background loop. Every 10 seconds that loop posts a main-thread update of the
 * now-playing image and text, taken from the program matching the current Rome time. The host
 * activity must implement RadioXdevelInterface; it is held from onAttach until onDetach clears it,
 * and the refresh loop checks it for null.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import interfaces.RadioXdevelInterface;

import model.FeedItem;
import model.PlanningItem;

import app.extras.AppUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment3 extends Fragment {
   private RadioXdevelInterface listener;
   public static final String TAG = DashboardFragment3.class.getSimpleName();
   View rootView;
   private String mParam1;
   private String mParam2;
   /**
    * Fallback image used by updateNowPlaying when there is no current program or its image can't
    * be loaded; it is static, so every instance shares it.
    */
   public static Bitmap placeholderBitmap;
   /**
    * Guards the refresh loop. A thread that fails tryLock returns at once, so later planning
    * responses don't start a second loop while the first thread holds the lock.
    */
   public Lock refreshLock = new ReentrantLock();
   /**
    * In TV mode a focused button gets the rounded focus background, and losing focus clears it
    * with resource 0; outside TV mode focus changes leave the background untouched.
    */
   private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
         if (MainActivity.isTvMode()) {
            view.setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
         }

      }
   };
   /**
    * Shared by AudioLive and VideoLive buttons. The view tag set in addButtons is the item's index
    * in the first feed group, and it is passed on to playItemAt.
    */
   View.OnClickListener playClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         playItemAt((Integer)view.getTag());
      }
   };
   View.OnClickListener feedClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // The button's integer tag selects the dashboard item that seeds the news category
         // screen; a non-Integer tag would fail the cast.
         FeedItem item = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer)view.getTag());
         Log.d(TAG, "feedView " + item.type + " " + item.title + " " + view.getTag());
         showFragment(NewsCategoryFragment.newInstanceWithCategory(item));
      }
   };
   View.OnClickListener podcastClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Podcast builds switch to the podcast tab instead of opening a category screen, so the
         // tag is read only on the other branch.
         if (MainActivity.isPodcastVersion()) {
            listener.selectTabIndex(MainActivity.TAB_PODCAST);
         } else {
            FeedItem item = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer)view.getTag());
            Log.d(TAG, "podcastListener " + view.getTag() + " " + item.toString());
            showFragment(PodcastCategoryFragment.newInstanceWithCategory(item));
         }

      }
   };
   View.OnClickListener jsonFeedClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         FeedItem item = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer)view.getTag());
         Log.d(TAG, "jsonfeedListener " + view.getTag() + " " + item.toString());
         showFragment(PodcastCategoryListFragment2.newInstanceForStation(item));
      }
   };
   View.OnClickListener videoPodcastClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         showFragment(PodcastVideoCategoryFragment.newInstance());
      }
   };
   View.OnClickListener menuClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         showFragment(MenuFragment.newInstance());
      }
   };
   View.OnClickListener tabClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         listener.selectTabIndex(MainActivity.TAB_MEDIA);
      }
   };
   View.OnClickListener whatsappClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         RadioTelveniaApplication.logEvent("MEDIA_whatsapp");
         // When the messaging app is installed, the configured number is opened as a send link
         // with a '+' prefix, and a null or empty number does nothing. Otherwise a toast is shown
         // and the store page is opened; if no store app handles it, the error is only logged.
         if (AppUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
            String phone = RadioTelveniaApplication.getRadioResult().contactSettings.whatsappNumber;
            if (phone != null && !phone.equals("")) {
               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + phone)));
            }
         } else {
            Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
            Uri marketUri = Uri.parse("market://details?id=com.whatsapp");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

            try {
               startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
               Log.e(TAG, e.toString());
            }
         }

      }
   };
   View.OnClickListener chartClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         listener.selectTabIndex(MainActivity.TAB_CHART);
      }
   };
   View.OnClickListener planningClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         showFragment(PlanningListFragment.newInstance());
      }
   };
   View.OnClickListener htmlClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         FeedItem item = RadioTelveniaApplication.getRadioResult().getDashboardItem((Integer)view.getTag());
         showFragment(WebFragment.newInstanceWithTitle(item.url, item.title));
      }
   };
   View.OnClickListener frequenciesClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         showFragment(FrequenciesFragment.newInstance());
      }
   };
   View.OnClickListener channelsClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Opens the radio tab's channel picker, anchored at the clicked button. If that
         // PlayFragment is absent nothing happens, and the view tag is never read.
         PlayFragment playFragment = (PlayFragment)listener.getFragmentAt(MainActivity.TAB_RADIO);
         if (playFragment != null) {
            playFragment.showChannelPicker(view);
         }

      }
   };
   private Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
         try {
            // The cache is cleared before parsing, so a JSONException from parsePlannings leaves
            // it empty and skips starting the refresh loop.
            PlanningListFragment.cachedPlannings.clear();
            PlanningListFragment.cachedPlannings.putAll(PlanningItem.parsePlannings(response));
            startLiveRefresh();
         } catch (JSONException | IllegalStateException e) {
            Log.e(TAG, e.toString());
         }

      }
   };
   private Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
         try {
            // getString needs the fragment to be attached. When it isn't, the resulting exception
            // is logged in place of the connection error.
            Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
         } catch (NullPointerException | IllegalStateException e) {
            Log.e(TAG, e.toString());
         }

      }
   };
   AppCompatImageView imageView;
   AppCompatTextView titleView;
   AppCompatTextView dateRangeView;
   AppCompatTextView onAirView;
   /**
    * Last now-playing values, kept apart from the views; the second pass of updateNowPlaying fills
    * them, and so does bitmapTarget.
    */
   Bitmap currentBitmap;
   String currentTitle;
   String currentDateRange;
   /**
    * Held in a field because Picasso keeps only a weak reference to targets. A loaded bitmap
    * replaces currentBitmap, while a failure or placeholder leaves the previous value.
    */
   Target bitmapTarget = new Target() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
         currentBitmap = bitmap;
      }

      @Override
      public void onPrepareLoad(Drawable drawable) {
      }

      @Override
      public void onBitmapFailed(Drawable drawable) {
      }
   };
   /**
    * 1 selects the single on-air line and 2 selects the separate title and time-range views; any
    * other value updates only the image.
    */
   Integer displayMode;

   private void onDemandClick(View view) {
      this.showFragment(OnDemandFragment.newInstance());
   }

   public static DashboardFragment3 newInstance() {
      return new DashboardFragment3();
   }

   /**
    * Switches to the radio tab first, then starts the channel 300 ms later on the main thread. The
    * position indexes the first feed group's items, and an out-of-range position is only logged.
    * Without a radio PlayFragment the click does nothing at all, not even the tab switch.
    */
   private void playItemAt(final Integer position) {
      final PlayFragment playFragment = (PlayFragment)this.listener.getFragmentAt(MainActivity.TAB_RADIO);
      if (playFragment != null) {
         this.listener.selectTabIndex(MainActivity.TAB_RADIO);
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  ArrayList<FeedItem> items = RadioTelveniaApplication.getRadioResult().getFeedGroups().get(0).getItems();
                  playFragment.startChannel(items.get(position));
               } catch (IndexOutOfBoundsException e) {
                  Log.e(TAG, e.toString());
               }

            }
         }, 300L);
      }

   }

   // Refreshes the now-playing info every 10 seconds while the dashboard tab is shown.
   private void startLiveRefresh() {
      Runnable refreshTask = new Runnable() {
         @Override
         public void run() {
            if (refreshLock.tryLock()) {
               try {

                  // Each pass posts one update to the main looper, then sleeps 10 seconds on this
                  // thread. The posted task skips the update unless a host is attached and its
                  // current tab is the menu tab. An interrupted sleep is logged and the loop goes
                  // on.
                  while(true) {
                     Handler handler = new Handler(Looper.getMainLooper());
                     handler.post(new Runnable() {

                        @Override
                        public void run() {
                           if (listener != null && listener.getCurrentTab() == MainActivity.TAB_MENU) {
                              updateNowPlaying();
                           }

                        }
                     });

                     try {
                        Thread.sleep(10000L);
                     } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                     }

                  }
               } finally {
                  refreshLock.unlock();
               }
            }
         }
      };
      new Thread(refreshTask).start();
   }

   @SuppressLint("SetTextI18n")
   private void updateNowPlaying() {
      PlanningItem program = this.findCurrentProgram();

      // With no current program, program.imageUrl throws NullPointerException. An empty image URL
      // makes Picasso throw IllegalArgumentException. Both land in the catch, which shows the
      // placeholder plus either the plain on-air label (mode 1) or the app name and subtitle (mode
      // 2).
      try {
         Picasso.with(this.getContext()).load(program.imageUrl).placeholder(AppUtils.getPlaceholder()).into(this.imageView);
         if (this.displayMode == 1) {
            // In mode 1 the label reads as the on-air prefix, a colon, then the upper-cased title.
            String onAirText = this.getString(R.string.dashboard_on_air_now) + ": " + program.title.toUpperCase();
            // The label is rewritten only when its text differs, so a refresh with an unchanged
            // program leaves the view alone.
            if (!this.onAirView.getText().toString().equals(onAirText)) {
               this.onAirView.setText(onAirText);
            }
         } else if (this.displayMode == 2) {
            this.titleView.setText(program.title);
            this.dateRangeView.setText(this.getString(R.string.dashboard_date_range, program.startTime, program.endTime));
         }
      } catch (NullPointerException | IllegalArgumentException e) {
         Log.e(TAG, e.toString());
         this.imageView.setImageBitmap(placeholderBitmap);
         if (this.displayMode == 1) {
            this.onAirView.setText(this.getString(R.string.dashboard_on_air_now));
         } else if (this.displayMode == 2) {
            this.titleView.setText(RadioTelveniaApplication.getRadioResult().getAppName());
            this.dateRangeView.setText(RadioTelveniaApplication.getRadioResult().getSubtitle());
         }
      }

      // A second pass repeats the lookup into the cached fields instead of the views, with the
      // same fallbacks. The bitmap arrives later through bitmapTarget.
      try {
         Picasso.with(this.getContext()).load(program.imageUrl).placeholder(AppUtils.getPlaceholder()).into(this.bitmapTarget);
         if (this.displayMode == 1) {
            this.currentTitle = this.getString(R.string.dashboard_on_air_now) + ": " + program.title.toUpperCase();
         } else if (this.displayMode == 2) {
            this.currentTitle = program.title;
            this.currentDateRange = this.getString(R.string.dashboard_date_range, program.startTime, program.endTime);
         }
      } catch (NullPointerException | IllegalArgumentException e) {
         Log.e(TAG, e.toString());
         this.currentBitmap = placeholderBitmap;
         if (this.displayMode == 1) {
            this.currentTitle = this.getString(R.string.dashboard_on_air_now);
         } else if (this.displayMode == 2) {
            this.currentTitle = RadioTelveniaApplication.getRadioResult().getAppName();
            this.currentDateRange = RadioTelveniaApplication.getRadioResult().getSubtitle();
         }
      }

   }

   private void addOnDemandButton(LayoutInflater inflater) {
      // Added only when the radio result has a podcast item.
      if (RadioTelveniaApplication.getRadioResult().getPodcastItem() != null) {
         FlexboxLayout flexbox = this.rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);
         View buttonView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout, flexbox, false);
         FrameLayout button = buttonView.findViewById(R.id.dashboard_kisskiss_button_layout);
         AppCompatImageView icon = buttonView.findViewById(R.id.button_icon);
         TextView label = buttonView.findViewById(R.id.button_textview);
         icon.setVisibility(View.GONE);
         button.setOnClickListener((clicked) -> {
            this.onDemandClick(clicked);
         });
         button.setOnFocusChangeListener(this.focusListener);
         label.setText("ON DEMAND");
         label.setTextColor(MainActivity.buttonTextColor);
         // With four or more buttons it goes into slot 3; otherwise it goes just before the last
         // button. For example, with 2 buttons it lands at index 1, and with none the index -1
         // appends it.
         flexbox.addView(buttonView, flexbox.getChildCount() >= 4 ? 3 : flexbox.getChildCount() - 1);
      }
   }

   // Returns the program whose HH:mm range (Rome time) contains the current time.
   private PlanningItem findCurrentProgram() {
      // An empty cache returns null at once, which updateNowPlaying turns into its fallback
      // display.
      if (!PlanningListFragment.cachedPlannings.isEmpty()) {
         List<PlanningItem> programs = PlanningListFragment.cachedPlannings.get(PlayFragment.getCurrentDayCode());
         DateFormat format = new SimpleDateFormat("HH:mm", Locale.ITALY);
         format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
         // Times compare as zero-padded HH:mm strings, so text order matches clock order. For
         // example, at "14:05" a 13:00–15:00 slot passes both checks.
         String currentTime = format.format(new Date());
         Iterator<PlanningItem> iterator = programs.iterator();

         // The inner loop skips slots that start later than now. A slot that has already ended
         // makes the outer loop continue. Both ends are inclusive, the first match in list order
         // wins, and running out of slots returns null.
         while(true) {
            PlanningItem program;
            String startTime;
            String endTime;
            do {
               if (!iterator.hasNext()) {
                  return null;
               }

               program = iterator.next();
               startTime = program.startTime;
               endTime = program.endTime;
            } while(currentTime.compareTo(startTime) < 0);

            if (currentTime.compareTo(endTime) <= 0) {
               return program;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Several types share a listener: both live types play, Feed and News open a news category, and
    * channels and ondemand open the channel picker. Unknown types return null, which addButtons
    * turns into a hidden button.
    */
   private View.OnClickListener listenerFor(String type) {
      Log.d(TAG, "getListener " + type + " ");
      switch(type) {
      case "AudioLive":
         return this.playClickListener;
      case "JsonFeed":
         return this.jsonFeedClickListener;
      case "Frequencies":
         return this.frequenciesClickListener;
      case "VideoLive":
         return this.playClickListener;
      case "VideoPodcast":
         return this.videoPodcastClickListener;
      case "Feed":
         return this.feedClickListener;
      case "Html":
         return this.htmlClickListener;
      case "Menu":
         return this.menuClickListener;
      case "News":
         return this.feedClickListener;
      case "Chart":
         return this.chartClickListener;
      case "Podcast":
         return this.podcastClickListener;
      case "channels":
         return this.channelsClickListener;
      case "Planning":
         return this.planningClickListener;
      case "ondemand":
         return this.channelsClickListener;
      default:
         return null;
      }
   }

   private void showFragment(final Fragment fragment) {
      // The replacement runs 150 ms later on the main thread, in the parent fragment's child
      // manager. Both the tag and the back-stack entry use the new fragment's class name, so back
      // returns to the previous screen. With no parent nothing is shown, and a commit rejected
      // with IllegalStateException is only logged.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
         @Override
         public void run() {
            if (getParentFragment() != null) {
               try {
                  getParentFragment().getChildFragmentManager().beginTransaction()
                        .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
               } catch (IllegalStateException e) {
                  Log.e(TAG, e.toString());
               }

            }
         }
      }, 150L);
   }

   private void addButtons(LayoutInflater inflater, ViewFilter filter) {
      FlexboxLayout flexbox = this.rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);
      ArrayList<FeedItem> items = new ArrayList<>(RadioTelveniaApplication.getRadioResult().getFeedGroups().get(0).getItems());
      // In TV mode a "channels" entry is inserted at index 0 of this copy of the item list, so the
      // shared list keeps its indexes and each call adds only its own entry.
      if (MainActivity.isTvMode()) {
         items.add(0, FeedItem.FeedItemBuilder.create("channels").withType("channels").withTitle(this.getString(R.string.play_channels)).build());
      }

      for(int index = 0; index < items.size(); ++index) {
         FeedItem item = items.get(index);
         // CHANNELS keeps only live items, VIEWS drops live and Podcast items, and ALL keeps
         // everything.
         if (filter == ViewFilter.CHANNELS) {
            if (!item.type.equals("AudioLive") && !item.type.equals("VideoLive")) {
               continue;
            }
         } else if (filter == ViewFilter.VIEWS && (item.type.equals("AudioLive") || item.type.equals("VideoLive") || item.type.equals("Podcast"))) {
            continue;
         }

         View buttonView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout, flexbox, false);
         FrameLayout button = buttonView.findViewById(R.id.dashboard_kisskiss_button_layout);
         AppCompatImageView icon = buttonView.findViewById(R.id.button_icon);
         AppCompatImageView arrow = buttonView.findViewById(R.id.button_arrow);
         TextView label = buttonView.findViewById(R.id.button_textview);
         icon.setVisibility(View.GONE);
         Log.d(TAG, "getListener i " + index + " ");
         View.OnClickListener clickListener = this.listenerFor(item.type);
         // Every kept item still gets a button, even without a listener; in that case it stays in
         // the flexbox but is hidden.
         if (clickListener != null) {
            // On TV the extra channels entry sits at index 0, so tags are shifted back by one to the
            // item's index in the shared list.
            Integer position = MainActivity.isTvMode() ? index - 1 : index;
            button.setTag(position);
            button.setOnClickListener(clickListener);
            button.setOnFocusChangeListener(this.focusListener);
         } else {
            button.setVisibility(View.GONE);
         }

         // The title must be non-null, or toUpperCase throws before the button is added.
         label.setText(item.title.toUpperCase());
         label.setTextColor(MainActivity.buttonTextColor);
         flexbox.addView(buttonView);
      }

      // The on-demand button is inserted after the loop, so its slot is computed from the finished
      // button count.
      this.addOnDemandButton(inflater);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // A host that doesn't implement the interface fails fast here, before any listener call can
      // run.
      if (context instanceof RadioXdevelInterface) {
         this.listener = (RadioXdevelInterface)context;
      } else {
         throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (this.getArguments() != null) {
         this.mParam1 = this.getArguments().getString("param1");
         this.mParam2 = this.getArguments().getString("param2");
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);
      // Only VIEWS buttons are built here, so live and Podcast items get no dashboard button.
      this.addButtons(inflater, ViewFilter.VIEWS);
      return this.rootView;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Clearing the host makes the refresh loop's null check skip updates after detach.
      this.listener = null;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
      RadioTelveniaApplication.logEvent("DASHBOARD_display");
      Log.d(TAG, "onResume");
      // The activity title is set only while the menu tab is current. The listener is non-null
      // here because onResume runs between onAttach and onDetach.
      if (this.listener.getCurrentTab() == MainActivity.TAB_MENU) {
         ((AppCompatTextView)this.getActivity().findViewById(R.id.main_textview_title)).setText(RadioTelveniaApplication.getRadioResult().getAppName());
      }
   }

   private enum ViewFilter {
      ALL,
      CHANNELS,
      VIEWS
   }
}
