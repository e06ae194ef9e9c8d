/*
 * Holds build-wide settings: a server type number, the API base URL, and two flags read once from
 * the Bundle that Util.getBundle returns for a context, then cached in static fields.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.os.Bundle;

class AdrurikunBuildConfig {

    public static int SERVER_TYPE = 4;
    /**
     * Where the settings download, the tracking calls and the events go.
     */
    public static String API_BASE_URL = "https://ad-api.example";
    /**
     * Null means the flag has not been read yet. After the first call the cached value holds for
     * the process, so later contexts are ignored, and a null Bundle caches false.
     */
    private static Boolean debugModeCache = null;
    private static Boolean detailLogCache = null;

    public static boolean isDebugMode(Context context) {
        if (debugModeCache != null) {
            return debugModeCache;
        }

        Bundle b = Util.getBundle(context);
        if (b == null) {
            debugModeCache = false;
        } else {
            debugModeCache = b.getBoolean("adfurikun_test", false);
        }
        return debugModeCache;
    }

    public static boolean isDetailLog(Context context) {
        if (detailLogCache != null) {
            return detailLogCache;
        }

        Bundle b = Util.getBundle(context);
        if (b == null) {
            detailLogCache = false;
        } else {
            detailLogCache = b.getBoolean("adfurikun_detail_log", false);
        }
        return detailLogCache;
    }
}
