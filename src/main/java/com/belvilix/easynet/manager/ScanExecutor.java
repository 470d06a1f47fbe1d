/*
 * Runs scan work one task at a time on a single-thread pool; a submit after shutdown replaces the
 * pool with a new one. DeviceQueryTask asks the device database about the MACs in a device map and
 * passes each device whose MAC is not in the returned list to the callback, together with the SSID
 * and BSSID.
 */
package com.belvilix.easynet.manager;

import android.content.Context;

import com.belvilix.easynet.database.DeviceDatabase;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScanExecutor {
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public void shutdown() {
        executor.shutdown();
    }

    public void submit(Runnable runnable) {
        // A shut-down executor rejects new tasks, so a fresh pool is created; tasks already queued
        // on the old one still run there.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        executor.submit(runnable);
    }

    public static final class DeviceQueryTask implements Runnable {
        String bssid;
        String ssid;
        Context context;
        QueryCallback queryCallback;
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceMap;

        public DeviceQueryTask(
                HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceMap, QueryCallback queryCallback,
                String devicesSSID, String bssid, Context context) {
            this.deviceMap = deviceMap;
            this.queryCallback = queryCallback;
            ssid = devicesSSID;
            this.bssid = bssid;
            this.context = context;
        }

        @Override
        public
        void run() {
            // A missing callback or map ends the task before the database is opened.
            if (queryCallback == null || deviceMap == null) return;
            DeviceDatabase db = DeviceDatabase.getInstance(context);
            List<String> inNeedDevice = db.getInNeedQueryDeviceMac(deviceMap.keySet());
            for (String mac : deviceMap.keySet()) {
                if (!inNeedDevice.contains(mac)) {
                    queryCallback.addQuery(deviceMap.get(mac), ssid, bssid);
                }
            }
        }
    }
}
