/*
 * Hosts ScreenLockProtectFragment as the main page of a BaseLockActivity and keeps a showing flag
 * in QuickChargeUtils: true after the base onCreate, false on destroy or when the lock is slid
 * away. A present time is stamped on each resume. The fragment is built in createMainFragment with
 * this activity as its ScreenLockListener, and notification counts are passed on to it.
 */
package com.belvilix.easynet.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvilix.easynet.dataplan.ScreenLockProtectFragment;
import com.belvilix.easynet.utils.QuickChargeUtils;

/**
 * The screen-lock protect screen (ScreenLockProtectFragment: the firewall's data while the screen
 * was off), opened by ScreenLockManager when the screen goes off or comes on.
 */
public class ScreenLockProtectActivity extends BaseLockActivity implements ScreenLockProtectFragment.ScreenLockListener {

    private ScreenLockProtectFragment protectFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuickChargeUtils.setScreenLockShowing(this, true);
    }

    @Override
    protected Fragment createMainFragment() {
        protectFragment = new ScreenLockProtectFragment();
        protectFragment.init(this);
        return protectFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuickChargeUtils.setLastScreenLockPresentTime(this);
    }

    @Override
    protected void onDestroy() {
        QuickChargeUtils.setScreenLockShowing(this, false);
        super.onDestroy();
    }

    @Override
    public void setNotifiCount(int count) {
        // protectFragment is only assigned in createMainFragment, so a count arriving before that
        // call would find it null.
        protectFragment.setNotifiCount(count);
    }

    @Override
    public void onSlideFinishLock() {
        // Cleared here as well as in onDestroy, so the flag ends false by whichever path the lock
        // page closes.
        QuickChargeUtils.setScreenLockShowing(this, false);
    }
}
