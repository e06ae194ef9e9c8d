/*
 * Writes warnings with the throwable's stack trace to the platform log under the caller's tag.
 */
package com.amoad;

import android.util.Log;

/**
 * Logging for the SDK's internal failures.
 */
final class Logger {

    private Logger() {
    }

    /**
     * Logs a warning with the throwable that caused it.
     */
    static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }
}
