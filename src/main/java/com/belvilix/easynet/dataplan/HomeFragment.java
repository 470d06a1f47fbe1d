/*
 * Drives a home screen fragment that shows the current connection (Wi-Fi, mobile data or airplane
 * mode), a green or orange status, the last measured speed, the number of devices sharing the
 * Wi-Fi and the CPU load, with buttons that open other screens. EventBus callbacks and a repeating
 * Timer keep the connection type in the global setting preference under "nm_current_nettype" and
 * post codes to uiHandler. Message 2 then reads that value again and redraws the views. Views are
 * found once in initView, and initData, setSafeState, updateSpeedView and showSpeed style and fill
 * them. onResume restarts the signal timer, may show a rating dialog and starts a background
 * update check that reports back through message 6. onPause and onDestroy stop the timer, and
 * onDestroy also drops pending messages and unregisters from the bus.
 */
package com.belvilix.easynet.dataplan;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.update.sdk.core.UpdateManager;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.ActivityNavigator;
import com.belvilix.easynet.activity.MainActivity;
import com.belvilix.easynet.dao.SelectionBuilder;
import com.belvilix.easynet.dao.WifiConfigDao;
import com.belvilix.easynet.dao.WifiConfigurationBeanDao;
import com.belvilix.easynet.dialog.RatingDialog;
import com.belvilix.easynet.domain.WifiConfigurationBean;
import com.belvilix.easynet.eventbus.message.EventAirplaneModeExit;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.eventbus.message.EventEmpty;
import com.belvilix.easynet.eventbus.message.EventFlightmodeChanged;
import com.belvilix.easynet.eventbus.message.EventHomeRefresh;
import com.belvilix.easynet.eventbus.message.EventMobilSignalStrengthsChanged;
import com.belvilix.easynet.eventbus.message.EventRedPointChange;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdate;
import com.belvilix.easynet.eventbus.message.EventTotalCpuInfo;
import com.belvilix.easynet.eventbus.message.EventWifiHotspotChanged;
import com.belvilix.easynet.eventbus.message.EventWifiStateChanged;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.BoostRedPointManager;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.popup.UpdateAvailableDialog;
import com.belvilix.easynet.popup.UpdateDialog;
import com.belvilix.easynet.utils.AdConfigHelper;
import com.belvilix.easynet.utils.BadgeUtils;
import com.belvilix.easynet.utils.BoostStats;
import com.belvilix.easynet.utils.CpuMonitor;
import com.belvilix.easynet.utils.DateUtils;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.view.RedTipFontIconView;
import com.belvilix.easynet.view.SizeChangeLinearLayout;
import com.belvilix.easynet.view.SmallDashboadView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The flight-mode and ad paths cast getActivity() to MainActivity, so those paths need that
 * activity as host.
 */
public final class HomeFragment extends Fragment {

    /**
     * A new background thread creates this in every onResume, so it stays null until the first
     * such thread has run; messages 6 and 999 read it.
     */
    UpdateManager updateManager;
    UpdateManager.DialogProvider dialogProvider;
    /**
     * Rebuilt in every onResume and handed to UpdateManager through dialogProvider; message 999
     * writes download progress into it.
     */
    UpdateDialog updateDialog;
    View rootView;
    /**
     * Screen density, read in onCreateView; initData uses it to turn dp offsets into pixels for
     * the scroll layout's minimum height.
     */
    float density;
    private TextView wifiBigIcon;
    private TextView wifiSmallIcon;

    private TextView wifiDeviceText;
    private TextView wifiDeviceDetailText;

    private SmallDashboadView smallDashboard;

    private TextView wifiCheckedText;
    private TextView wifiSpeedText;
    private TextView wifiSpeedUnitText;
    private TextView optimizeText;
    private LinearLayout optimizeLayout;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private TextView timeLeftText;
    /**
     * The timer thread writes this and message 1 checks it on the handler's thread.
     */
    private String wifiSignalText;
    private FrameLayout speedCheckLayout;

    private ApplicationEx appContext;
    private TextView processInfoDescribe;

    private View speedCheckContainer;

    private RedTipFontIconView networkBoostIcon;
    private RedTipFontIconView processInfoIcon;
    private RedTipFontIconView networkProtectIcon;

    private Callback callback;

    private View wifiDevicesShare;
    private SizeChangeLinearLayout bigLayout;
    private LinearLayout scrollLayout;

    /**
     * Whole days since the stored install time, computed once in onCreate.
     */
    private int installDays;

    private boolean visible;
    /**
     * Application reference set in onCreate; while it is null, every read of the stored connection
     * type is skipped and networkType keeps its last value.
     */
    private ApplicationEx app = null;
    private ApplicationEx appInstance;
    private AQuery viewQuery = null;
    /**
     * Shared by the main thread and the timer thread. The handlers that branch on it first load it
     * again from the preference when app is set, so the preference holds the current type.
     */
    private int networkType = 0;
    /**
     * Non-null only while a timer is scheduled; stopWifiSignalTimer sets it back to null, so
     * callers test for null before creating a second timer.
     */
    private Timer wifiSignalTimer;
    private boolean wifiEnabling = false;//WiFi已经打开，但是还没有连接成功
    private boolean dataLoaded = false;

    private int contentHeight = 0;
    private AdManager adManager;
    private int wifiDeviceCount = 0;
    private int screenWidth;
    private int screenHeight;

    /**
     * Blocks the rating dialog from being shown again; only the dialog's dismiss listener clears
     * it.
     */
    boolean ratingShown = false;
    private RatingDialog ratingDialog;

    private String gprsNetworkName = null;//数据网络的名称
    /**
     * Set by stopWifiSignalTimer only when it cancelled a live timer; onResume reads it to decide
     * whether to start a new one.
     */
    private boolean timerPaused = false;

    /**
     * Holds the last argument passed to setSafeState.
     */
    private boolean optimizeActive = false;//优化是否处于精选状态
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the fragment. The timer thread, the async event handlers and the update thread post codes
     * here so that view work runs on that thread. The switch handles 1 after a signal reading, 2
     * for a full redraw, 4 after a Wi-Fi state change, 6 when an update is available and 999 for
     * download progress.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message can arrive after the fragment has left its activity, and every branch
            // below needs the activity for strings or resources.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // When the timer's reading was formatted as the literal "0%", the not-tested
                    // string replaces it.
                    if ("0%".equals(wifiSignalText)) {
                        wifiSignalText = getString(R.string.wifi_not_test);
                    }
                    break;
                case 2:
                    if (app != null) {
                        // The type is loaded again first, because the connection handler that
                        // posts this code stores the new type in the preference before sending it.
                        networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
                    }
                    Logger.e("updateByNetworkType", "mNetworkType = 0x" + Integer.toHexString(networkType));
                    updateSpeedView();
                    if (networkType == WifiHelper.TYPE_WIFI) {// wifi
                        wifiDevicesShare.setVisibility(View.VISIBLE);
                        // getConnectionInfo can return null, and then the whole Wi-Fi redraw is
                        // skipped, including the icon change at its end.
                        wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            String bssid = wifiInfo.getBSSID();
                            String ssid = WifiHelper.convertValidString(wifiInfo.getSSID());
                            // A redraw on Wi-Fi also starts the signal timer if none is running,
                            // for example when a sticky connection event arrives at registration.
                            if (wifiSignalTimer == null) {
                                createWifiSignalTimer();
                            }
                            // Builds a filter on stored records whose Ssid equals the current
                            // SSID. If add throws, queryBuilder is left unbuilt; if the
                            // constructor throws, it stays null. In both cases the exception is
                            // only printed.
                            SelectionBuilder queryBuilder = null;
                            try {
                                queryBuilder = new SelectionBuilder();
                                queryBuilder.add(WifiConfigurationBeanDao.Properties.Ssid.eq(ssid));
                                queryBuilder.build();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // beans stays null if the query throws, which leads to the final else
                            // branch: orange state and the plain not-checked text.
                            List<WifiConfigurationBean> beans = null;
                            try {
                                beans = WifiConfigDao.queryWifiConfigurationBean(ApplicationEx.getInstance(), queryBuilder);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (beans != null) {
                                // No record for this SSID means the network was never tested, so
                                // the code shows the orange state, the not-checked text with the
                                // SSID when it is known, and an empty speed. The early return also
                                // skips the icon update at the end of this branch, so the big icon
                                // keeps its previous glyph.
                                if (beans.size() <= 0) {
                                    setSafeState(false);
                                    optimizeText.setText(R.string.main_text_optimize_button);
                                    if (TextUtils.isEmpty(ssid)) {
                                        wifiCheckedText.setText(R.string.wifi_is_not_checked);
                                    } else {
                                        wifiCheckedText.setText(getString(R.string.wifi_is_not_checked_name, ssid));
                                    }
                                    //当前连接的wifi未测试
                                    showSpeed(0);
                                    return;
                                }
                                // When several records share the SSID, only the first one is used.
                                WifiConfigurationBean bean = beans.get(0);
                                if (bean != null) {
                                    String readStr = null;
                                    int signalStrength = 0;
                                    // Maps the stored test result 1..5 to 20..100 in steps of 20;
                                    // result 0 sets the not-tested text and leaves the strength at
                                    // 0. Any other value leaves readStr null, so the speed below
                                    // is not updated. Example: result 3 gives 60.
                                    switch (bean.getSafeTestResult()) {
                                        case 0:
                                            readStr = getResources().getString(R.string.wifi_not_test);
                                            signalStrength = 0;
                                            break;
                                        case 1:
                                            signalStrength = 20;
                                            break;
                                        case 2:
                                            signalStrength = 40;
                                            break;
                                        case 3:
                                            signalStrength = 60;
                                            break;
                                        case 4:
                                            signalStrength = 80;
                                            break;
                                        case 5:
                                            signalStrength = 100;
                                            break;
                                    }
                                    if (signalStrength != 0) {
                                        // Locales whose lowercased string contains "ar" put the
                                        // percent string before the number, and all others put it
                                        // after. Example: strength 60 gives the percent string
                                        // then "60" in the first case, and "60" then the percent
                                        // string otherwise.
                                        if (LocaleUtils.getLocale(getActivity()).toString().toLowerCase().contains("ar")) {
                                            readStr = getActivity().getString(R.string.percent) + String.format("%d", signalStrength);
                                        } else {
                                            readStr = String.format("%d", signalStrength) + getActivity().getString(R.string.percent);
                                        }
                                    }
                                    // The speed is updated only when a known result produced
                                    // readStr; a null or zero historySpeed shows the empty speed
                                    // state.
                                    if (readStr != null) {
                                        //有数据网速数值
                                        if (bean.getHistorySpeed() == null || bean.getHistorySpeed() == 0) { //未测试网速
                                            showSpeed(0);
                                        } else {
                                            if (getActivity() != null) {
                                                showSpeed(bean.getHistorySpeed());
                                            }
                                        }
                                    }
                                    // The network is drawn green with the checked text when it is
                                    // flagged common or its result is 5. Example: a non-common
                                    // network with result 4 is drawn orange with the not-checked
                                    // text.
                                    if (!bean.getIsCommonWifi() && bean.getSafeTestResult() != 5) {//wifi不安全
                                        setSafeState(false);
                                        optimizeText.setText(R.string.main_text_optimize_button);
                                        if (TextUtils.isEmpty(ssid)) {
                                            wifiCheckedText.setText(R.string.wifi_is_not_checked);
                                        } else {
                                            wifiCheckedText.setText(getString(R.string.wifi_is_not_checked_name, ssid));
                                        }
                                    } else {
                                        optimizeText.setText(R.string.main_text_optimize_button);
                                        setSafeState(true);
                                        if (TextUtils.isEmpty(ssid)) {
                                            wifiCheckedText.setText(R.string.wifi_is_safe);
                                        } else {
                                            wifiCheckedText.setText(getString(R.string.wifi_is_safe_name, ssid));
                                        }
                                    }
                                    // The device count comes from the last sticky scan event.
                                    // Without one, wifiDeviceCount keeps its last value, including
                                    // the 0 set by the airplane or mobile branches.
                                    EventScanWifiDeviceUpdate event = EventBus.getDefault().
                                            getStickyEvent(EventScanWifiDeviceUpdate.class);
                                    if (event != null) {
                                        wifiDeviceCount = event.devices.size();
                                    }
                                    // One device gets the singular HTML text, and two or more get
                                    // the plural text with the formatted count. Zero clears the
                                    // count and shows the describe text in both detail views.
                                    if (wifiDeviceCount > 0) {
                                        String number = FormatUtils.formatNumber(getActivity(), wifiDeviceCount);
                                        wifiDeviceText.setText(number);
                                        timeLeftText.setText(R.string.device_sharing_bandwidth);
                                        if (wifiDeviceCount > 1) {
                                            wifiDeviceDetailText.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color, number)));
                                        } else {
                                            wifiDeviceDetailText.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color_one)));
                                        }
                                    } else {
                                        wifiDeviceText.setText("");
                                        wifiDeviceDetailText.setText(R.string.rub_network_describe);
                                        timeLeftText.setText(R.string.rub_network_describe);
                                    }
                                }
                            } else {
                                optimizeText.setText(R.string.main_text_optimize_button);
                                setSafeState(false);
                                wifiCheckedText.setText(R.string.wifi_is_not_checked);
                            }
                            // Reached both when a record was found and when the query failed, but
                            // not after the empty-result return above.
                            wifiBigIcon.setText(R.string.icon_wifi_conn);
                            wifiSmallIcon.setVisibility(View.VISIBLE);
                        }
                    } else if (networkType == WifiHelper.TYPE_AIRPLANE) {// airplane mode
                        // Airplane mode hides the device share view, puts the shutdown text on the
                        // button and draws the green state. The device count is reset, so a later
                        // Wi-Fi redraw without a sticky scan event shows no devices.
                        wifiDevicesShare.setVisibility(View.GONE);
                        wifiCheckedText.setText(R.string.flighting_mode);
                        optimizeText.setText(R.string.shutdown_flight);
                        wifiBigIcon.setText(R.string.icon_flight_mode);
                        wifiSmallIcon.setVisibility(View.GONE);
                        setSafeState(true);
                        wifiDeviceDetailText.setText(R.string.rub_network_mobile_describe);
                        wifiDeviceCount = 0;

                    } else if ((networkType & 0x2000) != 0) {// mobile data
                        //切换数据网络的时候
                        wifiDevicesShare.setVisibility(View.GONE);
                        wifiBigIcon.setText(R.string.icon_wifi_conn);
                        wifiSmallIcon.setVisibility(View.VISIBLE);

                        // The status line is the operator name from the last connection event, or
                        // the not-open text when none has arrived; the generation suffix is added
                        // only when the name is known. Example: name "Carrier" with the 3G type
                        // gives "Carrier 3G" and the 3G button text.
                        String statusText = gprsNetworkName != null ? gprsNetworkName : getString(R.string.not_open);
                        switch (networkType) {
                            case WifiHelper.TYPE_MOBILE_2G:
                                if (gprsNetworkName != null) {
                                    statusText += " 2G";
                                }
                                optimizeText.setText(R.string.main_text_optimize_button_2G);
                                break;
                            case WifiHelper.TYPE_MOBILE_3G:
                                if (gprsNetworkName != null) {
                                    statusText += " 3G";
                                }
                                optimizeText.setText(R.string.main_text_optimize_button_3G);
                                break;
                            case WifiHelper.TYPE_MOBILE_4G:
                                if (gprsNetworkName != null) {
                                    statusText += " 4G";
                                }
                                optimizeText.setText(R.string.main_text_optimize_button_4G);
                                break;
                            default:
                                // For any other type in this branch, the network word is appended
                                // unless the name already contains the word checked here, ignoring
                                // case.
                                if (gprsNetworkName != null && !statusText.toLowerCase().contains("easynet")) {
                                    statusText += " " + getString(R.string.network);
                                }
                                optimizeText.setText(R.string.main_text_optimize_button);
                                break;
                        }
                        setSafeState(true);
                        wifiCheckedText.setText(statusText);
                        wifiDeviceDetailText.setText(R.string.rub_network_mobile_describe);
                        wifiDeviceCount = 0;
                    }
                    break;
                case 4:
                    // Hides the device share view only while Wi-Fi is not enabling; a later Wi-Fi
                    // redraw by message 2 shows it again.
                    if (!wifiEnabling) {
                        wifiDevicesShare.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // Built fresh for each code 6, sized to the full display width and filled from
                    // the update info that the background check loaded.
                    final UpdateAvailableDialog dialog = new UpdateAvailableDialog(getActivity());
                    Display display = getActivity().getWindowManager().getDefaultDisplay();

                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = display.getWidth(); //设置宽度
                    dialog.getWindow().setAttributes(lp);

                    dialog.setTitle(updateManager.getUpdateInfo().getTitle());
                    dialog.setDescription(updateManager.getUpdateInfo().getDescription());
                    dialog.setOnUpdateListener(new UpdateAvailableDialog.UpdateListener() {
                        @Override
                        public void updateApp() {
                            updateManager.update();
                            dialog.dismiss();
                        }

                        @Override
                        public void CancleupdateApp() {
                            // A forced update leaves no way to keep using the app: cancel ends the
                            // process with System.exit(0). Otherwise the dialog just closes.
                            if (updateManager.getUpdateInfo().isForceUpdate()) {
                                System.exit(0);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                    break;
                case 999:// download progress
                    // Copies the manager's current download progress into the dialog built in
                    // onResume.
                    updateDialog.setProgress(updateManager.getProgress());
                default:
                    break;
            }
        }
    };
    /**
     * True between onResume and onPause.
     */
    boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every preference read in this class goes through this reference, and the cast requires
        // the application to be an ApplicationEx.
        app = (ApplicationEx) getActivity().getApplication();
        // When no install time is stored, the current time is the default, so the distance is
        // measured from now.
        long time = new PreferenceStore(getActivity()).getLong("inStall_time", System.currentTimeMillis());
        installDays = DateUtils.getDistanceInstallTime(time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Density is read again on every call, even when the cached view is returned.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        // The inflated view is kept in a field and reused, so views, listeners, ads and bus
        // registration are set up only on the first call for this instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, null);
            // On Lollipop and later the root gets a 26 dp top padding, which DimenUtils.dp2Px
            // converts to pixels.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rootView.setPadding(0, DimenUtils.dp2Px(26), 0, 0);
            }
            viewQuery = new AQuery(rootView);
            initView();
            initData();

            //广告的处理
            adManager = new AdManager();
            adManager.activity = getActivity();
            adManager.parentActivity = getActivity();
            adManager.showAdOnHome = true;
            AdConfigHelper.setAdId(adManager, "HOME");
            adManager.facebookLayoutId = R.layout.facebook_right_button_top_title;
            adManager.admobContentLayoutId = R.layout.admob_rightbutton_native_ads_content;
            adManager.admobInstallLayoutId = R.layout.admob_rightbutton_native_ads_install;
            adManager.adContainer = rootView;
            adManager.setCallback(new AdManager.AdCallback() {
                @Override
                public void onAdmobLoaded() {
                    Logger.e("Homefragment", "onAdmobLoaded");
                }

                @Override
                public void onAdmobFailed(int i) {
                    Logger.e("Homefragment", "onAdmobFailed = " + i);
                }

                @Override
                public void onAdmobOpened() {
                    FlurryAgent.logEvent("主界面--首页--Admob广告点击");
                }

                @Override
                public void onFbLoaded() {
                    Logger.e("Homefragment", "onFbLoaded");
                }

                @Override
                public void onFbFailed(int i) {
                    Logger.e("Homefragment", "onFbFailed = " + i);
                }

                @Override
                public void onFbClicked() {
                    FlurryAgent.logEvent("主界面--首页--Fb广告点击");
                }
            });
            adManager.initAd();
            // Stores the screen size in pixels from the default display.
            if (getActivity() != null) {
                DisplayMetrics dm1 = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm1);
                screenWidth = dm1.widthPixels;
                screenHeight = dm1.heightPixels;
            }

            speedCheckLayout = (FrameLayout) rootView.findViewById(R.id.speed_check_layout);

            // AQuery binds each click by method name through reflection, so these handlers must
            // stay public, keep their names and take a single View argument.
            viewQuery.id(R.id.optimize_layout).clicked(this, "onTestTotal");
            viewQuery.id(R.id.speed_booster).clicked(this, "onSpeedBoost");
            viewQuery.id(R.id.speed_check_layout).clicked(this, "onSpeedTestAction");
            viewQuery.id(R.id.anti_rub_network).clicked(this, "onAntiRubNetwork");
            viewQuery.id(R.id.network_speed).clicked(this, "onNetworkSpeed");
            viewQuery.id(R.id.process_info_layout).clicked(this, "onProcessInfo");

            // Registration happens once, together with the cached view. registerSticky at once
            // delivers the latest sticky event of each subscribed type, so a connection or scan
            // event posted earlier can redraw the screen right away.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Fills the CPU line at once instead of waiting for the next EventTotalCpuInfo.
        processInfoDescribe.setText(android.text.Html.fromHtml(
                getString(R.string.process_info_detail, CpuMonitor.readCpuAverageRatio(false))));
        // Refreshes the ad every time; updateAD then refreshes again only when the host is on page
        // 0.
        adManager.refreshAd();
        updateAD();
        visible = true;
        appInstance = ApplicationEx.getInstance();
        // Restarts the signal timer that onPause cancelled, unless a Wi-Fi connection started
        // one while paused.
        if (timerPaused) {
            if (wifiSignalTimer == null) {
                createWifiSignalTimer();
            }
            timerPaused = false;
        }
        // The rating dialog is considered only when the user has agreed to see it.
        if (BoostStats.getIsAgreeShowDialog(getActivity())) {//用户同意显示评分对话框
            int todayTimes = BoostStats.getCleanTimes(getActivity().getApplicationContext());
            int todayBoostTimes = BoostStats.getTodayBoostTimes(getActivity().getApplicationContext());
            long lastBoostTime = BoostStats.getLastBoostTime(getActivity().getApplicationContext());
            // A last boost on another (local) day than today resets today's count to 0.
            if (!FormatUtils.thisTimeIsToday(lastBoostTime)) {//今天还没建议丢做过boost
                todayBoostTimes = 0;
                BoostStats.setTodayBoostTimes(getActivity().getApplicationContext(), todayBoostTimes);
            }
            // The dialog shows when today's clean count reaches 10, or when isOverData holds and
            // at least one boost ran today, and the flag is not yet set. The flag is set before
            // the language check, so when the language blocks the dialog the flag stays set and
            // later resumes skip this block for the life of the fragment.
            if ((todayTimes >= 10 || (BoostStats.isOverData(getActivity()) && todayBoostTimes > 0)) && !ratingShown) {
                ratingShown = true;
                FlurryAgent.logEvent("主界面--首页--评分对话框显示");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    LocaleUtils.init(getActivity());

                    String localeStr = LocaleUtils.get().getLanguage();
                    boolean isShowRating = true;
                    // Only English allows the dialog: "auto" follows the system language, an
                    // explicit "en" shows it, and any other stored language hides it. Example:
                    // "auto" on a French system gives false.
                    switch (localeStr) {
                        case "auto"://选择的系统语言
                            isShowRating = Locale.getDefault().getLanguage().equals("en");
                            break;
                        case "en":
                            break;
                        default:
                            isShowRating = false;
                            break;
                    }
                    Logger.d("nmlogs", "isShowRating: " + isShowRating);
                    if (isShowRating) {

                        // The dialog is created once per fragment; its dismiss listener allows it
                        // to be shown again on a later resume.
                        if (ratingDialog == null) {
                            ratingDialog = new RatingDialog(getActivity(), R.style.dialog);
                            ratingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ratingShown = false;
                                }
                            });
                        }
                        if (!ratingDialog.isShowing()) {
                            ratingDialog.show();
                        }
                    }
                }
            }
        }

        /**
         * 检测更新
         */

        updateDialog = new UpdateDialog(getActivity());

        // The download dialog is rebuilt on every resume at full display width; cancelling its
        // download cancels the update through updateManager.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = updateDialog.getWindow().getAttributes();
        lp.width = display.getWidth(); //设置宽度
        updateDialog.getWindow().setAttributes(lp);
        updateDialog.setOnUpdateDownloadListener(new UpdateDialog.DownloadListener() {
            @Override
            public void cancleDoenload() {
                updateManager.cancelUpdate();
            }
        });
        // Gives UpdateManager the current updateDialog; the background thread below passes this
        // provider to the manager.
        dialogProvider = new UpdateManager.DialogProvider() {

            @Override
            public Dialog getDialog() {
                return updateDialog;
            }
        };
        //更新
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.powerwifi_pref",
                Context.MODE_PRIVATE);
        // The default locale and the preferences are captured on the calling thread and passed
        // into the thread.
        final Locale locale = Locale.getDefault();
        // Each resume starts a new thread that creates a new UpdateManager and assigns it to the
        // shared field. When the manager reports an update, code 6 is posted so the dialog is
        // built on the handler's thread. The thread calls getActivity() when it runs, which is
        // after this method has returned.
        new Thread(new Runnable() {

            @Override
            public void run() {
                updateManager = new UpdateManager(getActivity(), sharedPreferences, uiHandler, dialogProvider, locale);
                if (updateManager.isUpdatable()) {
                    uiHandler.sendEmptyMessage(6);
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Pending messages are dropped first, so no queued redraw or dialog runs against a
        // destroyed fragment.
        uiHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        if (viewQuery != null) {
            viewQuery.clear();
        }
        // Cancels a timer started after onPause, for example by a Wi-Fi connection event delivered
        // while paused.
        stopWifiSignalTimer();

    }

    @Override
    public void onPause() {
        // The timer is cancelled before the fragment pauses, and stopWifiSignalTimer records the
        // pause so that onResume can restart it.
        stopWifiSignalTimer();
        super.onPause();
        resumed = false;
        visible = false;
    }

    /**
     * Has no methods; setCallback only stores the instance.
     */
    public interface Callback {

    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    /**
     * Must run after rootView is inflated and before initData, which uses the icon and layout
     * fields found here. A sticky scan event that was already posted puts the device count into
     * both text views; otherwise they keep their layout text.
     */
    public void initView() {
        bigLayout = (SizeChangeLinearLayout) rootView.findViewById(R.id.big_layout);
        scrollLayout = (LinearLayout) rootView.findViewById(R.id.scroll_layout);
        smallDashboard = (SmallDashboadView) rootView.findViewById(R.id.small_dashboad);
        wifiBigIcon = (TextView) rootView.findViewById(R.id.wifi_big_icon);
        wifiSmallIcon = (TextView) rootView.findViewById(R.id.wifi_small_icon);
        networkBoostIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_boost_icon);
        processInfoIcon = (RedTipFontIconView) rootView.findViewById(R.id.process_info_icon);
        networkProtectIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_protect_icon);

        appContext = (ApplicationEx) getActivity().getApplication();

        timeLeftText = (TextView) rootView.findViewById(R.id.time_left_text);
        wifiCheckedText = (TextView) rootView.findViewById(R.id.text_wifi_checked_activity_main);
        wifiSpeedText = (TextView) rootView.findViewById(R.id.tv_wifi_speed);
        wifiSpeedUnitText = (TextView) rootView.findViewById(R.id.tv_wifi_speed_unit);
        optimizeText = (TextView) rootView.findViewById(R.id.optimize_text);
        optimizeLayout = (LinearLayout) rootView.findViewById(R.id.optimize_layout);
        wifiDevicesShare = rootView.findViewById(R.id.wifi_devices_share);
        wifiDeviceText = (TextView) rootView.findViewById(R.id.tv_wifi_device);

        wifiDeviceDetailText = (TextView) rootView.findViewById(R.id.tv_wifi_device2);
        EventScanWifiDeviceUpdate event = EventBus.getDefault().
                getStickyEvent(EventScanWifiDeviceUpdate.class);
        if (event != null) {
            wifiDeviceCount = event.devices.size();
            String number = FormatUtils.formatNumber(getActivity(), wifiDeviceCount);
            wifiDeviceText.setText(number);
            wifiDeviceDetailText.setText(number);
        }
        processInfoDescribe = (TextView) rootView.findViewById(R.id.process_info_describe);
        speedCheckContainer = rootView.findViewById(R.id.speed_check_layout);
    }

    /**
     * 是否处于精选状态
     */
    private void setSafeState(boolean targetState) {
        // Green marks the normal state and orange the warning state. Both paths color the big
        // icon, button text and speed texts the same way, swap the small badge glyph and save the
        // choice in optimizeActive.
        int color;
        if (targetState) {//处于精选状态
            optimizeActive = true;
            color = getResources().getColor(R.color.home_button_green);
            wifiBigIcon.setTextColor(color);
            wifiSmallIcon.setText(R.string.icon_hoke_round);
            optimizeText.setTextColor(color);
            wifiSpeedUnitText.setTextColor(color);
            wifiSpeedText.setTextColor(color);
        } else {
            optimizeActive = false;
            color = getResources().getColor(R.color.background_orang);
            wifiBigIcon.setTextColor(color);
            wifiSmallIcon.setText(R.string.icon_firewall_exclamation_mark);
            optimizeText.setTextColor(color);
            wifiSpeedUnitText.setTextColor(color);
            wifiSpeedText.setTextColor(color);
        }
    }

    /**
     * Takes the first network type from the active NetworkInfo instead of the stored preference.
     * At most one red tip is lit: the boost tip wins over the CPU tip, and when neither applies
     * both are cleared and the launcher badge count is reset.
     */
    public void initData() {
        networkType = WifiHelper.getType(((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        networkProtectIcon.setShowRedTip(false, false);
        if (BoostRedPointManager.getInstance(getActivity()).isShowModBoost()) {
            FlurryAgent.logEvent("主界面--首页--WiFiBoost显示红点");
            networkBoostIcon.setShowRedTip(true, true, 5, 5);
            processInfoIcon.setShowRedTip(false, false);
        } else if (BoostRedPointManager.getInstance(getActivity()).getCpuRedPoint()) {
            FlurryAgent.logEvent("主界面--首页--CpuUsage显示红点");
            networkBoostIcon.setShowRedTip(false, false);
            processInfoIcon.setShowRedTip(true, true, 5, 5);
        } else {
            networkBoostIcon.setShowRedTip(false, false);
            processInfoIcon.setShowRedTip(false, false);
            BadgeUtils.resetBadgeCount(getActivity());
        }
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // The "height" extra of the launching intent, minus 100 dp, becomes the scroll area's
        // minimum height. Example: 1800 px at density 3 gives 1500 px, and a missing extra gives a
        // negative minimum.
        contentHeight = getActivity().getIntent().getIntExtra("height", 0);
        scrollLayout.setMinimumHeight((int) (contentHeight - 100 * density));
        Logger.js("" + contentHeight);
        // Each size change of the big layout sets the minimum to its new height minus 56 dp.
        // Example: 1920 px at density 2 gives 1808 px.
        bigLayout.setOnsizeChangeListener(new SizeChangeLinearLayout.OnSizeChangeListener() {
            @Override
            public void onSizeChange(float w, float h) {
                scrollLayout.setMinimumHeight((int) (h - 56 * density));
            }
        });
    }

    /**
     * 开启一个定时器，定时读取wifi信号强度ui上显示
     */
    public void createWifiSignalTimer() {
        // The task runs on the Timer's own thread, first after 1 second and then every 5 seconds
        // at a fixed rate. Callers check wifiSignalTimer for null first, because another call
        // would replace the reference to a running timer.
        wifiSignalTimer = new Timer();
        wifiSignalTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // The body runs off the main thread: it reads the preference, writes networkType
                // and wifiSignalText, and leaves all display work to uiHandler.
                if (app != null) {
                    networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
                }
                if (networkType == WifiHelper.TYPE_WIFI) {
                    if (getActivity() == null) {
                        return;
                    }
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        if (LocaleUtils.getLocale(getActivity()).toString().toLowerCase().contains("ar")) {
                            // FormatUtils turns the RSSI and BSSID into a level percentage, and
                            // the percent string goes first for locales containing "ar", as in
                            // message 2.
                            wifiSignalText = getActivity().getString(R.string.percent) + FormatUtils.formatNumber(getActivity(), FormatUtils.levelPercentAndSingleImprove(getActivity(), info.getRssi(), info.getBSSID()));
                        } else {
                            wifiSignalText = FormatUtils.formatNumber(getActivity(), FormatUtils.levelPercentAndSingleImprove(getActivity(), info.getRssi(), info.getBSSID())) + getActivity().getString(R.string.percent);

                        }
                        uiHandler.sendEmptyMessage(1);
                    }
                } else {
                    // When the stored type is not Wi-Fi, the timer keeps running and posts code 3
                    // on every tick.
                    uiHandler.sendEmptyMessage(3);
                }

            }
        }, 1000, 5000);
    }

    private void stopWifiSignalTimer() {
        // Does nothing when no timer exists, and then timerPaused keeps its value.
        if (wifiSignalTimer != null) {
            wifiSignalTimer.cancel();
            wifiSignalTimer = null;
            timerPaused = true;
        }
    }

    /**
     * Bound to the optimize button. In airplane mode it reads the system airplane setting: if the
     * setting is on, it opens the system Settings screen and ignores any launch failure. If the
     * setting is off, the stored type is out of date, so it goes to the main screen with argument
     * 2 and posts EventAirplaneModeExit. Wi-Fi opens the check screen with (1, 0, true), and every
     * other type opens it with (1, 1).
     */
    public void onTestTotal(View v) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }

        if (networkType == WifiHelper.TYPE_AIRPLANE) {
            int ret = android.provider.Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
            if (ret != 0) {
                try {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                } catch (Exception ex) {
                }
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                ActivityNavigator.toMain(getActivity(), 2);
                EventBus.getDefault().post(new EventAirplaneModeExit());
            }
        } else if (networkType == WifiHelper.TYPE_WIFI) {
            ActivityNavigator.toCheckAll(getActivity(), 1, 0, true);
        } else {
            ActivityNavigator.toCheckAll(getActivity(), 1, 1);
        }
        FlurryAgent.logEvent("主界面--首页--击Check大按钮");

    }

    /**
     * Bound to the speed check area; the type is loaded again first, because the view may show an
     * older state than the preference.
     */
    public void onSpeedTestAction(View v) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        // Speed test opens only for Wi-Fi or any type with the 0x2000 bit.
        if (networkType == WifiHelper.TYPE_WIFI || (networkType & 0x2000) != 0) {
            FlurryAgent.logEvent("主界面--首页--网速测试点击");
            ActivityNavigator.toCheckAll(getActivity(), 1, 1);
        }
    }

    /**
     * Opens the check screen with argument 3, but only when the stored type is Wi-Fi.
     */
    public void onWifiSignal(View v) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        if (networkType == WifiHelper.TYPE_WIFI) {
            FlurryAgent.logEvent("首页信号加强点击");
            ActivityNavigator.toCheckAll(getActivity(), 3);
        }
    }

    /**
     * Opens the check screen with (1, 2), but only when the stored type is Wi-Fi.
     */
    public void onSecurityCheckAction(View v) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        if (networkType == WifiHelper.TYPE_WIFI) {
            FlurryAgent.logEvent("首页安全检测点击");
            ActivityNavigator.toCheckAll(getActivity(), 1, 2);
        }
    }

    public void onSpeedBoost(View v) {
        FlurryAgent.logEvent("主界面--首页--点击网速优化");
        /**
         * 跳转到wifiboost界面
         */
        ActivityNavigator.toSpeedBoost(getActivity(), false);
    }

    public void onPersonalHotspot(View v) {
        FlurryAgent.logEvent("首页点击个人热点");
        ActivityNavigator.toPortableHotspot(getActivity());
    }

    public void onAntiRubNetwork(View v) {
        FlurryAgent.logEvent("主界面--首页--点击蹭网检测");
        ActivityNavigator.toDevices(getActivity());
    }

    public void onDataUsageReport(View v) {
        FlurryAgent.logEvent("首页点击流量报表");
        ActivityNavigator.toDataUsageReport(getActivity());
    }

    /**
     * Clears the protect tip after navigating; initData already starts it cleared.
     */
    public void onNetworkSpeed(View v) {
        FlurryAgent.logEvent("主界面--首页--点击实时网速");
        ActivityNavigator.toNetworkSpeed(getActivity());
        networkProtectIcon.setShowRedTip(false, false);
    }

    /**
     * Clears the CPU tip before navigating; initData runs only when the view is first built, so
     * the tip does not return on resume.
     */
    public void onProcessInfo(View v) {
        FlurryAgent.logEvent("主界面--首页--点击实时进程");
        processInfoIcon.setShowRedTip(false, false);
        ActivityNavigator.toProcessInfoActvivty(getActivity());
    }

    public void onPcAdLayout(View v) {
        FlurryAgent.logEvent("首页点击PC导量");
        QuickChargeUtils.switchPreomoteApp(getActivity(), 1, true);
    }

    /**
     * For the Wi-Fi state, the container is only shown; the speed value is filled in by message 2.
     * For mobile, the last stored download speed is shown, and a missing value gives 0, which
     * hides the dashboard.
     */
    private void updateSpeedView() {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        if (networkType == WifiHelper.TYPE_WIFI) {
            speedCheckContainer.setVisibility(View.VISIBLE);
        } else if (networkType == WifiHelper.TYPE_AIRPLANE) {
            speedCheckContainer.setVisibility(View.GONE);
            showSpeed(0);
        } else if ((networkType & 0x2000) != 0) {
            // Mobile data shows the download speed stored in the "com.powerwifi_pref" file, the
            // same file the update check reads.
            long wwanSpeed = getActivity().getSharedPreferences("com.powerwifi_pref",
                    Context.MODE_PRIVATE).getLong("4gdata_download_speed", 0);
            showSpeed(wwanSpeed);
            speedCheckContainer.setVisibility(View.GONE);
        }
    }


    /**
     * 显示实时网速
     */
    private void showSpeed(long value) {
        // Zero means no measurement: the dashboard and unit are hidden and the speed text shows
        // the placeholder string.
        if (value == 0) {
            smallDashboard.setVisibility(View.GONE);
            wifiSpeedText.setText(getResources().getString(R.string.main_page_speed));
            wifiSpeedUnitText.setVisibility(View.GONE);
        } else {
            String formatValue = FormatUtils.formatSpeed(value);
            smallDashboard.setVisibility(View.VISIBLE);
            // the unit suffix is three characters below 1000, four otherwise
            if (value < 1000L) {
                // Example: if the formatted text for a value below 1000 has 9 characters, the
                // first 6 go to the number view and the last 3 to the unit view.
                wifiSpeedText.setText(formatValue.substring(0, formatValue.length() - 3));
                wifiSpeedUnitText.setText(formatValue.substring(formatValue.length() - 3));
            } else {
                wifiSpeedText.setText(formatValue.substring(0, formatValue.length() - 4));
                wifiSpeedUnitText.setText(formatValue.substring(formatValue.length() - 4));
            }
            wifiSpeedUnitText.setVisibility(View.VISIBLE);
        }
        // The dashboard gets the raw value even when hidden, so it holds 0 after an empty state.
        smallDashboard.setProgrsee(value);
    }

    /**
     * Stores the new type with commit before posting code 2, because message 2 and the timer read
     * the type from that preference; without the write they would redraw the old state.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        networkType = event.connectionType;
        if (app != null) {
            app.getGlobalSettingPreference().edit().putInt("nm_current_nettype", networkType).commit();
        }
        switch (event.connectionType) {
            case WifiHelper.TYPE_WIFI:
                Logger.e("EventConnectionTypeChanged", "TYPE_WIFI");
                // Wi-Fi starts the signal timer if none is running; other types leave a running
                // timer alone, and it then posts code 3 on each tick.
                if (wifiSignalTimer == null) {
                    createWifiSignalTimer();
                }
                break;
            case WifiHelper.TYPE_MOBILE_2G:
            case WifiHelper.TYPE_MOBILE_3G:
            case WifiHelper.TYPE_MOBILE_4G:
                // The name is stored only for the 2G, 3G and 4G types. Other types keep the last name,
                // which message 2 still uses the next time the 0x2000 bit is set.
                gprsNetworkName = event.operatorName;
                Logger.e("EventConnectionTypeChanged", "TYPE_GPRS");
                break;
            case WifiHelper.TYPE_NONE:
            case WifiHelper.TYPE_AIRPLANE:
                Logger.e("EventConnectionTypeChanged", "TYPE_NONE");
                break;
        }
        // Every type, including any type not listed above, triggers a full redraw.
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * The enabled flag decides in message 4 whether the device share view is hidden.
     */
    public void onEventMainThread(EventWifiStateChanged event) {
        wifiEnabling = event.isEnable();
        Logger.e("EventWifiStateChanged", "mWifiEnabling = " + wifiEnabling);
        uiHandler.sendEmptyMessage(4);
    }

    public void onEventMainThread(EventScanWifiDeviceUpdate event) {
        if (app != null) {
            networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
        }
        // The count is applied only while the stored type is Wi-Fi. A scan with zero devices leaves
        // the texts as they were.
        if (networkType == WifiHelper.TYPE_WIFI) {
            wifiDeviceCount = event.devices.size();
            if (wifiDeviceCount > 0) {
                String number = FormatUtils.formatNumber(getActivity(), wifiDeviceCount);
                // Needs initView to have run, since timeLeftText and wifiDeviceDetailText are used
                // without a check.
                if (wifiDeviceText != null) {
                    wifiDeviceText.setText(number);
                }
                timeLeftText.setText(R.string.device_sharing_bandwidth);
                if (wifiDeviceCount > 1) {
                    wifiDeviceDetailText.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color, number)));
                } else {
                    wifiDeviceDetailText.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color_one)));
                }
            }
        }
    }

    /**
     * Type 1001 is the only type handled, and it turns the boost tip on or off; on uses the same
     * 5, 5 arguments as initData.
     */
    public void onEventMainThread(EventRedPointChange event) {
        if ((event != null) && (event.type == 1001)) {
            if (event.show) {
                if (networkBoostIcon != null) {
                    networkBoostIcon.setShowRedTip(true, true, 5, 5);
                }
            } else {
                if (networkBoostIcon != null) {
                    networkBoostIcon.setShowRedTip(false, false);
                }
            }
        }
    }


    /**
     * Replaces the CPU line with the ratio from the event; the null checks cover events that
     * arrive before the view exists.
     */
    public void onEventMainThread(EventTotalCpuInfo e) {
        if (processInfoDescribe == null || e == null) {
            return;
        }
        processInfoDescribe.setText(android.text.Html.fromHtml(
                getString(R.string.process_info_detail, e.cpuRatio)));
    }

    /**
     * Delivered on a background thread, so it only posts code 2 and lets the handler redraw.
     */
    public void onEventAsync(EventHomeRefresh e) {
        uiHandler.sendEmptyMessage(2);
    }

    public void onEventAsync(EventWifiHotspotChanged e) {
        Logger.e("EventWifiHotspotChanged", "333");
    }

    public void onEvent(EventEmpty e) {
    }

    /**
     * Acts only when the mode turns on and the stored type is airplane mode. The host must be a
     * MainActivity, and its pager moves to item 1.
     */
    public void onEventMainThread(EventFlightmodeChanged event) {
        if (event.enabled) {
            Logger.e("EventFlightmodeChanged", "Flymode");
            if (app != null) {
                networkType = app.getGlobalSettingPreference().getInt("nm_current_nettype", 0);
            }
            if (networkType == WifiHelper.TYPE_AIRPLANE) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // The cast needs the host to be a MainActivity; when the pager is null, only
                    // the views below change.
                    ViewPager viewPager = ((MainActivity) getActivity()).getViewpager();
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1);
                    }
                }
                // Redraws as the airplane branch of message 2 does, except that the icons, the
                // detail text and the device count are left as they were.
                updateSpeedView();
                wifiDevicesShare.setVisibility(View.GONE);
                wifiCheckedText.setText(R.string.flighting_mode);
                optimizeText.setText(R.string.shutdown_flight);
                setSafeState(true);
            }
        }
    }

    /**
     * Delivered on a background thread; the signal level goes to the handler in arg1 of code 3.
     */
    public void onEventAsync(EventMobilSignalStrengthsChanged e) {
        Logger.e("EventMobilSignalStrengthsChanged", "Signal = " + e.signal);
        Message message = new Message();
        message.what = 3;
        message.arg1 = e.signal;
        uiHandler.sendMessage(message);
    }

    /**
     * Refreshes the ad only when the activity is alive and the host MainActivity's currentPage is
     * 0; the cast runs only after the null and finishing checks pass.
     */
    public void updateAD() {
        boolean resume = false;
        if ((getActivity() != null && !getActivity().isFinishing()) && ((MainActivity) getActivity()).currentPage == 0) {
            resume = true;
        }
        if (adManager != null && resume) {
            adManager.refreshAd();
        }
    }

}
