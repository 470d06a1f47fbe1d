package com.belvilix.easynet.eventbus.message;

/**
 * true while the Wi-Fi tab is scanning for networks.
 */
public class EventWifiScanMode {
    public boolean scanning;

    public EventWifiScanMode(boolean scanning) {
        this.scanning = scanning;
    }
}
