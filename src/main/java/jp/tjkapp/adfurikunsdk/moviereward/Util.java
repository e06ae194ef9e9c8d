/*
 * Static helpers for the package: reading the app's manifest meta-data, getting the default
 * locale's country, matching a regex where null input never matches, running work on one shared
 * thread pool, and measuring how much of a 16:9 area a native ad fills. None of them keeps state
 * except the pool.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

class Util {
    /**
     * A cached pool hands each execute call to an idle thread or starts a new one, so a task never
     * waits in a queue behind another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The width and height are pixels, as given to AdfurikunMovieNativeAd.
     */
    static AdfurikunViewHolder createViewHolder(Activity activity, int width, int height) {
        return new AdfurikunViewHolder(width, height);
    }

    /**
     * The application's manifest meta-data, or null when it has none or cannot be read.
     */
    static Bundle getBundle(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, which gives the same null
            // as a missing package.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static String getCurrentCountryCode() {
        return Locale.getDefault().getCountry();
    }

    static boolean matchesPattern(String str, String pattern) {
        // The whole string must match, not just part of it, and a null string returns false before
        // any regex is compiled.
        return str != null && Pattern.matches(pattern, str);
    }

    static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * How much of a 16:9 area the given size fills across: 1 for 16:9 or wider, less for a
     * narrower ad.
     */
    static float getNativeAdRatioFromRelative(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        // For example, 1920x1080 gives 17280/17280 = 1, and 300x250 gives 2700/4000 = 0.675. A
        // wider ad would go above 1, so min caps it.
        return Math.min(1f, (width * 9f) / (height * 16f));
    }
}
