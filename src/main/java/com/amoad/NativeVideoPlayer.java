/*
 * A SurfaceView that shows an externally supplied MediaPlayer. The surface callback attaches and
 * detaches the player's display as the surface comes and goes. setMediaPlayer swaps players, and
 * an int state tracks idle, prepared, playing, paused, completed and error. Volume and mute are
 * combined before being applied, and events are passed on to an optional
 * NativeVideoPlayerListener.
 */
package com.amoad;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class NativeVideoPlayer extends SurfaceView {

    private static final String TAG = NativeVideoPlayer.class.getSimpleName();

    /**
     * States are ordered so that any value up to PLAYER_STATE_PREPARED means playback hasn't
     * started; pause relies on this.
     */
    private static final int PLAYER_STATE_ERROR = -1;

    private static final int PLAYER_STATE_IDLE = 0;

    private static final int PLAYER_STATE_PREPARED = 2;

    private static final int PLAYER_STATE_PLAYING = 3;

    private static final int PLAYER_STATE_PAUSED = 4;

    private static final int PLAYER_STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Null while no surface exists; a player attached then gets a null display until
     * surfaceCreated.
     */
    private SurfaceHolder mSurfaceHolder;

    private MediaPlayer mMediaPlayer;

    private int mVideoWidth;

    private int mVideoHeight;

    private int mMediaPlayerStatus = PLAYER_STATE_IDLE;

    private boolean mIsMuted;

    /**
     * The chosen volume is kept apart from the mute flag, so unmuting restores it.
     */
    private float mVolume = 1;

    private NativeVideoPlayerListener mListener;

    interface NativeVideoPlayerListener {

        void onSurfaceCreated();

        void onSurfaceDestroyed();

        void onPlaybackCompleted();

        void onError();

    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        // A player set before the surface existed gets its display here.
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
            if (mListener != null) {
                mListener.onSurfaceCreated();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
            if (mListener != null) {
                mListener.onSurfaceDestroyed();
            }
        }

    };

    /**
     * Marks playback completed before notifying, so isInPlaybackState is already updated when the
     * listener runs.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            setMediaPlayerState(PLAYER_STATE_PLAYBACK_COMPLETED);
            if (mListener != null) {
                mListener.onPlaybackCompleted();
            }
        }

    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        // Returning true reports the error as handled, so MediaPlayer does not also call the
        // completion listener.
        public boolean onError(MediaPlayer mediaPlayer, int framework_err, int impl_err) {
            setMediaPlayerState(PLAYER_STATE_ERROR);
            if (mListener != null) {
                mListener.onError();
            }
            return true;
        }

    };

    public NativeVideoPlayer(Context context) {
        super(context);
        init();
    }

    private void init() {
        getHolder().addCallback(mSurfaceHolderCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Enlarges one side to match the video's aspect ratio instead of shrinking the other, so the
     * view covers the space and may exceed it. For a 16x9 video and a 320x320 spec, 16*320 is not
     * less than 9*320, so width becomes 16*320/9 = 568.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // keep the video aspect ratio by enlarging one side
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (mVideoWidth * height < mVideoHeight * width) {
                height = mVideoHeight * width / mVideoWidth;
            } else {
                width = mVideoWidth * height / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * A zero dimension is stored but skips setFixedSize, and onMeasure then uses the spec size
     * unchanged.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;

        if ((mVideoWidth == 0) || (mVideoHeight == 0)) {
            return;
        }

        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * The same player passed again does nothing. The old one is detached (listeners cleared,
     * display removed, paused) and the new one attached with the current surface, volume and video
     * size. The new player is marked prepared, so it must be prepared before this call.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        if ((mediaPlayer != null) && mediaPlayer.equals(mMediaPlayer)) {
            return;
        }

        if (mMediaPlayer != null) {
            setMediaPlayerState(PLAYER_STATE_IDLE);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setDisplay(null);
            mMediaPlayer.pause();
            mMediaPlayer = null;
        }

        if (mediaPlayer != null) {
            mMediaPlayer = mediaPlayer;
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            setMediaPlayerState(PLAYER_STATE_PREPARED);
            setVolume();
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }

    }

    /**
     * Needs a player set first; with none, the call throws a NullPointerException.
     */
    public void play() {
        mMediaPlayer.start();
        setMediaPlayerState(PLAYER_STATE_PLAYING);
    }

    public void pause() {
        // Idle and error (-1) also pass this test, so they start before pausing too.
        if (mMediaPlayerStatus <= PLAYER_STATE_PREPARED) {
            // start first when playback has not been started yet
            mMediaPlayer.start();
        }
        mMediaPlayer.pause();
        setMediaPlayerState(PLAYER_STATE_PAUSED);
    }

    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    public void setVolume(float volume) {
        mVolume = volume;
        setVolume();
    }

    public void setMuted(boolean muted) {
        mIsMuted = muted;
        setVolume();
    }

    /**
     * Muting forces 0 on both channels without touching mVolume; nothing happens until a player is
     * set.
     */
    private void setVolume() {
        if (mMediaPlayer != null) {
            float volume;
            if (mIsMuted) {
                volume = 0;
            } else {
                volume = mVolume;
            }
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public long getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public void setNativeVideoPlayerListener(NativeVideoPlayerListener listener) {
        mListener = listener;
    }

    private void setMediaPlayerState(int state) {
        if (mMediaPlayerStatus == state) {
            return;
        }
        mMediaPlayerStatus = state;
    }

    /**
     * True only for prepared, playing, paused or completed states with a player attached.
     */
    public boolean isInPlaybackState() {
        return mMediaPlayer != null && mMediaPlayerStatus != PLAYER_STATE_ERROR
                && mMediaPlayerStatus != PLAYER_STATE_IDLE;
    }
}
