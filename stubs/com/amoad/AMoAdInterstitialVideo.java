/*
 * Stand-in for the interstitial ad service's com.amoad.AMoAdInterstitialVideo (not the real SDK):
 * one instance per sid and tag in an application; load delivers a placeholder ad for them on the
 * main looper, and show fires what a shown ad fires (shown, start, complete, dismissed), after which
 * the ad is used up. It keeps the listener it was handed.
 */
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class AMoAdInterstitialVideo {

    public interface Listener {
        void onLoad(AMoAdInterstitialVideo amoadInterstitialVideo, AdResult result);

        void onStart(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onComplete(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onFailed(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onShown(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onDismissed(AMoAdInterstitialVideo amoadInterstitialVideo);

        void onClick(AMoAdInterstitialVideo amoadInterstitialVideo);
    }

    private static final Map<Context, Map<String, AMoAdInterstitialVideo>> instances = new WeakHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile boolean loaded;
    private boolean cancellable;

    public static synchronized AMoAdInterstitialVideo sharedInstance(Context context, String sid, String tag) {
        Context app = context.getApplicationContext();
        Map<String, AMoAdInterstitialVideo> videos = instances.get(app);
        if (videos == null) {
            videos = new HashMap<>();
            instances.put(app, videos);
        }
        String key = sid + "\n" + tag;
        AMoAdInterstitialVideo video = videos.get(key);
        if (video == null) {
            video = new AMoAdInterstitialVideo();
            videos.put(key, video);
        }
        return video;
    }

    /**
     * Whether the viewer may close the ad before its end.
     */
    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The listener last handed over.
     */
    public Listener getListener() {
        return listener;
    }

    /**
     * Every load succeeds here, on the main looper and with the context unused; the real SDK can
     * also end a load with AdResult.Failure or AdResult.Empty.
     */
    public void load(Context context) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onLoad(AMoAdInterstitialVideo.this, AdResult.Success);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad; without one, the show fails.
     */
    public void show(Context context) {
        // The loaded flag is read and cleared at once, so a second show before the next load
        // fails; start and complete then come back to back, where the real SDK reports complete
        // only after the video has played.
        final boolean shown = loaded;
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l == null) {
                    return;
                }
                if (!shown) {
                    l.onFailed(AMoAdInterstitialVideo.this);
                    return;
                }
                l.onShown(AMoAdInterstitialVideo.this);
                l.onStart(AMoAdInterstitialVideo.this);
                l.onComplete(AMoAdInterstitialVideo.this);
                l.onDismissed(AMoAdInterstitialVideo.this);
            }
        });
    }

    /**
     * Closes the ad on screen; a shown placeholder leaves the screen by itself, so nothing is
     * left to close.
     */
    public void dismiss(Context context) {
    }
}
