/*
 * Checks whether the app may draw over other apps and opens a settings screen where the user can
 * allow it. isMiui reads a system property through reflection; isMiuiPopupAllowed picks its check
 * by API level; openAppPremissionActivity tries screens in order through tryStart, stopping at the
 * first that starts.
 */
package com.belvilix.easynet.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Xiaomi's MIUI keeps its own switch for windows drawn over other apps ("display pop-up
 * window"), which the strong boost needs.
 */
public final class MiuiUtils {
    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW. */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    private MiuiUtils() {
    }

    /** True on a MIUI build (it sets ro.miui.ui.version.name). */
    public static boolean isMiui() {
        // A null property, including one from a failed reflective lookup, counts as not MIUI.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    private static String getSystemProperty(String name) {
        try {
            // SystemProperties is reached by reflection; any failure along the way yields null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Throwable t) {
            return null;
        }
    }

    /** True when the app may draw over other apps. */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isMiuiPopupAllowed(Context context) {
        // From Android 6 the platform answers directly, so the app-ops path serves only KitKat to
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        // Below KitKat there is no AppOpsManager, so drawing is taken as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp with an int op code is called by reflection.
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(appOps, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) {
            // When the check itself fails, the answer is allowed rather than denied.
            return true;
        }
    }

    /**
     * Opens MIUI's permission editor for this app; where there is none, the overlay setting
     * (Android 6+) or the app's details page.
     */
    public static void openAppPremissionActivity(Activity activity) {
        Intent miui = new Intent("miui.intent.action.APP_PERM_EDITOR");
        miui.putExtra("extra_pkgname", activity.getPackageName());
        // Each later screen is tried only when the one before had no handler or failed to start.
        if (tryStart(activity, miui)) {
            return;
        }
        Uri pkg = Uri.parse("package:" + activity.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && tryStart(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg))) {
            return;
        }
        // The result is ignored: if even the details page won't open, nothing happens.
        tryStart(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
    }

    private static boolean tryStart(Activity activity, Intent intent) {
        // Without this check, starting an intent no activity handles would throw.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.e("MiuiUtils", "start " + intent.getAction() + ": " + e.getMessage());
            return false;
        }
    }
}
