package com.belvilix.easynet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The red points on the home screen's boost and process-info buttons. A notification about
 * traffic, connections or CPU turns the boost point on (the CPU one also the process-info point);
 * opening the boost screen, which also serves process info, clears both.
 */
public final class BoostRedPointManager {
	private static final String PREFS = "boost_red_point";
	private static final String KEY_MOD_BOOST = "red_point_mod_boost";
	private static final String KEY_CPU = "red_point_cpu";
	private static BoostRedPointManager instance;
	private final Context context;
	private final SharedPreferences prefs;

	private BoostRedPointManager(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized BoostRedPointManager getInstance(Context context) {
		// A new application context (a new process, or a new test) starts over.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new BoostRedPointManager(context);
		}
		return instance;
	}

	/** Turns the boost point on unless it already shows. */
	public void tryShowRedpointModBoost() {
		if (!isShowModBoost()) {
			prefs.edit().putBoolean(KEY_MOD_BOOST, true).apply();
		}
	}

	/** Clears the boost and CPU points if either shows. */
	public void tryDismissRedpointModBoost() {
		if (isShowModBoost() || getCpuRedPoint()) {
			prefs.edit().putBoolean(KEY_MOD_BOOST, false).putBoolean(KEY_CPU, false).apply();
		}
	}

	public boolean isShowModBoost() {
		return prefs.getBoolean(KEY_MOD_BOOST, false);
	}

	public boolean getCpuRedPoint() {
		return prefs.getBoolean(KEY_CPU, false);
	}

	public void setCpuRedPoint(boolean show) {
		prefs.edit().putBoolean(KEY_CPU, show).apply();
	}
}
