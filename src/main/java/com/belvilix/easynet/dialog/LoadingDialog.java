package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * A spinner with one line of text, shown while something runs. The back key does not close it.
 */
public final class LoadingDialog extends Dialog {

	private final TextView loadingText;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		loadingText = (TextView) findViewById(R.id.tv_loading_text);
	}

	public void setLoadingText(int resId) {
		loadingText.setText(resId);
	}
}
