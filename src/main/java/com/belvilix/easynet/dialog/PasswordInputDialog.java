/*
 * The constructor builds the whole dialog, and a subclass supplies onclick, which runs after the
 * dialog is dismissed. minLength turns the network's encryption mode into the shortest password
 * that enables Connect, and it is checked again after every edit. A subclass constructor runs
 * after this one, so it can replace the title set here.
 */
package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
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

/**
 * Asks for the password of a locked network. Connect is enabled once the password is long enough for
 * the network's encryption (WPA 8 characters, WEP 5); an open network is offered Connect alone. Connect
 * hands the network, the password and the encryption mode to onclick and closes the dialog.
 */
public abstract class PasswordInputDialog extends Dialog {

	final WifiBean wifi;
	final EditText passwordEdit;
	final TextView okButton;

	public PasswordInputDialog(Context context, WifiBean wifi) {
		super(context);
		this.wifi = wifi;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_password_input);
		((TextView) findViewById(R.id.password_title)).setText(wifi.getSsid());
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		okButton = (TextView) findViewById(R.id.password_ok);
		// Starts disabled; only the open-network case below or enough typed text enables it.
		okButton.setEnabled(false);
		// an open network needs no password: Connect alone
		if (minLength(wifi.getEncryptionMode()) == 0) {
			passwordEdit.setVisibility(View.GONE);
			findViewById(R.id.password_show).setVisibility(View.GONE);
			okButton.setEnabled(true);
		}
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example for mode 3: seven characters leave Connect disabled, the eighth enables
				// it, and deleting back to seven disables it again.
				okButton.setEnabled(s.length() >= minLength(PasswordInputDialog.this.wifi.getEncryptionMode()));
			}
		});
		((CheckBox) findViewById(R.id.password_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// TYPE_CLASS_TEXT is kept in both cases, so only the password variation changes.
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
						? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// Puts the cursor back at the end of the text after the input type changes.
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
				// The dialog closes first, then the subclass action runs with the typed text,
				// which is empty for an open network because its field is hidden.
				dismiss();
				onclick(PasswordInputDialog.this.wifi, passwordEdit.getText().toString(),
						PasswordInputDialog.this.wifi.getEncryptionMode());
			}
		});
	}

	/**
	 * Example: mode 2 gives 5, so a five-character key enables Connect.
	 */
	static int minLength(int encryptionMode) {
		switch (encryptionMode) {
			case 3:
				return 8;
			case 2:
				return 5;
			case 1:
				return 0;
			default:
				// Mode 0 and any unknown mode need at least one character.
				return 1;
		}
	}

	public abstract void onclick(WifiBean wifi, String password, int type);
}
