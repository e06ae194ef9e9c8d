package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Events of a shown ad, each delivered once per ad on the UI thread.
 */
public interface AdfurikunNativeAdVideoListener {

    /**
     * The ad started playing (its impression was counted).
     */
    void onNativeAdViewPlayStart(String placementId);

    /**
     * The ad finished playing.
     *
     * @param isUserSkipped true when the user skipped it
     */
    void onNativeAdViewPlayFinish(String placementId, boolean isUserSkipped);

    /**
     * The ad failed to play.
     */
    void onNativeAdViewPlayFail(String placementId, AdfurikunMovieError error);

    /**
     * The user clicked the ad.
     */
    void onNativeAdViewClicked(String placementId);
}
