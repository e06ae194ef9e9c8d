/*
 * Base for per-network ad workers. A mediator hands each worker one AdInfoDetail through
 * applyDetail, which copies the mediator's handler, app key and user agent, plus the detail's key,
 * params, test flag and country weight, and keeps the mediator for view-size and settings lookups.
 * Lifecycle hooks such as preload, play, pause and release are empty defaults, while initWorker,
 * getAdnetworkKey, isEnable and isPrepared are left to subclasses. Impression, finish and click
 * reports each copy the custom params and send them from a fresh thread. setCustomParams filters
 * and trims caller pairs against limits from the mediator's latest settings.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;
import android.os.Handler;

import com.glossomadslib.util.GlossomAdsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * アドネットワークとのアダプタークラス
 */
abstract class AdnetworkWorkerCommon {
    /**
     * Not assigned anywhere in this class; isPackageNameValid compares packageName against it, and
     * while it is null that comparison is false.
     */
    protected String declaredPackageName; // アプリで登録したパッケージ名
    protected String packageName; // アプリのパッケージ名
    protected int adnetworkType;
    protected String adnetworkKey;     // アドネットワークキー
    /**
     * Changed only when the detail has a non-null entry for the current country code; otherwise it
     * keeps its earlier value, which is 0 on a new worker.
     */
    protected int weight;
    protected String appKey;
    protected boolean testMode;
    protected String userAdId;
    protected Bundle params;
    /**
     * Read and written only through isActive and setActive.
     */
    private boolean active = false;
    protected boolean ready = false;
    protected String userAgent;
    protected Handler handler;
    /**
     * Holds the filtered pairs attached to every impression, finish and click report; applyDetail,
     * destroy and each setCustomParams call empty it first.
     */
    protected Map<String, String> customParams = new HashMap<>();
    protected MovieMediatorCommon mediator;

    /**
     * Sets appKey, userAdId, userAgent and packageName, which the send methods and
     * isPackageNameValid read, so it has to run before them.
     */
    protected void applyDetail(AdInfoDetail adInfoDetail, MovieMediatorCommon mediator) {
        handler = mediator.handler;
        appKey = mediator.appKey;
        params = adInfoDetail.convertParamToBundle();
        userAgent = mediator.userAgent;
        userAdId = adInfoDetail.userAdId;
        adnetworkKey = adInfoDetail.adnetworkKey;

        String countryCode = Util.getCurrentCountryCode();
        // Example: a weight map holding 5 under the current country code gives weight 5, and a map
        // without that code leaves weight as it was.
        if (adInfoDetail.weight.containsKey(countryCode)) {
            Integer weight = adInfoDetail.weight.get(countryCode);
            if (weight != null) {
                this.weight = weight;
            }
        }
        this.mediator = mediator;
        // Lower-cased here, so the exact, case-sensitive match in isPackageNameValid succeeds only
        // if declaredPackageName is lower case too.
        packageName = AdfurikunSdk.getInstance().appInfo.packageName.toLowerCase();
        // Only the exact string "1" turns test mode on; null or any other value leaves it off.
        testMode = "1".equals(adInfoDetail.testMode);

        customParams.clear();
    }

    /**
     * On a mismatch it logs the two names in English and Japanese and returns false; the caller
     * decides what to do with the result.
     */
    protected boolean isPackageNameValid() {
        if (!packageName.equals(declaredPackageName)) {
            LogUtil.debug_w("adfurikun", "*******************************************************");
            LogUtil.debug_w("adfurikun", "It is different from the package name that is declared.");
            LogUtil.debug_w("adfurikun", "Please AppID is sure not wrong.");

            LogUtil.debug_w("adfurikun", "アプリのパッケージ名が申告されているものと違うようです。");
            LogUtil.debug_w("adfurikun", "広告枠IDが間違っていないか確認してください。");
            LogUtil.debug_w("adfurikun", "アプリのパッケージ名: " + packageName);
            LogUtil.debug_w("adfurikun", "申請中のパッケージ名: " + declaredPackageName);
            LogUtil.debug_w("adfurikun", "*******************************************************");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when tag and className are both non-empty and the class loads; a missing
     * class is logged and yields false instead of throwing.
     */
    protected boolean checkSdkClass(String tag, String className) {
        boolean loadNetwork = false;
        if (!(GlossomAdsUtils.isEmpty(tag) || GlossomAdsUtils.isEmpty(className))) {
            try {
                Class.forName(className);
                loadNetwork = true;
            } catch (ClassNotFoundException e) {
                LogUtil.detail_i("adfurikun", tag + " : sdk not found.");
            }
        }
        return loadNetwork;
    }

    abstract void initWorker();

    protected AdfurikunViewHolder getViewHolder() {
        return mediator.viewHolder;
    }

    protected void setViewSize(int w, int h) {
        mediator.setViewSize(w, h);
    }

    /**
     * The lifecycle hooks below do nothing by default, so a subclass overrides only what its
     * network needs; testLoad and testPlay call preload and play directly.
     */
    protected void preload() {
    }

    protected void play() {
    }

    protected void stop() {
    }

    protected void resume() {
    }

    protected void pause() {
    }

    protected void release() {
    }

    /**
     * Emptying the map means any report sent after destroy carries no custom params.
     */
    protected void destroy() {
        customParams.clear();
    }

    protected void reset() {
    }

    public void update(Bundle adNetworkParams) {
    }

    abstract String getAdnetworkKey();

    abstract boolean isEnable();

    abstract boolean isPrepared();

    public void testLoad() {
        preload();
    }

    public void testPlay() {
        play();
    }

    /**
     * インプレッションを送ります
     */
    protected void sendImpression() {
        // Sent on a new thread so the network call never runs on the caller's thread; that thread
        // gets a copy of the map, so a later setCustomParams or destroy does not touch what is sent.
        final Map<String, String> sentParams = new HashMap<>(getCustomParams());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAccessUtil.recImpression(appKey, userAdId, userAgent, "", sentParams);
            }
        }).start();
    }

    /**
     * 動画再生完了を送ります
     */
    protected void sendFinished() {
        // Copies the map before starting the thread, as sendImpression does.
        final Map<String, String> sentParams = new HashMap<>(getCustomParams());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAccessUtil.recFinished(appKey, userAdId, userAgent, sentParams);
            }
        }).start();
    }

    /**
     * クリックを送ります
     */
    protected void sendClick() {
        final Map<String, String> sentParams = new HashMap<>(getCustomParams());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiAccessUtil.recClick(appKey, userAdId, userAgent, sentParams);
            }
        }).start();
    }

    /**
     * ワーカーのアクティブ状態を返します
     *
     * @return true : 動作中
     */
    protected boolean isActive() {
        return active;
    }

    /**
     * ワーカーがアクティブかどうかを設定します。
     * true : 動作中
     *
     * @param active : true : 動作中
     */
    protected void setActive(boolean active) {
        this.active = active;
    }

    /**
     * カスタムパラメータを設定します
     *
     * @param customParams 利用側で設定したいキーと値のマップ
     */
    protected void setCustomParams(Map<String, String> customParams) {
        // Cleared before the null check, so passing null, or a map in which every entry is
        // rejected, leaves no custom params at all.
        this.customParams.clear();
        if (customParams == null) {
            return;
        }
        // Defaults of 50 keys, 50-character keys and 100-character values apply unless the latest
        // settings are available.
        int size = 50;
        int keyMax = 50;
        int valueMax = 100;
        if (mediator != null && mediator.getInfo != null && mediator.getInfo.getLatestAdInfo() != null) {
            AdInfo adInfo = mediator.getInfo.getLatestAdInfo();
            keyMax = adInfo.getCustomMaxKeyLength();
            valueMax = adInfo.getCustomMaxValueLength();
            size = adInfo.getCustomMaxKeyNum();
        }

        boolean isSuccess = true;
        for (Map.Entry<String, String> param : customParams.entrySet()) {
            // The cap counts only stored entries; skipped entries do not use up a slot.
            if (this.customParams.size() >= size) {
                break;
            }
            String key = param.getKey();
            String value = param.getValue();

            // Empty or null keys are dropped silently and do not trigger the warning logged at the
            // end.
            if (key == null || key.length() <= 0) {
                continue;
            }

            // Any key with characters outside letters, digits, '_' and '-' is dropped, and a
            // single warning is logged after the loop.
            if (!isValidParam(key)) {
                isSuccess = false;
                continue;
            }

            // A null or empty value skips validation and is stored as "".
            if (value != null && value.length() > 0 && !isValidParam(value)) {
                isSuccess = false;
                continue;
            }

            // Trimming happens after validation. A 60-character key with keyMax 50 keeps its first
            // 50 characters, so two keys that share those 50 end up under one entry and the later
            // one wins.
            if (key.length() > keyMax) {
                key = key.substring(0, keyMax);
            }
            if (value != null && value.length() > valueMax) {
                value = value.substring(0, valueMax);
            }

            this.customParams.put(key, value == null ? "" : value);
        }

        if (!isSuccess) {
            LogUtil.debug_i("adfurikun", "invalid params [a-zA-Z0-9_-]");
        }
    }

    /**
     * 文字列が半角英数及び"_","-"のみからなるかを判定します
     *
     * @param str チェックする文字列
     * @return　半角英数及び"_","-"のみからなる文字列ならtrue
     */
    private boolean isValidParam(String str) {
        return Util.matchesPattern(str, "[a-zA-Z0-9_-]*");
    }

    /**
     * Returns the live map rather than a copy, which is why each send method copies it first.
     */
    protected Map<String, String> getCustomParams() {
        return customParams;
    }
}
