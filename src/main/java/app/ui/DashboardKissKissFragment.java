/*
 * Builds a flexbox of contact buttons for the station the application currently reports, and
 * routes each tap by the entry's key. The entries are an optional WhatsApp entry, then the
 * station's own contacts in order, then a selfie entry last. Entries with no type or no key are
 * dropped. The social keys and WhatsApp go through the host's navigator, while selfie swaps a
 * PhotoFragment into the parent fragment's media_wrapper_anchor container. The host must implement
 * RadioXdevelInterface, and station must be loaded before populateButtons runs.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.Objects;

import interfaces.RadioXdevelInterface;
import model.ContactItem;
import model.FeedItem;

public class DashboardKissKissFragment extends Fragment {

	public static final String TAG = DashboardKissKissFragment.class.getSimpleName();
	private String param1;
	private String param2;
	private RadioXdevelInterface listener;
	View rootView;
	FeedItem station;

	/**
	 * One listener serves every button. In TV mode it paints the focused view's parent with the
	 * rounded focus drawable, and resource 0 clears that background when focus leaves.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (MainActivity.isTvMode()) {
				((View)view.getParent()).setBackgroundResource(hasFocus? R.drawable.focus_background_rounded : 0);
			}
		}
	};

	/**
	 * Each social listener reads station at tap time and passes its URL to the host's navigator,
	 * so it needs listener, which is set only between onAttach and onDetach.
	 */
	View.OnClickListener facebookClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.getNavigator().openFacebook(station.getFacebookUrl(), station.getFacebookPageId());
		}
	};

	View.OnClickListener tiktokClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.getNavigator().openTiktok(station.getTiktokUrl());
		}
	};

	View.OnClickListener twitterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.getNavigator().openTwitter(station.getTwitterUrl());
		}
	};

	View.OnClickListener youtubeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.getNavigator().openYoutube(station.getYoutubeUrl());
		}
	};

	View.OnClickListener instagramClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.getNavigator().openInstagram(station.getInstagramUrl());
		}
	};

	View.OnClickListener whatsappClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// WhatsApp takes nothing from the station. Its button exists only when populateButtons
			// added the WhatsApp entry from the contact settings.
			listener.getNavigator().openWhatsapp();
		}
	};

	View.OnClickListener selfieClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RadioTelveniaApplication.logEvent("MEDIA_selfie");
			// The transaction uses the parent fragment's child manager, so this fragment must be
			// nested. Under MediaWrapperFragment the photo screen replaces this dashboard in the
			// same anchor, and the back-stack entry lets back return here.
			FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.media_wrapper_anchor, PhotoFragment.newInstance(), PhotoFragment.TAG)
					.addToBackStack(PhotoFragment.TAG)
					.commit();
		}
	};

	/**
	 * Both "instagram" and "instragram" get the Instagram icon. Unknown keys give -1, but
	 * populateButtons asks only for keys that getClickListener accepted, and both switches list
	 * the same keys, so -1 never reaches setImageResource.
	 */
	private int getIconResId(String key) {
		switch (key) {
			case "facebook":
				return R.drawable.ic_contact_facebook;
			case "tiktok":
				return R.drawable.ic_contact_tiktok_2;
			case "instagram":
			case "instragram":
				return R.drawable.ic_contact_instagram_3;
			case "youtube":
				return R.drawable.ic_contact_youtube_2;
			case "twitter":
				return R.drawable.ic_contact_twitter;
			case "whatsapp":
				return R.drawable.ic_dashboard_whatsapp;
			case "selfie":
				return R.drawable.ic_ms_camera_fill;
		}
		return -1;
	}

	/**
	 * A null result marks a key with no action, and populateButtons then hides that button's frame
	 * instead of wiring it.
	 */
	private View.OnClickListener getClickListener(String key) {
		switch (key) {
			case "facebook":
				return facebookClickListener;
			case "tiktok":
				return tiktokClickListener;
			case "instagram":
			case "instragram":
				return instagramClickListener;
			case "youtube":
				return youtubeClickListener;
			case "twitter":
				return twitterClickListener;
			case "whatsapp":
				return whatsappClickListener;
			case "selfie":
				return selfieClickListener;
		}
		return null;
	}

	private void populateButtons(LayoutInflater inflater) {
		FlexboxLayout flexboxLayout = rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);
		View buttonLayout;
		ArrayList<ContactItem> contacts = new ArrayList<>();

		// Objects.equals treats a null number as different from "", so a null number still adds
		// the WhatsApp entry; only an exact empty string leaves it out.
		if (!Objects.equals(RadioTelveniaApplication.getRadioResult().contactSettings.whatsappNumber, "")) {
			contacts.add(ContactItem.Builder
					.create("whatsapp")
					.withKey("whatsapp")
					.withLabel(getString(R.string.contact_whatsapp_to_live))
					.build());
		}

		contacts.addAll(station.getContacts());
		contacts.add(ContactItem.Builder
				.create("selfie")
				.withKey("selfie")
				.withLabel(getString(R.string.photo_dialog_take_a_photo))
				.build());

		for (int i = 0; i < contacts.size(); i++) {
			ContactItem contact = contacts.get(i);
			// Entries without a type are skipped entirely, and so are entries without a key, since
			// the listener and icon are chosen by key, not by type.
			if (contact.type == null || contact.type.equals("") || contact.key == null) {
				continue;
			}

			// The flexbox is passed as parent so the layout params come from it, but the view is
			// not attached here; addView attaches it once it is set up.
			buttonLayout = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout, flexboxLayout, false);

			FrameLayout frameLayout = buttonLayout.findViewById(R.id.dashboard_kisskiss_button_layout);
			AppCompatImageView buttonIconImageView = buttonLayout.findViewById(R.id.button_icon);
			AppCompatImageView buttonArrowImageView = buttonLayout.findViewById(R.id.button_arrow);
			TextView textView = buttonLayout.findViewById(R.id.button_textview);

			View.OnClickListener clickListener = getClickListener(contact.key);

			if (clickListener != null) {
				// The index i counts every entry, skipped ones included, so tags can have gaps.
				// For example, if entry 1 is skipped, the next button is tagged 2.
				frameLayout.setTag(i);
				frameLayout.setOnClickListener(clickListener);
				frameLayout.setOnFocusChangeListener(focusListener);
				buttonIconImageView.setImageResource(getIconResId(contact.key));

				// SRC_IN keeps each drawable's shape and replaces its color. The icon gets the
				// icon color, and its background drawable gets the foreground color, so the layout
				// must give the icon a background.
				buttonIconImageView.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
				buttonIconImageView.getBackground().setColorFilter(MainActivity.foregroundColor, PorterDuff.Mode.SRC_IN);
			} else {
				// An unknown key hides only the frame. The button layout is still labelled and
				// added to the flexbox below.
				frameLayout.setVisibility(View.GONE);
			}

			String buttonLabel = contact.label;
			if (buttonLabel == null || buttonLabel.equals("")) {
				// A missing or empty label falls back to the key, so a "youtube" entry with no
				// label reads "YOUTUBE".
				buttonLabel = contact.key;
			}
			textView.setText(buttonLabel.toUpperCase());
			textView.setTextColor(MainActivity.foregroundColor);

			flexboxLayout.addView(buttonLayout);
		}
	}

	public DashboardKissKissFragment() {
		// Required empty public constructor
	}

	public static DashboardKissKissFragment newInstance() {
		return new DashboardKissKissFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The check fails at attach time rather than at the first tap, since every navigator call
		// goes through this host.
		if (context instanceof RadioXdevelInterface) {
			listener = (RadioXdevelInterface)context;
		} else {
			throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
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
		rootView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);
		station = RadioTelveniaApplication.getRadioResult().getFeedItem();

		populateButtons(inflater);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
	}
}
