/*
 * Subclasses call the notify methods from their network callbacks. notifyLoadSuccess puts the
 * worker into mediator.workerQueue, where AdfurikunMovieReward.play looks for a ready worker, and
 * notifyLoadFail takes it out. The listener methods post to the UI thread of the mediator's
 * activity and read the listener only when they run. finishPlay clears the playing flag and asks
 * for the next ad, so a worker serves one play after another. The mediator must be an
 * AdfurikunMovieReward, since posting casts to it.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.glossomadslib.util.HandlerUtils;

/**
 * Base of the reward and interstitial video workers, which AdfurikunMovieReward makes: keeps the
 * play state, puts the worker in the mediator's queue when its ad is loaded, sends the tracking
 * calls and tells the app's listener, on the UI thread, what happens to the ad.
 */
public abstract class AdnetworkWorker extends AdnetworkWorkerCommon {
    /**
     * Set once the play has reported its finish (or, for some networks, its start), so a repeated
     * callback reports nothing; each play clears it.
     */
    protected boolean isPlayFinished;
    /**
     * Set while an ad is being loaded.
     */
    protected boolean isLoading;
    private boolean playing;

    protected abstract String getAdnetworkName();

    /**
     * Whether the network serves test ads.
     */
    protected abstract boolean isProvideTestMode();

    /**
     * Gives, for example, "[key: name]" built from the worker's network key and network name, for
     * log lines.
     */
    protected String logPrefix() {
        return "[" + getAdnetworkKey() + ": " + getAdnetworkName() + "]";
    }

    /**
     * False when no mediator is set, so such a worker is not treated as a reward worker.
     */
    protected boolean isRewardType() {
        return mediator != null && mediator.adType == AdfurikunMovieReward.AD_TYPE_REWARD;
    }

    protected boolean isPlaying() {
        return playing;
    }

    protected void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * The ad is loaded: the worker joins the queue (once), its network is reported ready, and the
     * app hears that an ad is prepared.
     */
    protected void notifyLoadSuccess() {
        // The check keeps a single entry when the same worker loads again after a play, so it is
        // not offered twice.
        if (!mediator.workerQueue.contains(this)) {
            mediator.workerQueue.add(this);
        }
        mediator.notifyAdReady(getAdnetworkKey());
        post(new ListenerCall() {
            @Override
            void call(AdfurikunMovieRewardListener listener, String adnetworkKey) {
                listener.onPrepared(adnetworkKey);
            }
        });
    }

    /**
     * The load failed: the worker leaves the queue.
     */
    protected void notifyLoadFail() {
        mediator.workerQueue.remove(this);
    }

    protected void trackPlayStart() {
        sendImpression();
    }

    protected void trackPlayFinish() {
        sendFinished();
    }

    protected void notifyPlayStart() {
        post(new ListenerCall() {
            @Override
            void call(AdfurikunMovieRewardListener listener, String adnetworkKey) {
                listener.onStart(adnetworkKey);
            }
        });
    }

    protected void notifyPlayFinish() {
        post(new ListenerCall() {
            @Override
            void call(AdfurikunMovieRewardListener listener, String adnetworkKey) {
                listener.onFinish(adnetworkKey);
            }
        });
    }

    protected void notifyPlayFail() {
        post(new ListenerCall() {
            @Override
            void call(AdfurikunMovieRewardListener listener, String adnetworkKey) {
                listener.onFailed(adnetworkKey);
            }
        });
    }

    /**
     * Like notifyPlayFail, and the error also goes to the ad server.
     */
    protected void notifyPlayError(int errorCode, String errorMessage) {
        // The mediator sends the report to the server before onFailed is posted to the listener.
        mediator.sendPlayError(getAdnetworkKey(), errorCode, errorMessage);
        notifyPlayFail();
    }

    protected void notifyClose() {
        post(new ListenerCall() {
            @Override
            void call(AdfurikunMovieRewardListener listener, String adnetworkKey) {
                listener.onClose(adnetworkKey);
            }
        });
    }

    /**
     * Ends the play and starts loading the next ad.
     */
    protected void finishPlay() {
        setPlaying(false);
        preload();
    }

    /**
     * HandlerUtils.runOnUiThread needs the mediator's activity, and only AdfurikunMovieReward
     * holds one, which is why the cast is needed.
     */
    private void post(ListenerCall call) {
        HandlerUtils.runOnUiThread(((AdfurikunMovieReward) mediator).activity, call);
    }

    /**
     * One call to the app's listener; it is skipped when no listener is set by the time it runs.
     */
    private abstract class ListenerCall implements Runnable {
        @Override
        public void run() {
            // Read when the call runs, not when it was posted, so a listener replaced or cleared
            // by destroy() in between is the one honored; the network key is read at that moment
            // too.
            AdfurikunMovieRewardListener listener = ((AdfurikunMovieReward) mediator).listener;
            if (listener != null) {
                call(listener, getAdnetworkKey());
            }
        }

        abstract void call(AdfurikunMovieRewardListener listener, String adnetworkKey);
    }
}
