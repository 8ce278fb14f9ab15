package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Tap target of the player notification and of the planning reminder. It brings the running main
 * screen to the front (MainActivity is singleTask), or starts the app when it is not running, and
 * finishes at once.
 */
public class NotificationPlayerActivity extends Activity {

    private static final String TAG = NotificationPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity main = MainActivity.getInstance();
        Intent intent;
        // A finishing or destroyed instance cannot be shown again, so in that case the app is
        // started afresh.
        if (main != null && !main.isFinishing() && !main.isDestroyed()) {
            Log.d(TAG, "bring MainActivity to front");
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            Log.d(TAG, "start the app");
            intent = new Intent(this, SplashActivity.class);
        }
        startActivity(intent);
        // Finishes at once, so this activity never stays in the back stack.
        finish();
    }
}
