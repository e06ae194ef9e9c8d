/*
 * Stand-in for the ad network SDK's com.facebook.ads.S2SRewardedVideoAdListener (not the real
 * SDK): what a rewarded video ad tells its listener, including the server-side reward result.
 */
package com.facebook.ads;

public abstract class S2SRewardedVideoAdListener {

    public abstract void onAdLoaded(Ad ad);

    public abstract void onError(Ad ad, AdError adError);

    public abstract void onAdClicked(Ad ad);

    public abstract void onLoggingImpression(Ad ad);

    public abstract void onRewardedVideoCompleted();

    public abstract void onRewardedVideoClosed();

    public abstract void onRewardServerSuccess();

    public abstract void onRewardServerFailed();
}
