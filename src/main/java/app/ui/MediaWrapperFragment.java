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
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

/**
 * Holds the media tab's child container and fills it with either the media list or the Kiss Kiss
 * dashboard.
 */
public class MediaWrapperFragment extends Fragment {

	public static final String TAG = MediaWrapperFragment.class.getSimpleName();
	private String param1;
	private String param2;
	private RadioXdevelInterface listener;
	View rootView;

	public MediaWrapperFragment() {
		// Required empty public constructor
	}

	public static MediaWrapperFragment newInstance() {
		return new MediaWrapperFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RadioXdevelInterface) {
			listener = (RadioXdevelInterface)context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement RadioXdevelInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			param1 = getArguments().getString("param1");
			param2 = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);

		Fragment fragment;

		// media layout 4 shows the Kiss Kiss dashboard
		if (RadioTelveniaApplication.getRadioResult().getThemeConfig().mediaLayout != 4) {
			fragment = MediaFragment.newInstance();
		} else {
			fragment = DashboardKissKissFragment.newInstance();
		}

		FragmentManager fragmentManager = getChildFragmentManager();
		// The tag is the class name, which matches the fragments' TAG constants, so lookups by TAG
		// find this entry; it also goes on the back stack under that name. It goes in only while
		// the anchor is empty, so a recreated view keeps the child stack it had.
		if (fragmentManager.findFragmentById(R.id.media_wrapper_anchor) == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.media_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
					.addToBackStack(fragment.getClass().getSimpleName())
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
