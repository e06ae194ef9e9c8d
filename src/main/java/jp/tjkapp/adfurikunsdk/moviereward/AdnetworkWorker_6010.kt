/*
 * Adapts an AMoAd interstitial video to the AdnetworkWorker lifecycle. initWorker reads "sid" and
 * "tag" from params, gets a shared video instance and attaches one lazily built listener. preload
 * then loads it off the caller via Util.execute, and play shows it and marks the worker as
 * playing. The listener's callbacks turn load and playback events into notify and track calls. The
 * isPlayFinished flag is shared by play and the listener, so start and finish are reported at most
 * once per play. destroy dismisses the video and drops both the instance and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult

open class AdnetworkWorker_6010 : AdnetworkWorker() {
    private var sid: String? = null
    private var tag: String? = null
    private var interstitialVideo: AMoAdInterstitialVideo? = null
    private var listener: AMoAdInterstitialVideo.Listener? = null
    private var context: Context? = null

    override fun getAdnetworkKey(): String = "6010"

    override fun getAdnetworkName(): String = "AMoAd"

    override fun isEnable(): Boolean = checkSdkClass("6010", "com.amoad.AMoAdInterstitialVideo")

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        context = AdfurikunSdk.getInstance().appContext

        LogUtil.debug("adfurikun", logPrefix() + " init")

        sid = params.getString("sid")
        tag = params.getString("tag")

        // Returning here leaves interstitialVideo null, so preload and play do nothing and
        // isPrepared returns false.
        if (sid.isNullOrBlank() || context == null) return

        interstitialVideo = AMoAdInterstitialVideo.sharedInstance(context, sid, tag)
        interstitialVideo?.let {
            // Reward placements are made non-cancellable; other placements can be cancelled.
            it.setCancellable(!isRewardType())
            it.setListener(videoListener)
        } ?: run {
            LogUtil.debug("adfurikun", logPrefix() + " : init is failed. sid : " + sid + " tag : " + tag)
        }
    }

    override fun preload() {
        Util.execute(Runnable {
            interstitialVideo?.run {
                if (!isLoaded) {
                    load(AdfurikunSdk.getInstance().appContext)
                }
            }
        })
    }

    override fun isPrepared(): Boolean {
        // A loaded video still counts as unprepared while a play is in progress, and a null
        // instance gives false.
        val prepared = interstitialVideo?.isLoaded == true && !isPlaying()
        LogUtil.debug("adfurikun", logPrefix() + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun play() {
        LogUtil.debug("adfurikun", logPrefix() + " : play")

        // Cleared before showing so that onStart and onComplete report for this play.
        isPlayFinished = false

        interstitialVideo?.show(context)

        setPlaying(true)
    }

    // Creates the listener on first use and reuses it afterwards
    private val videoListener: AMoAdInterstitialVideo.Listener
        get() {
            if (listener == null) {
                listener = object : AMoAdInterstitialVideo.Listener {
                    override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, result: AdResult) {
                        LogUtil.debug("adfurikun", logPrefix() + ": AMoAdInterstitialVideo.Listener().onLoad : " + result.name)
                        when (result) {
                            AdResult.Success -> notifyLoadSuccess()
                            // Empty results are treated the same as failures.
                            AdResult.Failure, AdResult.Empty -> notifyLoadFail()
                        }
                    }

                    override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        // Once onComplete has set isPlayFinished, a repeated onStart in the same
                        // play is not reported.
                        if (!isPlayFinished) {
                            LogUtil.detail("adfurikun", logPrefix() + " AMoAdInterstitialVideo.Listener() onStart")

                            notifyPlayStart()
                            trackPlayStart()
                        }
                    }

                    override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        if (!isPlayFinished) {
                            LogUtil.detail("adfurikun", logPrefix() + " AMoAdInterstitialVideo.Listener() onComplete")

                            trackPlayFinish()
                            notifyPlayFinish()

                            // Set after reporting, so a second onComplete is ignored until play
                            // clears the flag again.
                            isPlayFinished = true
                        }
                    }

                    override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", logPrefix() + " AMoAdInterstitialVideo.Listener() onFailed")
                        notifyPlayFail()
                        finishPlay()
                    }

                    override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", logPrefix() + " AMoAdInterstitialVideo.Listener() onShown")
                    }

                    override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", logPrefix() + " AMoAdInterstitialVideo.Listener() onDismissed")

                        notifyClose()
                        // Both dismissal and onFailed end the play through finishPlay.
                        finishPlay()
                    }

                    override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", logPrefix() + " AMoAdInterstitialVideo.Listener() onClick")
                    }
                }
            }
            // Non-null here, because the branch above assigns it on the first call.
            return listener!!
        }

    override fun destroy() {
        super.destroy()

        interstitialVideo?.dismiss(context)
        interstitialVideo = null
        // Clearing the listener makes the next videoListener read build a fresh one.
        listener = null
    }
}
