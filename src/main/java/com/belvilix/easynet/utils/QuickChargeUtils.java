package com.belvilix.easynet.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.belvilix.easynet.manager.PreferenceStore;

import java.util.List;

/**
 * Switches and show records of the lock screens (quick charging, screen-lock protect), the
 * device-protect switch, and app checks the boost uses. Everything is kept in PreferenceStore,
 * one key per value: a setter and its getter always share the key.
 */
public final class QuickChargeUtils {
    /** The quick-charge switch; SplashActivity, SpeedBoostActivity and BatteryChargeManager read it by name. */
    public static final String KEY_QUICK_CHARGE_ON = "is_quick_charge_on";
    public static final String KEY_QUICK_CHARGE_SHOWING = "is_quick_charge_showing";
    public static final String KEY_SCREEN_LOCK_SHOWING = "is_screen_lock_showing";
    public static final String KEY_DEVICE_PROTECT = "device_protect_enabled";
    public static final String KEY_LAST_QUICK_CHARGE_PRESENT = "last_quick_charge_present_time";
    public static final String KEY_LAST_SCREEN_LOCK_PRESENT = "last_screen_lock_present_time";
    public static final String KEY_LAST_SCREEN_OFF_LOCK_PRESENT = "last_screen_off_lock_present_time";
    public static final String KEY_LAST_FIREWALL_REMIND_DIALOG = "last_firewall_remind_dialog_time";
    /** Per-day counters keep the day they count in KEY + "_day". */
    public static final String KEY_SCREEN_LOCK_SHOW_COUNT = "today_screen_lock_show_count";
    public static final String KEY_SHOW_FAILED_COUNT = "today_show_failed_count";
    public static final String KEY_BOOST_COUNT = "today_boost_count";

    private static final String POWER_CLEAN_PKG = "com.lionmobi.powerclean";

    private QuickChargeUtils() {
    }

    // ---- quick charging ----

    public static boolean isQuickChargeOn(Context context) {
        return new PreferenceStore(context).getBoolean(KEY_QUICK_CHARGE_ON, false);
    }

    public static void setQuickChargeOn(Context context, boolean on) {
        new PreferenceStore(context).setBoolean(KEY_QUICK_CHARGE_ON, on);
    }

    /** Set true when the quick-charging page is started, false when it goes away. */
    public static void setQuickChargeShown(Context context, boolean showing) {
        new PreferenceStore(context).setBoolean(KEY_QUICK_CHARGE_SHOWING, showing);
    }

    public static boolean isQuickChargeShowing(Context context) {
        return new PreferenceStore(context).getBoolean(KEY_QUICK_CHARGE_SHOWING, false);
    }

    /** Written by the quick-charging page each time it comes to the front. */
    public static void setLastQuickChargePresentTime(Context context) {
        new PreferenceStore(context).setLong(KEY_LAST_QUICK_CHARGE_PRESENT, System.currentTimeMillis());
    }

    public static long getLastQuickChargePresentTime(Context context) {
        return new PreferenceStore(context).getLong(KEY_LAST_QUICK_CHARGE_PRESENT, 0);
    }

    // ---- screen-lock protect ----

    /** Set true when the screen-lock page is started, false when it goes away. */
    public static void setScreenLockShowing(Context context, boolean showing) {
        new PreferenceStore(context).setBoolean(KEY_SCREEN_LOCK_SHOWING, showing);
    }

    public static boolean isScreenLockShowing(Context context) {
        return new PreferenceStore(context).getBoolean(KEY_SCREEN_LOCK_SHOWING, false);
    }

    /** Written by the screen-lock page each time it comes to the front. */
    public static void setLastScreenLockPresentTime(Context context) {
        new PreferenceStore(context).setLong(KEY_LAST_SCREEN_LOCK_PRESENT, System.currentTimeMillis());
    }

    public static long getLastScreenLockPresentTime(Context context) {
        return new PreferenceStore(context).getLong(KEY_LAST_SCREEN_LOCK_PRESENT, 0);
    }

    /**
     * Records a show of the screen-lock page while the firewall is off: its time (read by
     * getLastScreenOffLockPresentTime) and one more show today (getTodayScreenLockShowFrequency).
     */
    public static void setLastScreenOffLockShowTime(Context context) {
        PreferenceStore store = new PreferenceStore(context);
        store.setLong(KEY_LAST_SCREEN_OFF_LOCK_PRESENT, System.currentTimeMillis());
        incrementToday(store, KEY_SCREEN_LOCK_SHOW_COUNT);
    }

    public static long getLastScreenOffLockPresentTime(Context context) {
        return new PreferenceStore(context).getLong(KEY_LAST_SCREEN_OFF_LOCK_PRESENT, 0);
    }

    public static int getTodayScreenLockShowFrequency(Context context) {
        return getToday(new PreferenceStore(context), KEY_SCREEN_LOCK_SHOW_COUNT);
    }

    /** One more show of the screen-lock page that was blocked today. */
    public static void writeTodayShowFailedFrequency(Context context) {
        incrementToday(new PreferenceStore(context), KEY_SHOW_FAILED_COUNT);
    }

    public static int getTodayShowFailedFrequency(Context context) {
        return getToday(new PreferenceStore(context), KEY_SHOW_FAILED_COUNT);
    }

    /** Written when the firewall reminder dialog is shown. */
    public static void setLastFirewallRemindDialogTime(Context context) {
        new PreferenceStore(context).setLong(KEY_LAST_FIREWALL_REMIND_DIALOG, System.currentTimeMillis());
    }

    public static long getLastFirewallRemindDialogTime(Context context) {
        return new PreferenceStore(context).getLong(KEY_LAST_FIREWALL_REMIND_DIALOG, 0);
    }

    // ---- device protect ----

    public static void setDeviceProtectStatus(Context context, boolean enabled) {
        new PreferenceStore(context).setBoolean(KEY_DEVICE_PROTECT, enabled);
    }

    public static boolean isDeviceProtectEnabled(Context context) {
        return new PreferenceStore(context).getBoolean(KEY_DEVICE_PROTECT, false);
    }

    // ---- boost ----

    /** Counts one finished boost today. */
    public static void countBoostFrequency(Context context) {
        incrementToday(new PreferenceStore(context), KEY_BOOST_COUNT);
    }

    private static int getToday(PreferenceStore store, String key) {
        if (store.getInt(key + "_day", -1) != dayStamp()) {
            return 0;
        }
        return store.getInt(key, 0);
    }

    private static void incrementToday(PreferenceStore store, String key) {
        int count = getToday(store, key) + 1;
        store.setInt(key + "_day", dayStamp());
        store.setInt(key, count);
    }

    /** Year and day of year in one number, so the same day of another year differs. */
    private static int dayStamp() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.YEAR) * 1000 + c.get(java.util.Calendar.DAY_OF_YEAR);
    }

    // ---- apps ----

    /** True for an app the user installed (not part of the system image, nor an update of one). */
    public static boolean isUserApp(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName) || context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSystemApp(PackageInfo packageInfo) {
        return packageInfo != null && packageInfo.applicationInfo != null
                && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** True when the package (or process name) is an installed keyboard. */
    public static boolean isInputMethodApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            List<InputMethodInfo> methods = imm.getInputMethodList();
            if (methods != null) {
                for (InputMethodInfo info : methods) {
                    if (packageName.equals(info.getPackageName()) || packageName.startsWith(info.getPackageName() + ":")) {
                        return true;
                    }
                }
            }
        }
        String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return current != null && current.startsWith(packageName + "/");
    }

    /** True while one of this app's screens is in front of the user. */
    public static boolean isProcessForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String pkg = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName != null && (info.processName.equals(pkg) || info.processName.startsWith(pkg + ":"))
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a promoted app: 1 is Power Clean. When installed and openIfInstalled, it is
     * launched; otherwise its store page opens (the Play Store app when there, else the web).
     */
    public static void switchPreomoteApp(Context context, int app, boolean openIfInstalled) {
        if (context == null || app != 1) {
            return;
        }
        String pkg = POWER_CLEAN_PKG;
        if (openIfInstalled && FormatUtils.isAppInstalled(context, pkg)) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(launch);
                    return;
                } catch (Exception e) {
                    Logger.e("QuickChargeUtils", "launch " + pkg + ": " + e.getMessage());
                }
            }
        }
        String query = "id=" + pkg + "&referrer=channel%3Dnetwork_master%26sub_ch%3Dhome";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (FormatUtils.isAppInstalled(context, "com.android.vending")) {
            market.setPackage("com.android.vending");
        }
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?" + query));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (Exception ignored) {
                Logger.e("QuickChargeUtils", "no store for " + pkg);
            }
        }
    }
}
