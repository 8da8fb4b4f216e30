package com.dalravik.djpengennangistapiisin;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen, as the context's resources describe it.
 */
public class DisplayUtils {
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
