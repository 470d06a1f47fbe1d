package com.belvilix.easynet.eventbus.message;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Progress of a LAN device scan. state is the pass number while scanning, -1 when the scan
 * finished and -2 when it was cancelled. devices holds every device found so far, keyed by MAC;
 * newDevices only those found since the previous event (null in the closing event).
 */
public class EventScanWifiDeviceUpdate {
    public int state;
    public int gateway;
    public HashMap<String, DeviceInfo> devices;
    public HashMap<String, DeviceInfo> newDevices;
    public String ssid;
    public int maxIndex;
    public int index;
    public int scanType;

    public EventScanWifiDeviceUpdate(int state, int gateway, HashMap<String, DeviceInfo> devices,
                                     HashMap<String, DeviceInfo> newDevices, String ssid,
                                     int maxIndex, int index, int scanType) {
        this.state = state;
        this.gateway = gateway;
        this.devices = devices;
        this.newDevices = newDevices;
        this.ssid = ssid;
        this.maxIndex = maxIndex;
        this.index = index;
        this.scanType = scanType;
    }

    public static class DeviceInfo implements Serializable {
        public String ip;
        public String mac;
        public String name;
        public long time;
    }
}
