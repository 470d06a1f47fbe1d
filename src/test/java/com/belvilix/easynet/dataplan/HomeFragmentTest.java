/*
 * Drives the home tab inside a TabsHost through EventBus events, stored Wi-Fi records, boost
 * counters and a local update server. Connection changes are posted on the default EventBus, and
 * the main looper is idled so the tab redraws before views are read. Action clicks are checked by
 * the intent each one starts. Rating tests set BoostStats counters before start and act on the
 * RatingDialog shown, and the update test serves a manifest and an APK from an HttpServer on
 * loopback. The default time zone, the update URL property and the server are restored or stopped
 * after each test.
 */
package com.belvilix.easynet.dataplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.CheckAllActivity;
import com.belvilix.easynet.activity.SpeedBoostActivity;
import com.belvilix.easynet.dao.WifiConfigurationBeanDao.Properties;
import com.belvilix.easynet.dialog.RatingDialog;
import com.belvilix.easynet.domain.CoreContentProvider;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.eventbus.message.EventRedPointChange;
import com.belvilix.easynet.eventbus.message.EventTotalCpuInfo;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.popup.UpdateAvailableDialog;
import com.belvilix.easynet.popup.UpdateDialog;
import com.belvilix.easynet.service.WifiRemoteService;
import com.belvilix.easynet.utils.BoostStats;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.update.sdk.core.UpdateManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/** The home tab: status card, actions, rating prompt, update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private static final String BSSID = "aa:bb:cc:dd:ee:01";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private TabsHost host;
    /**
     * The default time zone is saved at setup because one test replaces it; tearDown restores it.
     */
    private TimeZone zone;
    private HttpServer server;

    @Before
    public void setUp() {
        host = new TabsHost();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        host.stop();
        TimeZone.setDefault(zone);
        System.clearProperty(UpdateManager.URL_PROPERTY);
        if (server != null) {
            server.stop(0);
        }
    }

    private String text(int id) {
        return ((TextView) host.main.findViewById(id)).getText().toString();
    }

    private static void connection(int type, String operator) {
        EventConnectionTypeChanged event = new EventConnectionTypeChanged(null);
        event.connectionType = type;
        event.operatorName = operator;
        // Posted on the default bus; the idle after it runs the main looper so the card is redrawn
        // before the caller reads views.
        EventBus.getDefault().post(event);
        TabsHost.idle();
    }

    @Test
    public void statusCardShowsStoredWifiMobileAndAirplane() {
        host.connectedTo("Home", BSSID);
        // A stored Wi-Fi record matching the connected network's BSSID, with safety 5 and a speed
        // of 2 MiB a second, which the card shows as 2.0 MB/s.
        ContentValues values = new ContentValues();
        values.put(Properties.RSSID.columnName, BSSID);
        values.put(Properties.Ssid.columnName, "Home");
        values.put(Properties.Safe.columnName, 5);
        values.put(Properties.Speed.columnName, 2L * 1024 * 1024);
        values.put(Properties.Marked.columnName, false);
        host.app.getContentResolver().insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);
        host.start();

        connection(WifiHelper.TYPE_WIFI, null);
        assertEquals("Home is safe", text(R.id.text_wifi_checked_activity_main));
        assertEquals("2.0", text(R.id.tv_wifi_speed));
        assertEquals("MB/s", text(R.id.tv_wifi_speed_unit));
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.small_dashboad).getVisibility());
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.wifi_devices_share).getVisibility());

        // On 4G the card names the operator and the network type, and device sharing is hidden.
        connection(WifiHelper.TYPE_MOBILE_4G, "Carrier");
        assertEquals("Carrier 4G", text(R.id.text_wifi_checked_activity_main));
        assertEquals("Check 4G network", text(R.id.optimize_text));
        assertEquals(View.GONE, host.main.findViewById(R.id.wifi_devices_share).getVisibility());

        connection(WifiHelper.TYPE_AIRPLANE, null);
        assertEquals("Airplane mode", text(R.id.text_wifi_checked_activity_main));
        assertEquals("Turn off airplane mode", text(R.id.optimize_text));
        assertEquals("Airplane", text(R.id.wifi_big_icon));

        // the service hands on an unknown operator's empty name as none
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("");
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // Creating and destroying WifiRemoteService with an LTE link and an empty operator name
        // makes it post the connection, and the card shows Not open.
        Robolectric.buildService(WifiRemoteService.class).create().destroy();
        TabsHost.idle();
        assertEquals("Not open", text(R.id.text_wifi_checked_activity_main));
    }

    @Test
    public void wifiWhilePausedLeavesOneSignalTimerRunning() {
        host.start();
        connection(WifiHelper.TYPE_WIFI, null);
        host.controller.pause();
        connection(WifiHelper.TYPE_WIFI, null);
        // The timer made by the Wi-Fi event received while paused.
        Timer startedWhilePaused = ReflectionHelpers.getField(host.fragment(HomeFragment.class), "wifiSignalTimer");
        host.controller.resume();
        host.controller.pause();
        try {
            // java.util.Timer throws IllegalStateException for new tasks once cancelled, so a
            // successful schedule means the second pause left it running. The one-day delay keeps
            // the empty task from firing.
            startedWhilePaused.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, DAY);
            fail("a signal timer outlived the pause");
        } catch (IllegalStateException cancelled) {
            // the pause stopped it
        }
        host.controller.resume();
    }

    /**
     * Callers drain started intents first, so the intent returned is the one this click started.
     */
    private Intent click(int id) {
        host.main.findViewById(id).performClick();
        return host.nextStarted(host.main);
    }

    /**
     * Every check action opens CheckAllActivity with start 1, and checkTag tells which check.
     */
    private static void assertCheckAll(Intent intent, int checkTag) {
        assertEquals(CheckAllActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("start", -1));
        assertEquals(checkTag, intent.getIntExtra("checkTag", -1));
    }

    @Test
    public void actionsOpenTheirScreens() {
        host.start();
        host.drainStarted();
        // With Wi-Fi as the stored net type, the optimize click is expected to open the full check
        // with checkAll true.
        PreferenceStore.open(host.app).edit().putInt("nm_current_nettype", WifiHelper.TYPE_WIFI).commit();

        Intent optimize = click(R.id.optimize_layout);
        assertCheckAll(optimize, 0);
        assertTrue(optimize.getBooleanExtra("checkAll", false));
        assertCheckAll(click(R.id.speed_check_layout), 1);
        assertEquals(SpeedBoostActivity.class.getName(), click(R.id.speed_booster).getComponent().getClassName());
        assertEquals("com.belvilix.easynet.activity.DevicesNeoActivity",
                click(R.id.anti_rub_network).getComponent().getClassName());
        assertCheckAll(click(R.id.network_speed), 1);
        assertEquals(SpeedBoostActivity.class.getName(), click(R.id.process_info_layout).getComponent().getClassName());

        View boostIcon = host.main.findViewById(R.id.network_boost_icon);
        // Red point 1001 is expected to set showRedTip on the boost icon view, which is read by
        // reflection.
        EventBus.getDefault().post(new EventRedPointChange(1001, true));
        assertTrue((Boolean) ReflectionHelpers.getField(boostIcon, "showRedTip"));
        EventBus.getDefault().post(new EventTotalCpuInfo(42));
        assertEquals("CPU usage 42%", text(R.id.process_info_describe));
    }

    /**
     * Returns null unless the latest dialog is a RatingDialog that is still on screen.
     */
    private RatingDialog shownRating() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof RatingDialog && dialog.isShowing() ? (RatingDialog) dialog : null;
    }

    @Test
    public void ratingAfterTenCleanupsOkOpensStorePage() {
        // Ten cleanups before start are expected to bring up the rating prompt.
        BoostStats.setCleanTimes(host.app, 10);
        host.start();
        host.drainStarted();
        RatingDialog rating = shownRating();
        assertTrue(rating != null);

        // OK opens the app's store page, closes the dialog and turns getIsAgreeShowDialog false.
        rating.findViewById(R.id.ok_button).performClick();
        Intent store = host.nextStarted(host.main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.belvilix.easynet"), store.getData());
        assertFalse(rating.isShowing());
        assertFalse(BoostStats.getIsAgreeShowDialog(host.app));
    }

    @Test
    public void cancelResetsTheCounters() {
        BoostStats.setCleanTimes(host.app, 12);
        BoostStats.setTodayBoostTimes(host.app, 3);
        BoostStats.setLastBoostTime(host.app, System.currentTimeMillis());
        host.start();
        RatingDialog rating = shownRating();
        // Cancel closes the dialog, zeroes the cleanup count, today's boosts and the last boost
        // time, and leaves getIsAgreeShowDialog true.
        rating.findViewById(R.id.cancel_button).performClick();

        assertFalse(rating.isShowing());
        assertEquals(0, BoostStats.getCleanTimes(host.app));
        assertEquals(0, BoostStats.getTodayBoostTimes(host.app));
        assertEquals(0, BoostStats.getLastBoostTime(host.app));
        assertTrue(BoostStats.getIsAgreeShowDialog(host.app));
    }

    /** A boost earlier today (local day) still counts, in a zone whose midnight is not UTC's. */
    @Test
    public void boostEarlierTodayCountsInTheLocalDay() {
        long now = System.currentTimeMillis();
        // A zone where it is now 23:58 local time: a boost at 00:01 local fell on the previous UTC day.
        long minutes = ((23 * 60 + 58) - (now % DAY) / 60000 + 1440) % 1440;
        // Keeps the offset between -09:59 and +14:00.
        if (minutes > 14 * 60) {
            minutes -= 1440;
        }
        // The ID is built as GMT, a sign, then hours and minutes with two digits each, for example
        // GMT-09:02.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        // The calendar now uses the new default zone, so 00:01 is local, about 23 h 57 min before
        // now.
        Calendar morning = Calendar.getInstance();
        morning.setTimeInMillis(now);
        morning.set(Calendar.HOUR_OF_DAY, 0);
        morning.set(Calendar.MINUTE, 1);
        BoostStats.setLastBoostTime(host.app, morning.getTimeInMillis());
        BoostStats.setTodayBoostTimes(host.app, 1);
        // Installed four days ago; with one boost today the rating prompt is expected.
        new PreferenceStore(host.app).setLong("inStall_time", now - 4 * DAY);
        host.start();

        // The boost count stays 1 instead of being reset as a past day's.
        assertEquals(1, BoostStats.getTodayBoostTimes(host.app));
        assertTrue(shownRating() != null);
    }

    @Test
    public void updateDialogDownloadsWithProgress() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The manifest offers version code 999 and points its apkUrl at the same server; the APK
        // is 64 KiB of zeros.
        serve("/update.json", ("{\"versionCode\":999,\"versionName\":\"9.9\",\"title\":\"EasyNet 9.9\","
                + "\"description\":\"Faster checks\",\"apkUrl\":\"" + base + "/app.apk\"}").getBytes("UTF-8"));
        serve("/app.apk", new byte[64 * 1024]);
        server.start();
        // UpdateManager takes its check URL from this system property, which tearDown clears
        // again.
        System.setProperty(UpdateManager.URL_PROPERTY, base + "/update.json");
        host.start();

        TabsHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof UpdateAvailableDialog;
            }
        });
        final Dialog available = ShadowDialog.getLatestDialog();
        assertEquals("EasyNet 9.9", ((TextView) available.findViewById(R.id.update_title)).getText().toString());
        assertEquals("Faster checks", ((TextView) available.findViewById(R.id.update_description)).getText().toString());

        // Drained before the click: the download may end and start the installer at once.
        host.drainStarted();
        available.findViewById(R.id.update_ok).performClick();
        assertFalse(available.isShowing());
        final HomeFragment home = host.fragment(HomeFragment.class);
        // The progress dialog is read from the fragment's updateDialog field right after the
        // click.
        final UpdateDialog progress = home.updateDialog;
        final Intent[] installer = new Intent[1];
        TabsHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls for the installer intent, which is kept in an array because the anonymous
                // class cannot assign a local.
                installer[0] = host.nextStarted(host.main);
                return installer[0] != null;
            }
        });
        // The download ends by opening the APK with the package-archive type.
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        TabsHost.idle();
        // After idling, the progress dialog is still among those shown and reads 100%.
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        assertEquals("100%", ((TextView) progress.findViewById(R.id.update_percent)).getText().toString());
    }

    private void serve(String path, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Fixed-length response: the header gives body.length, then the whole body is
                // written and the stream is closed to end the exchange.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }
}
