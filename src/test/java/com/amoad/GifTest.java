/*
 * Tests the GIF decoder on a hand-built two-frame image that bytes() can cut to any length. It
 * checks the frame count, loop count, per-frame delays in ms and decoded pixel colours, and that a
 * stream returning one byte per read still decodes. It also checks that truncated, altered,
 * non-GIF and null input all end in an error status rather than an exception.
 */
package com.amoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifTest {

    /**
     * A 2x1 GIF89a looping 3 times: red-blue for 100 ms, then blue-red for 200 ms. Each frame's
     * LZW data (min code size 2) is the 3-bit codes clear, pixel, pixel, end.
     */
    private static final int[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x80, 0, 0,
            0xff, 0, 0, 0, 0, 0xff,
            0x21, 0xff, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 3, 0, 0,
            0x21, 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0a, 0,
            0x21, 0xf9, 4, 0, 20, 0, 0, 0, 0x2c, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x0c, 0x0a, 0,
            0x3b};

    /**
     * Copies the first length entries and narrows each int to a byte; values above 127, such as
     * 0xff, become negative but keep their bit pattern. A length below GIF.length gives a
     * truncated stream.
     */
    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) GIF[i];
        }
        return bytes;
    }

    /**
     * Status and frames are read straight after construction, so the constructor decodes the whole
     * stream.
     */
    private static Gif decode(int length) {
        return new Gif(new ByteArrayInputStream(bytes(length)));
    }

    @Test
    public void decodesFramesDelaysAndLoopCount() {
        Gif gif = decode(GIF.length);
        assertEquals(Gif.STATUS_OK, gif.getStatus());
        assertEquals(2, gif.getTotalFrame());
        assertEquals(3, gif.getLoopCount());
        assertEquals(100, gif.getDelay(0));
        assertEquals(200, gif.getDelay(1));
        // An index past the last frame gives -1 instead of throwing.
        assertEquals(-1, gif.getDelay(2));
        // getPixel returns ARGB: 0xffff0000 is opaque red and 0xff0000ff opaque blue, and frame 1
        // swaps them.
        assertEquals(0xffff0000, gif.getFrame(0).getPixel(0, 0));
        assertEquals(0xff0000ff, gif.getFrame(0).getPixel(1, 0));
        assertEquals(0xff0000ff, gif.getFrame(1).getPixel(0, 0));
        assertEquals(0xffff0000, gif.getFrame(1).getPixel(1, 0));

        // a stream that hands over one byte a call, as a network stream may
        Gif slow = new Gif(new ByteArrayInputStream(bytes(GIF.length)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Capping every read at one byte forces the decoder to keep reading until a block
                // is full instead of trusting a single read.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(Gif.STATUS_OK, slow.getStatus());
        assertEquals(2, slow.getTotalFrame());
    }

    @Test
    public void badStreamsGiveAnErrorStatus() {
        // cut inside the second frame's image data, and cut before the trailer
        for (int length : new int[]{GIF.length - 3, GIF.length - 1}) {
            // Even a stream missing only its final byte must be an error, so frames alone are not
            // accepted without the end marker.
            assertTrue(decode(length).isError());
        }
        // an LZW minimum code size past the 12-bit code tables
        byte[] wideCodes = bytes(GIF.length);
        // Only this one byte differs from the valid stream, so nothing else can cause the error.
        wideCodes[56] = 13;
        assertTrue(new Gif(new ByteArrayInputStream(wideCodes)).isError());
        assertTrue(new Gif(new ByteArrayInputStream("\u0089PNG\r\n\u001a\n".getBytes())).isError());
        // A null stream gives an error status instead of throwing, and getFrame then returns null.
        Gif none = new Gif(null);
        assertTrue(none.isError());
        assertNull(none.getFrame(0));
    }
}
