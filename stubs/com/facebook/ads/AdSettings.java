/*
 * Stand-in for the ad network SDK's com.facebook.ads.AdSettings (not the real SDK): keeps the
 * settings the workers make; test mode is on for a debuggable app.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {

    public enum TestAdType {
        DEFAULT,
        VIDEO_HD_16_9_46S_APP_INSTALL
    }

    static boolean videoAutoplay;
    static boolean videoAutoplayOnMobile;
    static TestAdType testAdType = TestAdType.DEFAULT;
    static final List<String> testDevices = new ArrayList<>();

    public static void setVideoAutoplay(boolean autoplay) {
        videoAutoplay = autoplay;
    }

    public static void setVideoAutoplayOnMobile(boolean autoplay) {
        videoAutoplayOnMobile = autoplay;
    }

    public static boolean isTestMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setTestAdType(TestAdType type) {
        testAdType = type;
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        if (!testDevices.contains(deviceIdHash)) {
            testDevices.add(deviceIdHash);
        }
    }
}
