/*
 * Splash screen that waits for application startup to finish. It fixes the orientation by device
 * type, then a Runnable reposts itself every 200 ms to read RadioTelveniaApplication.initStatus.
 * DONE opens MainActivity and closes the splash, while ERROR shows a retry dialog and polling goes
 * on. A retry requests the config again, and the same polling loop picks up the new status.
 */
package com.telvenia.radioxdevel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telvenia.globusnetworkitalia.R;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Gives the inner Runnable and the dialog listeners the activity to use as Intent and dialog
     * context.
     */
    private SplashActivity currentActivity;

    Handler handler;
    /**
     * Delay in milliseconds between status checks.
     */
    long delayMillis = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        currentActivity = this;

        try {
            // TV mode gets landscape and the TV background, tablets any orientation, and phones
            // portrait. A missing logo_bg view throws here and is caught below.
            if (MainActivity.isTvMode()) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                //Force TV Mode Background
                AppCompatImageView backgroundView = findViewById(R.id.logo_bg);
                backgroundView.setImageResource(R.drawable.bg_radio_tv);
            } else if (getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        // The Handler binds to the main thread's looper here, so statusChecker runs on the UI
        // thread and may start activities and show dialogs.
        handler = new Handler();
        handler.postDelayed(statusChecker, delayMillis);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "OnResume 1");
        // Posts another status check only when MainActivity already exists, in place of any
        // check still pending, so one chain runs.
        if(MainActivity.getInstance() != null) {
            Log.d(TAG, "OnResume 2");
            handler.removeCallbacks(statusChecker);
            handler.postDelayed(statusChecker, delayMillis);
        }
    }

    @Override
    protected void onDestroy() {
        // A splash left before initialization ends stops polling, so it starts nothing later.
        handler.removeCallbacks(statusChecker);
        super.onDestroy();
    }

    Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            // DONE opens MainActivity in a new task and finishes the splash; nothing is reposted,
            // so the polling chain ends.
            if(RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.DONE) {
                Log.d(TAG, "Waiting for initialization 3A initStatus " + RadioTelveniaApplication.initStatus);
                Intent i = new Intent(currentActivity, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else if (RadioTelveniaApplication.initStatus == RadioTelveniaApplication.InitStatus.ERROR){
                Log.d(TAG, "Waiting for initialization 3B initStatus " + RadioTelveniaApplication.initStatus);
                RadioTelveniaApplication.initStatus = RadioTelveniaApplication.InitStatus.PROGRESS;
                handler.postDelayed(statusChecker, delayMillis);
                showError();
            } else {
                Log.d(TAG, "Waiting for initialization 2 initStatus " + RadioTelveniaApplication.initStatus);
                handler.postDelayed(statusChecker, delayMillis);
            }
        }
    };

    /**
     * Swaps the spinner for the error title before the dialog; a missing view throws and is
     * caught, which also skips the dialog.
     */
    public void showError(){
        try {
            findViewById(R.id.splash_progress_bar).setVisibility(View.INVISIBLE);
            ((AppCompatTextView)findViewById(R.id.splash_loading_textview)).setText(R.string.splash_dialog_title);
            showRetryDialog();
        } catch (NullPointerException e){
            Log.e(TAG, e.toString());
        }
    }

    private void showRetryDialog() {
        // Not shown once the activity is finishing. Because setCancelable(false) is set below, the
        // user must pick retry or close.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(currentActivity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.splash_dialog_title)
                .setMessage(R.string.splash_dialog_check_connection_msg)
                .setPositiveButton(R.string.splash_dialog_retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restores the loading UI and asks for the config again with the
                        // application context; the status check that is still running picks up the
                        // result.
                        findViewById(R.id.splash_progress_bar).setVisibility(View.VISIBLE);
                        ((AppCompatTextView)findViewById(R.id.splash_loading_textview)).setText(R.string.loading);
                        RadioTelveniaApplication.requestRadioResult(getApplicationContext());
                    }
                }).setNegativeButton(R.string.splash_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close ends the whole process, not just this screen.
                        finish();
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .create();
            alertDialog.show();
        }
    }
}
