package com.belvilix.easynet.eventbus.message;

/**
 * The whole device's CPU use, in percent, high enough for a notification.
 */
public class EventNotificationCpuInfo {
    public int cpuPercent;

    public EventNotificationCpuInfo(int cpuPercent) {
        this.cpuPercent = cpuPercent;
    }
}
