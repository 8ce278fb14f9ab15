/*
 * Builds the user area, choosing what to show from the app mode and the radio's feature flags.
 * onCreateView loads the tab labels and the tab bar, then calls showContent. showContent places a
 * settings, favourites or contacts screen into the user_fragment_anchor_point container through
 * the activity's fragment manager. Only when contacts and favourites are both enabled does it
 * build tabs, whose listener swaps between the contact and favourite screens and restyles the
 * selected and unselected tab. selectTab lets callers switch tabs from outside once the view
 * exists.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

public class UserFragment extends Fragment {
    public static final String TAG = UserFragment.class.getSimpleName();
    private String argument1;
    private String argument2;
    private RadioXdevelInterface listener;
    private View rootView;
    private TabLayout tabLayout;
    private String[] tabNames;

    public UserFragment() {
        // Required empty public constructor
    }

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    /**
     * Branches are checked in order: TV mode wins over favourites-only mode, which wins over the
     * feature flags. Every branch except the tabbed one hides the tab bar.
     */
    private void showContent() {
        if (MainActivity.isTvMode()) {
            tabLayout.setVisibility(View.GONE);
            SettingsFragment fragment = SettingsFragment.newInstance();
            // commitAllowingStateLoss lets the replacement go through even after the activity has
            // saved its state, at the cost of that change not being kept in the saved state.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.user_fragment_anchor_point, fragment, SettingsFragment.TAG)
                    .commitAllowingStateLoss();
        } else if (MainActivity.isFavoritesOnlyMode()) {
            tabLayout.setVisibility(View.GONE);
            FavoriteFragment fragment = FavoriteFragment.newInstance();
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.user_fragment_anchor_point, fragment, FavoriteFragment.TAG)
                    .commitAllowingStateLoss();
        } else if (RadioTelveniaApplication.getRadioResult().isContactsEnabled() && RadioTelveniaApplication.getRadioResult().isFavoritesEnabled()) {
            // Creates one tab per label in the string array, each tagged with its index and drawn
            // with a custom card view.
            for (int i = 0; i < tabNames.length; i++) {
                TabLayout.Tab tab = tabLayout.newTab().setTag(i);
                tab.setCustomView(R.layout.user_fragment_tab_view);
                TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                textView.setText(tabNames[i]);
                tabLayout.addTab(tab);

                // The first tab added is selected while no listener is registered yet, so its
                // highlighted look, and the contact screen below, are applied by hand. Positions
                // past 1 keep the layout's default colours.
                if (tab.getPosition() == 0) {
                    CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(MainActivity.highlightColor);
                    textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.selectedIconColor);
                } else if (tab.getPosition() == 1) {
                    CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                    textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.dividerColor);
                }
            }

            // Matches tab 0, which the tab bar has already selected.
            Fragment fragment = ContactFragment.newInstance();
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.user_fragment_anchor_point, fragment, ContactFragment.TAG)
                    .commitAllowingStateLoss();

            tabLayout.setSelectedTabIndicatorColor(MainActivity.highlightColor);

            // Registered only after the tabs exist, so the automatic selection of tab 0 does not
            // trigger a second replacement.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Log.d(TAG, "Tab onTabSelected");
                    CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(MainActivity.highlightColor);
                    TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.selectedIconColor);
                    Fragment fragment;
                    // Position 0 shows contacts and position 1 shows favourites; any later tab
                    // only changes colour. This path uses a plain commit.
                    if (tab.getPosition() == 0) {
                        fragment = ContactFragment.newInstance();
                        requireActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.user_fragment_anchor_point, fragment, ContactFragment.TAG)
                                .commit();

                    } else if (tab.getPosition() == 1) {
                        fragment = FavoriteFragment.newInstance();
                        requireActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.user_fragment_anchor_point, fragment, FavoriteFragment.TAG)
                                .commit();

                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Restores the colours that unselected tabs got when they were built, so only
                    // one card stays highlighted.
                    Log.d(TAG, "Tab onTabUnselected");
                    CardView cardView = tab.getCustomView().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                    TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.dividerColor);
                }
            });
        } else {
            // When the two flags are not both on, contacts are shown alone without tabs.
            tabLayout.setVisibility(View.GONE);
            ContactFragment fragment = ContactFragment.newInstance();
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.user_fragment_anchor_point, fragment, ContactFragment.TAG)
                    .commitAllowingStateLoss();
        }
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
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        // Both must be set before showContent, which reads them.
        tabNames = getResources().getStringArray(R.array.user_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.user_tab_layout);
        showContent();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Must run after onCreateView has set tabLayout. Picking a different existing tab fires
     * onTabSelected and swaps the content. In TV, favourites-only or contacts-only mode the bar
     * has no tabs, so selectTab(0) does nothing.
     */
    public void selectTab(int index) {
        if (index < tabLayout.getTabCount()) {
            tabLayout.getTabAt(index).select();
        }
    }
}
