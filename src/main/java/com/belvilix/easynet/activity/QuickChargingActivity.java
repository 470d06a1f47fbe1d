package com.belvilix.easynet.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvilix.easynet.dataplan.QuickChargingBatteryFragment;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.flurry.android.FlurryAgent;

/**
 * The quick-charging lock screen (QuickChargingBatteryFragment), opened by BatteryChargeManager and
 * ScreenLockManager while charging. Extra "from": 0 (default) opened on the lock screen, 1 from
 * the quick-charge notification, whose tap turns quick charging on.
 */
public class QuickChargingActivity extends BaseLockActivity {
    public static final String EXTRA_FROM = "from";

    public int fromSource = 0;
    private QuickChargingBatteryFragment batteryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fromSource = getIntent().getIntExtra(EXTRA_FROM, 0);
        if (fromSource == 1) {
            FlurryAgent.logEvent("快充-通知点击开启");
            QuickChargeUtils.setQuickChargeOn(this, true);
        }
        super.onCreate(savedInstanceState);
        QuickChargeUtils.setQuickChargeShown(this, true);
    }

    @Override
    protected Fragment createMainFragment() {
        batteryFragment = new QuickChargingBatteryFragment();
        return batteryFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuickChargeUtils.setLastQuickChargePresentTime(this);
    }

    @Override
    protected void onDestroy() {
        QuickChargeUtils.setQuickChargeShown(this, false);
        // The fragment leaves its battery receiver registered while the activity finishes.
        batteryFragment.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void setNotifiCount(int count) {
        batteryFragment.setNotifiCount(count);
    }

    /** A click on the page's ad: the ad opens, so the lock screen closes. */
    public void onFbClicked() {
        fbAdLog();
        if (!isFinishing()) {
            finish();
            onSlideFinishLock();
        }
    }

    @Override
    public void onSlideFinishLock() {
        QuickChargeUtils.setQuickChargeShown(this, false);
    }

    @Override
    protected void onUnlockSlide(float alpha) {
        batteryFragment.doUnlockAnimation(alpha);
    }

    @Override
    protected void onSlideStart() {
        batteryFragment.doOnSlide();
    }

    @Override
    protected void onMainPageSelected() {
        batteryFragment.doOnPageSelectCurrent();
    }
}
