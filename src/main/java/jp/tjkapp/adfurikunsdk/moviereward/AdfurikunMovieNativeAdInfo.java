/*
 * Wraps one loaded native ad for the app and the player view. The worker, network key, placement
 * and network parts are fixed when the SDK builds it, and the network's worker fills in the video
 * and end-card URLs afterwards. Every notify method forwards straight to the worker, whose
 * once-per-ad flags drop repeated events.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.glossomadslib.util.GlossomAdsUtils;

/**
 * One loaded ad, as handed to the app's load listener. Its notify methods hand each event on to
 * the worker that loaded it, so events from the player view and from the network take one path.
 */
public class AdfurikunMovieNativeAdInfo {
    private final NativeAdWorker worker;
    final String adnetworkKey;
    final String placementId;
    /**
     * The network's own pieces of the ad (FanParts for 6016).
     */
    final Object parts;
    /**
     * Set where the network gives the ad's video or end card as a URL for the SDK's player; null
     * otherwise.
     */
    String videoUrl;
    String endCardUrl;

    AdfurikunMovieNativeAdInfo(NativeAdWorker worker, String adnetworkKey, String placementId, Object parts) {
        this.worker = worker;
        this.adnetworkKey = adnetworkKey;
        this.placementId = placementId;
        this.parts = parts;
    }

    NativeAdWorker getWorker() {
        return worker;
    }

    /**
     * True when a video URL is set and GlossomAdsUtils.isEmpty does not count it as empty;
     * hasEndCard checks the end-card URL the same way.
     */
    boolean hasVideo() {
        return !GlossomAdsUtils.isEmpty(videoUrl);
    }

    boolean hasEndCard() {
        return !GlossomAdsUtils.isEmpty(endCardUrl);
    }

    String getVideoUrl() {
        return videoUrl;
    }

    String getEndCardUrl() {
        return endCardUrl;
    }

    void notifyPlayStart() {
        worker.notifyImpression();
    }

    void notifyPlayFinish(boolean isUserSkipped) {
        worker.finishPlay(isUserSkipped);
    }

    void notifyPlayFailed(AdfurikunMovieError error) {
        worker.failPlay(error);
    }

    void notifyClick() {
        worker.notifyClick();
    }
}
