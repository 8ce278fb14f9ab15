/*
 * Builds the info screen: onCreateView inflates the layout and sets the activity's title. It fills
 * in the logo, app name and a version label from the AppConfig returned by
 * RadioTelveniaApplication.getRadioResult(), and colours everything from static colours held by
 * MainActivity. Each tappable row logs an analytics event and then passes a URL to the host
 * activity through the RadioXdevelInterface callback, which onAttach takes from the context and
 * onDetach clears. The consent row and the branding row are shown or wired only when configuration
 * asks for them.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gartetro.iab.ConsentManager;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

import model.AppConfig;

public class InfoFragment extends Fragment {

    public static final String TAG = InfoFragment.class.getSimpleName();

    /* CALLBACK */
    private RadioXdevelInterface callback;

    /**
     * Read from the param1 and param2 arguments in onCreate; they stay null when the fragment has
     * no arguments bundle, as with newInstance.
     */
    private String firstArg;
    private String secondArg;

    View rootView;

    /**
     * Logs the click before checking the URL, so the event is recorded even when no cookie policy
     * is configured. The URL is skipped when null or when it is the literal text "null"; an empty
     * string is still passed to openUrl.
     */
    private void openCookiePolicy(AppConfig config, View v) {
        RadioTelveniaApplication.logEvent("INFO_cookie");
        final String cookiepolicyUrl = config.contactSettings.cookieUrl;
        if (cookiepolicyUrl != null && !cookiepolicyUrl.equals("null")) {
            callback.openUrl(cookiepolicyUrl);
        }
    }

    // Factory Pattern
    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement RadioXdevelInterface because every link on this screen goes
        // through callback.openUrl, so attaching to any other context fails at once with a
        // RuntimeException.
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

        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // The title view belongs to the activity's layout, not this fragment's; requireActivity()
        // throws IllegalStateException if the fragment is not attached.
        final AppCompatTextView title = requireActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.info_main_title);

        final LinearLayout privacyLayout = rootView.findViewById(R.id.info_privacy_layout);
        final LinearLayout cookieLayout = rootView.findViewById(R.id.info_cookie_layout);
        final LinearLayout gartetroLayout = rootView.findViewById(R.id.info_gartetro_layout);
        final LinearLayout brandLayout = rootView.findViewById(R.id.info_brand_layout);

        final AppCompatImageView radioLogoView = rootView.findViewById(R.id.info_radio_logo);
        final TextView radioNameView = rootView.findViewById(R.id.info_radio_name);
        final TextView appVersionView = rootView.findViewById(R.id.info_app_version);
        final TextView privacyTextView = rootView.findViewById(R.id.info_privacy_text_view);
        final TextView cookieTextView = rootView.findViewById(R.id.info_cookie_text_view);
        final TextView gartetroTextView = rootView.findViewById(R.id.info_gartetro_text_view);
        final TextView poweredTextView = rootView.findViewById(R.id.info_powered_text_view);
        final ImageView privacyImageView = rootView.findViewById(R.id.info_privacy_image_view);
        final ImageView cookieImageView = rootView.findViewById(R.id.info_cookie_image_view);
        final ImageView gartetroImageView = rootView.findViewById(R.id.info_gartetro_image_view);
        final AppCompatImageButton telveniaButton = rootView.findViewById(R.id.info_telvenia_image_button);
        final AppCompatImageButton earoneButton = rootView.findViewById(R.id.info_earone_image_button);
        final AppCompatImageButton streamButton = rootView.findViewById(R.id.info_stream_solution_image_button);

        final View policyLayout = rootView.findViewById(R.id.policy_layout);
        // INVISIBLE rather than GONE keeps the policy block's space in TV mode, so the rest of the
        // layout does not shift.
        policyLayout.setVisibility(MainActivity.isTvMode() ? View.INVISIBLE : View.VISIBLE);

        // Read once per view creation; the click listeners below capture this same object and read
        // its URL fields only when tapped.
        final AppConfig config = RadioTelveniaApplication.getRadioResult();

        radioLogoView.setImageBitmap(config.getLogoBitmap());
        radioNameView.setText(config.getAppName());
        // The version text is a fixed literal appended to the localised label, not read from the
        // installed package.
        appVersionView.setText(getString(R.string.info_app_version) + " 2.0.0:195");

        // SRC_IN keeps each icon's shape and replaces its colour with the accent colour; these
        // MainActivity static colours must already be set when the view is created.
        privacyImageView.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);
        cookieImageView.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);
        gartetroImageView.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);

        radioNameView.setTextColor(MainActivity.dividerColor);
        appVersionView.setTextColor(MainActivity.dividerColor);
        privacyTextView.setTextColor(MainActivity.dividerColor);
        cookieTextView.setTextColor(MainActivity.dividerColor);
        gartetroTextView.setTextColor(MainActivity.dividerColor);
        poweredTextView.setTextColor(MainActivity.dividerColor);

        rootView.findViewById(R.id.info_radio_name_line).setBackgroundColor(MainActivity.dividerColor);
        rootView.findViewById(R.id.info_app_version_line).setBackgroundColor(MainActivity.dividerColor);
        rootView.findViewById(R.id.info_privacy_line).setBackgroundColor(MainActivity.dividerColor);
        rootView.findViewById(R.id.info_cookie_line).setBackgroundColor(MainActivity.dividerColor);

        /* RADIO LINK */
        radioLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same null and "null" check as openCookiePolicy, with the event logged first; the
                // website URL comes from contactSettings.
                final String websiteUrl = config.contactSettings.websiteUrl;
                RadioTelveniaApplication.logEvent("CONTACTS_website");
                if (websiteUrl != null && !websiteUrl.equals("null")) {
                    callback.openUrl(websiteUrl);
                }
            }
        });

        /* PRIVACY POLICY */
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioTelveniaApplication.logEvent("INFO_privacy");
                // Unlike the website and cookie links, the privacy URL comes from the feed item
                // rather than contactSettings.
                final String privacyUrl = config.getFeedItem().privacyPolicyUrl;
                if (privacyUrl != null && !privacyUrl.equals("null")) {
                    callback.openUrl(privacyUrl);
                }
            }
        });

        /* COOKIE POLICY */
        cookieLayout.setOnClickListener(view -> openCookiePolicy(config, view));

        /* GARTETRO */
        if (MainActivity.isGartetroEnabled()) {
            gartetroLayout.setVisibility(View.VISIBLE);
            gartetroLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("INFO_gartetro");
                    ConsentManager.showConsent(getContext());
                }
            });
        }

        /* POWERED BY */
        // 0 - no powered by
        // 1 - only logo
        // 2 - logo + url
        final String brandMode = config.contactSettings.brandMode;

        // Any value other than "0" shows the logos, and only "2" also makes them clickable, so "1"
        // or any unexpected value gives logos without links; INVISIBLE keeps the row's space when
        // hidden.
        if (brandMode.equals("0")) {

            brandLayout.setVisibility(View.INVISIBLE);

        } else {

            brandLayout.setVisibility(View.VISIBLE);

            // Each logo is loaded as a drawable and tinted with the divider colour, matching the
            // texts and lines above.
            Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.logo_telvenia);
            d.setColorFilter(MainActivity.dividerColor, PorterDuff.Mode.SRC_IN);
            telveniaButton.setImageDrawable(d);

            d = ContextCompat.getDrawable(getActivity(), R.drawable.logo_earone);
            d.setColorFilter(MainActivity.dividerColor, PorterDuff.Mode.SRC_IN);
            earoneButton.setImageDrawable(d);

            d = ContextCompat.getDrawable(getActivity(), R.drawable.logo_streamsolution);
            d.setColorFilter(MainActivity.dividerColor, PorterDuff.Mode.SRC_IN);
            streamButton.setImageDrawable(d);

            if (brandMode.equals("2")) {
                // The brand link targets come from string resources, not from the remote
                // configuration.
                telveniaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.openUrl(getString(R.string.info_url_telvenia));
                    }
                });

                earoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.openUrl(getString(R.string.info_url_earone));
                    }
                });

                streamButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.openUrl(getString(R.string.info_url_streamsolution));
                    }
                });
            }

        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the host activity taken in onAttach.
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs INFO_display again even when
        // onCreateView does not run.
        RadioTelveniaApplication.logEvent("INFO_display");
    }

}
