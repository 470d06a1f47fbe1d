package com.belvilix.easynet.activity;

import android.os.Bundle;
import android.view.View;

import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.flurry.android.FlurryAgent;

/**
 * The quick-charge note, shown by BatteryChargeManager (at most once) when a charger is plugged in
 * over the launcher while quick charging is off: Turn on switches quick charging on, Not now
 * closes the note.
 */
public class BoostChargingNoteActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_charging_note);
        setFinishOnTouchOutside(false);
        // BatteryChargeManager shows the note only while it has not been shown, and at most once
        // a day (with the notification).
        PreferenceStore store = new PreferenceStore(this);
        store.setBoolean("is_charging_note_shown", true);
        store.setLong("boost_charging_note_time", System.currentTimeMillis());
        FlurryAgent.logEvent("快充-弹出开启提示页");
        findViewById(R.id.btn_charging_note_enable).setOnClickListener(this);
        findViewById(R.id.btn_charging_note_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_charging_note_enable) {
            FlurryAgent.logEvent("快充-提示页点击开启");
            QuickChargeUtils.setQuickChargeOn(this, true);
        }
        finish();
    }
}
