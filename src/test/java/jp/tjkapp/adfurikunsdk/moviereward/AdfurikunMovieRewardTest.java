/*
 * Exercises AdfurikunMovieReward end to end against the local ad server, for placements of
 * networks 6010 and 6016. load builds a fresh activity and a placement whose listener appends one
 * string per callback to events, and returns after the first callback. Tests then play, read
 * events and the server's recorded requests, and for network 6010 drive the AMoAdInterstitialVideo
 * listener by hand to send repeated or failing callbacks. The RewardedVideoAd placement setting is
 * static, so the test that changes it restores it in a finally block.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static jp.tjkapp.adfurikunsdk.moviereward.AdServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amoad.AMoAdInterstitialVideo;
import com.facebook.ads.RewardedVideoAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunMovieRewardTest {
    @Rule
    public AdServerRule rule = new AdServerRule();

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /** Creates and loads a placement as an app does; returns once the listener heard prepared. */
    private AdfurikunMovieReward load(String placementId, int adType) throws Exception {
        // Kept in a field because video() looks up the shared AMoAdInterstitialVideo by this
        // activity's application context; the tests rely on the 6010 worker using the same sid and
        // tag.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdfurikunMovieReward reward = new AdfurikunMovieReward(activity, placementId, adType);
        reward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener() {
            public void onPrepared(String key) { events.add("prepared " + key); }
            public void onStart(String key) { events.add("start"); }
            public void onFinish(String key) { events.add("finish"); }
            public void onFailed(String key) { events.add("failed"); }
            public void onClose(String key) { events.add("close"); }
        });
        reward.load();
        // Returns after the first callback, whether prepared or failed.
        await(() -> !events.isEmpty());
        return reward;
    }

    private AMoAdInterstitialVideo video() {
        return AMoAdInterstitialVideo.sharedInstance(activity, "amoad-reward-sid", "amoad-reward-tag");
    }

    @Test
    public void loadReportsPrepared() throws Exception {
        AdfurikunMovieReward reward = load("reward6010", AdfurikunMovieReward.AD_TYPE_REWARD);
        assertEquals(Arrays.asList("prepared 6010"), events);
        assertTrue(reward.isPrepared());
        assertNotNull(rule.server.awaitRequest("/event?type=ready", 5000));
    }

    @Test
    public void playReportsStartFinishCloseTracksAndLoadsNext() throws Exception {
        AdfurikunMovieReward reward = load("reward6010", AdfurikunMovieReward.AD_TYPE_REWARD);
        events.clear();
        reward.play();
        assertFalse(reward.isPrepared());
        // Four events: start, finish and close from the play, then prepared from the next load
        // that starts by itself afterwards.
        await(() -> events.size() == 4);
        assertEquals(Arrays.asList("start", "finish", "close", "prepared 6010"), events);
        assertTrue(reward.isPrepared());
        assertNotNull(rule.server.awaitRequest("/rec/impression?app_id=reward6010&user_ad_id=ua-reward6010", 5000));
        assertNotNull(rule.server.awaitRequest("/rec/finished?app_id=reward6010&user_ad_id=ua-reward6010", 5000));

        // A repeated completion (or a late start) of the same play is not reported again.
        video().getListener().onComplete(video());
        video().getListener().onStart(video());
        assertEquals(4, events.size());
    }

    @Test
    public void failedAdReportsFailedAndEndsPlay() throws Exception {
        AdfurikunMovieReward reward = load("reward6010", AdfurikunMovieReward.AD_TYPE_REWARD);
        AdnetworkWorker worker = (AdnetworkWorker) reward.workers.get(0);
        events.clear();
        reward.play();
        assertTrue(worker.isPlaying());
        // A failure during play gives only "failed", with no close, and leaves the worker no
        // longer playing.
        video().getListener().onFailed(video());
        assertEquals(Arrays.asList("failed"), events);
        assertFalse(worker.isPlaying());
    }

    @Test
    public void network6016PlaysRewardedOrInterstitialByAdType() throws Exception {
        // Each case pairs a placement with the callback name expected in the "adfurikun" log,
        // telling rewarded play from interstitial play.
        String[][] cases = {{"reward6016", "onRewardedVideoClosed"}, {"inter6016", "onInterstitialDismissed"}};
        for (String[] c : cases) {
            events.clear();
            ShadowLog.clear();
            AdfurikunMovieReward reward = load(c[0], c[0].startsWith("reward")
                    ? AdfurikunMovieReward.AD_TYPE_REWARD : AdfurikunMovieReward.AD_TYPE_INTERSTITIAL);
            // Taking the prepared event out leaves the play's events first; the next load may add
            // more, hence the size check of at least 3.
            assertEquals("prepared 6016", events.remove(0));
            reward.play();
            await(() -> events.size() >= 3);
            assertEquals(Arrays.asList("start", "finish", "close"), events.subList(0, 3));
            assertTrue(ShadowLog.getLogsForTag("adfurikun").stream().anyMatch(l -> l.msg.contains(c[1])));
            // Destroying the placement keeps its later callbacks out of the next case's events.
            reward.destroy();
        }
    }

    @Test
    public void placementIdMismatchIsAFailedLoad() throws Exception {
        AdfurikunMovieReward reward = load("reward6016", AdfurikunMovieReward.AD_TYPE_REWARD);
        // Static on RewardedVideoAd, so the finally block resets it for other tests.
        RewardedVideoAd.setDeliveredPlacementId("another-placement");
        try {
            reward.play();
            // The next load after the play delivers an ad for another placement: the worker
            // leaves the queue instead of reporting a prepared ad.
            await(() -> reward.workerQueue.isEmpty());
            // Only the prepared event from the first load is allowed.
            assertEquals(1, events.stream().filter(e -> e.startsWith("prepared")).count());
        } finally {
            RewardedVideoAd.setDeliveredPlacementId(null);
        }
    }
}
