package com.belvilix.easynet.utils;

/**
 * Estimates of charging and discharging time, from the typical rates of a phone battery.
 */
public final class BatteryTimeUtils {
    /** About 2.5 hours from empty to full on a wall charger. */
    static final long AC_CHARGE_MS_PER_PERCENT = 90 * 1000L;
    /** About 5 hours from empty to full on USB or wireless. */
    static final long USB_CHARGE_MS_PER_PERCENT = 180 * 1000L;
    /** About 16 hours from full to empty in everyday use. */
    static final long DISCHARGE_MS_PER_PERCENT = 576 * 1000L;

    private BatteryTimeUtils() {
    }

    /** Time (ms) to charge one percent; ac true for a wall charger. */
    public static long getChargingTimeForOnePercent(boolean ac) {
        return ac ? AC_CHARGE_MS_PER_PERCENT : USB_CHARGE_MS_PER_PERCENT;
    }

    /** Time (ms) in which one percent is used. */
    public static long getDisChargingTimeForOnePercent() {
        return DISCHARGE_MS_PER_PERCENT;
    }

    /** {hours, minutes} of a time in ms; minutes rounded down, negative times as 0. */
    public static long[] getHMStringByTime(long time) {
        long minutes = Math.max(0, time) / 60000L;
        return new long[]{minutes / 60, minutes % 60};
    }
}
