/*
 * Shows two cards, photo and whatsapp, styled with AppUtils.getCardBackground() and
 * MainActivity.selectedIconColor. The photo card swaps PhotoFragment into the parent fragment's
 * container. The whatsapp card either opens a chat link with the configured number or, when the
 * package is missing, shows a message and opens the store page. The whatsapp row is removed when
 * no number is configured.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

import app.extras.AppUtils;

import model.AppConfig;

public class MediaFragment extends Fragment {

    public static final String TAG = MediaFragment.class.getSimpleName();

    /* CALLBACK */
    private RadioXdevelInterface callback;

    /**
     * Read from the param1 and param2 arguments in onCreate; null when the fragment has no
     * arguments bundle, as with newInstance.
     */
    private String firstArg;
    private String secondArg;

    View rootView;

    /**
     * View references found in onCreateView and kept as fields; the cards carry the click
     * listeners while the inner layouts carry the background.
     */
    LinearLayout whatsappSupLayout;
    CardView photoCard;
    CardView whatsappCard;
    LinearLayout photoLayout;
    LinearLayout whatsappLayout;
    AppCompatImageView photoImage;
    AppCompatImageView whatsappImage;
    AppCompatTextView photoText;
    AppCompatTextView whatsappText;

    // Factory Pattern
    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            						 Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_media_original, container, false);

        whatsappSupLayout = rootView.findViewById(R.id.media_whatsapp_sup_layout);

        photoCard = rootView.findViewById(R.id.media_photo_card_view);
        whatsappCard = rootView.findViewById(R.id.media_whatsapp_card_view);

        photoLayout = rootView.findViewById(R.id.media_photo_layout_view);
        whatsappLayout = rootView.findViewById(R.id.media_whatsapp_layout_view);

        photoImage = rootView.findViewById(R.id.media_photo_imageview);
        whatsappImage = rootView.findViewById(R.id.media_whatsapp_imageview);

        photoText = rootView.findViewById(R.id.media_photo_textview);
        whatsappText = rootView.findViewById(R.id.media_whatsapp_textview);

        /* Configure whatsapp */
        final AppConfig config = RadioTelveniaApplication.getRadioResult();
        String whatsappNumber = config.contactSettings.whatsappNumber;
        // A null value, the literal text "null" or an empty string hides the whole whatsapp block
        // with GONE, so it takes no space.
        if (whatsappNumber == null || whatsappNumber.equals("null") || whatsappNumber.equals("")) {
            whatsappSupLayout.setVisibility(View.GONE);
        }

        /* Ui */
        photoLayout.setBackground(AppUtils.getCardBackground());
        whatsappLayout.setBackground(AppUtils.getCardBackground());

        photoImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
        whatsappImage.setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);

        photoText.setTextColor(MainActivity.selectedIconColor);
        whatsappText.setTextColor(MainActivity.selectedIconColor);

        /* On photo click */
        photoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("MEDIA_selfie");
                // Replaces the content of media_wrapper_anchor in the parent fragment's child
                // manager, so this fragment must be hosted inside another fragment; addToBackStack
                // lets Back return to the media cards.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.media_wrapper_anchor,
                        PhotoFragment.newInstance(), PhotoFragment.TAG).addToBackStack(PhotoFragment.TAG).commit();
            }
        });

        /* On whatsapp click */
        whatsappCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("MEDIA_whatsapp");
                String whatsappPackage = "com.whatsapp";
                // Checks for the whatsapp package before building the link; the number is read
                // again from the current config at click time.
                if (AppUtils.isPackageInstalled(getContext(), whatsappPackage)) {
                    final AppConfig config = RadioTelveniaApplication.getRadioResult();
                    String whatsappNumber = config.contactSettings.whatsappNumber;
                    if (whatsappNumber != null && !whatsappNumber.equals("null")) {
                        // The number is appended after a fixed plus sign, so it must be stored
                        // without one: 12345 becomes send?phone=+12345.
                        final String openWhatsappUrl = "https://api.whatsapp.com/send?phone=+" + whatsappNumber;
                        Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openWhatsappUrl));
                        startActivity(contactIntent);
                    }
                } else {
                    // Fallback path: a short toast, then a market: URI for the package; if no app
                    // handles that URI, ActivityNotFoundException is thrown, caught and logged.
                    Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                    Uri marketUri = Uri.parse("market://details?id=" + whatsappPackage);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                    try {
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        });

        return rootView;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the host activity taken in onAttach.
        callback = null;
    }

}
