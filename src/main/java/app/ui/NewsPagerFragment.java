/*
 * Shows a list of news items as swipeable pages, one NewsDetailFragment per item. newInstance
 * stores the items, the start page, a section position, a section title and a section type, and
 * onCreate reads them back. onCreateView attaches the inner NewsPagerAdapter, which creates each
 * page on demand through the child fragment manager, then moves the pager to the start page. A
 * page-change listener keeps currentPage in step with the page shown, and the adapter records
 * which page fragment is in front.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.globusnetworkitalia.R;

import java.util.ArrayList;

import interfaces.RadioXdevelInterface;
import model.NewsItem;

public class NewsPagerFragment extends Fragment {

    public static final String TAG =
            NewsPagerFragment.class.getSimpleName();

    /**
     * Replaced in onCreate by the list from the arguments. The adapter keeps this same list
     * reference, so getCount and getItem read it directly.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();

    /**
     * Starts as the requested start page and afterwards follows each page selection through
     * setCurrentPage.
     */
    private int currentPage;
    private int sectionPosition;

    private String sectionTitle;
    private String sectionType;

    NewsPagerAdapter pagerAdapter;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";

    View rootView;
    ViewPager viewPager;

    private RadioXdevelInterface callbacks;

    public NewsPagerFragment() {
        // Required empty public constructor
    }

    /**
     * The pager opens at startPage; sectionTitle and sectionType are handed to each page, and
     * sectionPosition is kept.
     */
    public static NewsPagerFragment newInstance(ArrayList<NewsItem> newsItems,
                                                int startPage,
                                                int sectionPosition,
                                                String sectionTitle,
                                                String sectionType) {
        NewsPagerFragment fragment = new NewsPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, newsItems);
        args.putInt(ARG_PARAM2, startPage);
        args.putInt(ARG_PARAM3, sectionPosition);
        args.putString(ARG_PARAM4, sectionTitle);
        args.putString(ARG_PARAM5, sectionType);
        fragment.setArguments(args);
        return fragment;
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
            newsItems = (ArrayList<NewsItem>) getArguments().getSerializable(ARG_PARAM1);
            currentPage = getArguments().getInt(ARG_PARAM2);
            sectionPosition = getArguments().getInt(ARG_PARAM3);
            sectionTitle = getArguments().getString(ARG_PARAM4);
            sectionType = getArguments().getString(ARG_PARAM5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_news_view_pager, container, false);

        // Using the child fragment manager makes the page fragments children of this fragment, so
        // they are saved, restored and removed together with it.
        pagerAdapter = new NewsPagerAdapter(getChildFragmentManager(), newsItems);

        viewPager = rootView.findViewById(R.id.news_details_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position,
                                                   float positionOffset,
                                                   int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            setCurrentPage(position);
                        }
                    }
        );

        // Called after setAdapter, because ViewPager needs the adapter's page count to move to a
        // page.
        viewPager.setCurrentItem(currentPage);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    public void setCurrentPage(int index) {
        currentPage = index;
    }

    /**
     * FragmentStatePagerAdapter keeps only the pages near the current one as live fragments and
     * saves the state of the others. getItem builds each page from the item at its position.
     */
    class NewsPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<NewsItem> items;

        public NewsPagerAdapter(FragmentManager fm,
                                ArrayList<NewsItem> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returning POSITION_NONE makes the pager treat every existing page as removed when
         * notifyDataSetChanged is called, so all pages are rebuilt from items instead of being
         * reused.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title is the item's own title.
            return items.get(position).title;
        }

        /**
         * ViewPager calls this with the fragment of the page now in front, and storing it lets
         * getCurrentFragment return that page. The reference check skips reassigning the same
         * fragment on repeated calls.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        /**
         * sectionTitle becomes the detail page's category and sectionType its type, so an "event"
         * section shows event dates. sectionType must not be null, because the detail page calls
         * equals on it.
         */
        @Override
        public Fragment getItem(int position) {
            return NewsDetailFragment.newInstance(
                    items.get(position),
                    sectionTitle,
                    sectionType);
        }

        /**
         * Get the current fragment
         *
         * @return current fragment
         */
        Fragment getCurrentFragment() {
            return currentFragment;
        }

        private Fragment currentFragment;
    }
}
