/*
 * Fills the device database with 15 devices for one network, then checks SpyProtectActivity's
 * record list for that network. It covers the first page, unread marks and their clearing, loading
 * more, the protection banner and where back leads. All steps run in order on one activity
 * instance, because each check relies on the state the previous one left.
 */
package com.belvilix.easynet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belvilix.easynet.R;
import com.belvilix.easynet.database.DeviceDatabase;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.view.SpyProtectListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** A network's protect records, 10 per page, unread marks cleared, protection turned on. */
@RunWith(RobolectricTestRunner.class)
public class SpyProtectActivityTest {
    /**
     * The SSID includes its quotes. The same string is passed to the database and to the
     * activity's extra, so both refer to the same network.
     */
    private static final String SSID = "\"HomeNet\"";

    @Test
    public void recordsPageByTenClearUnreadAndBannerTurnsProtectionOn() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceDatabase db = DeviceDatabase.getInstance(app);
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices = new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>();
        // Devices 1 to 15 get distinct MACs, from aa:bb:cc:00:00:01 to aa:bb:cc:00:00:0f, and
        // loopback addresses. Each device's time is i days in the past, so device 1 is the most
        // recent.
        for (int i = 1; i <= 15; i++) {
            EventScanWifiDeviceUpdate.DeviceInfo info = new EventScanWifiDeviceUpdate.DeviceInfo();
            info.mac = String.format("aa:bb:cc:00:00:%02x", i);
            info.ip = "127.0.0." + i;
            info.time = System.currentTimeMillis() - i * 24L * 3600 * 1000;
            devices.put(info.mac, info);
        }
        // Saving them as new devices for SSID creates the protect records that the screen lists.
        db.saveNewDevices(devices, SSID, app);

        Intent intent = new Intent(app, SpyProtectActivity.class).putExtra("ssid", SSID).putExtra("from", 1);
        SpyProtectActivity activity = Robolectric.buildActivity(SpyProtectActivity.class, intent).setup().get();
        SpyProtectListView list = (SpyProtectListView) activity.findViewById(R.id.lv_record);
        // Only 10 of the 15 records are loaded at first.
        assertEquals(10, list.getAdapter().getCount());
        // The first row still shows its unread mark, while the database already counts zero unread
        // new records for this network. Opening the screen clears the stored marks, but the rows
        // already loaded keep theirs.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.v_record_unread).getVisibility());
        assertEquals(0, db.getProtectRecordUnreadCount(SSID, DeviceDatabase.RECORD_NEW));

        // Loading more adds the remaining 5. After 300 ms, a second call finds nothing more and
        // the count stays at 15.
        activity.onLoadMore();
        assertEquals(15, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        activity.onLoadMore();
        assertEquals(15, list.getAdapter().getCount());

        // The banner shows while device protection is off. Its action button turns protection on
        // and hides the banner.
        View banner = activity.findViewById(R.id.ll_protect_open);
        assertEquals(View.VISIBLE, banner.getVisibility());
        activity.findViewById(R.id.btn_action).performClick();
        assertTrue(QuickChargeUtils.isDeviceProtectEnabled(app));
        assertEquals(View.GONE, banner.getVisibility());

        // Back opens DevicesNeoActivity.
        activity.onBackPressed();
        assertEquals(DevicesNeoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
