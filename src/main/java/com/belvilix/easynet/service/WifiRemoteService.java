/*
 * Runs as a sticky, unbound background service. onCreate builds the tool bar, screen-lock, charge,
 * device-scan and Wi-Fi-config managers, registers a broadcast receiver, a signal listener and a
 * preference listener, and starts three repeating tasks on a main-thread handler. System
 * broadcasts and periodic readings become EventBus events, some of them sent through
 * EventMessage.postRemoteAndLoal. The speed task compares total byte counters each second, the CPU
 * task posts usage every five seconds, and the traffic task runs the data-use checks every ten
 * minutes. Last readings are kept in fields between runs, and onDestroy undoes every registration
 * and clears the static instance.
 */
package com.belvilix.easynet.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belvilix.easynet.eventbus.message.BackConnectionEvent;
import com.belvilix.easynet.eventbus.message.DataPlanWarningEvent;
import com.belvilix.easynet.eventbus.message.DataUsageMonitorEvent;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.eventbus.message.EventFlightmodeChanged;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.eventbus.message.EventMobilSignalStrengthsChanged;
import com.belvilix.easynet.eventbus.message.EventNetworkStateChanged;
import com.belvilix.easynet.eventbus.message.EventNotificationCpuInfo;
import com.belvilix.easynet.eventbus.message.EventRedPointChange;
import com.belvilix.easynet.eventbus.message.EventRefreshSpeed;
import com.belvilix.easynet.eventbus.message.EventScanRequest;
import com.belvilix.easynet.eventbus.message.EventSignalValueUpdate;
import com.belvilix.easynet.eventbus.message.EventToosBarIsShow;
import com.belvilix.easynet.eventbus.message.EventTotalCpuInfo;
import com.belvilix.easynet.eventbus.message.EventVpnShowLock;
import com.belvilix.easynet.eventbus.message.EventWeakerSignal;
import com.belvilix.easynet.eventbus.message.EventWifiStateChanged;
import com.belvilix.easynet.eventbus.message.LockAppEvent;
import com.belvilix.easynet.eventbus.message.PushEvent;
import com.belvilix.easynet.domain.NetControlInfo;
import com.belvilix.easynet.manager.BatteryChargeManager;
import com.belvilix.easynet.manager.BoostRedPointManager;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.manager.PushToolsBar;
import com.belvilix.easynet.manager.ScreenLockManager;
import com.belvilix.easynet.manager.TcpConnectionManager;
import com.belvilix.easynet.manager.WifiConfigManager;
import com.belvilix.easynet.manager.WifiDeviceScanner;
import com.belvilix.easynet.utils.CpuMonitor;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * The app's background service (started by ApplicationEx, in the app's own process). It creates
 * the managers that work in the background (tool bar notifications, screen lock and quick charge,
 * device scan, Wi-Fi records) and turns the system's broadcasts and readings into the app's
 * events: connection, Wi-Fi, airplane mode, signal, CPU, speed, data use and connections.
 */
public class WifiRemoteService extends Service {
    private static final String TAG = "WifiRemoteService";

    /**
     * Periods in milliseconds. postSpeed divides by SPEED_INTERVAL / 1000, and a value below 1000
     * would make that divisor 0.
     */
    static final long SPEED_INTERVAL = 1000L;
    static final long CPU_INTERVAL = 5000L;
    static final long TRAFFIC_INTERVAL = 10 * 60 * 1000L;
    /** CPU use (percent) from which the CPU notification is offered. */
    static final int CPU_NOTIFY_PERCENT = 70;
    /** Wi-Fi signal (percent) below which it counts as weak; WifiDeviceScanner uses the same. */
    static final int WEAK_SIGNAL_PERCENT = 50;
    /** Data of one app in one traffic interval over a mobile connection. */
    static final long MOBILE_TRAFFIC_MIN = 5 * 1024 * 1024L;
    /** Data of one app, not in front, in one traffic interval. */
    static final long BACK_TRAFFIC_MIN = 1024 * 1024L;
    /** Open connections of one app, not in front. */
    static final int BACK_CONNECTION_MIN = 5;
    /** Mobile data of one app while the screen was locked. */
    static final long LOCK_APP_MIN = 512 * 1024L;

    /**
     * SharedPreferences file holding today's day of year, today's mobile bytes and the last mobile
     * counter total for updateTodayMobileBytes.
     */
    private static final String PREFS = "remote_service_traffic";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this object.
     */
    private static WifiRemoteService instance;

    private long createTime;
    private Handler handler;
    private PushToolsBar pushToolsBar;
    private ScreenLockManager screenLockManager;
    private BatteryChargeManager batteryChargeManager;
    private WifiDeviceScanner wifiDeviceScanner;
    private WifiConfigManager wifiConfigManager;
    private TelephonyManager telephonyManager;
    private SharedPreferences redPointPrefs;

    /**
     * -1 means no reading yet, so postSpeed skips its first sample and measures from the second.
     */
    private long lastRxTotal = -1;
    private long lastTxTotal = -1;
    /**
     * -1 means no connected reading yet, and onRssiChanged treats it as not weak before.
     */
    private int lastSignal = -1;
    /**
     * Airplane mode as last seen, so a broadcast that repeats the same state posts no
     * EventFlightmodeChanged.
     */
    private boolean lastFlightMode;
    /** Per package: the app's data counter at the last traffic check. */
    private final Map<String, Long> lastAppBytes = new HashMap<String, Long>();
    /** Per package: the app's data counter when the screen went off on a mobile connection. */
    private Map<String, Long> screenOffAppBytes;

    /**
     * Null before onCreate and after onDestroy.
     */
    public static WifiRemoteService getInstance() {
        return instance;
    }

    /**
     * When this service was created; the tool bar stays quiet in the first minute.
     */
    public long getCreateTime() {
        return createTime;
    }

    public boolean isCharging() {
        // False while the charge manager is not created.
        return batteryChargeManager != null && batteryChargeManager.isCharging();
    }

    public boolean isCoverOpen() {
        // True while no screen-lock manager exists.
        return screenLockManager == null || screenLockManager.isCoverOpen();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createTime = System.currentTimeMillis();
        // Receivers registered without a handler and this main-looper handler both run on the main
        // thread, so the tasks and systemReceiver share the last-value fields without locking.
        handler = new Handler(Looper.getMainLooper());

        pushToolsBar = new PushToolsBar();
        pushToolsBar.onCreate(this);
        screenLockManager = ScreenLockManager.initInstance(this);
        // The lock-screen settings are fetched once a day; a fetch stores the day it was made.
        if (new PreferenceStore(this).getInt("lock_enable_day", -1) != FormatUtils.getTodayDayInYearLocal()) {
            ScreenLockManager.getScreenSettingFromServer(this);
        }
        batteryChargeManager = BatteryChargeManager.initInstance(this);
        // Uses the application context, which lives beyond this service.
        wifiConfigManager = WifiConfigManager.getInstance(getApplicationContext());
        wifiDeviceScanner = new WifiDeviceScanner();
        wifiDeviceScanner.onCreate(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(systemReceiver, filter);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // A SecurityException is logged, and the service goes on without mobile signal events.
            try {
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (SecurityException e) {
                Logger.e(TAG, "signal strengths: " + e);
            }
        }

        // The boost red point is kept by BoostRedPointManager; each change is passed on to the
        // home screen.
        redPointPrefs = getSharedPreferences("boost_red_point", Context.MODE_PRIVATE);
        // redPointPrefs is kept in a field so onDestroy can unregister the same listener.
        redPointPrefs.registerOnSharedPreferenceChangeListener(redPointListener);

        // Read before any broadcast arrives, so the first airplane broadcast posts an event only
        // on a real change.
        lastFlightMode = isFlightMode();
        // Publishes the starting connection and Wi-Fi state, so listeners get them without waiting
        // for a first broadcast.
        postConnectionType();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            EventMessage.postRemoteAndLoal(new EventWifiStateChanged(wifiManager.getWifiState()), true);
        }
        // This first sample only fills lastAppBytes (its deltas are empty), so the first traffic
        // check ten minutes later measures from here.
        sampleAppTraffic();
        // Each task first runs one period from now and reposts itself at the end of each run.
        handler.postDelayed(speedTask, SPEED_INTERVAL);
        handler.postDelayed(cpuTask, CPU_INTERVAL);
        handler.postDelayed(trafficTask, TRAFFIC_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it; the start intent is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops all three pending tasks first, so none runs after the managers below are torn
        // down.
        handler.removeCallbacksAndMessages(null);
        // unregisterReceiver throws when the receiver is not registered; that error is ignored.
        try {
            unregisterReceiver(systemReceiver);
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
        redPointPrefs.unregisterOnSharedPreferenceChangeListener(redPointListener);
        pushToolsBar.onDestroy();
        screenLockManager.unregister();
        batteryChargeManager.unregister();
        wifiDeviceScanner.onDestroy();
        wifiConfigManager.onDestroy();
        // Another instance may already have replaced this one; only its own reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                postConnectionType();
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Broadcasts without a NetworkInfo are dropped before anything is posted, so info
                // below is never null.
                if (intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO) == null) {
                    return;
                }
                EventBus.getDefault().post(new EventNetworkStateChanged(intent));
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (!info.isConnected()) {
                    // the weak-signal notice is about a connection that is gone
                    lastSignal = -1;
                    EventBus.getDefault().post(new EventToosBarIsShow(2));
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra is treated as WIFI_STATE_UNKNOWN.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                EventMessage.postRemoteAndLoal(new EventWifiStateChanged(state), true);
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // When the extra is missing, -127 is passed on as the rssi.
                onRssiChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127));
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // Prefers the broadcast's state extra and falls back to the global setting when it
                // is absent.
                boolean enabled = intent.hasExtra("state") ? intent.getBooleanExtra("state", false) : isFlightMode();
                if (enabled != lastFlightMode) {
                    lastFlightMode = enabled;
                    EventBus.getDefault().post(new EventFlightmodeChanged(enabled));
                }
                // Runs on every airplane broadcast, changed or not, since the connection may
                // change with it.
                postConnectionType();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                EventBus.getDefault().post(new EventVpnShowLock());
                // The per-app snapshot is taken only on a mobile connection; otherwise it is null,
                // and the next unlock reports nothing.
                screenOffAppBytes = NetworkUtils.isMobile(context) ? readAppBytes() : null;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // checkLockedApps uses and clears the snapshot from the last screen-off.
                checkLockedApps();
                EventBus.getDefault().post(new EventScanRequest());
            }
        }
    };

    private final PhoneStateListener signalListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (signalStrength != null) {
                // getLevel gives the signal bar level, 0 to 4.
                EventBus.getDefault().post(new EventMobilSignalStrengthsChanged(signalStrength.getLevel()));
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener redPointListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Any key change in that file posts the current flag from
                    // BoostRedPointManager, whichever key it was.
                    EventBus.getDefault().post(new EventRedPointChange(1001,
                            BoostRedPointManager.getInstance(WifiRemoteService.this).isShowModBoost()));
                }
            };

    private boolean isFlightMode() {
        // A missing setting reads as 0, which counts as off.
        return android.provider.Settings.Global.getInt(getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Posts the current connection, sticky, with the operator's name on a mobile connection.
     */
    void postConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; the event is built from it
        // either way.
        EventConnectionTypeChanged event = new EventConnectionTypeChanged(cm.getActiveNetworkInfo());
        if (event.isMobile() && telephonyManager != null) {
            // an unknown operator's name is empty: the event then carries none
            String operator = telephonyManager.getNetworkOperatorName();
            event.operatorName = TextUtils.isEmpty(operator) ? null : operator;
        }
        EventMessage.postRemoteAndLoal(event, true);
    }

    /**
     * Posts the connected Wi-Fi's signal; a fall below the weak line is a weak-signal event.
     */
    void onRssiChanged(int rssi) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Nothing is posted unless the device is on Wi-Fi and has a connection with a known BSSID.
        if (info == null || info.getBSSID() == null || !NetworkUtils.isWifi(this)) {
            return;
        }
        int signal = FormatUtils.levelPercentAndSingleImprove(this, rssi, info.getBSSID());
        EventMessage.postRemoteAndLoal(new EventSignalValueUpdate(signal), true);
        // Posted only on a fall across the line: readings 60, 45, 40 post it once, at 45. After a
        // disconnect resets lastSignal to -1, the first weak reading posts it again.
        if (signal < WEAK_SIGNAL_PERCENT && (lastSignal < 0 || lastSignal >= WEAK_SIGNAL_PERCENT)) {
            EventBus.getDefault().post(new EventWeakerSignal());
        }
        lastSignal = signal;
    }

    private final Runnable speedTask = new Runnable() {
        @Override
        public void run() {
            postSpeed();
            // Each run schedules only the next one, so one callback is pending at a time until
            // removeCallbacksAndMessages ends the chain.
            handler.postDelayed(this, SPEED_INTERVAL);
        }
    };

    private final Runnable cpuTask = new Runnable() {
        @Override
        public void run() {
            postCpu(CpuMonitor.readCpuAverageRatio(false));
            handler.postDelayed(this, CPU_INTERVAL);
        }
    };

    private final Runnable trafficTask = new Runnable() {
        @Override
        public void run() {
            checkTraffic();
            handler.postDelayed(this, TRAFFIC_INTERVAL);
        }
    };

    /**
     * Upload and download speed since the last call, in bytes per second.
     */
    void postSpeed() {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        // On unsupported counters nothing is posted and the previous baseline stays.
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return;
        }
        // A counter that went backwards skips this sample, but the new values still become the
        // baseline. Example: with 1 second, received bytes rising from 10,000 to 12,048 post 2,048
        // bytes per second, upload first in the event.
        if (lastRxTotal >= 0 && rx >= lastRxTotal && tx >= lastTxTotal) {
            long seconds = SPEED_INTERVAL / 1000L;
            EventBus.getDefault().post(new EventRefreshSpeed((tx - lastTxTotal) / seconds, (rx - lastRxTotal) / seconds));
        }
        lastRxTotal = rx;
        lastTxTotal = tx;
    }

    void postCpu(int cpuPercent) {
        EventMessage.postRemoteAndLoal(new EventTotalCpuInfo(cpuPercent), true);
        // The total is always posted; at 70 percent the notification event follows too, at 69
        // percent only the total.
        if (cpuPercent >= CPU_NOTIFY_PERCENT) {
            EventBus.getDefault().post(new EventNotificationCpuInfo(cpuPercent));
        }
    }

    /**
     * The data-use checks: today's mobile data for the usage report and the data plan, apps
     * using much data (on a mobile connection, or while not in front), and apps holding many
     * connections while not in front.
     */
    void checkTraffic() {
        long todayMobile = updateTodayMobileBytes();
        EventBus.getDefault().post(new DataUsageMonitorEvent(todayMobile));
        // Today's total is computed once and shared by the usage event and the plan check.
        checkDataPlan(todayMobile);

        // Also moves the per-app baseline, so each traffic check covers only the last interval.
        Map<String, Long> deltas = sampleAppTraffic();
        Set<String> foreground = foregroundPackages();
        Map<String, Long> mobileApps = new HashMap<String, Long>();
        Map<String, Long> backApps = new HashMap<String, Long>();
        boolean mobile = NetworkUtils.isMobile(this);
        for (Map.Entry<String, Long> entry : deltas.entrySet()) {
            // One app can land in both maps: 6 MB by an app in the background on mobile passes
            // both the 5 MB and the 1 MB line.
            if (mobile && entry.getValue() >= MOBILE_TRAFFIC_MIN) {
                mobileApps.put(entry.getKey(), entry.getValue());
            }
            if (entry.getValue() >= BACK_TRAFFIC_MIN && !foreground.contains(entry.getKey())) {
                backApps.put(entry.getKey(), entry.getValue());
            }
        }
        if (!mobileApps.isEmpty()) {
            PushEvent event = new PushEvent();
            // Type 1 carries the mobile map and type 2 the background map, each ordered by bytes,
            // largest first.
            event.setType(1);
            event.trafficMap = largestFirst(mobileApps);
            EventBus.getDefault().post(event);
        }
        if (!backApps.isEmpty()) {
            PushEvent event = new PushEvent();
            event.setType(2);
            event.trafficMap = largestFirst(backApps);
            EventBus.getDefault().post(event);
        }
        checkBackConnections(foreground);
    }

    /**
     * Data plan unset: offered with today's mobile data. Plan used up: with the use over it.
     */
    void checkDataPlan(long todayMobile) {
        // Without a usable SIM no plan warning is posted.
        if (!NetworkUtils.isSimNormal(this)) {
            return;
        }
        PreferenceStore store = new PreferenceStore(this);
        long total = store.getLong("total_data_flow", -1);
        long used = store.getLong("use_data_flow", -1);
        // A total of 0 or less (the default is -1) means no plan is set. Warning kind 1 then goes
        // out only if some mobile data was used today.
        if (total <= 0) {
            if (todayMobile > 0) {
                EventBus.getDefault().post(new DataPlanWarningEvent(1, 0, 0, todayMobile));
            }
        } else if (used >= total) {
            // Example: 3 GB used of a 2 GB plan gives 150 percent and 1 GB over.
            int percent = (int) (used * 100 / total);
            EventBus.getDefault().post(new DataPlanWarningEvent(2, percent, used - total, todayMobile));
        }
    }

    void checkBackConnections(Set<String> foreground) {
        TcpConnectionManager tcp = TcpConnectionManager.getInstance(getApplicationContext());
        // Reloads the connection table, so the counts below are current.
        tcp.reloadActiveTcpConnections();
        String topPkg = null;
        int topCount = 0;
        for (String pkg : userApps().keySet()) {
            if (foreground.contains(pkg)) {
                continue;
            }
            int count = tcp.getTcpConnections(pkg, TcpConnectionManager.TCP_ESTABLISHED);
            // Strictly greater, so on a tie the package met first in the map's order is kept.
            if (count > topCount) {
                topCount = count;
                topPkg = pkg;
            }
        }
        // Only the one app with the most established connections is reported, and only if it has
        // at least 5.
        if (topPkg != null && topCount >= BACK_CONNECTION_MIN) {
            PackageManager pm = getPackageManager();
            try {
                String name = pm.getApplicationInfo(topPkg, 0).loadLabel(pm).toString();
                EventBus.getDefault().post(new BackConnectionEvent(name, topPkg, topCount));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "back connections: " + e);
            }
        }
    }

    /**
     * Apps that used mobile data while the screen was locked, largest first.
     */
    void checkLockedApps() {
        Map<String, Long> before = screenOffAppBytes;
        // Cleared before any check, so each screen-off period is reported at most once.
        screenOffAppBytes = null;
        // The connection is checked again at unlock; on Wi-Fi nothing is reported.
        if (before == null || !NetworkUtils.isMobile(this)) {
            return;
        }
        Map<String, Long> used = new HashMap<String, Long>();
        for (Map.Entry<String, Long> entry : readAppBytes().entrySet()) {
            Long start = before.get(entry.getKey());
            // Apps that had no counter at screen-off are skipped. Example: 1,000,000 bytes at
            // screen-off and 1,600,000 at unlock give 600,000, over the 524,288-byte line.
            if (start != null && entry.getValue() - start >= LOCK_APP_MIN) {
                used.put(entry.getKey(), entry.getValue() - start);
            }
        }
        if (used.isEmpty()) {
            return;
        }
        List<NetControlInfo> infos = new ArrayList<NetControlInfo>();
        for (Map.Entry<String, Long> entry : largestFirst(used).entrySet()) {
            infos.add(new NetControlInfo(entry.getKey(), entry.getValue()));
        }
        EventBus.getDefault().post(new LockAppEvent(infos));
    }

    /**
     * Adds the mobile data since the last call to today's count (a new day starts at 0).
     */
    long updateTodayMobileBytes() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long total = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Today's count carries over only when the stored day matches today's day of year; any
        // other day starts from 0.
        long today = prefs.getInt("today_day", -1) == day ? prefs.getLong("today_mobile", 0) : 0;
        long last = prefs.getLong("last_mobile_total", -1);
        // counters restart at 0 after a reboot
        if (last >= 0 && total >= last) {
            today += total - last;
        }
        // All three values are written together, so the next call measures from this total.
        prefs.edit().putInt("today_day", day).putLong("today_mobile", today)
                .putLong("last_mobile_total", total).apply();
        return today;
    }

    /**
     * Per package, the data used since the previous call (none at the first call).
     */
    Map<String, Long> sampleAppTraffic() {
        Map<String, Long> now = readAppBytes();
        Map<String, Long> deltas = new HashMap<String, Long>();
        for (Map.Entry<String, Long> entry : now.entrySet()) {
            Long last = lastAppBytes.get(entry.getKey());
            // Only rises count. A new package or a counter that fell gives no delta but still
            // becomes the baseline below.
            if (last != null && entry.getValue() > last) {
                deltas.put(entry.getKey(), entry.getValue() - last);
            }
        }
        // The whole map is replaced, so uninstalled apps drop out of the baseline.
        lastAppBytes.clear();
        lastAppBytes.putAll(now);
        return deltas;
    }

    /**
     * The data counters (received plus sent bytes) of the installed user apps.
     */
    Map<String, Long> readAppBytes() {
        Map<String, Long> bytes = new HashMap<String, Long>();
        for (Map.Entry<String, Integer> app : userApps().entrySet()) {
            long rx = TrafficStats.getUidRxBytes(app.getValue());
            long tx = TrafficStats.getUidTxBytes(app.getValue());
            // Apps whose counters are unsupported are left out, and so get no delta and no
            // lock-screen entry.
            if (rx != TrafficStats.UNSUPPORTED && tx != TrafficStats.UNSUPPORTED) {
                bytes.put(app.getKey(), rx + tx);
            }
        }
        return bytes;
    }

    /**
     * Installed apps that are not part of the system, other than this one: package to uid.
     */
    Map<String, Integer> userApps() {
        Map<String, Integer> apps = new HashMap<String, Integer>();
        for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
            // Apps flagged FLAG_SYSTEM and this app itself are excluded; the value is the uid that
            // TrafficStats counts by.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !getPackageName().equals(info.packageName)) {
                apps.put(info.packageName, info.uid);
            }
        }
        return apps;
    }

    private Set<String> foregroundPackages() {
        Set<String> packages = new HashSet<String>();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Lower importance values mean more important, so this keeps foreground processes,
                // and every package they run counts as in front.
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    Collections.addAll(packages, process.pkgList);
                }
            }
        }
        return packages;
    }

    private static LinkedHashMap<String, Long> largestFirst(Map<String, Long> map) {
        List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                // Comparing b against a sorts descending: values 3, 9, 5 come out as 9, 5, 3, and
                // the LinkedHashMap keeps that order.
                return b.getValue().compareTo(a.getValue());
            }
        });
        LinkedHashMap<String, Long> sorted = new LinkedHashMap<String, Long>();
        for (Map.Entry<String, Long> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
