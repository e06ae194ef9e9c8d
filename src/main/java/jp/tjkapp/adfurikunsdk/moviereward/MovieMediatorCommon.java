/*
 * Base mediator that owns a set of ad-network workers and the loops that keep them supplied.
 * initialize has to run first: it builds a GetInfo for the app key, a dedicated HandlerThread
 * whose handler runs every posted task, and the worker collections. Settings from getInfoListener
 * or the periodic refresh tasks go through applyAdInfo, which updates loadMode and posts
 * createWorkers to build one worker per network key by reflection. The lifecycle state gates
 * retries and refreshes. A no-fill task polls the queue every 3 seconds to report fill and no-fill
 * events, and readyInfoMap times each ad lookup until the ad is ready.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.os.HandlerThread;

import com.glossomadslib.device.GlossomAdsDevice;
import com.glossomadslib.util.GlossomAdsUtils;
import com.glossomadslib.util.HandlerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * アドネットワークのアダプター、ロード処理管理などのベース部分を担当します。
 */
abstract class MovieMediatorCommon {
    /**
     * start, resume, pause and stop each return false when the current state already satisfies
     * them, so callers can tell whether the state changed.
     */
    enum LifeCycleState {
        INIT,   // 初期化完了
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY // リソース解放済みの状態
    }

    /**
     * Default no-fill threshold in seconds; the no-fill task replaces it with the interval from
     * the settings' no-fill event.
     */
    private static final int NO_FILL_INTERVAL = 300;

    /**
     * Every worker created so far. The no-fill task treats an empty workerQueue as having no ad
     * available.
     */
    protected ArrayList<AdnetworkWorkerCommon> workers;
    protected LinkedList<AdnetworkWorkerCommon> workerQueue;
    /**
     * Maps a network tag to its pending lookup. It is set to null on destroy, which is why every
     * use checks for null.
     */
    protected Map<String, AdNetworkReadyInfo> readyInfoMap;
    protected int sequence;
    protected String appKey;
    protected GetInfo getInfo;
    protected String sessionId;
    protected int adType;
    private boolean testMode;
    protected String userAgent;

    private int noFillInterval = NO_FILL_INTERVAL;
    /**
     * Seconds of continuous no-fill counted so far, in 3-second steps.
     */
    private int noFillCount;
    /**
     * Keeps resume from posting a second copy of the no-fill task while one is already queued.
     */
    private boolean taskScheduled = false;
    /**
     * Ensures the fill event is sent once per stretch of fill; it is reset each time the queue is
     * found empty.
     */
    private boolean adFillSent = false;
    private boolean settingsRefreshStarted = false;

    protected AdfurikunViewHolder viewHolder;

    private LifeCycleState lifeCycleState;

    protected boolean getInfoFailed = false;
    protected boolean appInitPending = true;
    protected boolean canLoad = true;
    protected boolean canShow = true;
    protected boolean forceLoad = false;

    /**
     * -1 until settings arrive. Mode 2 stops the no-fill timer and settings refresh, and mode 1
     * lets resume start the no-fill task.
     */
    protected int loadMode = -1;
    protected int getInfoRetryCount = 0;
    protected int maxRetryCount = 3;

    protected Handler handler;

    protected Runnable noFillTask = null;

    protected GetInfo.GetInfoListener getInfoListener = new GetInfo.GetInfoListener() {
        @Override
        public void updateSuccess(AdInfo adInfo) {
            // A successful fetch resets the retry counter and applies the settings with the
            // app-init event.
            getInfoRetryCount = 0;
            if (adInfo != null) {
                applyAdInfo(adInfo, true, false);
            }
        }

        @Override
        public void updateFail(int code, String error, Exception e) {
            LogUtil.detail_i("adfurikun", "配信情報がありません。" + error);
            if (!isStoppedOrDestroyed()) {
                // While running, a failure falls back to getAdInfoWithRetry, which returns cached
                // settings only after three scheduled retries.
                AdInfo adInfo = getAdInfoWithRetry();
                if (adInfo != null) {
                    applyAdInfo(adInfo, false, false);
                } else {
                    // Blocks the refresh tasks from applying settings until a later applyAdInfo
                    // clears the flag.
                    getInfoFailed = true;
                }
            } else {
                getInfoFailed = false;
            }
        }
    };

    private Runnable getInfoRetryTask = new Runnable() {
        @Override
        public void run() {
            // Skips the forced update while stopped or destroyed, so no fetch happens in that
            // state.
            if (isStoppedOrDestroyed()) {
                LogUtil.detail("adfurikun", "アプリ停止中: GetInfoRetryTaskを終了");
                return;
            }
            if (getInfo != null) {
                getInfo.forceUpdate();
            }
        }
    };

    protected Runnable serverSettingsTask = new Runnable() {

        @Override
        public void run() {
            // Applies the server settings without sending an event, even when they are null;
            // applyAdInfo then keeps loadMode and createWorkers returns at once.
            if (!getInfoFailed && !isStoppedOrDestroyed()) {
                AdInfo adInfo = getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                applyAdInfo(adInfo, false, false);
            }

            // Reposts the refresh after 10 seconds. The loop ends once scheduleSettingsRefresh
            // sees cancellation, loadMode 2 or DESTROY.
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    scheduleSettingsRefresh(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                }
            }, 10 * 1000);
        }
    };
    protected Runnable sdkSettingsTask = new Runnable() {

        @Override
        public void run() {
            if (!getInfoFailed && !isStoppedOrDestroyed()) {
                // Unlike the server task, this one applies only non-null settings and sends the
                // app-init event.
                AdInfo adInfo = getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SDK_SETTINGS);
                if (adInfo != null) {
                    applyAdInfo(adInfo, true, false);
                }
            }
            HandlerUtils.postDelayed(handler, new Runnable() {
                @Override
                public void run() {
                    // The next round is scheduled as a server-settings refresh rather than another
                    // SDK-settings one.
                    scheduleSettingsRefresh(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
                }
            }, 10 * 1000);
        }
    };

    protected void initialize(String appKey, int adType) {
        // The session id is a SHA-1 of the current time in milliseconds joined with the app key,
        // so it differs on each call.
        this.sessionId = GlossomAdsUtils.convertToSHA1(System.currentTimeMillis() + appKey);
        this.appKey = appKey;
        this.adType = adType;

        userAgent = GlossomAdsDevice.getUserAgent();
        getInfo = new GetInfo(this.appKey, userAgent, adType);

        String handlerTag = "adfurikun_movie_reward";
        // Ad type 15 selects the native-ad thread name, matching the native worker prefix used in
        // createWorkers.
        if (15 == adType) {
            handlerTag = "adfurikun_native_ad_movie";
        }
        // Every task this class posts runs on this thread, and destroy quits its looper.
        HandlerThread thread = new HandlerThread(handlerTag);
        thread.start();
        handler = new Handler(thread.getLooper());

        workers = new ArrayList<>();
        workerQueue = new LinkedList<>();
        readyInfoMap = new HashMap<>();

        lifeCycleState = LifeCycleState.INIT;
    }

    protected void sendAppInitIfNeeded() {
        // The app-init event is sent at most once per mediator.
        if (appInitPending) {
            AdfurikunEventTracker.INSTANCE.sendAppInit(this);
            appInitPending = false;
        }
    }

    protected void sendNetworkError() {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, null, new EventErrorInfo("network_error"));
    }

    protected void sendQueueEmpty() {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, null, new EventErrorInfo("queue_empty"));
    }

    protected void sendExpired(String tag) {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, tag, new EventErrorInfo("expired"));
    }

    protected void sendPlayError(String tag, int errorCode, String errorMessage) {
        AdfurikunEventTracker.INSTANCE.sendVideoError(this, tag, new EventErrorInfo("play_error", errorCode, errorMessage));
    }

    protected void startNoFillTimer() {
        // Only starts when no task object exists; a paused task is left for resume to repost.
        if (null == noFillTask) {
            noFillCount = 0;
            taskScheduled = true;
            HandlerUtils.post(handler, createNoFillTask());
        }
    }

    protected void stopNoFillTimer() {
        if (noFillTask != null) {
            noFillCount = 0;
            taskScheduled = false;
            HandlerUtils.removeCallbacks(handler, noFillTask);
            // The task is set to null so the next startNoFillTimer builds a fresh one with the
            // count reset.
            noFillTask = null;
        }
    }

    protected void checkWorkerListed(AdnetworkWorkerCommon worker, List<AdnetworkWorkerCommon> workerList) {
        if (null == worker || null == workerList) {
            return;
        }

        String tag = worker.getAdnetworkKey();
        // A lookup begins only for a worker that is not yet in the given list.
        if (!workerList.contains(worker)) {
            startAdLookup(tag, false);
        }
    }

    protected void startAdLookup(String tag, boolean forced) {
        // An unforced repeat for a tag with a pending lookup adds one to its retry count and keeps
        // the original start time.
        if (isLookupPending(tag) && !forced) {
            if (readyInfoMap != null) {
                AdNetworkReadyInfo info = readyInfoMap.get(tag);
                if (info != null) {
                    info.setRetryCount(info.getRetryCount() + 1);
                }
            }
            return;
        }

        if (readyInfoMap != null) {
            // A new lookup, or a forced one, replaces any earlier record for the tag with a fresh
            // start time.
            readyInfoMap.put(tag, new AdNetworkReadyInfo(tag, System.currentTimeMillis()));
        }

        AdfurikunEventTracker.INSTANCE.sendAdLookup(this, tag);
    }

    protected void notifyAdReady(String tag) {
        // The ready event fires only for a pending tag. Removing the record means the next lookup
        // for that tag starts over.
        if (isLookupPending(tag)) {
            AdNetworkReadyInfo ri = readyInfoMap.get(tag);
            if (ri != null) {
                ri.setReadyTime(System.currentTimeMillis());
                AdfurikunEventTracker.INSTANCE.sendAdReady(this, tag, ri.getRetryCount(), ri.getTryTime());
                readyInfoMap.remove(tag);
            }
        }
    }

    protected boolean isLookupPending(String tag) {
        return readyInfoMap != null && readyInfoMap.containsKey(tag);
    }

    protected void clearReadyInfo() {
        if (readyInfoMap != null) {
            readyInfoMap.clear();
        }
    }

    protected boolean start() {
        // Attaches the listener each time the state moves into START.
        if (lifeCycleState != LifeCycleState.START && lifeCycleState != LifeCycleState.RESUME) {
            lifeCycleState = LifeCycleState.START;
            getInfo.setGetInfoListener(getInfoListener);
            return true;
        }
        return false;
    }

    protected boolean resume() {
        if (lifeCycleState == LifeCycleState.RESUME) {
            return false;
        }

        lifeCycleState = LifeCycleState.RESUME;

        // no_fillなどの計測
        if (1 == loadMode && !taskScheduled) {
            taskScheduled = true;
            HandlerUtils.post(handler, createNoFillTask());
        }

        return true;
    }

    protected boolean pause() {
        if (lifeCycleState == LifeCycleState.PAUSE || lifeCycleState == LifeCycleState.STOP) {
            return false;
        }

        lifeCycleState = LifeCycleState.PAUSE;

        // Removes the queued task but keeps the object and its count for resume.
        if (noFillTask != null) {
            taskScheduled = false;
            HandlerUtils.removeCallbacks(handler, noFillTask);
        }
        return true;
    }

    /**
     * Changes only the state; the retry and refresh tasks read it through isStoppedOrDestroyed.
     */
    protected boolean stop() {
        if (lifeCycleState == LifeCycleState.STOP) {
            return false;
        }

        lifeCycleState = LifeCycleState.STOP;
        return true;
    }

    protected boolean isStoppedOrDestroyed() {
        return lifeCycleState == LifeCycleState.STOP
                || lifeCycleState == LifeCycleState.DESTROY;
    }

    protected void setViewSize(int width, int height) {
        // The view holder is created on first use and updated in place after that.
        if (viewHolder == null) {
            viewHolder = new AdfurikunViewHolder(width, height);
        } else {
            viewHolder.setWidth(width);
            viewHolder.setHeight(height);
        }
    }

    protected void setViewHolder(AdfurikunViewHolder views) {
        viewHolder = views;
    }

    protected AdInfo getCurrentAdInfo() {
        return getInfo != null ? getInfo.getCachedAdInfo() : null;
    }

    protected void setGetInfoListener(GetInfo.GetInfoListener listener) {
        if (getInfo != null) {
            getInfo.setGetInfoListener(listener);
        }
    }

    /**
     * Replaces the current listener before reading the server settings.
     */
    protected AdInfo fetchAdInfo(GetInfo.GetInfoListener listener) {
        if (getInfo != null) {
            getInfo.setGetInfoListener(listener);
            return getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        }
        return null;
    }

    protected LinkedList<AdnetworkWorkerCommon> getWorkerQueue() {
        return workerQueue;
    }

    protected void destroy() {
        // The state is set first, so any task that still runs sees DESTROY.
        lifeCycleState = LifeCycleState.DESTROY;

        HandlerUtils.removeCallbacks(handler, serverSettingsTask);
        HandlerUtils.removeCallbacks(handler, sdkSettingsTask);

        if (getInfo != null) {
            getInfo.destroy();
        }

        if (readyInfoMap != null) {
            readyInfoMap.clear();
            readyInfoMap = null;
        }

        // GetInfoの再試行タスクを削除
        HandlerUtils.removeCallbacks(handler, getInfoRetryTask);

        if (noFillTask != null) {
            HandlerUtils.removeCallbacks(handler, noFillTask);
            noFillTask = null;
        }

        for (int i = 0; i < workers.size(); i++) {
            AdnetworkWorkerCommon worker = workers.get(i);
            if (worker != null) {
                worker.destroy();
            }
        }

        workerQueue.clear();
        workers.clear();

        // quitSafely still delivers messages already due, then stops the thread; anything posted
        // later does not run.
        handler.getLooper().quitSafely();
    }

    public boolean isTestMode() {
        // Takes the flag from the worker at the head of the queue; with an empty queue it returns
        // the last value seen, which starts as false.
        if (!workerQueue.isEmpty()) {
            testMode = workerQueue.peek().testMode;
        }
        return testMode;
    }

    /**
     * Builds one self-reposting runnable every 3000 ms. Example: with an interval of 30 and
     * workers present, ten ticks with an empty queue bring the count to 30, which sends a no-fill
     * event stamped 30 seconds back and resets the count. A non-empty queue instead sends one fill
     * event.
     */
    private Runnable createNoFillTask() {
        if (null == noFillTask) {
            noFillTask = new Runnable() {
                @Override
                public void run() {
                    AdInfo info = getInfo.getLatestAdInfo();
                    if (info != null) {
                        AdInfoEvent event = info.adInfoEventMap.get(AdInfoEvent.EventType.AD_NOFILL.getKey());

                        if (event != null) {
                            noFillInterval = event.getInterval();

                            if (!workers.isEmpty()) {
                                if (workerQueue.isEmpty()) {
                                    noFillCount += 3;
                                    if (noFillCount >= noFillInterval) {
                                        // fillingTime is when the no-fill began, in seconds.
                                        long fillingTime = System.currentTimeMillis() / 1000 - noFillCount;
                                        noFillCount = 0;
                                        AdfurikunEventTracker.INSTANCE.sendAdNoFill(MovieMediatorCommon.this, fillingTime);
                                    }
                                    adFillSent = false;

                                } else if (!adFillSent) {
                                    noFillCount = 0;
                                    adFillSent = true;
                                    AdfurikunEventTracker.INSTANCE.sendAdFill(MovieMediatorCommon.this);
                                }
                            }
                        }
                    }

                    // Reposts even when no settings or no-fill event exist yet, so the polling
                    // continues until removed.
                    HandlerUtils.postDelayed(handler, createNoFillTask(), 3000);
                }
            };
        }
        return noFillTask;
    }

    protected AdInfo getAdInfoWithRetry() {
        AdInfo adInfo = getCurrentAdInfo();

        // Retries while the counter is at most 2 or no cached settings exist. The delay is
        // ((count-1) % 5) squared times 30 s: counts 1 to 5 wait 0, 30, 120, 270 and 480 s, then
        // the cycle repeats.
        boolean needsRetry = getInfoRetryCount <= 2 || adInfo == null;
        if (needsRetry) {
            getInfoRetryCount++;
            int exponent = (getInfoRetryCount - 1) % 5;
            HandlerUtils.postDelayed(handler, getInfoRetryTask, exponent * exponent * 30000L);
            return null;
        }

        // With settings cached, the fourth failure in a row returns them and resets the counter.
        getInfoRetryCount = 0;
        return adInfo;
    }

    protected void scheduleSettingsRefresh(GetInfo.CacheExpirationSettings settings) {
        // No refresh is posted when the fetch was cancelled, in load mode 2, or after destroy.
        if (getInfo != null && getInfo.isGetInfoCanceled()) {
            return;
        }
        if (2 == loadMode) {
            return;
        }
        if (lifeCycleState != LifeCycleState.DESTROY) {
            if (settings == GetInfo.CacheExpirationSettings.SERVER_SETTINGS) {
                HandlerUtils.post(handler, serverSettingsTask);
            } else {
                HandlerUtils.post(handler, sdkSettingsTask);
            }
        }
    }

    /**
     * Starts the settings refresh loop on the first call only; the loop reposts itself.
     */
    protected void startSettingsRefresh() {
        if (!settingsRefreshStarted) {
            settingsRefreshStarted = true;
            scheduleSettingsRefresh(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        }
    }

    protected void applyAdInfo(AdInfo adInfo, boolean sendEvent, boolean skipRetryCheck) {
        if (sendEvent) {
            sendAppInitIfNeeded();
        }

        int previousLoadMode = loadMode;
        if (adInfo != null) {
            loadMode = adInfo.getLoadMode();
        }

        // Moving to mode 2 halts the no-fill timer and both refresh tasks; going from 2 back to 1
        // restarts the server refresh.
        if (2 == loadMode) {
            stopNoFillTimer();
            HandlerUtils.removeCallbacks(handler, serverSettingsTask);
            HandlerUtils.removeCallbacks(handler, sdkSettingsTask);
        } else if (2 == previousLoadMode && 1 == loadMode) {
            scheduleSettingsRefresh(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        }

        // Cleared even for null settings, which lets the refresh tasks apply settings again.
        getInfoFailed = false;

        // Workers are made on the mediator's thread.
        HandlerUtils.post(handler, new Runnable() {
            @Override
            public void run() {
                createWorkers(adInfo);
            }
        });
    }

    /**
     * Makes a worker for each network of the settings that has none yet. The worker class carries
     * the network key in its name (NativeAdWorker_<key> for native ads, AdnetworkWorker_<key>
     * otherwise); a key without such a class is skipped. Each new worker takes its detail, is
     * initialised and, where its network is usable, starts loading.
     */
    protected void createWorkers(AdInfo adInfo) {
        if (adInfo == null || lifeCycleState == LifeCycleState.DESTROY) {
            return;
        }
        String prefix = 15 == adType ? "NativeAdWorker_" : "AdnetworkWorker_";
        for (AdInfoDetail detail : adInfo.adInfoDetailArray) {
            // Networks that already have a worker are skipped, so new details in later settings
            // are not applied to existing workers.
            if (findWorker(detail.adnetworkKey) != null) {
                continue;
            }
            AdnetworkWorkerCommon worker;
            try {
                worker = (AdnetworkWorkerCommon) Class.forName(
                        MovieMediatorCommon.class.getPackage().getName() + "." + prefix + detail.adnetworkKey)
                        .getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LogUtil.debug_i("adfurikun", detail.adnetworkKey + " : no worker for this network.");
                continue;
            }
            worker.applyDetail(detail, this);
            worker.initWorker();
            workers.add(worker);
            // A disabled worker stays in workers but gets no lookup or preload.
            if (worker.isEnable()) {
                checkWorkerListed(worker, workerQueue);
                worker.preload();
            }
        }
    }

    protected AdnetworkWorkerCommon findWorker(String adnetworkKey) {
        for (AdnetworkWorkerCommon worker : workers) {
            // Returns the first match; a null key throws NullPointerException here.
            if (adnetworkKey.equals(worker.getAdnetworkKey())) {
                return worker;
            }
        }
        return null;
    }
}
