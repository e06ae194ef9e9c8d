/*
 * The constructor builds the children from the info: a VideoView when a video URL is set and
 * onlyEndCard is false, and a hidden end card ImageView added after it, so it draws on top. play()
 * only records the request, and startIfReady starts playback once request and preparation have
 * both happened, in either order, unless a pause or the finish blocks it. Completion shows the end
 * card, whose image is fetched once on a worker thread and posted back through the main-looper
 * handler; replay() resets the flags, and destroy() drops the listener and queued posts.
 */
package com.glossomadslib.adview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.glossomadslib.util.GlossomAdsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays an ad's video and shows its end card image after it, or only the end card.
 * Events reach the listener on the UI thread.
 */
public class GlossomAdView extends FrameLayout {

    public enum Error {
        /** The video or the end card image could not be fetched. */
        NETWORK_ERROR,
        /** The player failed for another reason. */
        PLAYER_ERROR
    }

    public enum ClickedType {
        END_CARD,
        MOVIE_DISPLAY
    }

    private final GlossomAdViewInfo adViewInfo;
    /**
     * Bound to the main looper, so the download thread's results run on the UI thread; destroy()
     * clears whatever is still queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GlossomAdViewListener listener;
    private VideoView videoView;
    private ImageView endCardView;
    /**
     * Set by play() and replay(); a play() that comes before preparation is carried out later by
     * the prepared callback.
     */
    private boolean isPlayRequested;
    /**
     * Set once when the player is prepared and never cleared, so a replay() starts without
     * waiting.
     */
    private boolean isPrepared;
    private boolean isStarted;
    /**
     * While this is set, startIfReady does nothing, so a preparation that finishes during a pause
     * does not start the video.
     */
    private boolean isPaused;
    /**
     * Set at completion and cleared only by replay(), so a resume() after the end does not restart
     * the video.
     */
    private boolean isFinished;
    private boolean isEndCardRequested;

    public GlossomAdView(Context context, GlossomAdViewInfo adViewInfo) {
        super(context);
        this.adViewInfo = adViewInfo;
        // Both sizes must be positive; with either at 0, the view keeps whatever layout params it
        // is given later.
        if (adViewInfo.adWidth > 0 && adViewInfo.adHeight > 0) {
            setLayoutParams(new FrameLayout.LayoutParams(adViewInfo.adWidth, adViewInfo.adHeight));
        }
        // Without a video, videoView stays null, so play() shows the end card at once and replay()
        // and pause() do nothing.
        if (!adViewInfo.onlyEndCard && !GlossomAdsUtils.isEmpty(adViewInfo.videoUrl)) {
            videoView = new VideoView(context);
            videoView.setOnPreparedListener(mp -> {
                isPrepared = true;
                if (listener != null) {
                    listener.onPrepared();
                }
                startIfReady();
            });
            videoView.setOnCompletionListener(mp -> {
                isFinished = true;
                if (listener != null) {
                    listener.onFinish(false);
                }
                showEndCard();
            });
            videoView.setOnErrorListener((mp, what, extra) -> {
                // Network errors are told apart by extra only; the message keeps both codes in the
                // form "video error what/extra".
                boolean network = extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT;
                notifyFailure(network ? Error.NETWORK_ERROR : Error.PLAYER_ERROR,
                        "video error " + what + "/" + extra);
                // Handled here, so VideoView shows no dialog of its own.
                return true;
            });
            videoView.setOnClickListener(v -> notifyClicked(ClickedType.MOVIE_DISPLAY));
            videoView.setVideoURI(Uri.parse(adViewInfo.videoUrl));
            addView(videoView, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        if (!GlossomAdsUtils.isEmpty(adViewInfo.endCardUrl)) {
            endCardView = new ImageView(context);
            // The black shows where FIT_CENTER leaves bars, hiding the video underneath.
            endCardView.setBackgroundColor(Color.BLACK);
            endCardView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            endCardView.setVisibility(View.GONE);
            endCardView.setOnClickListener(v -> notifyClicked(ClickedType.END_CARD));
            addView(endCardView, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setAdViewListener(GlossomAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the video, at once or as soon as it is prepared; with only an end card, shows it and
     * reports the start.
     */
    public void play() {
        if (videoView == null) {
            showEndCard();
            // Showing the end card is this ad's start.
            if (!isStarted) {
                isStarted = true;
                if (listener != null) {
                    listener.onStart();
                }
            }
            return;
        }
        isPlayRequested = true;
        startIfReady();
    }

    /**
     * Hides the end card and plays the video again from the beginning.
     */
    public void replay() {
        if (videoView == null) {
            return;
        }
        if (listener != null) {
            listener.onReplay();
        }
        if (endCardView != null) {
            endCardView.setVisibility(View.GONE);
        }
        isPlayRequested = true;
        isStarted = false;
        isPaused = false;
        isFinished = false;
        videoView.seekTo(0);
        startIfReady();
    }

    public void pause() {
        // A repeated pause() is ignored, so onPause fires once; a pause before playback starts
        // holds the start until resume().
        if (videoView == null || isPaused) {
            return;
        }
        isPaused = true;
        videoView.pause();
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * A pause asked for by the user; resume() continues the video as after pause().
     */
    public void pauseByOperation() {
        pause();
    }

    public void resume() {
        if (!isPaused) {
            return;
        }
        isPaused = false;
        if (listener != null) {
            listener.onResume();
        }
        // Starts the video only if the other conditions also hold; e.g. a resume() before play()
        // just clears the pause.
        startIfReady();
    }

    /**
     * Resizes this view; the video and the end card fill it.
     */
    public void changeAdSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        // Needed even when the existing params were changed in place, since setLayoutParams is
        // what asks for a new layout.
        setLayoutParams(params);
    }

    /**
     * Stops playback, drops the listener and removes the child views.
     */
    public void destroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // Later player callbacks then reach no listener, since every notify checks for null.
        listener = null;
        // Drops end card bitmaps and failure notices that the download thread has posted but that
        // have not run yet.
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    /**
     * Starts the video once play was asked for, it is prepared, not paused and not finished;
     * the first start after play or replay is reported.
     */
    private void startIfReady() {
        if (!isPlayRequested || !isPrepared || isPaused || isFinished) {
            return;
        }
        videoView.start();
        if (!isStarted) {
            isStarted = true;
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    /**
     * Shows the end card; its image is downloaded once, on a background thread.
     */
    private void showEndCard() {
        if (endCardView == null) {
            return;
        }
        // Made visible on every call, e.g. again after a replayed video ends, while the image is
        // requested only once.
        endCardView.setVisibility(View.VISIBLE);
        if (isEndCardRequested) {
            return;
        }
        isEndCardRequested = true;
        final String url = adViewInfo.endCardUrl;
        // The download runs on its own thread because the platform forbids network access on the
        // main thread.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    // decodeStream gives null for data that is not an image; throwing sends it
                    // down the network failure path.
                    throw new IOException("not an image: " + url);
                }
                handler.post(() -> endCardView.setImageBitmap(bitmap));
            } catch (IOException e) {
                handler.post(() -> notifyFailure(Error.NETWORK_ERROR, "end card download failed: " + e));
            }
        }).start();
    }

    private void notifyFailure(Error error, String message) {
        if (listener != null) {
            listener.onFailure(error, message);
        }
    }

    private void notifyClicked(ClickedType type) {
        if (listener != null) {
            listener.onClicked(type);
        }
    }
}
