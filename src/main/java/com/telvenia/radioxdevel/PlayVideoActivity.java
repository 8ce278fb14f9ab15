/*
 * Full-screen ExoPlayer screen that plays one stream URL, with an optional IMA ad tag, and sets up
 * its window and orientation from an optional media type. The launch values travel as intent
 * extras, are copied into static fields in onCreate, and are read later by initializePlayer,
 * loadMedia and the player listener. The player is built in onStart above SDK M, or in onResume at
 * M or below, and is paused, stopped or released in the matching onStop or onPause. In audio mode,
 * once non-ad tracks appear, the player is muted, the MyBass stream is restarted and the screen
 * finishes. The static instance, wasPlayingOnPause and playbackEnded fields expose the screen's
 * state outside the instance.
 */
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

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.MediaItem;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;

public class PlayVideoActivity extends FragmentActivity {
    public static final String TAG = PlayVideoActivity.class.getSimpleName();

    private FrameLayout playerLayout;
    /**
     * Set in onCreate and cleared in onDestroy; startVideoActivity checks it, and the network
     * error message uses it as its context.
     */
    public static PlayVideoActivity instance;
    int counter = 0;


    /**
     * Last URL handed to the player by loadMedia; together with isPlaying it stops the same stream
     * from being reloaded.
     */
    String currentStreamUrl = "";

    private ExoPlayer player;
    private PlayerView playerView;
    private ImageView pipButton;

    /**
     * Set only by pausePlayer and cleared by resumePlayer and stopPlayer; when set,
     * initializePlayer resumes instead of loading the media again.
     */
    boolean pausedByApp = false;
    /**
     * Static, so each launch overwrites the values of any earlier one; the listener's error retry
     * reads them too.
     */
    private static String streamUrl;
    private static String tagUrl;
    private static String mediaType;
    public static Boolean wasPlayingOnPause;
    /**
     * Reset in onCreate and set by onTracksChanged; onPause and onStop read it to choose between
     * pausing and stopping or releasing.
     */
    public static boolean playbackEnded;
    private ImaAdsLoader adsLoader;
    /**
     * Returns the single loader built in onCreate for every ads configuration; the argument is not
     * read.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        return adsLoader;
    }

    private void initVideo(String url, String tag) {
        loadMedia(url, tag, true);
    }

    /**
     * The player must already be built, since isPlaying is called on it. For example, while URL A
     * plays, a call with A returns at once, but a call with B replaces the media item and prepares
     * it again.
     */
    private void loadMedia(String url, String tag, boolean withPlaying) {
        Log.d(TAG, "initializePlayer initVideo  sPlayer " + (player != null) + " streamUrl " + url + " tagUrl " + tag);

        // the same stream already playing is not reloaded
        if(player.isPlaying() && currentStreamUrl.equals(url)){
            Log.d(TAG, "initializePlayer initVideo 2 exit");
            return;
        }

        currentStreamUrl = url;

        MediaItem.Builder videoItem = new MediaItem.Builder().setUri(Uri.parse(url));
        // With a null tag the item has no ad tag, so only the content is played.
        if(tag != null) {
            videoItem.setAdTagUri(Uri.parse(tag));
        }
        player.setMediaItem(videoItem.build());
        player.prepare();

        // When withPlaying is false, play-when-ready keeps whatever value it already had.
        if(withPlaying) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Builds the player once, binds it to the view on every call, then either resumes a paused
     * player or loads streamUrl and tagUrl.
     */
    private void initializePlayer() {
        Log.d(TAG, "initializePlayer 1");

        if (player == null) {
            Log.d(TAG, "initializePlayer 2 ");
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(this, Util
                            .getUserAgent(this, getString(R.string.app_name)));
            // Every ad configuration is resolved through getAdsLoader, and ads are drawn inside
            // playerView.
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory).setAdsLoaderProvider(
                    (MediaItem.AdsConfiguration adsConfiguration) -> getAdsLoader(adsConfiguration)).setAdViewProvider(playerView);

            player = new ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build();

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Log.d(TAG, "initializePlayer onPlaybackStateChanged " + playbackState);

                    // The screen is kept on while buffering or ready and allowed to sleep when
                    // idle or ended.
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_IDLE");
                            playerView.setKeepScreenOn(false);
                            break;
                        case Player.STATE_BUFFERING:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_BUFFERING");
                            playerView.setKeepScreenOn(true);
                            break;
                        case Player.STATE_READY:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_READY");
                            playerView.setKeepScreenOn(true);
                            break;
                        case Player.STATE_ENDED:
                            Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_ENDED");
                            playerView.setKeepScreenOn(false);

                            // Only launches with a media type close at the end; a launch through
                            // start() has no media type and stays open on the last frame.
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
                public void onPlayerError(PlaybackException error) {
                    Log.d(TAG, "initializePlayer onPlayerError errorCode: " + error.errorCode + " - " + error.getErrorCodeName());

                    // A bad HTTP status reloads the launch URLs. After the error the player is not
                    // playing, so loadMedia's early return does not apply.
                    if(error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                        initVideo(streamUrl, tagUrl);
                    } else if(error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                        String playerErrorString = getString(R.string.cant_play_error_msg) + ' ' + getString(R.string.splash_dialog_check_connection_msg);
                        AppUtils.showMessage(instance, findViewById(R.id.player_layout), playerErrorString);
                    }
                }

                @Override
                public void onEvents(Player eventPlayer, Player.Events events) {
                    Log.d(TAG, "initializePlayer onEvents " + events.get(0));
                    Player.Listener.super.onEvents(eventPlayer, events);
                }

                @Override
                public void onTracksChanged(Tracks tracks) {

                    Log.d(TAG, "initializePlayer onTracksChanged A " + tracks.getGroups());

                    try {
                        // Guards the get(0) calls below against an empty track list.
                        if (tracks.getGroups().size() > 0) {
                            Log.d(TAG, "initializePlayer onTracksChanged B " + tracks.getGroups().get(0).getMediaTrackGroup().id);
                            Player.Listener.super.onTracksChanged(tracks);

                            // In audio mode, content tracks (no ad playing) end the ad.
                            // The flag is set, the MyBass stream is restarted and the screen
                            // closes.
                            if (mediaType != null && (mediaType.equals("audio"))) {
                                if (!player.isPlayingAd()) {

                                    player.setVolume(0f);
                                    Log.d(TAG, "initializePlayer onTracksChanged audio end");

                                    playbackEnded = true;

                                    // If the MyBass instance is null, the resulting exception is
                                    // caught below, and the screen neither restarts the stream nor
                                    // finishes.
                                    MyBass myBass = MyBass.instance;
                                    myBass.playUrl(myBass.getStreamUrl(), false);

                                    finish();
                                }
                            } else if (mediaType != null && (mediaType.equals("video"))) {
                                // In video mode this only sets the flag; the screen itself is
                                // closed by the STATE_ENDED branch.
                                if (!tracks.getGroups().get(0).getMediaTrackGroup().id.equals("0")) {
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
            // Links the ads loader to the new player before any media item is set.
            adsLoader.setPlayer(player);
        }

        playerView.setPlayer(player);
        // The controller is shown only for launches without a media type, and never in TV mode.
        setControllerVisible(mediaType == null);

        Log.d(TAG, "initializePlayer 3");

        if (getPausedByApp()) {
            Log.d(TAG, "initializePlayer 4a resumeVideo");
            resumePlayer();
        } else {
            Log.d(TAG, "initializePlayer 4b initVideo");
            initVideo(streamUrl, tagUrl);
        }
    }

    /**
     * Detaches the ads loader and the view before releasing the player. Setting player to null
     * makes the next initializePlayer build a new one. The ads loader itself is released in
     * onDestroy.
     */
    private void releaseExoPlayer() {
        Log.d(TAG, "releaseExoPlayer");

        try {
            if (adsLoader != null) {
                adsLoader.setPlayer(null);
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
            if (player != null) {
                player.release();
                player = null;
            }
        } catch(NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void setControllerVisible(boolean visible) {
        if(playerView != null) {
            playerView.setUseController(visible && !MainActivity.isTvMode());
        }
    }

    public static void setWasPlayingOnPause(Boolean value) {
        wasPlayingOnPause = value;
    }

    /**
     * Launches with a null media type, which gives the controller and no auto-finish on end.
     */
    public static void start(Context context, String streamUrl, String tagUrl) {
        startVideoActivity(context, streamUrl, tagUrl, null);
    }

    public static void startVideoActivity(Context context, String streamUrl, String tagUrl, String mediaType) {
        Log.d(TAG, "startVideoActivity 1");

        // When an instance exists and is finishing, the request is dropped.
        if(instance == null || !instance.isFinishing()) {
            Log.d(TAG, "startVideoActivity 2 " + streamUrl + " " + tagUrl + " " + mediaType);
            Intent intent = new Intent(context, PlayVideoActivity.class);
            // These extra keys are read back in onCreate.
            intent.putExtra("param1", streamUrl);
            intent.putExtra("param2", tagUrl);
            intent.putExtra("param3", mediaType);
            context.startActivity(intent);
        }
    }

    /**
     * Only acts while playing; the flag lets the next initializePlayer resume rather than reload.
     */
    public void pausePlayer() {
        if (player != null && player.isPlaying()) {
            player.pause();
            pausedByApp = true;
        }
    }

    public void resumePlayer() {
        if (player != null && !player.isPlaying()) {
            player.play();
            pausedByApp = false;
        }
    }

    /**
     * Unlike releaseExoPlayer, stop keeps the player object, so initializePlayer later reuses it
     * and loads the media again.
     */
    public void stopPlayer() {
        if (player != null && player.isPlaying()) {
            player.stop();
            pausedByApp = false;
        }
    }

    @Override
    public boolean isInPictureInPictureMode() {
        // Picture-in-picture exists only from Android N; older versions always report false.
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
        // Each launch starts with its playback not ended; the flag is static.
        playbackEnded = false;

        try {
            mediaType = (String) getIntent().getSerializableExtra("param3");
        } catch(NullPointerException e) {
            mediaType = null;
        }

        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (mediaType != null && (mediaType.equals("audio"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_play_video_vast);

            // When the dark primary colour is white, the player area takes the primary colour as
            // its background instead.
            if(getColor(R.color.colorPrimaryDark) == Color.WHITE) {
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

        instance = this;

        androidx.multidex.MultiDex.install(this);

        playerLayout = findViewById(R.id.player_layout);
        playerView = findViewById(R.id.player_view);
        pipButton = findViewById(R.id.pip_button);
        // Built here because initializePlayer calls setPlayer on it as soon as the player exists.
        adsLoader = new ImaAdsLoader.Builder(this).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // The loader is released before releaseExoPlayer, which then only detaches it from the
        // player.
        adsLoader.release();
        releaseExoPlayer();
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Records the playing state before any pause or stop below; the player must not be null at
        // this point.
        wasPlayingOnPause = player.isPlaying();

        // Lifecycle is split on Util.SDK_INT: at M or below the player is set up in onResume and
        // handled in onPause, above M in onStart and onStop. Both branches must be changed
        // together, or the player is built twice or never released.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            Log.d(TAG, "onPause 1");
            if (playerView != null) {
                Log.d(TAG, "onPause 2");
                playerView.onPause();
            }
            if(MainActivity.isTvMode()) {
                releaseExoPlayer();
                Log.d(TAG, "onStop 3a");
            } else {
                // With VAST enabled and playback not yet ended, the player is paused so it can
                // resume; otherwise it is stopped.
                if(UrlBuilder.isVastEnabled() && player != null && !playbackEnded) {
                    Log.d(TAG, "onStop 3b");
                    pausePlayer();
                } else {
                    Log.d(TAG, "onStop 3c");
                    stopPlayer();
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {

        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        try {
            Log.d(TAG, "onPictureInPictureModeChanged " + isInPictureInPictureMode);
            // Entering picture-in-picture hides the PiP button; leaving it turns the controller on
            // for any media type, subject to TV mode, and refocuses the view.
            if (isInPictureInPictureMode) {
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

        // Above M the player was normally built in onStart, so here it is built only if it is
        // null.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            Log.d(TAG, "onResume 2");
            initializePlayer();
            if (playerView != null) {
                Log.d(TAG, "onResume 3");
                playerView.onResume();
            }
        }

        // The orientation is applied again on every resume, after onStop has set portrait.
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
        // Above M the player lives from onStart to onStop, so it stays while the screen is visible
        // but paused, for example in picture-in-picture.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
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

        if (Util.SDK_INT > Build.VERSION_CODES.M) {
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
                // rather than calling stopPlayer.
                if(UrlBuilder.isVastEnabled() && player != null && !playbackEnded) {
                    Log.d(TAG, "onStop 3b");
                    pausePlayer();
                } else {
                    Log.d(TAG, "onStop 3c");
                    releaseExoPlayer();
                }
            }
        }

        // Leaving the screen outside TV mode always resets the orientation to portrait.
        if (!MainActivity.isTvMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Only logs the hint; super is not called and no picture-in-picture is entered here.
        Log.d(TAG, "onUserLeaveHint");
    }
}
