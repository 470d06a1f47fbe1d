/*
 * Decides when to bring a full-screen lock page or charging page to the front, driven by screen,
 * cover and call broadcasts that reach the hosting service. A single instance, created through
 * initInstance with the service, registers a broadcast receiver, a call-state listener and an
 * EventBus subscription, and unregister tears all three down and clears the singleton. Screen-on
 * and screen-off broadcasts post delayed runnables on one Handler, and these start
 * QuickChargingActivity or ScreenLockProtectActivity. An EventVpnShowLock event runs
 * showScreenLockPage, a chain of gates over network type, calls, cover state, show intervals,
 * daily limits and data thresholds. Those limits come from preferences written by
 * getScreenSettingFromServer, with fixed defaults when nothing is stored.
 */
package com.belvilix.easynet.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.greenrobot.event.EventBus;
import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.activity.QuickChargingActivity;
import com.belvilix.easynet.activity.ScreenLockProtectActivity;
import com.belvilix.easynet.beans.ShowTimeSlots;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.eventbus.message.EventVpnShowLock;
import com.belvilix.easynet.service.WifiRemoteService;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.QuickChargeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ScreenLockManager {
	
	/**
	 * Starts true, so a device that never sends cover broadcasts is treated as open; the cover
	 * handlers in screenReceiver set it to false when a cover closes.
	 */
	private boolean coverOpen = true;
	/**
	 * Set by the call-state listener: true while ringing or off-hook, false on idle. isCalling is
	 * a separate check based on which app is in the foreground.
	 */
	public boolean inCall = false;
	/**
	 * Mirrors the last SCREEN_ON or SCREEN_OFF broadcast; vpnShowLockRunnable reads this flag
	 * instead of asking PowerManager.
	 */
	private boolean screenOff = false;
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				inCall = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				inCall = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				inCall = true;
				// A ringing call also sends the finish-lock-screen broadcast, so a lock page that
				// is showing closes for the incoming call.
				service.sendBroadcast(new Intent("com.belvilix.easynet.action_finish_lock_screen"));
				break;
			}
		}
	};
	/**
	 * Set by initInstance and reset to null by unregister, so the next initInstance call builds a
	 * fresh instance with new registrations.
	 */
	private static ScreenLockManager sInstance = null;
	private WifiRemoteService service;
	private TelephonyManager telephonyManager;

	private ScreenLockManager(WifiRemoteService service) {
		this.service = service;
		coverOpen = true;
		inCall = false;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		intentFilter.addAction("android.intent.action.SCREEN_OFF");
		intentFilter.addAction("android.intent.action.USER_PRESENT");
		// Besides the screen and unlock actions, the filter takes several vendor flip-cover
		// actions, and screenReceiver turns each one into a coverOpen value.
		intentFilter.addAction("com.samsung.cover.OPEN");
		intentFilter.addAction("com.samsung.ssrm.COVER_OPEN");
		intentFilter.addAction("com.huawei.android.cover.STATE");
		intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
		this.service.registerReceiver(screenReceiver, intentFilter);
		this.telephonyManager = ((TelephonyManager) this.service.getSystemService("phone"));
        // From Android 12 the call state needs the phone permission, which may not be granted.
        try {
            // If this throws, inCall stays false for the life of the instance, and only isCalling
            // still detects calls.
            this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            Logger.e("ScreenLock", "call state: " + e);
        }
        
        // Once registered, EventBus delivers EventVpnShowLock to onEvent below.
        if (!EventBus.getDefault().isRegistered(this))
        	EventBus.getDefault().register(this);
	}

	/**
	 * When an instance already exists, the argument is ignored and the first service stays in use.
	 */
	public static ScreenLockManager initInstance(WifiRemoteService service) {
		if (sInstance == null) {
			sInstance = new ScreenLockManager(service);
		}
		return sInstance;
	}

	/**
	 * 释放资源
	 */
	public final void unregister() {
		// Cleared first, so the next initInstance call creates a new instance.
		ScreenLockManager.sInstance = null;

		try {
			// unregisterReceiver throws when the receiver is not registered, so that exception is
			// swallowed here.
			this.service.unregisterReceiver(screenReceiver);
		} catch (Exception e) {

		}
		this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Drops every pending runnable, so no lock or charging page starts after teardown.
		handler.removeCallbacksAndMessages(null);
		
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

	/**
	 * Treats the device as being in a call when the foreground app can handle ACTION_CALL. It
	 * collects the package names of all activities that resolve that intent. It then checks
	 * whether the name of the first running process (API 21 and above) or the top task's package
	 * (older versions) is among them. A null or empty process or task list gives false.
	 */
	public final boolean isCalling() {
		Intent intent = new Intent("android.intent.action.CALL");
		List<ResolveInfo> resolveInfos = this.service.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		boolean ret = false;
		if (this.service != null && resolveInfos != null) {
			List<String> packageNames = new ArrayList<String>();
			Iterator<ResolveInfo> iterator = resolveInfos.iterator();
			while (iterator.hasNext()) {
				packageNames.add(iterator.next().activityInfo.packageName);
			}
			// getRunningTasks is restricted from API 21, so those versions use the first entry of
			// getRunningAppProcesses instead.
			if (android.os.Build.VERSION.SDK_INT > 20) {
				List<ActivityManager.RunningAppProcessInfo> processInfos = ((ActivityManager) this.service.getSystemService("activity")).getRunningAppProcesses();
				if (processInfos == null || processInfos.size() == 0)
					ret = false;
				else
					ret = packageNames.contains(processInfos.get(0).processName);
			} else {
				List<ActivityManager.RunningTaskInfo> taskInfos = ((ActivityManager) this.service.getSystemService("activity")).getRunningTasks(1);
				if (taskInfos == null || taskInfos.size() == 0)
					ret = false;
				else
					ret = packageNames.contains(taskInfos.get(0).topActivity.getPackageName());
			}
		}
		return ret;
	}
	
	public final boolean isCoverOpen() {
		return coverOpen;
	}
	
	/**
	 * Handles the actions registered in the constructor. Screen changes go to the delayed
	 * runnables or to showQuickChargingPage, and cover changes update coverOpen, closing any lock
	 * page on a closed cover.
	 */
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.intent.action.SCREEN_ON".equals(action)) {
				screenOff = false;

				com.belvilix.easynet.utils.Logger.e("ScreenLock", "ACTION_SCREEN_ON");
				// On screen-on, the lock page is brought back 1.5 s later only if it was showing,
				// the VPN is enabled, and neither inCall nor isCalling reports a call.
				if ((QuickChargeUtils.isScreenLockShowing(service)) && (DataUsageManager.getInstance(service).isEnableNMVPN()) && (!inCall) && (!isCalling())) {
					handler.postDelayed(screenLockOnRunnable, 1500L);
				}
				// The charging page is brought back the same way, 1.5 s later, if the device is
				// charging and that page was showing.
				if ((service.isCharging()) && (!inCall) && (!isCalling()) && (QuickChargeUtils.isQuickChargeShowing(service))) {
					handler.postDelayed(quickChargeOnRunnable, 1500L);
				}
			} else {
				if ("android.intent.action.SCREEN_OFF".equals(action)) {
					com.belvilix.easynet.utils.Logger.e("ScreenLock", "ACTION_SCREEN_OFF");
					screenOff = true;
					// Screen-off tries the charging page at once; the lock page is not started
					// here but through the EventVpnShowLock path.
					showQuickChargingPage();
				} else if (action.equals("com.samsung.cover.OPEN")) {
					// A missing coverOpen extra reads as false, so it counts as closed and also
					// sends the finish broadcast.
					coverOpen = intent.getBooleanExtra("coverOpen", false);
					if (!coverOpen)
						service.sendBroadcast(new Intent("com.belvilix.easynet.action_finish_lock_screen"));
				} else if (action.equals("com.samsung.ssrm.COVER_OPEN")) {
					coverOpen = intent.getBooleanExtra("coverOpen", false);
					if (!coverOpen)
						service.sendBroadcast(new Intent("com.belvilix.easynet.action_finish_lock_screen"));

				} else if (action.equals("com.huawei.android.cover.STATE")) {
					coverOpen = intent.getBooleanExtra("coverOpen", false);
					if (!coverOpen)
						service.sendBroadcast(new Intent("com.belvilix.easynet.action_finish_lock_screen"));

				} else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
					// This action carries an int state instead; 0 means open, and a missing extra
					// also defaults to 0, so it counts as open, unlike the boolean actions above.
					coverOpen = (intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0) == 0);
					if (!coverOpen)
						service.sendBroadcast(new Intent("com.belvilix.easynet.action_finish_lock_screen"));
				}
			}
		}
	};

	/**
	 * Posted 5 s after showQuickChargingPage. It starts the charging page again only if the screen
	 * is still off and the stored present time is at least 3 s old; for example, a time 4500 ms
	 * old passes and one 2000 ms old does not.
	 */
	private Runnable quickChargeOffRunnable = new Runnable() {
		@Override
		public final void run() {
			com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowQuickCharge_OFF");
			if (isScreenOff(service)) {
				if (System.currentTimeMillis() - QuickChargeUtils.getLastQuickChargePresentTime(service) >= 3000L) {
					try {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClass(service, QuickChargingActivity.class);
						service.startActivity(intent);

						com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowQuickCharge_OFF -start QuickChargingActivity");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Posted 1.5 s after screen-on. Unlike the off variant it does not check the screen state, and
	 * it adds FLAG_ACTIVITY_BROUGHT_TO_FRONT.
	 */
	private Runnable quickChargeOnRunnable = new Runnable() {
		@Override
		public final void run() {
		
			com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowQuickCharge_ON");

			if (System.currentTimeMillis() - QuickChargeUtils.getLastQuickChargePresentTime(service) >= 3000L) {
				try {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.setClass(service, QuickChargingActivity.class);
					service.startActivity(intent);

					com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowQuickCharge_ON -start QuickChargingActivity");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Starts the charging page only when charging, with no call detected by either check, with the
	 * quick-charge feature on and with the cover open. It then marks the page shown, sends the
	 * screen-boost broadcast and schedules quickChargeOffRunnable 5 s later as a second attempt.
	 */
	public final void showQuickChargingPage() {
		if (service.isCharging() && !inCall && !isCalling() && QuickChargeUtils.isQuickChargeOn(service) && coverOpen) {
			try {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(service, QuickChargingActivity.class);
				service.startActivity(intent);

				com.belvilix.easynet.utils.Logger.e("ScreenLock", "showQuickChargingPage -start QuickChargingActivity");
				QuickChargeUtils.setQuickChargeShown(service, true);
				service.sendBroadcast(new Intent("com.belvilix.easynet.ACTION_SCREEN_BOOST"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posted even when startActivity threw, so the 5 s re-check still runs.
			handler.postDelayed(quickChargeOffRunnable, 5000L);
		}
	}

	/**
	 * Created on the thread that builds the instance, so all the runnables run on that thread's
	 * looper; unregister clears its queue.
	 */
	private Handler handler = new Handler();

	/**
	 * When the server switch is 1 (the default), asks PowerManager whether the screen is off and
	 * shows the page at once. For any other value it waits 100 ms and relies on the screenOff flag
	 * set by the broadcast. Removing callbacks before posting merges repeated events within that
	 * window into one run.
	 */
	public final void onEvent(EventVpnShowLock event) {
		
		// Each Flurry event opens and closes its own session around the log call.
		FlurryAgent.onStartSession(service.getBaseContext());
		FlurryAgent.logEvent("锁屏(Service) -onEvent");
		FlurryAgent.onEndSession(service.getBaseContext());
		
		if (getSwitchScreenOff(service) == 1) {
			if (isScreenOff(service)) {
				com.belvilix.easynet.utils.Logger.e("ScreenLock", "onEventVpnShowLock  - run showScreenLockPage");
				showScreenLockPage(service);
			}
			else {
				// Passes false, so this block is logged but never counted toward today's failed
				// shows.
				recordBlockedShow("屏幕未在off状态", false);
				com.belvilix.easynet.utils.Logger.e("ScreenLock", "onEventVpnShowLock  - screen is not in off status");
			}
		} else {
			handler.removeCallbacks(vpnShowLockRunnable);
			handler.postDelayed(vpnShowLockRunnable, 100);
		}
	}

	private Runnable vpnShowLockRunnable = new Runnable() {
		@Override
		public final void run() {
			if (screenOff) {
				com.belvilix.easynet.utils.Logger.e("ScreenLock", "onEventVpnShowLock  - run showScreenLockPage");
				showScreenLockPage(service);
			} else {
				// Passes true, so this block counts toward today's failed shows whenever the VPN
				// is disabled.
				recordBlockedShow("屏幕未在off状态", true);
				com.belvilix.easynet.utils.Logger.e("ScreenLock", "onEventVpnShowLock  - screen is not in off status");
			}
		}
	};
	
	/**
	 * Posted 5 s after showScreenLockPage starts the page. It starts the page again only if the
	 * screen is still off and the last presentation is at least 3 s old.
	 */
	private Runnable screenLockOffRunnable = new Runnable() {
		@Override
		public final void run() {
		
			com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowScreenLock_OFF");
			if (isScreenOff(service)) {
				if (System.currentTimeMillis() - QuickChargeUtils.getLastScreenLockPresentTime(service) >= 3000L) {
					try {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.setClass(service, ScreenLockProtectActivity.class);
						service.startActivity(intent);

						com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowScreenLock_OFF -start ScreenLockProtectActivity");
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Posted 1.5 s after screen-on when the lock page was showing; it checks only the 3 s
	 * interval, not the screen state.
	 */
	private Runnable screenLockOnRunnable = new Runnable() {
		@Override
		public final void run() {
		
			com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowScreenLock_ON");
			if (System.currentTimeMillis() - QuickChargeUtils.getLastScreenLockPresentTime(service) >= 3000L) {
				try {
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.setClass(service, ScreenLockProtectActivity.class);
					service.startActivity(intent);

					com.belvilix.easynet.utils.Logger.e("ScreenLock", "runnableShowScreenLock_ON -start ScreenLockProtectActivity");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Runs the gates in a fixed order and stops at the first one that fails, logging its reason.
	 * The order is: mobile network, VPN support, no call, charging page not showing, cover open,
	 * at least 30 s since the last presentation, the extra limits when the VPN is off, and finally
	 * the data threshold.
	 */
	private void showScreenLockPage(Context context) {
		ConnectivityManager activeInfo = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The event object is built here only to classify the active connection as mobile or not.
		EventConnectionTypeChanged event = new EventConnectionTypeChanged(activeInfo.getActiveNetworkInfo());;
		if (!event.isMobile()) {
			com.belvilix.easynet.utils.Logger.e("ScreenLock", "showScreenLockPage - not connect mobileNet, connectType is " + event.connectionType);
			recordBlockedShow("未连接移动网络", true);
		} else if (!DataUsageManager.getInstance(service.getApplicationContext()).isSuppertNMVPN()) {
			com.belvilix.easynet.utils.Logger.e("ScreenLock", "showScreenLockPage - don't SuppertNMVPN");
			recordBlockedShow("不支持VPN防火墙", true);
		} else if (!isCalling() && !inCall) {
			// The charging page wins over the lock page, but the screen-boost broadcast is still
			// sent.
			if (QuickChargeUtils.isQuickChargeShowing(context)) {
				com.belvilix.easynet.utils.Logger.e("ScreenLock", "showScreenLockPage - quickCharging is showing");
				recordBlockedShow("QuickCharge优先展示", true);
				service.sendBroadcast(new Intent("com.belvilix.easynet.ACTION_SCREEN_BOOST"));
			} else if (coverOpen) {
				// For example, a presentation at 10:00:00 blocks the page until 10:00:30.
				if (System.currentTimeMillis() - QuickChargeUtils.getLastScreenLockPresentTime(service) < 30000L) {
					com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(false) --page showAgain less 30s");
					recordBlockedShow("解锁→显示间隔<30s", false);
				} else {
					DataUsageManager dataUsageManager = DataUsageManager.getInstance(service.getApplicationContext());
					boolean enableNMVPN = dataUsageManager.isEnableNMVPN();
					// These limits apply only while the VPN is disabled: no VPN access today, 2 h
					// (7200000 ms) since the last off-state lock page and since the last firewall
					// remind dialog, a daily cap, and the allowed hour slots.
					if (!enableNMVPN) {
						if (dataUsageManager.isAccessVpnToday()) {
							com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(false) --isAccessVpnToday");
							recordBlockedShow("未开启-isAccessVpnToday", false);
							return;
						}
						if (System.currentTimeMillis() - QuickChargeUtils.getLastScreenOffLockPresentTime(context) < 7200000L) {
							com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(false) --page(firewall_off) showAgain less 2h");
							recordBlockedShow("未开启-解锁→显示间隔<2h", false);
							return;
						}
						if (System.currentTimeMillis() - QuickChargeUtils.getLastFirewallRemindDialogTime(service) < 7200000L) {
							com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(false) -- last FirewallRemindDialog show less 2h");
							recordBlockedShow("未开启-防火墙对话框弹出<2h", false);
							return;
						}
						int todayScreenLockShowFrequency = QuickChargeUtils.getTodayScreenLockShowFrequency(context);
						int maxShowTimes = getOffShowTimesDay(context);
						com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(?) --todayShow:" + todayScreenLockShowFrequency + " times, maxShow:" + maxShowTimes + " times");
						// With the default cap of 1, once today's count reaches 1 every later
						// attempt that day is blocked.
						if (todayScreenLockShowFrequency >= maxShowTimes) {
							recordBlockedShow("未开启-超过显示次数", false);
							com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(false) --today show too much");
							return;
						}
						int currentSlot = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						int showFailedFrequency = QuickChargeUtils.getTodayShowFailedFrequency(context);
						// Once today's failed shows reach getCompensateTimes (default 15), the
						// hour-slot check is skipped, so the page can appear outside the
						// configured slots.
						boolean isCompensate = (showFailedFrequency >= getCompensateTimes(context));
						if (!isCompensate && !isBetweenShowSlot(context, currentSlot)) {
							recordBlockedShow("未开启-未在规定时间段", false);
							com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(false) --time is out of ShowTimeDurings");
							return;
						}
					}
					// The threshold applies in both VPN states; enableNMVPN selects which limits
					// reachesThreshold compares against.
					if (!reachesThreshold(dataUsageManager, enableNMVPN)) {
						com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(false) --unreach Threshold");
						recordBlockedShow("未达到显示阀值", true);
					} else {
						com.belvilix.easynet.utils.Logger.d("ScreenLock", "showScreenLockPageImp(true)");
						try {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.setClass(context, ScreenLockProtectActivity.class);
							context.startActivity(intent);
							if (!enableNMVPN) {
								// Only the VPN-disabled path stamps this time, and that stamp
								// feeds the 2 h gate above.
								QuickChargeUtils.setLastScreenOffLockShowTime(context);
							}
							com.belvilix.easynet.utils.Logger.e("ScreenLock", "showScreenLockPageImp -start ScreenLockProtectActivity");
							if (service != null) {
								FlurryAgent.onStartSession(service.getBaseContext());
								FlurryAgent.logEvent("锁屏(Service) -显示成功");
								FlurryAgent.onEndSession(service.getBaseContext());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Scheduled even if startActivity threw; the re-check acts only if the
						// screen is still off.
						handler.postDelayed(screenLockOffRunnable, 5000);
					}
				}
			} else {
				com.belvilix.easynet.utils.Logger.e("ScreenLock", "showScreenLockPage -saverActivity isn't null or cover not Open");
				recordBlockedShow("!CoverOpen", true);
			}
		} else {
			com.belvilix.easynet.utils.Logger.e("ScreenLock", "showScreenLockPage -isCalling");
			recordBlockedShow("isCalling", true);
		}
	}
	
	/**
	 * Reads the limits {data, block count, data when disabled} from getLockSetting. With the VPN
	 * enabled it passes when the summed app data reaches the first limit, or else when the per-app
	 * block counts add up to the second. With the VPN disabled, only data against the third limit
	 * counts. With the defaults, data 200000 and 3 blocks give true when enabled (3 >= 1) and true
	 * when disabled (200000 >= 50000).
	 */
	private boolean reachesThreshold(DataUsageManager dataUsageManager, boolean bTodayEnable) {
		long[] settingResult = ScreenLockManager.getLockSetting(service);
		long VPN_MIN_DATA = settingResult[0];
		long VPN_MIN_BLOCK = settingResult[1];
		long VPN_MIN_DATA_DISABLE = settingResult[2];
		long current_screenoff_data = ((Long) ScreenLockManager.getLastLockDataFlow(dataUsageManager, service)[0]).longValue();
		boolean ret = false;
		if (bTodayEnable) {
			if (current_screenoff_data >= VPN_MIN_DATA) {
				ret = true;
			} else {
				Map<String, Integer> blockAppAndCount = dataUsageManager.getBlockAppAndCount();
				int blockCount = 0;
				if (blockAppAndCount != null) {
					for (String item : blockAppAndCount.keySet()) {
						int result = blockAppAndCount.get(item).intValue();
						blockCount += result;
					}
				}
				
				if (blockCount >= VPN_MIN_BLOCK) {
					ret = true;
				}
			}
		} else {
			if (current_screenoff_data >= VPN_MIN_DATA_DISABLE) {
                ret = true;
            }
		}
		return ret;
	}

	/**
	 * Compares year and day-of-year in the default time zone, so any time on the current calendar
	 * day returns true whatever its hour.
	 */
	public static boolean isToday(long time) {
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTimeInMillis(time);
		return currentYear == calendar.get(Calendar.YEAR) && currentDay == calendar.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Sums every non-null value in the manager's per-app data map and returns {total as Long,
	 * entry count as Integer}; a null map yields {0L, 0}. reachesThreshold unboxes element 0.
	 */
	public static Object[] getLastLockDataFlow(DataUsageManager psUM, Context context) {
		long currentUsage = 0;
		int appCount = 0;
		
		// A null manager is replaced with the singleton for the application context.
		if (psUM == null)
			psUM = DataUsageManager.getInstance(context.getApplicationContext());
		
		Map<String, Long> appData = psUM.getAppData();
		if (appData != null) {
			appCount = appData.size();
			for (Long usage : appData.values())
                if (usage != null)
                	currentUsage += usage.longValue();
		}
		
		return new Object[]{ currentUsage, appCount };
	}
	
	public static boolean isScreenOff(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
		boolean result;
		// isInteractive exists from API 20, hence the split; the result is inverted, so true means
		// not interactive.
		if (android.os.Build.VERSION.SDK_INT > 19) {
			result = pm.isInteractive();
		} else {
			result = pm.isScreenOn();
		}
		return !result;
	}
	
	/**
	 * Posts a signed lock_controller request. The body goes under data, and v is the MD5 of that
	 * string followed by a fixed salt. On status code 0 the reply runs asynchronously and copies
	 * each field of its data object into preferences under the keys the getters below read.
	 * Nothing is stored if the basic params fail, the reply is null, or the code is non-zero. A
	 * missing field throws inside the callback and stops at that field, leaving the fields before
	 * it written.
	 */
	public static void getScreenSettingFromServer(Context context) {
		Logger.d("ScreenLock", "getScreenSettingFromServer");
		Map params = new HashMap();
		JSONObject jsonObject = new JSONObject();
		com.androidquery.AQuery viewQuery = new com.androidquery.AQuery(context);
		try {
			jsonObject.put("action", "lock_controller");

			if (com.belvilix.easynet.utils.ParamUtils.makeBasicParam4Json(context, jsonObject)) {
				params.put("data", jsonObject.toString());
				params.put("v", FormatUtils.MD5Encode(jsonObject.toString() + "YOUR_SIGN_SALT"));
				Logger.d("lock_controller", "ajax = " + ApplicationEx.getApiUrl());
				viewQuery.ajax(ApplicationEx.getApiUrl(), params, JSONObject.class, new com.androidquery.callback.AjaxCallback<JSONObject>() {
					@Override
					public final void callback(String gotUrl, JSONObject json, com.androidquery.callback.AjaxStatus status) {
						Logger.d("lock_controller", "callback json:" + (json != null ? json.toString() : "null"));
						if (json != null) {
							try {
								if (json.getJSONObject("status").getInt("code") == 0) {
									ApplicationEx instance = ApplicationEx.getInstance();
									if (instance != null) {
										PreferenceStore storage = instance.getSettingManagerInstance(context);
										JSONObject js_data = json.getJSONObject("data");

										int flow = js_data.getInt("flow");
										// flow is scaled by 1000 before storing; for example, 500
										// becomes 500000, the same as the default data limit.
										long flow_max = flow * 1000;
										storage.setLong("lock_controller_flow", flow_max);

										int prevent_times = js_data.getInt("prevent_times");
										storage.setInt("lock_controller_prevent_times", prevent_times);

										int flow_none = js_data.getInt("flow_none");
										long flow_none_max = flow_none * 1000;
										storage.setLong("lock_controller_flow_disable", flow_none_max);
										
										int times_day = js_data.getInt("times_day");
										storage.setInt("lock_controller_times_day", times_day);

										String time_show = js_data.getString("time_show");
										storage.setString("lock_controller_times_show", time_show);
										
										int times_compensate = js_data.getInt("times_compensate");
										storage.setInt("lock_controller_times_compensate", times_compensate);
										
										int switch4x = js_data.getInt("switch4x");
										storage.setInt("lock_controller_switchfor4", switch4x);
										
										int delayshow = js_data.getInt("delayshow");
										storage.setInt("lock_controller_delayshow", delayshow);
										
										int switchScreenOff = js_data.getInt("switchscreenoff");
										storage.setInt("lock_controller_swtich_screenoff", switchScreenOff);
										
										int protectkill = js_data.getInt("protectkill");
										storage.setInt("lock_controller_protectkill", protectkill);
										
										// Records today's local day-of-year alongside the new
										// settings.
										storage.setInt("lock_enable_day", FormatUtils.getTodayDayInYearLocal());
										
										int switch_firewall_dialog = js_data.getInt("switch_firewall_dialog");
										storage.setInt("switch_firewall_dialog", switch_firewall_dialog);
										
										int firewall_dialog_times_day = js_data.getInt("firewall_dialog_times_day");
										storage.setInt("firewall_dialog_times_day", firewall_dialog_times_day);
										
										Logger.d("lock_controller", new StringBuilder("parse success").append(", flow:").append(flow_max)
										.append(", prevent_times:").append(prevent_times)
										.append(", flow_none:").append(flow_none_max)
										.append(", times_compensate:").append(times_compensate)
										.append(", switchScreenOff:").append(switchScreenOff)
										.append(", protectkill:").append(protectkill)
										.append(", times_day:").append(times_day)
										.append(", time_show:").append(time_show)
										.append(", switchfor4: ").append(switch4x).toString());
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			} else {
				Logger.d("lock_controller", "error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns {data limit, block count limit, data limit when disabled}. The defaults {500000, 1,
	 * 50000} stay when the application or store is unavailable, and each key falls back to its own
	 * default when missing.
	 */
	public static long[] getLockSetting(Context context) {
		long[] ret = new long[]{ 500000L, 1L, 50000L };
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null) {
				ret[0] = storage.getLong("lock_controller_flow", 500000L);
				ret[1] = storage.getInt("lock_controller_prevent_times", 1);
				ret[2] = storage.getLong("lock_controller_flow_disable", 50000L);
				Logger.d("nmlogs", "getLockSetting VPN_MIN_DATA: " + ret[0] + ", VPN_MIN_BLOCK: " + ret[1] + ", VPN_MIN_DATA_DISABLE: " + ret[2]);
			}
		}
		
		return ret;
	}
	
	/**
	 * Daily cap for the VPN-disabled path; defaults to 1 when nothing is stored.
	 */
	public static int getOffShowTimesDay(Context context) {
		int ret = 1;
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null)
				ret = storage.getInt("lock_controller_times_day", 1);
		}
		
		return ret;
	}
	
	/**
	 * hourOfDay is 0 to 23 as supplied by Calendar.HOUR_OF_DAY. When no slots are stored, null is
	 * handed to ShowTimeSlots.
	 */
	public static boolean isBetweenShowSlot(Context context, int hourOfDay) {
		String currentShowSlots = null;
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null)
				currentShowSlots = storage.getString("lock_controller_times_show", null);
		}
		ShowTimeSlots showTimeSlots = new ShowTimeSlots(currentShowSlots);
		return showTimeSlots.isBetween(hourOfDay);
	}
	
	/**
	 * Returns the stored switchfor4 value written by getScreenSettingFromServer, or 1 when nothing
	 * is stored.
	 */
	public static int getSwitchFor4(Context context) {
		int ret = 1;
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null)
				ret = storage.getInt("lock_controller_switchfor4", 1);
		}
		
		return ret;
	}
	
	/**
	 * Returns the stored delayshow value, or 4 when nothing is stored.
	 */
	public static int geDelayShow(Context context) {
		int ret = 4;
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null)
				ret = storage.getInt("lock_controller_delayshow", 4);
		}
		
		return ret;
	}
	
	/**
	 * Number of failed shows in a day after which showScreenLockPage skips the hour-slot check;
	 * defaults to 15.
	 */
	public static int getCompensateTimes(Context context) {
		int ret = 15;
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null)
				ret = storage.getInt("lock_controller_times_compensate", 15);
		}
		
		return ret;
	}
	
	/**
	 * Returns 1 by default; onEvent queries PowerManager for 1 and uses the delayed screenOff flag
	 * for any other value.
	 */
	public static int getSwitchScreenOff(Context context) {
		int ret = 1;
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null)
				ret = storage.getInt("lock_controller_swtich_screenoff", 1);
		}
		
		return ret;
	}
	
	/**
	 * Returns the stored protectkill value, or 1 when nothing is stored.
	 */
	public static int getProtectKill(Context context) {
		int ret = 1;
		ApplicationEx instance = ApplicationEx.getInstance();
		if (instance != null) {
			PreferenceStore storage = instance.getSettingManagerInstance(context);
			if (storage != null)
				ret = storage.getInt("lock_controller_protectkill", 1);
		}
		
		return ret;
	}
	
	/**
	 * Logs each blocked attempt to Flurry with its reason. When bIsOpenNmVPN is true and the VPN
	 * is currently disabled, it also writes a failed show through QuickChargeUtils, which feeds
	 * the compensation bypass in showScreenLockPage.
	 */
	private void recordBlockedShow(String reason, boolean bIsOpenNmVPN) {
		if (service != null) {
			if (bIsOpenNmVPN && !DataUsageManager.getInstance(service.getApplicationContext()).isEnableNMVPN()) {
				QuickChargeUtils.writeTodayShowFailedFrequency(service);
			}
			FlurryAgent.onStartSession(service.getBaseContext());
			FlurryAgent.logEvent("锁屏(Service) -显示被阻止:" + reason);
			FlurryAgent.onEndSession(service.getBaseContext());
		}
	}
}
