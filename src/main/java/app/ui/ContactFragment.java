/*
 * Builds a contact screen from the loaded app configuration: onCreateView copies contact settings
 * and feed-item links into fields, then for each channel either shows and wires its row or button
 * or hides it. Taps hand off to outside apps through intents, or to the hosting activity through
 * listener.openUrl, which onAttach sets and onDetach clears. openFacebook picks among three
 * Facebook routes. Click handlers read the string fields at tap time, so they use whatever the
 * latest onCreateView stored. Most taps, and each resume, are recorded through the application's
 * logEvent.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.extras.AppUtils;

import interfaces.RadioXdevelInterface;

import model.AppConfig;
import model.ContactSettings;
import model.FeedItem;

import app.text.HtmlTextUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ContactFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContactFragment extends Fragment {

    /**
     * Tag for every Log call in this class, set to the simple class name.
     */
    public static final String TAG = ContactFragment.class.getSimpleName();

    /**
     * The hosting activity, set in onAttach. The website, TikTok, Facebook, Twitter, YouTube and
     * Instagram handlers fall back to its openUrl to show a link.
     */
    private RadioXdevelInterface listener;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys for the two optional strings read in onCreate.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments bundle in onCreate. newInstance sets no bundle, so a fragment made
     * by that factory leaves both null.
     */
    private String arg1;
    private String arg2;

    /**
     * Kept so the follow-label lookups late in onCreateView go through the same inflated tree that
     * the method returns.
     */
    View rootView;
    /**
     * Contact values copied in onCreateView. Each counts as absent when it is null, the
     * four-letter text "null", or empty. The click handlers read these fields when tapped, not
     * when they are wired.
     */
    String websiteUrl;
    String websiteUrl2;
    String emailAddress;
    String whatsappNumber;

    /**
     * Phone and Telegram come from the contact settings; the five social links below come from the
     * feed item.
     */
    String phoneNumber;
    String telegramHandle;
    String tiktokUrl;
    String facebookUrl;
    String twitterUrl;
    String youtubeUrl;
    String instagramUrl;

    public ContactFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment ContactFragment.
     */
    public static ContactFragment newInstance() {
        // Returns a fragment with no arguments bundle, so onCreate skips its argument reads.
        return new ContactFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement RadioXdevelInterface. The click handlers call
        // listener.openUrl on it.
        if (context instanceof RadioXdevelInterface) {
            this.listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when a bundle was set; otherwise both fields keep their null
        // defaults.
        if (getArguments() != null) {
            arg1 = getArguments().getString(ARG_PARAM1);
            arg2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        // The config must already be loaded. radioData, its feed item and its contact settings are
        // all used without null checks.
        AppConfig radioData = RadioTelveniaApplication.getRadioResult();

        final FeedItem feedItem = radioData.getFeedItem();
        ContactSettings contactSettings = radioData.contactSettings;

        websiteUrl = contactSettings.websiteUrl;
        websiteUrl2 = contactSettings.websiteUrl2;
        emailAddress = contactSettings.emailAddress;
        whatsappNumber = contactSettings.whatsappNumber;
        phoneNumber = contactSettings.phoneNumber;
        telegramHandle = contactSettings.telegramHandle;
        tiktokUrl = feedItem.getTiktokUrl();
        facebookUrl = feedItem.getFacebookUrl();
        twitterUrl = feedItem.getTwitterUrl();
        youtubeUrl = feedItem.getYoutubeUrl();
        instagramUrl = feedItem.getInstagramUrl();

        // Every view is looked up in the freshly inflated rootView. Each id must exist in
        // fragment_contact, or findViewById returns null and the later calls on that view fail.
        LinearLayout emailLayout = rootView.findViewById(R.id.contact_mail_layout);
        LinearLayout websiteLayout = rootView.findViewById(R.id.contact_site_layout);
        LinearLayout websiteLayout2 = rootView.findViewById(R.id.contact_site_layout2);
        LinearLayout whatsappLayout = rootView.findViewById(R.id.contact_whatsapp_layout);
        LinearLayout phoneLayout = rootView.findViewById(R.id.contact_phone_layout);
        LinearLayout socialLayout = rootView.findViewById(R.id.contact_socials_layout);

        AppCompatImageView radioLogo = rootView.findViewById(R.id.contact_radio_logo_image_view);
        ImageView emailImg = rootView.findViewById(R.id.contact_mail_image_view);
        TextView emailText = rootView.findViewById(R.id.contact_mail_text_view);
        ImageView websiteImg = rootView.findViewById(R.id.contact_site_image_view);
        TextView websiteText = rootView.findViewById(R.id.contact_site_text_view);
        ImageView websiteImg2 = rootView.findViewById(R.id.contact_site_image_view2);
        TextView websiteText2 = rootView.findViewById(R.id.contact_site_text_view2);
        ImageView whatsappImg = rootView.findViewById(R.id.contact_whatsapp_image_view);
        TextView whatsappText = rootView.findViewById(R.id.contact_whatsapp_text_view);
        ImageView phoneImg = rootView.findViewById(R.id.contact_phone_image_view);
        TextView phoneText = rootView.findViewById(R.id.contact_phone_text_view);
        AppCompatImageButton facebookBtn = rootView.findViewById(R.id.contact_facebook_image_button);
        AppCompatImageButton telegramBtn = rootView.findViewById(R.id.contact_telegram_image_button);
        AppCompatImageButton tiktokBtn = rootView.findViewById(R.id.contact_tiktok_image_button);
        AppCompatImageButton twitterBtn = rootView.findViewById(R.id.contact_twitter_image_button);
        AppCompatImageButton youtubeBtn = rootView.findViewById(R.id.contact_youtube_image_button);
        AppCompatImageButton instagramBtn = rootView.findViewById(R.id.contact_instagram_image_button);

        Bitmap bitmap = radioData.getLogoBitmap();
        // Fall back to the default logo when no logo bitmap is available
        radioLogo.setImageBitmap(bitmap==null? radioData.getDefaultLogoBitmap() :bitmap);

        // The dividers under the mail, site and WhatsApp rows take the shared divider color.
        rootView.findViewById(R.id.contact_mail_line).setBackgroundColor(MainActivity.dividerColor);
        rootView.findViewById(R.id.contact_site_line).setBackgroundColor(MainActivity.dividerColor);
        rootView.findViewById(R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.dividerColor);

        // Every channel below follows the same pattern. A present value gets text, colors and a
        // click handler; otherwise the row is set GONE so the remaining rows close up.
        if (emailAddress != null && !emailAddress.equals("null") && !emailAddress.equals("")) {
            emailText.setText(emailAddress);
            emailText.setTextColor(MainActivity.dividerColor);
            emailImg.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);

            emailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logged before the intent starts, so a tap counts even when no mail app
                    // handles it.
                    RadioTelveniaApplication.logEvent("CONTACTS_send_email");
                    // Opens the mail client with the address filled in; a device without one
                    // only logs it.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Log.e(TAG, anfe.toString());
                    }
                }
            });
        } else
            emailLayout.setVisibility(View.GONE);

        if (websiteUrl != null && !websiteUrl.equals("null") && !websiteUrl.equals("")) {
            websiteText.setText(websiteUrl.replaceFirst("^(http[s]?://|http[s]?://)", "")
                    .replace("/", ""));
            websiteText.setTextColor(MainActivity.dividerColor);
            websiteImg.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);

            // The logo opens the same first website as its row. It only gets this handler when
            // that URL is present.
            radioLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    // Rechecks for null and "null" because the handler reads the field at tap
                    // time, not the value tested above.
                    String url = websiteUrl;
                    if (url != null && !url.equals("null"))
                        listener.openUrl(url);
                }
            });

            websiteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    String url = websiteUrl;
                    if (url != null && !url.equals("null"))
                        listener.openUrl(url);
                }
            });
        } else
            websiteLayout.setVisibility(View.GONE);

        if (websiteUrl2 != null && !websiteUrl2.equals("null") && !websiteUrl2.equals("")) {
            // Made VISIBLE explicitly, unlike the other rows, and hidden with GONE otherwise.
            websiteLayout2.setVisibility(View.VISIBLE);
            websiteText2.setText(websiteUrl2.replaceFirst("^(http[s]?://|http[s]?://)", "")
                    .replace("/", ""));
            websiteText2.setTextColor(MainActivity.dividerColor);
            websiteImg2.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);

            websiteLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    String url = websiteUrl2;
                    if (url != null && !url.equals("null"))
                        listener.openUrl(url);
                }
            });
        } else
            websiteLayout2.setVisibility(View.GONE);

        // Hidden in TV mode even when a number is configured. Only the text color is set here, so
        // the text view keeps its layout text.
        if (whatsappNumber != null && !whatsappNumber.equals("null") && !whatsappNumber.equals("") && !MainActivity.isTvMode()) {
            whatsappText.setTextColor(MainActivity.dividerColor);
            whatsappImg.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);
            whatsappLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks for the WhatsApp package first. Only when it is installed and the
                    // number is present does the tap build the send link.
                    if (AppUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                        String number = whatsappNumber;
                        if (number != null && !number.equals("null")) {
                            // Logged only on this app route; the store fallback below logs no
                            // event.
                            RadioTelveniaApplication.logEvent("CONTACTS_whatsapp");
                            // The send link puts a "+" before the stored number, the same prefix
                            // the phone row uses.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + number));
                            startActivity(browserIntent);
                        }
                    } else {
                        // Without the app, a message is shown and then the store page is tried
                        // through a market: URI. A device with no store only logs the failure.
                        Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();

                        final Uri uri = Uri.parse("market://details?id=com.whatsapp");
                        final Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(it);
                        } catch (ActivityNotFoundException anfe) {
                            Log.e(TAG, anfe.toString());
                        }
                    }
                }
            });
        } else
            whatsappLayout.setVisibility(View.GONE);

        if (phoneNumber != null && !phoneNumber.equals("null") && !phoneNumber.equals("")) {
            phoneText.setTextColor(MainActivity.dividerColor);
            phoneImg.setColorFilter(MainActivity.tvAccentColor, PorterDuff.Mode.SRC_IN);
            // Shown with a "+" prefix, and the dial URI below uses the same form.
            phoneText.setText("+" + phoneNumber);
            // Taps on this row log no event, unlike the other channels.
            phoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only fills in the dialer and does not place the call, so no call
                    // permission is involved. A device without a dialer only logs it.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:+" + phoneNumber));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Log.e(TAG, anfe.toString());
                    }
                }
            });
        } else
            phoneLayout.setVisibility(View.GONE);

        // With a nonzero TV text color, every social button has its icon set again and tinted with
        // that color. Otherwise the layout's own icons stay.
        if (MainActivity.tvTextColor != 0) {
            facebookBtn.setImageResource(R.drawable.ic_contact_facebook);
            facebookBtn.setColorFilter(MainActivity.tvTextColor, PorterDuff.Mode.SRC_IN);
            telegramBtn.setImageResource(R.drawable.ic_contact_facebook);
            telegramBtn.setColorFilter(MainActivity.tvTextColor, PorterDuff.Mode.SRC_IN);
            tiktokBtn.setImageResource(R.drawable.ic_contact_tiktok);
            tiktokBtn.setColorFilter(MainActivity.tvTextColor, PorterDuff.Mode.SRC_IN);
            twitterBtn.setImageResource(R.drawable.ic_contact_twitter);
            twitterBtn.setColorFilter(MainActivity.tvTextColor, PorterDuff.Mode.SRC_IN);
            youtubeBtn.setImageResource(R.drawable.ic_contact_youtube_2);
            youtubeBtn.setColorFilter(MainActivity.tvTextColor, PorterDuff.Mode.SRC_IN);
            instagramBtn.setImageResource(R.drawable.ic_contact_instagram_4);
            instagramBtn.setColorFilter(MainActivity.tvTextColor, PorterDuff.Mode.SRC_IN);
        }

        if (tiktokUrl != null && !tiktokUrl.equals("null") && !tiktokUrl.equals("")) {
            tiktokBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logged before the app check, so the app route and the browser route both
                    // count.
                    RadioTelveniaApplication.logEvent("CONTACTS_tiktok");
                    // Targets the TikTok app by package name so the link opens there. If the app
                    // is missing or cannot handle it, control falls through to openUrl.
                    String tikTokPackageName = "com.zhiliaoapp.musically";
                    if (AppUtils.isPackageInstalled(getContext(), tikTokPackageName)) {
                        final Uri uri = Uri.parse(tiktokUrl);
                        final Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        it.setPackage(tikTokPackageName);
                        try {
                            startActivity(it);
                            // Returning here skips the openUrl fallback below.
                            return;
                        } catch (ActivityNotFoundException anfe) {
                        }
                    }
                    listener.openUrl(tiktokUrl);
                }
            });
        } else
            tiktokBtn.setVisibility(View.GONE);

        if (facebookUrl != null && !facebookUrl.equals("null") && !facebookUrl.equals("")) {
            facebookBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_facebook");
                    // The page id is read from the feed item at tap time and decides which route
                    // openFacebook takes.
                    openFacebook(facebookUrl,feedItem.getFacebookPageId());
                }
            });
        } else
            facebookBtn.setVisibility(View.GONE);

        if (telegramHandle != null && !telegramHandle.equals("null") && !telegramHandle.equals("")) {
            telegramBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_telegram");
                    // Unlike the other social buttons, there is no browser fallback: without the
                    // app, only a toast appears.
                    String packagename = "org.telegram.messenger";
                    if (AppUtils.isPackageInstalled(getContext(), packagename)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + telegramHandle));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Log.e(TAG, anfe.toString());
                        }
                    } else
                        Toast.makeText(getContext(), "Telegram is not Installed.", Toast.LENGTH_SHORT).show();
                }
            });
        } else
            telegramBtn.setVisibility(View.GONE);

        if (twitterUrl != null && !twitterUrl.equals("null") && !twitterUrl.equals("")) {
            twitterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_twitter");
                    String url = twitterUrl;
                    // The result of substringAfter with the "twitter.com/" marker becomes the
                    // screen name in the app's user link. The full URL is kept for the browser
                    // fallback.
                    String screenname = HtmlTextUtils.substringAfter(url,"twitter.com/");
                    String packagename = "com.twitter.android";
                    if (AppUtils.isPackageInstalled(getContext(), packagename)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + screenname));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Opening in the app returns early. A missing app or a failed start
                            // both reach openUrl with the original URL.
                            return;
                        } catch (ActivityNotFoundException anfe) {
                            Log.e(TAG, anfe.toString());
                        }
                    }
                    listener.openUrl(url);
                }
            });
        } else
            twitterBtn.setVisibility(View.GONE);

        if (youtubeUrl != null && !youtubeUrl.equals("null") && !youtubeUrl.equals("")) {
            youtubeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // YouTube always opens through the host's openUrl, with no app check.
                    RadioTelveniaApplication.logEvent("CONTACTS_youtube");
                    String url = youtubeUrl;
                    if (url != null && !url.equals("null"))
                        listener.openUrl(url);
                }
            });
        } else
            youtubeBtn.setVisibility(View.GONE);

        if (instagramUrl != null && !instagramUrl.equals("null") && !instagramUrl.equals("")) {
            instagramBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_instagram");
                    String url = instagramUrl;
                    String packagename = "com.instagram.android";
                    // Same app-first route as TikTok: target the Instagram package, and on a
                    // missing app or a failed start fall through to openUrl.
                    if (AppUtils.isPackageInstalled(getContext(), packagename)) {
                        final Uri uri = Uri.parse(url);
                        final Intent it = new Intent(Intent.ACTION_VIEW, uri);

                        it.setPackage(packagename);
                        try {
                            startActivity(it);
                            return;
                        } catch (ActivityNotFoundException anfe) {

                        }
                    }

                    listener.openUrl(url);
                }
            });
        } else
            instagramBtn.setVisibility(View.GONE);

        // Hide the socials row when no social link is configured
        if (facebookUrl == null || facebookUrl.equals("null") || facebookUrl.equals("")) {
            // The row is hidden only when all six values are absent: Facebook, TikTok, Twitter,
            // YouTube, Instagram and Telegram. Every other branch colors the follow label instead.
            // INVISIBLE keeps the row's space in the layout, where GONE would collapse it.
            if (tiktokUrl == null || tiktokUrl.equals("null") || tiktokUrl.equals("")) {
                if (twitterUrl == null || twitterUrl.equals("null") || twitterUrl.equals("")) {
                    if (youtubeUrl == null || youtubeUrl.equals("null") || youtubeUrl.equals("")) {
                        if ((instagramUrl == null || instagramUrl.equals("null") || instagramUrl.equals(""))
                                && (telegramHandle == null || telegramHandle.equals("null") || telegramHandle.equals("")))
                            socialLayout.setVisibility(View.INVISIBLE);
                        else {
                            // Reached when, of the six, only Instagram or Telegram is present.
                            AppCompatTextView seguiciTextView = rootView.findViewById(R.id.contact_follow_text_view);
                            seguiciTextView.setTextColor(MainActivity.dividerColor);
                        }
                    } else {
                        AppCompatTextView seguiciTextView = rootView.findViewById(R.id.contact_follow_text_view);
                        seguiciTextView.setTextColor(MainActivity.dividerColor);
                    }
                } else {
                    AppCompatTextView seguiciTextView = rootView.findViewById(R.id.contact_follow_text_view);
                    seguiciTextView.setTextColor(MainActivity.dividerColor);
                }
            } else {
                AppCompatTextView seguiciTextView = rootView.findViewById(R.id.contact_follow_text_view);
                seguiciTextView.setTextColor(MainActivity.dividerColor);
            }
        } else {
            AppCompatTextView seguiciTextView = rootView.findViewById(R.id.contact_follow_text_view);
            seguiciTextView.setTextColor(MainActivity.dividerColor);
        }

        // The same rootView that the follow-label lookups used is handed to the framework.
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here means a click arriving after detach would hit a null listener
        // in every handler that opens a link.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so coming back to this screen counts again.
        RadioTelveniaApplication.logEvent("CONTACTS_display");
    }

    public void openFacebook(String facebookUrl, String pageId) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which lands in the catch and opens the plain URL through the listener.
            ApplicationInfo app = getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            Intent it=null;
            // Checked before the page id, so a disabled app always goes to the browser route
            // whatever id is passed.
            if (!app.enabled || pageId==null || pageId.equals("")) {
                if(!app.enabled)
                {
                    Log.d(TAG,"startFacebookIntent 3");
                    listener.openUrl(facebookUrl);
                }
                else
                {
                    Log.d(TAG,"startFacebookIntent 2 url "+facebookUrl);
                    Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                    it = new Intent(Intent.ACTION_VIEW, uri);
                }
            }
            else {
                Log.d(TAG,"startFacebookIntent 1 pageId "+pageId);
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            }

            // it stays null only on the disabled-app branch, which has already handed the link to
            // openUrl.
            if(it!=null)
                startActivity(it);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // Facebook app not available: open the page in the browser
            Log.d(TAG,"startFacebookIntent 4");
            // Both caught cases end here with the plain URL, the same result as the disabled-app
            // branch.
            listener.openUrl(facebookUrl);
        }
    }
}
