/*
 * Each callback names the ad by sid and tag and passes its template view; the three receive
 * callbacks add a Result of Success, Failure or Empty.
 */
package com.amoad;

import android.view.View;

/**
 * The app's callback for native ads: the ad, its icon and its image were received (or not), and
 * the ad was clicked.
 */
public interface AMoAdNativeListener {

    void onReceived(String sid, String tag, View templateView, Result result);

    void onIconReceived(String sid, String tag, View templateView, Result result);

    void onImageReceived(String sid, String tag, View templateView, Result result);

    void onClicked(String sid, String tag, View templateView);

    enum Result {
        Success, Failure, Empty
    }
}
