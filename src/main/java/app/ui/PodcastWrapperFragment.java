/*
 * Inflates a container layout and, when its anchor holds no fragment yet, commits a
 * PodcastCategoryFragment into it through the child fragment manager. The host activity must
 * implement RadioXdevelInterface, and the reference to it is held only between onAttach and
 * onDetach.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.globusnetworkitalia.R;

import interfaces.RadioXdevelInterface;

/**
 * Hosts a PodcastCategoryFragment inside its own child fragment manager, so podcast navigation keeps its
 * own back stack.
 */
public class PodcastWrapperFragment extends Fragment {

    public static final String TAG =
            PodcastWrapperFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;
    private String param2;

    private RadioXdevelInterface callbacks;

    View wrapperView;

    /**
     * newInstance attaches no arguments bundle, so for instances it creates getArguments() is null
     * in onCreate and param1 and param2 stay null.
     */
    public static PodcastWrapperFragment newInstance() {
        return new PodcastWrapperFragment();
    }

    public PodcastWrapperFragment() {
    }

    /**
     * Attaching to a host that does not implement RadioXdevelInterface throws a RuntimeException
     * at attach time.
     */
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
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        wrapperView = inflater.inflate(
                R.layout.podcast_fragment_wrapper, container, false);

        // Puts a fresh PodcastCategoryFragment in the anchor the first time the view is created, and
        // records this transaction under MenuFragment's tag. A recreated view keeps the children
        // the child fragment manager already holds.
        if (getChildFragmentManager().findFragmentById(R.id.podcast_wrapper_anchor) == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.podcast_wrapper_anchor,
                            PodcastCategoryFragment.newInstance(),
                            PodcastCategoryFragment.TAG)
                    .addToBackStack(MenuFragment.TAG)
                    .commit();
        }
        return wrapperView;
    }

    /**
     * Clearing callbacks drops the reference to the activity once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume");
    }

}
