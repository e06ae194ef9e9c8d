/*
 * Plays a supplied MediaPlayer on this surface only while the surface exists, the screen is on,
 * the view is visible and at least half of it is in view. Surface callbacks, screen broadcasts,
 * visibility changes, in-view rate updates, completion and setMediaPlayer each update one flag and
 * call pauseOrResume, the only method that starts, pauses or seeks the player. mMediaPlayerStatus
 * tracks the player internally, while mPlayerViewStatus is the public STATE_ value reported to the
 * listener on the UI thread. setMediaPlayer must run before the surface is created.
 */
package com.amoad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.amoad.common.Threads;

public class VideoPlayerView extends SurfaceView {
    private static final String TAG = VideoPlayerView.class.getSimpleName();

    /**
     * Both thresholds are 0.5, so there is no gap between them: a rate of exactly 0.5 counts as in
     * view, and anything below it pauses.
     */
    private static final float IN_VIEW_RATE_PLAY = 0.5f;
    private static final float IN_VIEW_RATE_PAUSE = 0.5f;
    private static final long IN_VIEW_MONITOR_INTERVAL = 500L;

    private static final int PLAYER_STATE_ERROR = -1;
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PREPARED = 2;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_PAUSED = 4;
    private static final int PLAYER_STATE_PLAYBACK_COMPLETED = 5;

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYBACK_COMPLETED = 3;


    private OnPlayerViewStateChangeListener mOnStateChangeListener;
    private int mPlayerViewStatus = STATE_IDLE;
    private int mMediaPlayerStatus = PLAYER_STATE_IDLE;
    private int mVideoWidth, mVideoHeight;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private boolean mIsPlaybackCompleted, mIsScreenOn, mIsVisible, mIsInView, mNeedsSeek;

    public VideoPlayerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        getHolder().addCallback(mSurfaceHolderCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);

        if (mVideoWidth > 0 && mVideoHeight > 0) {

            if ( mVideoWidth * height  < width * mVideoHeight ) {
                width = height * mVideoWidth / mVideoHeight;
            } else if ( mVideoWidth * height  > width * mVideoHeight ) {
                height = width * mVideoHeight / mVideoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mIsInView is not set here; it stays false until the monitor reports a rate, so playback
        // cannot start before the first report.
        AMoAdInViewRateMonitor.sharedInstanceForView(this).addListener(mInViewMonitoringListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getContext().registerReceiver(mScreenStateChangeReceiver, filter);

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // isScreenOn is used before API 20 and isInteractive from API 20 on; both only seed the
        // flag, and the receiver keeps it current afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            mIsScreenOn = pm.isScreenOn();
        } else {
            mIsScreenOn = pm.isInteractive();
        }
        mIsVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AMoAdInViewRateMonitor.sharedInstanceForView(this).removeListener(mInViewMonitoringListener);
        getContext().unregisterReceiver(mScreenStateChangeReceiver);
        // Marking playback completed on detach pauses the player and seeks it to the end; only a
        // later setMediaPlayer call can clear the flag again.
        mIsPlaybackCompleted = true;
        pauseOrResume();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        mIsVisible = visibility == View.VISIBLE;
        pauseOrResume();
    }

    private BroadcastReceiver mScreenStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen counts as on only after the user unlocks it, so a lit but locked screen
            // keeps the video paused.
            if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mIsScreenOn = true;
                pauseOrResume();
            } else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mIsScreenOn = false;
                pauseOrResume();
            }
        }
    };


    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // A zero width or height is stored but leaves the surface buffer size unchanged, and
        // onMeasure then ignores the video size.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Requires a player to have been set already; mNeedsSeek makes the next pauseOrResume
            // seek back to the start.
            mMediaPlayer.setDisplay(holder);
            mSurfaceHolder = holder;
            mNeedsSeek = true;
            pauseOrResume();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mMediaPlayer.setDisplay(null);
            mSurfaceHolder = null;
            pauseOrResume();
        }
    };


    public void setMediaPlayer(MediaPlayer newPlayer, boolean playbackCompleted) {
        // Passing the player that is already set skips rebinding and only updates the completed
        // flag. A new player is assumed to be prepared, so it enters PREPARED and becomes playable
        // at once; a null argument throws here.
        if (!newPlayer.equals(mMediaPlayer)) {
            unsetMediaPlayer();
            mMediaPlayer = newPlayer;
            mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            setPlayerViewState(STATE_IDLE);
            setMediaPlayerState(PLAYER_STATE_PREPARED);
            setVideoSize(newPlayer.getVideoWidth(), newPlayer.getVideoHeight());

            // A new player always starts from position 0 on the next pauseOrResume, unless it is
            // marked completed.
            mNeedsSeek = true;
        }
        mIsPlaybackCompleted = playbackCompleted;
        pauseOrResume();
    }


    private void unsetMediaPlayer() {
        if (mMediaPlayer != null) {
            setPlayerViewState(STATE_IDLE);
            setMediaPlayerState(PLAYER_STATE_IDLE);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setDisplay(null);
            mMediaPlayer = null;
        }
    }


    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener =
            new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mNeedsSeek = false;
        }
    };


    private MediaPlayer.OnCompletionListener mOnCompletionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mIsPlaybackCompleted = true;
            pauseOrResume();
        }
    };


    private MediaPlayer.OnErrorListener mOnErrorListener =
            new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so the player does not also call the
            // completion listener. ERROR then keeps pauseOrResume from touching the player until
            // another one is set.
            mIsPlaybackCompleted = true;
            setPlayerViewState(STATE_PLAYBACK_COMPLETED);
            setMediaPlayerState(PLAYER_STATE_ERROR);
            return true;
        }
    };


    /**
     * Completed always wins: the player is paused and moved to its end. Otherwise it plays only
     * when all four conditions hold, and else it pauses. A player still in PREPARED is started
     * before it is paused, so it goes through the started state rather than staying only prepared.
     */
    private void pauseOrResume() {
        if (isInPlaybackState()) {
            if (mIsPlaybackCompleted) {
                mMediaPlayer.pause();
                setPlayerViewState(STATE_PLAYBACK_COMPLETED);
                setMediaPlayerState(PLAYER_STATE_PLAYBACK_COMPLETED);
            } else if (mSurfaceHolder != null && mIsScreenOn && mIsVisible && mIsInView) {
                mMediaPlayer.start();
                setPlayerViewState(STATE_PLAYING);
                setMediaPlayerState(PLAYER_STATE_PLAYING);
            } else {
                if (mMediaPlayerStatus == PLAYER_STATE_PREPARED) {
                    mMediaPlayer.start();
                }
                mMediaPlayer.pause();
                setPlayerViewState(STATE_PAUSED);
                setMediaPlayerState(PLAYER_STATE_PAUSED);
            }
            // Completed seeks to the duration, so the last frame stays shown; otherwise a pending
            // seek goes to 0. mNeedsSeek is cleared only when the seek completes, so calls made
            // before then issue the seek again.
            if (mIsPlaybackCompleted || mNeedsSeek) {
                mMediaPlayer.seekTo(mIsPlaybackCompleted ? mMediaPlayer.getDuration() : 0);
            }
        }
    }


    private boolean isInPlaybackState() {
        // True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED.
        return mMediaPlayer != null && mMediaPlayerStatus != PLAYER_STATE_ERROR && mMediaPlayerStatus != PLAYER_STATE_IDLE;
    }


    public void setMuted(boolean muted) {
        if (mMediaPlayer != null) {
            float volume = muted ? 0F : 1F;
            mMediaPlayer.setVolume(volume, volume);
        }
    }


    public void setOnPlayerViewStateChangeListener(OnPlayerViewStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }


    /**
     * Only records the internal state; nothing is notified of it.
     */
    private void setMediaPlayerState(int newState) {
        if (mMediaPlayerStatus != newState) {
            mMediaPlayerStatus = newState;
        }
    }


    private void setPlayerViewState(final int newState) {
        if (mPlayerViewStatus != newState) {
            final int prevState = mPlayerViewStatus;
            mPlayerViewStatus = newState;

            // The listener and both states are captured now, so the UI-thread callback reports
            // this exact transition even if more changes follow before it runs.
            final OnPlayerViewStateChangeListener listener = mOnStateChangeListener;
            if (listener != null) {
                Threads.startOnUiThread(getContext(), new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(prevState, newState);
                    }
                });
            }
        }
    }


    private AMoAdInViewRateMonitor.Listener mInViewMonitoringListener =
            new AMoAdInViewRateMonitor.Listener() {
        @Override
        public void didUpdateVisibility(View view, Rect rect, float inViewRate) {
            // Only a change across the threshold calls pauseOrResume. Example: 0.6 while out of
            // view starts playback, a later 0.5 changes nothing, and 0.49 pauses.
            if (!mIsInView && inViewRate >= IN_VIEW_RATE_PLAY) {
                mIsInView = true;
                pauseOrResume();
            } else if (mIsInView && inViewRate < IN_VIEW_RATE_PAUSE) {
                mIsInView = false;
                pauseOrResume();
            }
        }
    };


    public interface OnPlayerViewStateChangeListener {
        public void onStateChanged(int prevState, int newState);
    }


}
