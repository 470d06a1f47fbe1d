/*
 * Checks that DeviceDatabase pages protect records by whole days. Seventeen devices are saved for
 * one network and read back ten at a time, and each page's last record day is the cursor for the
 * next page. Together the pages must return every record once, and the page after them must be
 * empty.
 */
package com.belvilix.easynet.database;

import static org.junit.Assert.assertEquals;

import com.belvilix.easynet.beans.ProtectRecord;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    /** The day cursor must not skip the rest of a day that a full page cuts into. */
    @Test
    public void aPageEndsWithWholeDaySoTheNextPageMissesNone() {
        DeviceDatabase db = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices = new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>();
        long day = 24L * 3600 * 1000;
        // Records fall 10 to 29 days in the past, and adding i seconds keeps times distinct within
        // a day.
        long base = System.currentTimeMillis() - 30 * day;
        // 9 days with one record, then a day with 3 records, then 5 older days.
        int[] dayOf = {20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 11, 11, 5, 4, 3, 2, 1};
        for (int i = 0; i < dayOf.length; i++) {
            EventScanWifiDeviceUpdate.DeviceInfo info = new EventScanWifiDeviceUpdate.DeviceInfo();
            info.mac = "m" + i;
            info.ip = "127.0.0." + (i + 1);
            info.time = base + dayOf[i] * day + i * 1000;
            devices.put(info.mac, info);
        }
        db.saveNewDevices(devices, "\"HomeNet\"", RuntimeEnvironment.getApplication());

        // Expected 12, not 10: nine single-record days fill nine slots, the tenth lands on day 11,
        // and that day's other two records join the page.
        List<ProtectRecord> first = db.queryProtectRecordList("99999999", 10, "\"HomeNet\"");
        assertEquals(12, first.size());
        List<ProtectRecord> second = db.queryProtectRecordList(first.get(11).getRecordDay(), 10, "\"HomeNet\"");
        // The five older days follow, and day 11 is not repeated.
        assertEquals(5, second.size());
        assertEquals(0, db.queryProtectRecordList(second.get(4).getRecordDay(), 10, "\"HomeNet\"").size());
    }
}
