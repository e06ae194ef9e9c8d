/*
 * Two ways to run a Runnable: on a new, unpooled thread, or queued on the context's main looper
 * through a fresh Handler.
 */
package com.amoad.common;

import android.content.Context;
import android.os.Handler;

public final class Threads {

    private Threads() {
    }

    /**
     * Runs the task on a new worker thread.
     */
    public static void start(Runnable task) {
        new Thread(task).start();
    }

    /**
     * Posts the task to the main looper; it runs later even when called on the main thread.
     */
    public static void startOnUiThread(Context context, Runnable task) {
        new Handler(context.getMainLooper()).post(task);
    }
}
