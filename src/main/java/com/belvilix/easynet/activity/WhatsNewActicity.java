/*
 * Shows a one-time what's-new screen that offers to turn on smart lock. It writes the
 * "is_whats_new_show" and "is_quick_charge_on" preferences that SplashActivity reads to decide
 * openSmartLock. Back logs an event and closes. The open button turns quick charge on, shows a
 * custom toast and closes.
 */
package com.belvilix.easynet.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.view.ActionBar;
import com.belvilix.easynet.view.CustomButton;
import com.belvilix.easynet.view.CustomTextView;

public class WhatsNewActicity extends BaseActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private CustomButton smartLockButton;
    private PreferenceStore preferenceStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        smartLockButton = (CustomButton) findViewById(R.id.btn_open_smart_lock);
        preferenceStore = new PreferenceStore(this);

        // The flag is written on create, so the screen counts as shown even if the user backs out
        // right away. The note time is stamped at the same moment.
        preferenceStore.setBoolean("is_whats_new_show", true);
        preferenceStore.setLong("boost_charging_note_time", System.currentTimeMillis());

        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("SmartLock-启动页点击关闭");
                WhatsNewActicity.this.finish();
            }
        });

        smartLockButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the smart-lock button is handled. Other ids do nothing.
        switch (v.getId()) {
            case R.id.btn_open_smart_lock:
                if (preferenceStore != null) {
                    preferenceStore.setBoolean("is_quick_charge_on", true);
                    FlurryAgent.logEvent("SmartLock-启动页点击开启");

                    // Builds a Toast around a centered CustomTextView with a toast background and
                    // 8 dp padding on every side, instead of the default toast view.
                    Toast topToast = new Toast(this);
                    CustomTextView view = new CustomTextView(this);
                    view.setText(getResources().getString(R.string.smart_lock_toast));
                    view.setGravity(Gravity.CENTER);
                    view.setBackgroundResource(R.drawable.shape_toast_bg);
                    view.setTextColor(getResources().getColor(R.color.white));
                    int padding = DimenUtils.dp2Px(8);
                    view.setPadding(padding, padding, padding, padding);
                    topToast.setView(view);
                    topToast.setDuration(Toast.LENGTH_SHORT);
                    topToast.show();

                    finish();
                }
                break;
        }
    }
}
