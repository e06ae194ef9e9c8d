/*
 * Tests mediator logic common to placements, using AdfurikunMovieNativeAdBase on placement "m1":
 * retrying for settings, the no-fill timer and its events, lookup and ready events, stopping the
 * settings refresh, limits on custom parameters, and build-config flags read from manifest
 * metadata. The mediator's handler is replaced so that what it posts is recorded with its delay
 * instead of run, and a test runs a posted task by hand. settings() returns a GetInfo whose cached
 * and latest settings are both the given value, so no settings request reaches the server.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MovieMediatorCommonTest {
    @Rule
    public AdServerRule rule = new AdServerRule();
    /**
     * posted and delays are filled together; the same index belongs to one posted task.
     */
    private final List<Runnable> posted = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    private final AdfurikunMovieNativeAdBase mediator = new AdfurikunMovieNativeAdBase("m1", new AdfurikunViewHolder(1, 1));

    {
        // Records what the mediator posts instead of running it.
        mediator.handler = new Handler(Looper.getMainLooper()) {
            // post and postDelayed both end up here; the recorded delay is the target time minus
            // now, so postDelayed(r, 30000) records about 30000.
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                posted.add(msg.getCallback());
                delays.add(uptimeMillis - SystemClock.uptimeMillis());
                return true;
            }
        };
    }

    private GetInfo settings(AdInfo info) {
        return new GetInfo("m1", "", 15) {
            @Override
            AdInfo getCachedAdInfo() {
                return info;
            }

            @Override
            AdInfo getLatestAdInfo() {
                return info;
            }
        };
    }

    private long count(String prefix) {
        return rule.server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void getInfoRetryDelays() {
        mediator.getInfo = settings(null);
        // Without settings each call fails and schedules a retry; the delays grow as 30 s times 1,
        // 4, 9 and 16, and the sixth call starts over at 0.
        for (int i = 0; i < 6; i++) {
            assertNull(mediator.getAdInfoWithRetry());
        }
        assertEquals(List.of(0L, 30000L, 120000L, 270000L, 480000L, 0L), delays);
        // With settings at hand the retries end after three.
        AdInfo cached = new AdInfo();
        mediator.getInfo = settings(cached);
        // Resets the count so the cached settings come back on the fourth call, after three nulls.
        mediator.getInfoRetryCount = 0;
        for (int i = 0; i < 3; i++) {
            assertNull(mediator.getAdInfoWithRetry());
        }
        assertSame(cached, mediator.getAdInfoWithRetry());
    }

    @Test
    public void noFillFillLookupAndReadyEvents() throws Exception {
        mediator.getInfo = settings(GetInfo.parse("{\"events\":[{\"type\":\"ad_nofill\",\"interval\":6}]}"));
        mediator.workers.add(new NativeAdWorker_6016());
        mediator.startNoFillTimer();
        // The no-fill timer's task, run by hand; per the comment below, each run stands for 3
        // seconds.
        Runnable tick = posted.get(0);
        // Two empty ticks of 3 seconds reach the interval; then a filled queue sends one fill.
        tick.run();
        tick.run();
        mediator.workerQueue.add(mediator.workers.get(0));
        tick.run();
        tick.run();
        // Lookup and ready are each reported twice, but only one of each event may reach the
        // server, the ready one carrying retry_count=1.
        mediator.startAdLookup("6016", false);
        mediator.startAdLookup("6016", false);
        mediator.notifyAdReady("6016");
        mediator.notifyAdReady("6016");
        assertTrue(rule.server.awaitRequest("/event?type=ready", 5000).contains("&retry_count=1&"));
        rule.server.awaitRequest("/event?type=nofill", 5000);
        rule.server.awaitRequest("/event?type=fill", 5000);
        // Lets late duplicates arrive before the counts of exactly one are checked.
        Thread.sleep(300);
        // The trailing "&" makes each type match only as a whole value.
        for (String type : new String[]{"nofill", "fill", "lookup", "ready"}) {
            assertEquals(type, 1, count("/event?type=" + type + "&"));
        }
    }

    @Test
    public void loadModeTwoStopsTheRefresh() {
        AdInfo modeTwo = new AdInfo();
        modeTwo.loadMode = 2;
        // Settings with load mode 2 keep the refresh task from being posted; ordinary settings
        // post it again.
        mediator.applyAdInfo(modeTwo, false, false);
        mediator.scheduleSettingsRefresh(GetInfo.CacheExpirationSettings.SERVER_SETTINGS);
        assertFalse(posted.contains(mediator.serverSettingsTask));
        mediator.applyAdInfo(new AdInfo(), false, false);
        assertTrue(posted.contains(mediator.serverSettingsTask));
    }

    @Test
    public void customParamsKeepToTheLimits() {
        NativeAdWorker worker = new NativeAdWorker_6016();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("", "empty key");
        params.put("bad key", "v");
        params.put("k", "bad value");
        params.put("longkey", "longvalue");
        params.put("n", null);
        params.put("x", "y");
        // Without limits, an empty key, a key with a space and a value with a space are dropped,
        // and a null value becomes "".
        worker.setPlayParams(params);
        assertEquals(Map.of("longkey", "longvalue", "n", "", "x", "y"), worker.getCustomParams());
        AdInfo limits = new AdInfo();
        limits.customMaxKeyLength = 4;
        limits.customMaxValueLength = 5;
        limits.customMaxKeyNum = 2;
        mediator.getInfo = settings(limits);
        worker.mediator = mediator;
        // With the limits, "longkey" is cut to "long" and "longvalue" to "longv", and only the
        // first two kept keys survive, so "x" is dropped.
        worker.setPlayParams(params);
        assertEquals(Map.of("long", "longv", "n", ""), worker.getCustomParams());
        // A null map clears the parameters set before.
        worker.setPlayParams(null);
        assertTrue(worker.getCustomParams().isEmpty());
    }

    private static void resetFlags() throws Exception {
        // The flags are cached in static fields; clearing them forces a fresh read, and the
        // finally block clears them again for other tests.
        for (String name : new String[]{"debugModeCache", "detailLogCache"}) {
            Field field = AdrurikunBuildConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void buildConfigFlagsFromMetaData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("adfurikun_test", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        resetFlags();
        try {
            assertTrue(AdrurikunBuildConfig.isDebugMode(app));
            assertFalse(AdrurikunBuildConfig.isDetailLog(app));
            // Read once per process.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
            assertTrue(AdrurikunBuildConfig.isDebugMode(app));
        } finally {
            resetFlags();
        }
    }
}
