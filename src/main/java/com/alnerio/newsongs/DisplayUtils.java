/*
 * Reads display and resource values used to lay out the grid.
 */
package com.alnerio.newsongs;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    /**
     * The display's shorter side in pixels: the width that the default span count fills.
     */
    static int getTargetWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller of width and height gives the same value in portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    static boolean useAdaptiveColumns(Context context)
    {
        // A boolean resource, so its value can differ between resource qualifiers.
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }
}
