package com.belvilix.easynet.manager;

import android.content.res.Resources;

/**
 * dp to pixel conversion against the display the app runs on.
 */
public final class DimenUtils {

    private DimenUtils() {
    }

    /**
     * Rounds to the nearest pixel; a non-zero dp value never becomes 0 px.
     */
    public static int dp2Px(float dp) {
        float px = dp * Resources.getSystem().getDisplayMetrics().density;
        int rounded = Math.round(px);
        if (rounded == 0 && dp != 0) {
            return dp > 0 ? 1 : -1;
        }
        return rounded;
    }
}
