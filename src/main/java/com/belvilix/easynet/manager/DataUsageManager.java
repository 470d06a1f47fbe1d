package com.belvilix.easynet.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.belvilix.easynet.dao.DaoMaster;
import com.belvilix.easynet.dao.TrafficInfoDao;
import com.belvilix.easynet.domain.TrafficInfo;
import com.belvilix.easynet.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The firewall's data: whether it is on, the day the user last reached it, the apps it blocks with
 * their block counts, and each app's data use. Data use comes from the device's per-app counters
 * (TrafficStats): by hour of the day in traffic.db (TrafficInfo rows), and since the screen last
 * went off for the lock screen. The rest lives in the preferences "data_usage_manager".
 */
public final class DataUsageManager {
	/** Local broadcast sent when the firewall is turned on or off; EXTRA_ENABLED tells which. */
	public static final String ACTION_FIREWALL_STATE = "com.belvilix.easynet.ACTION_FIREWALL_STATE";
	public static final String EXTRA_ENABLED = "enabled";
	static final String TRAFFIC_DB = "traffic.db";
	private static final String PREFS = "data_usage_manager";
	private static final String KEY_ENABLED = "nm_vpn_enabled";
	private static final String KEY_ACCESS_DAY = "vpn_access_day";
	private static final String KEY_BLOCKED = "blocked_apps";
	private static final String KEY_BLOCK_COUNT = "block_count_";
	private static final String KEY_SCREEN_OFF_BYTES = "screen_off_bytes_";
	private static final String KEY_SCREEN_OFF_TIME = "screen_off_time";
	private static final String KEY_SAMPLE_BYTES = "sample_bytes_";
	private static final String KEY_SAMPLE_DAY = "sample_day";

	private static DataUsageManager instance;
	private final Context context;
	private final SharedPreferences prefs;

	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			markScreenOff();
		}
	};

	private DataUsageManager(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The first call starts listening for the screen going off; until it first does, the lock
	 * screen's data counts from this call.
	 */
	public static synchronized DataUsageManager getInstance(Context context) {
		// A new application context (a new process, or a new test) starts over.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new DataUsageManager(context);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			if (Build.VERSION.SDK_INT >= 33) {
				instance.context.registerReceiver(instance.screenOffReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				instance.context.registerReceiver(instance.screenOffReceiver, filter);
			}
			if (!instance.prefs.contains(KEY_SCREEN_OFF_TIME)) {
				instance.markScreenOff();
			}
		}
		return instance;
	}

	/** The firewall needs VpnService, which the platform has from Android 4.0. */
	public boolean isSuppertNMVPN() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public boolean isEnableNMVPN() {
		return prefs.getBoolean(KEY_ENABLED, false);
	}

	public void enableNMVPN() {
		setEnabled(true);
	}

	public void disableNMVPN() {
		setEnabled(false);
	}

	private void setEnabled(boolean enabled) {
		prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
		LocalBroadcastManager.getInstance(context)
				.sendBroadcast(new Intent(ACTION_FIREWALL_STATE).putExtra(EXTRA_ENABLED, enabled));
	}

	public boolean isAccessVpnToday() {
		return today().equals(prefs.getString(KEY_ACCESS_DAY, ""));
	}

	public void updateVpnAccessDay() {
		prefs.edit().putString(KEY_ACCESS_DAY, today()).apply();
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	public boolean isAppBlocked(String packageName) {
		return prefs.getStringSet(KEY_BLOCKED, Collections.<String>emptySet()).contains(packageName);
	}

	public void setAppBlocked(String packageName, boolean blocked) {
		Set<String> apps = new HashSet<String>(prefs.getStringSet(KEY_BLOCKED, Collections.<String>emptySet()));
		if (blocked) {
			apps.add(packageName);
		} else {
			apps.remove(packageName);
		}
		prefs.edit().putStringSet(KEY_BLOCKED, apps).apply();
	}

	/**
	 * The blocked apps with how often each was blocked: once for every reading in which a blocked
	 * app used data while the firewall was on.
	 */
	public Map<String, Integer> getBlockAppAndCount() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String packageName : prefs.getStringSet(KEY_BLOCKED, Collections.<String>emptySet())) {
			result.put(packageName, prefs.getInt(KEY_BLOCK_COUNT + packageName, 0));
		}
		return result;
	}

	/** Rows in traffic.db. */
	public long dataCount() {
		SQLiteDatabase db = null;
		try {
			db = new DaoMaster.OpenHelper(context, TRAFFIC_DB, null).getReadableDatabase();
			return new DaoMaster(db).newSession().getTrafficInfoDao().count();
		} catch (Exception e) {
			Logger.e("DataUsageManager", "dataCount: " + e);
			return 0;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/** Gives every installed app a row in traffic.db and takes the first reading. */
	public void initDB() {
		recordHourlyTraffic();
	}

	/**
	 * Data (bytes) each app used since the screen last went off; apps without use are left out.
	 * Each call also records the use since the previous reading in traffic.db.
	 */
	public Map<String, Long> getAppData() {
		Map<String, Long> bytes = recordHourlyTraffic();
		Map<String, Long> result = new HashMap<String, Long>();
		for (Map.Entry<String, Long> entry : bytes.entrySet()) {
			long current = entry.getValue();
			long atScreenOff = prefs.getLong(KEY_SCREEN_OFF_BYTES + entry.getKey(), current);
			// Counters restart at boot; a smaller value counts from zero.
			long used = current >= atScreenOff ? current - atScreenOff : current;
			if (used > 0) {
				result.put(entry.getKey(), used);
			}
		}
		return result;
	}

	void markScreenOff() {
		SharedPreferences.Editor editor = prefs.edit().putLong(KEY_SCREEN_OFF_TIME, System.currentTimeMillis());
		for (Map.Entry<String, Long> entry : readAppBytes().entrySet()) {
			editor.putLong(KEY_SCREEN_OFF_BYTES + entry.getKey(), entry.getValue());
		}
		editor.apply();
	}

	/** Current byte counters of the installed apps (not the system's, not this one), by package. */
	private Map<String, Long> readAppBytes() {
		Map<String, Long> bytes = new HashMap<String, Long>();
		for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
			if (info.uid < Process.FIRST_APPLICATION_UID || info.packageName.equals(context.getPackageName())) {
				continue;
			}
			bytes.put(info.packageName, TrafficRankManager.uidBytes(info.uid));
		}
		return bytes;
	}

	/**
	 * Adds each app's use since the previous reading to the current hour of its traffic.db row
	 * (rows start over on a new day), counts a block for blocked apps that used data while the
	 * firewall is on, and returns the counters read.
	 */
	private synchronized Map<String, Long> recordHourlyTraffic() {
		Map<String, Long> bytes = readAppBytes();
		String day = today();
		boolean newDay = !day.equals(prefs.getString(KEY_SAMPLE_DAY, ""));
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		boolean firewallOn = isEnableNMVPN();
		SharedPreferences.Editor editor = prefs.edit().putString(KEY_SAMPLE_DAY, day);
		SQLiteDatabase db = null;
		try {
			db = new DaoMaster.OpenHelper(context, TRAFFIC_DB, null).getWritableDatabase();
			TrafficInfoDao dao = new DaoMaster(db).newSession().getTrafficInfoDao();
			Map<String, TrafficInfo> rows = TrafficInfo.listAsMap(dao.loadAll());
			List<TrafficInfo> changed = new ArrayList<TrafficInfo>();
			for (Map.Entry<String, Long> entry : bytes.entrySet()) {
				String packageName = entry.getKey();
				long current = entry.getValue();
				long previous = prefs.getLong(KEY_SAMPLE_BYTES + packageName, current);
				// Counters restart at boot; a smaller value counts from zero.
				long delta = current >= previous ? current - previous : current;
				editor.putLong(KEY_SAMPLE_BYTES + packageName, current);
				TrafficInfo info = rows.get(packageName);
				if (info == null) {
					info = new TrafficInfo();
					info.setPkgName(packageName);
				}
				List<Long> hours = TrafficInfo.dataAsList(newDay ? null : info.getHours(), 24);
				hours.set(hour, hours.get(hour) + delta);
				info.setHours(TrafficInfo.listAsData(hours));
				info.setDotNum(newDay ? 1 : info.getDotNum() + 1);
				changed.add(info);
				if (firewallOn && delta > 0 && isAppBlocked(packageName)) {
					editor.putInt(KEY_BLOCK_COUNT + packageName, prefs.getInt(KEY_BLOCK_COUNT + packageName, 0) + 1);
				}
			}
			dao.insertOrReplaceInTx(changed);
		} catch (Exception e) {
			Logger.e("DataUsageManager", "recordHourlyTraffic: " + e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		editor.apply();
		return bytes;
	}
}
