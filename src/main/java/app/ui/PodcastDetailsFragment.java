/*
 * Shows one episode picked by position from a list passed in the arguments. It sets the title and
 * the description converted from HTML, and loads the cover through Picasso with the default cover
 * as fallback. Tapping the cover plays the media URL when there is one: video through the host or
 * PlayVideoActivity, audio by handing the episode to the radio tab's PlayFragment. Without media
 * it opens the episode's link through the host after 250 ms. The episode list and position also go
 * into static fields, which each instance overwrites in onCreate.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.globusnetworkitalia.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyBass;

import app.extras.AppUtils;
import app.extras.UrlBuilder;
import interfaces.RadioXdevelInterface;
import com.squareup.picasso.Picasso;
import model.PodcastCategory;

import java.util.ArrayList;

public class PodcastDetailsFragment extends Fragment {

	public static final String TAG = PodcastDetailsFragment.class.getSimpleName();

	private RadioXdevelInterface listener;
	private View rootView;
	private FrameLayout overlayLayout;
	private LinearLayout focusLayer;
	private LinearLayout mainLayout;
	/**
	 * The field is public and static, so all instances share it and the last one created decides
	 * what it holds.
	 */
	public static ArrayList<PodcastCategory> episodes;
	private PodcastCategory podcast;
	public static Integer selectedPosition = 0;

	private AppCompatImageView coverImageView;
	private AppCompatImageView playImageView;
	private AppCompatTextView titleTextView;
	private AppCompatTextView descriptionTextView;

	private void playOnDemandVideo() {
		// Plays the episode's media URL in PlayVideoActivity with an ad tag URL built for
		// "video_on_demand".
		PlayVideoActivity.start(getContext(), podcast.mediaUrl, UrlBuilder.buildVastTagUrl("video_on_demand"));
	}

	/**
	 * Stops the current stream, then hands the episode to the radio tab; the radio tab is flagged
	 * so it plays the episode when its view is built again.
	 */
	@SuppressWarnings("VisibleForTests")
	private void playEpisodeAudio(PodcastCategory episode) {
		PlayFragment channelPlayerFragment = (PlayFragment)MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO);
		MyBass.instance.stop();
		channelPlayerFragment.episodeHandedOver = Boolean.TRUE;

		// Waits 1100 ms for the radio tab's song loop unless its lock is free right now. A
		// successful tryLock is released at once and the delay drops to 0.
		long delay = 1100;

		if (channelPlayerFragment.songLoopLock.tryLock()) {
			delay = 0;
			channelPlayerFragment.songLoopLock.unlock();
		}

		// The host is kept for the delayed step, since leaving this screen meanwhile clears listener.
		final RadioXdevelInterface host = listener;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The episode is published only when the delayed step runs, after the stream was
				// stopped and the flag set.
				RadioTelveniaApplication.currentEpisode = episode;

				// After the delay, video mode is turned off, the radio tab is selected and the
				// tabs are refreshed through the kept host.
				channelPlayerFragment.setVideoModeEnabled(false);
				host.selectTabIndex(MainActivity.TAB_RADIO);

				host.refreshTabs();
			}
		}, delay);
	}

	private void playVideoEpisode(PodcastCategory episode) {
		// The radio tab may be absent. Its audio and video are stopped only if it exists.
		PlayFragment channelPlayerFragment = (PlayFragment)MainActivity.getInstance().getFragmentAt(MainActivity.TAB_RADIO);
		if (channelPlayerFragment != null) {
			MyBass.instance.stop();
			channelPlayerFragment.stopVideo();
		}

		// A media URL containing "youtube.com" is opened through the host; any other plays in
		// PlayVideoActivity 250 ms later.
		if (podcast.mediaUrl.contains("youtube.com")) {
			listener.openUrl(podcast.mediaUrl);
		} else {
			new Handler().postDelayed(() -> playOnDemandVideo(), 250);
		}
	}

	public PodcastDetailsFragment() {
		// Required empty public constructor
	}

	/**
	 * The list goes under "param2" and the position under "param3", and onCreate reads both back.
	 */
	public static PodcastDetailsFragment newInstance(ArrayList<PodcastCategory> episodesList, Integer position) {
		PodcastDetailsFragment fragment = new PodcastDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable("param2", episodesList);
		args.putInt("param3", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RadioXdevelInterface) {
			listener = (RadioXdevelInterface)context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement RadioXdevelInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Position defaults to 0 and must be a valid index into the list, since get throws
		// otherwise. selectedPosition follows it even when the list is null.
		Integer position = 0;
		if (getArguments() != null) {
			episodes = (ArrayList<PodcastCategory>)getArguments().getSerializable("param2");
			position = getArguments().getInt("param3", 0);
			selectedPosition = position;

			if (episodes != null) {
				podcast = episodes.get(position);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_podcast_details, container, false);
		mainLayout = rootView.findViewById(R.id.podcast_details_main_layout);
		overlayLayout = rootView.findViewById(R.id.podcast_details_overlay);
		coverImageView = rootView.findViewById(R.id.podcast_details_cover_imageview);
		playImageView = rootView.findViewById(R.id.podcast_details_play_imageview);
		titleTextView = rootView.findViewById(R.id.podcast_details_title_textview);
		descriptionTextView = rootView.findViewById(R.id.podcast_details_description_textview);
		focusLayer = rootView.findViewById(R.id.podcast_details_focus_layer);

		titleTextView.setTextColor(MainActivity.foregroundColor);
		descriptionTextView.setTextColor(MainActivity.foregroundColor);

		coverImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (MainActivity.isTvMode()) {
					// In TV mode the focus layer shows the focus drawable while the cover has
					// focus.
					focusLayer.setBackgroundResource(hasFocus? R.drawable.focus_background : 0);
				}
			}
		});

		if (podcast != null) {
			titleTextView.setText(podcast.title);

			// The HTML becomes plain text, and U+FFFC object replacement characters are removed
			// along with two newlines before one. An empty description instead centers the layout
			// and hides the text view.
			if (!podcast.description.equals("")) {
				descriptionTextView.setText(AppUtils.htmlToText(podcast.description).replaceAll("\\n\\n\\uFFFC", "").replaceAll("\\uFFFC", ""));
			} else {
				mainLayout.setGravity(Gravity.CENTER);
				descriptionTextView.setVisibility(View.GONE);
			}

			try {
				// A failed load shows the default cover. A path Picasso rejects, such as an empty
				// one, throws IllegalArgumentException, and the catch sets that cover directly.
				Picasso.with(getContext()).load(podcast.imageUrl)
						.transform(AppUtils.getImageTransformation())
						.error(new BitmapDrawable(getResources(), RadioTelveniaApplication.getRadioResult().getDefaultCover()))
						.into(coverImageView);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());
				coverImageView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultCover());
			}

			Log.d(TAG, "mPodcast.media " + podcast.mediaUrl + " mPodcast.link " + podcast.link + " mPodcast.image " + podcast.imageUrl);

			// Media is checked before the link, and both treat "" and the literal "null" as
			// absent. With neither, the cover gets no click handler.
			if (!podcast.mediaUrl.equals("") && !podcast.mediaUrl.equals("null")) {
				coverImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A media type containing "video" takes the video path. Any other type,
						// empty included, plays as audio.
						if (podcast.mediaType.contains("video")) {
							playVideoEpisode(podcast);
						} else {
							playEpisodeAudio(podcast);
						}
					}
				});
			} else if (!podcast.link.equals("") && !podcast.link.equals("null")) {
				// In the link case the play overlay shows a touch icon instead.
				playImageView.setImageResource(R.drawable.ic_touch_app_24dp);

				coverImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Kept for the delayed step, since leaving this screen meanwhile clears listener.
						final RadioXdevelInterface host = listener;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								host.openUrl(podcast.link);
							}
						}, 250);
					}
				});
			}
		}

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The activity's back button is visible only while this screen is resumed.
		AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
		backImageButton.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
		backImageButton.setVisibility(View.VISIBLE);
	}
}
