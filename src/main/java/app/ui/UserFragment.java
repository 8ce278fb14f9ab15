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

import app.interfaces.RadioInterface;

public class UserFragment extends Fragment {
    public static final String TAG = UserFragment.class.getSimpleName();
    private String argument1;
    private String argument2;
    private RadioInterface listener;
    private View rootView;
    private TabLayout tabLayout;
    private String[] tabNames;

    public UserFragment() {
        // Required empty public constructor
    }

    public static UserFragment newInstance() {
        UserFragment fragment = new UserFragment();
        return fragment;
    }

    private void showContent() {
        if (MainActivity.isTvMode()) {
            tabLayout.setVisibility(View.GONE);
            SettingsFragment fragment = SettingsFragment.newInstance();
            requireActivity().getSupportFragmentManager()
                    .l()
                    .p(R.id.user_fragment_anchor_point, fragment, SettingsFragment.TAG)
                    .j();
        } else if (MainActivity.isFavoritesOnlyMode()) {
            tabLayout.setVisibility(View.GONE);
            FavoriteFragment fragment = FavoriteFragment.newInstance();
            requireActivity().getSupportFragmentManager()
                    .l()
                    .p(R.id.user_fragment_anchor_point, fragment, FavoriteFragment.TAG)
                    .j();
        } else if (RadioTelveniaApplication.getRadioResult().b() && RadioTelveniaApplication.getRadioResult().Q()) {
            for (int i = 0; i < tabNames.length; i++) {
                TabLayout.Tab tab = tabLayout.w().p(i);
                tab.k(R.layout.user_fragment_tab_view);
                TextView textView = tab.c().findViewById(R.id.tab_view_textview);
                textView.setText(tabNames[i]);
                tabLayout.c(tab);

                if (tab.e() == 0) {
                    CardView cardView = tab.c().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(MainActivity.highlightColor);
                    textView = tab.c().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.selectedIconColor);
                } else if (tab.e() == 1) {
                    CardView cardView = tab.c().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(ContextCompat.c(getContext(), R.color.nocolor));
                    textView = tab.c().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.dividerColor);
                }
            }

            Fragment fragment = ContactFragment.newInstance();
            requireActivity().getSupportFragmentManager()
                    .l()
                    .p(R.id.user_fragment_anchor_point, fragment, ContactFragment.TAG)
                    .j();

            tabLayout.setSelectedTabIndicatorColor(MainActivity.highlightColor);

            tabLayout.b(new TabLayout.c_2() {
                @Override
                public void a(TabLayout.Tab tab) {

                }

                @Override
                public void b(TabLayout.Tab tab) {
                    Log.d(TAG, "Tab onTabSelected");
                    CardView cardView = tab.c().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(MainActivity.highlightColor);
                    TextView textView = tab.c().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.selectedIconColor);
                    Fragment fragment;
                    if (tab.e() == 0) {
                        fragment = ContactFragment.newInstance();
                        requireActivity().getSupportFragmentManager().l()
                                .p(R.id.user_fragment_anchor_point, fragment, ContactFragment.TAG)
                                .i();

                    } else if (tab.e() == 1) {
                        fragment = FavoriteFragment.newInstance();
                        requireActivity().getSupportFragmentManager().l()
                                .p(R.id.user_fragment_anchor_point, fragment, FavoriteFragment.TAG)
                                .i();

                    }
                }

                @Override
                public void c(TabLayout.Tab tab) {
                    Log.d(TAG, "Tab onTabUnselected");
                    CardView cardView = tab.c().findViewById(R.id.user_tab_view_cardview);
                    cardView.setCardBackgroundColor(ContextCompat.c(getContext(), R.color.nocolor));
                    TextView textView = tab.c().findViewById(R.id.tab_view_textview);
                    textView.setTextColor(MainActivity.dividerColor);
                }
            });
        } else {
            tabLayout.setVisibility(View.GONE);
            ContactFragment fragment = ContactFragment.newInstance();
            requireActivity().getSupportFragmentManager()
                    .l()
                    .p(R.id.user_fragment_anchor_point, fragment, ContactFragment.TAG)
                    .j();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RadioInterface) {
            listener = (RadioInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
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
        TextView title = requireActivity().findViewById(R.id.main_textview_title);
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

    public void selectTab(int index) {
        if (index < tabLayout.getTabCount()) {
            tabLayout.v(index).i();
        }
    }
}
