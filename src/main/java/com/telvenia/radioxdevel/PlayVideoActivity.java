package com.telvenia.radioxdevel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.utils.MyBass;

import app.extras.AppUtils;
import app.extras.UrlBuilder;

import f6.u_2;

import g6.q0_2;

import l4.i3_2;
import l4.p2_2;
import l4.t2_2;
import l4.v3_2;
import l4.y1_2;

import o5.q_2;

/**
 * Full-screen player screen. The extra "param3" picks the mode: "audio" uses the portrait ad
 * layout, "video" or null uses the landscape layout. The URLs and media type are static, so a new
 * launch overwrites the values of any earlier instance.
 */
public class PlayVideoActivity extends FragmentActivity {
    public static final String TAG = PlayVideoActivity.class.getSimpleName();

    private FrameLayout playerLayout;
    public static PlayVideoActivity instance;
    int counter = 0;


    String currentStreamUrl = "";

    private i3_2 player;
    private PlayerView playerView;
    private ImageView pipButton;

    boolean pausedByApp = false;
    private static String streamUrl;
    private static String tagUrl;
    private static String mediaType;
    public static Boolean wasPlayingOnPause;
    public static boolean playbackEnded;
    private q4.d_2 adsLoader;
    private p5.e_2 getAdsLoader(y1_2.b_2 keyBuilder) {
        return adsLoader;
    }

    private void initVideo(String url, String tag) {
        loadMedia(url, tag, true);
    }

    /**
     * With withPlaying false the item is only set and prepared, not started.
     */
    private void loadMedia(String url, String tag, boolean withPlaying) {
        Log.d(TAG, "initializePlayer initVideo  sPlayer " + (player != null) + " streamUrl " + url + " tagUrl " + tag);

        // the same stream already playing is not reloaded
        if(player.z() && currentStreamUrl.equals(url)){
            Log.d(TAG, "initializePlayer initVideo 2 exit");
            return;
        }

        currentStreamUrl = url;

        y1_2.c_2 videoItem = new y1_2.c_2().j(Uri.parse(url));
        if(tag != null) {
            videoItem.b(Uri.parse(tag));
        }
        player.f0(videoItem.a());
        player.a0();

        if(withPlaying) {
            player.t(true);
        }
    }

    private void initializePlayer() {
        Log.d(TAG, "initializePlayer 1");

        if (player == null) {
            Log.d(TAG, "initializePlayer 2 ");
            u_2 dataSourceFactory =
                    new u_2(this, q0_2
                            .k0(this, getString(R.string.app_name)));
            q_2 mediaSourceFactory = new q_2(dataSourceFactory).n(
                    (y1_2.b_2 keyBuilder) -> getAdsLoader(keyBuilder)).m(playerView);

            player = new i3_2.a_2(this).b(mediaSourceFactory).a();

            player.q(new t2_2.d_2() {
                @Override
                public void T(int playbackState) {
                    Log.d(TAG, "initializePlayer onPlaybackStateChanged " + playbackState);

                    switch (playbackState) {
                        case 1:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_IDLE");
                            playerView.setKeepScreenOn(false);
                            break;
                        case 2:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_BUFFERING");
                            playerView.setKeepScreenOn(true);
                            break;
                        case 3:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_READY");
                            playerView.setKeepScreenOn(true);
                            break;
                        case 4:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_ENDED");
                            playerView.setKeepScreenOn(false);

                            // Only launches that carry a media type close themselves when playback
                            // ends. Plain video started through start() stays open.
                            if(mediaType != null) {
                                finish();
                            }
                            break;
                        default:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged default");
                            break;
                    }
                }

                @Override
                public void b0(p2_2 error) {
                    Log.d(TAG, "initializePlayer onPlayerError errorCode: " + error.d + " - " + error.e());

                    // 2004: bad HTTP status, 2001: network connection failed
                    if(error.d == 2004) {
                        // Retries with the static URLs taken from the launching intent, not with
                        // currentStreamUrl.
                        initVideo(streamUrl, tagUrl);
                    } else if(error.d == 2001) {
                        String playerErrorString = getString(R.string.cant_play_error_msg) + ' ' + getString(R.string.splash_dialog_check_connection_msg);
                        AppUtils.showMessage(instance, findViewById(R.id.player_layout), playerErrorString);
                    }
                }

                @Override
                public void e0(t2_2 eventPlayer, t2_2.c_2 events) {
                    Log.d(TAG, "initializePlayer onEvents " + events.c(0));
                    t2_2.d_2.super.e0(eventPlayer, events);
                }

                @Override
                public void K(v3_2 trackGroups) {

                    Log.d(TAG, "initializePlayer onTracksChanged A " + trackGroups.c());

                    // Any exception while reading tracks is logged and ignored, so a malformed
                    // track list cannot crash the callback.
                    try {
                        if (trackGroups.c().size() > 0) {
                            Log.d(TAG, "initializePlayer onTracksChanged B " + trackGroups.c().get(0).c().e);
                            t2_2.d_2.super.K(trackGroups);

                            // In audio mode, the first group's value not being "0" ends the ad.
                            // The flag is set, the MyBass stream is restarted and the screen
                            // closes.
                            if (mediaType != null && (mediaType.equals("audio"))) {
                                if (!trackGroups.c().get(0).c().e.equals("0")) {

                                    player.m0(0f);
                                    Log.d(TAG, "initializePlayer onTracksChanged audio end");

                                    playbackEnded = true;

                                    MyBass myBass = MyBass.instance;
                                    myBass.playUrl(myBass.getStreamUrl(), false);

                                    finish();
                                }
                            } else if (mediaType != null && (mediaType.equals("video"))) {
                                if (!trackGroups.c().get(0).c().e.equals("0")) {
                                    Log.d(TAG, "initializePlayer onTracksChanged video end");
                                    playbackEnded = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
            // Attached only when a new player is built. releaseExoPlayer detaches it by passing
            // null.
            adsLoader.m(player);
        }

        // Runs on every call, so a reused player is bound to the view again.
        playerView.setPlayer(player);
        setControllerVisible(mediaType == null);

        Log.d(TAG, "initializePlayer 3");

        // After an app-initiated pause the current item is resumed in place. Otherwise the static
        // URLs are loaded again from the start.
        if (getPausedByApp()) {
            Log.d(TAG, "initializePlayer 4a resumeVideo");
            resumePlayer();
        } else {
            Log.d(TAG, "initializePlayer 4b initVideo");
            initVideo(streamUrl, tagUrl);
        }
    }

    private void releaseExoPlayer() {
        Log.d(TAG, "releaseExoPlayer");

        try {
            if (adsLoader != null) {
                // Detached first, so the loader no longer holds the player being released.
                adsLoader.m(null);
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
            if (player != null) {
                player.l0();
                player = null;
            }
        } catch(NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void setControllerVisible(boolean visible) {
        if(playerView != null) {
            // On TV the controller is always off, whatever is asked.
            playerView.setUseController(visible && !MainActivity.isTvMode());
        }
    }

    public static void setWasPlayingOnPause(Boolean value) {
        wasPlayingOnPause = value;
    }

    /**
     * Passes a null media type. The controller then stays usable (except on TV), and reaching the
     * end does not close the screen.
     */
    public static void start(Context context, String streamUrl, String tagUrl) {
        startVideoActivity(context, streamUrl, tagUrl, null);
    }

    public static void startVideoActivity(Context context, String streamUrl, String tagUrl, String mediaType) {
        Log.d(TAG, "startVideoActivity 1");

        // A launch goes through when there is no instance or the current one is still alive. While
        // an instance is finishing, new launch requests are dropped.
        if(instance == null || !instance.isFinishing()) {
            Log.d(TAG, "startVideoActivity 2 " + streamUrl + " " + tagUrl + " " + mediaType);
            Intent intent = new Intent(context, PlayVideoActivity.class);
            intent.putExtra("param1", streamUrl);
            intent.putExtra("param2", tagUrl);
            intent.putExtra("param3", mediaType);
            context.startActivity(intent);
        }
    }

    public void pausePlayer() {
        if (player != null && player.z()) {
            player.pause();
            pausedByApp = true;
        }
    }

    public void resumePlayer() {
        if (player != null && !player.z()) {
            player.i0();
            pausedByApp = false;
        }
    }

    public void startPlayer() {
        if (player != null && player.z()) {
            player.n0();
            pausedByApp = false;
        }
    }

    @Override
    public boolean isInPictureInPictureMode() {
        // Picture-in-picture only exists from N onward; older versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return super.isInPictureInPictureMode();
        else
            return false;
    }

    public Boolean getPausedByApp() {
        return pausedByApp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        streamUrl = (String) getIntent().getSerializableExtra("param1");
        tagUrl = (String) getIntent().getSerializableExtra("param2");

        try {
            // If reading the extra throws a NullPointerException, the media type falls back to
            // null, meaning plain video mode.
            mediaType = (String) getIntent().getSerializableExtra("param3");
        } catch(NullPointerException e) {
            mediaType = null;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (mediaType != null && (mediaType.equals("audio"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_play_video_vast);

            // A white colorPrimaryDark would leave the ad screen blank-looking. The backgrounds
            // and shutter switch to colorPrimary instead.
            if(getColor(R.color.colorPrimaryDark) == Color.parseColor("#ffffff")) {
                findViewById(R.id.player_constraint_layout).setBackgroundColor(getColor(R.color.colorPrimary));
                findViewById(R.id.player_view).setBackgroundColor(getColor(R.color.colorPrimary));
                ((PlayerView) findViewById(R.id.player_view)).setShutterBackgroundColor(getColor(R.color.colorPrimary));
            }

        } else {
            if (!MainActivity.isTvMode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            setContentView(R.layout.activity_play_video);
        }

        // Set before any player callback can fire; the error handler shows its message through
        // this static reference.
        instance = this;

        r0.a_2.l(this);

        playerLayout = findViewById(R.id.player_layout);
        playerView = findViewById(R.id.player_view);
        pipButton = findViewById(R.id.pip_button);
        // Created here, before onStart or onResume call initializePlayer, which depends on it.
        adsLoader = new q4.d_2.b_2(this).a();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // The ads loader is finished before the player is detached and released.
        adsLoader.k();
        releaseExoPlayer();
        // Cleared so that startVideoActivity no longer sees this finished screen.
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Read before any release below, while the player still exists.
        wasPlayingOnPause = player.z();

        // Lifecycle is split on q0_2.a: at 23 or below the player is set up in onResume and
        // handled in onPause, above 23 in onStart and onStop. Both branches must be changed
        // together, or the player is built twice or never released.
        if (q0_2.a <= 23) {
            Log.d(TAG, "onPause 1");
            if (playerView != null) {
                Log.d(TAG, "onPause 2");
                playerView.onPause();
            }
            if(MainActivity.isTvMode()) {
                releaseExoPlayer();
                Log.d(TAG, "onStop 3a");
            } else {
                // With VAST enabled and playback not ended, the player is only paused. pausedByApp
                // then makes initializePlayer resume instead of reloading.
                if(UrlBuilder.isVastEnabled() && player != null && !playbackEnded) {
                    Log.d(TAG, "onStop 3b");
                    pausePlayer();
                } else {
                    Log.d(TAG, "onStop 3c");
                    startPlayer();
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {

        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        try {
            Log.d(TAG, "onPictureInPictureModeChanged " + isInPictureInPictureMode);
            if (isInPictureInPictureMode) {
                // The pip button is hidden while in picture-in-picture. Leaving it turns the
                // controller back on (TV excepted) and returns focus to the view.
                pipButton.setVisibility(View.GONE);
            } else {
                setControllerVisible(true);
                playerView.requestFocus();
            }
        } catch(NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume 1");

        // Also rebuilds when the player is null, which happens after releaseExoPlayer ran in
        // onStop or onPause.
        if (q0_2.a <= 23 || player == null) {
            Log.d(TAG, "onResume 2");
            initializePlayer();
            if (playerView != null) {
                Log.d(TAG, "onResume 3");
                playerView.onResume();
            }
        }

        if (mediaType != null && (mediaType.equals("audio"))) {
            Log.d(TAG, "onResume 4");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            Log.d(TAG, "onResume 6");
            if (!MainActivity.isTvMode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();// no saved state is kept
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart 1");
        // Counterpart of the check in onResume and onPause; the two paths must stay exclusive.
        if (q0_2.a > 23) {
            initializePlayer();
            if (playerView != null) {
                Log.d(TAG, "onStart 2");
                playerView.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        if (q0_2.a > 23) {
            Log.d(TAG, "onStop 1");
            if (playerView != null) {
                Log.d(TAG, "onStop 2");
                playerView.onPause();
            }
            if(MainActivity.isTvMode()) {
                releaseExoPlayer();
                Log.d(TAG, "onStop 3a");
            } else {
                // Same decision as in onPause, except that the fallback here releases the player
                // rather than calling startPlayer.
                if(UrlBuilder.isVastEnabled() && player != null && !playbackEnded) {
                    Log.d(TAG, "onStop 3b");
                    pausePlayer();
                } else {
                    Log.d(TAG, "onStop 3c");
                    releaseExoPlayer();
                }
            }
        }

        // Non-TV devices go back to portrait when this screen stops, so the previous screen is not
        // left in landscape.
        if (!MainActivity.isTvMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(TAG, "onUserLeaveHint");
    }
}
