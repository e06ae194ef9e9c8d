/*
 * Checks VideoLoadInfo.getViewPriority against a view that is on screen, one that is laid out far
 * off screen, and one that is GONE. When two infos share a view, only the one created last ranks.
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

@RunWith(RobolectricTestRunner.class)
public class VideoLoadInfoTest {

    @Test
    public void priorityFollowsScreenVisibilityAndTheLatestUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View onScreen = new View(activity);
        View offScreen = new View(activity);
        root.addView(onScreen, new FrameLayout.LayoutParams(10, 10));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(10, 10);
        // A 5000 px left margin places the view past the activity's screen width while it stays
        // VISIBLE and attached.
        lp.leftMargin = 5000;
        root.addView(offScreen, lp);
        activity.setContentView(root);
        shadowOf(getMainLooper()).idle();

        VideoLoadInfo stale = new VideoLoadInfo(onScreen, "https://v.example/a.mp4", null);
        VideoLoadInfo latest = new VideoLoadInfo(onScreen, "https://v.example/b.mp4", null);
        VideoLoadInfo off = new VideoLoadInfo(offScreen, "https://v.example/c.mp4", null);
        assertEquals(3, latest.getViewPriority());
        assertEquals(2, off.getViewPriority());
        // stale and latest share onScreen and latest was created after it, so stale drops to 0
        // even though its view is on screen.
        assertEquals(0, stale.getViewPriority());
        offScreen.setVisibility(View.GONE);
        // Once GONE, the view ranks 1, below the 2 it had while visible off screen.
        assertEquals(1, off.getViewPriority());
    }
}
