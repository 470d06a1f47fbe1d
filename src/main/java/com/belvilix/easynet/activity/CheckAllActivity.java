/*
 * Runs one of three network checks on one screen, chosen by the integer extra "checkTag": a
 * five-step Wi-Fi security check, a four-row Wi-Fi acceleration sequence, or a DNS-then-HTTP speed
 * test. Tag 0 chains all three in that order. Each flow installs its own Handler in the shared
 * handler field. Background work (StepThread, FakeProgressThread, the DNS checker and the
 * SpeedTester callbacks) reports back through messages whose what is the step and whose arg1 is
 * the result. The handler then updates the shared infoItems rows shown through infoAdapter, starts
 * the next step, or opens a result screen through ActivityNavigator and finishes. Connection-type
 * events from EventBus fill the operator or SSID label, and the last sticky one also decides
 * whether the security check may run.
 */
package com.belvilix.easynet.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.R;
import com.belvilix.easynet.adapter.InfoListAdapter;
import com.belvilix.easynet.beans.CheckItem;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.manager.WifiConfigManager;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.utils.DnsSpeedChecker;
import com.belvilix.easynet.utils.DnsSpeedChecker.DnsCheckListener;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.NetworkUtils;
import com.belvilix.easynet.utils.BoostStats;
import com.belvilix.easynet.utils.SpeedTester;
import com.belvilix.easynet.utils.SpeedTester.SpeedTestInfo;
import com.belvilix.easynet.utils.SpeedTester.SpeedTestListener;
import com.belvilix.easynet.utils.StatusBarUtils;
import com.belvilix.easynet.view.ActionBar;
import com.belvilix.easynet.view.CheckBackGroundView;
import com.belvilix.easynet.view.CheckIconBackView;
import com.belvilix.easynet.view.DashboardView;
import com.belvilix.easynet.view.FontIconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the SpeedTester listener, so the speed-test callbacks below arrive here and
 * forward their results to handler as messages.
 */
public class CheckAllActivity extends BaseActivity implements SpeedTestListener {

    /**
     * Source of the DNS domain list and of the HTTP test URLs and countries, both looked up by
     * index 0 or 1.
     */
    private ApplicationEx app;

    private TextView logView;
    private TextView shieldIconView;
    private TextView infoIconView;
    private TextView speedIconView;

    private TextView safeTextView;
    private TextView improveTextView;
    private TextView speedTextView;
    private LinearLayout iconLayout;
    private ActionBar actionBar;
    ListView infoListView;
    /**
     * Rows of the step list: the security flow adds five and the acceleration flow four. The
     * handler cases index them by position, so a step's message what must match its row index.
     */
    List<CheckItem> infoItems;
    InfoListAdapter infoAdapter;

    /**
     * Created by step 0 of StepThread and used by steps 1 to 4. Until it exists, StepThread
     * ignores every step other than 0.
     */
    private WifiHelper wifiChecker;
    private CheckIconBackView checkBackgroundLeft;
    private CheckIconBackView checkBackgroundMiddle;
    private CheckIconBackView checkBackgroundRight;
    private CheckBackGroundView checkBackgroundView;
    private DashboardView dashboardView;
    private TextView wifiWaveView;
    private ImageView shieldImageView;

    private View iconFillView;
    private View operatorsSsidLayout;
    private TextView operatorsSsidView;
    private FontIconView netIconView;
    /**
     * Thread returned by SpeedTester for the current HTTP test. It is interrupted when a new DNS
     * run starts and in onDestroy.
     */
    private Thread speedTestThread;
    private Thread backupThread;
    /**
     * Fallback host names for the DNS timing, used when the application's domain list has fewer
     * than three entries. Only the first three are ever passed.
     */
    private String[] defaultDomains = { "www.amazon.com",
            "www.yahoo.com", "www.wikipedia.org", "www.google.com",
            "www.facebook.com" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().putExtra("checkAll", false);
        app = (ApplicationEx) getApplication();
        setContentView(R.layout.activity_check_all);
        StatusBarUtils.translucentStatusBar(this);
        logView = (TextView) findViewById(R.id.logview);
        iconLayout = (LinearLayout) findViewById(R.id.icon_linearLayout);
        progressHelper = new com.androidquery.AQuery(this);
        dashboardView = (DashboardView) findViewById(R.id.dashboardView);
        // The dial's upper bound is 200 * 1024 * 1024 = 209,715,200, in the same units as the
        // speeds later passed to setProgrsee.
        dashboardView.setMaxSize(200 * 1024 * 1024);
        shieldIconView = (TextView) findViewById(R.id.shield_icon_view);
        infoIconView = (TextView) findViewById(R.id.infoiconview);
        speedIconView = (TextView) findViewById(R.id.speedIconView);
        safeTextView = (TextView) findViewById(R.id.safe_textview);
        improveTextView = (TextView) findViewById(R.id.improve_textview);
        speedTextView = (TextView) findViewById(R.id.speed_textview);
        checkBackgroundLeft = (CheckIconBackView) findViewById(R.id.check_background_left);
        checkBackgroundMiddle = (CheckIconBackView) findViewById(R.id.check_background_middle);
        checkBackgroundRight = (CheckIconBackView) findViewById(R.id.check_background_right);
        checkBackgroundLeft.setState(-1);
        checkBackgroundMiddle.setState(0);
        checkBackgroundRight.setState(1);
        iconFillView = findViewById(R.id.icon_fill_view);
        operatorsSsidLayout = findViewById(R.id.ll_operators_ssid);
        operatorsSsidView = (TextView) findViewById(R.id.tv_operators_ssid);
        netIconView = (FontIconView) findViewById(R.id.net_icon);

        shieldImageView = (ImageView) findViewById(R.id.shield_imageview);
        wifiWaveView = (TextView) findViewById(R.id.wifi_wave_view);
        checkBackgroundView = (CheckBackGroundView) findViewById(R.id.check_background_view);
        // One full turn around the view's centre every 3000 ms, repeating forever at constant
        // speed. It starts 200 ms after this posts it, and onDestroy clears it.
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        checkBackgroundView.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBackgroundView.startAnimation(rotateAnimation);
            }
        }, 200);

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The flow starts before EventBus registration. The security check reads the sticky
        // connection event itself when step 0 reports, so it does not depend on this order.
        processIntent(getIntent());

        // registerSticky also hands the last sticky EventConnectionTypeChanged to
        // onEventMainThread right away, so the label is filled without waiting for a change. The
        // isRegistered check prevents a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reruns processIntent, which replaces handler. setIntent is not called, so
        // the handlers keep reading "start", "checkTag" and "enter_tools_bar" from the first
        // intent through getIntent().
        processIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Stops the endless rotation and interrupts the HTTP test thread. StepThread and
        // FakeProgressThread are not stopped here, but every handler drops their messages once
        // isFinishing() is true.
        checkBackgroundView.clearAnimation();
        if (speedTestThread != null) {
            speedTestThread.interrupt();
        }
    }

    private void processIntent(Intent intent) {
        // Tag 0 shows the icon row and then falls through, with no break, into the tag 2 security
        // setup. Tag 1 runs the speed test and tag 3 runs acceleration. A missing extra (-1) or
        // any other tag does nothing.
        switch (intent.getIntExtra("checkTag", -1)) {
            case 0:
                iconLayout.setVisibility(View.VISIBLE);
                iconFillView.setVisibility(View.GONE);
            case 2:
                actionBar.setTitle(R.string.security_test);
                // Highlights this flow's label and icon in white. startSpeedTest and
                // startWifiAcceleration do the same for their own label and icon, so under tag 0
                // the highlights add up stage by stage.
                safeTextView.setTextColor(0xFFFFFFFF);
                shieldIconView.setTextColor(0xFFFFFFFF);
                wifiWaveView.setVisibility(View.GONE);
                dashboardView.setAlpha(0);
                shieldImageView.setVisibility(View.VISIBLE);
                operatorsSsidLayout.setAlpha(0);
                // The list view and adapter are built here. startWifiAcceleration reuses them when
                // infoListView is already set, which is how tag 0 keeps one list across the flows.
                infoListView = (ListView) findViewById(R.id.lstInfo);
                infoItems = new ArrayList<>();
                infoAdapter = new InfoListAdapter(CheckAllActivity.this,
                        infoItems);
                infoListView.setEnabled(false);
                infoListView.setVisibility(View.VISIBLE);
                infoListView.setAdapter(infoAdapter);

                // Five rows in step order 0 to 4 (Wi-Fi info, encryption, DNS, ARP, SSL).
                // StepThread step numbers and this handler's what values use the same indices.
                CheckItem item = new CheckItem();
                item.setName(getString(R.string.get_wifi_info));
                infoItems.add(item);

                item = new CheckItem();
                item.setName(getString(R.string.check_encryption));
                infoItems.add(item);

                item = new CheckItem();
                item.setName(getString(R.string.check_dns));
                infoItems.add(item);

                item = new CheckItem();
                item.setName(getString(R.string.check_arp));
                infoItems.add(item);

                item = new CheckItem();
                item.setName(getString(R.string.check_ssl));
                infoItems.add(item);
                infoAdapter.notifyDataSetChanged();
                // Security handler: for steps 1 to 4, what is the step and arg1 its result. A
                // stopping result passes the step number to updateSafe, opens the security result
                // screen with that step as the code, and finishes. Codes 6 and 7 end the run
                // before any check.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Messages from threads still running after finish() are dropped here.
                        if (isFinishing()) {
                            return;
                        }
                        // Any exception while handling a message is caught and ignored, which
                        // leaves the rows as they were.
                        try {
                            switch (msg.what) {
                                case 0:
                                    // Before step 1 starts, the last connection event decides
                                    // whether the check may run. Airplane mode ends the run with
                                    // result 7, and a mobile connection ends it with result 6.
                                    EventConnectionTypeChanged connectionStickEvent = EventBus
                                            .getDefault().getStickyEvent(
                                                    EventConnectionTypeChanged.class);
                                    if (connectionStickEvent != null) {
                                        if (connectionStickEvent.connectionType == WifiHelper.TYPE_AIRPLANE) {
                                            handler.sendEmptyMessage(7);
                                            return;
                                        } else if (connectionStickEvent
                                                .isMobile()) {
                                            handler.sendEmptyMessage(6);
                                            return;
                                        }
                                    }

                                    // Step 0 always reports 1, so its row is marked done and the
                                    // encryption row becomes the running one before step 1 starts.
                                    infoItems.get(0).setIsFinish(1);
                                    infoItems.get(0).setIsTesting(false);

                                    infoItems.get(1).setIsFinish(9);
                                    infoItems.get(1).setIsTesting(true);
                                    infoAdapter.notifyDataSetChanged();

                                    startStep(1);
                                    break;
                                case 1:
                                    // Encryption result from StepThread is 0 for types -1 and 0, 1
                                    // for type 1, and 2 for types 2 and 3. Any positive result
                                    // marks the row finished with 1.
                                    infoItems.get(1).setIsFinish(
                                            msg.arg1 > 0 ? 1 : 0);
                                    infoItems.get(1).setIsTesting(false);
                                    infoAdapter.notifyDataSetChanged();
                                    infoListView.smoothScrollBy(80, 700);
                                    // Only result 1 stops here: encryption type 1 gives arg1 1 and
                                    // opens the result screen with code 1. Results 0 and 2 both go
                                    // on to the DNS step.
                                    if (msg.arg1 == 1) {
                                        WifiConfigManager
                                                .getInstance(getApplicationContext()).updateSafe(
                                                msg.what);
                                        ActivityNavigator
                                                .toSaveResultCheckSecurity(
                                                        CheckAllActivity.this,
                                                        false,
                                                        1,
                                                        getIntent()
                                                                .getBooleanExtra(
                                                                        "enter_tools_bar",
                                                                        false), 1);
                                        finish();
                                    } else {
                                        infoItems.get(2).setIsFinish(9);
                                        infoItems.get(2).setIsTesting(true);
                                        infoAdapter.notifyDataSetChanged();
                                        startStep(2);
                                    }
                                    break;
                                case 2:
                                    // The DNS result is 1 when checkDns() is true. A result of 1
                                    // continues to the ARP step, and 0 stops with code 2.
                                    infoItems.get(2).setIsFinish(msg.arg1);
                                    infoItems.get(2).setIsTesting(false);
                                    infoAdapter.notifyDataSetChanged();
                                    infoListView.smoothScrollBy(80, 700);
                                    if (msg.arg1 != 0) {
                                        infoItems.get(3).setIsFinish(9);
                                        infoItems.get(3).setIsTesting(true);
                                        infoAdapter.notifyDataSetChanged();
                                        startStep(3);
                                    } else {
                                        WifiConfigManager
                                                .getInstance(getApplicationContext()).updateSafe(
                                                msg.what);
                                        ActivityNavigator
                                                .toSaveResultCheckSecurity(
                                                        CheckAllActivity.this,
                                                        false,
                                                        2,
                                                        getIntent()
                                                                .getBooleanExtra(
                                                                        "enter_tools_bar",
                                                                        false),
                                                        null);
                                        finish();
                                    }
                                    break;
                                case 3:
                                    // The ARP result is inverted in StepThread: checkArp() true
                                    // gives 0 and stops with code 3, while false gives 1 and
                                    // continues to SSL.
                                    infoItems.get(3).setIsFinish(msg.arg1);
                                    infoItems.get(3).setIsTesting(false);
                                    infoAdapter.notifyDataSetChanged();
                                    infoListView.smoothScrollBy(80, 700);
                                    if (msg.arg1 != 0) {
                                        infoItems.get(4).setIsFinish(9);
                                        infoItems.get(4).setIsTesting(true);
                                        infoAdapter.notifyDataSetChanged();
                                        startStep(4);
                                    } else {
                                        WifiConfigManager
                                                .getInstance(getApplicationContext()).updateSafe(
                                                msg.what);
                                        ActivityNavigator
                                                .toSaveResultCheckSecurity(
                                                        CheckAllActivity.this,
                                                        false,
                                                        3,
                                                        getIntent()
                                                                .getBooleanExtra(
                                                                        "enter_tools_bar",
                                                                        false),
                                                        null);
                                        finish();
                                    }
                                    break;
                                case 4:
                                    // The SSL step works like ARP: checkHttpsHook() true gives 0
                                    // and stops with code 4, while false gives 1.
                                    infoItems.get(4).setIsFinish(msg.arg1);
                                    infoItems.get(4).setIsTesting(false);
                                    infoAdapter.notifyDataSetChanged();
                                    infoListView.smoothScrollBy(80, 700);
                                    // All checks passed. Step 5 sends no message; it either chains
                                    // into acceleration under tag 0 or opens the passing security
                                    // result. Here updateSafe receives 5 rather than the step
                                    // number.
                                    if (msg.arg1 == 1) {
                                        startStep(5);
                                        WifiConfigManager
                                                .getInstance(getApplicationContext()).updateSafe(
                                                5);
                                    } else {
                                        WifiConfigManager
                                                .getInstance(getApplicationContext()).updateSafe(
                                                msg.what);
                                        ActivityNavigator
                                                .toSaveResultCheckSecurity(
                                                        CheckAllActivity.this,
                                                        false,
                                                        4,
                                                        getIntent()
                                                                .getBooleanExtra(
                                                                        "enter_tools_bar",
                                                                        false),
                                                        null);
                                        finish();
                                    }
                                    break;
                                // Codes 6 and 7 come only from case 0 of this handler (mobile
                                // connection, airplane mode). They open the result screen with
                                // that code and do not call updateSafe.
                                case 6:
                                    ActivityNavigator
                                            .toSaveResultCheckSecurity(
                                                    CheckAllActivity.this,
                                                    false,
                                                    6,
                                                    getIntent()
                                                            .getBooleanExtra(
                                                                    "enter_tools_bar",
                                                                    false), null);
                                    finish();
                                    break;
                                case 7:
                                    ActivityNavigator
                                            .toSaveResultCheckSecurity(
                                                    CheckAllActivity.this,
                                                    false,
                                                    7,
                                                    getIntent()
                                                            .getBooleanExtra(
                                                                    "enter_tools_bar",
                                                                    false), null);
                                    finish();
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                // Without a nonzero "start" extra the list is shown but no step runs. With it, row
                // 0 becomes the running row and step 0 begins.
                if (getIntent().getIntExtra("start", 0) != 0) {
                    infoItems.get(0).setIsFinish(9);
                    infoItems.get(0).setIsTesting(true);
                    infoAdapter.notifyDataSetChanged();
                    startStep(0);
                    return;
                }
                return;
            case 1:
                startSpeedTest();
                return;
            case 3:
                startWifiAcceleration();
                return;
            default:
                return;
        }
    }

    /**
     * Each step runs on its own new StepThread. The handler starts the next step only after the
     * previous thread's message arrives, so steps never overlap.
     */
    private void startStep(int step) {
        StepThread stepThread = new StepThread();
        stepThread.setnStep(step);
        stepThread.start();
    }

    /**
     * Counts connection failures during the HTTP test. The first failure retries with the second
     * test URL, and any later failure ends with the error screen.
     */
    private int speedRetryCount = 0;
    private com.androidquery.AQuery progressHelper = null;

    /**
     * When "start" is nonzero, this times DNS lookups over three domains. Success posts message 1
     * after 1000 ms, which starts the HTTP test, and the SpeedTester listener methods report back
     * as messages 0 (failure) and 2 (done).
     */
    private void startSpeedTest() {
        actionBar.setTitle(R.string.speed_test);
        speedTextView.setTextColor(0xFFFFFFFF);
        speedIconView.setTextColor(0xFFFFFFFF);
        iconFillView.setVisibility(View.GONE);
        logView.setVisibility(View.VISIBLE);
        // Hides the step list when this is reached from acceleration under tag 0.
        if (infoListView != null) {
            infoListView.setVisibility(View.GONE);
        }
        // Speed-test handler: 0 is a connection failure, 1 starts the first HTTP test, and 2
        // carries the finished test's SpeedTestInfo to the result screen.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            showLogResource(R.string.http_test_retry);
                            // On the first failure the count is 0, so the test retries with URL
                            // and country index 1 and the count becomes 1. A second failure opens
                            // the error screen with dnsSpeed and that failure's SpeedTestInfo.
                            if (speedRetryCount <= 0) {
                                try {

                                    EventConnectionTypeChanged connectionTypeChanged = EventBus
                                            .getDefault().getStickyEvent(
                                                    EventConnectionTypeChanged.class);

                                    // The third argument to httpGetSpeedTest is 3000 on a mobile
                                    // connection and 6000 otherwise, including when no sticky
                                    // event exists.
                                    if (connectionTypeChanged != null
                                            && connectionTypeChanged
                                            .isMobile()) {
                                        String url = app
                                                .getTestHttpUrl(1);
                                        speedTestThread = SpeedTester
                                                .httpGetSpeedTest(url,
                                                        CheckAllActivity.this,
                                                        3000, app.getCountry(1));
                                    } else {
                                        String url = app
                                                .getTestHttpUrl(1);
                                        speedTestThread = SpeedTester
                                                .httpGetSpeedTest(url,
                                                        CheckAllActivity.this,
                                                        6000, app.getCountry(1));
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                ActivityNavigator
                                        .toSaveResultCheckSpeedError(
                                                CheckAllActivity.this, dnsSpeed,
                                                getIntent()
                                                        .getBooleanExtra(
                                                                "enter_tools_bar",
                                                                false),
                                                (SpeedTestInfo) msg.obj);
                                finish();
                            }
                            speedRetryCount++;
                            break;
                        case 1:
                            // Message 1 arrives 1000 ms after DNS success and starts the first
                            // HTTP test with URL and country index 0.
                            showLogResource(R.string.http_test_begin);
                            try {
                                EventConnectionTypeChanged connectionTypeChanged = EventBus
                                        .getDefault().getStickyEvent(
                                                EventConnectionTypeChanged.class);

                                if (connectionTypeChanged != null
                                        && connectionTypeChanged.isMobile()) {
                                    String url = app
                                            .getTestHttpUrl(0);
                                    speedTestThread = SpeedTester
                                            .httpGetSpeedTest(url,
                                                    CheckAllActivity.this,
                                                    3000, app.getCountry(0));
                                } else {
                                    String url = app
                                            .getTestHttpUrl(0);
                                    speedTestThread = SpeedTester
                                            .httpGetSpeedTest(url,
                                                    CheckAllActivity.this,
                                                    6000, app.getCountry(0));
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 2:
                            // Result code 2 belongs to the plain speed test. Under tag 0 this is
                            // the end of the whole chain, so boost statistics are updated and the
                            // code becomes 5.
                            int resultTag = 2;
                            if (getIntent().getIntExtra("checkTag", -1) == 0) {
                                updateBoostStats();
                                resultTag = 5;
                            }
                            ActivityNavigator.toSaveResultCheckAllNormal(
                                    CheckAllActivity.this, resultTag, dnsSpeed,
                                    httpSpeed,
                                    getIntent().getBooleanExtra(
                                            "enter_tools_bar", false),
                                    (SpeedTestInfo) msg.obj);
                            finish();
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // Shows the dial and the operator label and hides the shield and Wi-Fi wave visuals of the
        // other flows.
        wifiWaveView.setVisibility(View.GONE);
        dashboardView.setAlpha(1);
        shieldImageView.setVisibility(View.GONE);
        operatorsSsidLayout.setAlpha(1);
        // Any earlier HTTP test thread is interrupted before a fresh DNS run, so two tests never
        // report to the same handler.
        if (getIntent().getIntExtra("start", 0) != 0) {
            if (speedTestThread != null) {
                speedTestThread.interrupt();
            }
            if (backupThread != null) {
                backupThread.interrupt();
            }
            showLogResource(R.string.dns_test_begin);
            Logger.d("speedtest", "dnsLookUp");
            logView.setText("");
            DnsSpeedChecker dnsSpeedChecker = new DnsSpeedChecker(
                    new DnsCheckListener() {

                        @Override
                        public void onSpeedDnsCheckSuccess(long speed, long count) {
                            // A count of 0 stores dnsSpeed 0, which the log shows as 1000.
                            // Otherwise speeds under 10 are raised to 10: for example, 4 becomes
                            // 10 and 35 stays 35.
                            if (count == 0) {
                                // 0ms 时，按1000计算
                                dnsSpeed = 0;
                            } else {
                                dnsSpeed = speed < 10 ? 10 : speed;

                            }

                            showLog(getString(R.string.namespace_resolve_speed,
                                    FormatUtils.formatNumber(
                                            CheckAllActivity.this,
                                            dnsSpeed == 0 ? 1000.0f : dnsSpeed)));
                            // Waits 1000 ms so the DNS result stays visible before message 1
                            // starts the HTTP test.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(1);
                                }
                            }, 1000);
                        }

                    });

            List<String> list = app
                    .getListDomain();
            // Uses the first three domains from the application's list when it holds at least
            // three, otherwise the first three defaults.
            if (list != null && list.size() >= 3) {
                dnsSpeedChecker.startCheck(list.get(0), list.get(1),
                        list.get(2));
            } else {
                dnsSpeedChecker.startCheck(defaultDomains[0],
                        defaultDomains[1],
                        defaultDomains[2]);

            }

        }

    }

    /**
     * Posts the text to the UI thread, so the SpeedTester callbacks and the DNS listener may call
     * this from any thread.
     */
    private void showLog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.setText(text);
            }
        });
    }

    /**
     * Sets the text directly, so this must run on the main thread, as it does from the handlers
     * and from startSpeedTest.
     */
    private void showLogResource(int textId) {
        final String text = getResources().getString(textId);
        logView.setText(text);
    }

    /**
     * Replaced by each flow's setup. StepThread, FakeProgressThread and the speed callbacks read
     * this field at send time, so their messages go to whichever flow set it last.
     */
    Handler handler;
    /**
     * 0 means the DNS check counted no lookups; otherwise the value is at least 10. It is passed
     * to both the normal and the error speed result screens.
     */
    long dnsSpeed = 0;
    private long httpSpeed = 0;

    @Override
    public void currentSpeed(long speed) {
        String speedStringSource = getResources().getString(
                R.string.http_test_result);
        String speedString = String.format(speedStringSource,
                FormatUtils.formatSpeed(speed));
        showLog(speedString);
        dashboardView.setProgrsee(speed);
    }

    @Override
    public void pointerAnimation(long speed) {
        dashboardView.setProgrsee(speed);
    }

    @Override
    public void testResult(long totalInterval, long totalSize,
                           SpeedTestInfo info) {
        String sourceString = getResources()
                .getString(R.string.http_test_result);
        // An interval of 0 is treated as 1 to avoid dividing by zero. Integer division then gives
        // the average: for example, 5,000,000 over 2,000 is 2,500.
        if (totalInterval == 0) {
            totalInterval = 1;
        }
        httpSpeed = totalSize / totalInterval;
        String speed = String.format(sourceString,
                FormatUtils.formatSpeed(httpSpeed));
        showLog(speed);
        // Blocks the calling thread for 1000 ms so the final speed stays in the log before message
        // 2 opens the result screen.
        SystemClock.sleep(1000);
        Message message = Message.obtain();
        message.what = 2;
        message.obj = info;
        handler.sendMessage(message);
    }

    @Override
    public void handleConnectException(SpeedTestInfo speedTestInfo) {
        // Forwards the failure's SpeedTestInfo as message 0, where the handler decides between
        // retry and error screen.
        Message message = Message.obtain();
        message.what = 0;
        message.obj = speedTestInfo;
        handler.sendMessage(message);
    }

    @Override
    public void onBackPressed() {
        // When isEnterToolsbar() is true, the main screen is opened with -1 before this activity
        // finishes.
        if (isEnterToolsbar()) {
            ActivityNavigator.toMain(this, -1);
        }
        finish();
        super.onBackPressed();
    }

    private void startWifiAcceleration() {
        // Rebuilds the list with four acceleration rows and starts FakeProgressThread. Its
        // messages 0 to 3 mark each row done after a random wait, and message 5 either starts the
        // speed test (tag 0) or opens the acceleration result.
        actionBar.setTitle(R.string.wifi_acceleration);
        improveTextView.setTextColor(0xFFFFFFFF);
        infoIconView.setTextColor(0xFFFFFFFF);
        // Acceleration handler: unlike the security handler, messages 0 to 3 only update rows and
        // never start work. The thread's own timing drives the sequence.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            // Row 0 is marked done and row 1 becomes the running row.
                            infoItems.get(0).setIsFinish(1);
                            infoItems.get(0).setIsTesting(false);

                            infoItems.get(1).setIsFinish(9);
                            infoItems.get(1).setIsTesting(true);
                            infoAdapter.notifyDataSetChanged();

                            break;
                        case 1:
                            infoItems.get(1).setIsFinish(msg.arg1 > 0 ? 1 : 0);
                            infoItems.get(1).setIsTesting(false);
                            infoAdapter.notifyDataSetChanged();
                            infoListView.smoothScrollBy(80, 700);
                            // FakeProgressThread always sends arg1 1, so each message marks its
                            // row finished and the next row running.
                            if (msg.arg1 != 0) {
                                infoItems.get(2).setIsFinish(9);
                                infoItems.get(2).setIsTesting(true);
                                infoAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 2:
                            infoItems.get(2).setIsFinish(msg.arg1);
                            infoItems.get(2).setIsTesting(false);
                            infoAdapter.notifyDataSetChanged();
                            infoListView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                infoItems.get(3).setIsFinish(9);
                                infoItems.get(3).setIsTesting(true);
                                infoAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 3:
                            infoItems.get(3).setIsFinish(msg.arg1);
                            infoItems.get(3).setIsTesting(false);
                            infoAdapter.notifyDataSetChanged();
                            infoListView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                infoItems.get(4).setIsFinish(9);
                                infoItems.get(4).setIsTesting(true);
                                infoAdapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        case 4:
                            infoItems.get(4).setIsFinish(msg.arg1);
                            infoItems.get(4).setIsTesting(false);
                            infoAdapter.notifyDataSetChanged();
                            break;
                        case 5:
                            // Under tag 0 the chain continues with the speed test on this same
                            // screen. Otherwise boost statistics are updated and the acceleration
                            // result opens with code 5.
                            if (getIntent().getIntExtra("checkTag", -1) == 0) {
                                startSpeedTest();
                            } else {
                                updateBoostStats();
                                ActivityNavigator.toSaveResultCheckWifi(
                                        CheckAllActivity.this,
                                        5,
                                        getIntent().getBooleanExtra(
                                                "enter_tools_bar", false));
                                finish();
                                finish();
                            }
                            break;
                        case 6:
                            // Code 6 means a mobile network and code 7 no active network.
                            // FakeProgressThread sends both before any row is processed.
                            finish();
                            ActivityNavigator.toSaveResultCheckWifi(
                                    CheckAllActivity.this,
                                    6,
                                    getIntent().getBooleanExtra(
                                            "enter_tools_bar", false));
                            finish();
                            break;
                        case 7:
                            finish();
                            ActivityNavigator.toSaveResultCheckWifi(
                                    CheckAllActivity.this,
                                    7,
                                    getIntent().getBooleanExtra(
                                            "enter_tools_bar", false));
                            finish();
                            break;
                    }
                } catch (Exception e) {

                }
            }
        };

        // infoListView is null when acceleration is the first flow (tag 3). Under tag 0 the list
        // already exists from the security check, so its rows are cleared and reused.
        if (infoListView == null) {
            infoListView = (ListView) findViewById(R.id.lstInfo);
            infoItems = new ArrayList<>();
            infoAdapter = new InfoListAdapter(this, infoItems);
            infoListView.setEnabled(false);
            infoListView.setVisibility(View.VISIBLE);
            infoListView.setAdapter(infoAdapter);
        } else {
            infoItems.clear();
            infoAdapter.notifyDataSetChanged();
        }
        CheckItem item;
        item = new CheckItem();
        // Only the first row starts as testing. Rows 1 to 3 become running as the previous one
        // finishes.
        item.setIsTesting(true);
        item.setName(getString(R.string.wireless_module_calibration));
        infoItems.add(item);

        item = new CheckItem();
        item.setName(getString(R.string.optimized_wireless_module));
        infoItems.add(item);

        item = new CheckItem();
        item.setName(getString(R.string.optimal_allocation));
        infoItems.add(item);

        item = new CheckItem();
        item.setName(getString(R.string.optimize_network_connection));
        infoItems.add(item);
        infoAdapter.notifyDataSetChanged();
        // Scrolls back to the top, because the security flow scrolled the list down by 80 pixels
        // after each step.
        infoListView.setSelection(0);

        FakeProgressThread thread = new FakeProgressThread();
        thread.start();
        wifiWaveView.setVisibility(View.VISIBLE);
        dashboardView.setAlpha(0);
        shieldImageView.setVisibility(View.GONE);
        operatorsSsidLayout.setAlpha(0);

    }

    /**
     * Checks the active network once, then paces the acceleration rows with random delays. It does
     * no other work on the network.
     */
    class FakeProgressThread extends Thread {
        @Override
        public void run() {
            try {
                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = conn.getActiveNetworkInfo();
                // No active network yields 7 and a mobile network yields 6. Any other type runs
                // the four timed steps.
                if (network == null) {
                    handler.sendEmptyMessage(7); // 无网络
                } else {
                    if (network.getType() == ConnectivityManager.TYPE_MOBILE) { // 移动网络
                        handler.sendEmptyMessage(6);
                    } else {
                        for (int i = 0; i < 4; i++) {
                            // Each wait is 1000 + 1500 * random with random in [0, 1), so 1000 to
                            // 2499 ms after truncation. For example, 0.4 gives 1600 ms.
                            int s = (int) (1000 + 1500 * Math.random());
                            sleep(s);
                            Message msg = Message.obtain();
                            msg.what = i;
                            msg.arg1 = 1;
                            handler.sendMessage(msg); // 向Handler发送消息,更新UI
                        }
                        // After the fourth row, a 300 ms pause precedes message 5.
                        sleep(300);
                        handler.sendEmptyMessage(5);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during a sleep ends the thread without sending 5, so the sequence
                // stops at its current row.
                e.printStackTrace();
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each EventConnectionTypeChanged. Events without
     * an operator name are ignored entirely, Wi-Fi ones included.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        String callOperatorName = event.operatorName;
        if (callOperatorName == null) {
            return;
        }
        switch (event.connectionType) {
            // Mobile types show the signal icon and the operator name with the generation appended
            // after a space.
            case WifiHelper.TYPE_MOBILE_2G: // 2G
                if (callOperatorName != null) {
                    netIconView.setText(R.string.icon_sign);
                    operatorsSsidView.setText(callOperatorName + " 2G");
                }
                break;
            case WifiHelper.TYPE_MOBILE_3G: // 3G
                if (callOperatorName != null) {
                    netIconView.setText(R.string.icon_sign);
                    operatorsSsidView.setText(callOperatorName + " 3G");
                }
                break;
            case WifiHelper.TYPE_MOBILE_4G:  //4G
                if (callOperatorName != null) {
                    netIconView.setText(R.string.icon_sign);
                    operatorsSsidView.setText(callOperatorName + " 4G");
                }
                break;
            case WifiHelper.TYPE_WIFI: // Wifi
                // Wi-Fi shows the current SSID. When it is null the label is cleared, but the icon
                // keeps its previous text.
                String wifiSsid = NetworkUtils.getWifiSsid(getApplicationContext());
                if (wifiSsid != null) {
                    netIconView.setText(R.string.icon_wifi_conn);
                    operatorsSsidView.setText(wifiSsid);
                } else {
                    operatorsSsidView.setText("");
                }
                break;
        }
    }

    /**
     * Runs one security step off the main thread and reports it as a message with what = step and
     * arg1 = result. A negative result sends nothing.
     */
    class StepThread extends Thread {
        private int step = 0;

        public void setnStep(int nStep) {
            step = nStep;
        }

        @Override
        public void run() {
            super.run();
            int resultCode;
            // Steps above 0 need wifiChecker, which only step 0 creates. If it is still null, the
            // thread ends without a message.
            if (wifiChecker != null || step == 0) {
                switch (step) {
                    case 0:
                        wifiChecker = new WifiHelper(CheckAllActivity.this);
                        resultCode = 1;
                        // Each check is followed by a short sleep (500 ms, or 100 ms for SSL)
                        // before its message is sent.
                        SystemClock.sleep(500);
                        break;
                    case 1:
                        // Any encryption type other than -1 to 3 gives -1, which sends no message
                        // and leaves the encryption row running.
                        switch (wifiChecker.getEncryptionType()) {
                            case -1:
                            case 0:
                                resultCode = 0;
                                break;
                            case 1:
                                resultCode = 1;
                                break;
                            case 2:
                            case 3:
                                resultCode = 2;
                                break;
                            default:
                                resultCode = -1;
                                break;
                        }
                        SystemClock.sleep(500);
                        break;
                    case 2:
                        resultCode = wifiChecker.checkDns() ? 1 : 0;
                        SystemClock.sleep(500);
                        break;
                    case 3:
                        resultCode = wifiChecker.checkArp() ? 0 : 1;
                        SystemClock.sleep(500);
                        break;
                    case 4:
                        resultCode = wifiChecker.checkHttpsHook() ? 0 : 1;
                        SystemClock.sleep(100);
                        break;
                    case 5:
                        // Step 5 reports nothing and waits 300 ms. Under tag 0 it posts
                        // startWifiAcceleration to the handler's thread; otherwise it records
                        // boost statistics and opens the passing security result with code 4 from
                        // this thread.
                        resultCode = -1;
                        SystemClock.sleep(300);
                        if (getIntent().getIntExtra("checkTag", -1) == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startWifiAcceleration();
                                }
                            });
                        } else {
                            updateBoostStats();
                            ActivityNavigator.toSaveResultCheckSecurity(CheckAllActivity.this, true, 4, getIntent()
                                    .getBooleanExtra("enter_tools_bar", false), null);
                            finish();
                        }
                        break;
                    default:
                        resultCode = -1;
                        break;
                }

                // Only results of 0 and above are sent, so step 5, unknown encryption types and
                // unknown steps produce no message.
                if (resultCode >= 0) {
                    Message msg = Message.obtain();
                    msg.what = step;
                    msg.arg1 = resultCode;
                    handler.sendMessage(msg); // 向Handler发送消息,更新UI
                }
            }
        }
    }

    /**
     * 加速统计信息
     */
    private void updateBoostStats() {
        // Increments the total and today's boost counters and stores the current time in
        // milliseconds as the last boost time. Each run calls this at most once: when security
        // (tag 2) or acceleration (tag 3) completes on its own, or when the speed test ends under
        // tag 0.
        int cleanTimes = BoostStats.getCleanTimes(getApplicationContext());
        BoostStats.setCleanTimes(getApplicationContext(), cleanTimes + 1);
        int todayBoostTimes = BoostStats.getTodayBoostTimes(getApplicationContext());
        BoostStats.setTodayBoostTimes(getApplicationContext(), todayBoostTimes + 1);
        BoostStats.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());
    }
}
