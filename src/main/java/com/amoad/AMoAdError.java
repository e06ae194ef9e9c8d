package com.amoad;

/**
 * The reason an ad request failed.
 */
final class AMoAdError {
}
