/*
 * Passes ad events from AdManager back to a ScreenLockController. Load events mark the layout
 * ready, clear the in-flight request flag and try to start the shield animation. Failure events
 * only clear the flag. Opening or clicking an ad closes the lock activity.
 */
package com.belvilix.easynet.utils;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.activity.BaseLockActivity;
import com.belvilix.easynet.activity.ScreenLockProtectActivity;
import com.belvilix.easynet.manager.AdManager;

final class AdStateListener extends AdManager.AdCallback {
    final ScreenLockController controller;

    AdStateListener(ScreenLockController controller) {
        this.controller = controller;
    }

    @Override
    public void onAdmobLoaded() {
        Logger.e("ScreenLock", "onAdmobLoaded");
        // layoutReady must be true before startShieldAnimation will do anything. Clearing
        // adRequesting lets the next refreshAd call send a new request.
        controller.layoutReady = true;
        controller.adRequesting = false;
        if (!controller.activity.isFinishing()) {
            controller.startShieldAnimation();
        }
    }

    @Override
    public void onAdmobOpened() {
        Logger.e("ScreenLock", "onAdmobOpened");
        if (controller.activity != null) {
            // An activity that is already finishing skips both the finish and the slide-unlock
            // callback, so these steps run at most once for each activity.
            if (controller.activity.isFinishing()) return;
            controller.activity.finish();

            if (controller.activity instanceof ScreenLockProtectActivity) {
                ((ScreenLockProtectActivity) controller.activity).onSlideFinishLock();
            }
        }
    }

    @Override
    public void onAdmobFailed(int code) {
        controller.adRequesting = false;
        Logger.e("ScreenLock", "onAdmobFailed = " + code);
    }

    @Override
    public void onFbLoaded() {
        // Matches onAdmobLoaded, plus a Flurry event logged even when the activity is finishing
        // and no animation starts.
        controller.layoutReady = true;
        controller.adRequesting = false;
        Logger.e("ScreenLock", "onFbLoaded");
        if (!controller.activity.isFinishing()) {
            controller.startShieldAnimation();
        }
        FlurryAgent.logEvent("锁屏保护开启页--FB加载");
    }

    @Override
    public void onFbClicked() {
        FlurryAgent.logEvent("锁屏保护开启页--FB点击");
        if (controller.activity != null) {
            // The click is logged through the activity before the finishing check, so it is
            // recorded even when the activity is already closing.
            if (controller.activity instanceof BaseLockActivity) {
                ((BaseLockActivity) controller.activity).fbAdLog();
            }
            if (controller.activity.isFinishing()) return;
            controller.activity.finish();

            if (controller.activity instanceof ScreenLockProtectActivity) {
                ((ScreenLockProtectActivity) controller.activity).onSlideFinishLock();
            }
        }
    }

    @Override
    public void onFbFailed(int code) {
        controller.adRequesting = false;
        Logger.e("ScreenLock", "onFbFailed = " + code);
    }
}
