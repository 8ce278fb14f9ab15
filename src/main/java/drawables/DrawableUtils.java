package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Drawable look-up that works on every API level the app supports.
 */
public class DrawableUtils {

    public static Drawable getDrawable(Context context, int resId) {
        // ContextCompat picks the call the running API level offers, so callers need no version
        // check.
        return ContextCompat.getDrawable(context, resId);
    }
}
