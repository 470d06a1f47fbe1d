package com.belvilix.easynet.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Total CPU use from the "cpu" line of /proc/stat: the share of non-idle time (idle and iowait
 * count as idle) between two readings, in whole percent.
 */
public final class CpuMonitor {
	static String statFile = "/proc/stat";
	private static long lastTotal;
	private static long lastIdle;

	private CpuMonitor() {
	}

	/**
	 * CPU use in percent (0..100). With sample true it takes two readings 500 ms apart and blocks
	 * that long; with false it compares with the reading of the previous call (the first call
	 * covers the time since boot). 0 when /proc/stat cannot be read.
	 */
	public static synchronized int readCpuAverageRatio(boolean sample) {
		long[] first;
		if (sample) {
			first = readStat();
			if (first == null) {
				return 0;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
			first = new long[]{lastTotal, lastIdle};
		}
		long[] second = readStat();
		if (second == null) {
			return 0;
		}
		lastTotal = second[0];
		lastIdle = second[1];
		return ratio(first, second);
	}

	static int ratio(long[] first, long[] second) {
		long total = second[0] - first[0];
		long idle = second[1] - first[1];
		if (total <= 0) {
			return 0;
		}
		long busy = Math.max(0, total - idle);
		return (int) Math.min(100, Math.round(busy * 100.0 / total));
	}

	private static long[] readStat() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(statFile));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("cpu ")) {
					return parseCpuLine(line);
				}
			}
		} catch (IOException e) {
			Logger.e("CpuMonitor", "readStat: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}

	/**
	 * {total, idle} jiffies of a line "cpu user nice system idle iowait irq softirq steal ...";
	 * guest times are already inside user and nice, so only the first eight fields are summed.
	 */
	static long[] parseCpuLine(String line) {
		String[] fields = line.trim().split("\\s+");
		long total = 0;
		for (int i = 1; i < fields.length && i <= 8; i++) {
			total += Long.parseLong(fields[i]);
		}
		long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
		return new long[]{total, idle};
	}
}
