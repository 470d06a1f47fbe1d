package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.beans.WifiBean;

/**
 * The actions for one saved network. The connected network (status 4) offers disconnect, modify
 * password, forget and the intruder, safety, signal and speed checks; any other saved network offers
 * connect and forget. A tap hands the row's view (its id names the action) and the network to the
 * listener, then closes the dialog.
 */
public final class OperationListDialog extends Dialog implements View.OnClickListener {

	public interface OperationListener {
		void onOperateClick(View view, WifiBean bean);
	}

	private static final int[] CONNECTED_ROWS = {R.id.wifi_todo_disconnect, R.id.wifi_todo_modify_password,
			R.id.wifi_todo_remove_password, R.id.wifi_todo_rubnet_check, R.id.wifi_todo_safe_check,
			R.id.wifi_todo_single_improve, R.id.wifi_todo_speed_test};
	private static final int[] SAVED_ROWS = {R.id.wifi_todo_connect, R.id.wifi_todo_remove_password2};

	private final OperationListener listener;
	private final TextView titleText;
	private WifiBean bean;

	public OperationListDialog(Context context, WifiBean bean, OperationListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_wifi_operation);
		titleText = (TextView) findViewById(R.id.wifi_todo_title);
		for (int id : CONNECTED_ROWS) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : SAVED_ROWS) {
			findViewById(id).setOnClickListener(this);
		}
		setData(context, bean);
	}

	/**
	 * Shows the rows that fit the network's state. A null network leaves the rows as they are.
	 */
	public void setData(Context context, WifiBean bean) {
		this.bean = bean;
		if (bean == null) {
			return;
		}
		titleText.setText(bean.getSsid());
		boolean connected = bean.getStatus() == 4;
		for (int id : CONNECTED_ROWS) {
			findViewById(id).setVisibility(connected ? View.VISIBLE : View.GONE);
		}
		for (int id : SAVED_ROWS) {
			findViewById(id).setVisibility(connected ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		dismiss();
		if (listener != null) {
			listener.onOperateClick(view, bean);
		}
	}
}
