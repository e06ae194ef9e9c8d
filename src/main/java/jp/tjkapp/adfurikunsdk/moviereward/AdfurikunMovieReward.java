/*
 * Ties an app's video placement to the mediator base. The constructor initialises the SDK and the
 * mediator, then registers a lifecycle observer for the activity, so the activity's resume, pause
 * and destroy reach this object. Work that touches the workers is posted to the mediator's
 * handler, while play() runs on the UI thread. The workers read the listener field each time they
 * report, so clearing it in destroy() silences every later report.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

import com.glossomadslib.util.HandlerUtils;

/**
 * A reward or interstitial video placement as an app uses it: load() fetches the placement's
 * settings and makes a worker for each of its ad networks, which loads an ad; play() shows the
 * first ready ad; the listener hears what happens. Pause, resume and destroy follow the activity.
 */
public class AdfurikunMovieReward extends MovieMediatorCommon {
    /**
     * Ad type of a reward placement: a video watched to its end earns a reward, and it cannot be
     * skipped. The ad types go to the ad server with the settings request (native ads are 15).
     */
    public static final int AD_TYPE_REWARD = 12;
    /**
     * Ad type of an interstitial placement: a full-screen video that may be skipped.
     */
    public static final int AD_TYPE_INTERSTITIAL = 14;

    final Activity activity;
    AdfurikunMovieRewardListener listener;

    /**
     * AdfurikunSdk.observersOf matches this observer to its activity. Resume and pause are posted
     * so they run on the handler like load(); destroy is called directly because destroy() does
     * its own posting.
     */
    private final AdfurikunLifeCycleObserver lifeCycleObserver = new AdfurikunLifeCycleObserver() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
            HandlerUtils.post(handler, new Runnable() {
                @Override
                public void run() {
                    resume();
                }
            });
        }

        @Override
        public void onPause() {
            HandlerUtils.post(handler, new Runnable() {
                @Override
                public void run() {
                    pause();
                }
            });
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
            destroy();
        }
    };

    /**
     * @param adType AD_TYPE_REWARD or AD_TYPE_INTERSTITIAL
     */
    public AdfurikunMovieReward(Activity activity, String placementId, int adType) {
        // Must come first: it sets the SDK's application context and registers the activity
        // callbacks that the observer below relies on.
        AdfurikunSdk.init(activity);
        this.activity = activity;
        initialize(placementId, adType);
        // Started here so the settings listener is attached whatever the activity does first.
        start();
        // The activity is set before the observer is added, because AdfurikunSdk only calls
        // observers whose activity is the one named in the callback.
        lifeCycleObserver.activity = activity;
        lifeCycleObserver.className = "AdfurikunMovieReward";
        AdfurikunSdk.getInstance().addLifeCycleObserver(lifeCycleObserver);
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        this.listener = listener;
    }

    /**
     * Starts fetching the placement's settings, then keeps them fresh; each ad network in them
     * gets a worker that loads its ad, and the listener hears onPrepared for each loaded ad.
     */
    public void load() {
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                resume();
                startSettingsRefresh();
            }
        });
    }

    /**
     * @return true when an ad is ready to play
     */
    public boolean isPrepared() {
        return getPreparedWorker() != null;
    }

    /**
     * Plays the ad of the first ready worker in the queue; does nothing when none is ready.
     */
    public void play() {
        HandlerUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // The queue is in load order, so when two workers are ready the one that loaded
                // first plays.
                AdnetworkWorkerCommon worker = getPreparedWorker();
                if (worker != null) {
                    worker.play();
                }
            }
        });
    }

    /**
     * Releases the workers and stops the settings refresh; the listener hears nothing more.
     */
    @Override
    public void destroy() {
        // The observer is removed and the listener cleared at once on the caller's thread, so
        // listener calls still waiting to run find it null and are skipped; the workers are
        // released later on the handler.
        AdfurikunSdk.getInstance().removeLifeCycleObserver(lifeCycleObserver);
        listener = null;
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                AdfurikunMovieReward.super.destroy();
            }
        });
    }

    private AdnetworkWorkerCommon getPreparedWorker() {
        for (AdnetworkWorkerCommon worker : workerQueue) {
            if (worker.isPrepared()) {
                return worker;
            }
        }
        return null;
    }
}
