/*
 * Listens to the logo rotation: when it starts, it schedules LogoRotateRunnable to swap the logo
 * partway through, and when it ends, it asks PlayFragment to refresh its now-playing UI.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

class LogoRotateListener implements Animation.AnimationListener
{
	final Bitmap bitmap;
	final PlayFragment fragment;
	final Boolean skipBackground;
	final Animation animation;

	LogoRotateListener(PlayFragment fragment, Bitmap bitmap, Boolean skipBackground, Animation animation) {
		this.fragment = fragment;
		this.bitmap = bitmap;
		this.skipBackground = skipBackground;
		this.animation = animation;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		// The delay uses the duration of the animation given to the constructor, e.g. 1000 ms
		// gives a swap at 700 ms.
		new Handler().postDelayed(new LogoRotateRunnable(this), (long)(this.animation.getDuration() * 0.7));
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Log.d(PlayFragment.TAG, "rotateLogo 8a end");
		fragment.refreshNowPlayingUi();
	}
}
