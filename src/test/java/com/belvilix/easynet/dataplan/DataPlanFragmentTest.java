/*
 * Drives the plan tab inside a TabsHost. Each test seeds SIM state, today's mobile usage and plan
 * preferences, starts the host, then waits for or asserts on view text. Flows that leave the tab,
 * such as the plan setting and firewall screens, are followed by taking the started intent and
 * building that activity with Robolectric. The test then acts on it and checks both the stored
 * settings and the result intent it starts. A new host is made before each test and stopped after
 * it.
 */
package com.belvilix.easynet.dataplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.ActivityNavigator;
import com.belvilix.easynet.activity.DataPlanSettingActivity;
import com.belvilix.easynet.activity.FirewallAppListActivity;
import com.belvilix.easynet.activity.MainActivity;
import com.belvilix.easynet.activity.SaveResultActivity;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.manager.RefreshTimeManager;
import com.belvilix.easynet.utils.FileSizeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The plan tab: plan figures and setting, no-SIM view; firewall. */
@RunWith(RobolectricTestRunner.class)
public class DataPlanFragmentTest {
    /**
     * One MB as 1,048,576 bytes, so 500 * MB is 524,288,000, the value the setting screen is
     * expected to store.
     */
    private static final long MB = 1024L * 1024;
    private TabsHost host;

    @Before
    public void setUp() {
        host = new TabsHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Sets the SIM state on the shadow TelephonyManager; tests call it before host.start so the
     * tab reads it when built.
     */
    private void simState(int state) {
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(state);
    }

    /** Mobile data used today, as TrafficRankManager counts it. */
    private void usedToday(long bytes) {
        // The key is mobile_day_ plus today's date as yyyyMMdd in the US locale; commit writes at
        // once, so the value is in place before the host starts.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        host.app.getSharedPreferences("traffic_rank", Context.MODE_PRIVATE).edit()
                .putLong("mobile_day_" + day, bytes).commit();
    }

    private String text(int id) {
        return ((TextView) host.main.findViewById(id)).getText().toString();
    }

    /**
     * The comparison is handed to TabsHost.await instead of being asserted once, and the
     * parameters are final so the anonymous class can use them.
     */
    private void awaitText(final int id, final String expected) throws Exception {
        TabsHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(id));
            }
        });
    }

    @Test
    public void planSettingGivesRemainingWithTodayAndMonthUsage() throws Exception {
        simState(TelephonyManager.SIM_STATE_READY);
        usedToday(100 * MB);
        host.start();
        awaitText(R.id.today_flow, "100");
        assertEquals("MB", text(R.id.today_flow_unit));
        assertEquals("100", text(R.id.month_flow));
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.data_plan_no_set).getVisibility());

        // Earlier started intents are cleared so the one taken after the click comes from the
        // click.
        host.drainStarted();
        host.main.findViewById(R.id.layout_data_plan).performClick();
        ShadowActivity.IntentForResult setting = shadowOf(host.main).getNextStartedActivityForResult();
        assertEquals(DataPlanSettingActivity.class.getName(), setting.intent.getComponent().getClassName());
        // The setting screen is opened for result with request code 0; receiveResult below hands
        // back the same intent so the tab gets that request's result.
        assertEquals(0, setting.requestCode);
        DataPlanSettingActivity screen = Robolectric.buildActivity(DataPlanSettingActivity.class, setting.intent).setup().get();
        ((EditText) screen.findViewById(R.id.plan_setting_edit)).setText("500");
        // Saving 500 must finish the screen with RESULT_OK and store 500 MB in bytes under
        // total_data_flow. It must also start SaveResultActivity with start_from 6 and the plan
        // value.
        screen.findViewById(R.id.plan_setting_save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(500 * MB, new PreferenceStore(host.app).getLong("total_data_flow", -1));
        Intent result = host.nextStarted(screen);
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(6, result.getIntExtra("start_from", -1));
        assertEquals(500 * MB, result.getLongExtra("data_plan_total_value", -1));

        // Delivers the saved result to the main activity, after which the tab is expected to show
        // the plan figures.
        shadowOf(host.main).receiveResult(setting.intent, Activity.RESULT_OK, null);
        // usage before the plan was set does not count against it
        awaitText(R.id.data_plan_surplus_flow, "500");
        assertEquals("Remaining", text(R.id.data_plan_surplus));
        assertEquals("Plan: 500 MB", text(R.id.data_plan_total_flow));
        assertEquals(View.GONE, host.main.findViewById(R.id.data_plan_no_set).getVisibility());
    }

    @Test
    public void usageOverThePlanShowsExceeded() throws Exception {
        simState(TelephonyManager.SIM_STATE_READY);
        usedToday(100 * MB);
        PreferenceStore settings = new PreferenceStore(host.app);
        settings.setLong("total_data_flow", 50 * MB);
        settings.setLong("use_data_flow", 20 * MB);
        settings.setLong("last_total_data_flow", 40 * MB);
        host.start();
        // 20 MB counted before, 60 MB since: 80 MB used of 50, 30 MB over
        awaitText(R.id.data_plan_surplus_flow, FileSizeUtils.formatFileSize(host.app, 30 * MB, false));
        // The awaited 30 MB figure is formatted with FileSizeUtils, so it follows the app's own
        // size format; the label then reads Exceeded.
        assertEquals("Exceeded", text(R.id.data_plan_surplus));
        // Going over the plan also turns the figure orange.
        assertEquals(host.main.getResources().getColor(R.color.background_orang),
                ((TextView) host.main.findViewById(R.id.data_plan_surplus_flow)).getCurrentTextColor());
    }

    @Test
    public void figuresStillRefreshAfterThePlanViewIsRebuilt() throws Exception {
        simState(TelephonyManager.SIM_STATE_READY);
        usedToday(100 * MB);
        host.start();
        awaitText(R.id.today_flow, "100");
        // the pager takes the tab's view down and, past the five-minute gap, builds it again
        DataPlanFragment plan = host.fragment(DataPlanFragment.class);
        // Detaching takes the view down; usage then rises to 200 MB while the tab has no view.
        host.main.getFragmentManager().beginTransaction().detach(plan).commitNow();
        usedToday(200 * MB);
        // Resets the refresh time stored in com.powerwifi_pref before reattaching, so the rebuilt
        // view is expected to load today's 200 MB instead of keeping 100.
        RefreshTimeManager.initRefreshTime(host.app.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE));
        host.main.getFragmentManager().beginTransaction().attach(plan).commitNow();
        awaitText(R.id.today_flow, "200");
    }

    @Test
    public void noSimShowsTheNoSimView() {
        simState(TelephonyManager.SIM_STATE_ABSENT);
        host.start();
        // With the SIM absent, the no-SIM layout replaces the normal one.
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.layout_no_sim).getVisibility());
        assertEquals(View.GONE, host.main.findViewById(R.id.layout_normal).getVisibility());

        host.drainStarted();
        // The no-SIM button opens MainActivity at fragment index 1.
        host.main.findViewById(R.id.btn_view_wifi_data).performClick();
        Intent usage = host.nextStarted(host.main);
        assertEquals(MainActivity.class.getName(), usage.getComponent().getClassName());
        assertEquals(1, usage.getIntExtra("fragment_index", -1));
    }

    @Test
    public void firewallButtonAsksVpnConsentAndRecordsTheFirewallOn() {
        Intent consent = new Intent("android.net.vpn.SETUP_VPN");
        // A non-null prepare result means VPN consent is still needed, so the firewall screen must
        // ask with this intent.
        ShadowVpnService.setPrepareResult(consent);
        // One installed app, so the firewall list is expected to hold exactly one entry.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(host.app.getPackageManager()).installPackage(game);
        host.start();
        assertEquals("Turn on firewall", text(R.id.btn_open_firewall));

        host.drainStarted();
        host.main.findViewById(R.id.btn_open_firewall).performClick();
        Intent open = host.nextStarted(host.main);
        assertEquals(FirewallAppListActivity.class.getName(), open.getComponent().getClassName());
        FirewallAppListActivity firewall = Robolectric.buildActivity(FirewallAppListActivity.class, open).setup().get();
        // Building the firewall screen starts the consent request for result; granting it below
        // turns the VPN on.
        ShadowActivity.IntentForResult asked = shadowOf(firewall).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), asked.intent.getAction());
        shadowOf(firewall).receiveResult(asked.intent, Activity.RESULT_OK, null);
        TabsHost.idle();
        assertTrue(DataUsageManager.getInstance(host.app).isEnableNMVPN());
        // The grant also starts a result screen with start_from 8 and nm_vpn_is_enabled true.
        Intent result = host.nextStarted(firewall);
        assertEquals(8, result.getIntExtra("start_from", -1));
        assertTrue(result.getBooleanExtra("nm_vpn_is_enabled", false));
        assertEquals("Firewall is on", ((TextView) firewall.findViewById(R.id.firewall_state)).getText().toString());
        ListView apps = (ListView) firewall.findViewById(R.id.firewall_list);
        assertEquals(1, apps.getAdapter().getCount());
        // Clicking the only entry blocks the game and updates the summary.
        shadowOf(apps).performItemClick(0);
        assertTrue(DataUsageManager.getInstance(host.app).isAppBlocked("com.example.game"));
        assertEquals("1 apps blocked, 0 blocks",
                ((TextView) firewall.findViewById(R.id.firewall_summary)).getText().toString());

        // Pausing and resuming the main activity makes the tab reread the firewall state, so the
        // button now opens the log.
        host.controller.pause().resume();
        assertEquals("Firewall log", text(R.id.btn_open_firewall));
        host.drainStarted();
        host.main.findViewById(R.id.btn_open_firewall).performClick();
        assertEquals(FirewallAppListActivity.MODE_LOG,
                host.nextStarted(host.main).getIntExtra(FirewallAppListActivity.EXTRA_MODE, -1));
    }

    @Test
    public void firewallSwitchTurnsItOffAndEndsOnItsResult() {
        // The VPN is on before the screen is built, so the switch click turns it off.
        DataUsageManager.getInstance(host.app).enableNMVPN();
        FirewallAppListActivity firewall = Robolectric.buildActivity(FirewallAppListActivity.class,
                ActivityNavigator.getFirewallAppListIntent(host.app, false)).setup().get();
        firewall.findViewById(R.id.firewall_switch).performClick();
        TabsHost.idle();
        assertFalse(DataUsageManager.getInstance(host.app).isEnableNMVPN());
        Intent result = host.nextStarted(firewall);
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(8, result.getIntExtra("start_from", -1));
        // The default is true, so a false here must come from the extra itself.
        assertFalse(result.getBooleanExtra("nm_vpn_is_enabled", true));
    }
}
