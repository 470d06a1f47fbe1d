package com.belvilix.easynet.manager;

import android.content.Context;

import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.utils.Logger;

import java.util.Calendar;

/**
 * Today's mobile data saved by the firewall, for the screen-lock page. Each block of a blocked app
 * (DataUsageManager's block counts, which only grow) is taken to save one typical background
 * transfer; the blocks since the last reading are added to today's total, which starts over each
 * day. Kept in the app's settings.
 */
public final class TrafficSaveManager {
	/** What one blocked transfer is taken to save: a typical background sync. */
	static final long BYTES_PER_BLOCK = 64 * 1024L;
	static final String KEY_DAY = "traffic_save_day";
	static final String KEY_TODAY = "traffic_save_today";
	static final String KEY_BLOCK_COUNT = "traffic_save_block_count";

	private TrafficSaveManager() {
	}

	/** Bytes saved today; 0 before the application is up. */
	public static long getTodayTrafficSave() {
		ApplicationEx app = ApplicationEx.getInstance();
		if (app == null) {
			return 0;
		}
		PreferenceStore store = app.getSettingManagerInstance(app);
		return store.getInt(KEY_DAY, -1) == dayStamp() ? store.getLong(KEY_TODAY, 0) : 0;
	}

	/**
	 * Adds the blocks counted since the last call (blockCount is the sum of all block counts) to
	 * today's saving and returns today's saving. The first call only takes the count as its start.
	 * flow, the data let through since the screen went off, is logged.
	 */
	public static long saveTraffic(long flow, int blockCount, Context context) {
		PreferenceStore store = new PreferenceStore(context);
		int today = dayStamp();
		long saved = store.getInt(KEY_DAY, -1) == today ? store.getLong(KEY_TODAY, 0) : 0;
		int lastCount = store.getInt(KEY_BLOCK_COUNT, -1);
		if (lastCount >= 0) {
			// counts that went down were reset; all of them are new
			int newBlocks = blockCount >= lastCount ? blockCount - lastCount : blockCount;
			saved += newBlocks * BYTES_PER_BLOCK;
		}
		store.setInt(KEY_BLOCK_COUNT, blockCount);
		store.setInt(KEY_DAY, today);
		store.setLong(KEY_TODAY, saved);
		Logger.d("TrafficSave", "flow:" + flow + ", blocks:" + blockCount + ", saved today:" + saved);
		return saved;
	}

	/** Year and day of year in one number. */
	private static int dayStamp() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}
}
