package com.belvilix.easynet.utils;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

/**
 * The package of the app in front, from the usage statistics (needs usage access).
 */
public final class TopAppUtils {
    /** How far back the usage events are searched. */
    private static final long LOOK_BACK_MS = 60 * 60 * 1000L;

    private TopAppUtils() {
    }

    /** The package that last came to the foreground, or null if unknown. */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static String getTopPackageName(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return null;
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - LOOK_BACK_MS, now);
        if (events == null) {
            return null;
        }
        String top = null;
        long topTime = 0;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= topTime) {
                top = event.getPackageName();
                topTime = event.getTimeStamp();
            }
        }
        return top;
    }
}
