package com.belvilix.easynet.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.support.v4.content.LocalBroadcastManager;

import com.belvilix.easynet.utils.Logger;

/**
 * Opens the firewall: asks the system for VPN consent (VpnService.prepare) and, once it is given,
 * records the firewall as on in DataUsageManager. The listener hears of each step; the on/off
 * changes reach it through the registered receiver.
 */
public final class FirewallManager {
	/** Request code of the consent activity, passed back to getVpnResult. */
	public static final int REQUEST_VPN = 0;

	public interface FirewallListener {
		void openFirewallSuccess();

		void authorizationVpn(Intent intent);

		void openFirewalllFailed();

		void authorizationSuccess();

		void authorizationFailed();

		void openFirewallAnimation();

		void closeFirewallAnimation();

		void closeFirewalllSuccess();
	}

	private static FirewallManager instance;
	private final Context context;
	private FirewallListener listener;
	private boolean receiverRegistered;

	private final BroadcastReceiver firewallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (listener == null) {
				return;
			}
			if (intent.getBooleanExtra(DataUsageManager.EXTRA_ENABLED, false)) {
				listener.openFirewallSuccess();
			} else {
				listener.closeFirewallAnimation();
				listener.closeFirewalllSuccess();
			}
		}
	};

	private FirewallManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized FirewallManager initInstance(Context context) {
		// A new application context (a new process, or a new test) starts over.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new FirewallManager(context);
		}
		return instance;
	}

	public void setFirewallListener(FirewallListener listener) {
		this.listener = listener;
	}

	/** True when the user has already given VPN consent to this app. */
	public boolean isFirewallVpnAuthorization() {
		try {
			return VpnService.prepare(context) == null;
		} catch (Exception e) {
			Logger.e("FirewallManager", "isFirewallVpnAuthorization: " + e);
			return false;
		}
	}

	/**
	 * Starts opening the firewall. Without consent the listener gets the system's consent intent
	 * to start for result (REQUEST_VPN); the answer comes back through getVpnResult.
	 */
	public void openFirewallVpn() {
		if (listener != null) {
			listener.openFirewallAnimation();
		}
		Intent prepare;
		try {
			prepare = VpnService.prepare(context);
		} catch (Exception e) {
			Logger.e("FirewallManager", "openFirewallVpn: " + e);
			if (listener != null) {
				listener.openFirewalllFailed();
			}
			return;
		}
		if (prepare != null) {
			if (listener != null) {
				listener.authorizationVpn(prepare);
			}
		} else {
			DataUsageManager.getInstance(context).enableNMVPN();
		}
	}

	/** The answer of the consent activity; other request codes are ignored. */
	public void getVpnResult(int requestCode, int resultCode) {
		if (requestCode != REQUEST_VPN) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			if (listener != null) {
				listener.authorizationSuccess();
			}
			DataUsageManager.getInstance(context).enableNMVPN();
		} else if (listener != null) {
			listener.authorizationFailed();
			listener.openFirewalllFailed();
		}
	}

	public void registerFirewallReceiver() {
		if (!receiverRegistered) {
			LocalBroadcastManager.getInstance(context).registerReceiver(firewallReceiver,
					new IntentFilter(DataUsageManager.ACTION_FIREWALL_STATE));
			receiverRegistered = true;
		}
	}

	public void unregisterFirewallReceiver() {
		if (receiverRegistered) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(firewallReceiver);
			receiverRegistered = false;
		}
		listener = null;
	}
}
