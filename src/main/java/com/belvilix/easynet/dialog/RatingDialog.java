/*
 * Shows a rating prompt with OK and Cancel buttons. OK opens this app's Play Store listing, first
 * naming the store activity explicitly and falling back to a plain view intent if that throws, and
 * then turns off future prompts through BoostStats. Cancel, and cancelling by back press or an
 * outside tap, resets the BoostStats install date and counters instead.
 */
package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.BoostStats;
import com.belvilix.easynet.utils.Logger;

public final class RatingDialog extends Dialog implements DialogInterface.OnCancelListener, android.view.View.OnClickListener {

	private TextView cancelButton;
	private TextView okButton;
	private Context context;

	public RatingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_rating);
		okButton = (TextView) findViewById(R.id.ok_button);
		cancelButton = (TextView) findViewById(R.id.cancel_button);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		setOnCancelListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ok_button:
			FlurryAgent.logEvent("评分对话框-点击OK");
			 try {
			 String packageName = getContext().getPackageName();
			 Intent intent = new Intent(Intent.ACTION_VIEW, PlayStoreLinks.buildStoreUri(packageName));
			 // Targeting the store activity by class name makes startActivity throw when that
			 // activity is absent, which sends control to the fallback below.
			 intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
			 getContext().startActivity(intent);
			 System.gc();
			 } catch (Exception e) {
			 // The fallback uses the same URI without a component, so any app that handles it may
			 // open the listing.
			 String packageName = getContext().getPackageName();
			 Intent intent = new Intent(Intent.ACTION_VIEW, PlayStoreLinks.buildStoreUri(packageName));
			 getContext().startActivity(intent);
			 }
			// Runs whether the first or the fallback launch was used, unless the fallback itself
			// throws.
			BoostStats.setAgreeShowDialog(getContext(), false);
			dismiss();
			break;

		case R.id.cancel_button:
			FlurryAgent.logEvent("评分对话框-点击Cancel");
			// dismiss() does not fire the cancel listener, so this reset is not repeated by
			// onCancel.
			BoostStats.setInstallDate(context);
			BoostStats.setCleanTimes(context, 0);
			BoostStats.setTodayBoostTimes(context, 0);
			BoostStats.setLastBoostTime(context, 0);
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.e("RatingDialog", "onCancel");
		BoostStats.setInstallDate(context);
		BoostStats.setCleanTimes(context, 0);
		BoostStats.setTodayBoostTimes(context, 0);
		BoostStats.setLastBoostTime(context, 0);
	}

}
