/*
 * Tests GlossomAdView's flow from video to end card and the listener events it sends. A local
 * HttpServer on a free port serves a 4x4 PNG at /card.png as the end card. Robolectric's shadow
 * VideoView is driven by calling its prepared, completion and error listeners by hand. Every
 * listener call is captured through a dynamic proxy as the method name plus its first argument, so
 * the whole event order is checked as one list.
 */
package com.glossomadslib.adview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GlossomAdViewTest {
    private HttpServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks any free port, and create() reads it back to build the card URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/card.png", ex -> {
            // The exact length is sent in the headers, then the body. Paths with no context, such
            // as /missing.png, get HttpServer's 404.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, so each test gets a fresh server on a new port.
        server.stop(0);
    }

    @Test
    public void playsVideoThenEndCardAndReportsClicksAndErrors() throws Exception {
        // The shadow VideoView only records the video URL; the test plays it by firing the
        // shadow's listeners.
        GlossomAdView view = create("http://127.0.0.1/ad.mp4", "/card.png");
        // With a video, child 0 is the VideoView and child 1 the end card; with only an end card,
        // the card is child 0.
        VideoView video = (VideoView) view.getChildAt(0);
        ImageView card = (ImageView) view.getChildAt(1);
        ShadowVideoView player = shadowOf(video);
        view.play();
        // onPrepared starts playback, which produces the onPrepared and onStart events.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        view.pauseByOperation();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        view.resume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // A click on the video reports MOVIE_DISPLAY. Completion then shows the card and reports
        // onFinish with false.
        video.performClick();
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card image downloads from the local server, and await idles the looper until it is
        // set.
        await(() -> card.getDrawable() != null);
        card.performClick();
        // replay hides the card and reports onReplay followed by onStart.
        view.replay();
        assertEquals(View.GONE, card.getVisibility());
        // An IO extra is reported as NETWORK_ERROR and a MALFORMED extra as PLAYER_ERROR.
        player.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        player.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        assertEquals(List.of("onPrepared", "onStart", "onPause", "onResume", "onClickedMOVIE_DISPLAY",
                "onFinishfalse", "onClickedEND_CARD", "onReplay", "onStart",
                "onFailureNETWORK_ERROR", "onFailurePLAYER_ERROR"), events);
        // destroy stops the video and removes every child.
        view.destroy();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void onlyEndCardShowsOnPlayAndReportsFailedDownload() throws Exception {
        GlossomAdView view = create(null, "/card.png");
        ImageView card = (ImageView) view.getChildAt(0);
        view.play();
        assertEquals(View.VISIBLE, card.getVisibility());
        await(() -> card.getDrawable() != null);
        card.performClick();
        // The card URL of this second view returns 404. play still reports onStart, and the failed
        // download adds onFailure with NETWORK_ERROR later, which is why the test waits for four
        // events.
        create(null, "/missing.png").play();
        await(() -> events.size() == 4);
        assertEquals(List.of("onStart", "onClickedEND_CARD", "onStart", "onFailureNETWORK_ERROR"), events);
    }

    private GlossomAdView create(String videoUrl, String endCardPath) {
        GlossomAdViewInfo info = new GlossomAdViewInfo();
        info.setVideoUrl(videoUrl);
        // Only-end-card mode is on exactly when there is no video URL.
        info.setOnlyEndCard(videoUrl == null);
        info.setEndCardUrl("http://127.0.0.1:" + server.getAddress().getPort() + endCardPath);
        GlossomAdView view = new GlossomAdView(RuntimeEnvironment.getApplication(), info);
        view.setAdViewListener((GlossomAdViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GlossomAdViewListener.class},
                (p, m, a) -> events.add(m.getName() + (a == null ? "" : a[0]))));
        return view;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This allows about 1000 rounds of 10 ms, roughly 10 s. Each round first runs the posted
        // main-looper work so that results from background threads can land.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
