package com.glossomadslib.adview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Plays an ad's video and shows its end card image after it, or only the end card.
 * TODO(skeleton): behaviour to be written.
 */
public class GlossomAdView extends FrameLayout {

    public enum Error {
        NETWORK_ERROR,
        PLAYER_ERROR
    }

    public enum ClickedType {
        END_CARD,
        MOVIE_DISPLAY
    }

    public GlossomAdView(Context context, GlossomAdViewInfo adViewInfo) {
        super(context);
    }

    public void setAdViewListener(GlossomAdViewListener listener) {
    }

    public void play() {
    }

    public void replay() {
    }

    public void pause() {
    }

    public void pauseByOperation() {
    }

    public void resume() {
    }

    public void changeAdSize(int width, int height) {
    }

    public void destroy() {
    }
}
