/*
 * Stateless helpers for viewability, URL encoding and opening links, each a thin use of a platform
 * or standard library call.
 */
package com.amoad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class AMoAdUtils {

    private AMoAdUtils() {
    }

    /**
     * The fraction of the view's area that is visible on screen, from 0 to 1; 0 when the view is
     * not shown (hidden or not attached) or has no size.
     */
    static float calcInViewRate(View view) {
        // The area is computed before the checks, so a zero-size view returns 0 instead of
        // dividing by zero; e.g. a 200x100 view with 200x50 visible gives 10000 / 20000 = 0.5.
        final int area = view.getWidth() * view.getHeight();
        final Rect rect = new Rect();
        if (!view.isShown() || area == 0 || !view.getGlobalVisibleRect(rect)) {
            return 0;
        }
        // The cast comes before the division, so it is not integer division, which would give 0
        // for any partly hidden view.
        return (float) (rect.width() * rect.height()) / area;
    }

    /**
     * Fills rect with the visible part of the view in its own coordinates.
     */
    static boolean getLocalVisibleRect(View view, Rect rect) {
        // Returns false when the view is entirely clipped.
        return view.getLocalVisibleRect(rect);
    }

    /**
     * URL-encodes value (application/x-www-form-urlencoded) in the given charset.
     */
    static String encode(String value, String charset) {
        try {
            // The checked exception is rethrown unchecked, so callers need no try block; e.g. "a
            // b&c" in UTF-8 encodes to "a+b%26c".
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Opens url in an external app (the browser, or the store for market: URLs) as a new task.
     */
    static void openUrlwithBrowser(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an Activity, such as the application context, start
        // the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
