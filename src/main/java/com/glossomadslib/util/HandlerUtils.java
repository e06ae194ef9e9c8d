/*
 * Besides a null target, a null Runnable also makes each call do nothing; otherwise the platform
 * call runs unchanged.
 */
package com.glossomadslib.util;

import android.app.Activity;
import android.os.Handler;

/**
 * Null-safe wrappers: a null Activity or Handler makes each call do nothing.
 */
public class HandlerUtils {

    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null && runnable != null) {
            // Runs the task at once when called on the UI thread, and otherwise posts it there.
            activity.runOnUiThread(runnable);
        }
    }

    public static void post(Handler handler, Runnable runnable) {
        if (handler != null && runnable != null) {
            handler.post(runnable);
        }
    }

    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        if (handler != null && runnable != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    public static void removeCallbacks(Handler handler, Runnable runnable) {
        if (handler != null && runnable != null) {
            // Removes only pending posts of this same Runnable instance.
            handler.removeCallbacks(runnable);
        }
    }
}
