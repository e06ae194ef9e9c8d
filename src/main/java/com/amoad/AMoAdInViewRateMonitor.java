/*
 * Polls how much of a view is visible, on the main thread every 500 ms, and reports the rate and
 * visible rect to registered listeners. sharedInstanceForView keeps one monitor per view in a weak
 * map, and each monitor holds its view only weakly. Polling starts when the first listener is
 * added and stops when the last one is removed or the view has been collected.
 */
package com.amoad;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import com.amoad.common.ListenerPool;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class AMoAdInViewRateMonitor {

    public static final double VIMP_PIXEL_REQUIREMENTS = 0.5;
    public static final long MONITORING_INTERVAL = TimeUnit.MILLISECONDS.toMillis(500);
    public static final long VIMP_TIME_REQUIREMENTS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Weak keys let a view's entry be dropped once the view is no longer referenced elsewhere,
     * since the monitor's own reference to it is weak.
     */
    private static Map<View, AMoAdInViewRateMonitor> sMonitorsForView = new WeakHashMap<View, AMoAdInViewRateMonitor>();

    public static AMoAdInViewRateMonitor sharedInstanceForView(View view) {
        AMoAdInViewRateMonitor monitor = sMonitorsForView.get(view);
        if (monitor == null) {
            monitor = new AMoAdInViewRateMonitor(view);
            sMonitorsForView.put(view, monitor);
        }
        return monitor;
    }

    private Handler mHandler;
    private WeakReference<View>mTargetView;

    private ListenerPool<Listener> mListeners;

    private AMoAdInViewRateMonitor(View view) {
        mTargetView = new WeakReference<View>(view);
        mListeners = new ListenerPool<Listener>();
    }

    /**
     * 定期的に画面に対しての表示率を計算して通知するPollingを開始する
     *
     * @param listener 表示時のコールバック
     */
    public void addListener(@NonNull Listener listener) {
        // Only an add that succeeds and brings the pool to one listener starts polling; a failed
        // add leaves polling as it is.
        if (mListeners.add(listener)) {
            if (mListeners.size() == 1) {
                startMonitoring();
            }
        }
    }

    public void removeListener(@NonNull Listener listener) {
        if (mListeners.remove(listener)) {
            if (mListeners.size() == 0) {
                stopMonitoring();
            }
        }
    }

    private void startMonitoring() {
        // Cancels any earlier runnable so that only one polling chain is pending at a time.
        stopMonitoring();

        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final View v = mTargetView.get();
                if (v == null) {
                    // The view has been collected, so polling ends without notifying listeners.
                    stopMonitoring();
                } else {
                    final float rate = AMoAdUtils.calcInViewRate(v);
                    final Rect rect = new Rect();
                    // When nothing is visible, the rect is not queried and stays empty, with all
                    // sides zero.
                    if (rate > 0) {
                        AMoAdUtils.getLocalVisibleRect(v, rect);
                    }
                    mListeners.enumerateWithHandler(new ListenerPool.Handler<Listener>() {
                        @Override
                        public void handle(Listener listener) {
                            listener.didUpdateVisibility(v, rect, rate);
                        }
                    });

                    // polling
                    if (mHandler != null) {
                        // Checked again because a listener may remove itself during the callbacks,
                        // which nulls mHandler and must end the chain.
                        mHandler.postDelayed(this, MONITORING_INTERVAL);
                    }
                }
            }
        }, MONITORING_INTERVAL);
    }

    private void stopMonitoring() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public interface Listener {

        void didUpdateVisibility(View view, Rect rect, float inViewRate);
    }
}
