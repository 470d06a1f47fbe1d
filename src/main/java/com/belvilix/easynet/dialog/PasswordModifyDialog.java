package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
public final class PasswordModifyDialog extends Dialog {

	public PasswordModifyDialog(final Context context, final WifiBean wifi, final WifiHelper wifiHelper,
			final WifiConnectFragment fragment) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_password_input);
		((TextView) findViewById(R.id.password_title)).setText(
				context.getString(R.string.modify_password_title, wifi.getSsid()));
		final EditText passwordEdit = (EditText) findViewById(R.id.password_edit);
		final TextView okButton = (TextView) findViewById(R.id.password_ok);
		okButton.setEnabled(false);
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				okButton.setEnabled(s.length() >= PasswordInputDialog.minLength(wifi.getEncryptionMode()));
			}
		});
		((CheckBox) findViewById(R.id.password_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
						? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
				passwordEdit.setSelection(passwordEdit.getText().length());
			}
		});
		findViewById(R.id.password_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordEdit.getText().toString();
				WifiConfiguration configuration = wifiHelper.createWifiInfo(wifi.getSsid(), password, wifi.getEncryptionMode());
				wifiHelper.connectNetworkAndDeleteOldConfi(configuration);
				wifi.setPassWord(password);
				WifiConfigManager.getInstance(context.getApplicationContext()).updatePassword(wifi.getBssid(), password);
				dismiss();
				fragment.refreshListView();
			}
		});
	}
}
