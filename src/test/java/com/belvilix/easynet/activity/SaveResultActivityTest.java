/*
 * Opens SaveResultActivity the ways the app does, through ActivityNavigator calls or hand-built
 * intents with a start_from value, and checks what each shows. The helpers open and opened build
 * the screen from an intent and then run the main looper 1.5 s, so delayed work such as loading
 * the ad has time to finish. The tests cover a boost result with its ad, the card shown after an
 * ad click and a quick-charge tap, each entry's title, and a refused VPN consent for the firewall
 * card. Preferences-backed state (quick charge, the praise flag, the VPN setting) is read back
 * through its helpers.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.utils.BoostStats;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.QuickChargeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

/** The result screen for each way into it, with its ad and cards. */
@RunWith(RobolectricTestRunner.class)
public class SaveResultActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Setup then 1.5 s of main-looper time for posted and delayed work.
     */
    private SaveResultActivity open(Intent intent) {
        SaveResultActivity page = Robolectric.buildActivity(SaveResultActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return page;
    }

    /** The result screen a navigator call opens. */
    private SaveResultActivity opened() {
        // Takes the intent the last navigator call recorded, so the call must come just before.
        return open(shadowOf(app).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void boostResultShowsTheGainThenTheAdAndAfterAnAdClickTheQuickChargeCard() {
        // The gain 12 shows as "12%", and 2 and 7 fill the apps-stopped and connections-closed
        // line.
        ActivityNavigator.toSaveResultSpeedBoost(app, false, 3, 12, false, 2, 7);
        // The controller is kept so the test can pause and resume the screen later.
        ActivityController<SaveResultActivity> controller = Robolectric.buildActivity(SaveResultActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        SaveResultActivity page = controller.get();
        assertEquals(app.getString(R.string.speed_boost_result_optimized), text(page, R.id.speed_test_success_text));
        assertEquals("12%", text(page, R.id.speed_test_success_desc));
        assertEquals("2 apps stopped, 7 connections closed", text(page, R.id.speed_test_success_text_small));
        // The ad came in; the cards make way for it until it is clicked.
        assertFalse(text(page, R.id.nativeAdTitle).isEmpty());
        // While the ad is shown, the cards are hidden.
        assertEquals(View.GONE, page.findViewById(R.id.function_ad_layout).getVisibility());
        page.findViewById(R.id.nativeAdTitle).performClick();
        // Pausing and resuming stands for leaving the app through the ad and coming back.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // On return the ad gives way to the cards.
        assertEquals(View.GONE, page.findViewById(R.id.ll_adview).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.function_ad_layout).getVisibility());

        // Quick charging is off, so its card offers it; a tap turns it on.
        assertEquals(app.getString(R.string.setting_quick_charge), text(page, R.id.firewall_ad_title));
        page.findViewById(R.id.ll_quick_charge_card).performClick();
        // 400 ms lets the card's follow-up run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The tap stores quick charging as on, and the card changes its text to report it.
        assertTrue(QuickChargeUtils.isQuickChargeOn(app));
        assertEquals(app.getString(R.string.quick_charge_opensuccess_desc), text(page, R.id.firewall_ad_description));
    }

    @Test
    public void eachWayInShowsItsOwnResult() {
        // Each hand-built case copies this base intent, so one case's extras never reach the next.
        Intent intent = new Intent(app, SaveResultActivity.class);
        ActivityNavigator.toSaveResultSpeedBoost(app, false, 1, 0, false, 0, 0);
        assertEquals(app.getString(R.string.best_state), text(opened(), R.id.result_status_title));
        // The last argument, 4, is the connection count shown as the description.
        ActivityNavigator.toSaveResultSpeedBoost(app, true, 3, 0, false, 0, 4);
        SaveResultActivity page = opened();
        assertEquals(app.getString(R.string.boost_result_connections_title), text(page, R.id.result_status_title));
        assertEquals("4", text(page, R.id.result_status_desc));
        ActivityNavigator.toSaveResultCheckWifi(app, 7, false);
        assertEquals(app.getString(R.string.result_no_network_title), text(opened(), R.id.result_status_title));

        // Entry 5 is the result after all checks, with a speed of 3,000,000.
        page = open(new Intent(intent).putExtra("start_from", 5).putExtra("http_speed", 3000000L));
        assertEquals(app.getString(R.string.optimize_all), text(page, R.id.speed_test_success_text));
        assertEquals(FormatUtils.formatSpeed(3000000), text(page, R.id.tv_result_all_speed));
        // After all checks the praise button grows in; a tap opens the store page once.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(1f, page.findViewById(R.id.iv_action_praise_share).getScaleX(), 0f);
        page.findViewById(R.id.iv_action_praise_share).performClick();
        // The tap opens a view intent whose URI names this app's package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains(app.getPackageName()));
        // After the tap the stored flag is false.
        assertFalse(BoostStats.getIsAgreeShowDialog(app));
        // 2L << 30 is 2,147,483,648 bytes (2 GiB) as the plan total.
        page = open(new Intent(intent).putExtra("start_from", 6).putExtra("data_plan_total_value", 2L << 30));
        assertEquals(app.getString(R.string.result_data_plan_title), text(page, R.id.result_status_title));
        // Entry 8 with the VPN off shows the firewall-off title; entry 9 recommends the firewall.
        page = open(new Intent(intent).putExtra("start_from", 8).putExtra("nm_vpn_is_enabled", false));
        assertEquals(app.getString(R.string.result_firewall_off_title), text(page, R.id.result_status_title));
        page = open(new Intent(intent).putExtra("start_from", 9));
        assertEquals(app.getString(R.string.result_firewall_recommend_title), text(page, R.id.result_status_title));
        // A speed test that failed without a DNS answer.
        ActivityNavigator.toSaveResultCheckSpeedError(app, 0, false, null);
        page = opened();
        assertEquals(app.getString(R.string.result_panel_error_title), text(page, R.id.tv_result_panel_title));
        // This error result shows no ad view.
        assertEquals(View.GONE, page.findViewById(R.id.ll_adview).getVisibility());
    }

    @Test
    public void refusedVpnConsentLeavesTheFirewallCardOff() {
        // Quick charging already on, and prepare returning an intent means VPN consent still has
        // to be asked.
        QuickChargeUtils.setQuickChargeOn(app, true);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ActivityNavigator.toSaveResultCheckWifi(app, 6, false);
        SaveResultActivity page = opened();
        // With quick charging on, the quick-charge card is absent from the layout.
        assertNull(page.findViewById(R.id.ll_quick_charge_card));
        // The tap shows a dialog and starts the system consent screen for a result.
        page.findViewById(R.id.ll_firewall_banner_ad).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult consent = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull(consent);
        // Answering RESULT_CANCELED plays a user who refuses.
        shadowOf(page).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        // Runs the timed follow-up, then anything still queued.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.save_result_ad_firewall_open_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.save_result_ad_firewall_title), text(page, R.id.firewall_ad_title));
        // The firewall VPN setting stays off after the refusal.
        assertFalse(DataUsageManager.getInstance(app).isEnableNMVPN());
    }
}
