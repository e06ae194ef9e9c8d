/*
 * Stand-in for the ad network SDK's com.facebook.ads.NativeAdView (not the real SDK): renders a
 * native ad into a ready-made view: its advertiser name, body text and call to action.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NativeAdView {

    public enum Type {
        HEIGHT_400(400);

        private final int heightDp;

        Type(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    public static View render(Context context, NativeAd nativeAd, Type type) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String text : new String[]{nativeAd.getAdvertiserName(), nativeAd.getAdBodyText(), nativeAd.getAdCallToAction()}) {
            TextView textView = new TextView(context);
            textView.setText(text);
            layout.addView(textView);
        }
        int height = (int) (type.heightDp * context.getResources().getDisplayMetrics().density);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        return layout;
    }
}
