/*
 * Pairs the loading worker with the network's NativeAd, kept together as the parts of an
 * AdfurikunMovieNativeAdInfo.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.NativeAd;

/**
 * The pieces of a loaded 6016 ad: the worker that loaded it and the network's ad object.
 */
class FanParts {
    final NativeAdWorker worker;
    final NativeAd nativeAd;

    FanParts(NativeAdWorker worker, NativeAd nativeAd) {
        this.worker = worker;
        this.nativeAd = nativeAd;
    }
}
