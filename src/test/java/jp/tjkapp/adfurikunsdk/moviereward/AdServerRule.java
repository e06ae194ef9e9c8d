/*
 * Starts a local ad server before each test, serving placement settings from
 * stubs/adserver/placements on a free loopback port, and points AdrurikunBuildConfig.API_BASE_URL
 * at it. After the test it stops the server and resets the URL to a fixed loopback address, so no
 * later test keeps this server's port. The public server field lets tests read the requests it
 * recorded.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;

/**
 * Runs the ad-server stand-in with the placements in stubs/ for one test and points the SDK at it.
 */
public class AdServerRule extends ExternalResource {
    public AdServerStub server;

    @Override
    protected void before() throws Throwable {
        server = new AdServerStub(new File("stubs/adserver/placements").getAbsoluteFile()).start(0);
        AdrurikunBuildConfig.API_BASE_URL = server.baseUrl();
    }

    @Override
    protected void after() {
        server.stop();
        AdrurikunBuildConfig.API_BASE_URL = "http://127.0.0.1:9";
    }

    /**
     * Runs the main looper until the condition holds, letting background threads work; fails the
     * test after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Idling the main looper runs the callbacks that background work has posted there; the
            // short sleep gives those threads time to post more before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
