package com.belvilix.easynet.utils;

import java.util.Calendar;

/**
 * Calendar-day helpers, in the device's time zone.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** True when time falls on today's date. */
    public static boolean isSameToady(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Whole calendar days from the install date to today: 0 on the install day, 1 the next
     * day, and so on; 0 for an install time in the future.
     */
    public static int getDistanceInstallTime(long installTime) {
        // Rounding covers days that are 23 or 25 hours long around daylight-saving changes.
        long days = Math.round((startOfDay(System.currentTimeMillis()) - startOfDay(installTime)) / (24d * 60 * 60 * 1000));
        return (int) Math.max(0, days);
    }

    /** Today's day of the month, 1-based. */
    public static int getCurrentDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
