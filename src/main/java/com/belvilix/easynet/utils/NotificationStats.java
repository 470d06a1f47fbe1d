package com.belvilix.easynet.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * Counts the tool bar's notifications for the statistics.
 */
public final class NotificationStats {

    private NotificationStats() {
    }

    /**
     * Logs that the notification named name was shown.
     */
    public static void postShowNotifyCation(Context context, String name) {
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent(name);
        FlurryAgent.onEndSession(context);
    }
}
