/*
 * Resets the launcher icon's count badge by broadcasting a count of zero addressed to this app's
 * launch activity; setBadgeCount does the work and resetBadgeCount is its only caller here.
 */
package com.belvilix.easynet.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The number badge on the launcher icon (launchers that take the badge broadcast).
 */
public final class BadgeUtils {

    private BadgeUtils() {
    }

    /** Clears the badge. */
    public static void resetBadgeCount(Context context) {
        setBadgeCount(context, 0);
    }

    /**
     * A null context makes this a no-op rather than an error.
     */
    private static void setBadgeCount(Context context, int count) {
        if (context == null) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        // Without a launch intent or its component there is no icon to address, so nothing is
        // sent.
        if (component == null) {
            return;
        }
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", component.getPackageName());
        badge.putExtra("badge_count_class_name", component.getClassName());
        // A failing broadcast is logged and swallowed, so clearing the badge does not throw to the
        // caller.
        try {
            context.sendBroadcast(badge);
        } catch (Exception e) {
            Logger.e("BadgeUtils", "badge: " + e.getMessage());
        }
    }
}
