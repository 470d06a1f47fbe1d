package com.belvilix.easynet.eventbus.message;

/**
 * Wi-Fi is being turned on (opening) or off.
 */
public class EventWifiSwitch {
    public boolean opening;

    public EventWifiSwitch(boolean opening) {
        this.opening = opening;
    }
}
