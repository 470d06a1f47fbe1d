package com.belvilix.easynet.activity;

import android.os.Bundle;
import android.view.View;

import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.QuickChargeUtils;

/**
 * The firewall's first reminder, shown as a dialog when the plan tab is first opened: Turn on opens
 * the firewall screen, which starts turning the firewall on; Later closes the reminder.
 */
public class FirewallFirstRemindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_first_remind);
        setFinishOnTouchOutside(false);
        // ScreenLockManager holds the lock page back for 2 h after this reminder.
        QuickChargeUtils.setLastFirewallRemindDialogTime(this);
        findViewById(R.id.firewall_remind_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityNavigator.getFirewallAppListIntent(FirewallFirstRemindActivity.this, true));
                finish();
            }
        });
        findViewById(R.id.firewall_remind_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
