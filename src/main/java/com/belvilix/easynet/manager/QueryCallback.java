package com.belvilix.easynet.manager;

import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;

/**
 * Receives, from ScanExecutor.DeviceQueryTask on its worker thread, each device of a scan whose
 * name has not been looked up yet.
 */
public interface QueryCallback {
    void addQuery(EventScanWifiDeviceUpdate.DeviceInfo deviceInfo, String ssid, String bssid);
}
