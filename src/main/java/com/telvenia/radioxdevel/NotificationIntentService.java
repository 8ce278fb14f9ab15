/*
 * Each notification button press arrives as a started command: the service handles its action,
 * refreshes the notification and then stops itself. handleAction looks up the radio tab's
 * PlayFragment through MainActivity when the screen exists. Without that screen, favourite, play
 * and volume still act on the static player and song state, while previous and next do nothing.
 * Muting goes through the system music stream and copies the new level into MyBass and
 * MainActivity. volumeBeforeMute is static, so it lasts across service starts.
 */
package com.telvenia.radioxdevel;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import com.telvenia.radioxdevel.utils.MyBass;

import app.ui.PlayFragment;

import model.Song;

/**
 * Handles the buttons of the player notification (MyBass.buildNotification): favourite, play,
 * volume, previous and next. Each drives the radio tab's PlayFragment as its own buttons do, then
 * the notification is refreshed.
 */
public class NotificationIntentService extends Service {

    private static final String TAG = NotificationIntentService.class.getSimpleName();
    /** The music volume before the notification muted it; restored by the next volume press. */
    private static int volumeBeforeMute = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is accepted; with no action, or no MyBass player, nothing is handled, but
        // the service still stops below.
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onStartCommand " + action);
        if (action != null && MyBass.instance != null) {
            handleAction(action);
            // The refresh comes after the action so the notification shows the new play, favourite
            // or volume state.
            MyBass.instance.updateNotification();
        }
        // stopSelf with this startId stops the service only if no later start has arrived, so a
        // quick second press is not cut off.
        stopSelf(startId);
        // A killed service is not recreated, so a lost press is not replayed.
        return START_NOT_STICKY;
    }

    private void handleAction(String action) {
        PlayFragment fragment = null;
        // A negative TAB_RADIO means there is no radio tab, and the fragment stays null.
        if (MainActivity.getInstance() != null && MainActivity.TAB_RADIO >= 0) {
            fragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO);
        }
        switch (action) {
            case "com.telvenia.globusnetworkitalia.favorite":
                Song song = PlayFragment.nowPlaying;
                if (song != null) {
                    if (song.isFavorite()) {
                        song.delete(this);
                    } else {
                        song.restore(this, 0);
                    }
                    // The stored favourite changes either way; only the icon and the favourites
                    // list depend on the screen being up.
                    if (fragment != null) {
                        fragment.updateFavoriteIcon();
                        MainActivity.getInstance().refreshFavorites();
                    }
                }
                break;
            case "com.telvenia.globusnetworkitalia.play":
                if (fragment != null) {
                    fragment.onClickPlayPauseButton(true);
                } else if (MyBass.isPaused() && !MyBass.isActive) {
                    MyBass.instance.playDefault();
                } else if (PlayFragment.hasPodcastSelected()) {
                    MyBass.instance.pausePlayback();
                } else {
                    MyBass.instance.stop();
                }
                break;
            case "com.telvenia.globusnetworkitalia.volume":
                toggleMute();
                break;
            case "com.telvenia.globusnetworkitalia.prev":
                if (fragment != null) {
                    // A podcast goes back an episode, a live stream goes back a channel, and each
                    // is skipped while its own skip lock is set.
                    if (PlayFragment.hasPodcastSelected() && !fragment.episodeSkipLocked) {
                        fragment.restartOrPreviousEpisode();
                    } else if (!PlayFragment.hasPodcastSelected() && !fragment.skipLocked) {
                        fragment.skipChannel(-1);
                    }
                }
                break;
            case "com.telvenia.globusnetworkitalia.next":
                if (fragment != null) {
                    if (PlayFragment.hasPodcastSelected() && !fragment.episodeSkipLocked) {
                        fragment.skipTrack(1);
                    } else if (!PlayFragment.hasPodcastSelected() && !fragment.skipLocked) {
                        fragment.skipChannel(1);
                    }
                }
                break;
            default:
                Log.d(TAG, "unknown action " + action);
                break;
        }
    }

    /**
     * "SILENCE" sets the music volume to 0, "VOLUME UP" gives back the volume it had (half the
     * range when there is none to give back).
     */
    private void toggleMute() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: at volume 7 the press stores 7 and sets 0, and the next press restores 7; with
        // nothing stored and a maximum of 15 it sets 15 / 2 = 7.
        if (volume > 0) {
            volumeBeforeMute = volume;
            volume = 0;
        } else {
            volume = volumeBeforeMute > 0 ? volumeBeforeMute : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        }
        // Flag 0 changes the level without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        MyBass.currentVolume = volume;
        MainActivity.currentVolume = volume;
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateVolumeIcons();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
