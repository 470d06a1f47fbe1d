/*
 * Drives the screen-lock rules through broadcasts. setUp creates WifiRemoteService on a connected
 * mobile network. The screen helper sets the interactive state, broadcasts a screen action, runs
 * the main looper and returns the started activity, if any. Settings are either seeded into
 * PreferenceStore under the keys the server fills, or fetched from a local BackendServer whose
 * address goes through the easynet.server system property.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.belvilix.easynet.activity.ScreenLockProtectActivity;
import com.belvilix.easynet.backend.BackendServer;
import com.belvilix.easynet.service.WifiRemoteService;
import com.belvilix.easynet.utils.QuickChargeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

/** ScreenLockManager opens the screen-lock protect screen by its rules, with settings from the server. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockManagerTest {
    private Application app;
    private ServiceController<WifiRemoteService> service;
    private PowerManager power;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // The service is created before each test and destroyed in tearDown, so every test starts
        // with a fresh one.
        service = Robolectric.buildService(WifiRemoteService.class).create();
        // Drops any activity started while the service was created, so a test's first
        // getNextStartedActivity only sees what its own broadcast caused.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private String screen(String action, boolean interactive) {
        shadowOf(power).setIsInteractive(interactive);
        app.sendBroadcast(new Intent(action));
        // Two seconds of simulated time lets delayed work posted within that window run before the
        // result is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Null means nothing was started, so each test can assert either outcome with one call.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void screenOffWithTheFirewallOffShowsThenWaitsTwoHours() {
        PreferenceStore store = new PreferenceStore(app);
        // the server's settings: no least data use with the firewall off, five shows a day
        store.setLong("lock_controller_flow_disable", 0);
        store.setInt("lock_controller_times_day", 5);

        assertEquals(ScreenLockProtectActivity.class.getName(), screen(Intent.ACTION_SCREEN_OFF, false));
        assertEquals(1, QuickChargeUtils.getTodayScreenLockShowFrequency(app));
        assertNull(screen(Intent.ACTION_SCREEN_ON, true));
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        // A second screen-off one minute later starts nothing, because the gap since the last show
        // is too short.
        assertNull(screen(Intent.ACTION_SCREEN_OFF, false));
        // Moving the last-show stamp two hours back is enough to let the next screen-off show the
        // activity again.
        store.setLong(QuickChargeUtils.KEY_LAST_SCREEN_OFF_LOCK_PRESENT, System.currentTimeMillis() - 2 * 3600 * 1000L);
        assertEquals(ScreenLockProtectActivity.class.getName(), screen(Intent.ACTION_SCREEN_OFF, false));
    }

    @Test
    public void screenOnBringsBackTheLockScreenOnlyWithTheFirewallOn() {
        // The lock screen is marked as showing, but with the firewall still off, screen-on does
        // not bring it back.
        QuickChargeUtils.setScreenLockShowing(app, true);
        assertNull(screen(Intent.ACTION_SCREEN_ON, true));

        // Turning the firewall on is the only change before the second screen-on, which now
        // restarts the protect activity.
        DataUsageManager.getInstance(app).enableNMVPN();
        assertEquals(ScreenLockProtectActivity.class.getName(), screen(Intent.ACTION_SCREEN_ON, true));
    }

    @Test
    public void aStoppedServiceNoLongerHearsCalls() {
        service.destroy();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        // Every broadcast the app sent is checked, and none may carry the finish-lock-screen
        // action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("com.belvilix.easynet.action_finish_lock_screen", sent.getAction());
        }
    }

    @Test
    public void settingsFromTheServerAreStoredAndRead() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back for the property
        // below.
        BackendServer server = new BackendServer(0);
        server.start();
        System.setProperty("easynet.server", "http://127.0.0.1:" + server.getPort());
        try {
            assertEquals(1, ScreenLockManager.getOffShowTimesDay(app));
            ScreenLockManager.getScreenSettingFromServer(app);
            PreferenceStore store = new PreferenceStore(app);
            // The fetch completes asynchronously. The loop polls up to 100 × 50 ms, five seconds
            // in all, and idles the main looper each round so work posted back to it can run,
            // until the times-per-day key is stored.
            for (int i = 0; i < 100 && !store.contains("lock_controller_times_day"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, ScreenLockManager.getOffShowTimesDay(app));
            assertEquals(50000L, ScreenLockManager.getLockSetting(app)[2]);
            assertTrue(ScreenLockManager.isBetweenShowSlot(app, 23));
        } finally {
            // Clearing the property and stopping the server in finally keeps a failed assertion
            // from leaving later tests pointed at a stopped server.
            System.clearProperty("easynet.server");
            server.stop();
        }
    }
}
