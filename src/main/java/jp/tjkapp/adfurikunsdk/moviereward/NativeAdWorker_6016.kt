/*
 * Loads one native ad through the com.facebook.ads SDK and shows it in a RelativeLayout built in
 * code. The layout has a media view on top with an optional AdChoices badge, and a bottom strip
 * holding the icon, advertiser name, body text and call-to-action button. initWorker must run
 * first, because it sets the lateinit activity and the placement id. preload then starts a load
 * whose listener stores the ad, creates a fresh MediaView and reports the result through
 * notifyAdLoaded. showAd builds and registers the layout once per media view, and both showAd and
 * resizeAd scale every child from the width and height they are given.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.ads.Ad
import com.facebook.ads.AdChoicesView
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.DefaultMediaViewVideoRenderer
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdView
import com.glossomadslib.util.GlossomAdsUtils

/**
 * Worker for adnetwork key "6016". Every view operation that starts from the public entry points
 * is posted to the activity's UI thread with runOnUiThread.
 */
internal class NativeAdWorker_6016: NativeAdWorker() {

    /**
     * Set only in initWorker. Because it is lateinit, any method here that reads it before
     * initWorker has run throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity

    /**
     * Stays null when params has no "placement_id" string, and is then passed as null to the
     * NativeAd constructor in preload.
     */
    private var placementId: String? = null

    /**
     * Written by onAdLoaded, not by preload. preload clears it so that isPrepared reports false
     * until the new load answers.
     */
    internal var nativeAd: NativeAd? = null
        internal set

    /**
     * Replaced by initMediaView on every successful load. renderAd checks whether it has a parent
     * to decide whether the layout still has to be built.
     */
    var mediaView: MediaView? = null
        private set

    var mediaViewVideoRenderer: DefaultMediaViewVideoRenderer? = null
        private set

    /**
     * Root view returned by getAdView. resetContainer replaces it on each full render, so a caller
     * holding an older reference keeps a detached, emptied view.
     */
    private var container: RelativeLayout? = null

    private var nativeAdListener: NativeAdListener? = null
    private var mediaViewListener: MediaViewListener? = null

    /**
     * Ids used by findViewById lookups and by RelativeLayout sibling rules inside container, so
     * they must stay distinct from each other.
     */
    private val mediaViewId = 101
    private val iconViewId = 102
    private val titleViewId = 103
    private val bodyViewId = 104
    private val adChoicesViewId = 105
    private val ctaViewId = 106
    private val bottomLayoutId = 107

    /**
     * videoHeightRatio gives the video renderer's share of the height. adHeightRatio is the bottom
     * strip's base height before widthRatio scaling in resizeTexts.
     */
    private val videoHeightRatio = 0.8
    private val adHeightRatio = 0.2
    private val marginDp = 4


    override fun getAdnetworkKey(): String = "6016"


    override fun initWorker() {
        mActivity = AdfurikunSdk.getInstance().currentActivity
        params.getString("placement_id")?.let {
            placementId = it
        }
    }


    /**
     * The local NativeAd is not kept here. The SDK hands it back to onAdLoaded, which stores it in
     * nativeAd.
     */
    override fun preload() {
        mActivity.runOnUiThread {
            nativeAd = null
            val nativeAd = NativeAd(mActivity, placementId)
            nativeAd.setAdListener(getNativeAdListener())
            nativeAd.loadAd()
        }
    }


    /**
     * All three checks must hold: an ad is stored, the SDK reports it loaded, and the SDK has not
     * invalidated it.
     */
    override fun isPrepared(): Boolean {
        val isPrepared = (nativeAd != null && nativeAd!!.isAdLoaded && !nativeAd!!.isAdInvalidated)
        LogUtil.debug("adfurikun", "NativeAdWorker_6016 isPrepared: $isPrepared")
        return isPrepared
    }


    /**
     * Always renders with showCta true, so renderAd takes the hand-built layout branch.
     */
    override fun showAd(width: Int, height: Int) {
        mActivity.runOnUiThread {
            renderAd(width, height, true)
        }
    }


    /**
     * Only re-lays out the existing container and rebuilds nothing. Before the first render,
     * container is null and nothing happens.
     */
    override fun resizeAd(width: Int, height: Int) {
        mActivity.runOnUiThread {
            layoutContainer(width, height)
        }
    }


    /**
     * Empty, so this worker never starts playback through this entry point.
     */
    override fun play() {}


    override fun getAdView(): View? = container


    override fun isEnable(): Boolean {
        return checkSdkClass("6016", "com.facebook.ads.AdSettings")
    }


    /**
     * The media view is destroyed before the ad is unregistered. The listener fields are cleared,
     * so the getters create new instances the next time they are used.
     */
    override fun destroy() {
        super.destroy()
        mediaView?.let {
            it.destroy()
            mediaView = null
        }
        nativeAd?.let {
            it.unregisterView()
            nativeAd = null
        }
        mediaViewVideoRenderer = null
        container = null
        nativeAdListener = null
        mediaViewListener = null
    }


    /**
     * Builds the layout only when mediaView has no parent, which is the first show after a load
     * because initMediaView made a new detached MediaView. Later showAd calls for the same ad find
     * it attached inside imageLayout and do nothing; resizing then goes through resizeAd.
     * unregisterView clears any earlier registration before the new one.
     */
    private fun renderAd(width: Int, height: Int, showCta: Boolean) {
        if (mediaView?.parent == null) {
            nativeAd?.let { ad ->
                ad.unregisterView()
                if (showCta) {
                    // The order of these calls matters. resetContainer makes a new, empty
                    // container, addAdChoices adds the media area first, and buildAdLayout adds
                    // the bottom strip after it, so the strip is drawn over the media area. All
                    // views must exist before registration.
                    resetContainer()
                    addAdChoices(ad)
                    buildAdLayout(ad)

                    // The icon is passed to registerViewForInteraction only when buildAdLayout
                    // created it, which happens only when ad.adIcon was non-null.
                    val iconView = container?.findViewById<AdIconView>(iconViewId)
                    if (container != null && iconView != null) {
                        ad.registerViewForInteraction(container, mediaView, iconView)
                    } else {
                        ad.registerViewForInteraction(container, mediaView)
                    }
                    // Layout runs after registration, so the new views get their sizes from the
                    // requested width and height.
                    layoutContainer(width, height)
                } else {
                    // This branch adds the SDK's prebuilt NativeAdView template into the current
                    // container instead of the hand-built views.
                    val adView = NativeAdView.render(mActivity, ad, NativeAdView.Type.HEIGHT_400)
                    container?.addView(adView)
                }
            }
        }
    }


    /**
     * Places the container centered in a box of exactly width by height, then scales its children
     * from the same two numbers.
     */
    private fun layoutContainer(width: Int, height: Int) {
        container?.let {
            it.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            resizeViews(it, width, height)
            resizeTexts(it, width, height)
        }
    }


    /**
     * The old container is emptied and detached from its parent before the new one is made, so the
     * new one can be added to a parent of its own.
     */
    private fun resetContainer() {
        mActivity.let { activity ->
            container?.let {
                it.removeAllViews()
                (it.parent as? ViewGroup)?.removeView(it)
            }
            container = RelativeLayout(activity)
            container?.setBackgroundColor(Color.WHITE)
        }
    }


    /**
     * The media view and the badge share an inner RelativeLayout. The badge sits at the top right
     * over the media, with a right margin of marginDp. The inner layout is added only if it
     * received at least one child.
     */
    private fun addAdChoices(ad: NativeAd) {
        mActivity.let { activity ->
            val imageLayout = RelativeLayout(activity)
            mediaView?.let {
                it.id = mediaViewId
                imageLayout.addView(it)
            }
            if (ad.adChoicesIcon != null) {
                val adChoicesView = AdChoicesView(activity, ad, true)
                adChoicesView.id = adChoicesViewId
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                layoutParams.rightMargin = GlossomAdsUtils.convertDpToPixel(activity, marginDp).toInt()
                adChoicesView.layoutParams = layoutParams
                imageLayout.addView(adChoicesView)
            }
            if (imageLayout.childCount > 0) {
                container?.addView(imageLayout)
            }
        }
    }


    /**
     * Called on each load so every loaded ad gets a fresh media view and renderer with this
     * worker's listener; the previous media view is destroyed.
     */
    internal fun initMediaView() {
        // The old media view is destroyed before the field is replaced, so it is not leaked.
        mActivity.let { activity ->
            mediaView?.destroy()
            mediaView = MediaView(activity)
            mediaView?.let {
                mediaViewVideoRenderer = DefaultMediaViewVideoRenderer(activity)
                it.setVideoRenderer(mediaViewVideoRenderer)
                it.setListener(getMediaViewListener())
            }
        }
    }


    /**
     * The strip is aligned to the container's bottom. Each piece is added only when the ad
     * supplies its data, and the strip itself is added only if it ends up with a child.
     */
    private fun buildAdLayout(ad: NativeAd) {
        mActivity.let { activity ->
            val bottomLayout = RelativeLayout(activity)
            bottomLayout.id = bottomLayoutId
            val bottomLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            bottomLayout.layoutParams = bottomLayoutParams

            if (ad.adIcon != null) {
                val adIconView = AdIconView(activity)
                adIconView.id = iconViewId
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                layoutParams.leftMargin = GlossomAdsUtils.convertDpToPixel(activity, marginDp).toInt()
                adIconView.layoutParams = layoutParams
                bottomLayout.addView(adIconView)
            }

            val adCta = ad.adCallToAction
            // The button needs both a non-null text and hasCallToAction(). It gets a rounded
            // background with 5 dp corners and horizontal padding of marginDp.
            if (adCta != null && ad.hasCallToAction()) {
                val cta = TextView(activity)
                cta.id = ctaViewId
                cta.text = adCta
                cta.gravity = Gravity.CENTER
                cta.setTextColor(Color.WHITE)
                val shape = GradientDrawable()
                shape.cornerRadius = GlossomAdsUtils.convertDpToPixel(activity, 5)
                shape.setColor(Color.parseColor("#4286F4"))
                cta.setBackgroundDrawable(shape)
                val ctaPadding = GlossomAdsUtils.convertDpToPixel(activity, marginDp).toInt()
                cta.setPadding(ctaPadding, 0, ctaPadding, 0)
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                layoutParams.rightMargin = GlossomAdsUtils.convertDpToPixel(activity, marginDp).toInt()
                cta.layoutParams = layoutParams
                bottomLayout.addView(cta)
            }

            val adTexts = LinearLayout(activity)
            adTexts.orientation = LinearLayout.VERTICAL
            adTexts.gravity = Gravity.CENTER_VERTICAL

            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // These rules place the text column between the icon and the button by referring to
            // siblings in bottomLayout by id.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, iconViewId)
            layoutParams.addRule(RelativeLayout.LEFT_OF, ctaViewId)
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            layoutParams.leftMargin = GlossomAdsUtils.convertDpToPixel(activity, marginDp).toInt()
            layoutParams.rightMargin = GlossomAdsUtils.convertDpToPixel(activity, marginDp).toInt()
            adTexts.layoutParams = layoutParams

            val adTitle = ad.advertiserName
            if (adTitle != null) {
                val title = TextView(activity)
                title.id = titleViewId
                title.text = adTitle
                title.typeface = Typeface.DEFAULT_BOLD
                val titleLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                title.layoutParams = titleLayoutParams
                adTexts.addView(title)
            }

            val adSubtitle = ad.adBodyText
            if (adSubtitle != null) {
                val subtitle = TextView(activity)
                subtitle.id = bodyViewId
                subtitle.text = adSubtitle
                val subtitleLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                subtitle.layoutParams = subtitleLayoutParams
                adTexts.addView(subtitle)
            }

            if (adTexts.childCount > 0) {
                bottomLayout.addView(adTexts)
            }

            if (bottomLayout.childCount > 0) {
                container?.addView(bottomLayout)
            }
        }
    }


    /**
     * Worked example with width 1000 and height 500: videoHeight is 400. The media view becomes
     * 1000 by 500 at the top, and the renderer 1000 by 400, centered. The play view becomes a 500
     * / 7 = 71 px square, and the AdChoices badge a 400 * 0.14 = 56 px square.
     */
    private fun resizeViews(layout: RelativeLayout, width: Int, height: Int) {
        val videoHeight = (height * videoHeightRatio).toInt()

        mediaView?.let {
            val layoutParams = RelativeLayout.LayoutParams(width, height)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            it.layoutParams = layoutParams
        }

        mediaViewVideoRenderer?.let {
            val layoutParams = RelativeLayout.LayoutParams(width, videoHeight)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            it.layoutParams = layoutParams

            // Scale a view nested inside the renderer's own layout
            val image = it.getChildAt(0) as? RelativeLayout
            // This path (child 0, then child 1, then child 0) depends on the renderer's internal
            // view order. Each step uses a safe cast, so a different structure leaves the play
            // view unresized instead of throwing.
            val imageMain = image?.getChildAt(1) as? RelativeLayout
            val playView = imageMain?.getChildAt(0)
            playView?.let {
                val playViewSize = height / 7
                playView.layoutParams.width = playViewSize
                playView.layoutParams.height = playViewSize
            }
        }

        val adChoicesView = layout.findViewById<AdChoicesView>(adChoicesViewId)
        adChoicesView?.let {
            val adChoiceSize = (videoHeight * 0.14).toInt()
            val layoutParams = adChoicesView.layoutParams
            layoutParams.width = adChoiceSize
            layoutParams.height = adChoiceSize
            adChoicesView.layoutParams = layoutParams
        }
    }


    /**
     * Every size comes from bottomHeight = height * 0.2, multiplied by widthRatio from
     * Util.getNativeAdRatioFromRelative. Example with height 500 and a ratio of 1.0: the strip is
     * 100 px, the icon 80 by 80, and the button 80 px high with 30 px text. The title text is 40
     * px and the body text 20 px.
     */
    private fun resizeTexts(layout: RelativeLayout, width: Int, height: Int) {
        val bottomHeight = height * adHeightRatio
        val widthRatio = Util.getNativeAdRatioFromRelative(width, height)

        layout.findViewById<RelativeLayout>(bottomLayoutId)?.let {
            val layoutParams = it.layoutParams
            layoutParams.height = (bottomHeight * widthRatio).toInt()
            it.layoutParams = layoutParams
        }
        layout.findViewById<AdIconView>(iconViewId)?.let {
            it.layoutParams.let {
                it.width = (bottomHeight * widthRatio * 0.8).toInt()
                it.height = (bottomHeight * widthRatio * 0.8).toInt()
            }
        }
        layout.findViewById<TextView>(ctaViewId)?.let {
            it.layoutParams.height = (bottomHeight * widthRatio * 0.8).toInt()
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bottomHeight * widthRatio * 0.3).toFloat())
        }
        layout.findViewById<TextView>(titleViewId)?.let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bottomHeight * widthRatio * 0.4).toFloat())
        }
        layout.findViewById<TextView>(bodyViewId)?.let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, (bottomHeight * widthRatio * 0.2).toFloat())
        }
    }


    /**
     * Created once and cached in nativeAdListener. The !! on return holds because the field is
     * assigned just above whenever it was null; destroy clears it.
     */
    private fun getNativeAdListener(): NativeAdListener {
        if (nativeAdListener == null) {
            nativeAdListener = object: NativeAdListener {
                override fun onMediaDownloaded(received: Ad?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: NativeAdListener.onMediaDownloaded")
                }

                // Every load error is reported as PLAYER_ITEM_PLAY_FAILURE under this worker's
                // key.
                override fun onError(ad: Ad?, e: AdError?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: NativeAdListener.onError:${e?.errorMessage}")
                    notifyError(
                        AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE),
                        getAdnetworkKey()
                    )
                }

                // The ad is stored first, then initMediaView runs, then notifyAdLoaded, so a fresh
                // media view exists when listeners receive the info. FanParts gets this worker and
                // the stored ad. A null ad is only logged.
                override fun onAdLoaded(received: Ad?) {
                    if (received != null) {
                        val loadedPlacementId = received.placementId
                        nativeAd = received as NativeAd
                        initMediaView()

                        notifyAdLoaded(
                            AdfurikunMovieNativeAdInfo(
                                this@NativeAdWorker_6016,
                                getAdnetworkKey(),
                                loadedPlacementId,
                                FanParts(this@NativeAdWorker_6016, nativeAd)
                            )
                        )
                        LogUtil.debug("adfurikun", "NativeAdWorker_6016: NativeAdListener.onAdLoaded\u3000placementId=$loadedPlacementId")
                    } else {
                        LogUtil.debug_e("adfurikun", "NativeAdWorker_6016: NativeAdListener.onAdLoaded received empty ad (null)")
                    }
                }

                override fun onAdClicked(received: Ad?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: NativeAdListener.onAdClicked")
                    // Forwards each SDK click to the base class's notifyClick.
                    notifyClick()
                }

                override fun onLoggingImpression(received: Ad?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: NativeAdListener.onLoggingImpression")
                    // Forwards each SDK impression to the base class's notifyImpression.
                    notifyImpression()
                }
            }
        }
        return nativeAdListener!!
    }


    /**
     * Cached in the same way as the ad listener. initMediaView installs it on each new MediaView.
     */
    private fun getMediaViewListener(): MediaViewListener {
        if (mediaViewListener == null) {
            mediaViewListener = object: MediaViewListener {
                override fun onEnterFullscreen(view: MediaView?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onEnterFullscreen")
                }

                override fun onVolumeChange(view: MediaView?, volume: Float) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onVolumeChange")
                }

                // finishPlay runs only while isCompleted is false, and the flag is then set, so
                // repeated onComplete callbacks do not finish playback twice.
                override fun onComplete(view: MediaView?) {
                    if (!isCompleted) {
                        LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onComplete")
                        finishPlay(false)
                        isCompleted = true
                    }
                }

                override fun onFullscreenForeground(view: MediaView?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onFullscreenForeground")
                }

                override fun onFullscreenBackground(view: MediaView?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onFullscreenBackground")
                }

                override fun onPause(view: MediaView?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onPause")
                }

                override fun onExitFullscreen(view: MediaView?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onExitFullscreen")
                }

                override fun onPlay(view: MediaView?) {
                    LogUtil.debug("adfurikun", "NativeAdWorker_6016: MediaViewListener.onPlay")
                }
            }
        }
        return mediaViewListener!!
    }
}
