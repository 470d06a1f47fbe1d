package com.belvilix.easynet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.os.Process;

import com.belvilix.easynet.domain.TrafficRankInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Mobile data use by day, from the device's mobile counters (TrafficStats). Each reading adds the
 * bytes since the previous reading to the current day; days are kept in the preferences
 * "traffic_rank" by date. The app ranking counts each app's bytes since the first reading of the
 * day.
 */
public final class TrafficRankManager {
	private static final String PREFS = "traffic_rank";
	private static final String KEY_DAY = "mobile_day_";
	private static final String KEY_LAST_MOBILE = "last_mobile_bytes";
	private static final String KEY_APP_DAY = "app_day";
	private static final String KEY_APP_START = "app_start_";

	private static TrafficRankManager instance;
	private final Context context;
	private final SharedPreferences prefs;

	private TrafficRankManager(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized TrafficRankManager getInstance(Context context) {
		// A new application context (a new process, or a new test) starts over.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new TrafficRankManager(context);
		}
		return instance;
	}

	private static String dayKey(int daysAgo) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
		return KEY_DAY + new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
	}

	/** Adds the mobile bytes since the previous reading to today. */
	private synchronized void update() {
		long rx = TrafficStats.getMobileRxBytes();
		long tx = TrafficStats.getMobileTxBytes();
		long current = Math.max(0, rx) + Math.max(0, tx);
		long last = prefs.getLong(KEY_LAST_MOBILE, -1);
		// The first reading only sets the start; counters restart at boot, so a smaller value
		// counts from zero.
		long delta = last < 0 ? 0 : (current >= last ? current - last : current);
		String today = dayKey(0);
		prefs.edit().putLong(KEY_LAST_MOBILE, current).putLong(today, prefs.getLong(today, 0) + delta).apply();
	}

	/** Mobile bytes used today. */
	public long getTodayValue() {
		update();
		return prefs.getLong(dayKey(0), 0);
	}

	/**
	 * {today, week, month} in bytes: the week sums days 0 to weekDays ago, the month the days
	 * listed in monthDays (0 is today).
	 */
	public Long[] getTodayWeekMonthMobileFlowValue(List<Integer> monthDays, int weekDays) {
		update();
		long today = prefs.getLong(dayKey(0), 0);
		long week = 0;
		for (int i = 0; i <= weekDays; i++) {
			week += prefs.getLong(dayKey(i), 0);
		}
		long month = 0;
		for (Integer day : monthDays) {
			month += prefs.getLong(dayKey(day), 0);
		}
		return new Long[]{today, week, month};
	}

	/**
	 * Every installed app (uid from the first application uid on) with the bytes it used since
	 * the first reading today; apps without use are left out.
	 */
	public ArrayList<TrafficRankInfo> getRankInfoListToday() {
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		boolean newDay = !today.equals(prefs.getString(KEY_APP_DAY, ""));
		SharedPreferences.Editor editor = prefs.edit().putString(KEY_APP_DAY, today);
		ArrayList<TrafficRankInfo> list = new ArrayList<TrafficRankInfo>();
		for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
			if (info.uid < Process.FIRST_APPLICATION_UID) {
				continue;
			}
			long current = uidBytes(info.uid);
			String key = KEY_APP_START + info.packageName;
			long start = newDay || !prefs.contains(key) ? current : prefs.getLong(key, current);
			if (current < start) {
				start = 0;
			}
			editor.putLong(key, start);
			if (current > start) {
				list.add(new TrafficRankInfo(info.uid, info.packageName, current - start));
			}
		}
		editor.apply();
		return list;
	}

	/** Bytes received plus sent by the app with this uid since boot; an unknown count reads 0. */
	static long uidBytes(int uid) {
		return Math.max(0, TrafficStats.getUidRxBytes(uid)) + Math.max(0, TrafficStats.getUidTxBytes(uid));
	}
}
