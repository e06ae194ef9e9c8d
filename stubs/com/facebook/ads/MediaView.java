/*
 * Stand-in for the ad network SDK's com.facebook.ads.MediaView (not the real SDK): the view that
 * holds a native ad's media; it shows the video renderer it is given and keeps its listener.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class MediaView extends RelativeLayout {
    private MediaViewListener listener;

    public MediaView(Context context) {
        super(context);
    }

    public void setVideoRenderer(DefaultMediaViewVideoRenderer renderer) {
        removeAllViews();
        if (renderer != null) {
            addView(renderer);
        }
    }

    public void setListener(MediaViewListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        removeAllViews();
        listener = null;
    }
}
