/*
 * Watches battery-status broadcasts for a WifiRemoteService and reacts each time the device
 * switches between charging and not charging. On each switch it chooses between opening the
 * quick-charge screen, opening a note screen, or posting a time-limited notification. initInstance
 * creates the single instance, which registers one receiver for battery changes and for
 * system-dialog closes; unregister undoes both. The status seen at the previous event is saved in
 * preferences under lastChargeStatus, so the prompt logic runs only on a switch, not on every
 * battery update. isHome reports whether a launcher is in front, using the launcher package list
 * that is rebuilt at each switch.
 */
package com.belvilix.easynet.manager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.BoostChargingNoteActivity;
import com.belvilix.easynet.activity.QuickChargingActivity;
import com.belvilix.easynet.service.WifiRemoteService;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.utils.TopAppUtils;
import com.belvilix.easynet.utils.permission.UsageStatsPermission;

import java.util.ArrayList;
import java.util.List;

public final class BatteryChargeManager {

	/**
	 * Set to true on a CHARGING or FULL status and to false on any other status; read through
	 * isCharging.
	 */
	private boolean charging = false;
	private WifiRemoteService remoteService;
	/**
	 * The single shared instance; unregister clears it, so the next initInstance builds a new one
	 * and registers its receiver again.
	 */
	private static BatteryChargeManager instance = null;
	/**
	 * Package names of the activities that answer the home intent; stays null until the first
	 * charge switch fills it, and isHome returns false while it is null.
	 */
	private List<String> homePackages = null;
	/**
	 * Cached copy of the saved status (0 = last seen not charging, 1 = charging), reloaded from
	 * preferences at the start of every battery event.
	 */
	private int lastChargeStatus = 0;
	
	private BatteryChargeManager(WifiRemoteService wifiRemoteService) {
		this.remoteService = wifiRemoteService;
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the current
		// battery state to the receiver at once, and the first switch check runs without waiting
		// for a change.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.remoteService.registerReceiver(stateReceiver, intentFilter);
	}
	/**
	 * Returns the existing instance if there is one and ignores the service argument; otherwise it
	 * builds one, and the constructor registers the receiver.
	 */
	public static BatteryChargeManager initInstance(WifiRemoteService service) {
		if (instance != null) {
			return instance;
		}else {
			instance = new BatteryChargeManager(service);
			return instance;
		}
	}
	
	/**
	 * Clears the singleton first, then unregisters; any exception is caught and ignored, such as
	 * the IllegalArgumentException Android raises when the receiver is not registered, so a second
	 * call does not throw.
	 */
	public final void unregister() {
		instance = null;
		try {
			this.remoteService.unregisterReceiver(stateReceiver);
		} catch (Exception e) {}
	}
	
	/**
	 * Removes the notification that the receiver posts, since every notify call in this class uses
	 * id 90099; a null context does nothing.
	 */
	public static void cancelQuickChargeNotification(Context context) {
		if (context != null) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(90099);
		}
	}
	
	public final boolean isCharging() {
		return charging;
	}
	
	/**
	 * Finds the foreground package by one of three methods and checks it against homePackages;
	 * returns false when the service or homePackages is null, or when no package is found.
	 */
	public final boolean isHome() {
		boolean ishome = false;
		if (remoteService != null && homePackages !=null) {
			// API 21 and up (SDK_INT > 20) use one of two sources; older versions read the top
			// task directly through getRunningTasks(1).
			if (Build.VERSION.SDK_INT > 20) {
				// When this check returns true, the code uses the running app process list instead
				// of TopAppUtils.
				if (UsageStatsPermission.UsagetatsPermissionIsBlocking(remoteService.getApplicationContext())) {
					ActivityManager manager = (ActivityManager) remoteService.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> pids = manager.getRunningAppProcesses();
					if (pids == null) {
						ishome = false;
					}else {
						// Only the first entry of the process list is compared, using its process
						// name.
						String currentPackageName = pids.get(0).processName;
						ishome = homePackages.contains(currentPackageName);
					}
				}else {
					// A null result from TopAppUtils counts as not home.
					String currentPackageName = TopAppUtils.getTopPackageName(remoteService.getApplicationContext());
					if (currentPackageName != null) {
						ishome = homePackages.contains(currentPackageName);	
					}else {
						ishome = false;
					}
				}
			} else {
				ActivityManager am = (ActivityManager) remoteService.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
				if (list == null) {
					ishome = false;
				}else {
					// Compares the package of the top activity in the single most recent task.
					ishome = homePackages.contains(list.get(0).topActivity.getPackageName());
				}
			}
		}
		return ishome;
	}
	
	/**
	 * Asks the package manager for every activity that resolves an ACTION_MAIN intent in
	 * CATEGORY_HOME with the default category, and collects their package names; a package with
	 * two such activities is listed twice, which does not affect the contains checks in isHome.
	 */
	private List<String> getHomePackages() {
		ArrayList<String> names = new ArrayList<String>();
		PackageManager pm = remoteService.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		for(ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

    /**
     * Handles two actions: battery changes drive the charge-switch prompts, and a system-dialogs
     * close whose reason is homekey sends the app's finish-lock-screen broadcast.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
            	PreferenceStore preferenceStore = new PreferenceStore(context);
            	// Reads the status saved by the previous event; the default is 0, so the first
            	// event with nothing saved counts as coming from not charging.
            	lastChargeStatus = preferenceStore.getInt("lastChargeStatus", 0);
            	boolean shouldShow;
            	boolean shouldShowNote;
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // FULL is handled the same way as CHARGING, so a plugged-in device that reports
                // full stays in the charging state; every other status, including the UNKNOWN
                // default, is handled as not charging.
                switch (status) {
					case BatteryManager.BATTERY_STATUS_FULL:
					case BatteryManager.BATTERY_STATUS_CHARGING:
						charging =  true;
						// Runs the prompt logic only on the switch from not charging to charging;
						// later CHARGING updates find 1 saved and skip it.
						if (lastChargeStatus == 0) {
							shouldShow = preferenceStore.getBoolean("is_quick_charge_on", false);
							// The launcher list is rebuilt here, before isHome, so a launcher
							// installed since the last switch is recognised.
							homePackages = getHomePackages();
							shouldShowNote = !preferenceStore.getBoolean("is_charging_note_shown", false);
							boolean isScreenOff = ScreenLockManager.isScreenOff(remoteService);
							boolean isHome = isHome();
							Logger.d("enlogs", "isHome is " + isHome);
							Logger.d("enlogs", "shouldShow is " + shouldShow + ", shouldShowNote is " + shouldShowNote);
							// Prompts appear only when a launcher is in front or the screen is
							// off, and the service reports its cover open; the quick-charge screen
							// takes priority over the note.
							if ((isHome || isScreenOff) && remoteService.isCoverOpen()) {
								if (shouldShow) {
									try {
										Intent i = new Intent();
					        		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					                    i.setClass(context, QuickChargingActivity.class);
					                    context.startActivity(i);
					                    // Marks the quick-charge screen as shown and broadcasts
					                    // the screen-boost action after starting the activity; if
					                    // any of these steps throws, the exception is printed and
					                    // the remaining steps are skipped.
					                    QuickChargeUtils.setQuickChargeShown(remoteService, true);
										Intent intent_screen_boost = new Intent("com.belvilix.easynet.ACTION_SCREEN_BOOST");
										remoteService.sendBroadcast(intent_screen_boost);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else if (shouldShowNote) {
									// With the screen off the note is posted as a notification;
									// with the screen on, which here means a launcher is in front,
									// the note activity is started instead.
									if (isScreenOff) {
										// The notification is built only when SDK_INT is 11 or
										// higher.
										if (Build.VERSION.SDK_INT >= 11) {
											PreferenceStore preferenceStore2 = new PreferenceStore(context);
											long firstLaunch = preferenceStore2.getLong("first_launch_time", 0);
											// Waits at least 1 * 60 * 1000 = 60000 ms after the
											// saved first_launch_time; if that key is missing it
											// reads 0, so the difference is the full clock value
											// and the check passes.
											if (System.currentTimeMillis() - firstLaunch >= 1 * 60 * 1000) {
												Long currentTimeMillis = System.currentTimeMillis();
									            Long getLastBoostChargingNoteTime = preferenceStore2.getLong("boost_charging_note_time", 0);
									            // Limits the notification to once per 24 * 60 * 60 *
									            // 1000 = 86,400,000 ms, a product that fits in an
									            // int; a saved time of 0 always passes. E.g. last
									            // shown at 1,000,000 and now 50,000,000 gives
									            // 49,000,000, which is too soon, so nothing is
									            // posted.
									            if (currentTimeMillis - getLastBoostChargingNoteTime >= 24 * 60 * 60 * 1000 || getLastBoostChargingNoteTime.longValue() == 0) {
									            	NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
													NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
													builder.setWhen(System.currentTimeMillis());
													builder.setSmallIcon(R.drawable.notification_icon);
													builder.setAutoCancel(true);
													builder.setTicker(context.getResources().getString(R.string.quick_charge_notifacation_title));
													RemoteViews notificationView=null;
													// API 21 and up use the push_tools_bar_white layout,
													// older versions push_tools_bar_back; both layouts
													// must contain tv_push_title, tv_push_content and
													// btn_function.
													if (Build.VERSION.SDK_INT >= 21) {
														notificationView = new RemoteViews(remoteService.getPackageName(),R.layout.push_tools_bar_white);
													} else {
														notificationView = new RemoteViews(remoteService.getPackageName(),R.layout.push_tools_bar_back); 
													}
													notificationView.setTextViewText(R.id.tv_push_title, remoteService.getString(R.string.quick_charge_notifacation_title));
													notificationView.setTextViewText(R.id.tv_push_content, remoteService.getString(R.string.quick_charge_notifacation_desc));
													notificationView.setTextViewText(R.id.btn_function, remoteService.getString(R.string.quick_charge_notifacation_optimize));
													builder.setContent(notificationView);
													Intent intent2 = new Intent(context,QuickChargingActivity.class);
													intent2.putExtra("from", 1);
													// Request code 0 with FLAG_UPDATE_CURRENT means each
													// post reuses one PendingIntent and refreshes its
													// extras; a tap opens QuickChargingActivity with the
													// extra from set to 1.
													PendingIntent contentIntent=PendingIntent.getActivity(remoteService, 0,intent2,PendingIntent.FLAG_UPDATE_CURRENT);
													builder.setContentIntent(contentIntent);
													Notification build = builder.build();
													// The same id is used on every post, so a new post
													// replaces an older one, and
													// cancelQuickChargeNotification removes it.
													manager.notify(90099, build);
													FlurryAgent.logEvent("快充-弹出开启通知");
													// Saves the post time so the 24-hour limit counts
													// from this post.
													preferenceStore2.setLong("boost_charging_note_time", currentTimeMillis);
									            }
											}
										}
									}else {
										PreferenceStore preferenceStore3 = new PreferenceStore(context);
										long firstLaunch = preferenceStore3.getLong("first_launch_time", 0);
										// Applies the same one-minute and 24-hour timing checks as
										// the notification path before starting
										// BoostChargingNoteActivity.
										if (System.currentTimeMillis() - firstLaunch >= 1 * 60 * 1000) {
											Long currentTimeMillis = System.currentTimeMillis();
											Long getLastBoostChargingNoteTime = preferenceStore3.getLong("boost_charging_note_time", 0);
											if (currentTimeMillis - getLastBoostChargingNoteTime >= 24 * 60 * 60 * 1000 || getLastBoostChargingNoteTime.longValue() == 0) {
												try {
													Intent i = new Intent();
													i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													i.setClass(context, BoostChargingNoteActivity.class);
													context.startActivity(i);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							} else if (!shouldShow && shouldShowNote) {
								// Not on the launcher with the cover open: only post the notification
								if (Build.VERSION.SDK_INT >= 11) {
									PreferenceStore preferenceStore2 = new PreferenceStore(context);
									long firstLaunch = preferenceStore2.getLong("first_launch_time", 0);
									if (System.currentTimeMillis() - firstLaunch >= 1 * 60 * 1000) {
										Long currentTimeMillis = System.currentTimeMillis();
										Long getLastBoostChargingNoteTime = preferenceStore2.getLong("boost_charging_note_time", 0);
										// The same timing rules and notification as the screen-off
										// path apply here, and both paths share the 24-hour limit
										// through boost_charging_note_time.
										if (currentTimeMillis - getLastBoostChargingNoteTime >= 24 * 60 * 60 * 1000 || getLastBoostChargingNoteTime.longValue() == 0) {
											NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
											NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
											builder.setWhen(System.currentTimeMillis());
											builder.setSmallIcon(R.drawable.notification_icon);
											builder.setAutoCancel(true);
											builder.setTicker(context.getResources().getString(R.string.quick_charge_notifacation_title));
											RemoteViews notificationView=null;
											if (Build.VERSION.SDK_INT >= 21) {
												notificationView = new RemoteViews(remoteService.getPackageName(),R.layout.push_tools_bar_white);
											} else {
												notificationView = new RemoteViews(remoteService.getPackageName(),R.layout.push_tools_bar_back); 
											}
											notificationView.setTextViewText(R.id.tv_push_title, remoteService.getString(R.string.quick_charge_notifacation_title));
											notificationView.setTextViewText(R.id.tv_push_content, remoteService.getString(R.string.quick_charge_notifacation_desc));
											notificationView.setTextViewText(R.id.btn_function, remoteService.getString(R.string.quick_charge_notifacation_optimize));
											builder.setContent(notificationView);
											Intent intent2 = new Intent(context,QuickChargingActivity.class);
											intent2.putExtra("from", 1);
											PendingIntent contentIntent=PendingIntent.getActivity(remoteService, 0,intent2,PendingIntent.FLAG_UPDATE_CURRENT);
											builder.setContentIntent(contentIntent);
											Notification build = builder.build();
											manager.notify(90099, build);
											FlurryAgent.logEvent("快充-弹出开启通知");
											preferenceStore2.setLong("boost_charging_note_time", currentTimeMillis);
										}
									}
								}
							}
						}
						// Written after the prompt logic on every charging event, so the next
						// CHARGING update sees 1 and skips the prompts.
						preferenceStore.setInt("lastChargeStatus", 1);
						break;
					default:
						// On the switch from charging to not charging (1 saved), the same prompt
						// logic runs as on plug-in, so a prompt can also appear when the device is
						// unplugged.
						if (lastChargeStatus == 1) {
							shouldShow = preferenceStore.getBoolean("is_quick_charge_on", false);
							homePackages = getHomePackages();
							shouldShowNote = !preferenceStore.getBoolean("is_charging_note_shown", false);
							boolean isScreenOff = ScreenLockManager.isScreenOff(remoteService);
							boolean isHome = isHome();
							Logger.d("enlogs", "isHome is " + isHome);
							Logger.d("enlogs", "shouldShow is " + shouldShow + ", shouldShowNote is " + shouldShowNote);
							if ((isHome || isScreenOff) && remoteService.isCoverOpen()) {
								if (shouldShow) {
									try {
										Intent i = new Intent();
					        		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					                    i.setClass(context, QuickChargingActivity.class);
					                    context.startActivity(i);
					                    QuickChargeUtils.setQuickChargeShown(remoteService, true);
										Intent intent_screen_boost = new Intent("com.belvilix.easynet.ACTION_SCREEN_BOOST");
										remoteService.sendBroadcast(intent_screen_boost);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else if (shouldShowNote) {
									if (isScreenOff) {
										if (Build.VERSION.SDK_INT >= 11) {
											PreferenceStore preferenceStore2 = new PreferenceStore(context);
											long firstLaunch = preferenceStore2.getLong("first_launch_time", 0);
											if (System.currentTimeMillis() - firstLaunch >= 1 * 60 * 1000) {
												Long currentTimeMillis = System.currentTimeMillis();
									            Long getLastBoostChargingNoteTime = preferenceStore2.getLong("boost_charging_note_time", 0);
									            if (currentTimeMillis - getLastBoostChargingNoteTime >= 24 * 60 * 60 * 1000 || getLastBoostChargingNoteTime.longValue() == 0) {
									            	NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
													NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
													builder.setWhen(System.currentTimeMillis());
													builder.setSmallIcon(R.drawable.notification_icon);
													builder.setAutoCancel(true);
													builder.setTicker(context.getResources().getString(R.string.quick_charge_notifacation_title));
													RemoteViews notificationView=null;
													if (Build.VERSION.SDK_INT >= 21) {
														notificationView = new RemoteViews(remoteService.getPackageName(),R.layout.push_tools_bar_white);
													} else {
														notificationView = new RemoteViews(remoteService.getPackageName(),R.layout.push_tools_bar_back); 
													}
													notificationView.setTextViewText(R.id.tv_push_title, remoteService.getString(R.string.quick_charge_notifacation_title));
													notificationView.setTextViewText(R.id.tv_push_content, remoteService.getString(R.string.quick_charge_notifacation_desc));
													notificationView.setTextViewText(R.id.btn_function, remoteService.getString(R.string.quick_charge_notifacation_optimize));
													builder.setContent(notificationView);
													Intent intent2 = new Intent(context,QuickChargingActivity.class);
													intent2.putExtra("from", 1);
													PendingIntent contentIntent=PendingIntent.getActivity(remoteService, 0,intent2,PendingIntent.FLAG_UPDATE_CURRENT);
													builder.setContentIntent(contentIntent);
													Notification build = builder.build();
													manager.notify(90099, build);
													FlurryAgent.logEvent("快充-弹出开启通知");
													preferenceStore2.setLong("boost_charging_note_time", currentTimeMillis);
									            }
											}
										}
									}else {
										PreferenceStore preferenceStore3 = new PreferenceStore(context);
										long firstLaunch = preferenceStore3.getLong("first_launch_time", 0);
										if (System.currentTimeMillis() - firstLaunch >= 1 * 60 * 1000) {
											Long currentTimeMillis = System.currentTimeMillis();
											Long getLastBoostChargingNoteTime = preferenceStore3.getLong("boost_charging_note_time", 0);
											if (currentTimeMillis - getLastBoostChargingNoteTime >= 24 * 60 * 60 * 1000 || getLastBoostChargingNoteTime.longValue() == 0) {
												try {
													Intent i = new Intent();
													i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													i.setClass(context, BoostChargingNoteActivity .class);
													context.startActivity(i);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
						// charging and the saved status are cleared only after the prompt logic
						// has run; a later unplugged update finds 0 and skips the prompts.
						charging = false;
						preferenceStore.setInt("lastChargeStatus", 0);
						break;
				}
            }else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            	// Only the reason extra homekey triggers the broadcast; a null or any other reason
            	// is ignored.
            	String reason=intent.getStringExtra("reason");
        		if (reason!=null&& reason.equals("homekey")) {
        			Intent intent_screen_boost = new Intent("com.belvilix.easynet.action_finish_lock_screen");
					remoteService.sendBroadcast(intent_screen_boost);
        		}
    		} 
        }
    };

}
