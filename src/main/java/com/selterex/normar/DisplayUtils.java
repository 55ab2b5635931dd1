package com.selterex.normar;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean hasDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics() != null;
    }

    /**
     * The display's density in dots per inch, e.g. 480 on an xxhdpi screen.
     */
    static int getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
