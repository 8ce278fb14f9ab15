package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (play-services-ads), which is
 * not served here. A banner view that can be inflated from XML; it serves no ad: every loadAd
 * reports "no ad available" (AdRequest.ERROR_CODE_NO_FILL) to the AdListener, on the main thread.
 * With no ad it holds no child, so wrap_content measures to nothing.
 */
public class AdView extends FrameLayout {

    private static final String TAG = AdView.class.getSimpleName();

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loadAd: no ad is served in this build");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                            "No ad available", MobileAds.ERROR_DOMAIN));
                }
            }
        });
    }
}
