package com.belvilix.easynet.eventbus.message;

/**
 * Carries WifiManager's wifi state (WIFI_STATE_DISABLING .. WIFI_STATE_UNKNOWN).
 */
public class EventWifiStateChanged {
    public int state;

    public EventWifiStateChanged(int state) {
        this.state = state;
    }

    /**
     * True while Wi-Fi is on or turning on.
     */
    public boolean isEnable() {
        return state == 2 || state == 3;
    }
}
