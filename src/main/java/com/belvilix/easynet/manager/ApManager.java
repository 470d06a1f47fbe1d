package com.belvilix.easynet.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belvilix.easynet.utils.Logger;

import java.lang.reflect.Method;

/**
 * The portable hotspot. Wi-Fi and the hotspot share the radio, so the hotspot is closed before
 * Wi-Fi is turned on. WifiManager offers the hotspot calls only as hidden methods; where the
 * platform refuses them nothing changes.
 */
public class ApManager {
	private final WifiManager wifiManager;

	public ApManager(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiApEnabled() {
		try {
			Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) method.invoke(wifiManager);
		} catch (Exception e) {
			return false;
		}
	}

	/** Closes the hotspot if it is open; true when it is closed afterwards. */
	public boolean closeWifiAp() {
		if (wifiManager == null || !isWifiApEnabled()) {
			return true;
		}
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(wifiManager, null, false);
		} catch (Exception e) {
			Logger.e("ApManager", "closeWifiAp: " + e);
		}
		return !isWifiApEnabled();
	}
}
