package com.belvilix.easynet.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belvilix.easynet.utils.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Wi-Fi operations on WifiManager (scan, connect, forget, state broadcasts) and the security
 * checks of the connected network (encryption, DNS, ARP, HTTPS hook).
 */
public class WifiHelper {

	/** Network types returned by getType. */
	public static final int TYPE_WIFI = 4096;
	public static final int TYPE_MOBILE_2G = 0x2001;
	public static final int TYPE_MOBILE_3G = 0x2002;
	public static final int TYPE_MOBILE_4G = 0x2004;
	public static final int TYPE_NONE = 268435457;
	public static final int TYPE_AIRPLANE = 268435458;

	/**
	 * Settings (system properties, like the back end's in ApplicationEx) naming what the security
	 * checks contact, so that runs and tests point them at this machine:
	 * easynet.check.dns.host is resolved, and its addresses compared with
	 * easynet.check.dns.expected (comma separated) when that is set; without it an answer in a
	 * private, loopback or link-local range counts as hijacked. easynet.check.https.url is opened
	 * to see whether its certificate is trusted and matches the host.
	 */
	public static final String PROPERTY_DNS_HOST = "easynet.check.dns.host";
	public static final String PROPERTY_DNS_EXPECTED = "easynet.check.dns.expected";
	public static final String PROPERTY_HTTPS_URL = "easynet.check.https.url";
	static final String DEFAULT_DNS_HOST = "www.google.com";
	static final String DEFAULT_HTTPS_URL = "https://www.google.com/";
	static String arpTable = System.getProperty("easynet.arp.path", "/proc/net/arp");

	public interface WifiStateListener {
		void onObtainAddress();

		void onConnected(NetworkInfo info);

		void onDisconnected();

		void onConnecting();

		void onPasswordError();

		void onEnabling();

		void onEnabled();

		void onDisabling();

		void onDisabled();

		void onUnknown();

		void onScanResultAvailable();

		void onScanning();
	}

	private final Context context;
	private final WifiManager wifiManager;
	private WifiStateListener listener;

	public WifiHelper(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public void setWifiStateListener(WifiStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Turns a Wi-Fi broadcast into the matching listener call. Does nothing without a listener.
	 */
	public void handleEvent(Intent intent) {
		if (intent == null || listener == null) {
			return;
		}
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
				case WifiManager.WIFI_STATE_ENABLING:
					listener.onEnabling();
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					listener.onEnabled();
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					listener.onDisabling();
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					listener.onDisabled();
					break;
				default:
					listener.onUnknown();
					break;
			}
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			listener.onScanResultAvailable();
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info == null) {
				return;
			}
			switch (info.getDetailedState()) {
				case CONNECTED:
					listener.onConnected(info);
					break;
				case DISCONNECTED:
					listener.onDisconnected();
					break;
				case CONNECTING:
				case AUTHENTICATING:
					listener.onConnecting();
					break;
				case OBTAINING_IPADDR:
					listener.onObtainAddress();
					break;
				case SCANNING:
					listener.onScanning();
					break;
				default:
					break;
			}
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
				listener.onPasswordError();
			}
		}
	}

	public int getWifiState() {
		return wifiManager == null ? WifiManager.WIFI_STATE_UNKNOWN : wifiManager.getWifiState();
	}

	public void openWifi() {
		if (wifiManager != null && !wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void startScan() {
		if (wifiManager != null) {
			wifiManager.startScan();
		}
	}

	/**
	 * The latest scan results, every access point as the system reports it (never null). Callers
	 * that show one row per network keep the strongest entry per SSID themselves.
	 */
	public List<ScanResult> getWifiList() {
		List<ScanResult> results = null;
		try {
			results = wifiManager == null ? null : wifiManager.getScanResults();
		} catch (SecurityException e) {
			Logger.e("WifiHelper", "getScanResults: " + e);
		}
		return results == null ? new ArrayList<ScanResult>() : results;
	}

	/** Saved network configurations (never null). */
	public List<WifiConfiguration> getConfiguration() {
		List<WifiConfiguration> configs = null;
		try {
			configs = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
		} catch (SecurityException e) {
			Logger.e("WifiHelper", "getConfiguredNetworks: " + e);
		}
		return configs == null ? new ArrayList<WifiConfiguration>() : configs;
	}

	public WifiInfo getConnectionInfo() {
		return wifiManager.getConnectionInfo();
	}

	/**
	 * A new configuration for the network. encryptionMode follows WifiBean: 1 open, 2 WEP, 3 WPA.
	 */
	public WifiConfiguration createWifiInfo(String ssid, String password, int encryptionMode) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = convertToQuotedString(ssid);
		switch (encryptionMode) {
			case 2:
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				if (password != null && isHexWepKey(password)) {
					config.wepKeys[0] = password;
				} else {
					config.wepKeys[0] = "\"" + password + "\"";
				}
				config.wepTxKeyIndex = 0;
				break;
			case 3:
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				config.preSharedKey = "\"" + password + "\"";
				break;
			default:
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;
		}
		return config;
	}

	private static boolean isHexWepKey(String key) {
		int length = key.length();
		return (length == 10 || length == 26 || length == 58) && key.matches("[0-9A-Fa-f]*");
	}

	/** Adds the configuration when it has no id yet, then connects to it. */
	public boolean connectNetwork(WifiConfiguration configuration) {
		if (wifiManager == null || configuration == null) {
			return false;
		}
		int networkId = configuration.networkId;
		if (networkId == -1) {
			networkId = wifiManager.addNetwork(configuration);
			configuration.networkId = networkId;
		}
		if (networkId == -1) {
			return false;
		}
		boolean enabled = wifiManager.enableNetwork(networkId, true);
		wifiManager.reconnect();
		return enabled;
	}

	/** Removes the saved configurations of the same SSID first, then connects. */
	public boolean connectNetworkAndDeleteOldConfi(WifiConfiguration configuration) {
		if (configuration == null) {
			return false;
		}
		for (WifiConfiguration old : getConfiguration()) {
			if (old.networkId != configuration.networkId && isSameSSID(old.SSID, configuration.SSID)) {
				wifiManager.removeNetwork(old.networkId);
			}
		}
		wifiManager.saveConfiguration();
		return connectNetwork(configuration);
	}

	public void disConnectionWifi(WifiConfiguration configuration) {
		if (wifiManager == null) {
			return;
		}
		if (configuration != null && configuration.networkId != -1) {
			wifiManager.disableNetwork(configuration.networkId);
		}
		wifiManager.disconnect();
	}

	/** Forgets every saved configuration whose SSID is exactly the given string. */
	public boolean deleteNetWork(String ssid) {
		if (wifiManager == null || ssid == null) {
			return false;
		}
		boolean removed = false;
		for (WifiConfiguration config : getConfiguration()) {
			if (ssid.equals(config.SSID)) {
				removed |= wifiManager.removeNetwork(config.networkId);
			}
		}
		if (removed) {
			wifiManager.saveConfiguration();
		}
		return removed;
	}

	public boolean deleteNetWork(WifiConfiguration configuration) {
		if (wifiManager == null || configuration == null) {
			return false;
		}
		boolean removed = wifiManager.removeNetwork(configuration.networkId);
		if (removed) {
			wifiManager.saveConfiguration();
		}
		return removed;
	}

	/**
	 * Encryption of the connected network: -1 when no Wi-Fi is connected, 1 open, 2 WEP, 3 WPA or
	 * stronger, 0 connected but not found in the scan list or the saved configurations.
	 */
	public int getEncryptionType() {
		WifiInfo info = getConnectionInfo();
		if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED || isInvalidSSID(info)) {
			return -1;
		}
		ScanResult match = null;
		for (ScanResult result : getWifiList()) {
			if (result.BSSID != null && result.BSSID.equalsIgnoreCase(info.getBSSID())) {
				match = result;
				break;
			}
			if (match == null && isSameSSID(result.SSID, info.getSSID())) {
				match = result;
			}
		}
		if (match != null) {
			String capabilities = match.capabilities == null ? "" : match.capabilities;
			if (capabilities.contains("WPA") || capabilities.contains("RSN") || capabilities.contains("SAE")
					|| capabilities.contains("EAP")) {
				return 3;
			}
			return capabilities.contains("WEP") ? 2 : 1;
		}
		for (WifiConfiguration config : getConfiguration()) {
			if (config.networkId == info.getNetworkId() || isSameSSID(config.SSID, info.getSSID())) {
				if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
						|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
						|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
					return 3;
				}
				return config.wepKeys[0] != null ? 2 : 1;
			}
		}
		return 0;
	}

	/**
	 * True when the DNS answer looks right. The check host is resolved by the system resolver;
	 * with expected addresses set, one of them must be in the answer; without, no answer may lie
	 * in a private, loopback or link-local range. A host that does not resolve gives no evidence
	 * and counts as right.
	 */
	public boolean checkDns() {
		String host = System.getProperty(PROPERTY_DNS_HOST, DEFAULT_DNS_HOST);
		String expected = System.getProperty(PROPERTY_DNS_EXPECTED, "");
		InetAddress[] addresses;
		try {
			addresses = InetAddress.getAllByName(host);
		} catch (IOException e) {
			Logger.e("WifiHelper", "checkDns: " + host + " not resolved");
			return true;
		}
		if (!TextUtils.isEmpty(expected)) {
			for (InetAddress address : addresses) {
				for (String item : expected.split(",")) {
					if (item.trim().equals(address.getHostAddress())) {
						return true;
					}
				}
			}
			return false;
		}
		for (InetAddress address : addresses) {
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
					|| address.isAnyLocalAddress()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the ARP table shows spoofing: one hardware address answering for more than one IP
	 * address on the same interface.
	 */
	public boolean checkArp() {
		Map<String, String> macToIp = new HashMap<String, String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(arpTable));
			// Columns: IP address, HW type, Flags, HW address, Mask, Device. First line is the header.
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				String[] columns = line.trim().split("\\s+");
				if (columns.length < 6) {
					continue;
				}
				String ip = columns[0];
				String mac = columns[3].toLowerCase();
				if (mac.equals("00:00:00:00:00:00") || "0x0".equals(columns[2])) {
					continue;
				}
				String key = columns[5] + "/" + mac;
				String known = macToIp.get(key);
				if (known != null && !known.equals(ip)) {
					Logger.e("WifiHelper", "checkArp: " + mac + " answers for " + known + " and " + ip);
					return true;
				}
				macToIp.put(key, ip);
			}
		} catch (IOException e) {
			Logger.e("WifiHelper", "checkArp: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return false;
	}

	/**
	 * True when an HTTPS connection to the check URL is intercepted: its certificate is not
	 * trusted or does not match the host. A connection that fails for other reasons gives no
	 * evidence and counts as not intercepted.
	 */
	public boolean checkHttpsHook() {
		String url = System.getProperty(PROPERTY_HTTPS_URL, DEFAULT_HTTPS_URL);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setInstanceFollowRedirects(false);
			connection.connect();
			if (connection instanceof HttpsURLConnection) {
				// Reaching this point means the chain was trusted and the host name verified.
				return ((HttpsURLConnection) connection).getServerCertificates().length == 0;
			}
			return false;
		} catch (SSLException e) {
			Logger.e("WifiHelper", "checkHttpsHook: " + e);
			return true;
		} catch (IOException e) {
			Logger.e("WifiHelper", "checkHttpsHook: " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Connection type code: 4096 Wi-Fi; 0x2000 with 1, 2 or 4 for a 2G, 3G or 4G mobile
	 * connection; 268435458 airplane mode; 268435457 no connection.
	 */
	public static int getType(NetworkInfo info) {
		if (info != null && info.isConnected()) {
			switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					return TYPE_WIFI;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					return getMobileType(info.getSubtype());
				case ConnectivityManager.TYPE_WIMAX:
					return TYPE_MOBILE_4G;
				default:
					break;
			}
		}
		return isAirplaneModeOn() ? TYPE_AIRPLANE : TYPE_NONE;
	}

	private static int getMobileType(int subtype) {
		switch (subtype) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return TYPE_MOBILE_2G;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
			case TelephonyManager.NETWORK_TYPE_NR:
				return TYPE_MOBILE_4G;
			default:
				return TYPE_MOBILE_3G;
		}
	}

	private static boolean isAirplaneModeOn() {
		Context app = com.belvilix.easynet.ApplicationEx.getInstance();
		return app != null && Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** Wraps the name in double quotes unless it already is; null gives "". */
	public static String convertToQuotedString(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		int last = string.length() - 1;
		if (last > 0 && string.charAt(0) == '"' && string.charAt(last) == '"') {
			return string;
		}
		return "\"" + string + "\"";
	}

	/** Drops surrounding double quotes; null gives "". */
	public static String removeQuotedString(String string) {
		if (string == null) {
			return "";
		}
		int last = string.length() - 1;
		if (last > 0 && string.charAt(0) == '"' && string.charAt(last) == '"') {
			return string.substring(1, last);
		}
		return string;
	}

	/** The SSID without quotes, or "" for a missing or placeholder name. */
	public static String convertValidString(String ssid) {
		String name = removeQuotedString(ssid);
		if (name.equals(WifiManager.UNKNOWN_SSID) || name.equals("0x") || name.equals("<unknown ssid>")) {
			return "";
		}
		return name;
	}

	/** True when the connection has no usable SSID. */
	public static boolean isInvalidSSID(WifiInfo info) {
		return info == null || TextUtils.isEmpty(convertValidString(info.getSSID()));
	}

	/** Compares two SSIDs with their quotes removed; empty names never match. */
	public static boolean isSameSSID(String first, String second) {
		String a = removeQuotedString(first);
		return !a.isEmpty() && a.equals(removeQuotedString(second));
	}
}
