/*
 * Adapts Facebook Audience Network rewarded video and interstitial ads to the AdnetworkWorker
 * lifecycle. initWorker stores the current activity and the "placement_id" param, then configures
 * AdSettings. preload creates a new ad object of the kind chosen by isRewardType and starts its
 * load. The listener's onAdLoaded stores the loaded ad in rewardedVideoAd or interstitialAd,
 * destroying the ad it replaces. isPrepared and play read only those two fields, so an ad becomes
 * playable only after onAdLoaded. isLoading prevents overlapping loads and is cleared by
 * onAdLoaded or onError; isPlayFinished limits start and finish reports within a play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.S2SRewardedVideoAdListener

open class AdnetworkWorker_6016 : AdnetworkWorker() {
    private var placementId: String? = null
    private var rewardedVideoAd: RewardedVideoAd? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Every reader runs after initWorker assigns it. configureAdSettings is called only from
     * initWorker, and the create methods are called only from preload once placementId is set,
     * which only initWorker does.
     */
    private lateinit var activity: Activity

    override fun getAdnetworkName(): String {
        return "Facebook Audience Networks"
    }

    override fun getAdnetworkKey(): String {
        return "6016"
    }

    override fun initWorker() {
        activity = AdfurikunSdk.getInstance().currentActivity
        val placementIdParam = params.getString("placement_id")
        // A missing or empty value leaves placementId null, so preload does nothing and isPrepared
        // stays false.
        if (placementIdParam != null && placementIdParam.isNotEmpty()) {
            placementId = placementIdParam
            configureAdSettings()
        } else {
            LogUtil.debug_e("adfurikun", logPrefix() + "initWorker - " +
                            "placement_id" + " is null or empty. " +
                            "can not init.")
        }
    }

    private fun configureAdSettings() {
        AdSettings.setVideoAutoplay(true)
        AdSettings.setVideoAutoplayOnMobile(true)
        // set up test mode
        if (AdSettings.isTestMode(activity.applicationContext)) {
            AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_46S_APP_INSTALL)
            AdSettings.addTestDevice(TestModeInfo.fanHash)
        }
    }

    private fun createRewardedAd(adPlacementId: String): RewardedVideoAd {
        val context = activity.applicationContext

        val rewardedAd = RewardedVideoAd(context, adPlacementId)
        rewardedAd.setAdListener(object : S2SRewardedVideoAdListener() {
            /*
             * If watching a rewarded video completely, onRewardedVideoCompleted() is called.
             * */
            override fun onRewardedVideoCompleted() {
                if (!isPlayFinished) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onRewardedVideoCompleted")

                    // On the rewarded path, playing is cleared at completion, before the close
                    // callback arrives.
                    setPlaying(false)

                    trackPlayFinish()
                    notifyPlayFinish()

                    isPlayFinished = true
                }
            }

            /*
             * onLoggingImpression() should be called when our rewarded video display.
             * */
            override fun onLoggingImpression(ad: Ad?) {
                // Start is reported only while isPlayFinished is false; here only
                // onRewardedVideoCompleted sets that flag.
                if (!isPlayFinished) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onLoggingImpression")

                    trackPlayStart()
                    notifyPlayStart()
                }
            }

            override fun onRewardedVideoClosed() {
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onRewardedVideoClosed")

                notifyClose()
                finishPlay()
            }

            /*
             * If error occurred, onError() is called.
             * onError() may occur when loadAd() is called or ads are displayed.
             * */
            override fun onError(ad: Ad?, adError: AdError?) {
                // isLoading is cleared on every error so that a later preload can start a new
                // load.
                isLoading = false

                // Errors outside playback, such as load errors, only clear isLoading; neither load
                // failure nor play error is reported for them.
                if (isPlaying()) {
                    // Code 0 and an empty message are reported when the SDK passes no error
                    // object.
                    var code = 0
                    var msg = ""
                    if (adError != null) {
                        code = adError.errorCode
                        msg = adError.errorMessage
                    }
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onError " + code + " " + msg)
                    notifyPlayError(
                            code,
                            msg
                    )

                    finishPlay()
                }
            }

            /*
             * Called when ads is loaded.
             * */
            override fun onAdLoaded(ad: Ad?) {
                isLoading = false
                // A null ad clears isLoading but reports neither success nor failure.
                ad?.let {
                    // For example, an ad created for placement "A" that loads with placementId "A"
                    // is stored and reported; any other id is reported as a load failure and not
                    // stored.
                    if (it.placementId == adPlacementId) {
                        // The ad becomes usable only through this field; the object returned by
                        // createRewardedAd is not stored anywhere else. The ad it replaces is destroyed.
                        rewardedVideoAd?.destroy()
                        rewardedVideoAd = it as RewardedVideoAd
                        notifyLoadSuccess()
                    } else {
                        LogUtil.debug_e("adfurikun", logPrefix() + " : Listener.onAdLoaded " +
                                "placementId unmatched")
                        notifyLoadFail()
                    }
                }
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdLoaded placementId=" +
                              adPlacementId)
            }

            /*
             * Called when ads is clicked.
             * */
            override fun onAdClicked(ad: Ad?) {
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdClicked placementId=" + adPlacementId)
            }

            /*
             * This callback will be called after an ad successfully reward a user
             * using Facebook's Server to Server Rewarding feature
             */
            override fun onRewardServerSuccess() {
                LogUtil.debug("adfurikun", logPrefix() + " : [Server to Server] Listener.onRewardServerSuccess placementId=" + adPlacementId)
            }

            /*
             * This callback will be called when an ad fails to reward a user using Server
             * to Server Rewarding feature
             */
            override fun onRewardServerFailed() {
                LogUtil.debug("adfurikun", logPrefix() + " : [Server to Server] Listener.onRewardServerFailed placementId=" + adPlacementId)
            }
        })

        return rewardedAd
    }

    private fun createInterstitialAd(adPlacementId: String): InterstitialAd {
        val context = activity.applicationContext

        // apply returns the InterstitialAd itself once its listener is set.
        return InterstitialAd(context, adPlacementId).apply {
            setAdListener(object : InterstitialAdListener {
                /**
                 * Called when an interstitial is displayed.
                 */
                override fun onInterstitialDisplayed(ad: Ad?) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onInterstitialDisplayed")
                }

                /**
                 * Called when the interstitial is dismissed.
                 */
                override fun onInterstitialDismissed(ad: Ad?) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onInterstitialDismissed")

                    // The interstitial listener has no completion callback, so dismissal reports
                    // the finish first and then the close.
                    trackPlayFinish()
                    notifyPlayFinish()

                    notifyClose()
                    finishPlay()
                }

                // Like the rewarded onError, this clears isLoading and reports only while playing,
                // defaulting to code 0 and an empty message.
                override fun onError(ad: Ad?, err: AdError?) {
                    isLoading = false
                    if (isPlaying()) {
                        var code = 0
                        var msg = ""
                        if (err != null) {
                            code = err.errorCode
                            msg = err.errorMessage
                        }

                        LogUtil.debug("adfurikun", logPrefix() + " : Listener.onError " + code + " " + msg)
                        notifyPlayError(
                                code,
                                msg
                        )

                        finishPlay()
                    }
                }

                /**
                 * Called when an ad is loaded and ready to be displayed
                 */
                override fun onAdLoaded(ad: Ad?) {
                    isLoading = false
                    ad?.let {
                        if (it.placementId == adPlacementId) {
                            // Same hand-off as the rewarded path: the previous interstitial is
                            // destroyed and the field takes the loaded object.
                            interstitialAd?.destroy()
                            interstitialAd = it as InterstitialAd
                            notifyLoadSuccess()
                        } else {
                            LogUtil.debug_e("adfurikun", logPrefix() + " : Listener.onAdLoaded " +
                                            "placementId unmatched")
                            notifyLoadFail()
                        }
                    }
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdLoaded placementId=" +
                                  adPlacementId)
                }

                /**
                 * Called when an ad is clicked.
                 */
                override fun onAdClicked(ad: Ad?) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdClicked placementId=" + adPlacementId)
                }

                /**
                 * Called when an impression is logged.
                 */
                override fun onLoggingImpression(ad: Ad?) {
                    if (!isPlayFinished) {
                        LogUtil.debug("adfurikun", logPrefix() + " : Listener.onLoggingImpression")

                        trackPlayStart()
                        notifyPlayStart()

                        // Setting the flag here means a repeated impression in the same play is
                        // not reported again.
                        isPlayFinished = true
                    }
                }
            })
        }
    }

    override fun isEnable(): Boolean {
        return checkSdkClass("6016", "com.facebook.ads.AdSettings")
    }

    override fun preload() {
        // With no placementId, preload does nothing.
        placementId?.let {
            if (isRewardType()) {
                // A new ad object is built on every preload and is kept only if onAdLoaded stores
                // it. While an earlier load is pending, isLoading skips this load and the new
                // object is dropped.
                createRewardedAd(it).let { rewardAd ->
                    // 取得済のAdでロードされていない場合
                    if (!rewardAd.isAdLoaded && !isLoading) {
                        isLoading = true // ロード中
                        rewardAd.loadAd()
                    }
                }
            } else {
                createInterstitialAd(it).let { interstitial ->
                    // 取得済のAdでロードされていない場合
                    if (!interstitial.isAdLoaded && !isLoading) {
                        isLoading = true // ロード中
                        interstitial.loadAd()
                    }
                }
            }
        }
    }

    override fun isPrepared(): Boolean {
        var prepared = false

        if (isRewardType()) {
            rewardedVideoAd?.let {
                // For example, an ad that is loaded, not invalidated and not playing gives true;
                // an invalidated ad gives false until a later load replaces it.
                prepared = it.isAdLoaded && !it.isAdInvalidated && !isPlaying()
            }
        } else {
            interstitialAd?.let {
                prepared = it.isAdLoaded && !it.isAdInvalidated && !isPlaying()
            }
        }
        LogUtil.debug("adfurikun", logPrefix() + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun play() {
        LogUtil.debug("adfurikun", logPrefix() + " : play")
        // Cleared so that the impression and completion callbacks report for this play.
        isPlayFinished = false

        if (isRewardType()) {
            rewardedVideoAd?.show()
        } else {
            interstitialAd?.show()
        }

        // Set after show; the onError handlers check it to decide whether an error is a play
        // error.
        setPlaying(true)
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    /**
     * Destroys whichever ads are stored and clears both fields, so isPrepared returns false until
     * a new load completes.
     */
    override fun destroy() {
        rewardedVideoAd?.destroy()
        rewardedVideoAd = null

        interstitialAd?.destroy()
        interstitialAd = null
    }
}
