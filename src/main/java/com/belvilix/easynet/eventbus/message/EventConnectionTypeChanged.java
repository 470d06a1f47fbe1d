package com.belvilix.easynet.eventbus.message;

import android.net.NetworkInfo;

import com.belvilix.easynet.manager.WifiHelper;

/**
 * The active connection changed. connectionType uses the WifiHelper.getType codes: 4096 is Wi-Fi,
 * 0x2000 with 1, 2 or 4 is a 2G, 3G or 4G mobile connection, 268435457 no connection and
 * 268435458 airplane mode. operatorName is the mobile operator's name, or null.
 */
public class EventConnectionTypeChanged {
    public int connectionType;
    public String operatorName;

    public EventConnectionTypeChanged(NetworkInfo networkInfo) {
        connectionType = WifiHelper.getType(networkInfo);
    }

    public boolean isWifi() {
        return connectionType == WifiHelper.TYPE_WIFI;
    }

    public boolean isMobile() {
        return (connectionType & 0x2000) != 0;
    }
}
