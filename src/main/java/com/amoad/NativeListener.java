/*
 * Forwards native ad callbacks to an optional AMoAdNativeListener, doing nothing when none was
 * given. The internal result is converted to the listener's own Result, and the error and ad info
 * arguments are dropped.
 */
package com.amoad;

import android.view.View;

class NativeListener {
	private final AMoAdNativeListener mListener;

	NativeListener(AMoAdNativeListener l) {
		mListener = l;
	}

	void onReceived(String sid, String tag, View templateView,
			Result result, AMoAdError error, AMoAdNativeInfo ad) {
		if (mListener != null) {
			mListener.onReceived(sid, tag, templateView, convert(result));
		}
	}

	void onIconReceived(String sid, String tag, View templateView,
			Result result, AMoAdError error, AMoAdNativeInfo ad) {
		if (mListener != null) {
			mListener.onIconReceived(sid, tag, templateView, convert(result));
		}
	}

	void onImageReceived(String sid, String tag, View templateView,
			Result result, AMoAdError error, AMoAdNativeInfo ad) {
		if (mListener != null) {
			mListener.onImageReceived(sid, tag, templateView, convert(result));
		}
	}

	void onClicked(String sid, String tag, View templateView) {
		if (mListener != null) {
			mListener.onClicked(sid, tag, templateView);
		}
	}

	/**
	 * Success and Empty map by name, and every other value becomes Failure; a null result throws
	 * from the switch.
	 */
	private AMoAdNativeListener.Result convert(Result result) {
		AMoAdNativeListener.Result r;
		switch (result) {
		case Success:
			r = AMoAdNativeListener.Result.Success;
			break;
		case Empty:
			r = AMoAdNativeListener.Result.Empty;
			break;
		default:
			r = AMoAdNativeListener.Result.Failure;
		}
		return r;
	}
}
