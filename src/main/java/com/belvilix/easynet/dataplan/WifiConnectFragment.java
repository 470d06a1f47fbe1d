/*
 * Drives the Wi-Fi tab. It shows the current network in a header, lists nearby networks in saved,
 * open and password-needed sections, connects to them, and runs a staged security check after a
 * connection. Wi-Fi broadcasts go to WifiHelper, which holds this fragment as its
 * WifiStateListener, while EventBus events update the speed, traffic and connection-type text.
 * Scans and database reads run on a HandlerThread through workHandler, and view changes from that
 * thread are posted back through mainHandler. The connecting, connected and safeChecking flags are
 * shared across these threads and decide what the header and the check button show. When Wi-Fi
 * goes off, the list switches to WifiStatusAdapter; it switches back once a scan returns results
 * while Wi-Fi is enabling or enabled.
 */
package com.belvilix.easynet.dataplan;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.ActivityNavigator;
import com.belvilix.easynet.activity.MainActivity;
import com.belvilix.easynet.adapter.WifiListAdapter;
import com.belvilix.easynet.adapter.WifiStatusAdapter;
import com.belvilix.easynet.beans.WifiBean;
import com.belvilix.easynet.dao.SelectionBuilder;
import com.belvilix.easynet.dao.WifiConfigDao;
import com.belvilix.easynet.dialog.OperationListDialog;
import com.belvilix.easynet.dialog.PasswordInputDialog;
import com.belvilix.easynet.dialog.PasswordModifyDialog;
import com.belvilix.easynet.domain.WifiConfigurationBean;
import com.belvilix.easynet.eventbus.message.EventAirplaneModeExit;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.eventbus.message.EventHomeRefresh;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.eventbus.message.EventRefreshSpeed;
import com.belvilix.easynet.eventbus.message.EventTodayWeekMonthFolw;
import com.belvilix.easynet.eventbus.message.EventWifiScanMode;
import com.belvilix.easynet.eventbus.message.EventWifiSwitch;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.ApManager;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.WifiConfigManager;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.utils.FileSizeUtils;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.view.DisableSwipeRefreshLayout;
import com.belvilix.easynet.view.RedTipTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for actions from OperationListDialog through onOperateClick, and for WifiHelper state
 * callbacks once onCreateView registers it.
 */
public final class WifiConnectFragment extends Fragment
        implements OperationListDialog.OperationListener, WifiHelper.WifiStateListener {
    /**
     * Screen density, read from the default display in onCreateView and exposed through
     * getDensity.
     */
    private float density;
    /**
     * True from the moment a connect starts (item click, password dialog or onConnecting) until
     * onConnected, onDisconnected, onPasswordError or a disable callback clears it. While it is
     * true, updateConnectionInfo ignores names unless the live connection has a valid SSID, and
     * fillWifiInfo gives the matching network status 5.
     */
    boolean connecting = false;
    /**
     * Set when the supplicant reaches COMPLETED for the chosen network. fillWifiInfo then gives
     * the matching network status 4, so a tap on it opens the operation list instead of starting a
     * new connect.
     */
    boolean connected = false;
    /**
     * Last known network type, taken from WifiHelper.getType at creation or from
     * EventConnectionTypeChanged. updateConnectionInfo compares it with WifiHelper.TYPE_AIRPLANE
     * to decide whether the check button is enabled.
     */
    int networkType;
    int screenWidth;
    /**
     * Set to true just before the security-check thread starts. It is cleared when that thread
     * ends, or when Wi-Fi disconnects or turns off. The check thread and checkSecurityThreats
     * re-read it between steps, so clearing it stops the check at the next step.
     */
    boolean safeChecking = false;
    /**
     * Bean of the network being joined or already joined. onConnected compares its SSID with the
     * live connection, and onPasswordError names it in the toast. It is set by rebuildWifiList for
     * saved and open entries that match the connection and by the password dialog, and cleared
     * when Wi-Fi turns off.
     */
    WifiBean currentWifi;
    ProgressBar progressBar;
    ListView listView;
    WifiListAdapter wifiListAdapter;
    WifiHelper wifiHelper;
    /**
     * Created on the thread that runs onCreateView, which for a fragment is the main thread, so
     * runnables posted here may touch views.
     */
    Handler mainHandler;
    OperationListDialog operationListDialog;
    /**
     * Runs on the "WifiConnectDevice" HandlerThread. Database queries, scan filtering and list
     * building are posted here so they stay off the main thread; onDestroy quits its looper.
     */
    private Handler workHandler;
    private View rootView;
    private LinearLayout adContainerParent;
    private TextView downloadSpeedText;
    private View downloadIcon;
    private View uploadIcon;
    /**
     * Pull-to-refresh container around the list. A pull starts a scan, and rebuildWifiList stops
     * the spinner once the new list is posted. Refresh is disabled while the status adapter is
     * shown.
     */
    DisableSwipeRefreshLayout StartCheck;
    private LinearLayout checkButton;
    private TextView textNetworkInfo;
    TextView connectStateText;
    RedTipTextView textCheckStatus;
    private LinearLayout startSpeedLayout;
    private LinearLayout stopSpeedLayout;
    private TextView localMonthPlan;
    private String operatorName = "";
    /**
     * WifiStatusAdapter, set on the list in place of the network adapter while Wi-Fi is turning
     * off or is off.
     */
    private BaseAdapter adapter;
    private AdManager adManager;
    /**
     * True between onResume and onPause; onConnected starts the automatic security check only
     * while this holds.
     */
    private boolean resumed = false;
    /**
     * Scan results reduced to one entry per non-empty SSID; filled and read on the work thread.
     */
    private List<ScanResult> scanResults;
    private List<WifiConfiguration> savedConfigs;
    /**
     * Saved system configurations keyed by SSID with the quotes removed. The map is written on the
     * work thread and read by click handlers on the main thread.
     */
    ConcurrentHashMap<String, WifiConfiguration> savedConfigMap;
    /**
     * Stored per-network records from WifiConfigDao, keyed by SSID and reloaded on each deep
     * refresh. fillWifiInfo copies history, password and last-state values from them.
     */
    private HashMap<String, WifiConfigurationBean> configBeans;
    /**
     * Backing list of wifiListAdapter, holding label rows followed by their networks. It is
     * cleared and refilled only on the main thread, in rebuildWifiList.
     */
    List<WifiBean> wifiBeans;
    /**
     * Forwards every broadcast registered in onCreateView to WifiHelper.handleEvent. It is set to
     * null after unregistering in onDestroy, so it is unregistered at most once.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            wifiHelper.handleEvent(intent);
        }
    };
    private ApManager apManager;
    private long usedDataSize;
    private long totalMonthFlow;
    private SharedPreferences prefs;
    private Thread safeCheckThread;
    /**
     * True from a password submit until onConnected or onPasswordError. While it is true,
     * onDisconnected keeps the connecting header instead of resetting it to the current network
     * type.
     */
    boolean connectingWithPassword = false;
    /**
     * Formatted zero-size text passed to FileSizeUtils.formatFileSize. The default "0" is replaced
     * in onCreateView.
     */
    private String sizeSuffix = "0";
    PasswordInputDialog passwordDialog;
    /**
     * Whether Wi-Fi was last seen enabling or enabled. onDisabled does the adapter switch only
     * while this is still true, so it does not repeat the switch onDisabling already did.
     */
    private boolean wifiEnabled = true;

    /**
     * Starts a connect through WifiHelper, either replacing any older configuration for the
     * network (deleteOld) or using the given one as is. It then records the state in
     * WifiConfigManager under the configuration's SSID. Callers pass 2 for a saved configuration
     * and 1 for one just built from a typed password; the state write is skipped once the fragment
     * is detached.
     */
    private void connectWifi(WifiConfiguration configuration, int state, boolean deleteOld) {
        if (deleteOld) {
            this.wifiHelper.connectNetworkAndDeleteOldConfi(configuration);
        } else {
            this.wifiHelper.connectNetwork(configuration);
        }

        if (this.getActivity() != null) {
            WifiConfigManager.getInstance(this.getActivity().getApplicationContext())
                    .updateState(configuration.SSID, state);
        }
    }

    public final OperationListDialog getOperationListDialog() {
        return this.operationListDialog;
    }

    /**
     * Reloads everything behind the network list. When Wi-Fi is not enabled and force is false,
     * only the status adapter is redrawn. Otherwise the work thread reloads the DAO records, takes
     * the latest scan, keeps the strongest entry per SSID, reloads the saved configurations and
     * rebuilds the list. openWifi passes force true because Wi-Fi is not yet enabled when it
     * calls.
     */
    public final void depthRefreshListView(boolean force) {
        if (this.wifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED && !force) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.workHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // The activity may be gone by the time the work thread runs this, so the
                        // reload is skipped for a detached or finishing fragment.
                        if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                            WifiConnectFragment.this.configBeans.clear();

                            for (WifiConfigurationBean bean : WifiConfigDao.queryWifiConfigurationBean(
                                    WifiConnectFragment.this.getActivity(), new SelectionBuilder())) {
                                WifiConnectFragment.this.configBeans.put(bean.getSsid(), bean);
                            }

                            List<ScanResult> wifiList = WifiConnectFragment.this.wifiHelper.getWifiList();
                            // A null or empty scan keeps the previous results, so the last
                            // networks stay listed until a scan returns something.
                            if (wifiList != null && wifiList.size() != 0) {
                                WifiConnectFragment.this.scanResults.clear();
                                WifiConnectFragment.this.scanResults.addAll(wifiList);
                            }

                            if (WifiConnectFragment.this.scanResults != null && WifiConnectFragment.this.scanResults.size() != 0) {
                                // Switches the list back from the status adapter to the network
                                // adapter. The Wi-Fi state is read again on the main thread
                                // because it may have changed after this was posted.
                                WifiConnectFragment.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing() && (WifiConnectFragment.this.wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLING || WifiConnectFragment.this.wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
                                            WifiConnectFragment.this.listView.setAdapter(WifiConnectFragment.this.wifiListAdapter);
                                            WifiConnectFragment.this.StartCheck.setRefreshAble(true);
                                        }
                                    }
                                });
                                // Keep only the strongest result per SSID
                                HashMap<String, ScanResult> strongest = new HashMap<>();
                                // Example: two results for one SSID at -70 and -55 dBm leave only
                                // the -55 one; on equal levels the first one seen is kept.
                                for (ScanResult result : WifiConnectFragment.this.scanResults) {
                                    ScanResult known = strongest.get(result.SSID);
                                    if (known == null) {
                                        strongest.put(result.SSID, result);
                                    } else if (result.level > known.level) {
                                        strongest.put(result.SSID, result);
                                    }
                                }

                                // Networks with an empty SSID are dropped here. HashMap order is
                                // not kept, and the sections are sorted later in rebuildWifiList.
                                WifiConnectFragment.this.scanResults.clear();
                                for (String ssid : strongest.keySet()) {
                                    if (!TextUtils.isEmpty(ssid)) {
                                        WifiConnectFragment.this.scanResults.add(strongest.get(ssid));
                                    }
                                }

                                // The map is cleared and refilled, so it holds only what
                                // getConfiguration returns now.
                                WifiConnectFragment.this.savedConfigs = WifiConnectFragment.this.wifiHelper.getConfiguration();
                                WifiConnectFragment.this.savedConfigMap.clear();
                                for (WifiConfiguration configuration : WifiConnectFragment.this.savedConfigs) {
                                    // WifiConfiguration keeps SSIDs in double quotes while scan
                                    // results do not. Stripping the quotes gives one key form for
                                    // lookups from both scan results and beans.
                                    WifiConnectFragment.this.savedConfigMap.put(WifiHelper.removeQuotedString(configuration.SSID), configuration);
                                }

                                WifiConnectFragment.this.rebuildWifiList();
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * EventBus delivers this on the main thread. Both speeds are formatted with sizeSuffix and
     * shown per second: the upload figure goes into localMonthPlan and the download figure into
     * downloadSpeedText.
     */
    public final void onEventMainThread(EventRefreshSpeed event) {
        String uploadSpeed = FileSizeUtils.formatFileSize(this.getActivity(), event.uploadSpeed, this.sizeSuffix);
        String downloadSpeed = FileSizeUtils.formatFileSize(this.getActivity(), event.downloadSpeed, this.sizeSuffix);
        this.localMonthPlan.setText(uploadSpeed + "/s");
        this.downloadSpeedText.setText(downloadSpeed + "/s");
    }

    /**
     * Stores today's and this month's traffic for getUsedDataSize and geTotalMonthFlow, then
     * redraws the status adapter.
     */
    public final void onEventMainThread(EventTodayWeekMonthFolw event) {
        this.usedDataSize = event.flowToday;
        this.totalMonthFlow = event.flowMonth;
        this.adapter.notifyDataSetChanged();
    }

    public final long getUsedDataSize() {
        return this.usedDataSize;
    }

    public final long geTotalMonthFlow() {
        return this.totalMonthFlow;
    }

    private View findLocalViewById(int id) {
        return this.rootView.findViewById(id);
    }

    private boolean isOnWifiTab() {
        // True only when the host MainActivity has currentPage 2. The cast requires the host to be
        // MainActivity.
        return this.getActivity() != null && !this.getActivity().isFinishing() ? ((MainActivity) this.getActivity()).currentPage == 2 : false;
    }

    /**
     * Refreshes the ad only when an AdManager exists and the Wi-Fi tab is the current page.
     */
    public final void updateAD() {
        if (this.adManager != null) {
            if (this.isOnWifiTab()) {
                this.adManager.refreshAd();
            }
        }
    }

    /**
     * Updates the header from the new type unless a connect is in progress. The header is still
     * updated during a connect when the Wi-Fi state is 0 or 1, the values of WIFI_STATE_DISABLING
     * and WIFI_STATE_DISABLED in WifiManager.
     */
    public final void onEventMainThread(EventConnectionTypeChanged event) {
        this.networkType = event.connectionType;
        this.operatorName = event.operatorName;
        int wifiState = this.wifiHelper.getWifiState();
        if (!this.connecting || wifiState == 0 || wifiState == 1) {
            this.setNetworkState(this.networkType);
        }

    }

    /**
     * Shows the opening or closing text. Closing also hides the progress bar that the security
     * check uses.
     */
    public final void onEventMainThread(EventWifiSwitch event) {
        if (event.opening) {
            this.updateConnectionInfo(this.getString(R.string.opening_wifi), "");
        } else {
            this.updateConnectionInfo(this.getString(R.string.closeing_wifi), "");
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * After airplane mode ends, Wi-Fi is reopened only if its state is 1, WIFI_STATE_DISABLED in
     * WifiManager.
     */
    public final void onEventMainThread(EventAirplaneModeExit event) {
        if (this.wifiHelper.getWifiState() == 1) {
            this.wifiHelper.openWifi();
        }
    }

    /**
     * Order: header text first, then a forced refresh that runs even though Wi-Fi is not yet
     * enabled, then the access point is closed before Wi-Fi is turned on. The null check guards
     * only the helper calls; the header update always runs.
     */
    public final void openWifi() {
        this.updateConnectionInfo(this.getString(R.string.opening_wifi), "");
        if (this.wifiHelper != null) {
            this.depthRefreshListView(true);
            this.apManager.closeWifiAp();
            this.wifiHelper.openWifi();
        }
    }

    public final float getDensity() {
        return this.density;
    }

    /**
     * Creates the ApManager that openWifi uses to close the access point.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.apManager = new ApManager(this.getActivity());
    }

    /**
     * Builds the view tree once and keeps it in rootView; later calls return the same tree. As a
     * result the thread, the receiver and the EventBus registration below happen once per fragment
     * instance.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (this.rootView == null) {
            // Inflated without a parent; the fragment container attaches the returned view.
            this.rootView = inflater.inflate(R.layout.fragment_wifi_connect, (ViewGroup) null);
            // On API 21 and above the content is pushed down by 26 dp of top padding.
            if (Build.VERSION.SDK_INT >= 21) {
                this.rootView.setPadding(0, DimenUtils.dp2Px(26), 0, 0);
            }

            this.configBeans = new HashMap<>();
            // This thread backs workHandler for the whole life of the fragment; onDestroy quits
            // its looper.
            HandlerThread handlerThread = new HandlerThread("WifiConnectDevice");
            handlerThread.start();

            this.workHandler = new Handler(handlerThread.getLooper());
            this.mainHandler = new Handler();
            View headerView = this.findLocalViewById(R.id.wifi_connect_ad_title);
            this.progressBar = (ProgressBar) headerView.findViewById(R.id.title_progressBar);
            this.checkButton = (LinearLayout) headerView.findViewById(R.id.start_check2);
            this.textCheckStatus = (RedTipTextView) headerView.findViewById(R.id.start_check_text);
            this.textCheckStatus.setShowRedTip(false);
            this.textNetworkInfo = (TextView) headerView.findViewById(R.id.connect_name);
            this.connectStateText = (TextView) headerView.findViewById(R.id.connect_state);
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                this.prefs = this.getActivity().getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
            }

            this.stopSpeedLayout = (LinearLayout) headerView.findViewById(R.id.state_layout);
            this.startSpeedLayout = (LinearLayout) headerView.findViewById(R.id.speed_layout);
            this.downloadSpeedText = (TextView) headerView.findViewById(R.id.network_speed_num);
            this.localMonthPlan = (TextView) headerView.findViewById(R.id.network_upload_speed_num);
            this.downloadIcon = headerView.findViewById(R.id.img_download);
            this.uploadIcon = headerView.findViewById(R.id.img_download);
            this.prefs = this.getActivity().getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
            this.StartCheck = (DisableSwipeRefreshLayout) this.rootView.findViewById(R.id.swipeRefreshLayout);

            this.wifiHelper = new WifiHelper(this.getActivity());
            this.adContainerParent = (LinearLayout) headerView.findViewById(R.id.nativeAdContainer);
            this.listView = (ListView) this.findLocalViewById(R.id.wifi_connect_listview);
            // These collections must exist before the adapter and any deep refresh touch them.
            this.scanResults = new ArrayList<>();
            this.savedConfigMap = new ConcurrentHashMap<>();
            this.wifiBeans = new ArrayList<>();

            // wifiBeans is passed to the adapter, and rebuildWifiList clears and refills that same
            // list object before notifying the adapter.
            this.wifiListAdapter = new WifiListAdapter(this.wifiBeans, this.getActivity(), this);
            this.listView.setAdapter(this.wifiListAdapter);
            this.StartCheck.setRefreshAble(true);
            // Built here, but set on the list only when Wi-Fi goes off.
            this.adapter = new WifiStatusAdapter(this.getActivity(), this);
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                // In right-to-left layouts the margins are mirrored: the download icon gets a 72
                // dp right margin, the download text loses its left margin, and the upload text
                // gets a 72 dp left margin with no right margin.
                if (LocaleUtils.isLayoutReverse(this.getActivity())) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.downloadIcon.getLayoutParams();
                    layoutParams.rightMargin = DimenUtils.dp2Px(72);
                    this.downloadIcon.setLayoutParams(layoutParams);
                    layoutParams = (LinearLayout.LayoutParams) this.downloadSpeedText.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    this.downloadSpeedText.setLayoutParams(layoutParams);
                    layoutParams = (LinearLayout.LayoutParams) this.localMonthPlan.getLayoutParams();
                    layoutParams.leftMargin = DimenUtils.dp2Px(72);
                    layoutParams.rightMargin = 0;
                    this.localMonthPlan.setLayoutParams(layoutParams);
                }
            }

            // Zero formatted with the short byte unit; this becomes the sizeSuffix used for speed
            // text.
            this.sizeSuffix = this.getActivity().getResources().getString(R.string.fileSizeSuffix, FormatUtils.formatNumber(this.getActivity(), 0.0F), this.getString(R.string.byteShort));
            this.textCheckStatus.setText(R.string.network_boost_title);
            // Opens the speed-boost screen, hides the red tip and logs an analytics event. Taps
            // reach it only while setCheckButtonState has made the button clickable.
            this.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                        ActivityNavigator.toSpeedBoost(WifiConnectFragment.this.getActivity(), false);
                        WifiConnectFragment.this.textCheckStatus.setShowRedTip(false);
                        FlurryAgent.logEvent("主界面--WiFi连接--网速优化");
                    }

                }
            });
            // A pull only starts a scan. The results come back through the receiver and WifiHelper
            // to onScanResultAvailable, and rebuildWifiList stops the spinner.
            this.StartCheck.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    WifiConnectFragment.this.wifiHelper.startScan();
                }
            });
            this.StartCheck.setColorSchemeColors(-5780430, -346829, -4934476);
            // Created once with no bean; the item click supplies the chosen bean through setData
            // before each show.
            this.operationListDialog = new OperationListDialog(this.getActivity(), (WifiBean) null, this);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (WifiConnectFragment.this.getActivity() != null) {
                        // Positions include list headers, so the header count is subtracted; with
                        // one header, position 1 maps to wifiBeans index 0. Indexes outside
                        // wifiBeans are ignored.
                        int index = position - WifiConnectFragment.this.listView.getHeaderViewsCount();
                        if (index >= 0 && index < WifiConnectFragment.this.wifiBeans.size()) {
                            WifiBean bean = WifiConnectFragment.this.wifiBeans.get(index);
                            // Statuses 3 and 4 open the operation list; 4 is what fillWifiInfo
                            // gives the connected network. Any other status starts a connect
                            // chosen by the bean's type.
                            if (bean.getStatus() != 3 && bean.getStatus() != 4) {
                                switch (bean.getType()) {
                                    // Type 1 is a saved secured network: it connects with the
                                    // saved configuration and no password prompt. Nothing happens
                                    // if the map has no configuration for that SSID.
                                    case 1:
                                        WifiConfiguration configuration = WifiConnectFragment.this.savedConfigMap.get(WifiHelper.removeQuotedString(bean.getSsid()));
                                        if (configuration != null) {
                                            WifiConnectFragment.this.setCheckButtonState(false);
                                            // The header shows the SSID of the current connection,
                                            // not of the tapped network, together with the
                                            // connecting text.
                                            String ssid = WifiConnectFragment.this.wifiHelper.getConnectionInfo().getSSID();
                                            String connectingText = WifiConnectFragment.this.getString(R.string.tools_bar_wifi_connecting);
                                            WifiConnectFragment.this.connecting = true;
                                            WifiConnectFragment.this.connected = false;
                                            WifiConnectFragment.this.updateConnectionInfo(ssid, connectingText);
                                            WifiConnectFragment.this.connectWifi(configuration, 2, false);
                                        }
                                        break;
                                    // Types 2 and 3, open and password-needed networks, both go
                                    // through the password dialog. A dialog already showing is
                                    // dismissed first, so only one is open at a time.
                                    case 2:
                                    case 3:
                                        if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                                            if (WifiConnectFragment.this.passwordDialog != null && WifiConnectFragment.this.passwordDialog.isShowing()) {
                                                WifiConnectFragment.this.passwordDialog.dismiss();
                                            }

                                            WifiConnectFragment.this.passwordDialog = new PasswordInputDialog(WifiConnectFragment.this.getActivity(), bean) {
                                                @Override
                                                public final void onclick(WifiBean wifi, String password, int type) {
                                                    if (WifiConnectFragment.this.isVisible()) {
                                                        WifiConfiguration newConfig = WifiConnectFragment.this.wifiHelper.createWifiInfo(wifi.getSsid(), password, wifi.getEncryptionMode());
                                                        WifiConnectFragment.this.connectingWithPassword = true;
                                                        boolean lastConnectFailed = false;
                                                        // If the stored record has a last connect state of 1
                                                        // or a last encryption mode of 1, deleteOld is false
                                                        // and the old configuration is kept; otherwise
                                                        // connectWifi replaces it. Example: state null and
                                                        // mode 3 give deleteOld true.
                                                        if (wifi != null && wifi.getLastConnectState() != null && wifi.getLastConnectState() == 1) {
                                                            lastConnectFailed = true;
                                                        }

                                                        boolean lastEncryptionOpen = false;
                                                        if (wifi != null && wifi.getLastEncryptionMode() != null && wifi.getLastEncryptionMode() == 1) {
                                                            lastEncryptionOpen = true;
                                                        }

                                                        WifiConnectFragment.this.connecting = true;
                                                        WifiConnectFragment.this.connected = false;
                                                        String ssid = WifiConnectFragment.this.wifiHelper.getConnectionInfo().getSSID();
                                                        String connectingText = WifiConnectFragment.this.getString(R.string.tools_bar_wifi_connecting);
                                                        WifiConnectFragment.this.updateConnectionInfo(ssid, connectingText);
                                                        WifiConnectFragment.this.connectWifi(newConfig, 1, !lastConnectFailed && !lastEncryptionOpen);
                                                        // Set after the connect starts; onConnected matches
                                                        // the live connection against it.
                                                        WifiConnectFragment.this.currentWifi = wifi;
                                                        WifiConnectFragment.this.setCheckButtonState(false);
                                                        // The scan and the map entry for the new
                                                        // configuration let the next rebuild find a
                                                        // configuration for this network. The password is
                                                        // also stored by BSSID through WifiConfigManager.
                                                        WifiConnectFragment.this.wifiHelper.startScan();
                                                        wifi.setPassWord(password);
                                                        WifiConnectFragment.this.savedConfigMap.put(WifiHelper.removeQuotedString(newConfig.SSID), newConfig);
                                                        if (WifiConnectFragment.this.getActivity() != null) {
                                                            WifiConfigManager.getInstance(WifiConnectFragment.this.getActivity().getApplicationContext()).updatePassword(wifi.getBssid(), wifi.getPassWord());
                                                        }

                                                        WifiConnectFragment.this.refreshListView();
                                                    }
                                                }
                                            };
                                            WifiConnectFragment.this.passwordDialog.show();
                                            // Widens the dialog to the full screen width measured
                                            // in onCreateView.
                                            WindowManager.LayoutParams params = WifiConnectFragment.this.passwordDialog.getWindow().getAttributes();
                                            params.width = WifiConnectFragment.this.screenWidth;
                                            WifiConnectFragment.this.passwordDialog.getWindow().setAttributes(params);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                WifiConnectFragment.this.operationListDialog.setData(WifiConnectFragment.this.getActivity(), bean);
                                WifiConnectFragment.this.operationListDialog.show();
                            }
                        }
                    }

                }
            });

            // From here on, WifiHelper reports Wi-Fi state changes to this fragment.
            this.wifiHelper.setWifiStateListener(this);
            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.screenWidth = metrics.widthPixels;
            this.density = metrics.density;
            IntentFilter filter = new IntentFilter();
            // Network state, Wi-Fi on/off, supplicant state, saved network ids and scan results
            // are all routed to WifiHelper through wifiReceiver.
            filter.addAction("android.net.wifi.STATE_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            filter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
            filter.addAction("android.net.wifi.SCAN_RESULTS");

            // A failed registration is ignored; the fragment then gets no broadcast-driven
            // callbacks.
            try {
                this.getActivity().registerReceiver(this.wifiReceiver, filter);
            } catch (Exception ignored) {
            }

            // Sticky registration also delivers the most recent sticky event of each subscribed
            // type at once, so the header can reflect state posted before this fragment existed.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }

            // Initial header state comes from the active network. connected starts true if the
            // supplicant is already COMPLETED.
            this.networkType = WifiHelper.getType(((ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
            this.setNetworkState(this.networkType);
            this.connected = this.wifiHelper.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
        }

        return this.rootView;
    }

    /**
     * Can be called from any thread. It clears the progress bar and the status text on the main
     * thread if the fragment is still attached.
     */
    final void hideProgress() {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                    WifiConnectFragment.this.progressBar.setVisibility(View.GONE);
                    WifiConnectFragment.this.connectStateText.setText("");
                }
            }
        });
    }

    /**
     * Posts a status text change to the main thread; the check thread uses it between steps.
     */
    private void showStatusText(final int resId) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                    WifiConnectFragment.this.connectStateText.setText(resId);
                }

            }
        });
    }

    /**
     * Runs on the security-check thread and blocks it: a pause of about one second, then the
     * encryption, DNS, ARP and HTTPS checks from WifiHelper, each preceded by its status text.
     * Returns 1 for encryption type 1 or -1, 2 when the DNS check fails, 3 or 4 when the ARP or
     * HTTPS check reports, and 5 when all pass. If safeChecking was cleared at any step, it hides
     * the progress and returns 0.
     */
    final int checkSecurityThreats() {
        int result = 0;
        this.showStatusText(R.string.get_wifi_info);
        if (!this.safeChecking) {
            this.hideProgress();
        } else {
            try {
                // Math.round(500.0F) + 500 gives a 1000 ms pause before the encryption check.
                Thread.sleep(Math.round(500.0F) + 500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!this.safeChecking) {
                this.hideProgress();
            } else {
                this.showStatusText(R.string.check_encryption);
                // Encryption type 1 or -1 ends the check at once with result 1. This branch does
                // not re-read safeChecking before showing its text.
                if (this.wifiHelper.getEncryptionType() != 1 && this.wifiHelper.getEncryptionType() != -1) {
                    if (!this.safeChecking) {
                        this.hideProgress();
                    } else {
                        this.showStatusText(R.string.check_dns);
                        // For DNS, a false return from checkDns is the failing case (result 2).
                        // checkArp and checkHttpsHook instead report a problem by returning true.
                        if (!this.wifiHelper.checkDns()) {
                            if (!this.safeChecking) {
                                this.hideProgress();
                            } else {
                                this.showStatusText(R.string.dns_hijacking);
                                result = 2;
                            }
                        } else if (!this.safeChecking) {
                            this.hideProgress();
                        } else {
                            this.showStatusText(R.string.check_arp);
                            if (this.wifiHelper.checkArp()) {
                                if (!this.safeChecking) {
                                    this.hideProgress();
                                } else {
                                    this.showStatusText(R.string.arp_attack);
                                    result = 3;
                                }
                            } else if (!this.safeChecking) {
                                this.hideProgress();
                            } else {
                                this.showStatusText(R.string.check_ssl);
                                if (this.wifiHelper.checkHttpsHook()) {
                                    if (!this.safeChecking) {
                                        this.hideProgress();
                                    } else {
                                        this.showStatusText(R.string.ssl_hijacking);
                                        result = 4;
                                    }
                                } else if (!this.safeChecking) {
                                    this.hideProgress();
                                } else {
                                    this.showStatusText(R.string.wifi_safe);
                                    result = 5;
                                }
                            }
                        }
                    }
                } else {
                    this.showStatusText(R.string.wifi_weak_encryption);
                    result = 1;
                }
            }
        }

        return result;
    }


    /**
     * Sets the header name and state text. It does nothing if the name is empty after
     * convertValidString, or if a connect is in progress and WifiHelper.isInvalidSSID holds for
     * the live connection. A null state leaves the state text unchanged, while "" clears it. Each
     * accepted call recomputes the button: enabled only with no check running, no connect in
     * progress and a type other than airplane.
     */
    final void updateConnectionInfo(String name, String state) {
        if (!TextUtils.isEmpty(WifiHelper.convertValidString(name))
                && (!this.connecting
                || !WifiHelper.isInvalidSSID(this.wifiHelper.getConnectionInfo()))) {
            if (!TextUtils.isEmpty(name)) {
                this.textNetworkInfo.setText(WifiHelper.removeQuotedString(name));
            }

            if (state != null) {
                this.connectStateText.setText(state);
            }

            this.setCheckButtonState(!this.safeChecking && !this.connecting && this.networkType != WifiHelper.TYPE_AIRPLANE);
        }
    }


    /**
     * Enabled shows the speed figures with the normal button background. Disabled shows the state
     * layout, hides the red tip and greys the button. Clickability follows the same flag.
     */
    private void setCheckButtonState(boolean enabled) {
        if (enabled) {
            this.startSpeedLayout.setVisibility(View.VISIBLE);
            this.stopSpeedLayout.setVisibility(View.GONE);
            this.checkButton.setBackgroundResource(R.drawable.shape_check_button);
        } else {
            this.startSpeedLayout.setVisibility(View.GONE);
            this.stopSpeedLayout.setVisibility(View.VISIBLE);
            this.textCheckStatus.setShowRedTip(false);
            this.checkButton.setBackgroundResource(R.drawable.shape_check_button_gray);
        }

        this.checkButton.setClickable(enabled);
    }

    /**
     * The button is enabled first and then recomputed by updateConnectionInfo. Wi-Fi shows the
     * connected SSID and returns. The mobile types use the operator name when one is known,
     * otherwise the generation followed by the mobile-network text.
     */
    public final void setNetworkState(int netType) {
        // Does nothing once the fragment is detached or finishing.
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            this.setCheckButtonState(true);
            String text = "";
            // Network types as returned by WifiHelper.getType()
            switch (netType) {
                // Wi-Fi returns early with the connected SSID, which updateConnectionInfo shows
                // with its quotes stripped.
                case WifiHelper.TYPE_WIFI:
                    WifiInfo connectionInfo = this.wifiHelper.getConnectionInfo();
                    text = connectionInfo.getSSID();
                    this.updateConnectionInfo(text, "");
                    return;
                case WifiHelper.TYPE_MOBILE_2G:
                    // Example: with an operator name the text is that name, a space and the 2G
                    // label; without one it is the 2G label, a space and the mobile-network text.
                    // The 3G and 4G cases follow the same pattern.
                    text = !TextUtils.isEmpty(this.operatorName) ? this.operatorName + " " + this.getString(R.string.network_2g) : this.getString(R.string.network_2g) + " " + this.getString(R.string.tools_bar_mobile_network);
                    break;
                case WifiHelper.TYPE_MOBILE_3G:
                    text = !TextUtils.isEmpty(this.operatorName) ? this.operatorName + " " + this.getString(R.string.network_3g2) : this.getString(R.string.network_3g2) + " " + this.getString(R.string.tools_bar_mobile_network);
                    break;
                case WifiHelper.TYPE_MOBILE_4G:
                    text = !TextUtils.isEmpty(this.operatorName) ? this.operatorName + " " + this.getString(R.string.network_4g) : this.getString(R.string.network_4g) + " " + this.getString(R.string.tools_bar_mobile_network);
                    break;
                case WifiHelper.TYPE_AIRPLANE:
                    text = this.getString(R.string.flighting_mode);
                    // Airplane mode greys the button here. updateConnectionInfo then recomputes
                    // the button from the networkType field, not from netType.
                    this.setCheckButtonState(false);
                    break;
                // Any other type leaves the text empty, so the final updateConnectionInfo changes
                // nothing and the button stays enabled from the top.
                default:
                    break;
            }

            this.updateConnectionInfo(text, "");
        }
    }

    /**
     * Copies one scan result and its stored record into a bean and works out its list status. The
     * bean's type must be set before the call, because the status of a network that is not the
     * live one depends on it.
     */
    private void fillWifiInfo(WifiBean bean, ScanResult result, boolean savePassword) {
        // The record is looked up by the scan result's SSID as is. Without a record, the bean's
        // history and password fields are left untouched.
        WifiConfigurationBean configBean = this.configBeans.get(result.SSID);
        bean.setSsid(result.SSID);
        bean.setBssid(result.BSSID);
        bean.setSavePassword(savePassword);
        bean.setIsLabel(false);
        bean.setLevel(result.level);
        // WPA is checked first, so capabilities listing both WPA and WEP give mode 3; listing
        // neither gives 1.
        if (result.capabilities.contains("WPA")) {
            bean.setEncryptionMode(3);
        } else if (result.capabilities.contains("WEP")) {
            bean.setEncryptionMode(2);
        } else {
            bean.setEncryptionMode(1);
        }

        // Integer division buckets the MHz value: 2437 / 2000 = 1 gives "2.4GHZ", while 5180 /
        // 2000 = 2 gives "5.0GHZ".
        if (result.frequency / 2000 == 1) {
            bean.setFrequency("2.4GHZ");
        } else {
            bean.setFrequency("5.0GHZ");
        }

        if (configBean != null) {
            bean.setHistorySpeed(configBean.getHistorySpeed());
            bean.setHistorySpeedTime(configBean.getHistorySpeedTime());
            bean.setSafeTestTime(configBean.getSafeTestTime());
            bean.setSafeTestResult(configBean.getSafeTestResult());
            bean.setPassWord(configBean.getPassWord());
            bean.setLongitude(configBean.getLongitude());
            bean.setLatitude(configBean.getLatitude());
            bean.setLastConnectTime(configBean.getLastDayConnectTime());
            bean.setConnectTimes(configBean.getConnectTimes());
            // Null last-state values in the record do not overwrite the bean's current ones.
            if (configBean.getLastConnectState() != null) {
                bean.setLastConnectState(configBean.getLastConnectState());
            }

            if (configBean.getLastEncryptionMode() != null) {
                bean.setLastEncryptionMode(configBean.getLastEncryptionMode());
            }
        }

        WifiInfo connectionInfo = this.wifiHelper.getConnectionInfo();
        int status = -1;
        if (connectionInfo != null) {
            // For the live SSID the status is 5 while connecting, or 4 if connected. Other
            // networks get 2 for type 1 and 1 for any other type. With no connection info the
            // status stays -1. Example: a saved network while another one is connected gets 2.
            status = WifiHelper.isSameSSID(connectionInfo.getSSID(), bean.getSsid()) && this.connecting ? 5 : (WifiHelper.isSameSSID(connectionInfo.getSSID(), bean.getSsid()) && this.connected ? 4 : (bean.getType() == 1 ? 2 : 1));
        }

        bean.setStatus(status);
    }

    // Runs on the work thread: sorts the scan results into the list sections and hands them to the UI thread.
    private void rebuildWifiList() {
        EventBus.getDefault().post(new EventHomeRefresh());
        // Three section lists are filled here on the work thread and handed to the main-thread
        // runnable below.
        final ArrayList savedList = new ArrayList();
        final ArrayList openList = new ArrayList();
        final ArrayList lockedList = new ArrayList();
        WifiInfo connectionInfo = this.wifiHelper.getConnectionInfo();

        for (ScanResult result : this.scanResults) {
            WifiBean bean;
            WifiConfigurationBean configBean = this.configBeans.get(result.SSID);
            WifiConfiguration configuration = this.savedConfigMap.get(WifiHelper.removeQuotedString(result.SSID));
            // First saved case: a secured network that has a system configuration but no stored
            // record.
            if (configuration != null && configBean == null && (result.capabilities.contains("WEP") || result.capabilities.contains("WPA"))) {
                bean = new WifiBean();
                bean.setType(1);
                this.fillWifiInfo(bean, result, true);
                if (connectionInfo != null && WifiHelper.isSameSSID(bean.getSsid(), connectionInfo.getSSID())) {
                    this.currentWifi = bean;
                    this.currentWifi.setTitle(true);
                }

                savedList.add(bean);
            } else if (configuration != null && configBean != null && (result.capabilities.contains("WEP") || result.capabilities.contains("WPA")) && (configBean.getLastConnectState() == null || configBean.getLastConnectState() != 1) && (configBean.getLastEncryptionMode() == null || configBean.getLastEncryptionMode() != 1)) {
                bean = new WifiBean();
                bean.setType(1);
                this.fillWifiInfo(bean, result, true);
                if (connectionInfo != null && WifiHelper.isSameSSID(bean.getSsid(), connectionInfo.getSSID())) {
                    this.currentWifi = bean;
                    this.currentWifi.setTitle(true);
                }

                savedList.add(bean);
            } else if (!result.capabilities.contains("WEP") && !result.capabilities.contains("WPA")) {
                bean = new WifiBean();
                bean.setType(2);
                this.fillWifiInfo(bean, result, false);
                if (connectionInfo != null && WifiHelper.isSameSSID(bean.getSsid(), connectionInfo.getSSID())) {
                    this.currentWifi = bean;
                    this.currentWifi.setTitle(true);
                }

                openList.add(bean);
            } else if (result.capabilities.contains("WEP") || result.capabilities.contains("WPA")) {
                bean = new WifiBean();
                bean.setType(3);
                this.fillWifiInfo(bean, result, false);
                lockedList.add(bean);
            }
        }

        // Each section is sorted by WifiBean's own ordering; the raw lists hold only WifiBean
        // objects.
        Collections.sort(savedList);
        Collections.sort(openList);
        Collections.sort(lockedList);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // wifiBeans is cleared before the attach check, so a detached fragment ends up
                // with an empty list.
                WifiConnectFragment.this.wifiBeans.clear();
                if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                    WifiBean label;
                    // Sections appear in the order saved, open, password-needed, each preceded by
                    // a label bean; empty sections get no label.
                    if (savedList.size() > 0) {
                        label = new WifiBean();
                        label.setIsLabel(true);
                        label.setLabelText(WifiConnectFragment.this.getString(R.string.free_wifi));
                        WifiConnectFragment.this.wifiBeans.add(label);
                        WifiConnectFragment.this.wifiBeans.addAll(savedList);
                    }

                    if (openList.size() > 0) {
                        label = new WifiBean();
                        label.setIsLabel(true);
                        label.setLabelText(WifiConnectFragment.this.getString(R.string.public_wifi));
                        WifiConnectFragment.this.wifiBeans.add(label);
                        WifiConnectFragment.this.wifiBeans.addAll(openList);
                    }

                    if (lockedList.size() > 0) {
                        label = new WifiBean();
                        label.setIsLabel(true);
                        label.setLabelText(WifiConnectFragment.this.getString(R.string.password_needed));
                        WifiConnectFragment.this.wifiBeans.add(label);
                        WifiConnectFragment.this.wifiBeans.addAll(lockedList);
                    }

                    // Ends any pull-to-refresh spinner and redraws the network list.
                    WifiConnectFragment.this.StartCheck.setRefreshing(false);
                    WifiConnectFragment.this.wifiListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Schedules rebuildWifiList on the work thread with the current scan results and
     * configurations, without reloading records or starting a scan.
     */
    public final void refreshListView() {
        this.workHandler.post(new Runnable() {
            @Override
            public final void run() {
                WifiConnectFragment.this.rebuildWifiList();
            }
        });
    }

    @Override
    public final void onDestroy() {
        // Pending main-thread posts are dropped first, so no view update runs after destruction.
        // Quitting the looper discards pending work and ends the work thread.
        this.mainHandler.removeCallbacksAndMessages((Object) null);
        this.workHandler.getLooper().quit();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        Activity activity = this.getActivity();
        // The receiver is unregistered only while the activity is reachable, then nulled so a
        // repeat call skips it.
        if (activity != null && this.wifiReceiver != null) {
            activity.unregisterReceiver(this.wifiReceiver);
            this.wifiReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Called by WifiHelper while an address is being obtained; the header shows the current SSID
     * with the getting-IP text.
     */
    @Override
    public final void onObtainAddress() {
        this.updateConnectionInfo(this.wifiHelper.getConnectionInfo().getSSID(), this.getString(R.string.geting_ip));
    }

    @Override
    public final void onConnected(NetworkInfo info) {
        // Only type 1, ConnectivityManager.TYPE_WIFI, is handled. The rest requires that
        // currentWifi match the live SSID, compared with both sides quoted, and that the
        // supplicant be COMPLETED; otherwise the flags stay as they were.
        if (info != null && info.getType() == 1) {
            if (this.getActivity() == null) {
                return;
            }

            WifiManager wifiManager = (WifiManager) this.getActivity().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null && this.currentWifi != null) {
                    SupplicantState supplicantState = connectionInfo.getSupplicantState();
                    if (WifiHelper.convertToQuotedString(connectionInfo.getSSID()).equals(WifiHelper.convertToQuotedString(this.currentWifi.getSsid())) && supplicantState == SupplicantState.COMPLETED) {
                        this.connecting = false;
                        this.connectingWithPassword = false;
                        this.connected = true;
                        String ssid = this.wifiHelper.getConnectionInfo().getSSID();
                        if (this.getActivity() != null) {
                            WifiConfigManager.getInstance(this.getActivity().getApplicationContext()).updateState(ssid, 2);
                        }

                        this.updateConnectionInfo(ssid, this.getString(R.string.connected));
                        // The automatic security check runs when this network's last check was not
                        // today, the Wi-Fi tab is showing and the fragment is resumed. Otherwise
                        // the header shows the speed-boost description after one second.
                        if (!FormatUtils.thisTimeIsToday(this.currentWifi.getSafeTestTime()) && this.isOnWifiTab() && this.resumed) {
                            // A second check is not started while one is flagged as running or its
                            // thread is still alive.
                            if (!this.safeChecking && (this.safeCheckThread == null || !this.safeCheckThread.isAlive())) {
                                final boolean refreshFirst = true;
                                // Check thread: waits 500 ms, rebuilds the list, shows the
                                // checking text and progress, then waits 200 to 700 ms. It then
                                // runs checkSecurityThreats, stores results 1 to 5, waits 500 ms,
                                // clears safeChecking and updates the views on the main thread.
                                // After each wait it stops with hideProgress if safeChecking was
                                // cleared.
                                this.safeCheckThread = new Thread() {
                                    @Override
                                    public final void run() {
                                        try {
                                            Thread.sleep(500L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        if (refreshFirst) {
                                            WifiConnectFragment.this.refreshListView();
                                        }

                                        if (!WifiConnectFragment.this.safeChecking) {
                                            WifiConnectFragment.this.hideProgress();
                                        } else {
                                            WifiConnectFragment.this.mainHandler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                                                        WifiConnectFragment.this.connectStateText.setText(R.string.safe_checking);
                                                        WifiConnectFragment.this.progressBar.setVisibility(View.VISIBLE);
                                                    }

                                                }
                                            });
                                            if (!WifiConnectFragment.this.safeChecking) {
                                                WifiConnectFragment.this.hideProgress();
                                            } else {
                                                try {
                                                    // Math.random() * 500 + 200 gives a pause from 200
                                                    // ms up to just under 700 ms.
                                                    Thread.sleep((long) (Math.random() * 500.0D + 200.0D));
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                if (!WifiConnectFragment.this.safeChecking) {
                                                    WifiConnectFragment.this.hideProgress();
                                                } else {
                                                    final int result = WifiConnectFragment.this.checkSecurityThreats();
                                                    // A cancelled check returns 0 and is not stored;
                                                    // only the results 1 to 5 are written by updateSafe.
                                                    if (result > 0 && result <= 5 && WifiConnectFragment.this.getActivity() != null) {
                                                        WifiConfigManager.getInstance(WifiConnectFragment.this.getActivity().getApplicationContext()).updateSafe(result);
                                                    }

                                                    if (!WifiConnectFragment.this.safeChecking) {
                                                        WifiConnectFragment.this.hideProgress();
                                                    } else {
                                                        try {
                                                            Thread.sleep(500L);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Cleared on this thread before the post, so the
                                                        // button state computed on the main thread sees no
                                                        // running check.
                                                        WifiConnectFragment.this.safeChecking = false;
                                                        WifiConnectFragment.this.mainHandler.post(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                                                                    WifiConnectFragment.this.progressBar.setVisibility(View.GONE);
                                                                    // Only a fully passed check, result 5, posts
                                                                    // EventHomeRefresh.
                                                                    if (result == 5) {
                                                                        EventBus.getDefault().post(new EventHomeRefresh());
                                                                    }

                                                                    WifiConnectFragment.this.setCheckButtonState(!WifiConnectFragment.this.safeChecking && !WifiConnectFragment.this.connecting && WifiConnectFragment.this.networkType != WifiHelper.TYPE_AIRPLANE);
                                                                    WifiConnectFragment.this.depthRefreshListView(false);
                                                                }

                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }

                                    }
                                };
                                // Set before start, so the thread's first read of safeChecking
                                // sees true and a second onConnected does not start another check.
                                this.safeChecking = true;
                                this.safeCheckThread.start();
                            }
                        } else {
                            this.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    String currentSsid = WifiConnectFragment.this.wifiHelper.getConnectionInfo().getSSID();
                                    String describe = WifiConnectFragment.this.getString(R.string.speed_boost_describe);
                                    WifiConnectFragment.this.updateConnectionInfo(currentSsid, describe);
                                }
                            }, 1000L);
                        }

                        // The list is rebuilt after every matching connect, whether or not a check
                        // started.
                        this.refreshListView();
                    }
                }
            }
        }
    }

    /**
     * Clears all three flags, which also stops a running check at its next step. The header resets
     * to the active network type unless a password connect is pending. The list is then rebuilt so
     * no entry keeps the connected status.
     */
    @Override
    public final void onDisconnected() {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            this.connecting = false;
            this.safeChecking = false;
            this.connected = false;
            if (!this.connectingWithPassword) {
                this.setNetworkState(WifiHelper.getType(((ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
            }

            this.refreshListView();
        }
    }

    /**
     * Marks a connect as in progress and shows the current SSID with the connecting text.
     */
    @Override
    public final void onConnecting() {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            this.connecting = true;
            this.connected = false;
            this.updateConnectionInfo(this.wifiHelper.getConnectionInfo().getSSID(), this.getString(R.string.tools_bar_wifi_connecting));
            this.refreshListView();
        }
    }

    /**
     * The connect flags are cleared in every case; the rest runs only when currentWifi is set. If
     * showing the toast throws, the method returns before the network is removed.
     */
    @Override
    public final void onPasswordError() {
        this.connecting = false;
        this.connected = false;
        if (this.currentWifi != null) {
            try {
                if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                    Toast.makeText(this.getActivity(), this.currentWifi.getSsid() + " " + this.getResources().getString(R.string.worng_password), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                return;
            }

            WifiInfo connectionInfo = this.wifiHelper.getConnectionInfo();
            if (connectionInfo != null) {
                // The network is removed by both the raw SSID and its quoted form, so it goes
                // whichever form WifiHelper matches.
                this.wifiHelper.deleteNetWork(connectionInfo.getSSID());
                this.wifiHelper.deleteNetWork(WifiHelper.convertToQuotedString(connectionInfo.getSSID()));
            }

            // Status 1 gives the entry the status of a network that is not the live one until the
            // next rebuild. The header shows the failure text, and one second later it returns to
            // the current network type.
            this.currentWifi.setStatus(1);
            this.connectingWithPassword = false;
            this.updateConnectionInfo(this.getString(R.string.connection_failure), "");
            this.mainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    WifiConnectFragment.this.setNetworkState(WifiConnectFragment.this.networkType);
                }
            }, 1000L);
            this.depthRefreshListView(false);
        }

    }

    /**
     * Shows the opening text and records Wi-Fi as on, so a later onDisabled knows the adapter
     * switch is still due.
     */
    @Override
    public final void onEnabling() {
        this.updateConnectionInfo(this.getString(R.string.opening_wifi), "");
        this.wifiEnabled = true;
    }

    @Override
    public final void onEnabled() {
        // The header follows the active network, then a scan starts and the list refreshes. If the
        // state is not yet reported as enabled, the refresh only redraws the status adapter.
        this.setNetworkState(WifiHelper.getType(((ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        this.wifiHelper.startScan();
        this.depthRefreshListView(false);
        this.wifiEnabled = true;
    }

    /**
     * Stops the check and any connect, shows the status adapter with refresh disabled, drops
     * currentWifi and records Wi-Fi as off.
     */
    @Override
    public final void onDisabling() {
        if (this.getActivity() != null) {
            this.safeChecking = false;
            this.connecting = false;
            this.listView.setAdapter(this.adapter);
            this.updateConnectionInfo(this.getString(R.string.closeing_wifi), "");
            this.StartCheck.setRefreshAble(false);
            this.StartCheck.setRefreshing(false);
            this.currentWifi = null;
            this.wifiEnabled = false;
        }
    }

    @Override
    public final void onDisabled() {
        if (this.getActivity() != null) {
            this.setNetworkState(WifiHelper.getType(((ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
            this.safeChecking = false;
            this.connecting = false;
            // Repeats the onDisabling switch only if that callback did not run first. The posted
            // setNetworkState runs after the header update above, on a later turn of the main
            // loop.
            if (this.wifiEnabled) {
                this.listView.setAdapter(this.adapter);
                this.StartCheck.setRefreshAble(false);
                this.StartCheck.setRefreshing(false);
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (WifiConnectFragment.this.getActivity() != null && !WifiConnectFragment.this.getActivity().isFinishing()) {
                            WifiConnectFragment.this.setNetworkState(WifiConnectFragment.this.networkType);
                        }

                    }
                });
                this.currentWifi = null;
                this.wifiEnabled = false;
            }
        }

    }

    @Override
    public final void onUnknown() {
    }

    /**
     * resumed gates the automatic check in onConnected. Scan mode on is announced here, and scan
     * mode off in onPause.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        this.adapter.notifyDataSetChanged();
        this.depthRefreshListView(false);
        this.updateAD();
        EventMessage.postRemoteAndLoal(new EventWifiScanMode(true), true);
    }

    /**
     * Each batch of scan results triggers a deep refresh; through rebuildWifiList this also ends a
     * pull-to-refresh.
     */
    @Override
    public final void onScanResultAvailable() {
        this.depthRefreshListView(false);
    }

    @Override
    public final void onScanning() {
    }

    /**
     * Open dialogs are dismissed so none stays up while the fragment is paused.
     */
    @Override
    public final void onPause() {
        if (this.operationListDialog != null && this.operationListDialog.isShowing()) {
            this.operationListDialog.dismiss();
        }

        if (this.passwordDialog != null && this.passwordDialog.isShowing()) {
            this.passwordDialog.dismiss();
        }

        this.resumed = false;
        EventMessage.postRemoteAndLoal(new EventWifiScanMode(false), true);
        super.onPause();
    }

    /**
     * Handles a choice from the operation list. Every action needs a saved configuration for the
     * bean's SSID; without one nothing happens, not even the final scan.
     */
    @Override
    public final void onOperateClick(View view, WifiBean bean) {
        if (bean != null) {
            String ssid = WifiHelper.removeQuotedString(bean.getSsid());
            WifiConfiguration configuration = this.savedConfigMap.get(ssid);
            if (configuration != null) {
                switch (view.getId()) {
                    case R.id.wifi_todo_connect:
                        // Connects with the saved configuration and state 2, as a tap on a saved
                        // network does, but does not set the connecting flag or the header.
                        this.connectWifi(configuration, 2, false);
                        break;
                    case R.id.wifi_todo_disconnect:
                        this.wifiHelper.disConnectionWifi(configuration);
                        break;
                    case R.id.wifi_todo_modify_password:
                        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                            // On API 23 and above a failure toast is shown instead of the modify
                            // dialog.
                            if (Build.VERSION.SDK_INT >= 23) {
                                Toast.makeText(this.getActivity(), this.getString(R.string.operation_failed_reset_password), Toast.LENGTH_LONG).show();
                            } else {
                                new PasswordModifyDialog(this.getActivity(), bean, this.wifiHelper, this).show();
                            }
                        }
                        break;
                    case R.id.wifi_todo_remove_password:
                    case R.id.wifi_todo_remove_password2:
                        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                            // A failed delete shows the toast only on API 23 and above. On lower
                            // versions the entry is removed from the map and the list rebuilt
                            // whatever deleteNetWork returned.
                            boolean deleted = this.wifiHelper.deleteNetWork(configuration);
                            if (!deleted && Build.VERSION.SDK_INT >= 23) {
                                Toast.makeText(this.getActivity(), this.getString(R.string.operation_failed_delete_password), Toast.LENGTH_LONG).show();
                            } else {
                                this.savedConfigMap.remove(WifiHelper.removeQuotedString(configuration.SSID));
                                this.refreshListView();
                            }
                        }
                        break;
                    case R.id.wifi_todo_rubnet_check:
                        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                            ActivityNavigator.toDevices(this.getActivity());
                        }
                        break;
                    case R.id.wifi_todo_safe_check:
                        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                            ActivityNavigator.toCheckAll(this.getActivity(), 1, 2);
                        }
                        break;
                    case R.id.wifi_todo_single_improve:
                        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                            ActivityNavigator.toCheckAll(this.getActivity(), 1, 3);
                        }
                        break;
                    case R.id.wifi_todo_speed_test:
                        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                            ActivityNavigator.toCheckAll(this.getActivity(), 1, 1);
                        }
                        break;
                    default:
                        break;
                }

                // The scan after each action refreshes the list once its results arrive.
                this.wifiHelper.startScan();
            }
        }

    }
}
