package com.belvilix.easynet.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the notifications the lock screens show (once the user granted notification access):
 * the current notifications of the other apps, less the apps chosen in the notification filter
 * (setting "notification_filter_app"). "com.belvilix.easynet.ACTION_LIST_NOTIFICATION" asks for a
 * fresh list; each new list is announced with "com.belvilix.easynet.ACTION_GET_NOTIFICATION_COMPLETE".
 * While a lock screen's notification page is up ("ACTION_SCREEN_LOCK_SHOW_STATUS"), every posted
 * or removed notification renews the list too.
 */
public class NotificationMonitorService extends NotificationListenerService {
    public static final String ACTION_LIST_NOTIFICATION = "com.belvilix.easynet.ACTION_LIST_NOTIFICATION";
    public static final String ACTION_GET_NOTIFICATION_COMPLETE = "com.belvilix.easynet.ACTION_GET_NOTIFICATION_COMPLETE";
    public static final String ACTION_SCREEN_LOCK_SHOW_STATUS = "com.belvilix.easynet.ACTION_SCREEN_LOCK_SHOW_STATUS";
    public static final String KEY_FILTER_APPS = "notification_filter_app";

    /** The notifications shown, newest first. */
    public static final List<StatusBarNotification> activeNotifications = new ArrayList<StatusBarNotification>();
    /** Their ids, in the same order. */
    public static final List<Integer> activeNotificationIds = new ArrayList<Integer>();

    private boolean screenShowing = false;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_LIST_NOTIFICATION.equals(action)) {
                refreshNotifications();
            } else if (ACTION_SCREEN_LOCK_SHOW_STATUS.equals(action)) {
                screenShowing = intent.getBooleanExtra("isScreenShowing", false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_LIST_NOTIFICATION);
        filter.addAction(ACTION_SCREEN_LOCK_SHOW_STATUS);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        refreshNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (screenShowing) {
            refreshNotifications();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (screenShowing) {
            refreshNotifications();
        }
    }

    /** Reads the current notifications into the lists and announces them. */
    void refreshNotifications() {
        StatusBarNotification[] current;
        try {
            current = getActiveNotifications();
        } catch (Exception e) {
            // not connected (yet), or access was taken away
            Logger.e("NotificationMonitor", "getActiveNotifications: " + e);
            current = null;
        }
        String filtered = new PreferenceStore(this).getString(KEY_FILTER_APPS, "");
        List<StatusBarNotification> list = new ArrayList<StatusBarNotification>();
        if (current != null) {
            for (StatusBarNotification sbn : current) {
                if (sbn == null || getPackageName().equals(sbn.getPackageName())
                        || isFiltered(filtered, sbn.getPackageName())) {
                    continue;
                }
                int at = 0;
                while (at < list.size() && list.get(at).getPostTime() >= sbn.getPostTime()) {
                    at++;
                }
                list.add(at, sbn);
            }
        }
        synchronized (activeNotifications) {
            activeNotifications.clear();
            activeNotificationIds.clear();
            for (StatusBarNotification sbn : list) {
                activeNotifications.add(sbn);
                activeNotificationIds.add(sbn.getId());
            }
        }
        sendBroadcast(new Intent(ACTION_GET_NOTIFICATION_COMPLETE).setPackage(getPackageName()));
    }

    /** The filter setting holds the chosen packages separated by commas. */
    public static boolean isFiltered(String filtered, String packageName) {
        if (filtered == null || packageName == null) {
            return false;
        }
        for (String pkg : filtered.split(",")) {
            if (packageName.equals(pkg.trim())) {
                return true;
            }
        }
        return false;
    }
}
