package com.belvilix.easynet.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Builds the intents that move between screens, and starts them.
 * A boolean "enterToolsbar" argument marks a start from the notification tool bar
 * (extra "enter_tools_bar").
 */
public class ActivityNavigator {

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Main screen; tab 0 home, 1 data plan, 2 Wi-Fi; any other value keeps the current tab.
    public static Intent getMainIntent(Context context, int tab, boolean enterToolsbar) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment_index", tab);
        intent.putExtra("enter_tools_bar", enterToolsbar);
        return intent;
    }

    public static void toMain(Context context, int tab) {
        start(context, getMainIntent(context, tab, false));
    }

    // Data usage and its daily report are shown by the main screen's plan tab.
    public static void toDataUsage(Context context) {
        toMain(context, 1);
    }

    public static void toDataUsageReport(Context context) {
        toMain(context, 1);
    }

    // CheckAllActivity: checkTag 0 all checks, 1 speed test, 2 security, 3 Wi-Fi acceleration;
    // a non-zero start runs the check at once.
    public static void toCheckAll(Context context, int start, int checkTag, boolean checkAll) {
        Intent intent = new Intent(context, CheckAllActivity.class);
        intent.putExtra("start", start);
        intent.putExtra("checkTag", checkTag);
        intent.putExtra("checkAll", checkAll);
        start(context, intent);
    }

    public static void toCheckAll(Context context, int start, int checkTag) {
        toCheckAll(context, start, checkTag, false);
    }

    public static void toCheckAll(Context context, int checkTag) {
        toCheckAll(context, 1, checkTag, false);
    }

    // Network speed is CheckAllActivity's speed test.
    public static Intent getNetworkSpeedIntent(Context context, boolean enterToolsbar) {
        Intent intent = new Intent(context, CheckAllActivity.class);
        intent.putExtra("start", 1);
        intent.putExtra("checkTag", 1);
        intent.putExtra("enter_tools_bar", enterToolsbar);
        return intent;
    }

    public static void toNetworkSpeed(Context context) {
        start(context, getNetworkSpeedIntent(context, false));
    }

    public static void toSpeedBoost(Context context, boolean enterToolsbar) {
        Intent intent = new Intent(context, SpeedBoostActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsbar);
        start(context, intent);
    }

    // Process info is shown by the speed boost screen (running apps with traffic and connections).
    public static void toProcessInfoActvivty(Context context) {
        toSpeedBoost(context, false);
    }

    // The system's tethering settings; the wireless settings where that screen is missing.
    public static void toPortableHotspot(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            start(context, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    public static void toDevices(Context context) {
        start(context, new Intent(context, DevicesNeoActivity.class));
    }

    public static void toWhatsNewActivity(Context context) {
        start(context, new Intent(context, WhatsNewActicity.class));
    }

    // The golden ball opens the ad stand-in.
    public static void toGoldenballAd(Context context) {
        start(context, new Intent(context, com.facebook.ads.AudienceNetworkActivity.class));
    }

}
