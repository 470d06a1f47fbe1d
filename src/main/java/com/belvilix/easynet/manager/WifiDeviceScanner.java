/*
 * Finds devices on the current Wi-Fi LAN by sending a UDP packet to every host address in the
 * subnet, which makes the kernel resolve each target's MAC, then reading the ARP table to map IPs
 * to MACs. Every scan runs on one HandlerThread: onCreate builds it and queues the first scan, and
 * EventBus events queue more, while disconnects, hotspot changes and refreshes cancel a running
 * scan through the shared scanCancelled flag. Progress is posted as EventScanWifiDeviceUpdate
 * batches every 32 addresses, then a final event carrying -1, or -2 if cancelled. A finished scan
 * stores the SSID and device count in preferences and saves unknown devices to the device
 * database.
 */
package com.belvilix.easynet.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.belvilix.easynet.activity.DevicesNeoActivity;
import com.belvilix.easynet.database.DeviceDatabase;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.eventbus.message.EventDeviceRefresh;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.eventbus.message.EventNetworkStateChanged;
import com.belvilix.easynet.eventbus.message.EventScanRequest;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.belvilix.easynet.eventbus.message.EventSignalValueUpdate;
import com.belvilix.easynet.eventbus.message.EventWeakerSignal;
import com.belvilix.easynet.eventbus.message.EventWifiHotspotChanged;
import com.belvilix.easynet.utils.FileUtils;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.QuickChargeUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫描当前wifi局域网中的设备
 *
 */
public final class WifiDeviceScanner {

    /**
     * Wall-clock ms at which the last scan began; scan requests within 3000 ms of it are ignored.
     */
    long lastScanTime;
    /**
     * Set for the duration of a scan on the handler thread; scan requests arriving meanwhile are
     * dropped.
     */
    boolean scanning;
    /**
     * BSSID at the start of the last scan; cleared on disconnect and compared on connection-type
     * changes to spot a switch of access point.
     */
    String bssid;

    WifiManager wifiManager;
    Context context;

    /**
     * arg1 of the last finished scan. After a type-37 scan, the next non-37 message is consumed
     * without scanning and resets this to 0.
     */
    int lastScanType = 0;

    /**
     * Setting it stops the send loop at its next check, makes the scan post -2 and skips storing
     * results.
     */
    AtomicBoolean scanCancelled = new AtomicBoolean();

    /**
     * Created on the first uncancelled scan that reaches the end.
     */
    PreferenceStore prefs;

    /** The ARP table read after the sends; a run or test names its own file with -Deasynet.arp.path. */
    static String arpPath = System.getProperty("easynet.arp.path", "/proc/net/arp");

    /**
     * Bound to the scan thread's looper, so scans and their network I/O run one message at a time
     * off the caller's thread.
     */
    private Handler handler;

    /**
     * Must run before any onEvent or onDestroy call, since those use handler and wifiManager.
     */
    public
    final void onCreate(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        HandlerThread handlerThread = new HandlerThread("WifiConnectionMonitor-DeviceScan");
        handlerThread.start();
        // Each message is one scan request; arg1 carries the scan type, and type 37 skips the
        // Wi-Fi check and the database save.
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public
            boolean handleMessage(android.os.Message msg) {

                // A message handled while the flag is still set is dropped, not retried.
                if (scanning) {
                    return true;
                }

                WifiDeviceScanner outer = WifiDeviceScanner.this;
                int scanType = msg.arg1;
                // Type-37 scans start without confirming that the active network is Wi-Fi.
                if (scanType != 37) {
                    //先确认当前是wifi连接
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    EventConnectionTypeChanged networkType = new EventConnectionTypeChanged(networkInfo);
                    if (!networkType.isWifi()) {
                        return true;
                    }
                    // A non-37 message right after a type-37 scan is swallowed once; the reset
                    // lets the following one scan.
                    if (outer.lastScanType == 37) {
                        outer.lastScanType = 0;
                        return true;
                    }
                }

                final WifiManager wifiMan = outer.wifiManager;
                // Null once onDestroy has run; a scan already taken from the queue ends here.
                if (wifiMan == null) return true;
                WifiInfo connectionInfo = wifiMan.getConnectionInfo();
                DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();

                // Without connection or DHCP details there is no address or netmask to derive the
                // range from.
                if (connectionInfo == null || dhcpInfo == null) {
                    return true;
                }

                // Set only after every early return, so a skipped message leaves the flag false.
                outer.scanning = true;
                outer.lastScanTime = System.currentTimeMillis();
                outer.bssid = connectionInfo.getBSSID();

                // (设置 扫描 为 未取消)
                outer.scanCancelled.set(false);

                int netPrefix = 0;

                // On API 21+ the prefix length comes from the interface owning the DHCP address;
                // swapEndian puts the first octet in the high byte, as the byte array for
                // InetAddress needs.
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        Logger.d("scanDeivce", "dhcpInfo.ipAddress = " +
                                NetworkHelper.ipToString(swapEndian(dhcpInfo.ipAddress)));
                        NetworkInterface networkInterface = NetworkInterface
                                .getByInetAddress(InetAddress.getByAddress(BigInteger.valueOf(swapEndian(dhcpInfo.ipAddress)).toByteArray()));
                        if (networkInterface != null) {
                            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                                Logger.d("scanDeivce", interfaceAddress.toString());
                                // Only IPv4 addresses have a broadcast address, so the first IPv4
                                // entry supplies the prefix length.
                                if (interfaceAddress.getBroadcast() != null) {
                                    netPrefix = interfaceAddress.getNetworkPrefixLength();
                                    Logger.d("scanDeivce", "netPrefix = " + netPrefix);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure leaves netPrefix at 0, which falls through to the DHCP
                        // netmask below.
                        Logger.e("scanDeivce", e.getMessage());
                    }
                }
                int nCount = 0;
                int gateway = 0;
                // Here gateway holds the network mask, not the router address. Example: prefix 24
                // gives mask 0xFFFFFF00 and nCount = 0xFF - 1 = 254 hosts, .1 to .254.
                if (netPrefix < 32 && netPrefix > 0) {
                    nCount = ~((0xffffffff) << (32 - netPrefix)) - 1;
                    gateway = (0xffffffff) << (32 - netPrefix);
                } else {
                    // Used when no prefix in 1..31 was found. A zero netmask yields mask 0 and
                    // nCount -2, so no address is probed.
                    gateway = getNetworkMask(dhcpInfo.netmask);//默认网段掩码
                    nCount = ~gateway - 1;
                }

                Logger.d("scanDeivce", "nCount = " + nCount);
                Logger.d("scanDeivce", "gateway = " + NetworkHelper.ipToString(gateway));

                int ipHost = swapEndian(dhcpInfo.ipAddress);
                ArrayList<String> nBBuff = new ArrayList<>();

                int ipHostTmp = (ipHost & gateway) + 1;
                Logger.d("scanDeivce", "ipHost = " + NetworkHelper.ipToString(ipHost & gateway));
                //避免网段太大的问题
                if (nCount >= 1024) {
                    nCount = 254;
                    ipHostTmp = (ipHost & 0xffffff00) + 1;
                }
                // Each host is swapped back to DHCP byte order, the form ipToString takes
                // elsewhere in this method.
                for (int i = 0; i < nCount; i++) {
                    nBBuff.add(NetworkHelper.ipToString(swapEndian(ipHostTmp + i)));
                }

                HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceMap = new HashMap<>(nBBuff.size() / 3);
                // The phone itself is entered up front, keyed by its Wi-Fi MAC, so it appears in
                // the first batch.
                EventScanWifiDeviceUpdate.DeviceInfo mineDeviceInfo = new EventScanWifiDeviceUpdate.DeviceInfo();
                mineDeviceInfo.ip = NetworkHelper.ipToString(dhcpInfo.ipAddress);
                mineDeviceInfo.mac = connectionInfo.getMacAddress();
                mineDeviceInfo.name = "My Device";
                mineDeviceInfo.time = System.currentTimeMillis();

                HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> newDeviceMap = new HashMap<>();

                deviceMap.put(mineDeviceInfo.mac, mineDeviceInfo);
                newDeviceMap.put(mineDeviceInfo.mac, mineDeviceInfo);

                // Own address and router are removed by string value so neither is probed;
                // updateDevicesFromArp accepts only probed addresses, so neither enters deviceMap
                // from the ARP table.
                nBBuff.remove(mineDeviceInfo.ip);
                nBBuff.remove(NetworkHelper.ipToString(dhcpInfo.gateway));

                // Addresses a packet was actually sent to; ARP entries for other addresses are
                // ignored.
                Set<String> ipAddrsFound = new HashSet<>();

                String devicesSSID = DevicesNeoActivity.getDevicesSSID(connectionInfo);

                // maxidx estimates the batch count for progress and idx counts posted batches from
                // 1. Example: nCount 254 gives maxidx 254 / 32 + 4 = 11.
                int maxidx = nCount / 32 + 4;
                int idx = 1;
                // One unbound UDP socket sends every probe and is closed by try-with-resources.
                try (DatagramSocket ds = new DatagramSocket()) {

                    // The loop body runs once, with cc = 0, which each event carries.
                    for (int cc = 0; cc <= 0; cc++) {
                        if (scanCancelled.get()) {
                            break;
                        }
                        // size is both the probe payload length and the batch size: every 32
                        // addresses the loop pauses, reads ARP and posts progress.
                        int size = 32;
                        byte[] ipDataPayloadBytes = new byte[size];

                        for (int kk = 0; kk < nBBuff.size(); kk++) {
                            if (scanCancelled.get()) {
                                break;
                            }

                            // At kk = 0 this posts a first batch holding only the phone.
                            // newDeviceMap is replaced after each post, so every event carries
                            // only devices first seen or changed since the previous one.
                            if (kk % size == 0) {
                                // The pause gives the previous 32 probes time to show up in the
                                // ARP table before it is read.
                                Thread.sleep(100);
                                updateDevicesFromArp(ipAddrsFound, deviceMap, newDeviceMap);
                                EventScanWifiDeviceUpdate event = new EventScanWifiDeviceUpdate(
                                        cc, dhcpInfo.gateway, deviceMap, newDeviceMap, devicesSSID, maxidx, idx,
                                        scanType
                                );
                                EventMessage.postRemoteAndLoal(event, true);
                                idx++;
                                newDeviceMap = new HashMap<>();
                            }

                            String str_ip_address = nBBuff.get(kk);

                            InetAddress ip_address = InetAddress.getByName(str_ip_address);
                            // 137 is the NetBIOS name service port; to send any packet the kernel
                            // must first resolve the target's MAC, which puts it in the ARP table.
                            DatagramPacket pkt = new DatagramPacket(
                                    ipDataPayloadBytes, ipDataPayloadBytes.length, ip_address, 137
                            );

                            // A failed send leaves the address out of ipAddrsFound, so its ARP
                            // entry will be ignored.
                            try {
                                ds.send(pkt);
                                ipAddrsFound.add(str_ip_address);
                            } catch (IOException e) {
                                //                                          网络不可达
                            }
                        }

                        // A last pause and ARP read pick up replies to the final, possibly
                        // partial, batch.
                        SystemClock.sleep(100);
                        updateDevicesFromArp(ipAddrsFound, deviceMap, newDeviceMap);

                        EventScanWifiDeviceUpdate event = new EventScanWifiDeviceUpdate(
                                cc, dhcpInfo.gateway, deviceMap, newDeviceMap, devicesSSID, maxidx, idx,
                                scanType
                        );
                        EventMessage.postRemoteAndLoal(event, true);

                        idx++;
                    }
                } catch (Exception exception) {
                    // Any failure, such as an interrupted sleep or an unresolvable address, ends
                    // sending early; the final event below is still posted.
                    exception.printStackTrace();
                }

                // Read once so the stored count, the final event code and the save step agree even
                // if the flag changes meanwhile.
                boolean cancelled = scanCancelled.get();
                if (!cancelled) {
                    if (prefs == null) {
                        prefs = new PreferenceStore(context);
                    }
                    prefs.setString("last_device_scan_ssid", devicesSSID);
                    prefs.setInt("last_device_scan_count", deviceMap.size());
                }

                // Final event: -1 when finished, -2 when cancelled, with the full deviceMap and no
                // new-device map.
                EventScanWifiDeviceUpdate event = new EventScanWifiDeviceUpdate(
                        cancelled ? -2 : -1,
                        dhcpInfo.gateway, deviceMap, null, devicesSSID, maxidx, idx, scanType
                );
                EventMessage.postRemoteAndLoal(event, true);

                // Cancelled scans skip the database save and the protection counts.
                if (!cancelled) {
                    boolean deviceProtectEnabled = QuickChargeUtils.isDeviceProtectEnabled(context); //设备防护开关

                    // saveNewDevices checks scanCancelled again, so a cancel arriving after the
                    // check above still prevents the save.
                    saveNewDevices(deviceMap, devicesSSID, scanType, dhcpInfo.gateway, mineDeviceInfo);

                    if (deviceProtectEnabled) {
                        // Posted only with device protection switched on; both unread counts cover
                        // this SSID only.
                        DeviceDatabase db = DeviceDatabase.getInstance(context);
                        //获得防护记录的未读数量
                        int dangerUnreadCount = db.getProtectRecordUnreadCount(devicesSSID, 1);
                        int recognizeUnreadCount = db.getProtectRecordUnreadCount(devicesSSID, 2);

                        EventScanWifiDeviceUpdateNew eventUpdateNew = new EventScanWifiDeviceUpdateNew(
                                dangerUnreadCount, recognizeUnreadCount, 0, devicesSSID
                        );
                        EventMessage.postRemoteAndLoal(eventUpdateNew, true);
                    }
                }
                // Recorded last so the next message sees which type just ran; clearing scanning
                // lets new requests through.
                outer.lastScanType = scanType;
                outer.scanning = false;
                return true;
            }

        });
        // Queues the first scan, type 0, as soon as the thread exists.
        handler.sendEmptyMessage(0);
        // greenrobot EventBus throws when the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Parses the ARP table into two maps keyed by MAC: deviceMap accumulates the whole scan,
     * newDeviceMap collects entries new or with a changed IP. A read failure leaves an empty
     * buffer, so nothing is added.
     */
    static void updateDevicesFromArp(Set<String> ipAddrsFound, Map<String,
            EventScanWifiDeviceUpdate.DeviceInfo> deviceMap,
                                     Map<String, EventScanWifiDeviceUpdate.DeviceInfo> newDeviceMap
    ) {
        byte[] arpBytes = new byte[0];
        try {
            arpBytes = FileUtils.readFile(arpPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Scanner scanner = new Scanner(new ByteArrayInputStream(arpBytes));

        // A line needs both a dotted IPv4 address and a six-pair colon-separated hardware address;
        // the first match of each is taken, and lines lacking either, such as a header, are
        // skipped.
        Pattern p_ip_addr = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})");
        Pattern p_hw_addr = Pattern.compile("([0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2})");
        long time = System.currentTimeMillis();

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();

            Matcher m_ip_addr = p_ip_addr.matcher(line);
            Matcher m_hw_addr = p_hw_addr.matcher(line);

            if (!(m_ip_addr.find() && m_hw_addr.find())) continue;
            String str_ip_addr = m_ip_addr.group(1);
            String str_hw_addr = m_hw_addr.group(1);
            // In the Linux ARP table an all-zero hardware address marks an entry that is not
            // resolved.
            final String applesupport = "00:00:00:00:00:00";
            if (str_hw_addr.equals(applesupport)) continue;

            if (!ipAddrsFound.contains(str_ip_addr))
                continue; // 防止再次扫描过程中有不属于本次扫描网段的ip被扫上
            EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = null;

            // A known MAC at the same IP is left alone, keeping its time and staying out of
            // newDeviceMap; a new MAC or a moved IP is stamped with this read's time and put in
            // both maps. Example: a MAC seen at .5 in batch 1 and again at .5 in batch 2 is only
            // in batch 1's newDeviceMap.
            boolean containsMac = deviceMap.containsKey(str_hw_addr);
            if (containsMac) {
                deviceInfo = deviceMap.get(str_hw_addr);
            }

            boolean containsIPNew = false;
            if (deviceInfo == null) {
                deviceInfo = new EventScanWifiDeviceUpdate.DeviceInfo();
                containsIPNew = true;
            } else {
                if (deviceInfo.ip == null ||
                        !deviceInfo.ip.equals(str_ip_addr)) {
                    containsIPNew = true;
                }
            }

            if (containsIPNew) {
                // An existing entry is updated in place, so every map holding that object sees the
                // new IP and time.
                deviceInfo.ip = str_ip_addr;
                deviceInfo.mac = str_hw_addr;
                deviceInfo.time = time;

                deviceMap.put(deviceInfo.mac, deviceInfo);
                newDeviceMap.put(deviceInfo.mac, deviceInfo);
            }
        }
        scanner.close();
    }


    /**
     * Saves devices from a finished scan to the database, only when the scan is not cancelled, not
     * type 37, and DevicesNeoActivity.isWifiScanInited holds for the SSID.
     */
    final void saveNewDevices(
            HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceMap, String devicesSSID,
            int scanType, int gateway, EventScanWifiDeviceUpdate.DeviceInfo mineDeviceInfo) {

        final boolean isWifiScanInited =
                DevicesNeoActivity.isWifiScanInited(context, devicesSSID);

        if (!scanCancelled.get() &&
                scanType != 37 && isWifiScanInited) {
            Set<String> mergelist = deviceMap.keySet();

            DeviceDatabase db = DeviceDatabase.getInstance(context);
            // A null list from getStoreDevice skips the save entirely.
            List<String> removed = db.getStoreDevice(mergelist, devicesSSID);
            String gatewayString = NetworkHelper.ipToString(gateway);
            if (gatewayString == null) {
                gatewayString = "";
            }
            if (removed != null) {
                // The phone's own MAC joins both exclusion lists, so it is never saved as a new
                // device; both lists must therefore be mutable.
                removed.add(mineDeviceInfo.mac);
                List<String> konwnList = db.selectKnownDevice(mergelist);
                konwnList.add(mineDeviceInfo.mac);
                Map<String, EventScanWifiDeviceUpdate.DeviceInfo> toaddList = new HashMap<>();

                // A device is saved only if its MAC is in neither list and its IP is not the
                // router's; the empty-string fallback above keeps equals from meeting null.
                for (String s : mergelist) {
                    EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = deviceMap.get(s);
                    if (!removed.contains(s) && !konwnList.contains(s)
                            && !gatewayString.equals(deviceInfo.ip)) {
                        toaddList.put(s, deviceInfo);
                    }
                }
                // The database is called only when something is left to add.
                if (toaddList.size() > 0) {
                    db.saveNewDevices(toaddList, devicesSSID, context);
                }
            }
        }
    }

    /**
     * Clearing wifiManager first makes a scan already taken from the queue stop at its null check;
     * pending messages are dropped and the looper quits, so the thread ends after the current
     * message.
     */
    public
    final void onDestroy() {
        wifiManager = null;
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Needs the intent to carry EXTRA_NETWORK_INFO and onCreate to have set wifiManager.
     * Disconnecting posts signal 0 and cancels any scan; connecting posts the signal percentage
     * and, below 50 on Wi-Fi, a weak-signal event; other states do nothing.
     */
    public final void onEvent(EventNetworkStateChanged event) {
        Intent intent = event.intent;
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        NetworkInfo.DetailedState state = networkInfo.getDetailedState();

        switch (state) {
            case DISCONNECTED:
            case DISCONNECTING: {
                EventSignalValueUpdate valueUpdate = new EventSignalValueUpdate(0);
                EventMessage.postRemoteAndLoal(valueUpdate, true);
                // With bssid cleared, the next Wi-Fi connection-type event sees a different BSSID
                // and starts a new scan.
                bssid = null;
                scanCancelled.set(true);
                break;
            }
            case CONNECTED: {
                WifiManager wifiMan = wifiManager;
                WifiInfo info = wifiMan.getConnectionInfo();
                if (info != null) {
                    int signalLevel = FormatUtils.levelPercentAndSingleImprove(context, info.getRssi(), info.getBSSID());
                    EventSignalValueUpdate valueUpdate = new EventSignalValueUpdate(signalLevel);
                    EventMessage.postRemoteAndLoal(valueUpdate, true);

                    //判断信号强度,中等以下提示，(判断当前是wifi连接再提示)
                    if (signalLevel < 50) {
                        // Weak-signal notice is posted only on a Wi-Fi connection. Any
                        // failure while checking is ignored.
                        try {
                            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                                    Context.CONNECTIVITY_SERVICE);
                            int type = WifiHelper.getType(cm.getActiveNetworkInfo());

                            if (type == WifiHelper.TYPE_WIFI) {
                                //当前信号小于50
                                EventBus.getDefault().post(new EventWeakerSignal());
                            }
                        } catch (Exception e) {

                        }

                    }


                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * On Wi-Fi with a BSSID different from the one recorded at the last scan start, posts a sticky
     * EventWifiHotspotChanged(old, new), cancels the running scan and queues a type-0 scan, which
     * starts only after the running one returns on the same thread.
     */
    public
    final void onEvent(EventConnectionTypeChanged event) {
        if (event == null || !event.isWifi()) {
            return;
        }
        WifiManager wifiMan = wifiManager;
        WifiInfo info = wifiMan.getConnectionInfo();
        if (info == null) return;
        String bssid = info.getBSSID();
        if (bssid == null) return;
        if (!bssid.equals(this.bssid)) {
            EventWifiHotspotChanged eventWifiHotspotChanged = new EventWifiHotspotChanged(this.bssid, bssid);
            EventBus.getDefault().post(
                    new EventMessage(eventWifiHotspotChanged).sticky()
            );
            scanCancelled.set(true);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * lastScanTime starts at 0, so the first request always passes the time check; accepted
     * requests become type-0 messages.
     */
    public
    final void onEvent(EventScanRequest event) {
        // drop the request while a scan is running or if the last one started less than 3s ago
        if (System.currentTimeMillis() - lastScanTime > 3000 && !scanning) {
            android.os.Message msg = new android.os.Message();
            msg.what = 0;
            msg.arg1 = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * Never throttled: cancels any running scan and queues one of type event.type, so type 37 here
     * skips the Wi-Fi check and the database save.
     */
    public
    final void onEvent(EventDeviceRefresh event) {
        scanCancelled.set(true);
        android.os.Message msg = new android.os.Message();
        msg.what = 0;
        msg.arg1 = event.type;
        handler.sendMessage(msg);
    }

    static
    int swapEndian(int ip) {
        return ((ip & 0x000000ff) << 24) +
                ((ip >> 8 & 0x000000ff) << 16) +
                ((ip >> 16 & 0x000000ff) << 8) +
                ((ip >> 24 & 0x000000ff));
    }

    static
    int getNetworkMask(int netmask) {
        int swapped = swapEndian(netmask);
        for (int i = 0; i < 32; i++) {
            swapped >>= 1;
            if ((swapped & 1) != 0) {
                netmask = ~((1 << (i + 1)) - 1);
                break;
            }
        }
        return netmask;
    }

}
