/*
 * Callbacks the ad view makes as playback moves on.
 */
package com.glossomadslib.adview;

/**
 * Events of a GlossomAdView, delivered on the UI thread.
 */
public interface GlossomAdViewListener {

    void onPrepared();

    void onStart();

    void onPause();

    void onResume();

    void onSkip();

    void onReplay();

    /**
     * isUserSkipped is false when the video played to its end.
     */
    void onFinish(boolean isUserSkipped);

    void onClose(boolean isUserOperation);

    /**
     * The message is free text, e.g. "video error" followed by what and extra.
     */
    void onFailure(GlossomAdView.Error errorType, String errorMessage);

    void onClicked(GlossomAdView.ClickedType clickedType);

    void onSoundChange(boolean isMute);

    void onChangedPlayTime(int currentTime, int totalTime);
}
