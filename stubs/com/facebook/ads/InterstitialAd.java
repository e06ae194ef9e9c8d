/*
 * Stand-in for the ad network SDK's com.facebook.ads.InterstitialAd (not the real SDK): loadAd
 * delivers a placeholder ad for its placement id on the main looper; show fires what a shown
 * interstitial fires (displayed, impression, dismissed), after which the ad is used up. It keeps
 * the listener it was handed.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private volatile boolean loaded;
    private volatile boolean invalidated;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    /**
     * Shows the loaded ad; without one, the listener hears an error.
     */
    public boolean show() {
        final boolean shown = loaded && !invalidated;
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!shown) {
                    listener.onError(InterstitialAd.this, new AdError(1, "no loaded ad to show"));
                    return;
                }
                listener.onInterstitialDisplayed(InterstitialAd.this);
                listener.onLoggingImpression(InterstitialAd.this);
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return shown;
    }

    public void destroy() {
        loaded = false;
        invalidated = true;
    }
}
