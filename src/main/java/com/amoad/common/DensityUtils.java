/*
 * Reads the current display density from the context's resources; dp times it gives pixels.
 */
package com.amoad.common;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * The display density (1.0 at 160 dpi).
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
