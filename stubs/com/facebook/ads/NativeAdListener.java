/*
 * Stand-in for the ad network SDK's com.facebook.ads.NativeAdListener (not the real SDK): what a
 * native ad tells its listener.
 */
package com.facebook.ads;

public interface NativeAdListener {

    void onMediaDownloaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
