/*
 * Shows a paged list of protection records for one Wi-Fi network, identified by its SSID, from
 * DeviceDatabase. It also stores newly found devices, clears the unread marker and shows a prompt
 * to enable protection while protection is off. onCreate resolves the SSID, loads the first page
 * of 10 and keeps the last record's day as the cursor; onLoadMore continues from that cursor until
 * an empty page sets noMoreRecords. A list ad is set up in onCreate and refreshed on each resume.
 * onStart and onStop add up visible time, which onDestroy reports to Flurry.
 */
package com.belvilix.easynet.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.adapter.ProtectRecordAdapter;
import com.belvilix.easynet.beans.ProtectRecord;
import com.belvilix.easynet.database.DeviceDatabase;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.utils.AdConfigHelper;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.utils.StatusBarUtils;
import com.belvilix.easynet.view.ActionBar;
import com.belvilix.easynet.view.SpyProtectListView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpyProtectActivity extends BaseActivity implements SpyProtectListView.LoadListener {
    private SpyProtectListView recordList;
    private TextView ssidText;
    private ProtectRecordAdapter recordAdapter;
    private String ssid;
    private Handler handler;
    private AdManager adManager;

    /**
     * Day of the last loaded record, used as the cursor for the next page. It stays null if the
     * first page is empty.
     */
    private String lastRecordDay = null;
    /**
     * Set once a page comes back empty, which stops further queries.
     */
    boolean noMoreRecords = false;
    /**
     * Stops onLoadMore from running again while set. It is cleared 300 ms after each accepted
     * call.
     */
    private boolean loadingMore = false;

    View protectOpenLayout;
    /**
     * startTime is set in onStart. totalStayTime adds each visible period at onStop.
     */
    long startTime = 0;
    long totalStayTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spy_protect_record);
        StatusBarUtils.translucentStatusBar(SpyProtectActivity.this);
        ssid = getIntent().getStringExtra("ssid");
        // Without an SSID extra, the connected network's SSID is used. If that is empty too, the
        // activity finishes and the rest of onCreate is skipped.
        if (TextUtils.isEmpty(ssid)) {
            ssid = DevicesNeoActivity.getDevicesSSID(((WifiManager) getSystemService("wifi")).getConnectionInfo());
            if (TextUtils.isEmpty(ssid)) {
                finish();
                return;
            }
        }
        Logger.d("DeviceProtect", "onCreate ssid : " + ssid);
        handler = new Handler();
        protectOpenLayout = findViewById(R.id.ll_protect_open);
        ssidText = (TextView) findViewById(R.id.tv_ssid);
        recordList = (SpyProtectListView) findViewById(R.id.lv_record);
        recordAdapter = new ProtectRecordAdapter(this);
        recordList.setAdapter(recordAdapter);
        recordList.setLoadListener(this);
        View emptyView = findViewById(R.id.ll_empty_view);
        recordList.setEmptyView(emptyView);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View openProtectBtn = findViewById(R.id.btn_action);
        openProtectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turns protection on and hides the prompt without reloading the list.
                QuickChargeUtils.setDeviceProtectStatus(SpyProtectActivity.this, true);
                protectOpenLayout.setVisibility(View.GONE);
            }
        });

        String ssid = getSSID();
        DeviceDatabase deviceDB = DeviceDatabase.getInstance(this);
        // Takes the pending new devices for this SSID and saves them as scanned devices.
        deviceDB.saveScanNewDevices(this, deviceDB.popNewDevices(ssid), ssid, DevicesNeoActivity.isWifiScanInited(this, ssid));

        EventScanWifiDeviceUpdateNew paradata = new EventScanWifiDeviceUpdateNew(0, 0, 0, getSSID());
        // Strips the quotes Android puts around SSIDs, so "\"Home\"" shows as Home.
        ssidText.setText(getSSID().replaceAll("\"", ""));

        // Tomorrow's day key (now plus 86,400,000 ms) serves as the first cursor, with a page size
        // of 10.
        Date tomorrow = new Date(System.currentTimeMillis() + (1000 * 24 * 60 * 60));
        String tomorrowDay = ProtectRecord.DAY_FORMAT.format(tomorrow);
        List<ProtectRecord> list = DeviceDatabase.getInstance(this).queryProtectRecordList(tomorrowDay, 10, getSSID());
        recordAdapter.setData(list);
        recordAdapter.notifyDataSetChanged();
        if (list != null && list.size() > 0) {
            lastRecordDay = list.get(list.size() - 1).getRecordDay();
        }
        noMoreRecords = false;
        // The unread marker is cleared before the zero-count update event is posted.
        DeviceDatabase.getInstance(this).clearProtectRecordUnread(getSSID());
        EventMessage.postRemoteAndLoal(paradata, true);

        boolean protectEnable = QuickChargeUtils.isDeviceProtectEnabled(SpyProtectActivity.this);
        // The enable-protection prompt shows only while protection is off.
        protectOpenLayout.setVisibility(protectEnable ? View.GONE : View.VISIBLE);

        adManager = new AdManager();
        adManager.activity = this;
        adManager.context = this;
        adManager.fullScreenAd = false;
        // Ad ids come from the "SPOOF_NET" config. Layouts, root view and callback are set next,
        // and initAd runs last, after all of them.
        AdConfigHelper.setAdId(adManager, "SPOOF_NET");

        adManager.facebookLayoutId = R.layout.facebook_listview_2lines_ad;
        adManager.admobContentLayoutId = R.layout.admob_listview_ad_content;
        adManager.admobInstallLayoutId = R.layout.admob_listview_ad_install;
        adManager.adRootView = findViewById(android.R.id.content);
        adManager.setCallback(new AdManager.AdCallback() {
            @Override
            public void onFbLoaded() {
            }

            @Override
            public void onFbFailed(int code) {
            }

            @Override
            public void onFbClicked() {
                // Only the click callback does anything: it logs the ad click.
                fbAdLog();
            }

            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int i) {
            }
        });
        adManager.initAd();

        //取消通知
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes notification id 8 when the screen opens.
        nm.cancel(8);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        int from = intent.getIntExtra("from", -1);
        // When opened with from == 1, the devices screen is opened with argument 3 and the same
        // from value before finishing. Otherwise the activity just finishes.
        if (from == 1) {
            Intent i = ActivityNavigator.getDevicesIntent(this, 3);
            i.putExtra("from", 1);
            startActivity(i);
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs a Flurry event on every resume, plus a second one when from is 1.
        FlurryAgent.logEvent("蹭网保护记录页");
        Intent intent = getIntent();
        int from = intent.getIntExtra("from", -1);
        switch (from) {
            case 1:
                FlurryAgent.logEvent("蹭网保护记录页--新设备通知");
                break;
        }
        adManager.refreshAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Example: start at 10:00:00 and stop at 10:00:30 adds 30000 ms. Repeated start/stop pairs
        // keep adding up.
        totalStayTime += (System.currentTimeMillis() - startTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Map<String, String> pData = new HashMap<String, String>();
        // Formats the accumulated time with getStayTimeLog and logs it once, on destruction.
        pData.put("停留时间", getStayTimeLog(totalStayTime));
        FlurryAgent.logEvent("蹭网保护记录页 - 停留时间", pData);
    }

    public String getSSID() {
        return ssid;
    }

    @Override
    public void onLoadMore() {
        if (!loadingMore) {
            loadingMore = true;
            // Even when no more records remain, the 300 ms reset still runs, so later scrolls
            // return quickly.
            if (!noMoreRecords) {
                List<ProtectRecord> list = DeviceDatabase.getInstance(this).queryProtectRecordList(lastRecordDay, 10, getSSID());
                if (list != null && list.size() > 0) {
                    recordAdapter.addData(list);
                    recordAdapter.notifyDataSetChanged();
                    // Moves the cursor to the last day of the new page.
                    lastRecordDay = list.get(list.size() - 1).getRecordDay();
                    noMoreRecords = false;
                } else {
                    noMoreRecords = true;
                }
            }

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadingMore = false;
                }
            }, 300);
        }
    }
}
