/*
 * Tests the two video views against Robolectric's shadow MediaPlayer, which plays a registered 1 s
 * clip in looper time. With ASSERT set, any call the real player would reject in its current state
 * fails the test. The first test drives VideoPlayerView through surface, visibility, screen
 * broadcasts and partial scrolling, and records each state change. The second drives
 * NativeVideoPlayer's volume, mute, seek, play, completion and error paths.
 */
package com.amoad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest {

    private static final String VIDEO = "https://v.example/ad.mp4";

    /** A prepared player of a 1 s video; a call in a state the real player refuses fails the test. */
    private static MediaPlayer preparedPlayer() throws Exception {
        // Registers the clip as 1000 ms long with a 0 ms preparation delay, so prepare() returns
        // at once with the player ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer mp = new MediaPlayer();
        shadowOf(mp).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        mp.setDataSource(VIDEO);
        mp.prepare();
        return mp;
    }

    private static void idleMillis(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void videoPlayerViewPlaysOnlyWhenEveryConditionHolds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        VideoPlayerView view = new VideoPlayerView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
        root.addView(view, lp);
        activity.setContentView(root);
        List<String> states = new ArrayList<>();
        view.setOnPlayerViewStateChangeListener((prev, next) -> states.add(prev + ">" + next));

        MediaPlayer mp = preparedPlayer();
        view.setMediaPlayer(mp, false);
        // The state listener is posted to the main looper, not called inline.
        assertEquals(0, states.size()); // told later, on the UI thread
        shadowOf(getMainLooper()).idle();
        // Each entry is previous>next; attaching a prepared player gives 0>2.
        assertEquals("[0>2]", states.toString());

        // Robolectric creates no real surface, so the view's SurfaceHolder callback is called by
        // hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        SurfaceHolder.Callback callback = holder.getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        // Having a surface is not enough to play; the first in-view check only runs at the 500 ms
        // poll.
        assertFalse(mp.isPlaying()); // not yet known to be in view
        idleMillis(500);
        assertTrue(mp.isPlaying());

        // Visibility changes pause and resume at once, without waiting for the next poll.
        view.setVisibility(View.INVISIBLE);
        assertFalse(mp.isPlaying());
        view.setVisibility(View.VISIBLE);
        assertTrue(mp.isPlaying());

        // Screen off pauses and USER_PRESENT resumes, so the view receives these broadcasts
        // through its context.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        assertFalse(mp.isPlaying());
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(getMainLooper()).idle();
        assertTrue(mp.isPlaying());

        // Losing the surface pauses playback. Getting it back resumes at once, because the view is
        // already known to be in view.
        callback.surfaceDestroyed(holder);
        assertFalse(mp.isPlaying());
        callback.surfaceCreated(holder);
        assertTrue(mp.isPlaying());

        // 49% in view pauses, 50% plays
        lp.topMargin = -51;
        view.requestLayout();
        idleMillis(500);
        assertFalse(mp.isPlaying());
        // -50 leaves exactly 50 of 100 rows in view, which is enough to play, while 49 rows was
        // not.
        lp.topMargin = -50;
        view.requestLayout();
        idleMillis(500);
        assertTrue(mp.isPlaying());

        // The rest of the 1 s clip runs out during this idle, so playback stops at position 1000.
        idleMillis(1000);
        assertFalse(mp.isPlaying());
        assertEquals(1000, mp.getCurrentPosition());
        // Each start logs 2>1 and each pause 1>2. The trace is the first start at the poll, then
        // four pause and resume pairs for visibility, screen, surface and scrolling, then 1>3 at
        // completion.
        assertEquals("[0>2, 2>1, 1>2, 2>1, 1>2, 2>1, 1>2, 2>1, 1>2, 2>1, 1>3]", states.toString());
    }

    @Test
    public void nativeVideoPlayerDrivesItsMediaPlayer() throws Exception {
        NativeVideoPlayer player = new NativeVideoPlayer(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        player.setNativeVideoPlayerListener(new NativeVideoPlayer.NativeVideoPlayerListener() {
            public void onSurfaceCreated() {
            }

            public void onSurfaceDestroyed() {
            }

            public void onPlaybackCompleted() {
                events.add("completed");
            }

            public void onError() {
                events.add("error");
            }
        });
        // The volume set before any player is attached is kept and applied by setMediaPlayer, as
        // the left volume read back shows.
        player.setVolume(0.5f); // before any media player is attached
        MediaPlayer mp = preparedPlayer();
        player.setMediaPlayer(mp);
        assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0);

        // Under ASSERT, a pause before any play must not reach the player in a state it rejects.
        player.pause(); // before any play
        assertFalse(mp.isPlaying());
        player.seekTo(300);
        // Idling lets any seek work posted to the looper finish before the position is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(300, player.getCurrentPosition());
        assertEquals(1000, player.getDuration());

        // Muting sets the volume to 0 but keeps 0.5, which unmuting restores.
        player.setMuted(true);
        assertEquals(0f, shadowOf(mp).getRightVolume(), 0);
        player.setMuted(false);
        assertEquals(0.5f, shadowOf(mp).getRightVolume(), 0);

        player.play();
        assertTrue(mp.isPlaying());
        // Starting from 300 ms, the 1 s clip needs 700 ms more, so completion fires within this
        // idle.
        idleMillis(700);
        assertEquals("[completed]", events.toString());

        // An error from the player reaches onError and takes the player out of its playback state.
        shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("[completed, error]", events.toString());
        assertFalse(player.isInPlaybackState());
    }
}
