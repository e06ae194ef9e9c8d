/*
 * Exercises AdfurikunMovieNativeAd against the local ad server from AdServerRule, mostly on the
 * placement native6016. The load helper registers listeners that append one string per callback to
 * the shared events list; each test then compares that list, and the request paths the server
 * recorded, against the exact expected order and count. request and requests read the server's
 * log, and collect walks the activity's view tree to check what play put on screen. RecWorker is
 * injected by reflection in place of a network worker, so the player view's calls for size,
 * position, pause, resume and destroy can be read back in order.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.glossomadslib.util.GlossomAdsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunMovieNativeAdTest {
    @Rule
    public AdServerRule rule = new AdServerRule();
    /**
     * setup() creates, starts and resumes the activity, so it can host an overlay at once; the
     * controller is kept to drive pause and resume later.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();
    /**
     * Each entry is "kind id ..." from a listener; tests compare the whole list, so both order and
     * duplicates matter.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The ad info from the last successful load; the click test uses it to report finish and
     * failure directly.
     */
    private AdfurikunMovieNativeAdInfo info;

    private AdfurikunMovieNativeAd load(String placementId) throws Exception {
        AdfurikunMovieNativeAd ad = new AdfurikunMovieNativeAd(activity, placementId);
        ad.setAdfurikunNativeAdLoadListener(loadListener());
        ad.setAdfurikunNativeAdVideoListener(new AdfurikunNativeAdVideoListener() {
            public void onNativeAdViewPlayStart(String id) { events.add("start " + id); }
            public void onNativeAdViewPlayFinish(String id, boolean skipped) { events.add("finish " + id); }
            public void onNativeAdViewPlayFail(String id, AdfurikunMovieError e) { events.add("fail " + id); }
            public void onNativeAdViewClicked(String id) { events.add("click " + id); }
        });
        ad.load();
        // Waits for the first event of either kind, so a failed load also returns, with its error
        // entry in events.
        AdServerRule.await(() -> !events.isEmpty());
        return ad;
    }

    private AdfurikunNativeAdLoadListener loadListener() {
        return new AdfurikunNativeAdLoadListener() {
            public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo adInfo, String id) {
                info = adInfo;
                events.add("loaded " + id + " " + adInfo.adnetworkKey);
            }

            public void onNativeAdLoadError(AdfurikunMovieError e, String id) {
                events.add("error " + id + " " + e.getErrorType());
            }
        };
    }

    private List<String> requests(String prefix) {
        // Matches on the start of the path and query, in arrival order; "/rec/click" matches
        // "/rec/click?user_ad_id=...".
        return rule.server.requests().stream().filter(r -> r.startsWith(prefix)).toList();
    }

    /** The n-th request with the prefix, once it has come. */
    private String request(String prefix, int n) throws InterruptedException {
        // n counts from 1: request("/rec/impression", 2) waits until two impressions have come and
        // returns the second.
        AdServerRule.await(() -> requests(prefix).size() >= n);
        return requests(prefix).get(n - 1);
    }

    /**
     * Depth-first and parent before children; v itself is always the first entry added.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void loadHandsTheAdToTheListener() throws Exception {
        AdfurikunMovieNativeAd ad = load("native6016");
        assertEquals(List.of("loaded native6016 6016"), events);
        assertTrue(ad.isPrepared());
        ad.play();
        // Playing uses up the prepared ad, so isPrepared stays false until the next load finishes.
        assertFalse(ad.isPrepared());
        // A second load and play show the new ad.
        events.clear();
        ad.load();
        AdServerRule.await(() -> !events.isEmpty());
        ad.play();
        assertEquals(List.of("loaded native6016 6016"), events);
        // Exactly one child after the second play means the new ad's view replaced the first one
        // rather than being added beside it.
        assertEquals(1, ((ViewGroup) ad.getNativeAdView()).getChildCount());
    }

    @Test
    public void loadFailsWithoutServerOrUsableNetwork() throws Exception {
        // Three failure paths, each expected to give exactly one error event: settings that yield
        // no ad, a network worker that cannot load, and a server that cannot be reached.
        load("no_network");
        assertEquals(List.of("error no_network NO_AD"), events);
        events.clear();
        // The worker of network 6016 gets no network placement id, so its load fails.
        AdfurikunMovieNativeAdBase base = new AdfurikunMovieNativeAdBase("p", new AdfurikunViewHolder(1, 1));
        AdInfo settings = GetInfo.parse("{\"ad_networks\":[{\"adnetwork_key\":\"6016\"}]}");
        // Overriding getAdInfo skips the server, so the base loads with exactly the parsed
        // settings, which name network 6016 without any placement id for it.
        base.getInfo = new GetInfo("p", "", 15) {
            @Override
            AdInfo getAdInfo(CacheExpirationSettings s) {
                return settings;
            }
        };
        base.setAdfurikunNativeAdLoadListener(loadListener());
        base.load();
        AdServerRule.await(() -> !events.isEmpty());
        assertEquals(List.of("error p PLAYER_ITEM_PLAY_FAILURE"), events);
        events.clear();
        // Moves the SDK off the running server, so the settings request fails and the load reports
        // NO_NETWORK.
        AdrurikunBuildConfig.API_BASE_URL = "http://127.0.0.1:9";
        load("native6016");
        assertEquals(List.of("error native6016 NO_NETWORK"), events);
    }

    @Test
    public void playShowsTheAdAndSendsTheImpression() throws Exception {
        int n = 0;
        // Two rounds: one with a custom parameter and one with none, which is passed to play as
        // null, checking that custom_k1 reaches only the first impression.
        for (Map<String, String> params : List.of(Map.of("k1", "v1"), Map.<String, String>of())) {
            events.clear();
            AdfurikunMovieNativeAd ad = load("native6016");
            ad.overlayOnActivity();
            ad.play(params.isEmpty() ? null : params);
            List<View> views = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), views);
            List<CharSequence> texts = new ArrayList<>();
            views.stream().filter(v -> v instanceof TextView).forEach(v -> texts.add(((TextView) v).getText().toString()));
            // A new NativeAd gives the advertiser name, body text and call to action that the
            // shown ad's text views are expected to contain.
            NativeAd placeholder = new NativeAd(activity, "fan-native-placement");
            assertTrue(texts.containsAll(List.of(placeholder.getAdvertiserName(), placeholder.getAdBodyText(),
                    placeholder.getAdCallToAction())));
            assertTrue(views.contains(ad.getNativeAdView()) && views.stream().anyMatch(v -> v instanceof MediaView));
            AdServerRule.await(() -> events.contains("start native6016"));
            // The server's log spans both rounds, so ++n picks this round's impression: the first,
            // then the second.
            String impression = request("/rec/impression", ++n);
            assertTrue(impression.contains("user_ad_id=ua-native-6016"));
            assertEquals(!params.isEmpty(), impression.contains("&custom_k1=v1"));
            // Takes the overlay down so the next round's overlay is the only one in the window.
            ad.remove();
        }
    }

    @Test
    public void clickReachesListenerAndServerOnce() throws Exception {
        AdfurikunMovieNativeAd ad = load("native6016");
        ad.overlayOnActivity();
        ad.play();
        View adView = ((ViewGroup) ad.getNativeAdView()).getChildAt(0);
        // Two clicks are performed, but the final check expects a single click event and a single
        // /rec/click request.
        adView.performClick();
        adView.performClick();
        // The player view's path: a finish and a failure, each reported twice.
        for (int i = 0; i < 2; i++) {
            // Each report is made twice; only one finish, one fail event and one /rec/finished
            // request may result.
            info.notifyPlayFinish(false);
            info.notifyPlayFailed(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK));
        }
        assertTrue(request("/rec/click", 1).contains("user_ad_id=ua-native-6016"));
        request("/rec/finished", 1);
        // Gives late duplicate requests and callbacks time to arrive before the counts of exactly
        // one are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded native6016 6016", "start native6016", "click native6016",
                "finish native6016", "fail native6016"), events);
        assertEquals(List.of(1, 1, 1), List.of(requests("/rec/click").size(), requests("/rec/finished").size(),
                requests("/rec/impression").size()));
    }

    /** A worker that records what the player view asks of it. */
    static class RecWorker extends NativeAdWorker {
        /**
         * Every call from the player view, in order, as "show WxH", "resize WxH", "pause",
         * "resume" or "destroy".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Returned by getAdView; the player view places this view inside its container.
         */
        final View view;

        RecWorker(Context context) {
            view = new View(context);
            adnetworkKey = "6016";
            // A bare mediator with placement "p", so the worker has one without anything being
            // loaded.
            mediator = new AdfurikunMovieNativeAdBase("p", new AdfurikunViewHolder(1, 1));
        }

        /**
         * The first play records "show 320x180", the size used when overlayOnActivity gets only a
         * position.
         */
        void showAd(int w, int h) { calls.add("show " + w + "x" + h); }
        void resizeAd(int w, int h) { calls.add("resize " + w + "x" + h); }
        View getAdView() { return view; }
        protected void pause() { calls.add("pause"); }
        protected void resume() { calls.add("resume"); }
        protected void destroy() { calls.add("destroy"); }
        void initWorker() {}
        String getAdnetworkKey() { return "6016"; }
        boolean isEnable() { return true; }
        boolean isPrepared() { return true; }
    }

    @Test
    public void containerIsPlacedSizedPausedAndTakenDown() throws Exception {
        AdfurikunMovieNativeAd ad = new AdfurikunMovieNativeAd(activity, "p5");
        RecWorker worker = new RecWorker(activity);
        // Setting the private adInfo field lets play use RecWorker without any load from the
        // server.
        Field adInfo = AdfurikunMovieNativeAd.class.getDeclaredField("adInfo");
        adInfo.setAccessible(true);
        adInfo.set(ad, new AdfurikunMovieNativeAdInfo(worker, "6016", "p5", null));
        ad.overlayOnActivity(10, 20);
        ad.play();
        // The native ad view's parent is the container whose RelativeLayout params carry position
        // and size.
        View box = (View) ad.getNativeAdView().getParent();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertArrayEquals(new int[]{10, 20, 320, 180}, new int[]{lp.leftMargin, lp.topMargin, lp.width, lp.height});
        ad.changeAdSize(200, 100);
        ad.move(5, 6);
        lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertArrayEquals(new int[]{5, 6, 200, 100}, new int[]{lp.leftMargin, lp.topMargin, lp.width, lp.height});
        int[] parent = GlossomAdsUtils.getTopParentViewSize(activity);
        // Expects right alignment and vertical centering: a 480x800 parent gives a left margin of
        // 480 - 200 = 280 and a top margin of (800 - 100) / 2 = 350.
        ad.setGravity(2, 1);
        lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertArrayEquals(new int[]{parent[0] - 200, (parent[1] - 100) / 2}, new int[]{lp.leftMargin, lp.topMargin});
        // Expects full width, a height of half the width, at the bottom: a 480x800 parent gives
        // 480x240 with a top margin of 800 - 240 = 560.
        ad.fitWidth(2);
        lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertArrayEquals(new int[]{0, parent[1] - parent[0] / 2, parent[0], parent[0] / 2},
                new int[]{lp.leftMargin, lp.topMargin, lp.width, lp.height});
        // Both the activity's lifecycle and direct calls on the ad reach the worker, so two pause
        // and resume pairs are expected.
        controller.pause().resume();
        ad.pause();
        ad.resume();
        assertEquals(List.of("show 320x180", "resize 200x100", "resize 200x100", "resize " + parent[0] + "x" + parent[0] / 2,
                "pause", "resume", "pause", "resume"), worker.calls);
        // releaseNativeAdView empties the ad view but keeps the container; remove then detaches
        // the container and ends with destroy on the worker.
        ad.releaseNativeAdView();
        assertEquals(0, ((ViewGroup) ad.getNativeAdView()).getChildCount());
        ad.remove();
        assertNull(box.getParent());
        assertEquals("destroy", worker.calls.get(worker.calls.size() - 1));

        // An ad without a worker still gets the player's own ad view.
        AdfurikunMovieNativeAdInfo noWorker = new AdfurikunMovieNativeAdInfo(null, "6016", "p5", null);
        noWorker.videoUrl = "https://v.example/ad.mp4";
        AdfurikunNativeAdMoviePlayerView player = new AdfurikunNativeAdMoviePlayerView(activity, "p5", new AdfurikunViewHolder(1, 1));
        player.prepare(noWorker);
        assertEquals(1, player.getChildCount());
    }
}
