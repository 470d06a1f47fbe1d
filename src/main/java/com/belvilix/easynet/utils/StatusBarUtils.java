package com.belvilix.easynet.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets the content draw under the status bar (the screens pad their tops by 26dp for it) and
 * sets the colour the status bar shows over it.
 */
public final class StatusBarUtils {
    /** Colour used when the caller names none: a light dim that keeps white icons readable. */
    private static final int DEFAULT_DIM = 0x33000000;

    private StatusBarUtils() {
    }

    public static void translucentStatusBar(Activity activity) {
        translucentStatusBar(activity, false);
    }

    /**
     * @param fullTransparent true: the bar shows the content below it unchanged; false: the
     *                        content is dimmed behind the bar.
     */
    public static void translucentStatusBar(Activity activity, boolean fullTransparent) {
        translucentStatusBar(activity, fullTransparent, DEFAULT_DIM);
    }

    /**
     * @param color the status bar colour when fullTransparent is false.
     */
    public static void translucentStatusBar(Activity activity, boolean fullTransparent, int color) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(fullTransparent ? Color.TRANSPARENT : color);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Keeps the content under the status bar and gives the bar the given colour (e.g. the orange
     * of a failed result).
     */
    public static void setTranslucentStatusBarColor(Activity activity, int color) {
        translucentStatusBar(activity, false, color);
    }
}
