/*
 * Runs PlayVideoActivity through the app's own start calls with ExoPlayer playing under
 * Robolectric. startApp() registers H.264 and AAC decoders with Robolectric's codec shadows, turns
 * autoplay off and launches the main screen. After a test asks the app to open the player,
 * follow() builds the activity from the intent the app started and records each later playback
 * state and error code into states and errors. Tests then poll those lists, the screen's finishing
 * flag or BASS with StartApp.waitUntil, clearing the lists before reusing them in the same test.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.extras.UrlBuilder;
import host.AppRunner;
import host.StartApp;

/**
 * PlayVideoActivity through the app's own calls: ExoPlayer plays the stand-in backend's media with
 * the ad stand-in in its chain (no ad, so the content starts at once).
 */
@RunWith(AppRunner.class)
public class PlayVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Playback states in the order seen, starting with the state the player had when follow()
     * attached its listener.
     */
    private final List<Integer> states = new ArrayList<>();
    /**
     * The errorCode of each player error, in order.
     */
    private final List<Integer> errors = new ArrayList<>();

    @Test
    public void videoPlaysToItsEndWhereOnlyAMediaTypedLaunchCloses() {
        Activity main = startApp();
        String video = base() + "media/video1.mp4";
        PlayVideoActivity.start(main, video, UrlBuilder.buildVastTagUrl("video_on_demand"));
        ActivityController<PlayVideoActivity> screen = follow();
        assertTrue(StartApp.waitUntil(60_000, () -> states.contains(Player.STATE_ENDED)));
        // Compared by first occurrence: READY must come before ENDED, so the video played rather
        // than ending at once.
        assertTrue(states.indexOf(Player.STATE_READY) >= 0
                && states.indexOf(Player.STATE_READY) < states.indexOf(Player.STATE_ENDED));
        // start() passes no media type: the controller stays and the screen stays open at the end
        assertFalse(screen.get().isFinishing());
        // The player view's controller is still enabled after the end.
        assertTrue(((PlayerView) screen.get().findViewById(R.id.player_view)).getUseController());
        screen.pause().stop().destroy();

        // Cleared so the second launch is judged only on its own states.
        states.clear();
        // Passing the media type "video" and no ad tag makes the screen finish itself once
        // playback ends.
        PlayVideoActivity.startVideoActivity(main, video, null, "video");
        Activity typed = follow().get();
        assertTrue(StartApp.waitUntil(60_000, typed::isFinishing));
        assertTrue(states.contains(Player.STATE_READY) && states.contains(Player.STATE_ENDED));
    }

    @Test
    public void audioModeWithNoAdHandsTheStreamToMyBass() {
        Activity main = startApp();
        String stream = base() + "stream/radio2";
        // MyBass is given the same URL before the launch, and the stream BASS opens must carry
        // exactly that address.
        MyBass.instance.setStreamUrl(stream);
        PlayVideoActivity.startVideoActivity(main, stream, UrlBuilder.buildVastTagUrl("audio_live"), "audio");
        Activity screen = follow().get();
        assertTrue(StartApp.waitUntil(60_000, screen::isFinishing));
        // MyBass asks Android for its play service, which opens the stream
        assertTrue(StartApp.waitUntil(20_000,
                () -> BASS.BASS_ChannelIsActive(MyBass.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING));
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(MyBass.getStreamHandle(), info);
        assertEquals(stream, info.filename);
    }

    @Test
    public void failingStreamsTakeTheCodesPaths() throws Exception {
        Activity main = startApp();
        // a bad HTTP status (2004) reloads the stream: so it fails again and again
        PlayVideoActivity.start(main, base() + "fail/404", null);
        ActivityController<PlayVideoActivity> screen = follow();
        // Two errors show the stream was loaded again after the first failure.
        assertTrue(StartApp.waitUntil(60_000, () -> errors.size() >= 2));
        assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, (int) errors.get(0));
        screen.pause().stop().destroy();

        // no connection (2001) shows the message and stops there
        int closedPort;
        // Port 0 takes a free port; closing the socket when the try ends leaves nothing listening
        // there, so connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        errors.clear();
        // Same host as the backend; only the port is changed.
        String down = "http://" + Uri.parse(base()).getHost() + ":" + closedPort + "/media/video1.mp4";
        PlayVideoActivity.start(main, down, null);
        Activity screen2 = follow().get();
        // The can't-play message and the check-connection message joined by a space, looked for
        // anywhere in the screen's views.
        String message = main.getString(R.string.cant_play_error_msg) + " " + main.getString(R.string.splash_dialog_check_connection_msg);
        assertTrue(StartApp.waitUntil(60_000, () -> StartApp.findText(screen2.getWindow().getDecorView(), message) != null));
        // Exactly one error: this code does not reload.
        assertEquals(List.of(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED), errors);
    }

    /**
     * Robolectric has no media decoders: an H.264 one that passes the data through and an AAC one
     * that gives silence of the right length let ExoPlayer's own renderers take the file to its end.
     */
    private Activity startApp() {
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            // The profile and level are used only for the video codec; the audio codec gets empty
            // arrays.
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
            boolean video = mime.startsWith("video");
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test." + mime)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format)
                            .setProfileLevels(video ? new MediaCodecInfo.CodecProfileLevel[] {level} : new MediaCodecInfo.CodecProfileLevel[0])
                            .setColorFormats(video ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : new int[0])
                            .build())
                    .build());
            // Input and output buffers of 200 000 bytes each.
            ShadowMediaCodec.addDecoder("test." + mime, new ShadowMediaCodec.CodecConfig(200_000, 200_000,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        // PCM bytes per decoded frame, set in onConfigured and 0 for video.
                        int pcmBytes;

                        @Override
                        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                            // an AAC frame is 1024 samples of 16-bit PCM per channel
                            pcmBytes = video ? 0 : 2048 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }

                        @Override
                        public void process(ByteBuffer in, ByteBuffer out) {
                            if (video) {
                                // Video output is the input bytes unchanged.
                                out.put(in);
                            } else if (in.hasRemaining()) {
                                // Each non-empty input buffer turns into one frame of zeros, for
                                // stereo 2048 × 2 = 4096 bytes, cut to the room left in the
                                // output; an empty input produces nothing.
                                out.put(new byte[Math.min(pcmBytes, out.remaining())]);
                            }
                        }
                    }));
        }
        // autoplay off: the video and the pre-roll start with nothing playing
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
        // Returns the main activity, which the tests use to ask for the player.
        return StartApp.launchMain();
    }

    private String base() {
        String base = app.getString(R.string.backend_base_url);
        // A trailing slash is added when missing, so paths such as "media/video1.mp4" append
        // directly.
        return base.endsWith("/") ? base : base + "/";
    }

    /** Starts the PlayVideoActivity the app asked for and listens to its player. */
    private ActivityController<PlayVideoActivity> follow() {
        // Takes the next intent the app started, which must be the player launch; setup() then
        // runs create, start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PlayVideoActivity> screen = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        Player player = ((PlayerView) screen.get().findViewById(R.id.player_view)).getPlayer();
        // setup() runs the main looper: the player may already be past its first states
        states.add(player.getPlaybackState());
        // Later states and errors come through this listener.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                errors.add(error.errorCode);
            }
        });
        return screen;
    }
}
