/*
 * Each test runs one check of CheckAllActivity from start to result under Robolectric. setUp fakes
 * a connected WPA2 Wi-Fi "Home" at -60 dBm through the connectivity, Wi-Fi and scan-result shadows
 * and a sticky EventBus event. It points the DNS, HTTPS and ARP inputs at this machine through
 * system properties and the static WifiHelper.arpTable field. A test may change a property or the
 * scan result, then calls start with a check tag and runToResult, and inspects the result intent
 * and the SaveResultActivity built from it. System properties and the static field outlive a test,
 * so tearDown clears and restores them.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.backend.BackendServer;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.utils.BoostStats;
import com.belvilix.easynet.utils.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/** Security check, Wi-Fi acceleration and speed test: each from its start to its result. */
@RunWith(RobolectricTestRunner.class)
public class CheckAllActivityTest {
    /**
     * One BSSID is shared by the connection info and the scan result, and the acceleration test
     * expects it back in the saved preferences.
     */
    private static final String BSSID = "aa:bb:cc:00:00:01";
    /**
     * Every property any test here sets, so tearDown can clear them all; system properties are
     * JVM-wide and would otherwise leak into later tests.
     */
    private static final String[] PROPERTIES = {WifiHelper.PROPERTY_DNS_HOST, WifiHelper.PROPERTY_DNS_EXPECTED,
            WifiHelper.PROPERTY_HTTPS_URL, "easynet.dns.domains", "easynet.speedtest.urls"};

    /**
     * Supplies a fresh empty file to stand as the ARP table; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application, so preferences such as the boost count
        // start empty.
        app = RuntimeEnvironment.getApplication();
        // Connected to the WPA2 Wi-Fi "Home" at -60 dBm, as the background service reports it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The connectivity shadow must report Wi-Fi as active as well; the sticky event alone does
        // not change what ConnectivityManager returns.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // Clears sticky events left by an earlier test so only this connection state is delivered.
        EventBus.getDefault().removeAllStickyEvents();
        // Posted sticky so a subscriber that registers later, when the screen starts, still
        // receives it.
        EventBus.getDefault().postSticky(new EventConnectionTypeChanged(wifi));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-60);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        // The default scan result is WPA2; anOpenNetworkFailsAtTheEncryptionStep replaces it
        // before starting the screen.
        scanResult("[WPA2-PSK-CCMP][ESS]");
        // The DNS, ARP and HTTPS checks answer from this machine: all safe.
        System.setProperty(WifiHelper.PROPERTY_DNS_HOST, "127.0.0.1");
        System.setProperty(WifiHelper.PROPERTY_DNS_EXPECTED, "127.0.0.1");
        // The HTTPS check gets a port that was free a moment ago and now has no listener.
        System.setProperty(WifiHelper.PROPERTY_HTTPS_URL, "https://127.0.0.1:" + closedPort() + "/");
        // An empty ARP table file in place of the system one.
        arpTable(folder.newFile("arp").getPath());
    }

    @After
    public void tearDown() throws Exception {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        // The field is static, so without this it would keep the deleted temp file's path for
        // later tests.
        arpTable("/proc/net/arp");
    }

    private void scanResult(String capabilities) {
        // Level -60 and 2412 MHz (2.4 GHz channel 1) match the connection info set in setUp.
        ScanResult result = ShadowScanResult.newInstance("Home", BSSID, capabilities, -60, 2412);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(result));
    }

    private static void arpTable(String path) throws Exception {
        // Set by reflection because the field is private; the null target works because it is
        // static.
        Field field = WifiHelper.class.getDeclaredField("arpTable");
        field.setAccessible(true);
        field.set(null, path);
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the OS pick a free port; closing the socket frees it again.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Opens the check screen the way the home screen does. */
    private CheckAllActivity start(int checkTag) {
        // The navigator starts the screen on the application context; Robolectric records the
        // intent instead of launching it. Tags used here: 1 speed test, 2 security, 3
        // acceleration.
        ActivityNavigator.toCheckAll(app, 1, checkTag);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs the lifecycle through resume, which starts the check.
        return Robolectric.buildActivity(CheckAllActivity.class, intent).setup().get();
    }

    /** Lets the worker threads and the main looper run until the screen opens the next one. */
    private static Intent runToResult(Activity activity, int seconds) throws InterruptedException {
        // Each pass sleeps 25 ms of real time for the worker threads and advances the main looper
        // 50 ms. So 15 seconds gives 300 passes: 15 s of looper time but only about 7.5 s of
        // sleep.
        for (int i = 0; i < seconds * 20; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // Handing over to the result screen must also finish the check screen.
                assertTrue(activity.isFinishing());
                return next;
            }
            Thread.sleep(25);
            // Advancing the looper clock runs main-thread callbacks the workers posted and any
            // delayed steps.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Fails the test rather than looping forever when the screen never opens another.
        throw new AssertionError("no result within " + seconds + " s");
    }

    private static SaveResultActivity show(Intent result) {
        // Any result must target SaveResultActivity before the test builds it.
        assertEquals(SaveResultActivity.class.getName(), result.getComponent().getClassName());
        return Robolectric.buildActivity(SaveResultActivity.class, result).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void securityCheckPassingEveryStepShowsTheSafeResult() throws Exception {
        // Tag 2 is the security check; the result marks it as coming from entry 3.
        Intent result = runToResult(start(2), 15);
        assertEquals(3, result.getIntExtra("start_from", 0));
        // The default true or false in these extra reads is the opposite of the expected value, so
        // a missing extra fails the assert.
        assertTrue(result.getBooleanExtra("security_test_success", false));
        SaveResultActivity page = show(result);
        assertEquals(app.getString(R.string.security_check_success), text(page, R.id.speed_test_success_text));
        // A fully passed check shows 100%.
        assertEquals("100%", text(page, R.id.speed_test_success_desc));
    }

    @Test
    public void aFailingSecurityStepEndsTheCheckWithThatStep() throws Exception {
        // Without an expected answer, 127.0.0.1 for the check host is a hijacked DNS.
        System.clearProperty(WifiHelper.PROPERTY_DNS_EXPECTED);
        Intent result = runToResult(start(2), 15);
        assertFalse(result.getBooleanExtra("security_test_success", true));
        // Step 2 is the DNS step; encryption is step 1.
        assertEquals(2, result.getIntExtra("security_step", 0));
        assertEquals(app.getString(R.string.result_security_dns_title), text(show(result), R.id.result_status_title));
    }

    @Test
    public void anOpenNetworkFailsAtTheEncryptionStep() throws Exception {
        // Only "[ESS]", so the scan result advertises no WPA or WEP security.
        scanResult("[ESS]");
        Intent result = runToResult(start(2), 15);
        assertEquals(1, result.getIntExtra("security_step", 0));
        SaveResultActivity page = show(result);
        // An open network shows the result panel with its own title instead of the plain status
        // line.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_result_panel).getVisibility());
        assertEquals(app.getString(R.string.result_panel_open_title), text(page, R.id.tv_result_panel_title));
    }

    @Test
    public void accelerationShowsTheSignalGainAndCountsABoost() throws Exception {
        // Taken before the run so the stored boost time can be bracketed between it and the time
        // after.
        long before = System.currentTimeMillis();
        Intent result = runToResult(start(3), 20);
        assertEquals(4, result.getIntExtra("start_from", 0));
        // The test expects the result intent to carry start_from 4 and state 5.
        assertEquals(5, result.getIntExtra("state", 0));
        // One boost on an empty store makes the count 1.
        assertEquals(1, BoostStats.getCleanTimes(app));
        long lastBoost = BoostStats.getLastBoostTime(app);
        assertTrue("last boost " + lastBoost, lastBoost >= before && lastBoost <= System.currentTimeMillis());

        SaveResultActivity page = show(result);
        // -60 dBm is 80 %, which the acceleration raises by (95 - 80) / 3 = 5 %.
        assertEquals(app.getString(R.string.has_been_improve), text(page, R.id.speed_test_success_text));
        assertEquals("5%", text(page, R.id.speed_test_success_desc));
        // The gain is saved per network, keyed by the connected BSSID.
        SharedPreferences prefs = app.getSharedPreferences("wifiAcceleration", 0);
        assertEquals(BSSID, prefs.getString("KEY_BSSID", null));
        assertEquals(5, prefs.getInt("improve", -1));
    }

    @Test
    public void speedTestRetriesTheSecondServerAndShowsTheSpeed() throws Exception {
        // Port 0 lets the back-end replacement pick a free port, read back through getPort.
        BackendServer server = new BackendServer(0);
        server.start();
        try {
            // IP literals resolve without a DNS query, so each lookup takes about 0 ms.
            System.setProperty("easynet.dns.domains", "127.0.0.1,127.0.0.1,127.0.0.1");
            // The first server has no listener, so the download must fall back to the second,
            // which serves 300,000 bytes.
            System.setProperty("easynet.speedtest.urls", "http://127.0.0.1:" + closedPort() + "/speedtest,"
                    + "http://127.0.0.1:" + server.getPort() + "/speedtest?size=300000");
            CheckAllActivity check = start(1);
            Intent result = runToResult(check, 20);
            assertEquals(2, result.getIntExtra("start_from", 0));
            // Lookups of 0 ms count as 10 ms.
            assertEquals(10, result.getLongExtra("dns_speed", -1));
            // The speed is the 300,000 bytes over the whole seconds the download took (at least one).
            long httpSpeed = result.getLongExtra("http_speed", -1);
            // E.g. a 1 s download gives 300000 and 2 s gives 150000; a speed above 300000 would
            // mean a duration under one second.
            assertTrue("speed " + httpSpeed, httpSpeed > 0 && httpSpeed <= 300000 && 300000 % httpSpeed == 0);
            SaveResultActivity page = show(result);
            // The page formats the same value with the same helper.
            assertEquals(FormatUtils.formatSpeed(httpSpeed), text(page, R.id.speed_test_success_desc));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void speedTestFailingTwiceShowsTheSiteError() throws Exception {
        System.setProperty("easynet.dns.domains", "127.0.0.1,127.0.0.1,127.0.0.1");
        // The only speed-test URL has no listener, so no download can succeed.
        System.setProperty("easynet.speedtest.urls", "http://127.0.0.1:" + closedPort() + "/speedtest");
        Intent result = runToResult(start(1), 20);
        assertFalse(result.getBooleanExtra("speed_test_success", true));
        SaveResultActivity page = show(result);
        // The DNS answered, so the download site is to blame.
        assertEquals(app.getString(R.string.result_panel_site_title), text(page, R.id.tv_result_panel_title));
    }
}
