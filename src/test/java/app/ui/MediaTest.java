/*
 * Robolectric tests of the media tab under native graphics, so that bitmaps hold real pixels that
 * can be compared. The first test follows a picked photo all the way through. With no camera
 * activity available, the photo flow asks for a gallery. The test supplies a solid blue PNG as the
 * gallery's result and checks that the station frame is drawn over its bottom edge. It then saves
 * the photo to MediaStore, opens it from the snackbar and shares it. The second test, on station
 * layout4, checks that the media buttons come from the station's contacts and that one of them
 * opens the photo screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import host.AppRunner;
import host.StartApp;
import host.Station;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    @Test
    public void pickedPhotoIsFramedSavedOpenedAndShared() throws Exception {
        MainActivity main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_MEDIA);
        PageScreens.tap(main, main.getString(R.string.contact_whatsapp_to_live));
        // started() reads the intent recorded by this tap alone, so this asserts that the
        // live-contact button asked for the store page of that package.
        assertEquals("market://details?id=com.whatsapp", PageScreens.started().getDataString());

        // a device without a camera app: the photo screen asks the gallery for a picture
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        PageScreens.tap(main, main.getString(R.string.photo_dialog_take_a_photo));
        // The for-result record keeps the intent together with its request code, and receiveResult
        // needs both to route the answer back.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Checking is switched off again so that the later open and share starts get recorded
        // without resolve infos of their own.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The picture is written as a real 300x400 PNG in the app's cache, so that the file URI
        // handed back can be decoded like a gallery file.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap blue = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This delivers RESULT_OK with the file URI, as if the gallery had returned that picture.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        StartApp.idle(300);

        // the station's frame, scaled to the photo's width, sits on its bottom edge
        Bitmap photo = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.photo_image_view)).getDrawable()).getBitmap();
        // The framed photo keeps the picked size of 300x400, which shows that the frame is drawn
        // over the picture rather than added around it.
        assertEquals(300, photo.getWidth());
        assertEquals(400, photo.getHeight());
        // Point (150, 50) lies near the top, away from the frame, so it must still be the picked
        // blue.
        assertEquals(Color.BLUE, photo.getPixel(150, 50));
        Bitmap frame = RadioTelveniaApplication.getRadioResult().getPhotoFrame();
        // Point (150, 396) lies four pixels above the bottom edge; it must carry the frame's
        // colour at (128, 252), and the next line rules out that both simply read blue.
        assertEquals(frame.getPixel(128, 252), photo.getPixel(150, 396));
        assertNotEquals(Color.BLUE, photo.getPixel(150, 396));

        PageScreens.tap(main.findViewById(R.id.photo_save_imagebutton));
        // Exactly one image row in external MediaStore shows that the save tap stored the photo
        // once.
        try (Cursor saved = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, saved.getCount());
        }
        // This taps the snackbar action text by way of its nearest clickable view, which opens the
        // saved image.
        PageScreens.tap(main, main.getString(R.string.photo_saved_snack_action_msg));
        Intent open = PageScreens.started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Only the image/ prefix is checked, so the test does not depend on the exact MIME type of
        // the saved file.
        assertTrue(open.getType().startsWith("image/"));

        PageScreens.tap(main.findViewById(R.id.photo_share_imagebutton));
        Intent share = PageScreens.started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared image travels as the EXTRA_STREAM URI, and the caption is the share text of
        // the station result.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(RadioTelveniaApplication.getRadioResult().getShareText(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Station("layout4")
    public void mediaLayout4ButtonsComeFromTheStationsContacts() {
        // This test uses the layout4 station data; each awaited label must appear on the media
        // tab.
        MainActivity main = PageScreens.start();
        PageScreens.tab(main, MainActivity.TAB_MEDIA);
        for (String button : new String[]{"WRITE TO THE STUDIO", "FACEBOOK", "TIKTOK", "YOUTUBE", "TWITTER"}) {
            PageScreens.await(main, button);
        }
        PageScreens.tap(main, "INSTAGRAM");
        // The Instagram address comes from the station's contact data, not from a resource.
        assertEquals("https://www.instagram.com/radiostandin", PageScreens.started().getDataString());
        PageScreens.tap(main, "TAKE A PHOTO");
        // The photo screen opens as a child fragment of the media tab and is found there by its
        // TAG.
        assertNotNull(main.getFragmentAt(MainActivity.TAB_MEDIA).getChildFragmentManager().findFragmentByTag(PhotoFragment.TAG));
    }
}
