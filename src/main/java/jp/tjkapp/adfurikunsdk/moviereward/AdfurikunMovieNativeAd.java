/*
 * Wraps one native video ad placement for an Activity. The constructor initialises the SDK and
 * builds a view holder of the requested size. It then creates a loader and a player view that
 * share that holder, and registers the object for lifecycle callbacks. load() asks the loader for
 * an ad, and the internal load listener caches the delivered ad info before forwarding it to the
 * app's listener. play() hands that cached info to the player view once and then clears it. The
 * overlay methods wrap the player view in a tagged FrameLayout over the activity content, which
 * move, setGravity and fitWidth later find by that tag; remove() tears all of it down and
 * unregisters.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.glossomadslib.util.GlossomAdsUtils;
import com.glossomadslib.util.HandlerUtils;

import java.util.Map;

public class AdfurikunMovieNativeAd extends AdfurikunLifeCycleObserver {

	private static String logTag = "AdfurikunMovieNativeAd";
	/**
	 * Caller-supplied label returned by getTag(); it defaults to "0" through the shorter
	 * constructors.
	 */
	private String tag = "0";

	private AdfurikunNativeAdMoviePlayerView moviePlayerView;
	private AdfurikunMovieNativeAdBase nativeAdBase;
	private AdfurikunMovieNativeAdInfo adInfo;
	private AdfurikunViewHolder viewHolder;
	private AdfurikunNativeAdLoadListener loadListener;
	/**
	 * Built lazily by getInternalLoadListener() and reused, so the loader always reports to the
	 * same object.
	 */
	private AdfurikunNativeAdLoadListener internalLoadListener;
	private AdfurikunNativeAdVideoListener videoListener;
	/**
	 * Created by overlayOnActivity() around the player view, and cleared by remove() once it is
	 * detached from its parent.
	 */
	private FrameLayout containerView = null;
	private String placementId;

	public AdfurikunMovieNativeAd(Activity activity, String placementId) {
		// Default ad size is 320 x 180 px with tag "0".
		this(activity, placementId, 320, 180);
	}

	public AdfurikunMovieNativeAd(Activity activity, String placementId, int width, int height) {
		this(activity, placementId, width, height, "0");
	}

	public AdfurikunMovieNativeAd(Activity activity, String placementId, int width, int height, String tag) {
		// Returning here leaves the view holder, loader and player view null, so the null checks
		// in later methods skip their work.
		if (activity == null) {
			Log.e(logTag, "activity is null can not init!");
			return;
		}
		// The SDK is initialised before getInstance() is used below to register this object.
		AdfurikunSdk.init(activity);

		this.tag = tag;

		this.placementId = placementId;
		className = "AdfurikunMovieNativeAd";
		this.activity = activity;
		// The same holder object goes to both the loader and the player view, so a size written
		// through it is seen by both.
		viewHolder = Util.createViewHolder(activity, width, height);
		nativeAdBase = new AdfurikunMovieNativeAdBase(placementId, viewHolder);
		moviePlayerView = new AdfurikunNativeAdMoviePlayerView(activity, this.placementId, viewHolder);
		// Registration makes the SDK deliver onResume/onPause to this object; remove() undoes it.
		AdfurikunSdk.getInstance().addLifeCycleObserver(this);
	}

	public String getTag() {
		return tag;
	}

	public void setIsAutoCenterAlign(boolean isAutoCenterAlign) {
		if (moviePlayerView != null) {
			moviePlayerView.autoCenter = isAutoCenterAlign;
		}
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {
		// Resume is posted to the UI thread because it touches the player views.
		HandlerUtils.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				if (nativeAdBase != null) {
					nativeAdBase.resume();
				}
				if (hasPlayerView()) {
					moviePlayerView.resume();
				}
			}
		});
	}

	@Override
	public void onPause() {
		HandlerUtils.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				if (nativeAdBase != null) {
					nativeAdBase.pause();
				}
				if (hasPlayerView()) {
					moviePlayerView.pause();
				}
			}
		});
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {

	}

	/***
	 * load
	 *
	 * Load a movie and information. The result is delivered
	 * to the listener set with setAdfurikunNativeAdLoadListener.
	 */
	synchronized public void load() {
		HandlerUtils.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				if (nativeAdBase != null) {
					nativeAdBase.load();
				}
			}
		});
	}

	/***
	 * isPrepared
	 * You check whether there movies.
	 *
	 * @return [true   ] There is a movie. You can play the movie.
	 * [false]  There is no movie.
	 */
	synchronized public boolean isPrepared() {
		// True only between a load callback that carried ad info and the next play(), since
		// preparePlayer() clears adInfo, or until remove().
		return (adInfo != null);
	}

	/***
	 * play
	 *
	 * Play the movie. You can receive the events such as
	 * "onStart"in the callback you set.
	 */
	synchronized public void play() {
		play(null);
	}

	synchronized public void play(final Map<String, String> params) {
		HandlerUtils.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				if (hasPlayerView()) {
					// preparePlayer() runs first so a newly loaded ad is installed; when no new
					// info is cached, prepare is skipped and the player plays what an earlier
					// prepare left in it.
					preparePlayer();
					moviePlayerView.play(params);
				}
			}
		});
	}

	/***
	 * pauseByOperation
	 *
	 * Pause by the user's operation.
	 */
	synchronized public void pauseByOperation() {
		if (hasPlayerView()) {
			moviePlayerView.pauseByOperation();
		}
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
	synchronized public void changeAdSize(final int width, final int height) {
		HandlerUtils.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				if (viewHolder != null) {
					viewHolder.setWidth(width);
					viewHolder.setHeight(height);
				}
				if (containerView != null) {
					// The cast holds because overlayOnActivity() gives the container
					// RelativeLayout params.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)containerView.getLayoutParams();
					layoutParams.width = width;
					layoutParams.height = height;
					containerView.setLayoutParams(layoutParams);
				}
				if(hasPlayerView()) {
					moviePlayerView.changeAdSize(width, height);
				}
			}
		});
	}

	/***
	 * pause
	 * Pause the movie.
	 *
	 * Be paused automatically when the background.
	 */
	synchronized public void pause() {
		onPause();
	}

	/***
	 * resume
	 * Resume the movie.
	 *
	 * Be resumed automatically when the return from the background.
	 */
	synchronized public void resume() {
		onResume();
	}

	/***
	 * remove
	 * Destroy the movie.
	 */
	synchronized public void remove() {
		HandlerUtils.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				// Teardown runs on the UI thread: the player view is destroyed first, then the
				// container is detached, then the loader is destroyed.
				if (hasPlayerView()) {
					moviePlayerView.destroy();
					moviePlayerView = null;
				}
				if (containerView != null && containerView.getParent() != null) {
					ViewGroup parent = (ViewGroup) containerView.getParent();
					parent.removeView(containerView);
					containerView = null;
				}
				if (nativeAdBase != null) {
					nativeAdBase.destroy();
				}
				AdfurikunSdk.getInstance().removeLifeCycleObserver(AdfurikunMovieNativeAd.this);
				loadListener = null;
				internalLoadListener = null;
				videoListener = null;
				adInfo = null;
				viewHolder = null;
				// With these fields null, later calls become no-ops; for example,
				// overlayOnActivity() returns early because viewHolder is null.
				nativeAdBase = null;
			}
		});
	}

	/***
	 * setAdfurikunNativeAdLoadListener
	 *
	 * @param listener event
	 */
	public void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
		this.loadListener = listener;
		if (nativeAdBase != null) {
			// The loader is given the internal listener rather than the app's, so ad info is
			// cached here before the app hears of it; calling this again replaces only
			// loadListener.
			nativeAdBase.setAdfurikunNativeAdLoadListener(getInternalLoadListener());
		}
	}

	private AdfurikunNativeAdLoadListener getInternalLoadListener() {
		if (this.internalLoadListener == null) {
			this.internalLoadListener = new AdfurikunNativeAdLoadListener() {
				@Override
				public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo adInfo, String placementId) {
					// A finish callback without ad info is only logged, and the app's listener is
					// not called.
					if(adInfo != null){
						AdfurikunMovieNativeAd.this.adInfo = adInfo;
						if (loadListener != null) {
							loadListener.onNativeAdLoadFinish(adInfo, placementId);
						}
					}else{
						Log.d("adfurikun","onNativeAdLoadFinish adInfo is null");
					}
				}

				@Override
				public void onNativeAdLoadError(AdfurikunMovieError adfurikunMovieError, String placementId) {
					if (loadListener != null) {
						loadListener.onNativeAdLoadError(adfurikunMovieError, placementId);
					}
				}
			};
		}
		return this.internalLoadListener;
	}

	/***
	 * setAdfurikunNativeAdVideoListener
	 *
	 * @param videoListener event
	 */
	public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener videoListener) {
		this.videoListener = videoListener;
	}

	private void preparePlayer() {
		if (adInfo != null) {
			// Video listener is attached after prepare() because prepare sets up the worker that
			// receives it.
			moviePlayerView.prepare(adInfo);
			if (videoListener != null) {
				moviePlayerView.setAdfurikunNativeAdVideoListener(videoListener);
			}
		}
		// Cleared even when it was already null, so a second play() without a new load does not
		// re-prepare, which would destroy the current content.
		adInfo = null;
	}

	private boolean hasPlayerView() {
		return moviePlayerView != null;
	}

	protected void attachVideoListener(NativeAdWorker worker) {
		if (videoListener != null && worker != null) {
			worker.setAdfurikunNativeAdVideoListener(videoListener);
		}
	}

	/**
	 * Finds or creates a single full-screen RelativeLayout on the activity's decor view, tagged
	 * with rootTag. Overlays from every instance in that activity share it, and the static
	 * synchronized modifier serialises lookups on the class lock.
	 */
	private synchronized static RelativeLayout getOverlayRoot(Activity context) {
		final String rootTag = "AdfurikunMoiveNativeViewRoot";
		View view = context.getWindow().getDecorView();
		RelativeLayout rlView = view.findViewWithTag(rootTag);
		if (rlView == null) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			rlView = new RelativeLayout(context);
			rlView.setTag(rootTag);
			context.addContentView(rlView, lp);
		}
		return rlView;
	}

	/***
	 * overlayOnActivity
	 *
	 * Displays the movie view over the activity content.
	 */
	synchronized public void overlayOnActivity() {
		overlayOnActivity(0, 0);
	}

	synchronized public void overlayOnActivity(final int leftMargin, final int topMargin) {
		if (activity == null || viewHolder == null) {
			return;
		}
		// Size is read from the holder at call time, before the UI-thread work runs.
		final int width = viewHolder.getWidth();
		final int height = viewHolder.getHeight();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = getNativeAdView();
				if (view != null) {

					// The container is built only once; later calls only replace its layout
					// params, with the given margins and the holder's size.
					if (containerView == null) {
						containerView = new FrameLayout(activity);
						containerView.addView(view);
						containerView.setTag(getViewTag());
					}

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = leftMargin;
					params.topMargin = topMargin;
					params.width = width;
					params.height = height;
					containerView.setLayoutParams(params);

					RelativeLayout rlView = getOverlayRoot(activity);
					// The lookup by placement-based tag keeps the container from being added to
					// the root more than once.
					View tagView = rlView.findViewWithTag(getViewTag());
					if (tagView == null) {
						rlView.addView(containerView);
					}
				}
			}
		});
	}

	synchronized public void move(final int marginLeft, final int marginTop) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout rlView = getOverlayRoot(activity);
				// Does nothing until overlayOnActivity() has added the container to the root.
				FrameLayout layout = rlView.findViewWithTag(getViewTag());
				if (layout != null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
					params.leftMargin = marginLeft;
					params.topMargin = marginTop;
					layout.setLayoutParams(params);
				}
			}
		});
	}

	synchronized public void setGravity(final int x, final int y) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Point size = getTopParentSize(activity);
				setGravity(x, y, size.x, size.y);
			}
		});
	}

	synchronized public void setGravity(final int x, final int y, final float parentWidth, final float parentHeight) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout rlView = getOverlayRoot(activity);
				FrameLayout layout = rlView.findViewWithTag(getViewTag());
				if (layout != null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
					// w and h come back to the current width and height up to truncation. For
					// example, gravity 1 with parent width 1080 and width 320 gives pX = (1080 -
					// 320) / 2 = 380.
					double ratioX = (double)params.width / parentWidth;
					double ratioY = (double)params.height / parentHeight;
					int w = (int)(parentWidth * ratioX);
					int h = (int)(parentHeight * ratioY);
					int pX = (int)calculateOffset(x, parentWidth, w);
					int pY = (int)calculateOffset(y, parentHeight, h);
					// changeAdSize() and move() each post their own UI-thread runnable, so they
					// run after this one finishes.
					changeAdSize(w, h);
					move(pX, pY);
				}
			}
		});
	}

	synchronized public void fitWidth(int y) {
		if (activity != null) {
			Point size = getTopParentSize(activity);
			fitWidth(y, size.y);
		}
	}

	synchronized public void fitWidth(final int y, final float parentHeightSize) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout rlView = getOverlayRoot(activity);
				FrameLayout layout = rlView.findViewWithTag(getViewTag());
				if (layout != null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
					// Keeps the aspect ratio while stretching to the parent width: 320 x 180 in a
					// 1080-wide parent gives ratio 0.5625 and h = (int) 607.5 = 607.
					double ratio = (double) params.height / params.width;
					// Width always comes from the top parent size; parentHeightSize is used only
					// for the vertical offset.
					Point parentSize = getTopParentSize(activity);
					int w = parentSize.x;
					int h = (int) (w * ratio);
					// The view is always placed at left 0.
					int pY = (int) calculateOffset(y, parentHeightSize, h);
					changeAdSize(w, h);
					move(0, pY);
				}
			}
		});
	}

	private Point getTopParentSize(Activity activity) {
		int[] sizeArray = GlossomAdsUtils.getTopParentViewSize(activity);
		return new Point(sizeArray[0], sizeArray[1]);
	}

	private String getViewTag() {
		return "AdfurikunMoiveNativeView_" + placementId;
	}

	// 1 centers the view, 2 aligns it to the far edge, anything else gives 0
	private float calculateOffset(int gravity, float parentSize, float size) {
		float offset = 0;
		switch (gravity) {
			case 1:
				offset = (parentSize - size) / 2;
				break;
			case 2:
				// Far-edge example: parent 1080 with size 320 gives 760.
				offset = parentSize - size;
				break;
			default:
				break;
		}
		return offset;
	}
	/***
	 * getNativeAdView
	 *
	 * @return       [null]  You can not play.
	 *               [View]  You can play.
	 *
	 * Get a movie view.
	 */
	synchronized public View getNativeAdView() {
		// Null after remove(); overlayOnActivity() uses this to decide whether there is anything
		// to show.
		return moviePlayerView;
	}

	/***
	 * releaseNativeAdView
	 *
	 * Destructs a movie view.
	 */
	synchronized public void releaseNativeAdView(){
		// Unlike remove(), this keeps the reference and the lifecycle registration, so a later
		// play() with new ad info can prepare the same view again.
		if (hasPlayerView()) {
			moviePlayerView.destroy();
		}
	}
}
