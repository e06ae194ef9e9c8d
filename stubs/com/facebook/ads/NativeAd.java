/*
 * Stand-in for the ad network SDK's com.facebook.ads.NativeAd (not the real SDK). loadAd delivers,
 * on the main looper, a placeholder ad built from the placement id (an error when there is no
 * placement id). A view registered for interaction logs the impression once it is attached to a
 * window, and a click on it reports the click.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {

    /**
     * A placeholder image of the ad, known by its URL.
     */
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean impressionLogged;
    private View registeredView;
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            logImpression();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(NativeAd.this, new AdError(1002, "no placement id"));
                } else {
                    loaded = true;
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Always false in this stub, unlike the Audience Network SDK, where it turns true once a
     * loaded ad has expired or been invalidated, so code that reloads on invalidation never takes
     * that path here.
     */
    public boolean isAdInvalidated() {
        return false;
    }

    public void registerViewForInteraction(View view, MediaView mediaView) {
        registerViewForInteraction(view, mediaView, null);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView iconView) {
        unregisterView();
        registeredView = view;
        view.addOnAttachStateChangeListener(attachListener);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
        if (view.isAttachedToWindow()) {
            logImpression();
        }
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.removeOnAttachStateChangeListener(attachListener);
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    private void logImpression() {
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
        }
    }

    /**
     * Returns a made-up URL built from the placement id, not the icon that the SDK receives with
     * the ad; no image is fetched.
     */
    public Image getAdIcon() {
        return new Image("https://ads-cdn.example/" + placementId + "/icon.png");
    }

    public Image getAdChoicesIcon() {
        return new Image("https://ads-cdn.example/adchoices.png");
    }

    public String getAdCallToAction() {
        return "Open " + placementId;
    }

    /**
     * Always true here, because getAdCallToAction never returns null in this stub.
     */
    public boolean hasCallToAction() {
        return getAdCallToAction() != null;
    }

    public String getAdvertiserName() {
        return "Advertiser of " + placementId;
    }

    public String getAdBodyText() {
        return "An ad for placement " + placementId;
    }
}
