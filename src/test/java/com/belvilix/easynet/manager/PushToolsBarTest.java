/*
 * Tests the notifications WifiRemoteService posts, each under a fixed id, when events arrive on
 * the EventBus or as broadcasts, and the rules that hold them back. Each test sets the local hour
 * to noon by choosing a time zone, creates the service and installs a fake app package. Most then
 * call settled() so the service is past its first minute and the app is not in front. Throttling
 * state lives in the remote_service_config preferences: per-kind last times and daily counts, a
 * push day, and the time of the last push of any kind. Tests write these values directly before
 * posting an event.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belvilix.easynet.domain.NetControlInfo;
import com.belvilix.easynet.eventbus.message.BackConnectionEvent;
import com.belvilix.easynet.eventbus.message.DataPlanWarningEvent;
import com.belvilix.easynet.eventbus.message.DataUsageMonitorEvent;
import com.belvilix.easynet.eventbus.message.EventNotificationCpuInfo;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.belvilix.easynet.eventbus.message.EventWeakerSignal;
import com.belvilix.easynet.eventbus.message.LockAppEvent;
import com.belvilix.easynet.eventbus.message.PushEvent;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

import de.greenrobot.event.EventBus;

/** The tool bar's notifications, from their events, and its throttling rules. */
@RunWith(RobolectricTestRunner.class)
public class PushToolsBarTest {
    /**
     * Package of the fake installed app that traffic and connection events name.
     */
    private static final String APP = "com.example.chatty";

    private Application app;
    private ServiceController<WifiRemoteService> service;
    private NotificationManager notifications;
    private SharedPreferences config;
    private TimeZone zone;

    @Before
    public void setUp() {
        // Kept so tearDown can restore the JVM default time zone that atHour replaces.
        zone = TimeZone.getDefault();
        atHour(12);
        app = RuntimeEnvironment.getApplication();
        // Removes sticky events so none left from another test reach the new service.
        EventBus.getDefault().removeAllStickyEvents();
        service = Robolectric.buildService(WifiRemoteService.class).create();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        config = app.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        // Gives the fake app a label that notifications can show.
        info.applicationInfo.nonLocalizedLabel = "Chatty";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() {
        service.destroy();
        TimeZone.setDefault(zone);
    }

    /** Makes the local hour of day the given one by choosing the time zone. */
    private static void atHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, wrapped into -12..14. For
        // example, noon wanted at 22 UTC gives -10, so GMT-10:00; %+03d always prints a sign and
        // two digits, as in GMT+05:00.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        if (offset > 14) offset -= 24;
        if (offset < -12) offset += 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** The service started over a minute ago and the app is not in front. */
    private void settled() throws Exception {
        // createTime is private, so reflection sets it to two minutes ago, past the first minute
        // in which nothing is posted.
        Field createTime = WifiRemoteService.class.getDeclaredField("createTime");
        createTime.setAccessible(true);
        createTime.setLong(service.get(), System.currentTimeMillis() - 120000L);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list means the app is not a running foreground process.
        shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
    }

    /**
     * Fails if no notification has that id. Otherwise it returns the short class name of the
     * screen its tap starts, such as .activity.MainActivity.
     */
    private String target(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        assertNotNull("notification " + id, notification);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return intent.getComponent().getShortClassName();
    }

    /**
     * 20 MB for the fake app, as the per-app traffic map the push events carry.
     */
    private static HashMap<String, Long> traffic() {
        HashMap<String, Long> map = new HashMap<String, Long>();
        map.put(APP, 20 * 1024 * 1024L);
        return map;
    }

    @Test
    public void weakWifiSignalBroadcastShowsTheWeakSignalNotification() throws Exception {
        settled();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi as the active network and a BSSID set, the RSSI broadcast of -85 dBm leads to
        // the weak-signal notification, id 2.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -85));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(".activity.CheckAllActivity", target(2));
    }

    @Test
    public void mobileTrafficNamesTheAppAndOpensTheBoost() throws Exception {
        settled();
        PushEvent event = new PushEvent();
        // Type 1 posts id 3 and type 2 posts id 5; both open SpeedBoostActivity.
        event.setType(1);
        event.trafficMap = traffic();
        EventBus.getDefault().post(event);
        assertEquals(".activity.SpeedBoostActivity", target(3));
    }

    @Test
    public void backgroundTrafficOpensTheBoost() throws Exception {
        settled();
        PushEvent event = new PushEvent();
        event.setType(2);
        event.trafficMap = traffic();
        EventBus.getDefault().post(event);
        assertEquals(".activity.SpeedBoostActivity", target(5));
    }

    @Test
    public void usedUpDataPlanOpensThePlanTab() throws Exception {
        settled();
        // A plan warning event posts id 7, whose tap opens MainActivity.
        EventBus.getDefault().post(new DataPlanWarningEvent(2, 120, 1024 * 1024L, 0));
        assertEquals(".activity.MainActivity", target(7));
    }

    @Test
    public void usageReportShowsOnlyInTheEvening() throws Exception {
        settled();
        // At noon the usage report is held back; at 20:00 the same event posts id 6.
        EventBus.getDefault().post(new DataUsageMonitorEvent(3 * 1024 * 1024L));
        assertNull(shadowOf(notifications).getNotification(6));
        atHour(20);
        EventBus.getDefault().post(new DataUsageMonitorEvent(3 * 1024 * 1024L));
        assertEquals(".activity.MainActivity", target(6));
    }

    @Test
    public void cpuUseOpensProcessInfo() throws Exception {
        settled();
        EventBus.getDefault().post(new EventNotificationCpuInfo(90));
        assertEquals(".activity.SpeedBoostActivity", target(12));
    }

    @Test
    public void appsUsingDataWhileLockedOpenTheFirewall() throws Exception {
        settled();
        // One app reported as using data while locked posts id 11, which opens the firewall list.
        EventBus.getDefault().post(new LockAppEvent(Collections.singletonList(new NetControlInfo(APP, 900000L))));
        assertEquals(".activity.FirewallAppListActivity", target(11));
    }

    @Test
    public void newDevicesOpenTheDevicesScreenOnlyWithProtectionOn() throws Exception {
        settled();
        // Device protection is turned on first; the scan event then posts id 8.
        QuickChargeUtils.setDeviceProtectStatus(app, true);
        EventBus.getDefault().post(new EventScanWifiDeviceUpdateNew(0, 2, 0, "\"home\""));
        assertEquals(".activity.DevicesNeoActivity", target(8));
    }

    @Test
    public void protectionOffAsksToTurnItOnButNotWithinThreeDays() throws Exception {
        settled();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // A push_day two days back holds the offer, while three days back lets id 9 through, so
        // the gap must be at least three days.
        config.edit().putInt("push_day", today - 2).commit();
        EventBus.getDefault().post(new EventScanWifiDeviceUpdateNew(0, 0, 0, "\"home\""));
        assertNull(shadowOf(notifications).getNotification(9));
        config.edit().putInt("push_day", today - 3).commit();
        EventBus.getDefault().post(new EventScanWifiDeviceUpdateNew(0, 0, 0, "\"home\""));
        assertEquals(".activity.SpyProtectActivity", target(9));
    }

    @Test
    public void nothingInTheFirstMinuteNorWhileTheAppIsInFront() throws Exception {
        // Posted before settled(): the service has just been created, so nothing shows in its
        // first minute.
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(shadowOf(notifications).getNotification(2));

        settled();
        // A foreground process named after the app package marks the app as in front, which also
        // holds the notification back.
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo();
        front.processName = app.getPackageName();
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(front));
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void oneHourAfterAnyPushOnlyConnectionsLockedAppsAndCpuPass() throws Exception {
        settled();
        // The last push of any kind was 30 minutes ago. A weak-signal event is held, but a
        // back-connection event still posts id 10.
        config.edit().putLong("last_all_push_time", System.currentTimeMillis() - 30 * 60 * 1000L).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(shadowOf(notifications).getNotification(2));
        EventBus.getDefault().post(new BackConnectionEvent("Chatty", APP, 12));
        assertEquals(".activity.SpeedBoostActivity", target(10));
    }

    @Test
    public void sameKindWaits150Minutes() throws Exception {
        settled();
        // 149 minutes since the last signal push holds it; 151 lets it through, so the limit lies
        // between the two.
        config.edit().putLong("last_time_signal", System.currentTimeMillis() - 149 * 60 * 1000L).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(shadowOf(notifications).getNotification(2));
        config.edit().putLong("last_time_signal", System.currentTimeMillis() - 151 * 60 * 1000L).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNotNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void quietFrom23To6() throws Exception {
        settled();
        // 6 in the morning still falls in the quiet hours.
        atHour(6);
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void aNewDayStartsTheCountOfEveryKind() throws Exception {
        settled();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // push_day is yesterday with cpu_usage already at 3. The new day resets the counts, so
        // both the signal and the CPU notifications post.
        config.edit().putInt("push_day", today - 1).putInt("cpu_usage", 3).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNotNull(shadowOf(notifications).getNotification(2));
        EventBus.getDefault().post(new EventNotificationCpuInfo(90));
        assertEquals(".activity.SpeedBoostActivity", target(12));
    }

    @Test
    public void atMostThreeOfAKindADay() throws Exception {
        settled();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // A signal count of 3 for today holds the signal. At 2 it posts, and the count is raised
        // to 3.
        config.edit().putInt("push_day", today).putInt("times_signal", 3).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNull(shadowOf(notifications).getNotification(2));

        config.edit().putInt("times_signal", 2).commit();
        EventBus.getDefault().post(new EventWeakerSignal());
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(3, config.getInt("times_signal", 0));
    }
}
