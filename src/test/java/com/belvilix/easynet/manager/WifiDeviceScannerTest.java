package com.belvilix.easynet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.DevicesNeoActivity;
import com.belvilix.easynet.database.DeviceDatabase;
import com.belvilix.easynet.eventbus.message.EventScanRequest;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.belvilix.easynet.utils.QuickChargeUtils;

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
import org.robolectric.shadows.ShadowWifiInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The LAN device scan (on this machine's loopback only) and the devices screen. */
@RunWith(RobolectricTestRunner.class)
public class WifiDeviceScannerTest {
    /**
     * The device's own MAC, which the tests expect among the reported devices next to the ARP
     * entries.
     */
    private static final String MY_MAC = "02:00:00:00:00:05";
    private static final String ARP_HEADER = "IP address       HW type     Flags       HW address            Mask     Device\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private WifiDeviceScanner scanner;
    private String ssid;

    /**
     * EventBus subscriber whose latch opens only after two counts: one from the final update and
     * one from the new-device summary.
     */
    public static class Recorder {
        final CountDownLatch done = new CountDownLatch(2);
        /**
         * volatile because the events may arrive on a thread other than the test's, which reads
         * these fields after the latch.
         */
        volatile EventScanWifiDeviceUpdate last;
        volatile EventScanWifiDeviceUpdateNew updateNew;

        public void onEvent(EventScanWifiDeviceUpdate event) {
            // Only the update with state -1 is kept and counted, so any other update cannot
            // release the latch.
            if (event.state == -1) {
                last = event;
                done.countDown();
            }
        }

        public void onEvent(EventScanWifiDeviceUpdateNew event) {
            updateNew = event;
            done.countDown();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (scanner != null) {
            scanner.onDestroy();
        }
        // arpPath is static, so resetting it and clearing sticky events keeps one test's ARP file
        // and posted events out of the next.
        WifiDeviceScanner.arpPath = "/proc/net/arp";
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** An address in DhcpInfo's byte order. */
    private static int ip(int a, int b, int c, int d) {
        // The first octet goes in the lowest byte, so ip(127, 0, 0, 5) = 127 + (5 << 24) =
        // 83886207, the little-endian order DhcpInfo uses.
        return a | b << 8 | c << 16 | d << 24;
    }

    private void arpTable(String lines) throws Exception {
        File file = folder.newFile();
        FileWriter writer = new FileWriter(file);
        writer.write(ARP_HEADER + lines);
        writer.close();
        // The file lives in the rule's temporary folder and is removed after the test.
        WifiDeviceScanner.arpPath = file.getPath();
    }

    /** Starts the scanner (its first scan finds no DHCP info), then connects to 127.0.0.5. */
    private void startAndConnect(int netmask) {
        scanner = new WifiDeviceScanner();
        scanner.onCreate(app);
        // Only the DeviceScan thread's looper is idled, so work queued there by onCreate runs now,
        // while no connection exists.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("WifiConnectionMonitor-DeviceScan".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setMacAddress(MY_MAC);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip(127, 0, 0, 5);
        dhcp.gateway = ip(127, 0, 0, 1);
        dhcp.netmask = netmask;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Derived the same way the devices screen derives it, so database lookups here and in the
        // activity use one key.
        ssid = DevicesNeoActivity.getDevicesSSID(info);
    }

    private Recorder scan() throws Exception {
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        try {
            EventBus.getDefault().post(new EventScanRequest());
            // On timeout the assertion below still catches a missing final update.
            recorder.done.await(30, TimeUnit.SECONDS);
        } finally {
            // Unregistering in finally keeps a stale recorder from receiving a later test's
            // events.
            EventBus.getDefault().unregister(recorder);
        }
        assertNotNull(recorder.last);
        return recorder;
    }

    @Test
    public void scanRequestFindsArpDevicesStoresNewOnesAndTheScreenListsThem() throws Exception {
        // .2 and .3 are complete entries, .7 has flags 0x0 and an all-zero MAC, and .1 is the
        // gateway.
        arpTable("127.0.0.2        0x1         0x2         aa:bb:cc:00:00:02     *        wlan0\n"
                + "127.0.0.3        0x1         0x2         aa:bb:cc:00:00:03     *        wlan0\n"
                + "127.0.0.7        0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "127.0.0.1        0x1         0x2         aa:bb:cc:00:00:01     *        wlan0\n");
        startAndConnect(ip(255, 255, 255, 0));
        DeviceDatabase db = DeviceDatabase.getInstance(app);
        EventScanWifiDeviceUpdate.DeviceInfo known = new EventScanWifiDeviceUpdate.DeviceInfo();
        known.mac = "aa:bb:cc:00:00:02";
        known.ip = "127.0.0.2";
        // Storing .2 and marking the scan as inited sets a baseline, so only .3 should count as
        // new.
        db.saveScanNewDevices(app, Collections.singletonList(known), ssid, false);
        db.setWifiScanInited(ssid);
        QuickChargeUtils.setDeviceProtectStatus(app, true);

        Recorder recorder = scan();

        // The own MAC plus .2 and .3 are reported. The zero-MAC entry and the gateway are left
        // out.
        assertEquals(new HashSet<String>(Arrays.asList(MY_MAC, "aa:bb:cc:00:00:02", "aa:bb:cc:00:00:03")),
                recorder.last.devices.keySet());
        assertEquals("127.0.0.3", recorder.last.devices.get("aa:bb:cc:00:00:03").ip);
        // A second wait confirms the new-device summary arrived too, since the first wait may have
        // ended on its timeout.
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        assertEquals(1, recorder.updateNew.newDeviceCount);
        assertEquals(0, recorder.updateNew.blackDeviceCount);
        // The baseline .2 plus the newly saved .3.
        assertEquals(2, db.getStoredDevices(ssid).size());

        // The scanner is stopped and cleared so tearDown does not stop it again, then the devices
        // screen is built fresh.
        scanner.onDestroy();
        scanner = null;
        DevicesNeoActivity activity = Robolectric.buildActivity(DevicesNeoActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_devices);
        // One row for each of the three devices the scan reported.
        assertEquals(3, list.getAdapter().getCount());
        TextView detail = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_device_detail);
        assertTrue(detail.getText().toString().contains("127.0.0.3"));
        assertEquals(app.getString(R.string.devices_found, 3),
                ((TextView) activity.findViewById(R.id.tv_devices_state)).getText().toString());
    }

    @Test
    public void destroyWhileAScanHasBegunEndsItWithoutACrash() throws Exception {
        // This first scanner only sets up the connection state and is stopped at once. The test
        // runs with a second scanner built on the wrapper.
        startAndConnect(ip(255, 255, 255, 0));
        scanner.onDestroy();
        final CountDownLatch begun = new CountDownLatch(1);
        final CountDownLatch destroyed = new CountDownLatch(1);
        final Throwable[] crash = new Throwable[1];
        final Thread[] scanThread = new Thread[1];
        // Stalls the first connectivity lookup, on whichever thread makes it, until the scanner is
        // destroyed, so onDestroy lands in the middle of a scan.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                if (Context.CONNECTIVITY_SERVICE.equals(name) && begun.getCount() > 0) {
                    scanThread[0] = Thread.currentThread();
                    // An uncaught exception on that thread is recorded instead of ending the run,
                    // so a crash surfaces in the final assertion.
                    scanThread[0].setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
                    begun.countDown();
                    try {
                        destroyed.await();
                    } catch (InterruptedException e) {
                    }
                }
                // Even after an interrupted wait the real service is returned, so the stalled
                // thread carries on past this point.
                return super.getSystemService(name);
            }
        };
        scanner = new WifiDeviceScanner();
        scanner.onCreate(context);
        assertTrue(begun.await(5, TimeUnit.SECONDS));
        // The scanner is destroyed while the thread is still blocked, then the thread is released
        // and given five seconds to finish.
        scanner.onDestroy();
        destroyed.countDown();
        scanThread[0].join(5000);
        assertNull(crash[0]);
    }

    @Test
    public void wideDhcpSubnetIsCutToTheOwnSlash24() throws Exception {
        arpTable("127.0.0.9        0x1         0x2         aa:bb:cc:00:00:09     *        wlan0\n"
                + "127.0.1.9        0x1         0x2         aa:bb:cc:00:01:09     *        wlan0\n");
        startAndConnect(ip(255, 255, 0, 0));
        // Only the /24 device is found besides the own MAC, so the scan range stays at /24 despite
        // the wider mask.
        assertEquals(new HashSet<String>(Arrays.asList(MY_MAC, "aa:bb:cc:00:00:09")),
                scan().last.devices.keySet());
    }

    @Test
    public void arpLinesOfProbedAddressesOnlyAndMovedMacsAreNew() throws Exception {
        arpTable("127.0.0.2        0x1         0x2         aa:bb:cc:00:00:02     *        wlan0\n"
                + "127.0.0.3        0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "127.0.0.4        0x1         0x2         aa:bb:cc:00:00:04     *        wlan0\n"
                + "127.0.0.6        0x1         0x2         aa:bb:cc:00:00:06     *        wlan0\n");
        // Only these addresses count as probed. ARP line .6 is outside the set, .3 is incomplete,
        // .4 is a known MAC last seen at .9, and .2 is unchanged.
        Set<String> probed = new HashSet<String>(Arrays.asList("127.0.0.2", "127.0.0.3", "127.0.0.4"));
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> devices = new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>();
        EventScanWifiDeviceUpdate.DeviceInfo moved = new EventScanWifiDeviceUpdate.DeviceInfo();
        moved.mac = "aa:bb:cc:00:00:04";
        moved.ip = "127.0.0.9";
        devices.put(moved.mac, moved);
        EventScanWifiDeviceUpdate.DeviceInfo same = new EventScanWifiDeviceUpdate.DeviceInfo();
        same.mac = "aa:bb:cc:00:00:02";
        same.ip = "127.0.0.2";
        devices.put(same.mac, same);
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> fresh = new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>();

        WifiDeviceScanner.updateDevicesFromArp(probed, devices, fresh);

        // Only the MAC whose address changed is reported as fresh. The unchanged .2 is not.
        assertEquals(Collections.singleton("aa:bb:cc:00:00:04"), fresh.keySet());
        // The known entry takes its new address from the ARP line.
        assertEquals("127.0.0.4", devices.get("aa:bb:cc:00:00:04").ip);
        // Nothing is added for the unprobed .6, so the map still holds its two devices.
        assertEquals(2, devices.size());
    }

    @Test
    public void onlyDevicesNeitherStoredKnownOwnNorGatewayAreSavedAsNew() {
        startAndConnect(ip(255, 255, 255, 0));
        DeviceDatabase db = DeviceDatabase.getInstance(app);
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices = new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>();
        // The own device, a baseline device, one marked known, one marked blocked, an unseen one
        // and the gateway.
        String[][] all = {{MY_MAC, "127.0.0.5"}, {"m:stored", "127.0.0.2"}, {"m:known", "127.0.0.3"},
                {"m:blocked", "127.0.0.4"}, {"m:new", "127.0.0.6"}, {"m:gateway", "127.0.0.1"}};
        for (String[] d : all) {
            EventScanWifiDeviceUpdate.DeviceInfo info = new EventScanWifiDeviceUpdate.DeviceInfo();
            info.mac = d[0];
            info.ip = d[1];
            devices.put(info.mac, info);
        }
        // The gateway address and the own device are passed in, and the test expects both to be
        // left out of what is saved.
        scanner.saveNewDevices(devices, ssid, 0, ip(127, 0, 0, 1), devices.get(MY_MAC));
        assertEquals(0, db.getStoredDevices(ssid).size()); // no baseline yet

        // This save and setWifiScanInited give the network its baseline, and the marks are set
        // afterward.
        db.saveScanNewDevices(app, Collections.singletonList(devices.get("m:stored")), ssid, false);
        db.setWifiScanInited(ssid);
        db.setDeviceMark("m:known", DeviceDatabase.MARK_KNOWN);
        db.setDeviceMark("m:blocked", DeviceDatabase.MARK_BLOCKED);
        scanner.saveNewDevices(devices, ssid, 0, ip(127, 0, 0, 1), devices.get(MY_MAC));

        List<String> stored = db.getStoreDevice(devices.keySet(), ssid);
        // The own, known and gateway devices are left out. The blocked one is still stored next to
        // the baseline device and the new one.
        assertEquals(new HashSet<String>(Arrays.asList("m:stored", "m:blocked", "m:new")), new HashSet<String>(stored));
        // One unread record of each kind: one for the new device, one for the blocked device.
        assertEquals(1, db.getProtectRecordUnreadCount(ssid, DeviceDatabase.RECORD_NEW));
        assertEquals(1, db.getProtectRecordUnreadCount(ssid, DeviceDatabase.RECORD_BLOCKED));
    }
}
