/*
 * Stand-in for the ad network SDK's com.facebook.ads.RewardedVideoAd (not the real SDK): loadAd
 * delivers a placeholder ad for its placement id on the main looper; show fires what a shown
 * rewarded video fires (impression, completion, close), after which the ad is used up. It keeps
 * the listener it was handed.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private static volatile String deliveredPlacementId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private S2SRewardedVideoAdListener listener;
    private volatile boolean loaded;
    private volatile boolean invalidated;

    public RewardedVideoAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * For tests: while set, loads deliver an ad for this placement id instead of their own.
     */
    public static void setDeliveredPlacementId(String placementId) {
        deliveredPlacementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(S2SRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final String delivered = deliveredPlacementId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAd ad = delivered == null ? RewardedVideoAd.this : new RewardedVideoAd(context, delivered);
                ad.loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(ad);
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
                    listener.onError(RewardedVideoAd.this, new AdError(1, "no loaded ad to show"));
                    return;
                }
                listener.onLoggingImpression(RewardedVideoAd.this);
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
        return shown;
    }

    public void destroy() {
        loaded = false;
        invalidated = true;
    }
}
