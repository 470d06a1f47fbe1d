/*
 * A modal update-offer dialog: the constructor inflates the layout and wires both buttons, and
 * setTitle and setDescription fill its two text views. Both clicks go to the UpdateListener set
 * through setOnUpdateListener. The dialog closes by itself only when Cancel is pressed with no
 * listener set, so a listener must dismiss it itself.
 */
package com.belvilix.easynet.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * Tells that a newer version is available, with its title and description. Update and Cancel go to
 * the listener, which decides whether the dialog closes.
 */
public final class UpdateAvailableDialog extends Dialog {

	public interface UpdateListener {
		void updateApp();

		void CancleupdateApp();
	}

	private final TextView titleText;
	private final TextView descriptionText;
	private UpdateListener listener;

	public UpdateAvailableDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_update_available);
		// Back presses and outside touches do not close it, so the two buttons are the only way
		// out.
		setCancelable(false);
		titleText = (TextView) findViewById(R.id.update_title);
		descriptionText = (TextView) findViewById(R.id.update_description);
		findViewById(R.id.update_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener, Update does nothing at all and the dialog stays open.
				if (listener != null) {
					listener.updateApp();
				}
			}
		});
		findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.CancleupdateApp();
				} else {
					dismiss();
				}
			}
		});
	}

	/**
	 * There is no window title (FEATURE_NO_TITLE), so the title is written into the layout's own
	 * text view instead.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleText.setText(title);
	}

	public void setDescription(CharSequence description) {
		descriptionText.setText(description);
	}

	public void setOnUpdateListener(UpdateListener listener) {
		this.listener = listener;
	}
}
