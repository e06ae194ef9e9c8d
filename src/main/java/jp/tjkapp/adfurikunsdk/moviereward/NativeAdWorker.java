/*
 * The mediator, an AdfurikunMovieNativeAdBase, learns of loads and load failures through
 * notifyAdLoaded and notifyError. The player view and the network reach notifyImpression,
 * finishPlay, failPlay and notifyClick through AdfurikunMovieNativeAdInfo. Four flags make each of
 * those report once, and notifyAdLoaded clears them for the next ad. Tracking is sent on the
 * calling thread, and listener calls are posted to the main looper. Player-facing methods such as
 * setupPlayer and changeAdSize pass straight to the network subclass's showAd and resizeAd.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

/**
 * A native ad network's adapter. It loads one ad at a time, builds the ad's view for the player
 * view, and reports the shown ad's start, finish, failure and click once each to the app's video
 * listener (on the UI thread) and to the tracking.
 */
abstract class NativeAdWorker extends AdnetworkWorkerCommon {
    /**
     * Bound to the main looper, so listener calls run on the UI thread whichever thread reports
     * the event.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private AdfurikunNativeAdVideoListener videoListener;
    private boolean started;
    private boolean completed;
    private boolean failed;
    private boolean clicked;

    /**
     * Builds the loaded ad's view at the given size; getAdView returns it afterwards.
     */
    abstract void showAd(int width, int height);

    abstract void resizeAd(int width, int height);

    abstract View getAdView();

    void setupPlayer(int width, int height) {
        showAd(width, height);
    }

    View getNativeAdView() {
        return getAdView();
    }

    void replayVideo() {
        play();
    }

    void pauseVideo() {
        pause();
    }

    /**
     * Keeps the size in the view holder shared with the mediator.
     */
    void updateAdSize(int width, int height) {
        setViewSize(width, height);
    }

    void changeAdSize(int width, int height) {
        resizeAd(width, height);
    }

    void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        videoListener = listener;
    }

    void setPlayParams(Map<String, String> params) {
        setCustomParams(params);
    }

    protected boolean isCompleted() {
        return completed;
    }

    /**
     * Setting completed to true makes a later finishPlay report nothing until the next
     * notifyAdLoaded.
     */
    protected void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * A new ad: its events may be reported again. The mediator hands it on.
     */
    protected void notifyAdLoaded(AdfurikunMovieNativeAdInfo adInfo) {
        // Cleared before the mediator hears of the ad, so the new ad's events can be reported even
        // if the mediator hands it on at once.
        started = false;
        completed = false;
        failed = false;
        clicked = false;
        ((AdfurikunMovieNativeAdBase) mediator).notifyWorkerLoaded(this, adInfo);
    }

    /**
     * The ad failed to load.
     */
    protected void notifyError(AdfurikunMovieError error, String adnetworkKey) {
        LogUtil.debug("adfurikun", adnetworkKey + " : load failed " + error.getErrorType());
        ((AdfurikunMovieNativeAdBase) mediator).notifyWorkerLoadFailed(this, error);
    }

    /**
     * The shown ad started (its impression): tracked and reported once.
     */
    protected void notifyImpression() {
        if (started) {
            return;
        }
        // Set before the impression is sent, so a repeat call made while sending is dropped.
        started = true;
        sendImpression();
        // The placement id given to the listener is the worker's appKey, captured now.
        final String placementId = appKey;
        uiHandler.post(new Event() {
            @Override
            void send(AdfurikunNativeAdVideoListener listener) {
                listener.onNativeAdViewPlayStart(placementId);
            }
        });
    }

    protected void finishPlay(final boolean isUserSkipped) {
        if (completed) {
            return;
        }
        completed = true;
        sendFinished();
        final String placementId = appKey;
        uiHandler.post(new Event() {
            @Override
            void send(AdfurikunNativeAdVideoListener listener) {
                listener.onNativeAdViewPlayFinish(placementId, isUserSkipped);
            }
        });
    }

    protected void failPlay(final AdfurikunMovieError error) {
        if (failed) {
            return;
        }
        // Unlike the other events, a failure goes only to the listener, with no tracking call.
        failed = true;
        final String placementId = appKey;
        uiHandler.post(new Event() {
            @Override
            void send(AdfurikunNativeAdVideoListener listener) {
                listener.onNativeAdViewPlayFail(placementId, error);
            }
        });
    }

    protected void notifyClick() {
        if (clicked) {
            return;
        }
        clicked = true;
        sendClick();
        final String placementId = appKey;
        uiHandler.post(new Event() {
            @Override
            void send(AdfurikunNativeAdVideoListener listener) {
                listener.onNativeAdViewClicked(placementId);
            }
        });
    }

    /**
     * One call of the video listener, made on the UI thread with the listener set at that time.
     */
    private abstract class Event implements Runnable {
        abstract void send(AdfurikunNativeAdVideoListener listener);

        @Override
        public void run() {
            // The listener is read when the event runs, so one set or cleared after the event was
            // posted is the one used; with none set, the event is dropped.
            if (videoListener != null) {
                send(videoListener);
            }
        }
    }
}
