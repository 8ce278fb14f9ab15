/*
 * Hosts the menu tab's child navigation. It inflates a container holding R.id.menu_wrapper_anchor
 * and places a start screen there, chosen from the theme's layoutType and TV mode. Section
 * fragments later replace the anchor's content through this wrapper's child fragment manager,
 * stacking above the start screen. The host activity must implement RadioXdevelInterface.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

public class MenuWrapperFragment extends Fragment {

    public static final String TAG = MenuWrapperFragment.class.getSimpleName();
    private RadioXdevelInterface listener;
    private String firstArg;
    private String secondArg;

    View wrapperView;

    public static MenuWrapperFragment newInstance() {
        return new MenuWrapperFragment();
    }

    public MenuWrapperFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host activity does not implement the interface.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets no arguments, so on that path both fields stay null.
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        wrapperView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);
        FragmentTransaction ft;
        Fragment startFragment;

        // Example: layoutType 3 gives DashboardFragment2 outside TV mode and MenuFragment in TV
        // mode. Type 4 gives DashboardFragment3 in both modes. Any other value, such as 0 or 6,
        // falls through to MenuFragment.
        int layoutMode = RadioTelveniaApplication.getRadioResult().getThemeConfig().layoutType;

        switch(layoutMode){

            case 1:
            case 2:
            case 3:
            case 5:

                if(!MainActivity.isTvMode() ){
                    startFragment = DashboardFragment2.newInstance();
                }
                else {
                    startFragment = MenuFragment.newInstance();
                }

                break;
            case 4:
                startFragment = DashboardFragment3.newInstance();
                break;
            default:
                startFragment = MenuFragment.newInstance();
                break;

        }



        // The start fragment goes in only while the anchor is empty: a recreated view keeps the
        // child stack it had. It is added to the back stack under its simple class name as the
        // first entry, which MainActivity's back handling keeps.
        if (getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) == null) {
            ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.menu_wrapper_anchor, startFragment, startFragment.getClass().getSimpleName());
            ft.addToBackStack(startFragment.getClass().getSimpleName());
            ft.commit();
        }

        return wrapperView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the activity is not held after the fragment leaves it.
        listener = null;
    }


}
