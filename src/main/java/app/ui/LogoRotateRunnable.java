/*
 * Runs the delayed step that LogoRotateListener posts during the rotation, reading the bitmap,
 * fragment and skipBackground flag stored in that listener and writing to PlayFragment's views and
 * static state. Both branches call updateLogoImage first. They differ in the tag set on
 * logoImageView, the image given to radioLogoView and the bitmap used as the blur source.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.Log;

import jp.wasabeef.blurry.Blurry;

/**
 * Swaps the channel logo to the given bitmap, or to the default logo when the bitmap is null, and
 * updates the background unless skipBackground is set.
 */
class LogoRotateRunnable implements Runnable {
	final LogoRotateListener listener;

	LogoRotateRunnable(LogoRotateListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		Bitmap logo = listener.bitmap;
		final PlayFragment fragment = listener.fragment;
		if (logo != null) {
			// Logo found
			fragment.updateLogoImage(listener.bitmap);
			// The tag holds the bitmap now shown, while the null branch stores the string
			// radioLogoTag instead.
			listener.fragment.logoImageView.setTag(listener.bitmap);
			listener.fragment.radioLogoView.setImageBitmap(listener.bitmap);
			if (!listener.skipBackground) {
				try {
					// Style bgOnair shows the fragment's backgroundBitmap unblurred; any other
					// style blurs the new logo asynchronously into the background view.
					// OutOfMemoryError is caught along with exceptions, so a failure here is only
					// logged.
					if (PlayFragment.selectedChannel.style.equals("bgOnair")) {
						listener.fragment.logoBackgroundView.setImageBitmap(listener.fragment.backgroundBitmap);
					} else {
						Blurry.with(listener.fragment.getActivity()).radius(PlayFragment.blurRadius)
								.sampling(PlayFragment.blurSampling).async().from(listener.bitmap).into(listener.fragment.logoBackgroundView);
					}
				} catch (Exception | OutOfMemoryError e) {
					Log.e(PlayFragment.TAG, e.toString());
				}
			}
			Log.d(PlayFragment.TAG, "rotateLogo 6 bitmap not null");
		} else {
			// Use radio logo
			fragment.updateLogoImage(null);
			listener.fragment.logoImageView.setTag("radioLogoTag");
			listener.fragment.radioLogoView.setImageBitmap(PlayFragment.channelLogoBitmap);
			if (!listener.skipBackground) {
				try {
					if (PlayFragment.selectedChannel.style.equals("bgOnair")) {
						listener.fragment.logoBackgroundView.setImageBitmap(listener.fragment.backgroundBitmap);
					} else {
						// Without a logo, the blur source is the fragment's backgroundBitmap.
						Blurry.with(listener.fragment.getActivity()).radius(PlayFragment.blurRadius)
								.sampling(PlayFragment.blurSampling).async().from(listener.fragment.backgroundBitmap).into(listener.fragment.logoBackgroundView);
					}
				} catch (Exception | OutOfMemoryError e) {
					Log.e(PlayFragment.TAG, e.toString());
				}
			}
			Log.d(PlayFragment.TAG, "rotateLogo 7 bitmap null");
		}
	}
}
