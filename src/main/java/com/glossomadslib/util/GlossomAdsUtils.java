/*
 * Stateless helpers: string emptiness, a hex SHA-1 digest, dp-to-pixel conversion and the size of
 * an activity's window.
 */
package com.glossomadslib.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the ad view library and the SDKs that use it.
 */
public class GlossomAdsUtils {

    public static boolean isEmpty(String str) {
        // A string of spaces does not count as empty.
        return str == null || str.length() == 0;
    }

    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes; a null input gives an empty string.
     */
    public static String convertToSHA1(String str) {
        if (str == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff gives 0 to 255, so byte -1 prints as ff, not ffffffff, and
                // %02x pads 10 to 0a; e.g. "abc" hashes to
                // a9993e364706816aba3e25717850c26c9cd0d89d.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            return "";
        }
    }

    public static float convertDpToPixel(Context context, int dp) {
        // The result is an unrounded float, e.g. 16 dp at density 2.0 gives 32.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Width and height of the activity's top view (the window's decor view); before it is laid out
     * the display size is used.
     */
    public static int[] getTopParentViewSize(Activity activity) {
        View top = activity.getWindow().getDecorView();
        int width = top.getWidth();
        int height = top.getHeight();
        // Before layout, the decor view reports 0 for its size.
        if (width <= 0 || height <= 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
            height = activity.getResources().getDisplayMetrics().heightPixels;
        }
        return new int[]{width, height};
    }
}
