// Stand-in for Google Mobile Ads' banner view: it can stand in a layout, and each load reports a
// failure to its listener on the main thread, since there is no ad server here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError("No ad server"));
            }
        });
    }

    /**
     * This only drops the listener, while the real one frees the ad view.
     */
    public void destroy() {
        adListener = null;
    }
}
