/*
 * A single, eagerly created instance writes info-level messages to the platform log under one
 * fixed tag.
 */
package com.amoad;

import android.util.Log;

/**
 * The SDK's logger for messages meant for the app developer.
 */
final class AMoAdLogger {

    private static final String TAG = "AMoAd";

    private static final AMoAdLogger sInstance = new AMoAdLogger();

    static AMoAdLogger getInstance() {
        return sInstance;
    }

    private AMoAdLogger() {
    }

    void i(String msg) {
        Log.i(TAG, msg);
    }
}
