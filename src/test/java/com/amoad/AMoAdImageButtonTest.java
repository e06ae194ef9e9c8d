/*
 * Tests the ad buttons' image loading under Robolectric without a real network. A stream handler
 * factory, installed once per JVM, answers https URLs from the SERVED map, so each test puts PNG
 * bytes there before it builds a button. Each served PNG has its own width, and shownWidth polls
 * the main looper until a drawable appears, so the width read back shows which URL was loaded. The
 * tests cover the measured size and pressed tint, the sound toggle and its listener, and a
 * download that fails.
 */
package com.amoad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AMoAdImageButtonTest {

    /**
     * Base for the images that are fetched by file name, such as replay.png and the sound images;
     * close and play have full URLs of their own.
     */
    private static final String IMG = "https://cdn.adsdk.example/creatives/shared/movie/";
    private static final String CLOSE = "https://i.adnet.example/creatives/shared/movie/close.png";
    private static final String PLAY = "https://images.example/creatives/shared/movie/play.png";

    /** Bytes served for https URLs in place of the network; any other https URL fails. */
    private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    /**
     * This flag is static because URL.setURLStreamHandlerFactory may be called only once per JVM
     * and throws an Error on a second call.
     */
    private static boolean sFactorySet;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serveFromTest() {
        // The map is cleared before each test so an image from an earlier test cannot satisfy a
        // later one; the failing-download test depends on the map being empty.
        SERVED.clear();
        if (sFactorySet) return;
        sFactorySet = true;
        try {
            // once per JVM; https only, so local http servers of other tests are left alone
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    byte[] bytes = SERVED.get(url.toString());
                    // An unserved URL fails with an IOException, the same way a network error
                    // would.
                    if (bytes == null) throw new IOException("not served: " + url);
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(bytes);
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
        }
    }

    /** A PNG width pixels wide, so each image can be told apart. */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is width x 1, and PNG is lossless, so decoding it gives back exactly that
        // width.
        Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Waits for the download to finish and returns the width of the bitmap shown. */
    private static int shownWidth(ImageView button) throws InterruptedException {
        // This allows up to 500 rounds of 10 ms, about 5 s. Each round runs the main-thread work
        // that has been posted, so the result of the background download can reach the view.
        for (int i = 0; i < 500 && button.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // getCurrent unwraps a container drawable to the one now showing. A BitmapDrawable with no
        // bitmap reads as 0, which is what a failed download leaves.
        Bitmap shown = ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap();
        return shown == null ? 0 : shown.getWidth();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void buttonsShowTheirImagesAtDeclaredSizeTimesHalfDensityAndDarkenWhilePressed() throws Exception {
        // The widths 3, 4 and 5 follow the order of the buttons array, so button i must show width
        // 3 + i.
        SERVED.put(CLOSE, png(3));
        SERVED.put(PLAY, png(4));
        SERVED.put(IMG + "replay.png", png(5));
        AMoAdImageButton[] buttons = {new CloseButton(context), new PlayButton(context), new ReplayButton(context)};
        for (int i = 0; i < buttons.length; i++) {
            AMoAdImageButton button = buttons[i];
            assertEquals(3 + i, shownWidth(button));
            button.measure(0, 0);
            // Under xxhdpi (density 3), every button measures 120 px square whatever its bitmap
            // width, so the size comes from the button and not from the image.
            assertEquals(120, button.getMeasuredWidth());
            assertEquals(120, button.getMeasuredHeight());
            button.setPressed(true);
            // Pressing lays black at alpha 102 of 255, which is 40%, over the image with SRC_ATOP,
            // so only opaque pixels darken. Releasing removes the filter entirely.
            assertEquals(new PorterDuffColorFilter(Color.argb(102, 0, 0, 0), PorterDuff.Mode.SRC_ATOP),
                    button.getDrawable().getCurrent().getColorFilter());
            button.setPressed(false);
            assertNull(button.getDrawable().getCurrent().getColorFilter());
        }
    }

    @Test
    public void soundButtonTogglesItsImageAndTellsItsListener() throws Exception {
        // sound_on is 5 px wide and sound_off is 6 px, so the first read of 6 shows that the
        // button starts in the off state.
        SERVED.put(IMG + "sound_on.png", png(5));
        SERVED.put(IMG + "sound_off.png", png(6));
        SoundButton button = new SoundButton(context);
        List<Boolean> told = new ArrayList<>();
        button.setOnCheckedChangeListener(told::add);
        assertEquals(6, shownWidth(button));
        // Each click flips the checked state, swaps the image and calls the listener with the new
        // state, which gives true and then false.
        button.performClick();
        assertEquals(5, shownWidth(button));
        button.performClick();
        assertEquals(6, shownWidth(button));
        assertEquals("[true, false]", told.toString());
    }

    @Test
    public void failedDownloadIsLoggedAndLeavesNoImage() throws Exception {
        // Nothing is served, so the handler throws an IOException for the close URL.
        CloseButton button = new CloseButton(context);
        assertEquals(0, shownWidth(button));
        assertNull(button.getImage());
        // The failure must be logged at WARN with the IOException attached, not dropped silently.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(
                log -> log.type == Log.WARN && log.throwable instanceof IOException));
    }
}
