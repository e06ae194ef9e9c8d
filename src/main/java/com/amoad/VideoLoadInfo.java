/*
 * Pairs a view, a video URL and a load listener, and ranks how much the load matters now. The
 * constructor tags the view with the URL under key Integer.MAX_VALUE, and a later VideoLoadInfo
 * for the same view overwrites that tag, so hitUrl tells whether this request is still the view's
 * latest. getViewPriority returns 0 for a collected view or a stale request, 1 if the view is not
 * shown, 2 if it is shown but its top-left corner lies outside the visible frame, and 3 otherwise.
 */
package com.amoad;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;

class VideoLoadInfo {
    final WeakReference<View> mRef;
    final String mUrl;
    final AMoAdNativeInfo.VideoLoadListener mListener;

    VideoLoadInfo(View view, String url, AMoAdNativeInfo.VideoLoadListener listener) {
        if (view != null) view.setTag(Integer.MAX_VALUE, url);
        mRef = new WeakReference<View>(view);
        mUrl = url;
        mListener = listener;
    }

    int getViewPriority() {
        // If the view has no tag under that key, the toString call in hitUrl throws, and the catch
        // turns that into priority 0.
        try {
            View view = mRef.get();
            if (view == null || !hitUrl()) return 0;
            if (view.isShown()) {
                if (hitScreen()) return 3;
                return 2;
            } else {
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Once the view has been collected, the result depends only on whether a listener exists.
     */
    boolean hitUrl() {
        View view = mRef.get();
        if (view != null) {
            return TextUtils.equals(view.getTag(Integer.MAX_VALUE).toString(), mUrl);
        } else {
            return mListener != null;
        }
    }

    /**
     * Only the view's top-left corner is tested, so a view that is mostly on screen with that
     * corner off screen counts as off screen.
     */
    private boolean hitScreen() {
        View view = mRef.get();
        if (view != null) {
            int position[] = new int[2];
            view.getLocationInWindow(position);

            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            return r.contains(position[0], position[1]);
        } else {
            return false;
        }
    }
}
