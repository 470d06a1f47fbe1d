package com.belvilix.easynet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Number, speed and signal formatting, and small checks the screens share.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** A whole number in the digits of the app's locale (Arabic digits under "ar"). */
    public static String formatNumber(Context context, long number) {
        return NumberFormat.getIntegerInstance(LocaleUtils.getLocale(context)).format(number);
    }

    /**
     * A decimal number in the app's locale: whole values without decimals ("100"), others with
     * one decimal ("12.5").
     */
    public static String formatNumber(Context context, float number) {
        NumberFormat format = NumberFormat.getNumberInstance(LocaleUtils.getLocale(context));
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);
        return format.format(number);
    }

    /**
     * A speed given in bytes per second, e.g. "512B/s", "12.5KB/s", "3.4MB/s". Below 1000 the
     * unit is the three characters "B/s", from 1000 on it is four ("KB/s", "MB/s", "GB/s"):
     * HomeFragment splits number and unit by that length.
     */
    public static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1000) {
            return Math.max(0, bytesPerSecond) + "B/s";
        }
        double value = bytesPerSecond / 1024d;
        String unit = "KB/s";
        if (value >= 1000) {
            value /= 1024d;
            unit = "MB/s";
        }
        if (value >= 1000) {
            value /= 1024d;
            unit = "GB/s";
        }
        return String.format(Locale.US, "%.1f", value) + unit;
    }

    /** Signal strength in percent: -100 dBm or weaker is 0, -50 dBm or stronger is 100. */
    public static int levelPercent(int rssi) {
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -50) {
            return 100;
        }
        return 2 * (rssi + 100);
    }

    /**
     * levelPercent plus the improvement the signal boost stored for this hotspot ("wifiAcceleration":
     * KEY_BSSID and improve, written by the result screens), at most 100.
     */
    public static int levelPercentAndSingleImprove(Context context, int rssi, String bssid) {
        int level = levelPercent(rssi);
        if (context != null && bssid != null) {
            SharedPreferences prefs = context.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
            if (bssid.equals(prefs.getString("KEY_BSSID", ""))) {
                level += prefs.getInt("improve", 0);
            }
        }
        return Math.min(100, level);
    }

    /**
     * What stopping one app adds to the boost percent, from the traffic it used: 1 for little
     * (under 100 KB), 2 for up to 1 MB, 3 above.
     */
    public static int getBoostPercent(long trafficSize) {
        if (trafficSize < 100 * 1024L) {
            return 1;
        }
        if (trafficSize < 1024 * 1024L) {
            return 2;
        }
        return 3;
    }

    /**
     * What cleaning the system cache adds to the boost percent: 0 for none, 1 under 10 MB,
     * 2 under 50 MB, 3 under 100 MB, 5 above.
     */
    public static int computeSpeedimprove(long cacheSize) {
        if (cacheSize <= 0) {
            return 0;
        }
        long mb = 1024 * 1024L;
        if (cacheSize < 10 * mb) {
            return 1;
        }
        if (cacheSize < 50 * mb) {
            return 2;
        }
        if (cacheSize < 100 * mb) {
            return 3;
        }
        return 5;
    }

    /** Today's day of the year (1..366) in the device's time zone. */
    public static int getTodayDayInYearLocal() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /** True when time (ms) falls on today's date. */
    public static boolean thisTimeIsToday(long time) {
        return DateUtils.isSameToady(time);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes; "" if MD5 is unavailable. */
    public static String MD5Encode(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.e("FormatUtils", "MD5Encode: " + e.getMessage());
            return "";
        }
    }
}
