/*
 * Lets the user take a photo, lays a frame over it, and then saves it to the gallery or shares it.
 * PhotoHelper starts the capture, and the result comes back through onActivityResult. There the
 * frame is scaled to the photo, the framed bitmap is stored in photoBitmap, and the save and share
 * buttons are enabled. Taps on the image, on the buttons and in the options dialog all lead to
 * savePhoto, sharePhoto or showPhotoOptions, and each of these returns early while photoBitmap is
 * null. Save state is tracked by the bitmap's generation id and the inverted photoSaved flag, and
 * onResume rebuilds the button states from both after the view is recreated.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.extras.AppUtils;
import app.extras.PhotoHelper;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioXdevelInterface;

import java.io.File;
import java.util.Objects;

@SuppressWarnings("deprecation")
public class PhotoFragment extends Fragment {
    public static final String TAG = PhotoFragment.class.getSimpleName();

    AppCompatImageView photoView, photoIconView;
    AppCompatImageButton takePhotoButton, savePhotoButton, sharePhotoButton;
    View rootView;
    PhotoHelper photoHelper;
    /**
     * Framed result of the latest capture. It stays null until the first OK result, and every
     * action that needs an image returns early while it is null.
     */
    Bitmap photoBitmap;
    /**
     * Generation id of photoBitmap at the last save; null means nothing has been saved yet. Saving
     * goes ahead only when this is null or differs from the bitmap's current id, so an unchanged
     * bitmap is saved at most once.
     */
    Integer lastSavedGenerationId;
    Boolean photoSaved;
    /**
     * Gallery file returned by the last save. The snackbar action and the first dialog option open
     * it once the photo counts as saved.
     */
    File savedFile;
    /**
     * Read when the view is created, so a later change to the radio result's share text reaches
     * this fragment only after its view is rebuilt.
     */
    String shareText;

    /**
     * Set in onAttach and cleared in onDetach. onCreateView reads it, which works because attach
     * comes before view creation.
     */
    private RadioXdevelInterface host;
    private String param1;
    private String param2;

    public PhotoFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for a new instance of this fragment.
     *
     * @return A new instance of fragment PhotoFragment.
     */
    public static PhotoFragment newInstance() {
        return new PhotoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }

        // The helper is built with this fragment, so the capture it starts reports back to this
        // fragment's onActivityResult, where the request codes are checked.
        photoHelper = new PhotoHelper(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);

        shareText = RadioTelveniaApplication.getRadioResult().getShareText();
        photoView = rootView.findViewById(R.id.photo_image_view);
        photoIconView = rootView.findViewById(R.id.photo_icon_image_view);
        takePhotoButton = rootView.findViewById(R.id.photo_take_imagebutton);
        savePhotoButton = rootView.findViewById(R.id.photo_save_imagebutton);
        sharePhotoButton = rootView.findViewById(R.id.photo_share_imagebutton);

        // MainActivity.bannerColor is the enabled tint;
        // setSaveEnabled and setShareEnabled switch between it and grey.
        takePhotoButton.setColorFilter(MainActivity.bannerColor, PorterDuff.Mode.SRC_IN);
        savePhotoButton.setColorFilter(MainActivity.bannerColor, PorterDuff.Mode.SRC_IN);
        sharePhotoButton.setColorFilter(MainActivity.bannerColor, PorterDuff.Mode.SRC_IN);

        // A tap on the image takes the first photo when none exists yet, and otherwise offers save
        // or share through the options dialog.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photoBitmap == null) {
                    photoHelper.takePhoto();
                } else {
                    showPhotoOptions();
                }
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoHelper.takePhoto();
            }
        });

        savePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePhoto();
            }
        });

        sharePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePhoto();
            }
        });

        // The camera opens by itself only when the host reports the media tab as current, so
        // building this view for another tab starts no capture.
        if (host.getCurrentTab() == MainActivity.TAB_MEDIA) {
            photoHelper.takePhoto();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onCreateView the views are new, so tint and clickability are set again here. Save
        // is on only when a photo exists and is not saved in its current state; share is on
        // whenever a photo exists.
        setSaveEnabled(photoBitmap != null && (lastSavedGenerationId == null || photoBitmap.getGenerationId() != lastSavedGenerationId));
        setShareEnabled(photoBitmap != null);
        // The activity's back button is shown while this fragment is resumed and hidden again in
        // onPause; the two calls must stay paired.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);

        AppCompatTextView titleView = getActivity().findViewById(R.id.main_textview_title);
        titleView.setText(R.string.tab_media_name);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    private void savePhoto() {
        if (photoBitmap == null) {
            return;
        }

        // Same test as in onResume. Once a photo is saved it cannot be saved again until its
        // generation id changes, so a second tap does nothing.
        if (lastSavedGenerationId == null || photoBitmap.getGenerationId() != lastSavedGenerationId) {
            RadioTelveniaApplication.logEvent("MEDIA_selfie_save");

            savedFile = PhotoHelper.saveToGallery(photoBitmap, getContext());
            // Recorded right after the save, so the next savePhoto call and onResume both see the
            // photo as saved.
            lastSavedGenerationId = photoBitmap.getGenerationId();
            setSaveEnabled(false);

            Snackbar.make(rootView, R.string.photo_saved_snack_msg, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.photo_saved_snack_action_msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // photoSaved holds the inverse of the value passed to setSaveEnabled,
                            // so true here means the image is already saved and the gallery can be
                            // opened.
                            if (isPhotoSaved()) {
                                PhotoHelper.openInGallery(getContext(), savedFile);
                            }
                        }
                    }).show();
        }
    }

    private void sharePhoto() {
        if (photoBitmap == null) {
            return;
        }

        RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
        AppUtils.shareImage(getContext(), photoBitmap, shareText);
    }

    private void setSaveEnabled(Boolean value) {
        savePhotoButton.setClickable(value);
        // A disabled button keeps its place but turns grey and stops taking clicks.
        savePhotoButton.setColorFilter(value ? MainActivity.bannerColor : ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        // Stored inverted: after setSaveEnabled(false), which follows a save, isPhotoSaved()
        // returns true.
        photoSaved = !value;
    }

    private void setShareEnabled(Boolean value) {
        sharePhotoButton.setClickable(value);
        sharePhotoButton.setColorFilter(value ? MainActivity.bannerColor : ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        // The placeholder icon shows only while there is nothing to share, that is while no photo
        // has been taken.
        photoIconView.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    private Boolean isPhotoSaved() {
        return photoSaved;
    }

    private void showPhotoOptions() {
        if (photoBitmap == null) {
            return;
        }

        // Item 0 reads "display in gallery" once the photo is saved and "save into gallery" before
        // that. Item 1 is always share, and the switch below depends on this order.
        final String[] options = {getString(isPhotoSaved() ? R.string.photo_dialog_diplay_in_galley : R.string.photo_dialog_save_into_gallery), getString(R.string.photo_dialog_share_with_other)};

        Context context = getContext();
        Objects.requireNonNull(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Follows the label chosen above: a saved photo is opened from
                                // savedFile, and an unsaved one goes through savePhoto with its
                                // generation check.
                                if (isPhotoSaved()) {
                                    PhotoHelper.openInGallery(getContext(), savedFile);
                                }
                                else {
                                    savePhoto();
                                }
                                break;
                            case 1:
                                // Same event and call as sharePhoto. photoBitmap was checked for
                                // null before the dialog was built.
                                RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
                                AppUtils.shareImage(getContext(), photoBitmap, shareText);
                                break;
                            default:
                                dialog.cancel();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only camera or gallery results that finished OK go on. A cancelled capture leaves the
        // current photo and the button states as they were.
        if ((requestCode != PhotoHelper.REQUEST_CAMERA && requestCode != PhotoHelper.REQUEST_GALLERY) || resultCode != Activity.RESULT_OK) {
            return;
        }

        PhotoHelper.PickResult pickResult = photoHelper.handleResult(requestCode, resultCode, data);

        Bitmap frameBitmap = RadioTelveniaApplication.getRadioResult().getPhotoFrame();
        if (frameBitmap == null) {
            // use default frame
            frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.media_photo_logo);
        }

        // fw is the share of the photo's width the frame will span: all of it for portrait or
        // square photos, 70 percent for landscape ones.
        double fw = 1.0d;
        if (pickResult.getBitmap().getWidth() > pickResult.getBitmap().getHeight()) {
            // horizontal version
            fw = 0.7d; // rescale
        }
        // Dividing the frame's size by this factor makes its width photoWidth * fw and keeps its
        // aspect ratio. Example: a 500x200 frame on a 2000x1500 photo gives fw 0.7 and a factor of
        // 500/1400, so the frame becomes 1400x560. On a 1000x2000 photo the factor is 0.5 and the
        // frame becomes 1000x400. The int casts drop any fraction.
        double scaleFactor = frameBitmap.getWidth() / (pickResult.getBitmap().getWidth() * fw);
        frameBitmap = Bitmap.createScaledBitmap(frameBitmap, (int) (frameBitmap.getWidth() / scaleFactor), (int) (frameBitmap.getHeight() / scaleFactor), false);
        photoBitmap = PhotoHelper.applyFrame(pickResult.getBitmap(), frameBitmap);

        photoView.setImageBitmap(photoBitmap);

        // A new photo turns both actions on. Save is enabled here without checking
        // lastSavedGenerationId; savePhoto still compares the ids when it is tapped.
        setSaveEnabled(true);
        setShareEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; any other context fails at attach time.
        if (context instanceof RadioXdevelInterface) {
            host = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

}
