/*
 * Hosts the chart screens inside its own child fragment stack. On the first view creation it
 * places a PodcastCategoryListFragment into the chart_wrapper_anchor container of its layout. It
 * records that step on the child back stack under MenuFragment's tag, so chart screens pushed into
 * the same container later can be popped back to it.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.globusnetworkitalia.R;

import interfaces.RadioXdevelInterface;

public class ChartWrapperFragment extends Fragment {
    public static final String TAG = ChartWrapperFragment.class.getSimpleName();
    private String argument1;
    private String argument2;
    private RadioXdevelInterface listener;
    View rootView;

    public ChartWrapperFragment() {
        // Required empty public constructor
    }

    public static ChartWrapperFragment newInstance() {
        return new ChartWrapperFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement RadioXdevelInterface throws at once.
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
            // newInstance sets no arguments, so both fields stay null unless a caller supplies a
            // bundle.
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chart_fragment_wrapper, container, false);
        // Only while the anchor is empty: a recreated view keeps the child stack it had.
        if (getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) == null) {
            // The child manager ties the nested screens to this fragment's lifecycle rather than
            // the activity's.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.chart_wrapper_anchor, PodcastCategoryListFragment.newInstance(), PodcastCategoryListFragment.TAG)
                    .addToBackStack(MenuFragment.TAG)
                    .commit();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
