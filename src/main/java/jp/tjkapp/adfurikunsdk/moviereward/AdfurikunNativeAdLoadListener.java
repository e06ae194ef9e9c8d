package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The result of AdfurikunMovieNativeAd.load(), delivered on the UI thread.
 */
public interface AdfurikunNativeAdLoadListener {

    /**
     * An ad is ready to play.
     *
     * @param adInfo      the loaded ad
     * @param placementId the placement that loaded it
     */
    void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo adInfo, String placementId);

    /**
     * No ad could be loaded.
     *
     * @param error       why
     * @param placementId the placement that was loading
     */
    void onNativeAdLoadError(AdfurikunMovieError error, String placementId);
}
