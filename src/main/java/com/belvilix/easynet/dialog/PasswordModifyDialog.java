package com.belvilix.easynet.dialog;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.WifiBean;
import com.belvilix.easynet.dataplan.WifiConnectFragment;
import com.belvilix.easynet.manager.WifiConfigManager;
import com.belvilix.easynet.manager.WifiHelper;

/**
 * Changes the saved password of a network: the old configuration is replaced by one with the new
 * password and connected, the password is stored in the network's record and the list refreshed.
 */
public final class PasswordModifyDialog extends PasswordInputDialog {

	private final WifiHelper wifiHelper;
	private final WifiConnectFragment fragment;

	public PasswordModifyDialog(Context context, WifiBean wifi, WifiHelper wifiHelper, WifiConnectFragment fragment) {
		super(context, wifi);
		this.wifiHelper = wifiHelper;
		this.fragment = fragment;
		((TextView) findViewById(R.id.password_title)).setText(
				context.getString(R.string.modify_password_title, wifi.getSsid()));
	}

	@Override
	public void onclick(WifiBean wifi, String password, int type) {
		WifiConfiguration configuration = wifiHelper.createWifiInfo(wifi.getSsid(), password, type);
		wifiHelper.connectNetworkAndDeleteOldConfi(configuration);
		wifi.setPassWord(password);
		WifiConfigManager.getInstance(getContext().getApplicationContext()).updatePassword(wifi.getBssid(), password);
		fragment.refreshListView();
	}
}
