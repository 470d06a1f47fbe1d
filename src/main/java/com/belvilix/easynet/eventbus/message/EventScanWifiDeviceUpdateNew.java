package com.belvilix.easynet.eventbus.message;

/**
 * Unread device-protection records of a network after a scan: blacklisted devices and new
 * (not yet recognised) devices.
 */
public class EventScanWifiDeviceUpdateNew {
    public int blackDeviceCount;
    public int newDeviceCount;
    public int knownDeviceCount;
    public String ssid;

    public EventScanWifiDeviceUpdateNew(int blackDeviceCount, int newDeviceCount, int knownDeviceCount, String ssid) {
        this.blackDeviceCount = blackDeviceCount;
        this.newDeviceCount = newDeviceCount;
        this.knownDeviceCount = knownDeviceCount;
        this.ssid = ssid;
    }
}
