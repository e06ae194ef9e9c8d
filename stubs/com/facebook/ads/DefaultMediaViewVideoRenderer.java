/*
 * Stand-in for the ad network SDK's com.facebook.ads.DefaultMediaViewVideoRenderer (not the real
 * SDK): the view group a media view plays its video in.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class DefaultMediaViewVideoRenderer extends FrameLayout {

    public DefaultMediaViewVideoRenderer(Context context) {
        super(context);
    }
}
