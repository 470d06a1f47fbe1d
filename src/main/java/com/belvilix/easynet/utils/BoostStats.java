package com.belvilix.easynet.utils;

import android.content.Context;

import com.belvilix.easynet.manager.PreferenceStore;

/**
 * Boost counters behind the rating prompt: total cleanups, today's boosts, the last boost
 * time, whether the prompt may still be offered, and the date its waiting period starts.
 */
public final class BoostStats {
    public static final String KEY_CLEAN_TIMES = "boost_clean_times";
    public static final String KEY_TODAY_BOOST_TIMES = "boost_today_times";
    public static final String KEY_LAST_BOOST_TIME = "boost_last_time";
    public static final String KEY_AGREE_SHOW_DIALOG = "rating_agree_show_dialog";
    public static final String KEY_RATING_DATE = "rating_install_date";
    /** The prompt may follow a boost once this long has passed since the rating date. */
    public static final long OVER_DATA_MS = 3L * 24 * 60 * 60 * 1000;

    private BoostStats() {
    }

    public static int getCleanTimes(Context context) {
        return new PreferenceStore(context).getInt(KEY_CLEAN_TIMES, 0);
    }

    public static void setCleanTimes(Context context, int times) {
        new PreferenceStore(context).setInt(KEY_CLEAN_TIMES, times);
    }

    public static int getTodayBoostTimes(Context context) {
        return new PreferenceStore(context).getInt(KEY_TODAY_BOOST_TIMES, 0);
    }

    public static void setTodayBoostTimes(Context context, int times) {
        new PreferenceStore(context).setInt(KEY_TODAY_BOOST_TIMES, times);
    }

    public static long getLastBoostTime(Context context) {
        return new PreferenceStore(context).getLong(KEY_LAST_BOOST_TIME, 0);
    }

    public static void setLastBoostTime(Context context, long time) {
        new PreferenceStore(context).setLong(KEY_LAST_BOOST_TIME, time);
    }

    /** True until the user rated (or declined for good). */
    public static boolean getIsAgreeShowDialog(Context context) {
        return new PreferenceStore(context).getBoolean(KEY_AGREE_SHOW_DIALOG, true);
    }

    public static void setAgreeShowDialog(Context context, boolean agree) {
        new PreferenceStore(context).setBoolean(KEY_AGREE_SHOW_DIALOG, agree);
    }

    /** Starts the waiting period again from now (the prompt was cancelled). */
    public static void setInstallDate(Context context) {
        new PreferenceStore(context).setLong(KEY_RATING_DATE, System.currentTimeMillis());
    }

    /**
     * True when the waiting period is over: more than three days since the rating date, or,
     * before any was set, since the install time.
     */
    public static boolean isOverData(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        long start = store.getLong(KEY_RATING_DATE, store.getLong("inStall_time", System.currentTimeMillis()));
        return System.currentTimeMillis() - start > OVER_DATA_MS;
    }
}
