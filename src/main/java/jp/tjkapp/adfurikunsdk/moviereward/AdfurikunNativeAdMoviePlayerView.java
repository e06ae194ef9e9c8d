/*
 * A FrameLayout that hosts one ad at a time. prepare() clears earlier content and takes the worker
 * from the ad info. If the info has a video or an end card, it builds a GlossomAdView; otherwise
 * it asks the worker to set up its own player. Later playback and size calls go to the
 * GlossomAdView when one exists, else to the worker's view. Playback events from the GlossomAdView
 * become notifications on the ad info, and a skip or replay suppresses further start and finish
 * notifications until destroy() resets the flag.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.glossomadslib.adview.GlossomAdView;
import com.glossomadslib.adview.GlossomAdViewInfo;
import com.glossomadslib.adview.GlossomAdViewListener;

import java.util.Map;

class AdfurikunNativeAdMoviePlayerView extends FrameLayout {

	private Context context;
	private String placementId;
	private AdfurikunMovieNativeAdInfo movieAdInfo;
	private NativeAdWorker worker;
	private AdfurikunViewHolder viewHolder;
	private GlossomAdView adView;
	private GlossomAdViewListener adViewListener;
	/**
	 * Read only inside updateLayoutParams(), so a change takes effect on the next prepare or size
	 * change.
	 */
	protected boolean autoCenter = true;
	/**
	 * Set by onSkip/onReplay and cleared only in destroy(); while set, start and finish are not
	 * reported.
	 */
	private boolean isUserSkipInNext;

	public AdfurikunNativeAdMoviePlayerView(Context context, String placementId, AdfurikunViewHolder viewHolder) {
		super(context);
		this.isUserSkipInNext = false;
		this.context = context;
		this.placementId = placementId;
		this.viewHolder = viewHolder;
		init();
	}

	private void init() {
		// At construction the view usually has no parent yet, so this falls to plain ViewGroup
		// params of the holder's size.
		updateLayoutParams();

		setBackgroundColor(Color.WHITE);
	}

	/***
	 * prepare
	 *
	 * @param adInfo   movie to play
	 *
	 * Load a movie and display on a view.
	 */
	public void prepare(AdfurikunMovieNativeAdInfo adInfo) {
		// destroy() releases any earlier ad view and worker and resets the skip flag before the
		// new ad is installed.
		destroy();

		updateLayoutParams();

		this.movieAdInfo = adInfo;
		this.worker = this.movieAdInfo.getWorker();

		// Background turns black unless the worker's adnetworkKey starts with "8"; in that case it
		// stays as it was, white after init().
		if(worker != null && !worker.adnetworkKey.startsWith("8")) {
			setBackgroundColor(Color.BLACK);
		}

		if(movieAdInfo.hasVideo() || movieAdInfo.hasEndCard()) {
			createAdView();
		} else {
			if (worker != null) {
				worker.setupPlayer(viewHolder.getWidth(), viewHolder.getHeight());
			}
		}
	}

	/***
	 * play
	 *
	 * @param params Additional parameters passed to the worker, may be null
	 *
	 * Play the movie.
	 */
	public void play(Map<String, String> params) {
		passParams(params);
		if(hasAdView()) {
			adView.play();
		} else if (hasWorker()) {
			View v = worker.getNativeAdView();
			// The worker's view is attached on the first play only; later plays reuse it.
			if (v.getParent() == null) {
				addView(v);
			}
			worker.play();
		}
	}

	public void replay() {
		if(hasAdView()) {
			adView.replay();
		} else if (hasWorker()) {
			worker.replayVideo();
		}
	}

	public void pause() {
		if(hasAdView()) {
			adView.pause();
		} else if (hasWorker()) {
			worker.pauseVideo();
		}
	}

	public void pauseByOperation() {
		// Only the GlossomAdView path supports this; with a worker it does nothing.
		if(hasAdView()) {
			adView.pauseByOperation();
		}
	}

	public void resume() {
		if(hasAdView()) {
			adView.resume();
		} else if (hasWorker()) {
			worker.resume();
		}
	}

	public void show() {
		if(hasAdView()) {
			// Showing resumes the ad view, while the worker path only toggles its view's
			// visibility.
			adView.resume();
		} else if (hasWorker()) {
			worker.getNativeAdView().setVisibility(View.VISIBLE);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		if(hasAdView()) {
			adView.pause();
		} else if (hasWorker()) {
			worker.getNativeAdView().setVisibility(View.INVISIBLE);
		}
		setVisibility(View.INVISIBLE);
	}

	/***
	 * changeAdSize
	 * We change the ad size.
	 * 
	 * @param width
	 *            Width (px)
	 * @param height
	 *            Height (px)
	 */
	public void changeAdSize(int width, int height) {
		// Non-positive sizes are ignored entirely, leaving the holder and the views unchanged.
		if (width > 0 && height > 0) {
			viewHolder.setWidth(width);
			viewHolder.setHeight(height);
			updateLayoutParams();
			// The worker hears the new size whenever it exists; the view-level resize then goes to
			// only one of the two paths.
			if (worker != null) {
				worker.updateAdSize(width, height);
			}
			if (hasAdView()) {
				adView.changeAdSize(width, height);
			} else if (hasWorker()) {
				worker.changeAdSize(width, height);
			}
		}
	}

	public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
		if (worker != null) {
			worker.setAdfurikunNativeAdVideoListener(listener);
		}
	}

	protected void notifyError(AdfurikunMovieError adfurikunMovieError) {
		if (movieAdInfo != null) {
			movieAdInfo.notifyPlayFailed(adfurikunMovieError);
		}
	}

	private void createAdView() {
		GlossomAdViewInfo adViewInfo = new GlossomAdViewInfo();
		adViewInfo.setAdType(GlossomAdViewInfo.AdType.NATIVE_AD);
		if (movieAdInfo.hasVideo()) {
			adViewInfo.setVideoUrl(movieAdInfo.getVideoUrl());
			adViewInfo.setSoundCtrl(true);
		} else {
			adViewInfo.setOnlyEndCard(true);
		}
		if (movieAdInfo.hasEndCard()) {
			adViewInfo.setEndCardUrl(movieAdInfo.getEndCardUrl());
		}
		adViewInfo.setAdWidth(viewHolder.getWidth());
		adViewInfo.setAdHeight(viewHolder.getHeight());
		adView = new GlossomAdView(context, adViewInfo);
		adView.setAdViewListener(getAdViewListener());
		addView(adView);
	}

	private GlossomAdViewListener getAdViewListener() {
		if (adViewListener == null) {
			adViewListener = new GlossomAdViewListener() {
				@Override
				public void onPrepared() {}

				@Override
				public void onStart() {
					if (!isUserSkipInNext) {
						if (movieAdInfo != null) {
							movieAdInfo.notifyPlayStart();
						}
					}
				}

				@Override
				public void onPause() {}

				@Override
				public void onResume() {}

				@Override
				public void onSkip() {
					isUserSkipInNext = true;
				}

				@Override
				public void onReplay() {
					isUserSkipInNext = true;
				}

				@Override
				public void onFinish(boolean isUserSkipped) {
					if (!isUserSkipInNext) {
						if (movieAdInfo != null) {
							movieAdInfo.notifyPlayFinish(isUserSkipped);
						}
					}
				}

				@Override
				public void onClose(boolean isUserOperation) {}

				@Override
				public void onFailure(GlossomAdView.Error errorType, String errorMessage) {
					AdfurikunMovieError adfurikunMovieError;
					// Only a network error maps to NO_NETWORK; every other GlossomAdView error is
					// reported as PLAYER_ITEM_PLAY_FAILURE.
					if (GlossomAdView.Error.NETWORK_ERROR == errorType) {
						adfurikunMovieError = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_NETWORK);
					} else {
						adfurikunMovieError = new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE);
					}
					notifyError(adfurikunMovieError);
				}

				@Override
				public void onClicked(GlossomAdView.ClickedType clickedType) {
					// Only clicks on the end card or the movie display are reported.
					if (GlossomAdView.ClickedType.END_CARD == clickedType || GlossomAdView.ClickedType.MOVIE_DISPLAY == clickedType) {
						movieAdInfo.notifyClick();
					}
				}

				@Override
				public void onSoundChange(boolean isMute) {}

				@Override
				public void onChangedPlayTime(int currentTime, int totalTime) {}
			};
		}
		return adViewListener;
	}

	private void passParams(Map<String, String> params) {
		if (worker != null) {
			worker.setPlayParams(params);
		}
	}

	private boolean hasAdView() {
		return adView != null;
	}

	private boolean hasWorker() {
		// A worker counts only when it provides a view, so the playback methods skip workers
		// without one.
		return worker != null && worker.getNativeAdView() != null;
	}

	private void updateLayoutParams() {
		if(viewHolder != null) {
			ViewGroup parent = (ViewGroup)getParent();
			// Layout params must match the parent's type; centring is added only when autoCenter
			// is set.
			if(parent instanceof FrameLayout) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight());
				if (autoCenter) {
					layoutParams.gravity = Gravity.CENTER;
				}
				setLayoutParams(layoutParams);
			} else if(parent instanceof RelativeLayout) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight());
				if (autoCenter) {
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				}
				setLayoutParams(layoutParams);
			} else if (parent instanceof LinearLayout) {
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight());
				if (autoCenter) {
					layoutParams.gravity = Gravity.CENTER;
				}
				setLayoutParams(layoutParams);
			} else {
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight());
				setLayoutParams(layoutParams);
			}
		}
	}

	private void releaseAdView() {
		if (hasAdView()) {
			adView.destroy();
			adView = null;
		}
	}

	/**
	 * Releasing the ad view, children and worker lets prepare() start fresh, and nulling the
	 * listener makes the next createAdView() build a new one.
	 */
	public void destroy() {
		releaseAdView();
		removeAllViews();
		if (worker != null) {
			worker.destroy();
			worker = null;
		}
		movieAdInfo = null;
		adViewListener = null;
		isUserSkipInNext = false;
	}
}
