package com.belvilix.easynet.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CPU use is the non-idle share (idle and iowait count as idle) between two /proc/stat readings. */
public class CpuMonitorTest {

    @Test
    public void ratioCountsIowaitAsIdleAndIgnoresGuestTimes() {
        long[] first = CpuMonitor.parseCpuLine("cpu  100 0 100 700 100 0 0 0 50 0");
        long[] second = CpuMonitor.parseCpuLine("cpu  250 0 150 1000 200 0 0 0 90 0");
        assertEquals(1000, first[0]);
        assertEquals(800, first[1]);
        // 600 jiffies passed, 400 of them idle or iowait.
        assertEquals(33, CpuMonitor.ratio(first, second));
    }
}
