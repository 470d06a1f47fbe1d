/*
 * Checks how WifiConfigManager folds state, password and safety-check updates into one stored
 * network record, read back through WifiConfigDao. setUp fakes one WPA2 scan result and a current
 * connection that share a BSSID, and the first test expects that BSSID as the record's RSSID.
 * Tests post updateSafe last and wait for it with awaitSafe. tearDown stops the manager.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belvilix.easynet.dao.WifiConfigDao;
import com.belvilix.easynet.dao.WifiConfigurationBeanDao;
import com.belvilix.easynet.domain.CoreContentProvider;
import com.belvilix.easynet.domain.WifiConfigurationBean;
import com.belvilix.easynet.utils.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;

/** WifiConfigManager keeps each network's record through CoreContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigManagerTest {
    private static final String BSSID = "aa:bb:cc:dd:ee:ff";
    private Application app;
    private WifiConfigManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // These WPA2-PSK capabilities are what both tests expect to come out as encryption mode 2.
        ScanResult home = ShadowScanResult.newInstance("Home", BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2412);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(home));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf(wifiManager).setConnectionInfo(info);
        manager = WifiConfigManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // Stops the manager obtained in setUp after each test.
        manager.onDestroy();
    }

    private List<WifiConfigurationBean> records() {
        return WifiConfigDao.queryWifiConfigurationBean(app, null);
    }

    /**
     * Waits (up to 10 s) until the first record has the given safe result: the manager posts every
     * update to its own worker thread, and updateSafe is the last one each test posts.
     */
    private List<WifiConfigurationBean> awaitSafe(int safe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<WifiConfigurationBean> beans = records();
            if (!beans.isEmpty() && Integer.valueOf(safe).equals(beans.get(0).getSafeTestResult())) {
                break;
            }
            Thread.sleep(50);
        }
        // The records are reread after the loop, so a timeout still returns what was stored and
        // the assertions below report the mismatch.
        return records();
    }

    @Test
    public void unknownSsidGetsOneRowWithEncryptedPasswordAndSafeResult() throws Exception {
        // The SSID arrives wrapped in quotes, the way Android reports connected SSIDs, and must be
        // stored without them.
        manager.updateState("\"Home\"", 1);
        // The password is keyed by BSSID, yet it must land in the same row as the SSID-based state
        // update.
        manager.updatePassword(BSSID, "secret-pass");
        manager.updateSafe(5);
        List<WifiConfigurationBean> beans = awaitSafe(5);

        assertEquals(1, beans.size());
        WifiConfigurationBean bean = beans.get(0);
        assertEquals("Home", bean.getSsid());
        assertEquals(BSSID, bean.getRSSID());
        assertEquals(Integer.valueOf(1), bean.getLastConnectState());
        // No update here names a mode, so mode 2 can only come from the WPA2 scan entry.
        assertEquals(Integer.valueOf(2), bean.getLastEncryptionMode());
        assertNotEquals("secret-pass", bean.getPassWord());
        // The stored password differs from the plain text but decrypts back to it.
        assertEquals("secret-pass", CryptoUtils.decrypt(bean.getPassWord()));
        assertEquals(Integer.valueOf(5), bean.getSafeTestResult());
        assertTrue(bean.getSafeTestTime() > 0);
    }

    @Test
    public void storedConnectedStateIsKept() throws Exception {
        // The row is inserted straight through the content provider before the manager sees any
        // update, so it stands for a record saved earlier with state 2.
        ContentValues values = new ContentValues();
        values.put(WifiConfigurationBeanDao.Properties.RSSID.columnName, BSSID);
        values.put(WifiConfigurationBeanDao.Properties.Ssid.columnName, "Home");
        values.put(WifiConfigurationBeanDao.Properties.LastConnectState.columnName, 2);
        app.getContentResolver().insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), values);

        // The SSID is unquoted this time, and it must still match the existing row rather than add
        // a second one.
        manager.updateState("Home", 1);
        manager.updateSafe(4);

        List<WifiConfigurationBean> beans = awaitSafe(4);
        assertEquals(1, beans.size());
        // The later update to state 1 does not overwrite the stored 2.
        assertEquals(Integer.valueOf(2), beans.get(0).getLastConnectState());
        // The encryption mode, absent from the inserted values, is filled in from the scan result.
        assertEquals(Integer.valueOf(2), beans.get(0).getLastEncryptionMode());
    }
}
