/*
 * Stand-in for the interstitial ad service's com.amoad.AdResult (not the real SDK): how a load
 * ended.
 */
package com.amoad;

public enum AdResult {
    Success,
    Failure,
    Empty
}
