package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * Guidance shown over the system's notification-access settings: find this app in the list and
 * switch it on. Got it closes it.
 */
public final class AuthorityDialog extends Dialog {

	public AuthorityDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_authority);
		setCanceledOnTouchOutside(true);
		TextView info = (TextView) findViewById(R.id.tv_authority_info);
		info.setText(context.getString(R.string.authority_info_tips, context.getString(R.string.app_name)));
		findViewById(R.id.btn_authority_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
