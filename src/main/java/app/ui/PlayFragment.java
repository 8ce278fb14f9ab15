package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;
import com.un4seen.bass.BASS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.extras.AppUtils;
import app.extras.UrlBuilder;

import interfaces.RadioXdevelInterface;

import model.FeedItem;
import model.PodcastCategory;
import model.Song;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio tab, and the TV tab when created with MainActivity.TAB_TV. It is the phone's
 * MyBass.PlayerListener: it plays the selected channel or podcast episode through MyBass, shows
 * the title and artist from the stream metadata with the song's cover, and steps channels and
 * episodes. The statics hold the player state that MyBass, the Android Auto service, the
 * notification and the other screens read.
 */
public class PlayFragment extends Fragment implements MyBass.PlayerListener {

    public static final String TAG = PlayFragment.class.getSimpleName();

    /**
     * Static, so the selection survives a rebuilt fragment. onCreate selects the first channel
     * only while this is null.
     */
    public static FeedItem selectedChannel;
    public static Song nowPlaying;
    /** Channel name (or podcast series), shown as the toolbar title; never null. */
    public static String currentTitle = "";
    public static String currentArtist = "";
    public static Bitmap channelLogoBitmap;
    /** Cover of the playing song, null while none is loaded. */
    public static Bitmap songBitmap;
    /** Cleared by MyBass once a stream plays. */
    public static boolean startPlanningRefreshLoop = true;
    public static String shareText;
    /** Blur radius and sampling of the background behind the logo. */
    public static int blurRadius = 25;
    public static int blurSampling = 4;

    /** While set, episode steps are ignored (skipTrack, restartOrPreviousEpisode). */
    public boolean episodeSkipLocked = false;
    /** While set, channel steps are ignored (skipChannel). */
    public boolean skipLocked = false;
    /** Set by the podcast lists before they hand an episode over: the episode plays when the tab is shown again. */
    public Boolean episodeHandedOver = false;
    /** Held while a stream title is turned into the now-playing song. */
    public Lock songLoopLock = new ReentrantLock();
    public ImageView logoImageView, radioLogoView, logoBackgroundView;
    public Bitmap backgroundBitmap;

    /**
     * A second channel or episode step within 1.5 s is ignored, so rapid taps do not start several
     * streams.
     */
    private static final long STEP_LOCK_MS = 1500;
    private static final long VOLUME_HIDE_MS = 3000;

    private RadioXdevelInterface listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean videoMode = false;
    /**
     * Kept per instance: a newly created fragment checks autoplay once again.
     */
    private boolean autoPlayChecked = false;
    private FeedItem videoChannel;
    /**
     * The last stream title that was handled. Repeated metadata with the same title is skipped.
     */
    private String lastStreamTitle = "";
    /**
     * The cover address last loaded. It is cleared whenever the cover must load again, even for
     * the same address.
     */
    private String lastCoverUrl = "";
    /**
     * The logo's layout height before any banner resize, and the base for resizeLogoForBanner.
     */
    private int logoSize;

    private View rootView;
    private AppCompatTextView titleText, artistText;
    private AppCompatButton playButton, previousButton, nextButton, channelsButton, closePodcastButton, videoButton;
    private AppCompatImageButton favoriteButton, volumeButton;
    private AppCompatSeekBar volumeSeekBar;
    private ProgressBar bufferingProgress;

    private final Runnable hideVolumeTask = new Runnable() {
        @Override
        public void run() {
            if (volumeSeekBar != null) {
                volumeSeekBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    // Picasso keeps targets weakly, so the target lives in a field.
    private final Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            songBitmap = bitmap;
            showLogo(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.d(TAG, "cover not loaded");
            songBitmap = null;
            showLogo(null);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    public PlayFragment() {
    }

    public static PlayFragment newInstance() {
        return newInstance(MainActivity.TAB_RADIO);
    }

    public static PlayFragment newInstance(int tab) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    public static boolean hasPodcastSelected() {
        return RadioTelveniaApplication.currentEpisode != null;
    }

    public static int getBassChannel() {
        return MyBass.getStreamHandle();
    }

    /**
     * Today as the schedule keys it: "mon" to "sun".
     */
    public static String getCurrentDayCode() {
        // Locale.US keeps the English abbreviation whatever the device language: Tuesday gives
        // "tue".
        return new SimpleDateFormat("EEE", Locale.US).format(new Date()).toLowerCase(Locale.US);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment is the radio tab.
        if (getArguments() != null && getArguments().getInt("tab") == MainActivity.TAB_TV) {
            videoMode = true;
        }
        shareText = RadioTelveniaApplication.getRadioResult().getShareText();

        // The first channel is selected (not played) until the user or the autoplay setting picks one;
        // the TV tab keeps the first video channel.
        for (FeedItem channel : RadioTelveniaApplication.getRadioResult().getChannels()) {
            // Video channels never become the selected radio channel. Only the first of them is
            // kept, for the TV tab.
            if (channel.type.equals("VideoLive")) {
                if (videoChannel == null) videoChannel = channel;
            } else if (selectedChannel == null) {
                selectChannel(channel);
            }
        }

        // One engine per process: MyBass keeps its listener, so a second instance would lose the
        // stall watchdog (initBass returns early when BASS is already initialised).
        if (MyBass.instance == null) {
            // Built with the application context. The listener is whichever PlayFragment gets here
            // first.
            MyBass.instance = new MyBass(this, requireContext().getApplicationContext(), MainActivity.mediaSession);
            MyBass.instance.initBass();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_play, container, false);

        logoImageView = rootView.findViewById(R.id.logo_radio);
        radioLogoView = rootView.findViewById(R.id.play_cover_image);
        logoBackgroundView = rootView.findViewById(R.id.play_logo_background);
        titleText = rootView.findViewById(R.id.play_title_text);
        artistText = rootView.findViewById(R.id.play_artist_text);
        bufferingProgress = rootView.findViewById(R.id.play_buffering_progress);
        playButton = rootView.findViewById(R.id.play_play_button);
        previousButton = rootView.findViewById(R.id.play_previous_button);
        nextButton = rootView.findViewById(R.id.play_next_button);
        channelsButton = rootView.findViewById(R.id.play_channels_button);
        closePodcastButton = rootView.findViewById(R.id.play_close_podcast_button);
        videoButton = rootView.findViewById(R.id.play_video_button);
        favoriteButton = rootView.findViewById(R.id.play_favorite_button);
        volumeButton = rootView.findViewById(R.id.play_volume_button);
        volumeSeekBar = rootView.findViewById(R.id.play_volume_seek_bar);
        // Read before applyBannerLogoSize runs below, so it holds the full size.
        logoSize = logoImageView.getLayoutParams().height;

        // A tap on the logo acts like the play button. In video mode it opens the video player.
        View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoMode) {
                    onClickVideoPlay();
                } else {
                    onClickPlayPauseButton(true);
                }
            }
        };
        logoImageView.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPodcastSelected()) {
                    restartOrPreviousEpisode();
                } else {
                    skipChannel(-1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasPodcastSelected()) {
                    skipTrack(1);
                } else {
                    skipChannel(1);
                }
            }
        });
        channelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        closePodcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePodcast();
            }
        });
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickVideoPlay();
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeSeekBar(true);
            }
        });

        AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        // The slider covers the music stream's volume steps from 0 to max and starts at the
        // current level.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // As with the play bar slider, only a drag writes the stream volume: the volume keys
                // set the slider to the level the system's own step gives. Every change pushes
                // back the auto-hide.
                if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                MainActivity.currentVolume = progress;
                MyBass.currentVolume = progress;
                mainHandler.removeCallbacks(hideVolumeTask);
                mainHandler.postDelayed(hideVolumeTask, VOLUME_HIDE_MS);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateVolumeIcons();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        refreshVideoVolumeIcon();

        // The banner shrinks the logo only on phones outside TV mode.
        if (!listener.isTablet() && !MainActivity.isTvMode() && listener.hasBanners(TAG)) {
            applyBannerLogoSize();
        }

        // Shows the current cover (or the channel logo) without waiting for a turn, the same path
        // showLogo takes when the logo is off screen.
        new LogoRotateRunnable(new LogoRotateListener(this, songBitmap, false, null)).run();
        refreshNowPlayingUi();

        // The view is built again when the tabs are refreshed; an episode handed over by a podcast
        // list plays then. Autoplay is looked at once, when the radio tab is first built.
        if (hasPodcastSelected() && episodeHandedOver) {
            // The flag is cleared before playing, so a later rebuild does not play the episode
            // again.
            episodeHandedOver = false;
            playEpisode(RadioTelveniaApplication.currentEpisode);
        } else if (!autoPlayChecked && !videoMode) {
            autoPlayChecked = true;
            if (listener.isAutoPlayEnabled() && selectedChannel != null && !hasPodcastSelected()) {
                startChannel(selectedChannel);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainHandler.removeCallbacks(hideVolumeTask);
        // A null rootView tells showLogo and refreshNowPlayingUi that the views are gone. The
        // other view fields still point at the old views.
        rootView = null;
    }

    /**
     * Plays a channel from the start. A video channel opens the video player instead, and the
     * radio stream is stopped.
     */
    public void startChannel(FeedItem channel) {
        if (channel == null) return;
        Log.d(TAG, "startChannel " + channel.title);
        if (channel.type.equals("VideoLive")) {
            videoChannel = channel;
            // The radio stream stops before the video player opens.
            MyBass.instance.stop();
            setVideoModeEnabled(true);
            onClickVideoPlay();
            return;
        }
        setVideoModeEnabled(false);
        // Clearing the episode and its list sends previous and next back to channel steps.
        RadioTelveniaApplication.currentEpisode = null;
        PodcastDetailsFragment.episodes = null;
        PodcastDetailsFragment.selectedPosition = 0;
        selectChannel(channel);
        BASS.BASS_ChannelStop(getBassChannel());
        // Set before playUrl, so the button shows stop while the stream connects.
        MyBass.isActive = true;
        showBuffering(true);
        MyBass.instance.playUrl(channel.url, true);
        refreshNowPlayingUi();
    }

    /**
     * Play when stopped or paused, otherwise stop a live stream or pause an episode. forever is
     * handed to MyBass (a user-started play, which may show a pre-roll).
     */
    public void onClickPlayPauseButton(boolean forever) {
        int state = BASS.BASS_ChannelIsActive(getBassChannel());
        Log.d(TAG, "onClickPlayPauseButton " + state + " " + MyBass.isActive);
        // The channel counts as playing when BASS reports it active or MyBass.isActive is set
        // (connecting or buffering). A tap then stops a live stream, or pauses an episode so it
        // can go on from where it was.
        if ((state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED) || MyBass.isActive) {
            if (hasPodcastSelected()) {
                MyBass.instance.pausePlayback();
            } else {
                MyBass.instance.stop();
            }
        } else {
            MyBass.isActive = true;
            showBuffering(true);
            MyBass.instance.playCurrentUrl(forever);
        }
        updatePlayButton();
    }

    /**
     * Steps through the config's channels, wrapping at both ends.
     */
    public void skipChannel(int step) {
        if (skipLocked) return;
        ArrayList<FeedItem> channels = RadioTelveniaApplication.getRadioResult().getChannels();
        // With fewer than two channels there is nothing to step to, and no lock is taken.
        if (channels.size() < 2) return;
        skipLocked = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                skipLocked = false;
            }
        }, STEP_LOCK_MS);
        // With 5 channels, stepping +1 from index 4 gives 5, which wraps to 0; stepping -1 from 0
        // gives 4. A selection not in the list (index -1) goes to 0 on +1 and to the last channel
        // on -1.
        int pos = channels.indexOf(selectedChannel) + step;
        if (pos > channels.size() - 1) {
            pos = 0;
        } else if (pos < 0) {
            pos = channels.size() - 1;
        }
        startChannel(channels.get(pos));
    }

    public void skipTrack(int step) {
        // sync false marks a user step, not the end of an episode.
        onPodcastEnd(step, false);
    }

    /**
     * Rewinds the episode when more than 2 seconds have played, otherwise goes to the previous one.
     */
    public void restartOrPreviousEpisode() {
        int handle = getBassChannel();
        // A stopped episode, or one under 2 seconds in, goes to the previous episode.
        if (BASS.BASS_ChannelIsActive(handle) == BASS.BASS_ACTIVE_STOPPED
                || BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)) < 2) {
            skipTrack(-1);
        } else {
            BASS.BASS_ChannelSetPosition(handle, 0, BASS.BASS_POS_BYTE);
        }
    }

    /**
     * Leaves the episode and shows the selected live channel again (stopped).
     */
    public void closePodcast() {
        MyBass.instance.stop();
        RadioTelveniaApplication.currentEpisode = null;
        PodcastDetailsFragment.episodes = null;
        PodcastDetailsFragment.selectedPosition = 0;
        // Cleared so that opening the same episode again loads its cover again.
        lastCoverUrl = "";
        if (selectedChannel != null) {
            selectChannel(selectedChannel);
            // The stream address goes back to the channel without starting it.
            MyBass.instance.setStreamUrl(selectedChannel.url);
        }
        showLogo(null);
        refreshNowPlayingUi();
    }

    /**
     * Back pressed while the player has something open: the volume slider is hidden first, then an
     * episode is closed.
     */
    public void handleBack() {
        if (volumeSeekBar != null && volumeSeekBar.getVisibility() == View.VISIBLE) {
            volumeSeekBar.setVisibility(View.INVISIBLE);
        } else if (hasPodcastSelected()) {
            closePodcast();
        }
    }

    public boolean isVideoModeEnabled() {
        return videoMode;
    }

    public void setVideoModeEnabled(boolean enabled) {
        videoMode = enabled;
        refreshNowPlayingUi();
    }

    /**
     * Video plays in PlayVideoActivity; one still open (picture in picture) is paused.
     */
    public void stopVideo() {
        if (PlayVideoActivity.instance != null) {
            PlayVideoActivity.instance.pausePlayer();
        }
    }

    public void onClickVideoPlay() {
        if (videoChannel == null || getActivity() == null) return;
        // A paused stream is left paused; anything else is stopped before the video opens.
        if (!MyBass.isPaused()) {
            MyBass.instance.stop();
        }
        PlayVideoActivity.start(getActivity(), videoChannel.url, null);
    }

    public void refreshVideoVolumeIcon() {
        if (volumeButton == null) return;
        AudioManager audioManager = (AudioManager) volumeButton.getContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Three icons: muted, full, and everything in between.
        if (volume <= 0) {
            volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
        } else if (volume >= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
        }
    }

    /**
     * Shows the volume slider, which hides itself 3 s after the last change. toggle only matters
     * when it is already showing: true hides it at once.
     */
    public void showVolumeSeekBar(boolean toggle) {
        if (volumeSeekBar == null) return;
        if (volumeSeekBar.getVisibility() != View.VISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            mainHandler.removeCallbacks(hideVolumeTask);
            mainHandler.postDelayed(hideVolumeTask, VOLUME_HIDE_MS);
        } else if (toggle) {
            mainHandler.removeCallbacks(hideVolumeTask);
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
        refreshVideoVolumeIcon();
    }

    public void applyBannerLogoSize() {
        resizeLogoForBanner(MainActivity.bannerHeightPx);
    }

    /**
     * The logo gives up the banner's height, down to half its size; 0 restores it.
     */
    public void resizeLogoForBanner(int bannerHeight) {
        if (logoImageView == null) return;
        // With a 300 px logo, a 100 px banner gives 200, a 200 px banner gives 150 (the half
        // floor), and 0 gives 300.
        int size = Math.max(logoSize - bannerHeight, logoSize / 2);
        ViewGroup.LayoutParams params = logoImageView.getLayoutParams();
        params.width = size;
        params.height = size;
        logoImageView.setLayoutParams(params);
    }

    /**
     * A list dialog of the config's channels; the chosen one plays on the radio tab.
     */
    public void showChannelPicker(View view) {
        final ArrayList<FeedItem> channels = RadioTelveniaApplication.getRadioResult().getChannels();
        String[] names = new String[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            names[i] = channels.get(i).title;
        }
        new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.player_choose_channel)
                .setItems(names, (dialog, which) -> {
                    // The radio tab is shown first, so the channel plays where it can be seen.
                    listener.selectTabIndex(MainActivity.TAB_RADIO);
                    // which indexes the channel list as it was when the dialog opened.
                    startChannel(channels.get(which));
                })
                .show();
    }

    public void updateFavoriteIcon() {
        if (favoriteButton == null) return;
        // Hidden while an episode is open and when the config turns favourites off.
        favoriteButton.setVisibility(RadioTelveniaApplication.getRadioResult().isFavoritesEnabled() && !hasPodcastSelected() ? View.VISIBLE : View.GONE);
        favoriteButton.setImageResource(nowPlaying != null && nowPlaying.isFavorite() ? R.drawable.ic_ms_heart_filled : R.drawable.ic_ms_heart);
    }

    /**
     * Writes the now-playing song (or the channel when there is none) into the views, the toolbar
     * title and the notification.
     */
    public void refreshNowPlayingUi() {
        // Without a view this returns before the notification update too.
        if (rootView == null) return;
        titleText.setText(nowPlaying != null ? nowPlaying.title : currentTitle);
        artistText.setText(nowPlaying != null ? nowPlaying.artist : currentArtist);
        closePodcastButton.setVisibility(hasPodcastSelected() ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(videoMode && videoChannel != null ? View.VISIBLE : View.GONE);
        updateFavoriteIcon();
        updatePlayButton();

        // The toolbar shows the now-playing title (else the channel's) only while the radio tab is on screen.
        if (!videoMode && listener != null && listener.getViewPager() != null
                && listener.getViewPager().getVisibility() == View.VISIBLE && listener.getCurrentTab() == MainActivity.TAB_RADIO) {
            TextView titleView = getActivity().findViewById(R.id.main_textview_title);
            if (titleView != null) {
                // An empty channel name falls back to the app name.
                titleView.setText(nowPlaying != null ? nowPlaying.title
                        : currentTitle.equals("") ? RadioTelveniaApplication.getRadioResult().getAppName() : currentTitle);
            }
        }
        // The notification is updated only while the playback service runs.
        if (MyBass.instance != null && MyBass.serviceStarted) {
            MyBass.instance.updateNotification();
        }
    }

    /**
     * The big logo shows the song cover, or the channel logo when there is none.
     */
    public void updateLogoImage(Bitmap bitmap) {
        if (logoImageView == null) return;
        logoImageView.setImageBitmap(bitmap != null ? bitmap : channelLogoBitmap);
    }

    // MyBass.PlayerListener. MyBass calls some of these from its worker thread, so the work is
    // posted to the main thread.

    @Override
    public void onPlaying() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateStreamTitle();
            }
        });
    }

    @Override
    public void onPlaybackStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updatePlayButton();
                if (listener != null) {
                    listener.startVuMeter();
                }
            }
        });
    }

    @Override
    public void showPodcastInfo() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PodcastCategory episode = RadioTelveniaApplication.currentEpisode;
                if (episode == null) return;
                // An episode without a series name is shown under the "podcast" string.
                currentTitle = !episode.seriesName.equals("") ? episode.seriesName : getAppContext().getString(R.string.podcast);
                currentArtist = episode.title;
                nowPlaying = Song.Builder.create(currentTitle, currentArtist).setUrl(episode.imageUrl).build();
                refreshNowPlayingUi();
                // The cover loads only when its address changes, so a repeated call does not spin
                // the logo again.
                if (!episode.imageUrl.equals(lastCoverUrl)) {
                    lastCoverUrl = episode.imageUrl;
                    loadCover(episode.imageUrl);
                }
            }
        });
    }

    @Override
    public void setBufferMode(int mode) {
        // The buffer mode is only logged.
        Log.d(TAG, "setBufferMode " + mode);
    }

    @Override
    public void setBuffering(Boolean buffering) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // As in the car service: while connecting or buffering the player counts as
                // active, so the play button stops it, and a lost connection may reconnect.
                MyBass.endSyncEnabled = MyBass.isActive = true;
                showBuffering(buffering);
                updatePlayButton();
            }
        });
    }

    @Override
    public void onFocusPause() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Losing audio focus acts like a tap with forever false.
                onClickPlayPauseButton(false);
            }
        });
    }

    @Override
    public void onError(String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    AppUtils.showMessage(getActivity(), rootView, message);
                }
            }
        });
    }

    /**
     * Moves step episodes on in PodcastDetailsFragment's list, wrapping at both ends; the end of an
     * episode (sync) goes to the next one.
     */
    @Override
    public void onPodcastEnd(int step, boolean sync) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<PodcastCategory> episodes = PodcastDetailsFragment.episodes;
                if (episodes == null || episodes.isEmpty()) {
                    // An episode that ends with no list to go on with just stops.
                    if (sync) MyBass.instance.stop();
                    return;
                }
                // The lock is checked after the no-list case, so an ending episode with no list
                // still stops.
                if (episodeSkipLocked) return;
                episodeSkipLocked = true;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        episodeSkipLocked = false;
                    }
                }, STEP_LOCK_MS);
                MyBass.instance.stop();
                // With 3 episodes, +1 from position 2 wraps to 0, and -1 from 0 wraps to 2.
                int pos = PodcastDetailsFragment.selectedPosition + step;
                if (pos > episodes.size() - 1) {
                    pos = 0;
                } else if (pos < 0) {
                    pos = episodes.size() - 1;
                }
                PodcastDetailsFragment.selectedPosition = pos;
                playEpisode(episodes.get(pos));
            }
        });
    }

    /**
     * MyBass.PlayerListener.onStop is the fragment's own onStop (same signature). MyBass calls it
     * on stop and pause, followed by onIdle, which updates the views.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepared() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The player is prepared but not running yet, so the button goes back to play.
                MyBass.endSyncEnabled = MyBass.isActive = false;
                showBuffering(false);
                updatePlayButton();
            }
        });
    }

    @Override
    public void onIdle() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MyBass.endSyncEnabled = MyBass.isActive = false;
                showBuffering(false);
                updatePlayButton();
                if (MyBass.instance != null) {
                    MyBass.instance.updateNotification();
                }
            }
        });
    }

    private Context getAppContext() {
        return RadioTelveniaApplication.getAppContext();
    }

    private void selectChannel(FeedItem channel) {
        // Choosing a channel drops the song state of the previous one and shows the new channel's
        // logo.
        selectedChannel = channel;
        currentTitle = channel.title;
        currentArtist = channel.artist;
        nowPlaying = null;
        songBitmap = null;
        lastStreamTitle = "";
        channelLogoBitmap = channel.getLogo();
        backgroundBitmap = channelLogoBitmap;
        showLogo(null);
    }

    private void playEpisode(PodcastCategory episode) {
        // Set first, so hasPodcastSelected is true for showPodcastInfo and for the button labels.
        RadioTelveniaApplication.currentEpisode = episode;
        setVideoModeEnabled(false);
        showPodcastInfo();
        // The address is set before playDefault starts it.
        MyBass.instance.setStreamUrl(episode.mediaUrl);
        MyBass.isActive = true;
        showBuffering(true);
        MyBass.instance.playDefault();
    }

    /**
     * Reads the Shoutcast title "StreamTitle='Artist - Title';" of the live stream. A new title
     * shows at once and is then looked up for its cover and details.
     */
    private void updateStreamTitle() {
        // Only live channels that carry metadata have titles to read.
        if (hasPodcastSelected() || selectedChannel == null || !selectedChannel.hasMetadata) return;
        Object tags = BASS.BASS_ChannelGetTags(getBassChannel(), BASS.BASS_TAG_META);
        if (!(tags instanceof String)) return;
        String meta = (String) tags;
        int start = meta.indexOf("StreamTitle='");
        if (start < 0) return;
        start += "StreamTitle='".length();
        int end = meta.indexOf("';", start);
        // Without the closing "';" the rest is taken. "StreamTitle='A - B';StreamUrl='';" gives "A
        // - B".
        final String streamTitle = (end >= 0 ? meta.substring(start, end) : meta.substring(start)).trim();
        // A parse already under way makes this call return instead of waiting.
        if (!songLoopLock.tryLock()) return;
        try {
            if (streamTitle.equals(lastStreamTitle)) return;
            lastStreamTitle = streamTitle;
            Log.d(TAG, "stream title " + streamTitle);
            // Split at the first " - ": "AC - DC - Song" gives artist "AC" and title "DC - Song".
            // Without a separator the whole text is the title and the artist is "".
            int separator = streamTitle.indexOf(" - ");
            final String artist = separator >= 0 ? streamTitle.substring(0, separator).trim() : "";
            final String title = separator >= 0 ? streamTitle.substring(separator + 3).trim() : streamTitle;
            songBitmap = null;
            lastCoverUrl = "";
            // An empty title shows the channel again.
            if (title.equals("") && artist.equals("")) {
                nowPlaying = null;
                showLogo(null);
                refreshNowPlayingUi();
                return;
            }
            // The plain title shows at once, before the lookup answers.
            nowPlaying = Song.Builder.create(title, artist).build();
            refreshNowPlayingUi();

            String url = UrlBuilder.buildSongInfoUrl(artist, title, selectedChannel.channelId);
            RadioTelveniaApplication.requestJson(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply for a title that has changed since is dropped.
                    if (!streamTitle.equals(lastStreamTitle)) return;
                    try {
                        // If the reply does not parse, nowPlaying stays the plain title song.
                        nowPlaying = Song.fromJson(response);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    refreshNowPlayingUi();
                    loadCover(nowPlaying.imageUrl);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "song info not found " + error.toString());
                    // The channel logo is restored only if this title is still the current one.
                    if (streamTitle.equals(lastStreamTitle)) {
                        showLogo(null);
                    }
                }
            });
        } finally {
            songLoopLock.unlock();
        }
    }

    private void loadCover(String url) {
        if (url == null || url.equals("")) {
            songBitmap = null;
            showLogo(null);
        } else {
            // The target is a field, so a new load replaces the one still pending for the previous
            // cover.
            Picasso.with(getAppContext()).load(url).into(coverTarget);
        }
    }

    /**
     * Swaps the logo for the cover (null: the channel logo) halfway through a turn of the logo,
     * or at once while the logo is not on screen.
     */
    private void showLogo(Bitmap bitmap) {
        if (logoImageView == null || rootView == null) return;
        if (logoImageView.isShown()) {
            // One full turn in 1 s around the centre. The listener swaps the image halfway
            // through.
            RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setAnimationListener(new LogoRotateListener(this, bitmap, false, animation));
            logoImageView.startAnimation(animation);
        } else {
            new LogoRotateRunnable(new LogoRotateListener(this, bitmap, false, null)).run();
            refreshNowPlayingUi();
        }
    }

    private void showBuffering(boolean buffering) {
        if (bufferingProgress != null) {
            bufferingProgress.setVisibility(buffering ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updatePlayButton() {
        if (playButton == null) return;
        int state = BASS.BASS_ChannelIsActive(getBassChannel());
        // Same check as onClickPlayPauseButton, so the label says what a tap does: pause for
        // episodes, stop for live channels.
        if ((state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED) || MyBass.isActive) {
            playButton.setText(hasPodcastSelected() ? R.string.player_pause : R.string.player_stop);
        } else {
            playButton.setText(R.string.player_play);
        }
    }

    private void toggleFavorite() {
        if (nowPlaying == null) return;
        if (nowPlaying.isFavorite()) {
            nowPlaying.delete(requireContext());
        } else {
            nowPlaying.restore(requireContext(), 0);
        }
        updateFavoriteIcon();
        // Tells the host to reload its favourites list after the change.
        listener.refreshFavorites();
        if (MyBass.instance != null && MyBass.serviceStarted) {
            MyBass.instance.updateNotification();
        }
    }
}
