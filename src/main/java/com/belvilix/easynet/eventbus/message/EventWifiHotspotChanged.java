package com.belvilix.easynet.eventbus.message;

/**
 * The connected access point changed from oldBssid (null if none was recorded) to newBssid.
 */
public class EventWifiHotspotChanged {
    public String oldBssid;
    public String newBssid;

    public EventWifiHotspotChanged(String oldBssid, String newBssid) {
        this.oldBssid = oldBssid;
        this.newBssid = newBssid;
    }
}
