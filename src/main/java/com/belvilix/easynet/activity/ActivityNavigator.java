package com.belvilix.easynet.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.utils.AdConfigHelper;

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

    // A check opened from a notification; "NOTIFICATION_FLAG" names the notification.
    public static Intent getCheckAllIntent(Context context, int start, int checkTag, boolean checkAll,
                                           String notificationFlag, boolean enterToolsbar) {
        Intent intent = new Intent(context, CheckAllActivity.class);
        intent.putExtra("start", start);
        intent.putExtra("checkTag", checkTag);
        intent.putExtra("checkAll", checkAll);
        intent.putExtra("NOTIFICATION_FLAG", notificationFlag);
        intent.putExtra("enter_tools_bar", enterToolsbar);
        return intent;
    }

    // SaveResultActivity, "start_from": 1 speed boost, 2 speed test, 3 security check,
    // 4 Wi-Fi acceleration, 5 all checks, 6 data plan, 7 speed boost from a message, 8 firewall,
    // 9 firewall with the recommended apps blocked.
    private static Intent getSaveResultIntent(Context context, int startFrom, boolean enterToolsbar) {
        Intent intent = new Intent(context, SaveResultActivity.class);
        intent.putExtra("start_from", startFrom);
        intent.putExtra("enter_tools_bar", enterToolsbar);
        return intent;
    }

    // resultType 1: no app used the network; 3: the boost ran. apps is the number of apps stopped,
    // connects their connections.
    public static void toSaveResultSpeedBoost(Context context, boolean fromMessage, int resultType,
                                              long boostPercent, boolean enterToolsbar, int apps, int connects) {
        Intent intent = getSaveResultIntent(context, fromMessage ? 7 : 1, enterToolsbar);
        intent.putExtra("result_type", resultType);
        intent.putExtra("boost_percent", boostPercent);
        intent.putExtra("apps", apps);
        intent.putExtra("connects", connects);
        start(context, intent);
    }

    // step: the security step that failed (1 encryption, 2 DNS, 3 ARP, 4 HTTPS; 6 mobile,
    // 7 airplane mode); extra: the encryption step's result code, when there is one.
    public static void toSaveResultCheckSecurity(Context context, boolean success, int step,
                                                 boolean enterToolsbar, Integer extra) {
        Intent intent = getSaveResultIntent(context, 3, enterToolsbar);
        intent.putExtra("security_test_success", success);
        intent.putExtra("security_step", step);
        if (extra != null) {
            intent.putExtra("extra", extra.intValue());
        }
        start(context, intent);
    }

    // state 5 done, 6 on a mobile connection, 7 no network.
    public static void toSaveResultCheckWifi(Context context, int state, boolean enterToolsbar) {
        Intent intent = getSaveResultIntent(context, 4, enterToolsbar);
        intent.putExtra("state", state);
        start(context, intent);
    }

    // A finished speed test: startFrom 2 on its own, 5 at the end of all checks.
    public static void toSaveResultCheckAllNormal(Context context, int startFrom, long dnsSpeed, long httpSpeed,
                                                  boolean enterToolsbar,
                                                  com.belvilix.easynet.utils.SpeedTester.SpeedTestInfo info) {
        Intent intent = getSaveResultIntent(context, startFrom, enterToolsbar);
        intent.putExtra("speed_test_success", true);
        intent.putExtra("dns_speed", dnsSpeed);
        intent.putExtra("http_speed", httpSpeed);
        intent.putExtra("extra", info);
        start(context, intent);
    }

    // A speed test whose download failed twice.
    public static void toSaveResultCheckSpeedError(Context context, long dnsSpeed, boolean enterToolsbar,
                                                   com.belvilix.easynet.utils.SpeedTester.SpeedTestInfo info) {
        Intent intent = getSaveResultIntent(context, 2, enterToolsbar);
        intent.putExtra("speed_test_success", false);
        intent.putExtra("dns_speed", dnsSpeed);
        intent.putExtra("extra", info);
        start(context, intent);
    }

    // The monthly plan just saved, in bytes; a negative total: no plan.
    public static void toSaveResultDataPlan(Context context, long total) {
        Intent intent = getSaveResultIntent(context, 6, false);
        intent.putExtra("data_plan_total_value", total);
        start(context, intent);
    }

    // The firewall turned on or off; recommended: turned on with the recommended apps blocked.
    public static void toSaveResultFirewall(Context context, boolean enabled, boolean recommended) {
        Intent intent = getSaveResultIntent(context, recommended ? 9 : 8, false);
        intent.putExtra("nm_vpn_is_enabled", enabled);
        start(context, intent);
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

    // Speed boost from a tool-bar notification: type (PushToolsBar_type, 10 lists apps with open
    // connections) and the apps it carries (PushToolsBar_data); tag names the click.
    public static Intent getSpeedBoostIntent(Context context, String tag,
            java.util.HashMap<String, Long> appList, int type, boolean enterToolsbar) {
        Intent intent = new Intent(context, SpeedBoostActivity.class);
        intent.putExtra("NOTIFICATION_FLAG", tag);
        intent.putExtra("PushToolsBar_type", type);
        intent.putExtra("PushToolsBar_data", appList);
        intent.putExtra("enter_tools_bar", enterToolsbar);
        return intent;
    }

    public static Intent getProcessInfoIntentNotify(Context context, String tag, boolean enterToolsbar) {
        Intent intent = new Intent(context, SpeedBoostActivity.class);
        intent.putExtra("NOTIFICATION_FLAG", tag);
        intent.putExtra("enter_tools_bar", enterToolsbar);
        return intent;
    }

    // The ignore list; the caller gets onActivityResult(requestCode) on return.
    public static void toAppIgnoreList(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AppIgnoreListActivity.class), requestCode);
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

    // The plan setting; its result comes back to the activity with this request code (MainActivity
    // hands code 0 to the plan tab, which then refreshes).
    public static void toDataPlanSetting(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, DataPlanSettingActivity.class), requestCode);
    }

    // The firewall screen (FirewallAppListActivity); openFirewall starts turning the firewall on
    // when it is off.
    public static Intent getFirewallAppListIntent(Context context, boolean openFirewall) {
        Intent intent = new Intent(context, FirewallAppListActivity.class);
        intent.putExtra(FirewallAppListActivity.EXTRA_OPEN_FIREWALL, openFirewall);
        return intent;
    }

    // The plan tab's "Turn on firewall" comes here while the firewall is off, so it starts turning
    // it on; with the firewall on this is the plain app list.
    public static void toFirewallAppList(Context context) {
        start(context, getFirewallAppListIntent(context, true));
    }

    // The firewall log: the blocked apps with how often each was blocked.
    public static void toFirewallLog(Context context) {
        Intent intent = getFirewallAppListIntent(context, false);
        intent.putExtra(FirewallAppListActivity.EXTRA_MODE, FirewallAppListActivity.MODE_LOG);
        start(context, intent);
    }

    // The firewall screen narrowed to the apps the filter names.
    public static Intent getFirewallIntent(Context context, com.belvilix.easynet.beans.BlockedAppsFilter filter,
                                           boolean openFirewall) {
        Intent intent = getFirewallAppListIntent(context, openFirewall);
        intent.putExtra(FirewallAppListActivity.EXTRA_MODE, FirewallAppListActivity.MODE_FILTER);
        intent.putExtra(FirewallAppListActivity.EXTRA_FILTER, filter);
        return intent;
    }

    // The firewall screen with the recommended apps (data used while the screen was locked) first.
    public static Intent getFirewallRecommendIntent(Context context,
                                                    java.util.List<com.belvilix.easynet.domain.NetControlInfo> infos,
                                                    boolean openFirewall) {
        Intent intent = getFirewallAppListIntent(context, openFirewall);
        intent.putExtra(FirewallAppListActivity.EXTRA_MODE, FirewallAppListActivity.MODE_RECOMMEND);
        intent.putExtra(FirewallAppListActivity.EXTRA_RECOMMEND,
                infos != null ? new java.util.ArrayList<com.belvilix.easynet.domain.NetControlInfo>(infos) : null);
        return intent;
    }

    // The firewall's first reminder, a dialog that opens the firewall.
    public static void toFirewallFirstRemindDialog(Context context) {
        start(context, new Intent(context, FirewallFirstRemindActivity.class));
    }

    public static void toDevices(Context context) {
        start(context, new Intent(context, DevicesNeoActivity.class));
    }

    // The devices screen; "from" tells where it was opened (1 the new-device notification).
    public static Intent getDevicesIntent(Context context, int from) {
        Intent intent = new Intent(context, DevicesNeoActivity.class);
        intent.putExtra("from", from);
        return intent;
    }

    // The device-protection records of network ssid (null: the connected one); "from" as above.
    public static Intent getSpyProtect(Context context, String ssid, int from) {
        Intent intent = new Intent(context, SpyProtectActivity.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("from", from);
        return intent;
    }

    // The daily data usage report is shown by the main screen's plan tab.
    public static Intent getDataUsageReportIntent(Context context, boolean enterToolsbar) {
        return getMainIntent(context, 1, enterToolsbar);
    }

    // News with the weather of location: no screen of its own, the main screen's home tab opens.
    public static Intent getNewsToastIntent(Context context, com.belvilix.easynet.weather.Address location,
            java.util.ArrayList<com.belvilix.easynet.beans.HubiiArticle> articles, String tag) {
        Intent intent = getMainIntent(context, 0, true);
        intent.putExtra("NOTIFICATION_FLAG", tag);
        return intent;
    }

    public static void toWhatsNewActivity(Context context) {
        start(context, new Intent(context, WhatsNewActicity.class));
    }

    // The golden ball shows the "COLORFUL_EGG" native ad in a dialog once it has loaded; a click
    // on the ad closes it.
    public static void toGoldenballAd(final Activity activity) {
        FrameLayout adRoot = new FrameLayout(activity);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.setContentView(adRoot);
        dialog.setCanceledOnTouchOutside(true);
        AdManager adManager = new AdManager();
        adManager.activity = activity;
        adManager.context = activity;
        AdConfigHelper.setAdId(adManager, "COLORFUL_EGG");
        adManager.facebookLayoutId = R.layout.facebook_native_full_ads;
        adManager.adRootView = adRoot;
        adManager.setCallback(new AdManager.AdCallback() {
            @Override
            public void onFbLoaded() {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }

            @Override
            public void onFbClicked() {
                dialog.dismiss();
            }
        });
        adManager.initAd();
        adManager.refreshAd();
    }

}
