package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's IMA extension com.google.android.exoplayer2.ext.ima.ImaAdsLoader
 * (exoplayer extension-ima 2.19.1), which is not served here. It is an ExoPlayer AdsLoader, so
 * DefaultMediaSourceFactory can wrap a media item that carries an ad tag in an AdsMediaSource. It
 * fetches no ad: each start answers with an ad playback state that has no ad groups, so the
 * content plays at once, and reports "no ad available" through the listener's onAdLoadError, as
 * the real loader does for an empty ad response.
 */
public final class ImaAdsLoader implements AdsLoader {

    private static final String TAG = ImaAdsLoader.class.getSimpleName();

    private Player player;

    private ImaAdsLoader() {
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        player = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        // No ad media is ever loaded, so every content type will do.
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        if (player == null) {
            Log.w(TAG, "start: setPlayer was not called before the player was prepared");
        }
        Log.d(TAG, "start: no ad is served in this build, ad tag " + adTagDataSpec.uri);
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
        // An empty ad response: the loader tells its listener that no ad is available.
        eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(
                new IOException("no ad available")), adTagDataSpec);
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
        Log.e(TAG, "handlePrepareError " + adGroupIndex + "/" + adIndexInAdGroup + " " + exception);
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }
}
