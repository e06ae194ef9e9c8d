/*
 * Each method passes its tag and message to the android.util.Log call of its level; the detail
 * methods check the flag on every call rather than once.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.util.Log;

/**
 * SDK logging: the debug family always logs; the detail family only where the app turns it on with
 * the adfurikun_detail_log meta-data flag.
 */
class LogUtil {

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void debug_i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void debug_w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void debug_e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void detail(String tag, String msg) {
        if (isDetailLog()) {
            Log.d(tag, msg);
        }
    }

    static void detail_i(String tag, String msg) {
        if (isDetailLog()) {
            Log.i(tag, msg);
        }
    }

    private static boolean isDetailLog() {
        // False until AdfurikunSdk.init has set the application context, so detail logs before
        // that are dropped.
        Context context = AdfurikunSdk.getInstance().appContext;
        return context != null && AdrurikunBuildConfig.isDetailLog(context);
    }
}
