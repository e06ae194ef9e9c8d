package com.amoad;

/**
 * A received native ad.
 */
final class AMoAdNativeInfo {

    /**
     * Told when a video of the ad has loaded.
     */
    interface VideoLoadListener {
    }
}
