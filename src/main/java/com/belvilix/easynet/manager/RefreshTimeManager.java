package com.belvilix.easynet.manager;

import android.content.SharedPreferences;

/**
 * When the data plan figures were last refreshed, kept in the plan's preferences. DataPlanFragment
 * loads new figures only when more than five minutes have passed since then.
 */
public final class RefreshTimeManager {
	private static final String KEY_LAST_REFRESH_TIME = "data_plan_last_refresh_time";

	private RefreshTimeManager() {
	}

	/** Forgets the last refresh, so the next refresh loads at once. */
	public static void initRefreshTime(SharedPreferences prefs) {
		prefs.edit().putLong(KEY_LAST_REFRESH_TIME, 0L).apply();
	}

	public static long getLastRefreshTime(SharedPreferences prefs) {
		return prefs.getLong(KEY_LAST_REFRESH_TIME, 0L);
	}

	public static void setCurrentRefreshTime(SharedPreferences prefs) {
		prefs.edit().putLong(KEY_LAST_REFRESH_TIME, System.currentTimeMillis()).apply();
	}
}
