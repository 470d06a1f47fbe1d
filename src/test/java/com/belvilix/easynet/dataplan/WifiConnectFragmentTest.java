/*
 * Drives the Wi-Fi tab fragment inside MainActivity through TabsHost, with three scanned networks
 * given to the shadow WifiManager before each test: Home (WPA2, also saved), Cafe (open) and
 * Office (WPA2). Tests wait until the fragment's list holds six rows, a label above each network.
 * They then click rows, dialog buttons and operation items, or send broadcasts, and check saved
 * configurations, started screens, toasts and header texts. The safety-check test points
 * WifiHelper at a temporary ARP file and local DNS and HTTPS targets through system properties,
 * which tearDown clears after stopping the host.
 */
package com.belvilix.easynet.dataplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.adapter.WifiStatusAdapter;
import com.belvilix.easynet.beans.WifiBean;
import com.belvilix.easynet.dao.WifiConfigDao;
import com.belvilix.easynet.dialog.OperationListDialog;
import com.belvilix.easynet.dialog.PasswordInputDialog;
import com.belvilix.easynet.domain.WifiConfigurationBean;
import com.belvilix.easynet.eventbus.message.EventTodayWeekMonthFolw;
import com.belvilix.easynet.manager.WifiConfigManager;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.utils.FileSizeUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The Wi-Fi tab: list, connect, operations, safety check. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectFragmentTest {
    /**
     * BSSID of Home, used both in the scan results and in the connection info so the two match.
     */
    private static final String HOME = "aa:bb:cc:00:00:01";
    /**
     * One mebibyte, for the usage figures posted on the bus.
     */
    private static final long MB = 1024L * 1024;
    private TabsHost host;
    private WifiConnectFragment fragment;
    private ListView list;
    /**
     * Network id returned by addNetwork, compared with the id the fragment enables when Home is
     * clicked.
     */
    private int homeId;

    @Before
    public void setUp() {
        // A new host resets the managers' static instances before anything reads the scan results
        // or saved networks set below.
        host = new TabsHost();
        List<ScanResult> scan = Arrays.asList(
                ShadowScanResult.newInstance("Home", HOME, "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:00:00:02", "[ESS]", -60, 2437),
                ShadowScanResult.newInstance("Office", "aa:bb:cc:00:00:03", "[WPA2-PSK-CCMP][ESS]", -70, 5180));
        shadowOf(host.wifi()).setScanResults(scan);
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs and keys are kept in quotes, as WifiConfiguration expects; saved()
        // compares against the same quoted form.
        home.SSID = "\"Home\"";
        home.preSharedKey = "\"home-pass\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // Saving Home makes it show under the first section as a known network.
        homeId = host.wifi().addNetwork(home);
    }

    @After
    public void tearDown() {
        // Stops the activity before WifiConfigManager is shut down, then clears the three
        // properties so no later test inherits them.
        host.stop();
        System.clearProperty(WifiHelper.PROPERTY_DNS_HOST);
        System.clearProperty(WifiHelper.PROPERTY_DNS_EXPECTED);
        System.clearProperty(WifiHelper.PROPERTY_HTTPS_URL);
    }

    /**
     * The list fills asynchronously. TabsHost.await pumps the main looper up to 200 times with 50
     * ms sleeps, about 10 s, until six rows exist: three labels and three networks.
     */
    private void startAndAwaitList() throws Exception {
        host.start();
        fragment = host.fragment(WifiConnectFragment.class);
        list = (ListView) host.main.findViewById(R.id.wifi_connect_listview);
        TabsHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.wifiBeans.size() == 6;
            }
        });
    }

    /**
     * Index into the fragment's beans. These map one to one to list rows, since the first test
     * checks that the adapter count equals their size.
     */
    private int position(String ssid) {
        for (int i = 0; i < fragment.wifiBeans.size(); i++) {
            if (ssid.equals(fragment.wifiBeans.get(i).getSsid())) {
                return i;
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    /**
     * Returns the saved configuration whose quoted SSID matches. It returns null once the network
     * is removed, and the removal assertions rely on that null.
     */
    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration c : host.wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(c.SSID)) {
                return c;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) host.main.findViewById(id)).getText().toString();
    }

    /**
     * Broadcasts a Wi-Fi state change and idles the looper so the fragment's receiver has run
     * before the next assertion.
     */
    private void wifiState(int state) {
        host.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        TabsHost.idle();
    }

    @Test
    public void listHasSavedOpenLockedSectionsAndWifiOffShowsUsage() throws Exception {
        startAndAwaitList();
        // Expected order: a section label, then its network, for saved, open and locked in turn.
        String[] rows = {"Free Wi-Fi", "Home", "Open Wi-Fi", "Cafe", "Password needed", "Office"};
        for (int i = 0; i < rows.length; i++) {
            WifiBean bean = fragment.wifiBeans.get(i);
            // Labels are compared by their text, networks by SSID.
            assertEquals(rows[i], bean.getIsLabel() ? bean.getLabelText() : bean.getSsid());
        }
        assertEquals(6, list.getAdapter().getCount());

        // Mobile usage for today, week and month. The status view shown with Wi-Fi off prints the
        // first and the last of them.
        EventBus.getDefault().post(new EventTodayWeekMonthFolw(5 * MB, 12 * MB, 30 * MB));
        // Turning Wi-Fi off in the shadow does not reach the fragment by itself. The broadcast
        // after it makes the list switch to the status adapter.
        host.wifi().setWifiEnabled(false);
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertTrue(list.getAdapter() instanceof WifiStatusAdapter);
        // Row 0 of the status adapter holds the usage lines and the button that turns Wi-Fi back
        // on.
        View status = list.getAdapter().getView(0, null, list);
        assertEquals("Mobile data today: " + FileSizeUtils.formatFileSize(host.app, 5 * MB),
                ((TextView) status.findViewById(R.id.wifi_status_today)).getText().toString());
        assertEquals("Mobile data this month: " + FileSizeUtils.formatFileSize(host.app, 30 * MB),
                ((TextView) status.findViewById(R.id.wifi_status_month)).getText().toString());
        status.findViewById(R.id.wifi_status_open).performClick();
        // The open button re-enables Wi-Fi through WifiManager.
        assertTrue(host.wifi().isWifiEnabled());
    }

    @Test
    public void connectSavedOpenAndLockedNetworksAndWrongPassword() throws Exception {
        startAndAwaitList();
        // A saved network is connected through its stored id, and the fragment marks itself as
        // connecting.
        shadowOf(list).performItemClick(position("Home"));
        assertEquals(homeId, (int) shadowOf(host.wifi()).getLastEnabledNetwork().first);
        assertTrue(fragment.connecting);

        shadowOf(list).performItemClick(position("Cafe"));
        // The open network still shows the password dialog. Its OK is enabled with an empty field,
        // and saving stores a configuration with key management NONE.
        PasswordInputDialog open = (PasswordInputDialog) ShadowDialog.getLatestDialog();
        assertTrue(open.findViewById(R.id.password_ok).isEnabled());
        open.findViewById(R.id.password_ok).performClick();
        assertTrue(saved("Cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        shadowOf(list).performItemClick(position("Office"));
        PasswordInputDialog locked = (PasswordInputDialog) ShadowDialog.getLatestDialog();
        // For a locked network OK stays disabled until a password is typed.
        assertFalse(locked.findViewById(R.id.password_ok).isEnabled());
        ((EditText) locked.findViewById(R.id.password_edit)).setText("office-12");
        locked.findViewById(R.id.password_ok).performClick();
        // The typed password is stored quoted as the pre-shared key.
        assertEquals("\"office-12\"", saved("Office").preSharedKey);

        // The device reports Office as connected, then the supplicant reports an authentication
        // error. The fragment toasts the wrong password, removes the saved Office entry and shows
        // the failure in the header.
        host.connectedTo("Office", "aa:bb:cc:00:00:03");
        host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        TabsHost.idle();
        assertEquals("Office wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, saved("Office"));
        assertEquals("Connection failed", text(R.id.connect_name));
    }

    @Test
    public void operationsOfTheConnectedNetwork() throws Exception {
        // Home is connected and enabled before the activity starts. Its row therefore counts as
        // the current network, and a click opens the operations dialog.
        host.connectedTo("Home", HOME);
        host.wifi().enableNetwork(homeId, true);
        startAndAwaitList();
        // Drops screens the launch itself may have started, so nextStarted below returns only
        // those the operation items start.
        host.drainStarted();
        shadowOf(list).performItemClick(position("Home"));
        OperationListDialog operations = fragment.getOperationListDialog();
        assertTrue(operations.isShowing());
        // The connect item is hidden for the network already connected.
        assertEquals(View.GONE, operations.findViewById(R.id.wifi_todo_connect).getVisibility());

        int[] checks = {R.id.wifi_todo_safe_check, R.id.wifi_todo_single_improve, R.id.wifi_todo_speed_test};
        // Expected checkTag values in the order of checks: safety 2, signal 3, speed 1.
        int[] tags = {2, 3, 1};
        for (int i = 0; i < checks.length; i++) {
            operations.findViewById(checks[i]).performClick();
            // Each check item dismisses the dialog; the loop keeps clicking items on that same
            // dialog's views.
            assertFalse(operations.isShowing());
            assertEquals(tags[i], host.nextStarted(host.main).getIntExtra("checkTag", -1));
        }
        operations.findViewById(R.id.wifi_todo_rubnet_check).performClick();
        assertEquals("com.belvilix.easynet.activity.DevicesNeoActivity",
                host.nextStarted(host.main).getComponent().getClassName());
        operations.findViewById(R.id.wifi_todo_modify_password).performClick();
        // The modify-password item shows the failure text from resources as a toast.
        assertEquals(host.main.getString(R.string.operation_failed_reset_password), ShadowToast.getTextOfLatestToast());

        operations.findViewById(R.id.wifi_todo_disconnect).performClick();
        // Disconnect disables Home's network id; remove-password then deletes its saved
        // configuration.
        assertFalse(shadowOf(host.wifi()).isNetworkEnabled(homeId));
        operations.findViewById(R.id.wifi_todo_remove_password).performClick();
        assertEquals(null, saved("Home"));
    }

    @Test
    public void safetyCheckAfterConnectingIsStoredForTheNetwork() throws Exception {
        // WifiHelper reads the ARP table from a file path. A temp file holding only the header
        // line gives it a table with no entries.
        File arp = File.createTempFile("arp", null);
        FileWriter header = new FileWriter(arp);
        header.write("IP address       HW type     Flags       HW address            Mask     Device\n");
        header.close();
        ReflectionHelpers.setStaticField(WifiHelper.class, "arpTable", arp.getPath());
        System.setProperty(WifiHelper.PROPERTY_DNS_HOST, "localhost");
        System.setProperty(WifiHelper.PROPERTY_DNS_EXPECTED, "127.0.0.1");
        System.setProperty(WifiHelper.PROPERTY_HTTPS_URL, "http://127.0.0.1:1/");
        host.connectedTo("Home", HOME);
        // a network connected before has its record
        WifiConfigManager.getInstance(host.app).updateState("Home", 2);
        // The record is awaited through the DAO so it exists before the tab starts and the check
        // can store its result in it.
        TabsHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !WifiConfigDao.queryWifiConfigurationBean(host.app, null).isEmpty();
            }
        });
        startAndAwaitList();
        host.main.findViewById(R.id.txt_wifilist).performClick();

        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A connected Wi-Fi network broadcast starts the fragment's safety check on the thread
        // held in safeCheckThread.
        host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        TabsHost.idle();
        // Read right after the broadcast. The await below then waits for that thread to end and
        // for the stored safe-test result to reach 5.
        final Thread check = ReflectionHelpers.getField(fragment, "safeCheckThread");
        TabsHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WifiConfigurationBean record = WifiConfigDao.queryWifiConfigurationBean(host.app, null).get(0);
                return !check.isAlive() && Integer.valueOf(5).equals(record.getSafeTestResult());
            }
        });
        // One more idle runs what the finished thread posted to the main looper, such as the
        // header text and hiding the progress bar.
        TabsHost.idle();
        assertEquals("Wi-Fi is safe", text(R.id.connect_state));
        assertEquals(View.GONE, host.main.findViewById(R.id.title_progressBar).getVisibility());
    }
}
