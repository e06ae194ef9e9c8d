/*
 * Stand-in for the ad network SDK's com.facebook.ads.InterstitialAdListener (not the real SDK):
 * what an interstitial ad tells its listener.
 */
package com.facebook.ads;

public interface InterstitialAdListener {

    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
