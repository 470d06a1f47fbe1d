package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * Asks the user to turn on the app's accessibility service, which the strong boost needs. The
 * open button hands over to the listener (which opens the system settings) and closes the dialog.
 */
public class AccessibilityDialog extends Dialog implements View.OnClickListener {

    public interface OpenSettingsListener {
        void opensystemsting();
    }

    private OpenSettingsListener listener;

    public AccessibilityDialog(Context context) {
        super(context);
    }

    public void setListener(OpenSettingsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_accessibility);
        ((TextView) findViewById(R.id.txt_accessibility_message)).setText(
                getContext().getString(R.string.accessibility_dialog_message,
                        getContext().getString(R.string.app_name)));
        findViewById(R.id.btn_accessibility_open).setOnClickListener(this);
        findViewById(R.id.btn_accessibility_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_accessibility_open && listener != null) {
            listener.opensystemsting();
        }
        dismiss();
    }
}
