package app.extras;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Transformation;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helpers the screens share: colours, sizes, backgrounds, image options, bitmap download and
 * scaling, installed apps, network state, messages, sharing, and feed text.
 */
@SuppressWarnings("deprecation")
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /** Connect and read timeout of a bitmap download. */
    private static final int DOWNLOAD_TIMEOUT_MS = 10000;
    /** The longest the main thread waits for a bitmap download before it goes on without it. */
    private static final long MAIN_THREAD_WAIT_MS = 4000;
    /** Images loaded through getImageTransformation are scaled down to at most this size on the longer side. */
    private static final int MAX_IMAGE_SIZE = 1024;
    /** Corner radius of the card background, in dp. */
    private static final float CARD_CORNER_DP = 8f;

    private static final ExecutorService downloadExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AppUtils-download");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Shades a colour by a factor, alpha kept. A factor up to 1 darkens: each of red, green and
     * blue is multiplied by it (0.8 gives a darker shade, as for the status bar). A factor above 1
     * lightens: each channel's distance to white is divided by it (1.25 moves a fifth of the way
     * to white, 2 half the way). For example (#804020, 0.5) gives #402010 and (#804020, 2) gives
     * #C0A090.
     */
    public static int shadeColor(int color, float factor) {
        return Color.argb(Color.alpha(color), shadeChannel(Color.red(color), factor),
                shadeChannel(Color.green(color), factor), shadeChannel(Color.blue(color), factor));
    }

    private static int shadeChannel(int value, float factor) {
        float shaded = factor <= 1f ? value * Math.max(factor, 0f) : 255f - (255f - value) / factor;
        return Math.min(255, Math.max(0, Math.round(shaded)));
    }

    /** The colour with its alpha multiplied by the given fraction (0 transparent, 1 unchanged). */
    public static int applyAlpha(int color, float alpha) {
        float fraction = Math.min(1f, Math.max(0f, alpha));
        return Color.argb(Math.round(Color.alpha(color) * fraction), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Colours a horizontal progress bar: the filled part and the track behind it. */
    public static void tintProgressBar(ProgressBar progressBar, int progressColor, int backgroundColor) {
        if (progressBar == null) {
            return;
        }
        progressBar.setProgressTintList(ColorStateList.valueOf(progressColor));
        progressBar.setSecondaryProgressTintList(ColorStateList.valueOf(progressColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    /** Density-independent pixels to pixels on this screen. */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * A new background for a menu or media card: a rounded rectangle in the theme's highlight
     * colour. Each call gives its own drawable, so every card can have one.
     */
    public static Drawable getCardBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(MainActivity.highlightColor);
        background.setCornerRadius(CARD_CORNER_DP * Resources.getSystem().getDisplayMetrics().density);
        return background;
    }

    /** The image shown while a remote image loads. */
    public static int getPlaceholder() {
        return R.drawable.grey_background;
    }

    /**
     * The Picasso transformation for remote covers and thumbnails: an image larger than
     * MAX_IMAGE_SIZE on its longer side is scaled down to it, aspect kept; smaller ones pass as they are.
     */
    public static Transformation getImageTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int longer = Math.max(source.getWidth(), source.getHeight());
                if (longer <= MAX_IMAGE_SIZE) {
                    return source;
                }
                float scale = (float) MAX_IMAGE_SIZE / longer;
                Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                        Math.max(1, Math.round(source.getHeight() * scale)), true);
                if (scaled != source) {
                    source.recycle();
                }
                return scaled;
            }

            @Override
            public String key() {
                return "maxSize" + MAX_IMAGE_SIZE;
            }
        };
    }

    /** The Glide options for remote thumbnails: the original and the resized image are cached on disk. */
    public static RequestOptions getImageOptions() {
        return new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Downloads an image and decodes it; null when the address is empty, the download fails or the
     * data is no image. Callers may be on the main thread: there the download runs on a worker
     * thread and the caller waits at most MAIN_THREAD_WAIT_MS for it.
     */
    public static Bitmap getBitmapFromUrl(final String url) {
        if (url == null || url.equals("") || url.equals("null")) {
            return null;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return downloadBitmap(url);
        }
        Future<Bitmap> download = downloadExecutor.submit(() -> downloadBitmap(url));
        try {
            return download.get(MAIN_THREAD_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            download.cancel(true);
            Log.e(TAG, "getBitmapFromUrl timed out " + url);
        } catch (ExecutionException e) {
            Log.e(TAG, e.getCause() != null ? e.getCause().toString() : e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, e.toString());
        }
        return null;
    }

    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            connection.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "getBitmapFromUrl HTTP " + status + " " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            Log.e(TAG, "getBitmapFromUrl " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The bitmap scaled to exactly width x height, filtered. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The main background made fit for a TV screen: the middle part with the 16:9 landscape shape
     * of a TV, scaled down to 1920x1080 when larger.
     */
    public static Bitmap prepareTvBackground(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (width * 9L > height * 16L) {
            cropWidth = Math.max(1, (int) (height * 16L / 9L));
        } else {
            cropHeight = Math.max(1, (int) (width * 9L / 16L));
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        if (cropWidth > 1920) {
            return Bitmap.createScaledBitmap(cropped, 1920, 1080, true);
        }
        return cropped;
    }

    /** Whether an app with this package name is installed (it must be listed under queries in the manifest). */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows a message to the user: a snackbar on the given view, or a toast when there is no view
     * that can hold a snackbar.
     */
    public static void showMessage(Activity activity, View view, String message) {
        if (view != null) {
            try {
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                return;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
        Context context = activity != null ? activity : view != null ? view.getContext() : null;
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers the bitmap, with the text, to the apps that can send an image. The image is stored as
     * a JPEG in the shared Pictures collection first, since the receiving app needs a URI it can
     * read.
     */
    public static void shareImage(Context context, Bitmap bitmap, String text) {
        Uri uri = PhotoHelper.storeInGallery(context, bitmap, PhotoHelper.newPictureName());
        if (uri == null) {
            Toast.makeText(context, R.string.share_image_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null && !text.equals("")) {
            share.putExtra(Intent.EXTRA_TEXT, text);
        }
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The news feed text as a JSONObject (the feed is a JSON document; a byte order mark and
     * surrounding white space are allowed). Text that is no JSON object gives an empty object, so
     * the parser after it reports the missing data.
     */
    public static JSONObject parseJson(String text) {
        if (text == null) {
            return new JSONObject();
        }
        String json = text.trim();
        if (json.startsWith("\uFEFF")) {
            json = json.substring(1).trim();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "parseJson " + e);
            return new JSONObject();
        }
    }

    /**
     * HTML to plain text: tags become layout (paragraphs and line breaks become new lines),
     * entities become characters, images become U+FFFC. Ends trimmed; null gives "".
     */
    public static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        CharSequence text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
        return text.toString().trim();
    }

    /**
     * The day's name in the device's language for a day code "mon".."sun" (any case); an unknown
     * code is returned as it is, null gives "".
     */
    public static String getDayName(Context context, String dayCode) {
        if (dayCode == null) {
            return "";
        }
        String[] codes = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        int[] days = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
        String code = dayCode.trim().toLowerCase(Locale.US);
        for (int i = 0; i < codes.length; i++) {
            if (code.equals(codes[i])) {
                Locale locale = context != null ? getLocale(context) : Locale.getDefault();
                return DateFormatSymbols.getInstance(locale).getWeekdays()[days[i]];
            }
        }
        return dayCode;
    }

    private static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
