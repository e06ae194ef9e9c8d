/*
 * Stand-in for the ad network SDK's com.facebook.ads.Ad (not the real SDK): the common type of its
 * ads, with only what the workers call.
 */
package com.facebook.ads;

public interface Ad {

    String getPlacementId();
}
