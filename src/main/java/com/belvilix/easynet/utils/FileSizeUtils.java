package com.belvilix.easynet.utils;

import android.content.Context;
import android.net.TrafficStats;

import com.belvilix.easynet.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Byte counts as text ("12.5 MB") in the app's locale, and per-app received bytes.
 */
public final class FileSizeUtils {
    private static final int[] UNITS = {R.string.byteShort, R.string.kilobyteShort,
            R.string.megabyteShort, R.string.gigabyteShort, R.string.terabyteShort};

    private FileSizeUtils() {
    }

    /** Index into UNITS and the value in that unit; from 900 of a unit on, the next unit. */
    private static int unitIndex(long size) {
        double value = Math.abs((double) size);
        int unit = 0;
        while (value >= 900 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit;
    }

    private static String formatValue(Context context, long size, boolean shortText) {
        int unit = unitIndex(size);
        double value = size / Math.pow(1024, unit);
        Locale locale = LocaleUtils.getLocale(context);
        if (unit == 0) {
            return String.format(locale, "%d", size);
        }
        if (shortText || Math.abs(value) >= 100) {
            return String.format(locale, Math.abs(value) >= 100 ? "%.0f" : "%.1f", value);
        }
        return String.format(locale, "%.2f", value);
    }

    /** Number and unit, e.g. "12.50 MB". */
    public static String formatFileSize(Context context, long size) {
        return formatFileSize(context, size, true);
    }

    /** withUnit false gives the number alone (the unit comes from getFileSizeUnit). */
    public static String formatFileSize(Context context, long size, boolean withUnit) {
        String value = formatValue(context, size, false);
        if (!withUnit) {
            return value;
        }
        return context.getString(R.string.fileSizeSuffix, value, getFileSizeUnit(context, size));
    }

    /** Like formatFileSize, but zeroText for a size of 0 or less (no reading yet). */
    public static String formatFileSize(Context context, long size, String zeroText) {
        if (size <= 0) {
            return zeroText;
        }
        return formatFileSize(context, size);
    }

    /** The unit formatFileSize uses for this size ("B", "KB", "MB", ...). */
    public static String getFileSizeUnit(Context context, long size) {
        return context.getString(UNITS[unitIndex(size)]);
    }

    /**
     * {number, unit} apart, e.g. {"1.5", "MB"}; shortText keeps one decimal. Null for a
     * negative size or without a context.
     */
    public static String[] formatFileSizeValueSuffix(Context context, long size, boolean shortText) {
        if (context == null || size < 0) {
            return null;
        }
        return new String[]{formatValue(context, size, shortText), getFileSizeUnit(context, size)};
    }

    /**
     * Bytes the app with this uid received since boot, 0 when unknown. TrafficStats first;
     * where the system no longer reports other apps (Lollipop and later) and lollipopCheck is
     * on, the kernel's per-uid counters are read instead.
     */
    public static long getRxBytesManual(int uid, boolean lollipopCheck) {
        long rx = TrafficStats.getUidRxBytes(uid);
        if (rx > 0) {
            return rx;
        }
        long manual = readLong(new File("/proc/uid_stat/" + uid + "/tcp_rcv"));
        if (manual > 0) {
            return manual;
        }
        if (lollipopCheck) {
            manual = readQtaguidRx(uid);
            if (manual > 0) {
                return manual;
            }
        }
        return 0;
    }

    private static long readLong(File file) {
        if (!file.canRead()) {
            return -1;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            return line == null ? -1 : Long.parseLong(line.trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        } finally {
            closeQuietly(reader);
        }
    }

    /** Sums rx_bytes (column 6) of the uid's rows (uid in column 4) of xt_qtaguid/stats. */
    private static long readQtaguidRx(int uid) {
        File file = new File("/proc/net/xt_qtaguid/stats");
        if (!file.canRead()) {
            return -1;
        }
        BufferedReader reader = null;
        long total = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 5 && String.valueOf(uid).equals(cols[3])) {
                    total += Long.parseLong(cols[5]);
                }
            }
            return total;
        } catch (IOException | NumberFormatException e) {
            return -1;
        } finally {
            closeQuietly(reader);
        }
    }

    private static void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }
}
