/*
 * Plays a live radio stream or a podcast URL through the BASS audio library, and keeps Android
 * audio focus, a foreground service, the media session and the player notification in step with
 * it. A play request goes from playCurrentUrl or playUrl either to an ad video or, once
 * PlayService is running, to playMusic. playMusic uses StreamOpener on a worker thread to open a
 * new stream or resume a paused one. BASS sync callbacks for metadata, stall, download end and
 * stream end, plus the stallCheck poll, then drive the PlayerListener and reopen the current URL
 * after a lost connection. Most state is static (stream handle, context, media session, service
 * flags, last published metadata), and initBass must run before playback because it configures
 * BASS and creates stallCheck.
 */
package com.telvenia.radioxdevel.utils;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.un4seen.bass.BASS;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.NotificationIntentService;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.nio.ByteBuffer;

import app.extras.AppUtils;
import app.extras.UrlBuilder;
import app.ui.PlayFragment;
import model.FeedItem;
import model.Song;

import org.json.JSONObject;

public class MyBass {
    private static final String TAG = "MyBass";
    /**
     * Read by playInstance, which PlayService and BackupWorker call, so it must be non-null before
     * either of them runs.
     */
    public static MyBass instance = null;
    /**
     * Both are filled by initBass; buildNotification unboxes currentVolume to choose the volume
     * icon, so initBass must run before any notification is built.
     */
    public static Integer maxVolume;
    public static Integer currentVolume;
    public static AudioManager audioManager;
    public static Integer retryLimit = 5;
    /**
     * serviceStarted is set true by PlayService.onStartCommand and false by stopWithNotification
     * or by a failed start; playUrl reads it to decide between playing now and starting the
     * service first. isForeground records whether startForeground last succeeded. endSyncEnabled
     * decides whether endSyncCheck retries after a lost connection.
     */
    public static Boolean serviceStarted = false, isForeground = false, isActive = false, endSyncEnabled = false;
    /**
     * Handle of the current BASS stream; 0 after a failed open. Only the most recent openAndPlay
     * call stores into it, and the static getter shares it with the rest of the app.
     */
    private static int streamHandle;
    /**
     * Static so that the static buildNotification and getContext can reach it; each new instance
     * overwrites it.
     */
    private static Context context;
    PlayerListener listener;
    public NotificationManager notificationManager;
    /**
     * Music volume from before ducking; null when nothing needs restoring.
     */
    private Integer savedVolume;
    private String streamUrl;
    /**
     * Channel state captured at the last focus loss; the focus-gain branch compares against it.
     */
    private int focusState;
    /**
     * Set by downloadSyncProc when a live download ends; endSyncProc reads it to choose between
     * reconnecting and stopping, and endSyncCheck rewrites it from the network state.
     */
    private Boolean connectionLost = false;
    private static MediaType playbackType = null;

    /**
     * Static because buildNotification is static and attaches this session's token below Android
     * R.
     */
    static MediaSessionCompat mMediaSession;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that built this
     * object; stallCheck is scheduled on it.
     */
    Handler handler = new Handler();

    public MyBass(PlayerListener listener, Context context, MediaSessionCompat session) {
        this.listener = listener;
        MyBass.context = context;
        mMediaSession = session;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Counts open requests and is only changed under lock. A slow open can then tell that a newer
     * request has started since it began, and discard its own stream.
     */
    int openId;
    Object lock = new Object();
    /**
     * Number of consecutive stallCheck polls that found the channel neither playing, paused nor
     * stopped.
     */
    double stallCount = 0;

    /**
     * On focus loss this pauses through the listener, but only if the channel was playing. On
     * ducking it lowers music volume to 1. On regaining focus it restores the saved volume.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.d(TAG, "AUDIOFOCUS_GAIN");
                            int active = BASS.BASS_ChannelIsActive(getStreamHandle());
                            // Calls onFocusPause only if the channel was playing when focus was
                            // lost and is now stopped or paused.
                            if (focusState == BASS.BASS_ACTIVE_PLAYING && (active == BASS.BASS_ACTIVE_STOPPED || active == BASS.BASS_ACTIVE_PAUSED)) {
                                listener.onFocusPause();
                            }
                            if (savedVolume != null) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                                savedVolume = null;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.d(TAG, "AUDIOFOCUS_LOSS");
                            // The state is recorded even when the method returns early, so a later
                            // gain compares against the state at this loss.
                            focusState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                            if (focusState != BASS.BASS_ACTIVE_PLAYING) return;
                            listener.onFocusPause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            focusState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                            if (focusState != BASS.BASS_ACTIVE_PLAYING) return;
                            // Example: volume 8 gives savedVolume 8 and volume 1, and gain
                            // restores 8. At volume 0 or 1 nothing changes and savedVolume stays
                            // null, so gain restores nothing.
                            int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            if (value > 1) {
                                savedVolume = value;
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                            focusState = BASS.BASS_ChannelIsActive(MyBass.getStreamHandle());
                            if (focusState != BASS.BASS_ACTIVE_PLAYING) return;
                            listener.onFocusPause();
                            break;
                        default:
                            Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
                            break;
                    }
                }
            };

    /**
     * Fired for Shoutcast, Icecast/OGG and HLS metadata changes. The callback can arrive off the
     * main thread, so the listener call is posted to the main looper.
     */
    BASS.SYNCPROC metaSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "MetaSync dometa 3");
                    // A podcast refreshes its episode info; a live stream refreshes its
                    // now-playing state.
                    if (PlayFragment.hasPodcastSelected()) {
                        listener.showPodcastInfo();
                    } else {
                        listener.onPlaying();
                    }
                }
            });
        }
    };

    BASS.SYNCPROC stallSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            // For a stall sync, data 0 means playback stalled. The stallCheck poll starts 100 ms
            // later and runs until the channel plays, pauses or stops.
            if (data == 0) { // stalled
                Log.d(TAG, "StallSync mtimer step5b");
                handler.postDelayed(stallCheck, 100);
            }
        }
    };

    /**
     * The download of a live stream ending means the connection dropped. The current URL is
     * reopened without an ad, and connectionLost tells endSyncProc to reconnect instead of
     * stopping. A podcast download that ends is a completed file, so it is ignored.
     */
    BASS.SYNCPROC downloadSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) { // download ended
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (!PlayFragment.hasPodcastSelected()) {
                    RadioTelveniaApplication.logEvent("PLAYER_sync_download");
                    playCurrentUrl(false);
                    connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + connectionLost);
                }
            }
        }
    };

    /**
     * Consecutive endSyncCheck runs that found no network; reset to 0 when the network returns,
     * when retrying is disabled, or when retries run out.
     */
    int endRetryCount = 0;

    /**
     * Retries every 1500 ms while the network is down. The first failure logs an analytics event,
     * and the 61st failing check (endRetryCount > 60) stops playback. Counting the first 500 ms
     * delay, the stop comes about 90.5 seconds after the stream ended. Once the network is back,
     * the current URL is reopened without an ad.
     */
    private Runnable endSyncCheck = new Runnable() {
        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");
            if (endSyncEnabled) {
                connectionLost = !AppUtils.isNetworkAvailable(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " + connectionLost);
                if (connectionLost) {
                    endRetryCount++;
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + connectionLost + " " + endRetryCount);
                    if (endRetryCount == 1) {
                        RadioTelveniaApplication.logEvent("PLAYER_after_sync_download_failed");
                    }
                    if (endRetryCount > 60) {
                        endRetryCount = 0;
                        stop();
                    } else {
                        new Handler().postDelayed(endSyncCheck, 1500);
                    }
                } else {
                    endRetryCount = 0;
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + connectionLost);
                    playCurrentUrl(false);
                }
            } else {
                endRetryCount = 0;
                connectionLost = false;
            }
        }
    };

    /**
     * Posted to the main looper. A podcast ending logs its title and hands over to onPodcastEnd. A
     * live stream whose download had ended clears buffering and starts the endSyncCheck retries.
     * Any other live end stops playback.
     */
    BASS.SYNCPROC endSyncProc = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (PlayFragment.hasPodcastSelected()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        Bundle params = new Bundle();
                        // Assumes currentEpisode is set whenever a podcast is selected.
                        params.putString("title", RadioTelveniaApplication.currentEpisode.title);
                        RadioTelveniaApplication.logEventWithParams("PODCAST_end", params);
                        listener.onPodcastEnd(1, true);
                    } else {
                        Log.d(TAG, "EndSync mtimer step6b");
                        if (connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");
                            connectionLost = false;
                            listener.setBuffering(false);
                            new Handler().postDelayed(endSyncCheck, 500);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            stop();
                        }
                    }
                }
            });
        }
    };

    /**
     * Passed to every stream open together with the open id as user data; its body does nothing
     * with the downloaded data.
     */
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * Holds one URL for a single open or resume. Both methods run on the worker thread that
     * playMusic starts, so calls to the listener that are not posted run on that thread too.
     */
    public class StreamOpener {
        String url;

        StreamOpener(final String url) {
            this.url = url;
        }

        /**
         * Frees the old stream, opens the URL (this blocks until prebuffering finishes), and drops
         * the result if a newer open started meanwhile. On success it registers the syncs, starts
         * playback, requests focus and asks PlayService to go foreground; on failure it reports an
         * error and stops.
         */
        public void openAndPlay() {
            int nextOpenId;
            synchronized (lock) {
                // Taking the id before the blocking open lets the check after the open detect any
                // request that started later.
                nextOpenId = ++openId;
            }

            // The previous stream is freed first, so two opens never leave two streams playing.
            BASS.BASS_StreamFree(streamHandle);
            // Listener UI updates are posted to the main looper because this method runs on a
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.setBuffering(false);
                    if (PlayFragment.hasPodcastSelected()) {
                        listener.showPodcastInfo();
                    }
                }
            });
            Log.d(TAG, "OpenUrl step12 play " + url);

            int handle;
            // Podcasts open without BASS_STREAM_BLOCK, so the whole file can be downloaded. Live
            // streams use BASS_STREAM_BLOCK, which downloads and plays in small chunks and suits
            // endless streams.
            if (PlayFragment.hasPodcastSelected()) {
                handle = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, downloadProc, nextOpenId);
            } else {
                handle = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE | BASS.BASS_STREAM_BLOCK, downloadProc, nextOpenId);
            }
            Log.e(TAG, "BASS Error: " + BASS.BASS_ErrorGetCode());
            // Example: open A takes id 1, and open B takes id 2 while A is still connecting. When
            // A returns, openId is 2, so A frees its handle and exits. B then stores its own
            // handle as streamHandle.
            synchronized (lock) {
                if (nextOpenId != openId) {
                    if (handle != 0) {
                        BASS.BASS_StreamFree(handle);
                    }
                    return;
                }
                streamHandle = handle;
            }

            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            String errorText = "";
            // A handle of 0 means the open failed. The message names the most likely cause: no
            // network first, then an unavailable podcast, otherwise an offline radio. The player
            // is then stopped.
            if (streamHandle == 0) {
                errorText = context.getString(R.string.cant_play_error_msg) + "\n\n";
                if (!AppUtils.isNetworkAvailable(context)) {
                    errorText = errorText + context.getString(R.string.splash_dialog_check_connection_msg);
                } else if(PlayFragment.hasPodcastSelected()) {
                    errorText = errorText + context.getString(R.string.podcast_not_available_msg);
                } else {
                    errorText = errorText + context.getString(R.string.radio_offline_msg);
                }
                showError(errorText);
                stop();
            } else {
                // playback of "url" has started
                handler.postDelayed(stallCheck, 100);
                // All syncs are set before BASS_ChannelPlay, so no metadata, stall, end or
                // download event is missed at the start. Each handle carries its own syncs, so
                // they are set again for every newly opened stream.
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSyncProc, 0); // Shoutcast
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSyncProc, 0); // Icecast/OGG
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_HLS_SEGMENT, 0, metaSyncProc, 0); // HLS
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSyncProc, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSyncProc, 0);
                BASS.BASS_ChannelPlay(streamHandle, false);
                // Focus is requested after playback has started, and its result is not checked.
                PlayFragment.startPlanningRefreshLoop = false;
                requestAudioFocus();
                if (MyAndroidAutoMusicService.isCarMode(context)) {
                    listener.onPrepared();
                }
                listener.onPlaybackStarted();
                // PlayService's receiver picks up this local broadcast by its action and posts the
                // foreground notification again.
                Intent serviceIntent = new Intent("com.telvenia.globusnetworkitalia.playservice");
                serviceIntent.setAction("com.telvenia.globusnetworkitalia.startforeground");
                LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
            }
        }

        /**
         * Same sequence as openAndPlay, but the existing paused handle, with its syncs, is reused
         * instead of opening a new stream.
         */
        public void resumePlayback() {
            listener.setBuffering(false);
            if (PlayFragment.hasPodcastSelected()) {
                listener.showPodcastInfo();
            }

            Log.d(TAG, "OpenUrl step12 resume " + url);

            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            String errorText = "";
            // streamHandle is the handle kept from the earlier open; a value of 0 leads to the
            // same error path as a failed open.
            if (streamHandle == 0) {
                errorText = context.getString(R.string.cant_play_error_msg) + "\n\n";
                if (!AppUtils.isNetworkAvailable(context)) {
                    errorText = errorText + context.getString(R.string.splash_dialog_check_connection_msg);
                } else if(PlayFragment.hasPodcastSelected()) {
                    errorText = errorText + context.getString(R.string.podcast_not_available_msg);
                } else {
                    errorText = errorText + context.getString(R.string.radio_offline_msg);
                }
                showError(errorText);
                stop();
            } else {
                // playback of "url" has started; the syncs set when the handle was opened are
                // still on it, so none are added again
                handler.postDelayed(stallCheck, 100);
                BASS.BASS_ChannelPlay(streamHandle, false);
                PlayFragment.startPlanningRefreshLoop = false;
                requestAudioFocus();
                if (MyAndroidAutoMusicService.isCarMode(context)) {
                    listener.onPrepared();
                }
                listener.onPlaybackStarted();
                // Like openAndPlay, this asks PlayService to go foreground again once playback has
                // resumed.
                Intent serviceIntent = new Intent("com.telvenia.globusnetworkitalia.playservice");
                serviceIntent.setAction("com.telvenia.globusnetworkitalia.startforeground");
                LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
            }
        }
    }

    /**
     * Requests permanent music focus with audioFocusListener as the callback and returns the
     * AudioManager result code. openAndPlay and resumePlayback ignore that result, so playback
     * continues even when focus is not granted.
     */
    private int requestAudioFocus() {
        int r = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(TAG, (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "requestAudioFocus AUDIOFOCUS REQUEST GRANTED" : "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " + r);
        return r;
    }

    public enum MediaType {
        STREAM,
        PODCAST
    }

    /**
     * Implementations are called both on the main looper (metadata, end and stall-poll callbacks)
     * and on the playMusic worker thread (onPlaybackStarted, onPrepared, onError through
     * showError, and onStop/onIdle through stop), so they must handle both threads.
     */
    public interface PlayerListener {
        void onPlaying();

        void onPlaybackStarted();

        void showPodcastInfo();

        void setBufferMode(int mode);

        void setBuffering(Boolean buffering);

        void onFocusPause();

        void onError(String message);

        void onPodcastEnd(int step, boolean sync);

        void onStop();

        void onPrepared();

        void onIdle();
    }

    /**
     * Foreground service that starts playback on each start command and shows the player
     * notification with id 502. It then listens for local start/stop-foreground broadcasts sent by
     * StreamOpener and stopWithNotification.
     */
    public static class PlayService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                Log.d(TAG, "play step 8");
                // serviceStarted is set before playback begins, so a playUrl call that arrives
                // meanwhile plays directly and does not start the service again.
                serviceStarted = true;
                MyBass.playInstance();
                Log.d(TAG, "play step 10 502");
                isForeground = true;
                // The play request is made before the service goes foreground. If going foreground
                // throws, playMusic has already been called, and only serviceStarted is reset so
                // that the next playUrl starts the service again.
                startForeground(502, buildNotification());

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.telvenia.globusnetworkitalia.startforeground");
                intentFilter.addAction("com.telvenia.globusnetworkitalia.stopforeground");
                // The receiver is registered on every start command, in place of the earlier
                // registration; onDestroy unregisters it.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
            } catch (NullPointerException | ForegroundServiceStartNotAllowedException e) {
                Log.e(TAG, "PlayService onStartCommand " + e.toString());
                Log.d(TAG, "buildNotificationPlayer 11");
                serviceStarted = false;
            }
            // START_STICKY lets the system recreate the service after it is killed; that runs
            // onStartCommand again and so calls playInstance again.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Stop: leaves foreground (the notification is detached on Android N and later, removed
         * before N) and stops the service below Android O or when it was foreground. Start: goes
         * foreground again with a freshly built notification.
         */
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                if (intent.getAction().equals("com.telvenia.globusnetworkitalia.stopforeground")) {
                    Log.d(TAG, "stopMusicService 1");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_DETACH);
                    } else {
                        stopForeground(true);
                    }
                    // On Android O and later, a stop that arrives while isForeground is false
                    // leaves the service running; only the foreground state is dropped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isForeground) {
                        Log.d(TAG, "stopMusicService 2a");
                        stopSelf();
                    } else {
                        Log.d(TAG, "stopMusicService 2b");
                    }
                    isForeground = false;
                } else if (intent.getAction().equals("com.telvenia.globusnetworkitalia.startforeground")) {
                    try {
                        Log.d(TAG, "PlayService 1");
                        startForeground(502, buildNotification());
                        isForeground = true;
                    } catch (NumberFormatException | ForegroundServiceStartNotAllowedException e) {
                        Log.e(TAG, e.toString());
                        Log.d(TAG, "buildNotificationPlayer 10");
                    }
                }
            }
        };
    }

    /**
     * WorkManager entry point that only calls playInstance and always reports success, whatever
     * playback does.
     */
    public static class BackupWorker extends Worker {
        public BackupWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public ListenableWorker.Result doWork() {
            Log.d(TAG, "play step 8a");
            MyBass.playInstance();
            return Result.success();
        }
    }

    /**
     * Launches the ad player with the first channel's URL and the ad tag URL. It needs at least
     * one channel and a live MainActivity instance.
     */
    private static void openVideoPlayer(String url) {
        FeedItem channel = RadioTelveniaApplication.getRadioResult().getChannels().get(0);
        PlayVideoActivity.startVideoActivity(MainActivity.getInstance(), channel.url, url, "audio");
    }

    /**
     * Reads streamUrl into url before the thread starts, so a later setStreamUrl does not change
     * this request; a null streamUrl becomes the text "null".
     */
    public void playMusic() {
        String url = String.valueOf(streamUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread because opening a stream blocks while it prebuffers.
                // Stopped leads to a new open and paused to a resume; a channel that is playing or
                // stalled is left as it is. A handle that was never set or has been freed also
                // reads as stopped.
                int active = BASS.BASS_ChannelIsActive(streamHandle);
                StreamOpener opener = new StreamOpener(url);
                if (active == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(TAG, "playMusic play");
                    opener.openAndPlay();
                } else if (active == BASS.BASS_ACTIVE_PAUSED) {
                    Log.d(TAG, "playMusic resume");
                    opener.resumePlayback();
                }
            }
        }).start();
    }

    /**
     * forever=true lets playUrl show the pre-roll ad first.
     */
    public void playDefault() {
        playCurrentUrl(true);
    }

    /**
     * Ignores a null or empty URL, stores it, then either shows an ad or plays. The ad path
     * returns without starting playback. Otherwise it logs a podcast or live analytics event and
     * plays now if the service is running, or starts PlayService, whose onStartCommand calls
     * playMusic.
     */
    public void playUrl(final String url, boolean forever) {
        if (url == null || url.equals("")) {
            return;
        }
        streamUrl = url;
        // An ad is only possible outside car mode, with forever set and VAST enabled, and only
        // when the built tag URL is non-empty; an empty tag falls through to normal playback.
        if (!MyAndroidAutoMusicService.isCarMode(context) && forever && UrlBuilder.isVastEnabled()) {
            String adTagUrl;
            if (PlayFragment.hasPodcastSelected()) {
                adTagUrl = UrlBuilder.buildVastTagUrl("audio_on_demand");
            } else {
                adTagUrl = UrlBuilder.buildVastTagUrl("audio_live");
            }
            if (adTagUrl != null && !adTagUrl.equals("")) {
                // The ad activity is opened 250 ms later on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> openVideoPlayer(adTagUrl), 250);
                return;
            }
        }
        Bundle params;
        String event;
        if (PlayFragment.hasPodcastSelected()) {
            params = new Bundle();
            params.putString("title", RadioTelveniaApplication.currentEpisode.title);
            event = "PODCAST_play";
        } else {
            params = new Bundle();
            params.putString("ViewTitle", PlayFragment.currentTitle);
            event = "ONAIR_play_audio_stream";
        }
        RadioTelveniaApplication.logEventWithParams(event, params);
        if (serviceStarted) {
            playMusic();
        } else {
            // The service is started from a background thread. An IllegalStateException from a
            // disallowed start is only logged, and serviceStarted stays false, so the next request
            // tries to start the service again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (context != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(new Intent(context, PlayService.class));
                            } else {
                                context.startService(new Intent(context, PlayService.class));
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Uses the stored URL, or else the selected channel's URL. The sync recovery paths pass
     * forever=false so that a reconnect never shows an ad. Nothing happens when no URL is
     * available.
     */
    public void playCurrentUrl(boolean forever) {
        Log.d(TAG, "playMusicService 1 " + streamUrl);
        if (streamUrl == null) {
            FeedItem channel = PlayFragment.selectedChannel;
            if (channel != null) {
                streamUrl = channel.url;
            }
        }
        Log.d(TAG, "playMusicService 2 " + streamUrl);
        if (streamUrl != null) {
            playUrl(streamUrl, forever);
        }
    }

    // Re-posts the player notification and pushes the current song info
    // to Android Auto or to the Bluetooth media session.
    public void updateNotification() {
        String songTitle = "";
        String artist = "";
        String album = "";
        Song playlistSong;

        try {
            // All of this, including the media session and car updates, is skipped when
            // notifications are disabled for the radio.
            if (RadioTelveniaApplication.getRadioResult().isNotificationEnabled()) {
                Notification notification = buildNotification();
                notificationManager.notify(502, notification);

                // Title and artist come from the playlist song when one exists, else from the
                // fragment's current title and artist.
                playlistSong = PlayFragment.nowPlaying;

                if (playlistSong != null) {
                    songTitle = playlistSong.title;
                } else {
                    songTitle = PlayFragment.currentTitle;
                }

                if (playlistSong != null) {
                    artist = playlistSong.artist;
                } else {
                    artist = PlayFragment.currentArtist;
                }

                // Example: current title "Morning Show" gives album "Morning Show"; an empty title
                // gives the app name. currentTitle must not be null here.
                if (!PlayFragment.currentTitle.equals("")) {
                    album = PlayFragment.currentTitle;
                } else {
                    album = RadioTelveniaApplication.getRadioResult().getAppName();
                }

                if (MyAndroidAutoMusicService.isCarMode(getContext())) {
                    Log.d(TAG, "IsCarUiMode 6a true");
                    updateCarMetadata(artist, songTitle, album);
                } else {
                    Log.d(TAG, "IsCarUiMode 6b false");
                    notifyBluetoothChange(songTitle, artist, album);
                }
            }
        } catch (IllegalArgumentException
                e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Last values sent to the media session; updateMediaSession and updatePlaybackState only
     * publish changes. lastState -1 matches no PlaybackState value, so the first call always
     * publishes a state.
     */
    private static String lastTitle = "", lastArtist = "", lastAlbum = "";
    private static int lastState = -1;

    /**
     * Covers the Bluetooth/Internet Radio in the Android System
     */
    private void notifyBluetoothChange(String songTitle, String artist, String album) {
        Log.d(TAG, "bluetoothNotifyChange 1");
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        Log.d(TAG, mMediaSession == null ? "bluetoothNotifyChange 2a mMediaSession is NULL" : "bluetoothNotifyChange 2b mMediaSession NOT NULL");
        // The session is only updated while Bluetooth A2DP audio is on or in TV mode. The
        // arguments 0, -1, 0 mean updatePlaybackState receives -1 as its position.
        if (audioManager != null && (audioManager.isBluetoothA2dpOn() || MainActivity.isTvMode())) {
            Log.d(TAG, "bluetoothNotifyChange 3");
            updateMediaSession(songTitle, artist, album, 0, -1, 0);
        }
    }

    /**
     * Sends Android Auto a cover-update broadcast only when artist, title or album differ from the
     * Android Auto service's cached values, and a state broadcast only when playing versus paused
     * changed. The state comes from PlayFragment's BASS channel, not from streamHandle.
     */
    private void updateCarMetadata(String artist, String songTitle, String album) {
        if (!artist.equals(MyAndroidAutoMusicService.lastArtist) || !songTitle.equals(MyAndroidAutoMusicService.lastTitle) || !album.equals(MyAndroidAutoMusicService.lastAlbum)) {
            MyAndroidAutoMusicService.lastArtist = artist;
            MyAndroidAutoMusicService.lastTitle = songTitle;
            MyAndroidAutoMusicService.lastAlbum = album;
            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());
        // A stopped channel counts as paused.
        int state = (channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;
        if (state != MyAndroidAutoMusicService.lastPlaybackState) {
            MyAndroidAutoMusicService.lastPlaybackState = state;
            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Treats stopped and paused alike, so true also when nothing has been opened.
     */
    public static boolean isPaused() {
        int channelState = BASS.BASS_ChannelIsActive(getStreamHandle());
        return (channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED);
    }

    /**
     * Pushes the song info and cover to the media session when it changed, then the playback state.
     */
    private void updateMediaSession(String title, String artist, String album, long album_id, long duration, long position) {
        if (!title.equals(lastTitle) || !artist.equals(lastArtist) || !album.equals(lastAlbum)) {
            lastTitle = title;
            lastArtist = artist;
            lastAlbum = album;
            MediaMetadata.Builder metaData = new MediaMetadata.Builder();
            metaData.putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
            // The channel logo becomes the art and display icon; the album art prefers the song
            // cover and falls back to the logo.
            if (PlayFragment.channelLogoBitmap != null) {
                metaData.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.channelLogoBitmap)
                        .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.channelLogoBitmap);
            }
            Bitmap cover = PlayFragment.songBitmap;
            if (cover == null) {
                cover = PlayFragment.channelLogoBitmap;
            }
            if (cover != null) {
                metaData.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover);
            }
            // The platform metadata is converted to the compat type that the support media session
            // expects.
            mMediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metaData.build()));
        }
        updatePlaybackState(duration);
    }

    /**
     * Needs instance to be non-null, or the call fails.
     */
    public static void playInstance() {
        instance.playMusic();
    }

    /**
     * Publishes only when paused versus playing changed since the last call. Skip actions are
     * offered only when there is more than one channel, and the speed is 0 when paused and 1 when
     * playing.
     */
    private void updatePlaybackState(long position) {
        int state = isPaused() ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;
        if (state != lastState) {
            lastState = state;
            PlaybackState.Builder playbackState = new PlaybackState.Builder();

            long queueSize = RadioTelveniaApplication.getRadioResult().getChannels().size();
            playbackState.setActions(queueSize > 1 ? (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    : (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE));

            if (PlaybackState.STATE_PAUSED == state) {
                playbackState.setState(PlaybackState.STATE_PAUSED, position, 0);
                Log.d(TAG, "mediasession STATE_PAUSED");
            } else {
                playbackState.setState(PlaybackState.STATE_PLAYING, position, 1);
                Log.d(TAG, "mediasession STATE_PLAYING");
            }

            mMediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackState.build()));
        }
    }

    /**
     * Builds the player notification on channel "502" from the fragment's song and channel state,
     * and wires its action buttons to NotificationIntentService.
     */
    public static Notification buildNotification() {
        Log.d(TAG, "buildNotificationPlayer 1");
        Intent notificationIntent = new Intent(getContext(), NotificationPlayerActivity.class);
        // The service PendingIntents all use request code 0 but have different actions, so the
        // system keeps each one as a separate intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent favIntent = new Intent(getContext(), NotificationIntentService.class);
        favIntent.setAction("com.telvenia.globusnetworkitalia.favorite");
        favIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent favPendingIntent = PendingIntent.getService(getContext(), 0, favIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playIntent = new Intent(getContext(), NotificationIntentService.class);
        playIntent.setAction("com.telvenia.globusnetworkitalia.play");
        playIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent playPendingIntent = PendingIntent.getService(getContext(), 0, playIntent, PendingIntent.FLAG_MUTABLE);

        Intent volumeIntent = new Intent(getContext(), NotificationIntentService.class);
        volumeIntent.setAction("com.telvenia.globusnetworkitalia.volume");
        volumeIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent volumePendingIntent = PendingIntent.getService(getContext(), 0, volumeIntent, PendingIntent.FLAG_MUTABLE);

        Intent prevIntent = new Intent(getContext(), NotificationIntentService.class);
        prevIntent.setAction("com.telvenia.globusnetworkitalia.prev");
        prevIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent prevPendingIntent = PendingIntent.getService(getContext(), 0, prevIntent, PendingIntent.FLAG_MUTABLE);

        Intent nextIntent = new Intent(getContext(), NotificationIntentService.class);
        nextIntent.setAction("com.telvenia.globusnetworkitalia.next");
        nextIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
        PendingIntent nextPendingIntent = PendingIntent.getService(getContext(), 0, nextIntent, PendingIntent.FLAG_MUTABLE);

        Log.d(TAG, "buildNotificationPlayer 2");
        int favIcon;
        String favicon_descr;
        // The heart icon shows whether the now-playing song is already a favorite.
        if (PlayFragment.nowPlaying != null && PlayFragment.nowPlaying.isFavorite()) {
            favIcon = R.drawable.ic_ms_heart_filled;
            favicon_descr = "REMOVE";
        } else {
            favIcon = R.drawable.ic_ms_heart;
            favicon_descr = "ADD";
        }
        int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getBassChannel());
        int playIcon;
        String playIcon_descr;
        if (channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) {
            playIcon = R.drawable.ic_if_notification_play;
            playIcon_descr = "PLAY";
        } else {
            playIcon = R.drawable.ic_if_notification_pause;
            playIcon_descr = "STOP";
        }
        int volumeIcon;
        String volumeIcon_descr;
        // A volume of 0 or below shows the muted icon and offers to turn the volume up.
        if (currentVolume <= 0) {
            volumeIcon = R.drawable.ic_volume_0_24dp;
            volumeIcon_descr = "VOLUME UP";
        } else {
            volumeIcon = R.drawable.ic_volume_3_24dp;
            volumeIcon_descr = "SILENCE";
        }
        // Counts the buttons added before play/pause, so it ends up as the index of that button.
        // Example: favorites plus several channels gives [fav, prev, play, next, volume] and index
        // 2. With neither, it is [play, volume] and index 0. Every combination puts play/pause in
        // the compact view.
        int compactIndexes = 0;
        Log.d(TAG, "buildNotificationPlayer 3");
        String songTitle = PlayFragment.nowPlaying != null ? (PlayFragment.nowPlaying.title) : PlayFragment.currentTitle;
        String artist = PlayFragment.nowPlaying != null ? (PlayFragment.nowPlaying.artist) : PlayFragment.currentArtist;
        Bitmap albumArtBitmap = PlayFragment.songBitmap != null ? PlayFragment.songBitmap : PlayFragment.channelLogoBitmap;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "502")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                .setColor(MainActivity.toolbarColor)
                .setContentTitle(songTitle)
                .setContentText(artist)
                .setLargeIcon(albumArtBitmap);
        Log.d(TAG, "buildNotificationPlayer 4");
        if (!MyAndroidAutoMusicService.isCarMode(getContext())) {
            Log.d(TAG, "buildNotificationPlayer 5");
            builder.setContentIntent(pendingIntent);
            // The favorite button appears only for live radio with favorites enabled.
            if (RadioTelveniaApplication.currentEpisode == null && RadioTelveniaApplication.getRadioResult().isFavoritesEnabled()) {
                builder
                        .addAction(favIcon, favicon_descr, favPendingIntent);
                compactIndexes++;
            }
            // Prev/next are added for podcasts or when there are several channels; otherwise only
            // play/pause.
            if (RadioTelveniaApplication.currentEpisode != null || RadioTelveniaApplication.getRadioResult().getChannels().size() > 1) {
                builder
                        .addAction(R.drawable.ic_skip_previous_32dp, "PREV", prevPendingIntent)
                        .addAction(playIcon, playIcon_descr, playPendingIntent)
                        .addAction(R.drawable.ic_skip_next_32dp, "NEXT", nextPendingIntent);
                compactIndexes++;
            } else {
                builder.addAction(playIcon, playIcon_descr, playPendingIntent);
            }
            if (RadioTelveniaApplication.currentEpisode == null) {
                builder.addAction(volumeIcon, volumeIcon_descr, volumePendingIntent);
            }

            // Below Android R, the media session token is attached to the style; from R on, the
            // style carries no token.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(compactIndexes));
                Log.d(TAG, "buildNotificationPlayer 6a");
            } else {
                builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(compactIndexes)
                        .setMediaSession(mMediaSession.getSessionToken()));
                Log.d(TAG, "buildNotificationPlayer 6b");
            }
        } else {
            // In car mode the notification has no content intent and no action buttons.
            Log.d(TAG, "buildNotificationPlayer 7");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle());
                Log.d(TAG, "buildNotificationPlayer 8a");
            } else {
                builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mMediaSession.getSessionToken()));
                Log.d(TAG, "buildNotificationPlayer 8b");
            }
        }

        Notification notification = builder.build();
        // Clears default sound, vibration and lights, so refreshing the notification stays silent.
        notification.defaults = 0;
        Log.d(TAG, "buildNotificationPlayer 9");

        return notification;
    }

    /**
     * Created by initBass; null until then.
     */
    Runnable stallCheck;

    public void setStreamUrl(String url) {
        Log.d(TAG, "setUrlStream 1 " + url);
        this.streamUrl = url;
    }

    public void stop() {
        stopWithNotification(false);
    }

    /**
     * Leaves the channel paused, so the next playMusic takes the resume path instead of reopening.
     */
    public void pausePlayback() {
        BASS.BASS_ChannelPause(streamHandle);
        listener.onStop();
        listener.onIdle();
    }

    /**
     * Stops the channel, notifies the listener, marks the service as not started, and asks
     * PlayService to leave foreground. With shouldCancel set, the notification is cancelled 200 ms
     * after that broadcast.
     */
    public void stopWithNotification(boolean shouldCancel) {
        BASS.BASS_ChannelStop(streamHandle);
        listener.onStop();
        listener.onIdle();
        serviceStarted = false;
        Intent serviceIntent = new Intent("com.telvenia.globusnetworkitalia.playservice");
        serviceIntent.setAction("com.telvenia.globusnetworkitalia.stopforeground");
        LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
        if (shouldCancel) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyBass.cancelNotification();
                }
            }, 200);
        }
    }

    /**
     * The log line combines the message with the current BASS error code through the format
     * string; the listener receives only the message.
     */
    void showError(String message) {
        String title = String.format(context.getString(R.string.error_code_log_msg), message, BASS.BASS_ErrorGetCode());
        Log.e(TAG, title);
        listener.onError(message);
    }

    private static Context getContext() {
        return context;
    }

    /**
     * Also sets notificationManager, which updateNotification uses, so this must run first;
     * initBass calls it.
     */
    public void createNotificationChannel() {
        notificationManager = context.getSystemService(NotificationManager.class);
        // Notification channels exist only on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance;
            try {
                CharSequence name = context.getString(R.string.app_name);
                importance = NotificationManager.IMPORTANCE_LOW;
                // The id "502" is the channel id that buildNotification uses; low importance gives
                // a silent notification.
                NotificationChannel channel = new NotificationChannel("502", name, importance);
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException
                    | IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Uses the application context, so it works even when this class's context has not been set.
     */
    public static void cancelNotification() {
        try {
            NotificationManager notificationService = RadioTelveniaApplication.getAppContext().getSystemService(NotificationManager.class);
            notificationService.cancel(502);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static int getStreamHandle() {
        return streamHandle;
    }

    /**
     * Sets up notifications, reads the volume range, initialises BASS, applies the network config,
     * loads plugins and creates stallCheck. If BASS was already initialised, it returns before the
     * config, plugins and stallCheck.
     */
    public void initBass() {
        createNotificationChannel();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                return;
            }
            // Any other init failure shows an error and reports idle to the listener.
            String errorText = context.getString(R.string.cant_initialize_error_msg) + "\n\n";
            errorText += context.getString(R.string.splash_dialog_check_connection_msg);
            showError(errorText);
            listener.onIdle();
            return;
        }

        // BASSConfig in the radio settings can override the buffer sizes. With the defaults, the
        // buffer holds 25000 ms of audio and 20 percent of it (5 seconds) must be filled before
        // playback starts.
        JSONObject bassConfig = RadioTelveniaApplication.getRadioResult().settings.getJson().optJSONObject("BASSConfig");
        int netPrebuffer = 20;
        int netBuffer = 25000;
        if (bassConfig != null) {
            netPrebuffer = bassConfig.optInt("NetPrebuffer", 20);
            netBuffer = bassConfig.optInt("NetBuffer", 25000);
        }
        Log.d(TAG, "step1 Init2 - netPrebuffer: " + netPrebuffer + " - netBuffer: " + netBuffer);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // enable playlist processing
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF_WAIT, 1); // wait for the prebuffering on stream creation
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, netPrebuffer);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, netBuffer);
        // Every stream request is sent with this user-agent.
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, "StreamApp/Android"); // use a different user-agent
        // The HLS and SSL plugins are loaded here, before any stream is opened; their load results
        // are not checked.
        BASS.BASS_PluginLoad("libbasshls.so", 0);
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);
        listener.setBufferMode(1);

        // Polls the channel after a stall sync or a new open. It reports idle when the channel is
        // stopped or paused, prepared and playing when it plays, and buffering otherwise.
        stallCheck = new Runnable() {
            public void run() {
                int state = BASS.BASS_ChannelIsActive(streamHandle);
                // Stopped, paused and playing states all reset the stall counter and end the
                // polling, since no new check is posted; a resume posts a new check.
                if (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) {
                    Log.d(TAG, "mtimer step2 " + state);
                    listener.onIdle();
                    stallCount = 0;
                } else if (state == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(TAG, "mtimer step3 " + state);
                    listener.onPrepared();
                    stallCount = 0;
                    listener.onPlaying();
                } else {
                    Log.d(TAG, "mtimer step4a buffering active " + state);
                    // The state is queried again, so buffering is shown only if the channel has
                    // still not started playing.
                    if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(TAG, "mtimer step4b buffering active " + state);
                        listener.setBuffering(true);
                    }
                    stallCount += 1;
                    Log.d(TAG, "mtimer step4c mStallCount " + stallCount);
                    // The check repeats every 50 ms up to 200 times, about 10 seconds of
                    // buffering. After that the stream is stopped and the current URL is reopened
                    // with forever=false, so no ad is shown on this automatic restart.
                    if (stallCount <= 200) {
                        handler.postDelayed(stallCheck, 50);
                    } else {
                        stallCount = 0;
                        stop();
                        playCurrentUrl(false);
                    }
                }
            }
        };
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }
}
