package com.belvilix.easynet.eventbus.message;

/**
 * Today's mobile data in bytes, for the evening usage report.
 */
public class DataUsageMonitorEvent {
    public long todayTraffic;

    public DataUsageMonitorEvent(long todayTraffic) {
        this.todayTraffic = todayTraffic;
    }
}
