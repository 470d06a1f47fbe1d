package com.belvilix.easynet.eventbus.message;

/**
 * Asks the device scanner for a new scan now; type is the scan type (37 skips the Wi-Fi check).
 */
public class EventDeviceRefresh {
    public int type;

    public EventDeviceRefresh(int type) {
        this.type = type;
    }
}
