/*
 * Stand-in for the ad network SDK's com.facebook.ads.MediaViewListener (not the real SDK): what a
 * media view tells its listener about its video.
 */
package com.facebook.ads;

public interface MediaViewListener {

    void onEnterFullscreen(MediaView mediaView);

    void onVolumeChange(MediaView mediaView, float volume);

    void onComplete(MediaView mediaView);

    void onFullscreenForeground(MediaView mediaView);

    void onFullscreenBackground(MediaView mediaView);

    void onPause(MediaView mediaView);

    void onExitFullscreen(MediaView mediaView);

    void onPlay(MediaView mediaView);
}
