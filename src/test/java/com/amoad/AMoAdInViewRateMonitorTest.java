/*
 * Checks that the shared monitor for a view, once it has a listener, reports every 500 ms the
 * fraction of the view inside its parent and the visible rectangle in the view's own coordinates.
 * Robolectric's paused looper runs delayed work only when idleFor advances the clock, so the test
 * steps time by hand to hit each poll.
 */
package com.amoad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMoAdInViewRateMonitorTest {

    private static void idleMillis(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pollsTheVisibleFractionEveryHalfSecondWhileListened() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
        root.addView(view, lp);
        activity.setContentView(root);
        shadowOf(getMainLooper()).idle();

        List<String> seen = new ArrayList<>();
        AMoAdInViewRateMonitor.Listener listener = (v, rect, rate) -> seen.add(rate + " " + rect.toShortString());
        AMoAdInViewRateMonitor monitor = AMoAdInViewRateMonitor.sharedInstanceForView(view);
        monitor.addListener(listener);
        // At 499 ms nothing has been reported; the first report arrives at exactly 500.
        idleMillis(499);
        assertEquals(0, seen.size());
        idleMillis(1);
        assertEquals("1.0 [0,0][100,100]", seen.get(0));

        // 60 of 100 rows pushed out of the parent: 40% left in view
        lp.topMargin = -60;
        view.requestLayout();
        idleMillis(500);
        // The rectangle is in the view's coordinates: rows 60 to 100 remain, which is 40 of 100
        // rows, so the rate is 0.4.
        assertEquals("0.4 [0,60][100,100]", seen.get(1));

        view.setVisibility(View.INVISIBLE);
        idleMillis(500);
        // An invisible view reports a rate of 0 with an empty rectangle.
        assertEquals("0.0 [0,0][0,0]", seen.get(2));
        view.setVisibility(View.VISIBLE);
        // The view is visible again but detached from the window, so it still reports 0 and an
        // empty rectangle.
        root.removeView(view);
        idleMillis(500);
        assertEquals("0.0 [0,0][0,0]", seen.get(3));

        monitor.removeListener(listener);
        // After removeListener, 2 s would have allowed four more polls, yet the list keeps its
        // four entries.
        idleMillis(2000);
        assertEquals(4, seen.size());
    }
}
