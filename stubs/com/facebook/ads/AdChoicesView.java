/*
 * Stand-in for the ad network SDK's com.facebook.ads.AdChoicesView (not the real SDK): the view of
 * a native ad's AdChoices icon.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
