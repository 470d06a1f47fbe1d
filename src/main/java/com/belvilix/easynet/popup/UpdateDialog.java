/*
 * A modal download-progress dialog: setProgress moves the bar and writes the percent text, and the
 * constructor starts both at 0. Cancel first calls the DownloadListener, if one is set, and then
 * dismisses the dialog in every case.
 */
package com.belvilix.easynet.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * Shows the download of an update in percent; Cancel stops the download and closes the dialog.
 */
public final class UpdateDialog extends Dialog {

	public interface DownloadListener {
		void cancleDoenload();
	}

	private final ProgressBar progressBar;
	private final TextView percentText;
	private DownloadListener listener;

	public UpdateDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_update);
		setCancelable(false);
		progressBar = (ProgressBar) findViewById(R.id.update_progress);
		percentText = (TextView) findViewById(R.id.update_percent);
		// This call reads progressBar and percentText, so it has to come after both lookups above.
		setProgress(0);
		findViewById(R.id.update_download_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.cancleDoenload();
				}
				// Runs whether or not a listener is set, so Cancel always closes the dialog.
				dismiss();
			}
		});
	}

	public void setOnUpdateDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	/** progress in percent, 0 to 100. */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		// The number is filled into the update_percent string resource, so 42 shows that string
		// with 42 in it.
		percentText.setText(getContext().getString(R.string.update_percent, progress));
	}
}
