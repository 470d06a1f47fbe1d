package com.belvilix.easynet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.belvilix.easynet.R;

/**
 * On MIUI the strong boost needs the "show pop-up windows" permission. The open button asks the
 * listener to open the permission screen and closes the dialog.
 */
public class PopupDialog extends Dialog implements View.OnClickListener {

    public interface PopupListener {
        void openPopupWindow();
    }

    private PopupListener listener;

    public PopupDialog(Context context) {
        super(context);
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_popup);
        findViewById(R.id.btn_popup_open).setOnClickListener(this);
        findViewById(R.id.btn_popup_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_popup_open && listener != null) {
            listener.openPopupWindow();
        }
        dismiss();
    }
}
