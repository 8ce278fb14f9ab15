/*
 * Hosts the planning screens inside a child fragment manager. On the first view it puts a
 * PlanningListFragment into planning_wrapper_anchor and records that on the child back stack under
 * the list's tag. What the list opens can then stack in the same container.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.globusnetworkitalia.R;

import interfaces.RadioXdevelInterface;

public class PlanningWrapperFragment extends Fragment {

    public static final String TAG = PlanningWrapperFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String argument1;
    private String argument2;

    View rootView;


    public static PlanningWrapperFragment newInstance() {
        return new PlanningWrapperFragment();
    }


    private RadioXdevelInterface activityCallback;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlanningWrapperFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements RadioXdevelInterface.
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
                inflater.inflate(R.layout.planning_fragment_wrapper,container,false);

        FragmentManager fm = getChildFragmentManager();
        // A recreated view keeps the list (and what was opened over it) that fm already holds.
        if (fm.findFragmentById(R.id.planning_wrapper_anchor) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            PlanningListFragment planningList = PlanningListFragment.newInstance();
            // Replaces whatever sits in the anchor and records the step under
            // PlanningListFragment.TAG, so the child manager can find and pop it by that name.
            ft.replace(R.id.planning_wrapper_anchor, planningList,PlanningListFragment.TAG)
                    .addToBackStack(PlanningListFragment.TAG)
                    .commit();
        }
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        activityCallback = null;
    }
}
