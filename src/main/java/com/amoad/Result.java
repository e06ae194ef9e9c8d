/*
 * Same three values as the Result nested in the native ad listener.
 */
package com.amoad;

/**
 * The outcome of an ad request inside the SDK.
 */
enum Result {
    Success, Failure, Empty
}
