package com.belvilix.easynet.eventbus.message;

import java.util.HashMap;

/**
 * type 1: mobile traffic of apps, 2: background traffic of apps (trafficMap: package name to
 * bytes); 3: connected to the Wi-Fi network ssid.
 */
public class PushEvent {
    public int type;
    public HashMap<String, Long> trafficMap;
    public String ssid;

    public void setType(int type) {
        this.type = type;
    }
}
