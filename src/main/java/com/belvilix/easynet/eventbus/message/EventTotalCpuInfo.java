package com.belvilix.easynet.eventbus.message;

/**
 * The whole device's CPU use, in percent.
 */
public class EventTotalCpuInfo {
    public int cpuRatio;

    public EventTotalCpuInfo(int cpuRatio) {
        this.cpuRatio = cpuRatio;
    }
}
