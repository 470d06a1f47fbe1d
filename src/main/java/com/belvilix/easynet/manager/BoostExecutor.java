package com.belvilix.easynet.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.activity.ActivityNavigator;
import com.belvilix.easynet.beans.AppBoostItem;
import com.belvilix.easynet.domain.WirelessItem;
import com.belvilix.easynet.eventbus.message.EventBoostApps;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.QuickChargeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The strong boost: opens the system app-info screen of each app in turn, where
 * PowerAccessibilityService presses "Force stop" and confirms, then reports back through
 * onAppStopped. An app whose screen does not answer within STEP_TIMEOUT is passed over. After the
 * last app the boost result is opened and the boost screen finishes.
 */
public class BoostExecutor {
    private static final String TAG = "BoostExecutor";
    static final long STEP_TIMEOUT = 8000L;

    /** The boost in progress, read by the accessibility service; null when none runs. */
    private static BoostExecutor running;

    private final Activity activity;
    private final List<AppBoostItem> apps;
    private final int boostLevel;
    private final int boostCount;
    private final double boostRatio;
    private final boolean fromPush;
    private final long cacheImprove;
    private List<WirelessItem> wirelessItems = new ArrayList<WirelessItem>();
    private boolean bFromToolbar;

    private Handler handler;
    private int index;
    private long boostPercent;
    private int tcpCount;
    private final List<String> stoppedPackages = new ArrayList<String>();

    private final Runnable stepTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.e(TAG, "no answer from the app-info screen of " + getCurrentPackage());
            next();
        }
    };

    public BoostExecutor(Activity activity, List<AppBoostItem> apps, int boostLevel, int boostCount,
                         double boostRatio, boolean fromPush, long cacheImprove) {
        this.activity = activity;
        this.apps = new ArrayList<AppBoostItem>(apps);
        this.boostLevel = boostLevel;
        this.boostCount = boostCount;
        this.boostRatio = boostRatio;
        this.fromPush = fromPush;
        this.cacheImprove = cacheImprove;
    }

    /**
     * Works out what the result screen shows: the apps' boost percent plus the cache estimate, and
     * their connection count.
     */
    public void init() {
        handler = new Handler(Looper.getMainLooper());
        index = 0;
        boostPercent = cacheImprove;
        tcpCount = 0;
        for (AppBoostItem item : apps) {
            boostPercent += FormatUtils.getBoostPercent(item.trafficSize);
            tcpCount += item.getTcpEstablishedCount() + item.getTcpListenCount();
        }
        Logger.d(TAG, "level " + boostLevel + " count " + boostCount + " ratio " + boostRatio
                + ": " + apps.size() + " apps, " + boostPercent + "%");
    }

    public void setWirelessOptimizeList(List<WirelessItem> items) {
        wirelessItems = items != null ? new ArrayList<WirelessItem>(items) : new ArrayList<WirelessItem>();
    }

    public void setbFromToolbar(boolean fromToolbar) {
        bFromToolbar = fromToolbar;
    }

    public void doBoost() {
        running = this;
        openCurrent();
    }

    public static BoostExecutor getRunning() {
        return running;
    }

    /** Package whose app-info screen is open now; null when the boost is over. */
    public String getCurrentPackage() {
        return index < apps.size() ? apps.get(index).packageName : null;
    }

    /** Called by the accessibility service once the current app is stopped (or cannot be). */
    public void onAppStopped(final String packageName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running == BoostExecutor.this && packageName != null
                        && packageName.equals(getCurrentPackage())) {
                    stoppedPackages.add(packageName);
                    next();
                }
            }
        });
    }

    private void next() {
        handler.removeCallbacks(stepTimeout);
        index++;
        openCurrent();
    }

    private void openCurrent() {
        String pkg = getCurrentPackage();
        if (pkg == null) {
            finishBoost();
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", pkg, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            activity.startActivity(intent);
            handler.postDelayed(stepTimeout, STEP_TIMEOUT);
        } catch (Exception e) {
            Logger.e(TAG, "cannot open the app-info screen of " + pkg + ": " + e.getMessage());
            next();
        }
    }

    private void finishBoost() {
        handler.removeCallbacks(stepTimeout);
        running = null;
        ((ApplicationEx) activity.getApplication()).addSavePkgNameList(stoppedPackages);
        // the extra optimize steps (the system cache clean) ran alongside; name them to the user
        StringBuilder steps = new StringBuilder();
        for (WirelessItem item : wirelessItems) {
            if (steps.length() > 0) {
                steps.append(", ");
            }
            steps.append(item.label);
        }
        if (steps.length() > 0) {
            Toast.makeText(activity, steps.toString(), Toast.LENGTH_SHORT).show();
        }
        EventMessage.postRemoteAndLoal(new EventBoostApps(stoppedPackages), false);
        QuickChargeUtils.countBoostFrequency(activity);
        ActivityNavigator.toSaveResultSpeedBoost(activity, fromPush, 3, boostPercent, bFromToolbar,
                apps.size(), tcpCount);
        activity.finish();
    }
}
