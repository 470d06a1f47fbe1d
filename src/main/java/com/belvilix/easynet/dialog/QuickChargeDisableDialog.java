/*
 * The constructor picks the texts by type and wires both buttons to onClick, which calls the
 * listener only for Disable and closes the dialog in either case.
 */
package com.belvilix.easynet.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * Asks before a lock-screen feature is turned off: type 1 the screen-lock protect screen, type 2
 * quick charging. Disable calls the listener; Cancel only closes the dialog.
 */
public final class QuickChargeDisableDialog extends Dialog implements View.OnClickListener {

	public interface OnDisableListener {
		void doDisable();
	}

	private final OnDisableListener listener;

	public QuickChargeDisableDialog(Activity activity, OnDisableListener listener, int type) {
		super(activity);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_quick_charge_disable);
		TextView title = (TextView) findViewById(R.id.tv_disable_title);
		TextView content = (TextView) findViewById(R.id.tv_disable_content);
		// Any type other than 2, including 1, gets the screen-lock texts.
		if (type == 2) {
			title.setText(R.string.quick_charge_disable_title);
			content.setText(R.string.quick_charge_disable_content);
		} else {
			title.setText(R.string.screen_lock_disable_title);
			content.setText(R.string.screen_lock_disable_content);
		}
		findViewById(R.id.btn_disable_cancel).setOnClickListener(this);
		findViewById(R.id.btn_disable_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With a null listener, Disable only closes the dialog.
		if (v.getId() == R.id.btn_disable_ok && listener != null) {
			listener.doDisable();
		}
		dismiss();
	}
}
