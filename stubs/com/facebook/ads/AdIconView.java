/*
 * Stand-in for the ad network SDK's com.facebook.ads.AdIconView (not the real SDK): the view that
 * shows a native ad's icon once the ad is registered with it.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdIconView extends View {

    public AdIconView(Context context) {
        super(context);
    }
}
