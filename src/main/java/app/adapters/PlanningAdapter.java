/*
 * Shows one day's schedule as a list of rows, each with a title, a start hour, up to three images
 * loaded through Picasso and an on-air badge. Rows are bound from sourceItems. Tapping a row opens
 * PlanningDetailsFragment inside a wrapper fragment's child fragment manager, and the wrapper
 * depends on the layout version. updateItems swaps in a new list and date on the main thread and
 * then refreshes every row. The badge depends on selectedItem, which the holders fill on first use
 * and then share, and on selectedDate.
 */
package app.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;

import app.ui.DashboardFragment2;
import app.ui.MenuWrapperFragment;
import app.ui.PlanningDetailsFragment;
import app.ui.PlanningWrapperFragment;
import app.ui.PlayFragment;
import app.extras.AppUtils;
import model.PlanningItem;

public class PlanningAdapter extends RecyclerView.Adapter<PlanningAdapter.PlanningViewHolder>
{
    private ArrayList<PlanningItem> items = new ArrayList<>();
    private ArrayList<PlanningItem> sourceItems;
    /**
     * Filled on the first bind that finds it null and kept from then on, even across updateItems.
     * The on-air check compares it by reference, so the badge marks only the very same object, not
     * an equal copy.
     */
    private PlanningItem selectedItem;
    /**
     * Day code for the shown list. The badge appears only while it equals
     * PlayFragment.getCurrentDayCode(), and it is handed to the details fragment on click.
     */
    private String selectedDate;

    /**
     * May be null; taps then do nothing.
     */
    private final RadioXdevelInterface host;


    public PlanningAdapter(ArrayList<PlanningItem> items, RadioXdevelInterface host, String selectedDate)
    {
        // The count and the bound rows come from this list itself, by reference, so changes the
        // caller makes to it show after the next notify; updateItems hands over another list.
        sourceItems = items;
        this.host = host;
        // items is a separate copy; updateItems refills it, but neither the count nor the bind
        // reads it.
        this.items.addAll(items);
        this.selectedDate = selectedDate;
    }

    @Override
    public int getItemCount()
    {
        return sourceItems.size();
    }

    @Override
    public void onBindViewHolder(final PlanningViewHolder holder, int position)
    {
        // The listener is set again on every bind and replaces the one left on a recycled view. It
        // reads holder.item when the tap happens, so it always opens the row as last bound, not
        // the position given here.
        holder.bind(sourceItems.get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (host != null)
                {
                    FragmentTransaction transaction = null;

                    int container = 0;

                    // Layout 6 builds show details in the planning tab's wrapper; other builds use
                    // the menu tab's wrapper. Each cast relies on the host returning that wrapper
                    // type for the tab.
                    if (MainActivity.isLayout6Version())
                    {
                        PlanningWrapperFragment wrapper = (PlanningWrapperFragment) host.getFragmentAt(MainActivity.TAB_PLANNING);
                        transaction = wrapper.getChildFragmentManager().beginTransaction();
                        container = R.id.planning_wrapper_anchor;
                    }
                    else
                    {
                        MenuWrapperFragment wrapper = (MenuWrapperFragment) host.getFragmentAt(MainActivity.TAB_MENU);
                        transaction = wrapper.getChildFragmentManager().beginTransaction();
                        container = R.id.menu_wrapper_anchor;
                    }

                    PlanningDetailsFragment fragment = PlanningDetailsFragment.newInstance(holder.item, selectedDate);

                    // Replacing the wrapper's anchor and adding the step to the back stack lets
                    // Back return to the list.
                    transaction.replace(container, fragment, PlanningDetailsFragment.TAG).
                                                                                                        addToBackStack(PlanningDetailsFragment.TAG).commit();
                }
            }
        });
    }

    @Override
    public PlanningViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // TV mode inflates its own layout, and it must carry the same view ids the holder looks
        // up.
        int layout = MainActivity.isTvMode()? R.layout.fragment_planning_item_tv : R.layout.fragment_planning_item;

        View view = LayoutInflater.from(parent.getContext()).
                inflate(layout, parent, false);
        return new PlanningViewHolder(view);
    }

    public void updateItems(final ArrayList<PlanningItem> newItems, final String date)
    {
        // Posted to the main looper so it may be called from a worker thread; the hand-over, the
        // refill and notifyDataSetChanged then run together on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The new list is kept by reference and becomes what getItemCount and
                // onBindViewHolder read.
                sourceItems = newItems;
                items.clear();
                items.addAll(newItems);

                selectedDate = date;
                // A full refresh with no per-item diff, so every visible row is rebound.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Inner (non-static), so bind reads and sets the adapter's selectedItem and selectedDate.
     */
    public class PlanningViewHolder extends RecyclerView.ViewHolder
    {
        final View itemView;
        final CardView onAirCard;
        final AppCompatTextView titleView;
        final AppCompatTextView startHourView;
        final AppCompatImageView thumbnail;
        final AppCompatImageView thumbnail2;
        final AppCompatImageView thumbnail3;

        PlanningItem item;

        PlanningViewHolder(View view)
        {
            super(view);
            itemView = view;

            onAirCard = view.findViewById(R.id.planning_onair_cardview);
            thumbnail = view.findViewById(R.id.planning_thumbnail_imageview);
            thumbnail2 = view.findViewById(R.id.planning_thumbnail_imageview_2);
            thumbnail3 = view.findViewById(R.id.planning_thumbnail_imageview_3);
            titleView = view.findViewById(R.id.planning_title_textview);
            startHourView = view.findViewById(R.id.planning_item_hour_start_textview);

            // Colours are set once per holder at creation, not on each bind.
            titleView.setTextColor(MainActivity.dividerColor);
            startHourView.setTextColor(MainActivity.dividerColor);
        }

        void bind(PlanningItem item)
        {
            String imgUrl = null;
            String imgUrl2 = null;
            String imgUrl3 = null;

            this.item = item;

            if (selectedItem == null)
            {
                selectedItem = DashboardFragment2.getCurrentSchedule();
            }

            // All three checks must hold. Example: selectedItem is the current schedule object,
            // this row holds that same object, and selectedDate equals today's code, so the badge
            // is VISIBLE; any other day's list hides it.
            if (selectedItem != null && this.item == selectedItem && PlayFragment.getCurrentDayCode().equals(selectedDate))
            {
                onAirCard.setVisibility(View.VISIBLE);
            }
            else
            {
                onAirCard.setVisibility(View.GONE);
            }

                // Main image: imageUrl, then imgThumb; an empty string counts as missing.
                imgUrl = item.imageUrl != null && !item.imageUrl.equals("") ?
                         item.imageUrl : item.imgThumb != null && !item.imgThumb.equals("") ?
                                  item.imgThumb : null;

                // Unlike the main image, the second image also treats the literal text "null" as
                // missing. Example: imgMediumHQ "null" and imgThumbHq "b.jpg" gives "b.jpg".
                imgUrl2 = item.imgMediumHQ != null && !item.imgMediumHQ.equals("") && !item.imgMediumHQ.equals("null") ?
                          item.imgMediumHQ : item.imgThumbHq != null && !item.imgThumbHq.equals("") && !item.imgThumbHq.equals("null") ?
                                   item.imgThumbHq : null;

                // Same order for the third image: imgMedium3, then imgThumb3, with empty or "null"
                // text skipped.
                imgUrl3 = item.imgMedium3 != null && !item.imgMedium3.equals("") && !item.imgMedium3.equals("null") ?
                          item.imgMedium3 : item.imgThumb3 != null && !item.imgThumb3.equals("") && !item.imgThumb3.equals("null") ?
                          item.imgThumb3 : null;

            // The main thumbnail always stays visible and shows the launcher icon when there is no
            // URL, while the other two are hidden instead.
            if (imgUrl != null)
            {
                Picasso.with(itemView.getContext()).
                        load(imgUrl).
                        transform(AppUtils.getImageTransformation()).
                        placeholder(R.drawable.grey_background).
                        error(R.mipmap.ic_launcher).
                        into(thumbnail);
            }
            else
            {
                thumbnail.setImageResource(R.mipmap.ic_launcher);
            }

            // The view is shown or hidden on every bind, so a recycled holder never keeps the
            // visibility of its previous row.
            if (imgUrl2 != null)
            {
                thumbnail2.setVisibility(View.VISIBLE);

                Picasso.with(itemView.getContext()).
                        load(imgUrl2).
                        transform(AppUtils.getImageTransformation()).
                        placeholder(R.drawable.grey_background).
                        error(R.mipmap.ic_launcher).
                        into(thumbnail2);
            }
            else
            {
                thumbnail2.setVisibility(View.GONE);
            }

            if (imgUrl3 != null)
            {
                thumbnail3.setVisibility(View.VISIBLE);

                Picasso.with(itemView.getContext()).
                        load(imgUrl3).
                        transform(AppUtils.getImageTransformation()).
                        placeholder(R.drawable.grey_background).
                        error(R.mipmap.ic_launcher).
                        into(thumbnail3);
            }
            else
            {
                thumbnail3.setVisibility(View.GONE);
            }

            titleView.setText(this.item.title);

            // A non-empty label is shown as given; otherwise the hour is cut from startTime.
            if (this.item.startTimeLabel != null && !this.item.startTimeLabel.equals(""))
            {
                startHourView.setText(this.item.startTimeLabel);
            }
            else
            {
                try
                {
                    // Keeps the first five characters: "08:30:00" becomes "08:30". A string
                    // shorter than five throws, and the catch then shows it whole, so "8:30" stays
                    // "8:30".
                    startHourView.setText(this.item.startTime.substring(0, 5));
                }
                catch (StringIndexOutOfBoundsException e)
                {
                    startHourView.setText(this.item.startTime);
                }
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + item.title + "'";
        }
    }
}
