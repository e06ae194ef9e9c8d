/*
 * load() marks a load as pending on the inherited handler, has every enabled worker preload again,
 * then applies any settings fetchAdInfo returns. Workers report from any thread through
 * notifyWorkerLoaded and notifyWorkerLoadFailed, which hop onto that handler, where loadPending,
 * failedWorkers, workers and workerQueue change. Listener calls are posted to the main looper.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.os.Looper;

import com.glossomadslib.util.HandlerUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The native ad mediator: gets the placement's settings, makes a worker for each of its networks,
 * and hands the first ad loaded for a load() to the load listener; when the settings cannot be had
 * or no worker can load, the listener gets an error instead.
 */
class AdfurikunMovieNativeAdBase extends MovieMediatorCommon {
    /**
     * Only listener calls go through this handler, so the app gets them on the main thread
     * whatever looper the inherited handler uses.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private AdfurikunNativeAdLoadListener loadListener;
    /**
     * A load() waits for its result; touched only on the mediator's handler.
     */
    private boolean loadPending = false;
    /**
     * Holds the workers that failed during the current load; load() clears it, so a network that
     * failed once may try again.
     */
    private final Set<AdnetworkWorkerCommon> failedWorkers = new HashSet<>();

    AdfurikunMovieNativeAdBase(String placementId, AdfurikunViewHolder viewHolder) {
        initialize(placementId, 15);
        setViewHolder(viewHolder);

        // A failed download with no settings at hand ends the pending load; the retries go on.
        final GetInfo.GetInfoListener commonListener = getInfoListener;
        // Replacing the field makes load(), which passes getInfoListener to fetchAdInfo, use this
        // wrapper; the inherited handling still runs first in both callbacks.
        getInfoListener = new GetInfo.GetInfoListener() {
            @Override
            public void updateSuccess(AdInfo adInfo) {
                commonListener.updateSuccess(adInfo);
            }

            @Override
            public void updateFail(int code, String error, Exception e) {
                commonListener.updateFail(code, error, e);
                // With settings at hand the workers may still load, so no error is reported.
                if (getCurrentAdInfo() == null) {
                    HandlerUtils.post(handler, new Runnable() {
                        @Override
                        public void run() {
                            notifyLoadError(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK));
                        }
                    });
                }
            }
        };
    }

    void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Starts the mediator and gets the settings; workers made earlier load a new ad.
     */
    void load() {
        start();
        resume();
        // Posted before fetchAdInfo so that, on the handler, loadPending is set before the check
        // that applyAdInfo posts; otherwise an early NO_AD would find no pending load and be lost.
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                loadPending = true;
                failedWorkers.clear();
                for (AdnetworkWorkerCommon worker : workers) {
                    if (worker.isEnable()) {
                        // The worker leaves workerQueue while it loads again; notifyWorkerLoaded
                        // adds it back unless its ad goes to a pending load.
                        workerQueue.remove(worker);
                        checkWorkerListed(worker, workerQueue);
                        worker.preload();
                    }
                }
            }
        });
        AdInfo adInfo = fetchAdInfo(getInfoListener);
        if (adInfo != null) {
            applyAdInfo(adInfo, true, false);
        }
        startSettingsRefresh();
    }

    @Override
    protected void applyAdInfo(final AdInfo adInfo, boolean sendEvent, boolean skipRetryCheck) {
        super.applyAdInfo(adInfo, sendEvent, skipRetryCheck);
        // Runs after the workers are made, which super posted first.
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                // A null adInfo gives no error here, so the pending load stays open.
                if (adInfo != null) {
                    checkLoadable(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD));
                }
            }
        });
    }

    /**
     * Called by a worker (on any thread) when its ad has loaded.
     */
    void notifyWorkerLoaded(final NativeAdWorker worker, final AdfurikunMovieNativeAdInfo adInfo) {
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                notifyAdReady(worker.getAdnetworkKey());
                if (!workerQueue.contains(worker)) {
                    workerQueue.add(worker);
                }
                // Only the first ad after a load() reaches the listener; a worker that loads later
                // stays in workers and workerQueue.
                if (loadPending) {
                    loadPending = false;
                    // The worker now goes with its ad: the player view destroys it when it takes
                    // the next ad, so the next load makes a new worker for the network.
                    workers.remove(worker);
                    workerQueue.remove(worker);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadListener != null) {
                                loadListener.onNativeAdLoadFinish(adInfo, appKey);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Called by a worker (on any thread) when its ad failed to load.
     */
    void notifyWorkerLoadFailed(final NativeAdWorker worker, final AdfurikunMovieError error) {
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                workerQueue.remove(worker);
                // E.g. with three enabled workers, two failures leave the load open, and the third
                // ends it with that worker's error.
                failedWorkers.add(worker);
                checkLoadable(error);
            }
        });
    }

    /**
     * Ends the pending load with the error when no usable worker is left that may still load.
     */
    private void checkLoadable(AdfurikunMovieError error) {
        // With no workers at all, the loop finds nothing and the error goes out at once; disabled
        // workers never keep a load open.
        for (AdnetworkWorkerCommon worker : workers) {
            if (worker.isEnable() && !failedWorkers.contains(worker)) {
                return;
            }
        }
        notifyLoadError(error);
    }

    private void notifyLoadError(final AdfurikunMovieError error) {
        // Gives one result per load: after a success or an earlier error, loadPending is false and
        // this does nothing.
        if (!loadPending) {
            return;
        }
        loadPending = false;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadListener != null) {
                    loadListener.onNativeAdLoadError(error, appKey);
                }
            }
        });
    }
}
