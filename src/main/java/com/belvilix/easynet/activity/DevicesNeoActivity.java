/*
 * Lists the devices on the connected Wi-Fi network and keeps DeviceDatabase up to date from scan
 * events. onCreate works out the network's SSID key, shows the stored devices and any sticky scan
 * result for the same SSID, then registers on EventBus and posts a scan request. Each
 * EventScanWifiDeviceUpdate for this SSID redraws the list. A finished one (state -1) saves the
 * new devices and hands a copy of the device map to ScanExecutor with this activity as the
 * QueryCallback, so addQuery sends a NetBIOS name query to each device on ScanExecutor's thread.
 * Names and marks are read from DeviceDatabase each time a row is drawn, so notifyDataSetChanged
 * is enough after they change.
 */
package com.belvilix.easynet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.database.DeviceDatabase;
import com.belvilix.easynet.eventbus.message.EventDeviceRefresh;
import com.belvilix.easynet.eventbus.message.EventScanRequest;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;
import com.belvilix.easynet.manager.QueryCallback;
import com.belvilix.easynet.manager.ScanExecutor;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.view.ActionBar;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices on the connected Wi-Fi: asks WifiDeviceScanner for a scan, lists the devices it
 * finds (the stored ones until then), saves them for the network and looks up their names. A tap
 * marks a device as known or blocked.
 */
public class DevicesNeoActivity extends BaseActivity implements QueryCallback {
    private static final String TAG = "DevicesNeoActivity";

    /**
     * Quoted SSID used as the database key; it stays null when there is no named network, and then
     * scan events are ignored.
     */
    private String ssid;
    private String bssid;
    /**
     * MAC of this phone; it is removed from the device sets saved to the database, shown as My
     * Device, and can't be marked.
     */
    private String myMac;
    private TextView stateText;
    private DeviceAdapter adapter;
    private ScanExecutor scanExecutor;

    /**
     * The key the devices of the connected network are kept under: its SSID as WifiInfo gives it
     * (quoted), or null when there is no named network.
     */
    public static String getDevicesSSID(WifiInfo info) {
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        // These placeholder values are treated like an empty SSID, meaning no network; a real SSID
        // is returned with its quotes, so it serves unchanged as the key.
        if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
            return null;
        }
        return ssid;
    }

    /** Whether the network's baseline scan is done, so that devices seen later count as new. */
    public static boolean isWifiScanInited(Context context, String ssid) {
        // A null or empty SSID is reported as not inited without asking the database.
        return !TextUtils.isEmpty(ssid) && DeviceDatabase.getInstance(context).isWifiScanInited(ssid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_neo);
        ((ActionBar) findViewById(R.id.actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        stateText = (TextView) findViewById(R.id.tv_devices_state);
        ListView listView = (ListView) findViewById(R.id.lv_devices);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMarkDialog(adapter.getItem(position));
            }
        });
        // The executor is created before the early return below, so onDestroy can always shut it
        // down.
        scanExecutor = new ScanExecutor();

        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        ssid = getDevicesSSID(info);
        TextView ssidText = (TextView) findViewById(R.id.tv_devices_ssid);
        // Without a network both buttons are disabled and the activity never registers on
        // EventBus, which is why onDestroy checks isRegistered first.
        if (ssid == null) {
            ssidText.setText(R.string.devices_no_wifi);
            stateText.setText("");
            findViewById(R.id.btn_devices_scan).setEnabled(false);
            findViewById(R.id.btn_devices_records).setEnabled(false);
            return;
        }
        bssid = info.getBSSID();
        myMac = info.getMacAddress();
        // Quotes are stripped only for display; the ssid field keeps them as the key.
        ssidText.setText(ssid.replaceAll("\"", ""));

        // The stored devices are shown first, so the list has content before the scan reports
        // anything.
        adapter.setDevices(DeviceDatabase.getInstance(this).getStoredDevices(ssid));
        stateText.setText(getString(R.string.devices_found, adapter.getCount()));
        EventScanWifiDeviceUpdate last = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
        // A sticky result left on the bus is shown only when it belongs to the same network.
        if (last != null && ssid.equals(last.ssid)) {
            showScan(last);
        }

        findViewById(R.id.btn_devices_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan button does not scan here; it only posts a refresh request on the bus.
                EventBus.getDefault().post(new EventDeviceRefresh(0));
            }
        });
        findViewById(R.id.btn_devices_records).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityNavigator.getSpyProtect(DevicesNeoActivity.this, ssid, 0));
            }
        });

        // The activity registers before it posts the scan request, so updates sent in reply can
        // reach onEventMainThread.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new EventScanRequest());
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("设备列表页");
        // An intent whose "from" extra equals 1 also logs a second analytics event.
        if (getIntent().getIntExtra("from", -1) == 1) {
            FlurryAgent.logEvent("设备列表页--新设备通知");
        }
        // getView reads names and marks from the database, so this redraw picks up any changes
        // made while the screen was away.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        scanExecutor.shutdown();
    }

    public void onEventMainThread(EventScanWifiDeviceUpdate event) {
        // Events for another network, or any event while no network is known, are ignored.
        if (ssid == null || !ssid.equals(event.ssid)) {
            return;
        }
        DeviceDatabase db = DeviceDatabase.getInstance(this);
        // Devices reported as new during the scan are added to the database as they arrive,
        // without this phone's own MAC.
        if (event.newDevices != null) {
            db.addNewDevices(ssid, withoutMine(event.newDevices));
        }
        // For a finished scan, all devices are added and the pending new devices are popped and
        // saved. The inited flag is read before setWifiScanInited, so the first finished scan of a
        // network is saved with inited false as the baseline, and only later scans save with it
        // true.
        if (event.state == -1) {
            db.addNewDevices(ssid, withoutMine(event.devices));
            boolean inited = isWifiScanInited(this, ssid);
            db.saveScanNewDevices(this, db.popNewDevices(ssid), ssid, inited);
            if (!inited) {
                db.setWifiScanInited(ssid);
            }
            // The device map is copied before it goes to another thread, because the event, and so
            // its map, is still read by showScan below.
            scanExecutor.submit(new ScanExecutor.DeviceQueryTask(
                    new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>(event.devices), this, ssid, bssid, this));
        } else if (event.state == -2) {
            // On a cancelled scan (state -2) the collected new devices are popped and thrown away
            // without being saved.
            db.popNewDevices(ssid);
        }
        showScan(event);
    }

    private Map<String, EventScanWifiDeviceUpdate.DeviceInfo> withoutMine(Map<String, EventScanWifiDeviceUpdate.DeviceInfo> devices) {
        // A copy is made so that the event's own map keeps this phone, which still appears in the
        // list as My Device.
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> map = new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>(devices);
        map.remove(myMac);
        return map;
    }

    private void showScan(EventScanWifiDeviceUpdate event) {
        // The whole list is replaced by the event's devices, this phone included, and sorted by
        // address inside setDevices.
        adapter.setDevices(new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>(event.devices.values()));
        if (event.state == -1) {
            stateText.setText(getString(R.string.devices_found, adapter.getCount()));
        } else if (event.state == -2) {
            stateText.setText(R.string.devices_scan_cancelled);
        } else {
            // The bar never reaches 100 before the finished event: index 30 of maxIndex 254 gives
            // 3000 / 254 = 11 percent, and a maxIndex of 0 gives 0.
            int percent = event.maxIndex > 0 ? Math.min(99, event.index * 100 / event.maxIndex) : 0;
            stateText.setText(getString(R.string.devices_scanning, percent));
        }
    }

    /** Looks up the name of a device (on ScanExecutor's thread) and stores it. */
    @Override
    public void addQuery(EventScanWifiDeviceUpdate.DeviceInfo deviceInfo, String ssid, String bssid) {
        // Devices without a MAC, and this phone, are never looked up.
        if (deviceInfo.mac == null || deviceInfo.mac.equals(myMac)) {
            return;
        }
        try {
            // This blocks ScanExecutor's thread for up to one second per device while the NetBIOS
            // query waits.
            DeviceDatabase.getInstance(this).saveDeviceName(deviceInfo.mac, queryNetbiosName(deviceInfo.ip));
            // The adapter is only touched on the UI thread, so the redraw is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // A failure is only logged; the row keeps its stored name or the unknown-name label.
            Logger.e(TAG, "addQuery: " + e.getMessage());
        }
    }

    /**
     * The computer name a device gives to a NetBIOS node-status request (UDP 137), or null when it
     * does not answer within a second.
     */
    static String queryNetbiosName(String ip) {
        // A fixed 50-byte request is sent to UDP port 137, and the first reply is parsed.
        byte[] request = new byte[50];
        request[0] = 0x4e;
        request[1] = 0x42;
        request[5] = 1; // one question
        request[12] = 0x20;
        request[13] = 'C';
        request[14] = 'K'; // "*"
        for (int i = 15; i < 45; i++) {
            request[i] = 'A'; // padding zeros
        }
        request[47] = 0x21; // NBSTAT
        request[49] = 1; // IN
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // After one second receive throws; that exception, like any other failure, ends in the
            // catch below and returns null.
            socket.setSoTimeout(1000);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(ip), 137));
            byte[] buffer = new byte[1024];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            return parseNetbiosName(buffer, response.getLength());
        } catch (Exception e) {
            return null;
        } finally {
            // The socket is closed on every path, including after a successful return.
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The first unique workstation name (suffix 0) of a node-status response, else null. */
    static String parseNetbiosName(byte[] data, int length) {
        // The entry count sits at byte 56, read unsigned, and entries of 18 bytes start at 57,
        // each a 15-byte name followed by a suffix byte and a flag byte. For example, a 93-byte
        // reply with count 2 has entries at 57 and 75 (75 + 18 = 93 fits), and a count larger than
        // the reply allows stops the loop early.
        int count = length > 56 ? data[56] & 0xff : 0;
        for (int i = 0, off = 57; i < count && off + 18 <= length; i++, off += 18) {
            boolean group = (data[off + 16] & 0x80) != 0;
            // Entries with a nonzero suffix, or with the top bit of the flag byte set, are
            // skipped; the first match is trimmed, and a name of spaces only gives null.
            if (data[off + 15] == 0 && !group) {
                String name = new String(data, off, 15).trim();
                return name.isEmpty() ? null : name;
            }
        }
        return null;
    }

    private void showMarkDialog(final EventScanWifiDeviceUpdate.DeviceInfo device) {
        // This follows the same rule as addQuery: devices without a MAC, and this phone, can't be
        // marked.
        if (device.mac == null || device.mac.equals(myMac)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(device.ip)
                .setItems(new CharSequence[]{getString(R.string.devices_mark_known),
                        getString(R.string.devices_mark_blocked), getString(R.string.devices_mark_none)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list order decides the mark: item 0 is known, 1 is blocked,
                                // and any other is none.
                                int mark = which == 0 ? DeviceDatabase.MARK_KNOWN
                                        : which == 1 ? DeviceDatabase.MARK_BLOCKED : DeviceDatabase.MARK_NONE;
                                DeviceDatabase.getInstance(DevicesNeoActivity.this).setDeviceMark(device.mac, mark);
                                adapter.notifyDataSetChanged();
                            }
                        })
                .show();
    }

    private static long ipValue(String ip) {
        long value = 0;
        if (ip != null) {
            for (String part : ip.split("\\.")) {
                try {
                    value = value * 256 + Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    return Long.MAX_VALUE;
                }
            }
        }
        return value;
    }

    /** The devices by address; the own device shows as "My Device". */
    private class DeviceAdapter extends BaseAdapter {
        private final List<EventScanWifiDeviceUpdate.DeviceInfo> devices = new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>();

        /**
         * The list is replaced as a whole, never merged, so devices missing from the new list
         * disappear.
         */
        void setDevices(List<EventScanWifiDeviceUpdate.DeviceInfo> list) {
            devices.clear();
            devices.addAll(list);
            Collections.sort(devices, new Comparator<EventScanWifiDeviceUpdate.DeviceInfo>() {
                @Override
                public int compare(EventScanWifiDeviceUpdate.DeviceInfo a, EventScanWifiDeviceUpdate.DeviceInfo b) {
                    return Long.compare(ipValue(a.ip), ipValue(b.ip));
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public EventScanWifiDeviceUpdate.DeviceInfo getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(DevicesNeoActivity.this).inflate(R.layout.item_device, parent, false);
            }
            EventScanWifiDeviceUpdate.DeviceInfo device = getItem(position);
            DeviceDatabase db = DeviceDatabase.getInstance(DevicesNeoActivity.this);
            boolean mine = device.mac != null && device.mac.equals(myMac);
            // This phone gets the My Device label; other devices show their stored name, or the
            // unknown-name label when none is stored.
            String name = mine ? getString(R.string.devices_my_device) : db.getDeviceName(device.mac);
            ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(
                    name != null ? name : getString(R.string.devices_unknown_name));
            ((TextView) convertView.findViewById(R.id.tv_device_detail)).setText(
                    getString(R.string.devices_detail, device.ip, device.mac));
            int mark = mine ? DeviceDatabase.MARK_NONE : db.getDeviceMark(device.mac);
            TextView markText = (TextView) convertView.findViewById(R.id.tv_device_mark);
            markText.setText(mark == DeviceDatabase.MARK_KNOWN ? R.string.devices_mark_known
                    : mark == DeviceDatabase.MARK_BLOCKED ? R.string.devices_mark_blocked : R.string.devices_mark_none);
            // INVISIBLE, unlike GONE, keeps the mark's space in the row when there is no mark.
            markText.setVisibility(mark == DeviceDatabase.MARK_NONE ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }
    }
}
