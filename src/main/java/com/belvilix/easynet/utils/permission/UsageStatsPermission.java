package com.belvilix.easynet.utils.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * The usage-access permission (Settings > Apps with usage access), which TopAppUtils needs to
 * see the app in front.
 */
public final class UsageStatsPermission {

    private UsageStatsPermission() {
    }

    /** True while usage access is not granted (always before Lollipop, which has none). */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean UsagetatsPermissionIsBlocking(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return true;
        }
        int mode;
        try {
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        } catch (Exception e) {
            return true;
        }
        if (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        return mode != AppOpsManager.MODE_ALLOWED;
    }
}
