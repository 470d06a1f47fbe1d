/*
 * Lists apps that hold network traffic or connections, lets the user pick which ones to stop, and
 * then runs a boost that kills them, optionally clears the system cache, and opens a result
 * screen. On create, startScan builds allApps on a worker thread, either from the running apps or
 * from a package-to-count map in the launching intent. Before Android M it also starts scanThread,
 * which adds up every installed package's cache size through reflective PackageManager calls. Both
 * threads report to the main thread through the numbered messages of handler. A boost copies the
 * selected items into selectedApps, and either kills them one by one with an icon animation or
 * hands them to BoostExecutor when the accessibility service is enabled. The queued wirelessItems
 * labels are shown next, and finishWithResult ends the screen.
 */
package com.belvilix.easynet.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.R;
import com.belvilix.easynet.adapter.CleanListAdapter;
import com.belvilix.easynet.adapter.SectionAdapter;
import com.belvilix.easynet.beans.AppBoostItem;
import com.belvilix.easynet.dao.DaoMaster;
import com.belvilix.easynet.database.DatabaseHelper;
import com.belvilix.easynet.database.HistoryRecord;
import com.belvilix.easynet.database.IgnoreDao;
import com.belvilix.easynet.database.IgnoreRecord;
import com.belvilix.easynet.database.ItemDao;
import com.belvilix.easynet.database.PackageNameRecord;
import com.belvilix.easynet.dialog.AccessibilityDialog;
import com.belvilix.easynet.dialog.PopupDialog;
import com.belvilix.easynet.domain.WirelessItem;
import com.belvilix.easynet.eventbus.message.EventBoostApps;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.manager.BoostExecutor;
import com.belvilix.easynet.manager.BoostRedPointManager;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.service.PowerAccessibilityService;
import com.belvilix.easynet.utils.BoostStats;
import com.belvilix.easynet.utils.Constants;
import com.belvilix.easynet.utils.FileSizeUtils;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.MiuiUtils;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.utils.RunningAppManager;
import com.belvilix.easynet.utils.StatusBarUtils;
import com.belvilix.easynet.view.AccessibilityToast;
import com.belvilix.easynet.view.ActionBar;
import com.belvilix.easynet.view.BatteryProgressBar;
import com.belvilix.easynet.view.PinnedHeaderListView;
import com.belvilix.easynet.view.PullToScaleLayout;
import com.belvilix.easynet.view.SpeedBoostCleanRote;
import com.belvilix.easynet.view.SpeedBoostView;
import com.belvilix.easynet.view.WifiWaveView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SpeedBoostActivity extends BaseActivity implements View.OnClickListener, PopupDialog.PopupListener {
    /**
     * Set to the current time when a strong or normal boost runs with every scanned app selected
     * and the screen was not opened from a push. A partial selection leaves the previous value.
     */
    public static long lastCleanTime = 0L;

    private AQuery query; 
    
    private View loadingLayout;
    private RelativeLayout headerLayout;
    private LinearLayout batteryLayout;
    
    private SpeedBoostView speedBoostView;
    private TextView percentText;
    private View titleImageAdd;
    CheckBox fastChargeBox;
    private Button saverButton;
    private Button normalButton;
    private Button strongButton;
    
    private LinearLayout listSourceLayout;
    private TextView infoText;
    private CheckBox systemCacheBox;
    ImageView bitOne;
    ImageView bitTwo;
    ImageView bitThree;
    
    private ListView powerList;
    private ListView cleanList;
    private PackageManager packageManager;
    
    private ActionBar actionBar;
    /**
     * Read from the "PushToolsBar_type" extra, defaulting to -1. Outside push mode, any other
     * value replaces the section header text: 5 picks the half-hour label and every other value
     * the overproof label.
     */
    private int entryType;
    private ViewGroup.LayoutParams listLayoutParams;
    private SpeedBoostCleanRote cleanRoteView;

    private IgnoreDao ignoreDao; 
    private ApplicationEx app;
    private CleanListAdapter cleanAdapter = null;
    List<ApplicationInfo> installedApps;
    private DaoMaster.OpenHelper trafficDatabase;
    
    // mode for scanning
    private boolean scanning = true;
    
    /**
     * Decides between the in-screen kill loop (true) and the accessibility-driven BoostExecutor
     * (false). It is read only when boostRequested is true.
     */
    private boolean normalMode = false;
    /**
     * False only for the saver button, which takes the clean-list path in startBoost. The normal
     * and strong buttons, and a return from the accessibility settings, set it to true.
     */
    private boolean boostRequested = false;
    /**
     * Stamped by scanPackageCaches. scanThread stops waiting for cache-size callbacks once 60000
     * ms have passed since this time.
     */
    long scanStartTime = 0;
    // timed out when retrieving package cache size
    boolean scanTimedOut = false;
    /**
     * Cleared when scanThread starts and set again by message 4 after it ends, so startScan does
     * not start the cache scan while one is running.
     */
    boolean canStartScan = true;
    
    /**
     * listHeadExpanded and listHeadCollapsed are flipped at opposite ends of the two header
     * animations. The up animation sets expanded at its start and clears collapsed at its end, and
     * the down animation does the reverse, so neither drag gesture can start the other animation
     * while one is running.
     */
    boolean listHeadExpanded = false;
    boolean listHeadCollapsed = true;
    /**
     * The positions below are captured by listHeadScaleAnimationUp before it moves anything, and
     * listHeadScaleAnimationDown uses them as its end points. listY is captured only while it is
     * still 0, so the list always returns to its first resting Y.
     */
    float listY;
    int listHeight;
    int speedViewX;
    int speedViewY;
    int infoX;
    int infoY;
    int percentX;
    int percentY;
    private PullToScaleLayout scaleLayout;
    private WifiWaveView wifiWaveView;
    /**
     * Gains the package names of the selected apps on each startBoost call. It is sent in the
     * EventBoostApps event when the screen finishes.
     */
    private List<String> savedPkgNames = new ArrayList<String>();
    List<AppBoostItem> allApps = new ArrayList<AppBoostItem>();
    List<AppBoostItem> selectedApps;
    private int boostLevel = 0;
    private int boostCount = 0;
    private double boostRatio = 0f;
    /**
     * Sum of FormatUtils.getBoostPercent over the selected items only. The system cache share is
     * added at display time by updateBoostPercent and is never stored here.
     */
    private int totalBoostPercent;
    
    private boolean fromPush = false;
    private View headerView;
    private View footerView;
    private View emptyView;
    private PreferenceStore prefs;
    
    /**
     * Becomes true only after the first automatic collapse of the header (message 2), so dragging
     * cannot resize the header before the scan result is laid out.
     */
    boolean dragEnabled = false;

    /**
     * Runs on the main thread. Message 1 means the app scan finished, 2 collapses the header, 3
     * reports a new system cache total, and 4 means scanThread has ended. After finish() has been
     * called, messages are dropped so that views are not touched during teardown.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing())
            	return false;
            switch (msg.what) {
                case 1:
                    // The adapter is attached only here, after the scan thread has replaced
                    // allApps, so the list never binds a half-built list.
                    powerList.setAdapter(scanAdapter);
                    cleanRoteView.stop();
                    cleanRoteView.setVisibility(View.GONE);
                    int installedAppCount = allApps != null && allApps.size() > 0 ? 
                            allApps.size() : 0;
                    // Logs the app count at most once per day of the year. Example: a stored day
                    // of 45 and a current day of 46 logs the event and stores 46. The stored value
                    // defaults to 1.
                    Calendar aCal = Calendar.getInstance();
                    int day = aCal.get(Calendar.DAY_OF_YEAR);
                    SharedPreferences sp = SpeedBoostActivity.this.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
                    int lastDay = sp.getInt("push_boostapps_day", 1);
                    if (day != lastDay) {
                    	if (allApps != null) {
                    		Map<String, String> params = new HashMap<String, String>();
                    		int cnt = allApps.size();
                    		// A found system cache counts as one more item. Example: 7 apps with a
                    		// non-zero cache logs 8.
                    		int sizeSys = systemCacheSize > 0 ? 1 : 0;
                    		params.put("网络加速", String.valueOf(cnt + sizeSys));
                    		FlurryAgent.logEvent("网络加速页面--应用数量", params);
                    	}
                    	sp.edit().putInt("push_boostapps_day", day).commit();
                    }
                    // Nothing to boost, so the screen goes straight to the result screen with
                    // result 1.
                    if (installedAppCount == 0) {
                        saverButton.setVisibility(View.GONE);
                        finishWithResult(1);    
                    } else {
                        saverButton.setText(R.string.save_battery);
                    
                        try {
                                scanning = false;
                                boolean isApp = allApps != null && allApps.size() > 0;
                                powerList.setVisibility(View.VISIBLE);
                                if (!isApp) {
                                    query.id(R.id.splitter_apps).gone();
                                    query.id(R.id.cbSystemCache).checked(false);
                                } else {
                                    query.id(R.id.splitter_apps).visible();
                                    query.id(R.id.cbSystemCache).checked(true);
                                }
                                if (scanAdapter != null && isApp) {
                                    	if (!fromPush) {
                                    		updateBoostPercent();
                                    		Logger.js(totalBoostPercent + "");
                                            // The two values derive from the percent plus 3,
                                            // doubled. Example: a total of 20 gives 46 for the
                                            // second value and 200 - 46 = 154 for the first.
                                            speedBoostView.setDegrees(200 - (totalBoostPercent + 3) * 2, (totalBoostPercent + 3) * 2);
		                                    speedBoostView.initAnimation();
                                    	} else {
                                    		if (allApps != null && allApps.size() > 0) {
                                    			AppBoostItem app = allApps.get(0);
                                    			// In push mode the gauge shows the first app's
                                    			// established TCP count instead of a percent.
                                    			// Example: 12 connections gives degrees 188 and 12
                                    			// and the text "12".
                                    			int c = app.getTcpEstablishedCount();
                                    			infoText.setText(R.string.speed_boost_title2);
                                    	   		percentText.setText(String.format("%d", c));
                                    	        speedBoostView.setDegrees(200 - c, c);
                                    	        speedBoostView.initAnimation();
                                    		}
                                    	}
                                    saverButton.setText(R.string.save_battery);
                                    saverButton.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                    headerLayout.setVisibility(View.VISIBLE);
                                    listSourceLayout.setVisibility(View.VISIBLE);
                                    
                                    findViewById(R.id.view_white).setVisibility(View.VISIBLE);
                                    batteryLayout.setVisibility(View.VISIBLE);
                                    // The strong boost depends on the accessibility service, so
                                    // below API 16 both the button and its footer row are hidden.
                                    if (!isSupportAccessibility()) {
                                    	strongButton.setVisibility(View.GONE);
                                    	View strong_layout = footerView.findViewById(R.id.Strong_layout);
                                    	strong_layout.setVisibility(View.GONE);
                                    }
                                } else {
                                    saverButton.setText(R.string.rescan);
                                    saverButton.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    headerLayout.setVisibility(View.VISIBLE);
                                    findViewById(R.id.view_white).setVisibility(View.VISIBLE);
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                    
                                    ((TextView) emptyView.findViewById(R.id.empty_text))
                                            .setText(R.string.app_not_found);
                                }
                                // Waits for a layout pass after the loading view has been hidden,
                                // then asks for the automatic header collapse one second later.
                                // The listener removes itself so that later layouts do not post
                                // message 2 again. Releases up to API 16 only have the older
                                // removal method name.
                                loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    							
    							@Override
    							public void onGlobalLayout() {
    								if(loadingLayout.getVisibility() == View.GONE){
    							        SpeedBoostActivity.this.handler.sendEmptyMessageDelayed(2, 1000);
    									if (Build.VERSION.SDK_INT>16) {
    										loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    									}else {
    										loadingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    									}

    							}
    							}
    						});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    break;
                case 2:
                    // The drag listener accepts gestures only after this first collapse.
                    listHeadScaleAnimationUp();
                    dragEnabled = true;
                    break;
                case 3:
                	// Sent once per cache-size callback, so the row and the percent update live as
                	// sizes arrive. A zero total keeps the junk row hidden.
                	if (systemCacheSize > 0) {
                		query.id(R.id.llJunkClean).visible();
                		query.id(R.id.txtSystemCacheSize).text(FileSizeUtils.formatFileSize(SpeedBoostActivity.this, systemCacheSize));
                		
                		updateBoostPercent();
                	} else {
                		query.id(R.id.llJunkClean).gone();
                	}
                	break;
                case 4:
                	canStartScan = true;
                	break;
            }
            return false;
        }
    });

    // list item
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the AppBoostItem bound in getItemView. A checked item is removed from the
            // ignore table and an unchecked one is saved to it, so the choice persists across
            // scans. getItemView calls setChecked after setting the tag, so a recycled row whose
            // box changes state while being bound also runs this listener.
            AppBoostItem app = (AppBoostItem) buttonView.getTag();
            if (app != null) {
                app.selected = isChecked;
                if (isChecked) {
                	PackageNameRecord record = new PackageNameRecord();
                	record.setPackagsname(app.packageName);
                	ignoreDao.deleteItem(record);
                } else {
                	IgnoreRecord ignore = new IgnoreRecord();
                	PackageNameRecord record = new PackageNameRecord();
                	record.setPackagsname(app.packageName);
                	ignore.setPackageinfo(record);
                	ignoreDao.saveItem(ignore);
                }
                
                // The total is rebuilt from every selected item rather than adjusted by one, so
                // repeated toggles cannot drift. Example: two selected items worth 5 and 8 give
                // 13, and unchecking the 8 gives 5.
                if (allApps != null) {
                	totalBoostPercent = 0;
                	for (AppBoostItem bt : allApps) {
                		if (bt.selected) {
                			totalBoostPercent += FormatUtils.getBoostPercent(bt.trafficSize);
                		}
                	}
                	updateBoostPercent();
                }
            }
        }
    };

    int selectedCount = 0;
    int totalTcpCount = 0;
    
    boolean isCleaning = false;
    
    /**
     * Adds the system cache improvement only while the cache box exists and is checked. The box
     * exists only before Android M and outside push mode, so elsewhere the shown percent is just
     * totalBoostPercent. Example: a total of 13 plus a cache improvement of 4 shows "17%".
     */
    final void updateBoostPercent() {
    	int p = totalBoostPercent;
    	if (systemCacheBox != null && systemCacheBox.isChecked()) {
    		p += FormatUtils.computeSpeedimprove(systemCacheSize);
    	}
    	
        percentText.setText(String.format("%d%%", p));
    }
    
    /**
     * API 16 is the threshold used here for the strong, accessibility-driven boost.
     */
    public boolean isSupportAccessibility() {
        return Build.VERSION.SDK_INT >= 16;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BoostRedPointManager.getInstance(this).tryDismissRedpointModBoost();
        // The same extra decides push mode below: a value of 10 means the app list comes from the
        // intent's "PushToolsBar_data" map.
        entryType = getIntent().getIntExtra("PushToolsBar_type", -1);
        
        app = (ApplicationEx) getApplication();
        // This helper is closed in onDestroy.
        trafficDatabase = new DaoMaster.OpenHelper(getApplicationContext(), "traffic.db", null);
        packageManager = getPackageManager();
        
        setContentView(R.layout.activity_speed_boost);
        StatusBarUtils.translucentStatusBar(this);
        loadingLayout = findViewById(R.id.loading_layout);
        listSourceLayout = (LinearLayout) findViewById(R.id.ll_list_source);
        infoText = (TextView) findViewById(R.id.ll_text_info);
        powerList = (ListView) findViewById(R.id.power_consumption_list);
        headerLayout = (RelativeLayout) findViewById(R.id.ll_speed_header);
        scaleLayout = (PullToScaleLayout) findViewById(R.id.pcl_scale_layout);
        scaleLayout.setmHeader(headerLayout);
        scaleLayout.setmListView(powerList);
        speedBoostView = (SpeedBoostView) findViewById(R.id.speed_boost);
        percentText = (TextView) findViewById(R.id.tv_network_promotion);
        saverButton = (Button) findViewById(R.id.bt_saver);
        normalButton = (Button) findViewById(R.id.bt_Normal);
        strongButton = (Button) findViewById(R.id.bt_Strong);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        titleImageAdd = findViewById(R.id.battery_saver_titleimg_add);
        wifiWaveView = (WifiWaveView) findViewById(R.id.wifiWaveView);
        wifiWaveView.setCircleRadius(64);
        cleanRoteView = (SpeedBoostCleanRote) findViewById(R.id.power_boost_clean_rote);
        prefs = new PreferenceStore(this);
        appKiller = RunningAppManager.getInstance();
        
        fromPush = getIntent().getIntExtra("PushToolsBar_type", 0) == 10;
        
        // Initialize database
        ignoreDao = new IgnoreDao();
        
        LayoutInflater layoutInflater = (LayoutInflater) 
        		getSystemService(LAYOUT_INFLATER_SERVICE);

        emptyView = findViewById(R.id.empty_view);
        batteryLayout = (LinearLayout) findViewById(R.id.LinearLayout_battery);
        query = new AQuery(this);
                
        // Determine whether to show foot
        if (!fromPush) {
            headerView = layoutInflater.inflate(
                    R.layout.battery_saver_header, null);
            powerList.addHeaderView(headerView);
            
            footerView = layoutInflater.inflate(
                    R.layout.battery_saver_footer, null);
            powerList.addFooterView(footerView);
            
            // Once quick charge has been turned on, its opt-in row is hidden and fastChargeBox
            // stays null. saveQuickChargeSetting then does nothing.
            if (prefs.getBoolean("is_quick_charge_on", false)) {
                View fast_charge_layout = headerView.findViewById(R.id.fast_charge_layout);
                fast_charge_layout.setVisibility(View.GONE);
            } else {
                View fast_charge_layout = headerView.findViewById(R.id.fast_charge_layout);
                fast_charge_layout.setVisibility(View.VISIBLE);
                fastChargeBox = (CheckBox) findViewById(R.id.fast_charge_box);
                FlurryAgent.logEvent("SmartLock-网速优化-展示");
            }
        } else {
        	footerView = layoutInflater.inflate(R.layout.footer_speed_boost, null);
            powerList.addFooterView(footerView);
        }
        
        // Drag up collapses the header only when it is fully collapsed and the first automatic
        // collapse has happened. Drag down only reverses a finished collapse.
        scaleLayout.setOnDragListener(new PullToScaleLayout.ScaleDragListener() {
            @Override
            public void DragUp() {
                if (!listHeadExpanded && listHeadCollapsed && dragEnabled) {
                    listHeadScaleAnimationUp();
                }
            }

            @Override
            public void DragDown() {
                if (!listHeadCollapsed && listHeadExpanded) {
                    listHeadScaleAnimationDown();
                }
            }
        });
        
        saverButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        strongButton.setOnClickListener(this);
        titleImageAdd.setOnClickListener(this);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is ignored once the kill loop has started.
                if (!isCleaning) {
                    onBackPressed();
                }
            }
        });
        
        // The cache checkbox is wired only where scanThread can run, before Android M and outside
        // push mode, so its state always matches a cache total that can be measured.
        if (headerView != null && 
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            systemCacheBox = (CheckBox) headerView.findViewById(R.id.cbSystemCache);
            systemCacheBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					updateBoostPercent();
				}
            });
        }
        
        // The list and the empty view stay hidden behind the loading layout until message 1
        // arrives.
        findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        startScan();
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.battery_saver_titleimg_add:
            if (!isCleaning) {
                ActivityNavigator.toAppIgnoreList(this, 0);
            }
            break;
        case R.id.bt_saver: {
            // Only the saver button checks whether the scan has finished. The normal and strong
            // buttons are reached through the battery layout, which message 1 shows after the
            // scan.
            if (scanning) {
                Toast.makeText(this, R.string.scan_not_finished, Toast.LENGTH_LONG)
                        .show();
            } else {
            	boostRequested = false;
                startBoost();
            }
            break;
        }
        case R.id.bt_Normal: {
        	boostRequested = true;
            normalMode = true;
            FlurryAgent.logEvent("网速优化-点击普通加速");
        	startBoost();
            
        	break;
        }
        case R.id.bt_Strong: {
        	boostRequested = true;
            normalMode = false;
            FlurryAgent.logEvent("网速优化-点击强力加速");
        	startBoost();
            
        	break;
        }
        }
    }

    @Override
    public void onBackPressed() {
        if (!isCleaning) {
        	// When entered from the tools bar, the main screen is opened before this one closes.
        	if (isEnterToolsbar()) {
        		ActivityNavigator.toMain(this, 0);
        	}
        	finish();
        	super.onBackPressed();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("网络加速页面");
        if (isEnterToolsbar()) {
        	FlurryAgent.logEvent("网络加速页面--工具栏");
        }
        
        // Refreshes the check marks after coming back from another screen, such as the ignore list
        // that onActivityResult reapplies.
        if (scanAdapter != null) {
        	scanAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        sendBroadcast(new Intent("com.lionmobi.powerwifi.update"));
        super.onDestroy();

        if (allApps != null) {
            allApps.clear();
        }
        
        if (cleanAdapter != null) {
            cleanAdapter.recycle();
        }
        
        trafficDatabase.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one passed when the ignore list is opened from the title button.
        switch (requestCode) {
        case 0:
            IgnoreDao dao = new IgnoreDao();
            List<IgnoreRecord> allIgnoreList = dao.findAllItems();
            
            // The map serves as a set of ignored package names for constant-time lookups.
            Map<String, String> map = new HashMap<String, String>();
            for (IgnoreRecord record : allIgnoreList) {
            	String pName = record.getPackageinfo().getPackagsname();
            	map.put(pName, pName);
            }
            
            // Every item is reselected from scratch: ignored packages and packages that
            // QuickChargeUtils does not count as user apps are cleared, and all others are
            // selected.
            for (AppBoostItem app : allApps) {
            	if (map.containsKey(app.packageName) ||
                    !QuickChargeUtils.isUserApp(app.packageName, this)) {
                    app.selected = false;
                } else {
                    app.selected = true;
                }
            }
            
            scanAdapter.notifyDataSetChanged();
            break;
        case PowerAccessibilityService.REQUEST_ACCESSIBILITY_SETTINGS:
            // This request returns from the accessibility settings. The strong boost starts only
            // if the service is now enabled.
            if (PowerAccessibilityService.isEnabled(getApplicationContext())) {
            	// 记录用户使用情况
            	FlurryAgent.onStartSession(getBaseContext());
            	// The boost resumes in strong mode, and the fast-charge choice is saved after it
            	// has started.
            	boostRequested = true;
                normalMode = false;
                FlurryAgent.logEvent("网速优化-强力加速授权成功");
            	startBoost();
            	saveQuickChargeSetting();
            	FlurryAgent.onEndSession(getBaseContext());
            } 
            break;
        }
    }

    RunningAppManager appKiller;
    /**
     * Builds the list from the intent map of package name to connection count. Each item starts
     * selected, with its established count from the map, a listen count of 0, and its received
     * bytes as traffic. Setting the static kind to 4 makes the section header show the
     * background-network label.
     */
    private List<AppBoostItem> buildPushedAppList() {
        AppBoostItem.kind = 4;
        List<AppBoostItem> info = new ArrayList<AppBoostItem> ();
        PackageManager pm = getPackageManager();
        HashMap<String, Long> dataPack = (HashMap<String, Long>) 
                getIntent().getSerializableExtra("PushToolsBar_data");
        // Passed to FileSizeUtils.getRxBytesManual to choose how received bytes are read. The
        // preference defaults to true.
        boolean lollipopCheck = prefs.getBoolean("support", true);
        // A package that is no longer installed is left out. Any other failure stops the loop and
        // returns the items built so far. An empty list is possible.
        try {
            if (dataPack != null) {
                Iterator itor = dataPack.keySet().iterator();
                while (itor.hasNext()) {
                    AppBoostItem item = new AppBoostItem();
                    item.selected = true;
                    item.setTcpListenCount(0);
                    
                    String key = (String) itor.next();
                    item.setTcpEstablishedCount(dataPack.get(key).intValue());
                    ApplicationInfo ai;
                    try {
                        ai = pm.getApplicationInfo(key, PackageManager.GET_UNINSTALLED_PACKAGES);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    item.appName = "" + ai.loadLabel(pm);
                    item.icon = pm.getApplicationIcon(key);
                    item.packageName = key;
                    
                    // A second lookup fetches the uid, which is needed for the traffic reading.
                    int uid = pm.getApplicationInfo(key, PackageManager.GET_META_DATA).uid;
                    long usage = FileSizeUtils.getRxBytesManual(uid, lollipopCheck);
                    item.trafficSize = usage;
                    // This static field is overwritten by each item, so after the loop it holds
                    // the value for the last package processed.
                    AppBoostItem.lastRxBytes = item.trafficSize;
                    
                    info.add(item);
                }
            }
        } catch (Exception e) {
        }

        return info;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts the app scan on a worker thread that ends by sending message 1, and, when allowed,
     * the cache scan on scanThread. Both results reach the UI only through handler.
     */
    public void startScan() {
        scanning = true;
        // Below API 16 the saver button stands in for the hidden battery layout with the normal
        // and strong buttons.
        if (!isSupportAccessibility()) {
            saverButton.setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.GONE);
        }
        saverButton.setText(R.string.scanning);

        new Thread(new Runnable() {
            @Override
            public void run() { 
                List<AppBoostItem> running = null;
                if (fromPush) {
                    running = buildPushedAppList();
                } else {
                    running = appKiller
                            .formatList(SpeedBoostActivity.this, 
                                    appKiller.getRunningAppData(SpeedBoostActivity.this, 
                                            (ApplicationEx) getApplication(), 
                                            (HashMap<String, Long>) getIntent()
                                            .getSerializableExtra("PushToolsBar_data")));
                }
                
                // A null result keeps the previous list.
                if (running != null) {
                    allApps = running;
                }
                if (allApps != null) {
                	totalBoostPercent = 0;
                	for (AppBoostItem bt : running) {
                		if (bt.selected) {
                			totalBoostPercent += FormatUtils.getBoostPercent(bt.trafficSize);
                		}
                	}
                	// The percent text is a view, so it is updated through handler on the main
                	// thread.
                	handler.post(new Runnable() {
                        @Override
                        public void run() {
                        	updateBoostPercent();
                        }
                	});
                }
                handler.sendEmptyMessage(1);
            }
        }).start();

        // The cache scan runs only before Android M, outside push mode, and when no earlier
        // scanThread run is still in progress.
        if (canStartScan && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !fromPush) {
            scanThread.start();
        }
    }

    /**
     * Asks for the cache size of every installed package and then polls every 50 ms until one
     * callback per package has arrived or 60 s have passed since scanStartTime. A timeout sets
     * scanTimedOut, which stops further message 3 updates. Message 4 is sent in finally, so
     * canStartScan is restored even after an exception.
     */
    private Thread scanThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                canStartScan = false;
                installedApps = packageManager.getInstalledApplications(0);
                if (installedApps != null) {
                    scanPackageCaches();

                    // wait for getPackageCacheSize result returned
                    while (statsReceived < installedApps.size()) {
                        if (System.currentTimeMillis() - scanStartTime > 60000) {
                            scanTimedOut = true;
                            break;
                        }

                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	handler.sendEmptyMessage(4);
            }
        }
    });

    /**
     * Copies allApps into selectedApps, keeping only selected items and summing their established
     * and listening connections. Example: selected items with (5, 1) and (2, 0) connections leave
     * two items and totalTcpCount 8. It then chooses the in-screen kill path, the strong
     * accessibility path, or the normal path based on boostRequested and normalMode.
     */
    private void startBoost() {
        
        if (allApps != null) {
        	selectedApps = new ArrayList<AppBoostItem>();
        	selectedApps.addAll(allApps);
        	totalTcpCount = 0;
        	
        	Iterator<AppBoostItem> itor = selectedApps.iterator();
        	while (itor.hasNext()) {
        		AppBoostItem item = itor.next();
        		if (item.selected == false) {
        			itor.remove();
        		} else {
        			totalTcpCount += item.getTcpEstablishedCount() + item.getTcpListenCount();
        		}
        	}
        	
        	selectedCount = selectedApps.size();
        	for (AppBoostItem item : selectedApps) {
        		savedPkgNames.add(item.packageName);
        	}
        	
        	// wirelessItems is rebuilt on each call so that labels left over from an earlier boost
        	// do not appear again.
        	wirelessItems.clear();
        	// The cache is cleared only when a non-zero size was measured and its checkbox is
        	// checked. With neither apps nor cache there is nothing to do and the user is told so.
        	boolean shouldClearCache = systemCacheSize > 0 && query.id(R.id.cbSystemCache).isChecked();
            if ((selectedApps == null || selectedApps.size() == 0) && !shouldClearCache) {
                Toast.makeText(this, getString(R.string.activity_savebattery_no_item)
                        , Toast.LENGTH_LONG).show();
                return;
            } 
            
            // Cache clearing runs at low priority alongside the kills. systemCacheCleaning
            // prevents a second clearing thread while one runs, and the cache label goes first in
            // the optimize list.
            if (shouldClearCache && !systemCacheCleaning) {
            	CacheClearThread cacheClearThread = new CacheClearThread();
                cacheClearThread.setPriority(Thread.MIN_PRIORITY);
                cacheClearThread.start();
                wirelessItems.add(0, new WirelessItem("system_cache", getString(R.string.clean_system_cache)));
            }
            
            // Saver-button path: the kill loop runs inside this screen, with the clean list
            // showing the selected apps.
            if (!boostRequested) {
                cleanList = (ListView) findViewById(R.id.clean_list);
                cleanAdapter = new CleanListAdapter(this, selectedApps);
                cleanList.setAdapter(cleanAdapter);

                loadingLayout.setVisibility(View.GONE);

                findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
                findViewById(R.id.empty_view).setVisibility(View.GONE);
                saverButton.setVisibility(View.GONE);
                
                if (selectedApps != null && selectedApps.size() > 0) {
                	final List<AppBoostItem> apps = selectedApps;
                	// The history entry has type 41 and one PackageNameRecord for each selected
                	// app, stamped with the current time.
                	ItemDao cacheDao = (ItemDao) DatabaseHelper.getInstance().createItemDao(3);
                	
                	final HistoryRecord record = new HistoryRecord();
                	ArrayList<PackageNameRecord> detailRecords = new ArrayList<PackageNameRecord>();
                	
		            int recordType = 41;
		            
		            record.setType(recordType);
		            record.setDescription(getString(
		                    R.string.activity_historyrecord_savebattery_description));
		            record.setTimestamp(System.currentTimeMillis());
		            
		            PackageNameRecord detail;
		            AppBoostItem appItem;
		            
		            for (int i = 0; i < apps.size(); i++) {
		                appItem = apps.get(i);
		                detail = new PackageNameRecord();
		                detail.setPackagsname(appItem.packageName);
		                detailRecords.add(detail);
		            }
		            
		            record.setPackageinfo(detailRecords);
		            
		            // Record this boost in the history
		            cacheDao.saveItem(record);
		            
		            recordBoostStats();
		            
		            // The 200 ms delay lets the layout changes above take effect before the first
		            // kill. This path registers the package names of every scanned app, not only
		            // the selected ones.
		            Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            List<String> pkgNames = new ArrayList<String>();
                            for (AppBoostItem suggest : allApps) {
                                pkgNames.add(suggest.packageName);
                            }
                            app.addSavePkgNameList(pkgNames);
                            killNextApp();
                        }
                    };
                    handler.postDelayed(runnable, 200); 
                } else {
                	// With no apps to kill, only the cache label can be queued. It is shown if
                	// present, and otherwise the screen finishes with result 3.
                	if (wirelessItems.size() != 0) {
                        showNextOptimizeItem();
                	} else {
                        finishWithResult(3);
                	}
                }
            } else {
                // Strong mode needs the accessibility service. When it is off, the user is sent to
                // system settings instead, and onActivityResult resumes the boost once it is
                // enabled.
                if (!normalMode) {
	            	if (PowerAccessibilityService.isEnabled(this)) {
	            		// lastCleanTime is updated only when the user kept every scanned app
	            		// selected and the screen was not opened from a push.
	            		if (allApps.size() != selectedApps.size() || fromPush) {
	            		} else {
	            			SpeedBoostActivity.lastCleanTime = System.currentTimeMillis();
	            		}
	            		
		            	FlurryAgent.logEvent("网速优化-辅助功能已授权");
	                    // Where MiuiUtils reports that popups are not allowed, a dialog asks for
	                    // that permission first, and openPopupWindow opens the permission screen.
	                    // The boost itself does not start from this branch.
	                    if (MiuiUtils.isMiui() && !MiuiUtils.isMiuiPopupAllowed(this)) {
	                        PopupDialog popupDlg = new PopupDialog(this);
	                        popupDlg.setListener(this);
	                        popupDlg.show();
	
	                        Display display = getWindowManager().getDefaultDisplay();
	                        WindowManager.LayoutParams lp = popupDlg.getWindow().getAttributes();
	                        lp.width = display.getWidth(); // 设置宽度
	                        popupDlg.getWindow().setAttributes(lp);
	                        
	                    } else {
	                    	try {
	                    		// The list is reversed before it is handed to BoostExecutor, which
	                    		// receives the queued optimize labels and the cache improvement
	                    		// value. Exceptions from the executor are swallowed.
	                    		Collections.reverse(selectedApps);
		                		BoostExecutor executor = new BoostExecutor(this, 
                                    selectedApps, boostLevel, 
                                    boostCount, boostRatio, fromPush, FormatUtils.computeSpeedimprove(systemCacheSize));
			                    executor.init();
			                    executor.setWirelessOptimizeList(wirelessItems);
			                    if (getIntent() != null) executor.setbFromToolbar(this.isEnterToolsbar()); 
			                    executor.doBoost();
			                    recordBoostStats();
	                    	} catch (Exception e) {
	                    		
	                    	}
	                    }
	            	} else {
	            		FlurryAgent.logEvent("网速优化-设置辅助功能权限");
	                    // The dialog opens the accessibility settings. When the user comes back,
	                    // onActivityResult restarts the boost if the service has been enabled.
	                    AccessibilityDialog accDlg = new AccessibilityDialog(this);
	                    accDlg.setListener(new AccessibilityDialog.OpenSettingsListener() {
	                        @Override
	                        public void opensystemsting() {
	                            if (PowerAccessibilityService.showAccessibilitySettings(
	                            		SpeedBoostActivity.this)) {
	                                try {
		                                AccessibilityToast toast = AccessibilityToast.newInstance(
		                                		getApplication());
		                                toast.show();
	                                } catch (Exception e) {}
	                            }
	                        }
	                    });
		                accDlg.show();
		                
		                Display display = getWindowManager().getDefaultDisplay();
		                WindowManager.LayoutParams lp = accDlg.getWindow().getAttributes();
		                lp.width = display.getWidth(); // 设置宽度
		                accDlg.getWindow().setAttributes(lp);
	            	}
	            } else {
	            	// Normal-mode path: the same kill loop as the saver path, but the header and
	            	// list are replaced by the animated icon view and the fast-charge choice is
	            	// saved first.
	            	if (allApps.size() != selectedApps.size() || fromPush) {
	            	} else {
	                	SpeedBoostActivity.lastCleanTime = System.currentTimeMillis();
	                }
	            	
	            	saveQuickChargeSetting();
	            	
	                cleanList = (ListView) findViewById(R.id.clean_list);
	                cleanAdapter = new CleanListAdapter(this, selectedApps);

	                loadingLayout.setVisibility(View.GONE);
	                headerLayout.setVisibility(View.GONE);
                    findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
                    findViewById(R.id.empty_view).setVisibility(View.GONE);
	                findViewById(R.id.view_white).setVisibility(View.GONE);
	                saverButton.setVisibility(View.GONE);
	                batteryLayout.setVisibility(View.GONE);

	                RelativeLayout rl_img_source = (RelativeLayout) findViewById(R.id.rl_img_source);
	                rl_img_source.setVisibility(View.VISIBLE);
	                listSourceLayout.setVisibility(View.GONE);

                    if (selectedApps != null && selectedApps.size() > 0) {
                        final List<AppBoostItem> apps = selectedApps;
                        ItemDao cacheDao = (ItemDao) DatabaseHelper.getInstance().createItemDao(3);
                        
                        final HistoryRecord record = new HistoryRecord();
                        ArrayList<PackageNameRecord> detailRecords = new ArrayList<PackageNameRecord>();
                        
                        int recordType = 41;
                        
                        record.setType(recordType);
                        record.setDescription(getString(
                                R.string.activity_historyrecord_savebattery_description));
                        record.setTimestamp(System.currentTimeMillis());
                        
                        PackageNameRecord detail;
                        AppBoostItem appItem;
                        
                        for (int i = 0; i < apps.size(); i++) {
                            appItem = apps.get(i);
                            detail = new PackageNameRecord();
                            detail.setPackagsname(appItem.packageName);
                            detailRecords.add(detail);
                        }
                        
                        record.setPackageinfo(detailRecords);
                        
                        // Record this boost in the history
                        cacheDao.saveItem(record);
                        
                        recordBoostStats();
                        
                        // The icon animation runs alongside the kills. endAnimation later finishes
                        // the screen once the kill loop has emptied selectedApps.
                        cleanAnimation(selectedApps);

                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                List<String> pkgNames = new ArrayList<String>();
                                // Unlike the saver path, only the selected apps' names are
                                // registered here. This runnable reads selectedApps before
                                // killNextApp starts removing from it.
                                for (AppBoostItem suggest : selectedApps) {
                                    pkgNames.add(suggest.packageName);
                                }
                                app.addSavePkgNameList(pkgNames);
                                killNextApp();
                            }
                        };
                        handler.postDelayed(runnable, 200); 
                    } else {
                    	if (wirelessItems.size() != 0) {
                    		showNextOptimizeItem();
                    	} else {
                    		finishWithResult(3);
                    	}
                    }
            	}
            }
        }
    }

    /**
     * Stores the fast-charge box state under "is_quick_charge_on". When the box was never created
     * because quick charge was already on, the stored value is left alone.
     */
    private void saveQuickChargeSetting() {
    	if (fastChargeBox != null) {
    		Logger.js(fastChargeBox.isChecked() + "");
            if (fastChargeBox.isChecked()) {
                prefs.setBoolean("is_quick_charge_on", true);
                FlurryAgent.logEvent("SmartLock-网速优化-开启");
            } else {
                prefs.setBoolean("is_quick_charge_on", false);
            }
    	}
    }
    
    /**
     * Asks the package manager, through reflection, to free as much storage as it can, which
     * clears app caches. Before that, the cache folder of each package in
     * Constants.CACHE_PROTECTED_PACKAGES on external storage is renamed to "cache1", and the
     * observer callback renames it back. systemCacheCleaning is cleared in finally, as soon as the
     * invoke call returns, which can come before the observer callback.
     */
    private final class CacheClearThread extends Thread {
        @Override
        public void run() {
            Long mFreeStorageSize = Long.MAX_VALUE;
            systemCacheCleaning = true;
            
            // move the cache folders of the listed packages aside so they survive the system cache cleaning
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File sdcardRootDir = Environment.getExternalStorageDirectory();
                    for (String folderName : Constants.CACHE_PROTECTED_PACKAGES) {
                        String folderPath = sdcardRootDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + folderName + "/cache";
                        File cacheFolder = new File(folderPath);
                        if (cacheFolder.exists() && cacheFolder.isDirectory()) {
                            String TempFolderPath = sdcardRootDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + folderName + "/cache1";
                            File TempFolder = new File(TempFolderPath);
                            cacheFolder.renameTo(TempFolder);
                        }
                    }

                }
            } catch (Exception e) {
            }
            // The reflective signature takes a primitive long. The boxed Long.MAX_VALUE passed
            // below is unboxed by Method.invoke, so the request asks for the largest possible
            // amount.
            Class[] typeParams = {long.class, IPackageDataObserver.class};
            Method mfreeStorageAndNotify;
            try {
                mfreeStorageAndNotify = packageManager.getClass().getMethod("freeStorageAndNotify", typeParams);
                if (mfreeStorageAndNotify != null) {
                    mfreeStorageAndNotify.invoke(packageManager, new Object[]{mFreeStorageSize, new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded)
                                throws RemoteException {
                            // restore the cache folders moved aside before cleaning
                            try {
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    File sdcardRootDir = Environment.getExternalStorageDirectory();
                                    for (String folderName : Constants.CACHE_PROTECTED_PACKAGES) {
                                        String folderPath = sdcardRootDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + folderName + "/cache1";
                                        File cacheFolder = new File(folderPath);
                                        if (cacheFolder.exists() && cacheFolder.isDirectory()) {
                                            String TempFolderPath = sdcardRootDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + folderName + "/cache";
                                            File TempFolder = new File(TempFolderPath);
                                            cacheFolder.renameTo(TempFolder);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	systemCacheCleaning = false;
            }
        }
    }
    
    List<WirelessItem> wirelessItems = new ArrayList<WirelessItem>();
    /**
     * Shows the wave view and fades the first queued label in and out. When each fade ends, the
     * listener shows and removes the next label, reusing the same animation. When the list is
     * empty, it hides the row and finishes with result 3. Example: a list holding only the cache
     * label shows it, removes it, and finishes after that one fade.
     */
    final void showNextOptimizeItem() {
    	query.id(R.id.rl_img_source).gone();
    	query.id(R.id.power_boost_clean_rote).gone();
    	query.id(R.id.llOptimizeItem).visible();
    	query.id(R.id.wifiWaveView).visible();
    	wifiWaveView.setAlpha(1.0f);
    	wifiWaveView.duang();
    	
    	final Animation myAnim = AnimationUtils.loadAnimation(
    	        SpeedBoostActivity.this, R.anim.fade_in_out);
        
        final TextView optimizeItem = (TextView)findViewById(R.id.txtOptimizeItem);
        myAnim.setAnimationListener(new Animation.AnimationListener()
        {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (wirelessItems.size() == 0) {
					optimizeItem.clearAnimation();
					query.id(R.id.llOptimizeItem).gone();
					finishWithResult(3);
				} else {
					optimizeItem.setText(wirelessItems.get(0).label);
					optimizeItem.startAnimation(animation);
					wirelessItems.remove(0);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
        });
        
        // An empty list starts no animation, so nothing would ever finish the screen from here.
        // The callers reach this only when the list is non-empty.
        if (wirelessItems.size() > 0) {
        	optimizeItem.setText(wirelessItems.get(0).label);
			optimizeItem.startAnimation(myAnim);
			wirelessItems.remove(0);
        }		
    }
    
    /**
     * Publishes the boosted package names, counts the boost, and opens the result screen with the
     * percent, the number of apps and the connection total. This closes the current screen.
     */
    final void finishWithResult(int result) {
    	EventBoostApps event = new EventBoostApps(savedPkgNames);
    	EventMessage.postRemoteAndLoal(event, false);
    	
    	QuickChargeUtils.countBoostFrequency(this);
    	ActivityNavigator.toSaveResultSpeedBoost(this, false, result, totalBoostPercent, 
    			getIntent().getBooleanExtra("enter_tools_bar", false), selectedCount, totalTcpCount);
        finish();
    }
    
    @Override
    public void openPopupWindow() {
        MiuiUtils.openAppPremissionActivity(this);
    }

    /**
     * Collapses the header over 500 ms. The ValueAnimator holds a single dummy value, so its
     * evaluator serves only as a per-frame callback: the gauge shrinks from scale 1.0 to 0.35 and
     * moves toward dX, the texts move beside it, and the list moves up by 160 dp while its height
     * grows by the same amount so that it still fills the screen.
     */
    public void listHeadScaleAnimationUp() {
        scaleLayout.setIsUpAniRuning(true);
        
        listHeadExpanded = true;
        final int width = speedBoostView.getWidth();
        final int dY = DimenUtils.dp2Px(160);
        final int dX = DimenUtils.dp2Px(72);
        final int margin = DimenUtils.dp2Px(15);
        final int margin1 = DimenUtils.dp2Px(48); 
        final int margin2 = DimenUtils.dp2Px(16);
        final int margin3 = DimenUtils.dp2Px(6);
        ValueAnimator aniAlpha = new ValueAnimator();
        aniAlpha.setDuration(500);
        aniAlpha.setObjectValues(new Object());
        
        listLayoutParams = listSourceLayout.getLayoutParams();
        listHeight = listSourceLayout.getHeight();
        listLayoutParams.height = listHeight + dY;
        speedViewX = (int) speedBoostView.getX();
        speedViewY = (int) speedBoostView.getY();
        infoX = (int) infoText.getX();
        infoY = (int) infoText.getY();
        percentX = (int) percentText.getX();
        percentY = (int) percentText.getY();
        listSourceLayout.setLayoutParams(listLayoutParams);
        if (listY == 0) { 
            listY = listSourceLayout.getY(); 
        }
        
        aniAlpha.setEvaluator(new TypeEvaluator<Object>() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // 数据的变形
                float h = 1.0f - 0.65f * fraction;
                
                speedBoostView.setScaleX(h);
                speedBoostView.setScaleY(h);
                
                // Scaling about the default center pivot leaves a gap of diff on each side, so
                // subtracting it keeps the visible left edge at dX. Example: a width of 300 at h =
                // 0.35 gives diff = (300 - 105) / 2 = 97.5.
                float diff = (width - width * h) / 2;
                speedBoostView.setX(speedViewX - (speedViewX - dX) * fraction - fraction * diff);
                speedBoostView.setY(speedViewY - (speedViewY - margin) * fraction - (margin1 * fraction));
                
                infoText.setX(infoX + (dX + diff + margin2 - infoX) * fraction);
                infoText.setY(infoY - (infoY - margin - margin3) * fraction);
                
                percentText.setX(percentX + (dX + diff + margin2 - percentX) * fraction);
                percentText.setY(percentY - (percentY - margin - infoText.getHeight() - margin3) * fraction);
                
                listSourceLayout.setY(listY - (dY) * fraction);
                return null;
            }
        });

        // Clearing listHeadCollapsed at the end is what allows a drag down to reverse this
        // animation.
        aniAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleLayout.setIsDraggedUp(false);
                scaleLayout.setIsUpAniRuning(false);
                listHeadCollapsed = false;
            }
        });

        aniAlpha.start();
    }

    /**
     * Reverses the collapse over 500 ms, starting from wherever the views are now and ending at
     * the positions saved by the up animation, with the scale going from 0.35 back to 1.0. The
     * list height is restored only at the end so that it never shows a gap while moving down.
     */
    public void listHeadScaleAnimationDown() {
        scaleLayout.setIsDownAniRuning(true);
        listHeadCollapsed = true;
        final int dY = DimenUtils.dp2Px(160);
        ValueAnimator aniAlpha = new ValueAnimator();
        aniAlpha.setDuration(500);
        aniAlpha.setObjectValues(new Object());
        
        final int upperX = (int) speedBoostView.getX();
        final int upperY = (int) speedBoostView.getY();
        final int upperInfoX = (int) infoText.getX();
        final int upperInfoY = (int) infoText.getY();
        final int upperPercentX = (int) percentText.getX();
        final int upperPercentY = (int) percentText.getY();

        final float upperListY = listSourceLayout.getY();
        
        aniAlpha.setEvaluator(new TypeEvaluator<Object>() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // 数据的变形
                float h = 0.35f + 0.65f * fraction;
                speedBoostView.setScaleX(h);
                speedBoostView.setScaleY(h);
                speedBoostView.setX(upperX + (speedViewX - upperX) * fraction);
                speedBoostView.setY(upperY + (speedViewY - upperY) * fraction);
                infoText.setX(upperInfoX + (infoX - upperInfoX) * fraction);
                infoText.setY(upperInfoY + (infoY - upperInfoY) * fraction);
                percentText.setX(upperPercentX + (percentX - upperPercentX) * fraction);
                percentText.setY(upperPercentY + (percentY - upperPercentY) * fraction);
                listSourceLayout.setY(upperListY + dY * fraction);
                return null;
            }
        });

        aniAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scaleLayout.setIsDraggedUp(true);
                scaleLayout.setIsDownAniRuning(false);
                listHeadExpanded = false;
                listLayoutParams.height = listHeight;
                listSourceLayout.setLayoutParams(listLayoutParams);
            }
        });

        aniAlpha.start();
    }
    
    /**
     * Puts up to three app icons into the slots and animates them. One app uses the middle slot,
     * two use the left and right slots, and three use all of them in order. Apps after the third
     * get no icon.
     */
    public void cleanAnimation(List<AppBoostItem> la) {
        bitOne = (ImageView) findViewById(R.id.iv_bit_one);
        bitTwo = (ImageView) findViewById(R.id.iv_bit_two);
        bitThree = (ImageView) findViewById(R.id.iv_bit_three);
        int s = la.size() > 3 ? 3 : la.size();
        for (int i = 0; i < s; i++) {
            AppBoostItem ai = la.get(i);
            if (s == 1) {
                bitTwo.setImageDrawable(ai.icon);
                startAnimation(1);
            } else if (s == 2) {
                if (i == 0) {
                    bitOne.setImageDrawable(ai.icon);
                    startAnimation(0);
                } else if (i == 1) {
                    bitThree.setImageDrawable(ai.icon);
                    startAnimation(2);
                }
            } else if (s == 3) {
                if (i == 0) {
                    bitOne.setImageDrawable(ai.icon);
                } else if (i == 1) {
                    bitTwo.setImageDrawable(ai.icon);
                } else if (i == 2) {
                    bitThree.setImageDrawable(ai.icon);
                } 
                startAnimation(i);
            }
        }
    }
    
    /**
     * Maps slot 0, 1 or 2 to the left, middle or right icon, with a horizontal offset of -20, 0 or
     * 20 dp and a tilt of -30, 0 or 30 degrees. The icon then shrinks to 0.6 over 500 ms.
     */
    public void startAnimation(int visable) {
        float xmargin = 0f;
        final int angle;
        final ImageView bitView;
        switch (visable) {
            case 0:
                bitView = bitOne;
                xmargin = -DimenUtils.dp2Px(20);
                angle = -30;
                break;
            case 1:
                bitView = bitTwo;
                xmargin = 0;
                angle = 0;
                break;
            case 2:
                bitView = bitThree;
                xmargin = DimenUtils.dp2Px(20);
                angle = 30;
                break;
            default:
                angle = 0;
                bitView = null;
                break;
        }
        
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(bitView, "translationX", 
                new float[] { xmargin });
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(bitView, "scaleX", 
                new float[] { 0.6f });
        ObjectAnimator animation3 = ObjectAnimator.ofFloat(bitView, "scaleY", 
                new float[] { 0.6f });
        ObjectAnimator animation4 = ObjectAnimator.ofFloat(bitView, "rotation",
                new float[] { 0f, angle });
        
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(animation1, animation2, animation3, animation4);
        animatorSet1.setDuration(500);
        animatorSet1.start();
    }
    
    /**
     * Grays the three icons, then runs two 500 ms sets together: one shrinks the parent to 0.2,
     * the other lifts it 60 dp while fading it out. The end of the fade set finishes the screen
     * with result 3.
     */
    public void endAnimation(final View parent) {
        imgGray(bitOne);
        imgGray(bitTwo);
        imgGray(bitThree);
        ObjectAnimator animation5 = ObjectAnimator.ofFloat(parent, "scaleX",
                new float[] { 0.2f });
        ObjectAnimator animation6 = ObjectAnimator.ofFloat(parent, "scaleY",
                new float[] { 0.2f });
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.setDuration(500).setInterpolator(
                new AccelerateInterpolator());
        animatorSet2.playTogether(animation5, animation6);

        float y = parent.getY();
        ObjectAnimator animation7 = ObjectAnimator.ofFloat(parent, "Y",
                new float[] { y, y - DimenUtils.dp2Px(60) });
        ObjectAnimator animation8 = ObjectAnimator.ofFloat(parent, "alpha",
                new float[] { 1.0f, 0.0f });

        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.setDuration(500).setInterpolator(
                new AccelerateInterpolator());
        animatorSet3.playTogether(animation7, animation8);

        animatorSet3.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                finishWithResult(3);
            }
        });

        animatorSet3.start();
        animatorSet2.start();
    }
    
    /**
     * Zero saturation turns the icon grayscale, and an alpha of 128 out of 255 makes it about half
     * transparent.
     */
    public void imgGray(ImageView imageView) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        imageView.setColorFilter(colorFilter);
        imageView.setAlpha(128); 
    }
    
    /**
     * Increments the total and today's boost counters and stamps the boost time, which BoostStats
     * keeps.
     */
    private void recordBoostStats() {
        int cleanTimes = BoostStats.getCleanTimes(getApplicationContext());
        BoostStats.setCleanTimes(getApplicationContext(), cleanTimes + 1);
        int todayBoostTimes = BoostStats.getTodayBoostTimes(getApplicationContext());
        BoostStats.setTodayBoostTimes(getApplicationContext(), todayBoostTimes + 1);
        BoostStats.setLastBoostTime(getApplicationContext(), 
        		System.currentTimeMillis());
    }
    
    private void killNextApp() {
        try {
        	// Once set, back navigation and the ignore-list button stay blocked for the rest of
        	// this screen, which then ends through finishWithResult.
        	isCleaning = true;
        	
            // Consumes selectedApps from the front, one app per call, and reschedules itself every
            // 200 ms until the list is empty. After that it moves on to the optimize labels, or to
            // the end animation when there are none. Any exception is reported and ends the screen
            // with result 3.
            AppBoostItem suggest = selectedApps.remove(0);
            
            appKiller.killapp(this, suggest.packageName);

            if (selectedApps.size() > 0) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        killNextApp();
                    }
                };
                handler.postDelayed(runnable, 200);
            } else {
            	if (wirelessItems.size() > 0) {
            		showNextOptimizeItem();
            	} else {
            		RelativeLayout rl_img_source = (RelativeLayout) findViewById(R.id.rl_img_source);
                    endAnimation(rl_img_source);
            	}
            }
        } catch (Exception e) {
            FlurryAgent.onError(
                    "BatterySaverActivity", "SaveAppAnimation", e);
            finishWithResult(3);
        }
    }
    
    
    
    /******************************************************************************************************************
     ******************************************************************************************************************
     * 
     * 获取系统缓存垃圾
     *
     ******************************************************************************************************************
     ******************************************************************************************************************/
    
    // receive the result ended asynchronously
    volatile int statsReceived = 0;
    /**
     * Summed by binder-thread callbacks under the activity lock. The field is volatile so that the
     * main thread reads a current total for message 3.
     */
    volatile long systemCacheSize = 0;
    boolean systemCacheCleaning = false;
    final class PackageSizeObserver extends IPackageStatsObserver.Stub {
        @Override
        @SuppressLint("NewApi")
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            try {
                // From API 14 the external cache size is added to the internal cache size. Below
                // that, only cacheSize is read. Callbacks come on several binder threads.
                synchronized (SpeedBoostActivity.this) {
                    if (Build.VERSION.SDK_INT >= 14) {
                    	systemCacheSize += pStats.cacheSize + pStats.externalCacheSize;
                    } else {
                    	systemCacheSize += pStats.cacheSize;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	 // The callback is counted in finally, so a failed or throwing callback still
            	 // advances statsReceived and the waiting loop in scanThread can finish before its
            	 // timeout.
            	 if (!scanTimedOut) {
                     handler.sendEmptyMessage(3);
                 }
                
                 synchronized (SpeedBoostActivity.this) {
                     statsReceived++;
                 }
            }
        }
    }
    
    /**
     * Resets the timeout flag, the cache total, the callback count and the start time before
     * issuing one asynchronous size request per installed package. Results arrive later in
     * PackageSizeObserver.
     */
    private void scanPackageCaches() {
        try {
            scanTimedOut = false;
            systemCacheSize = 0;
            statsReceived = 0;
            scanStartTime = System.currentTimeMillis();
            if (installedApps != null) {
                for (ApplicationInfo packageInfo : installedApps) {
                    // time out handling
                    if (scanTimedOut) return;

                    getPackageCacheSize(packageInfo.packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Calls the hidden getPackageSizeInfo through reflection. From API 17 it also takes a user id,
     * derived from this process's uid with the platform's 100000-per-user layout. Example: uid
     * 1010123 gives user 10. Errors are printed and the package is skipped.
     */
    @SuppressWarnings("rawtypes")
    protected void getPackageCacheSize(String pkgName) {
        if (pkgName != null) {
            try {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if (currentapiVersion >= 17) {
                    Method method = packageManager.getClass().getDeclaredMethod(
                            "getPackageSizeInfo", new Class[]{String.class, int.class,
                                        IPackageStatsObserver.class});
                    method.invoke(packageManager, new Object[]{pkgName, 
                    		android.os.Process.myUid() / 100000,
                    		new PackageSizeObserver()});
                } else {
                    Method method = packageManager.getClass().getDeclaredMethod(
                            "getPackageSizeInfo", new Class[]{String.class,
                                        IPackageStatsObserver.class});
                    method.invoke(packageManager, new Object[]{pkgName, new PackageSizeObserver()});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Caches the row views of item_flowlist_speed so that recycled rows skip the findViewById
     * calls.
     */
    private static final class ViewHolder {
        TextView sizeText;
        ImageView icon;
        CheckBox checkBox;
        TextView nameText;
        
        BatteryProgressBar progressBar;
        TextView connectText;
    }
    
    /**
     * Shows allApps as a single section, or as no section while the list is empty.
     */
    private SectionAdapter scanAdapter = new SectionAdapter() {
        @Override
        public int getSectionCount() {
            int sections = allApps != null && allApps.size() > 0 ? 1 : 0;

            return sections == 0 ? 0 : 1;
        }

        @Override
        public int getCountForSection(int section) {
            return allApps.size();
        }

        @Override
        public Object getItem(int section, int position) {
            if (allApps == null) {
                return null;
            }
            return allApps.get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public View getItemView(int section, int position, View convertView,
                ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                LayoutInflater lif = LayoutInflater.from(SpeedBoostActivity.this.getApplicationContext());
                view = lif.inflate(R.layout.item_flowlist_speed, parent, false);
                holder = new ViewHolder();
                
                holder.sizeText = (TextView) view.findViewById(R.id.flow_size);
                holder.icon = (ImageView) view.findViewById(R.id.process_icon);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.nameText = (TextView) view.findViewById(R.id.tv_processname);
                
                holder.progressBar = (BatteryProgressBar) view.findViewById(R.id.ranking_battery_progress);
                // The icon carries its row's checkbox and the checkbox carries the bound item,
                // which checkedListener reads.
                holder.icon.setTag(holder.checkBox);
                holder.checkBox.setOnCheckedChangeListener(checkedListener);
                
                holder.connectText = (TextView) view.findViewById(R.id.connect_count);
                
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            AppBoostItem suggest = allApps.get(position);            
            holder.sizeText.setText(FileSizeUtils.formatFileSize(SpeedBoostActivity.this, 
            		suggest.trafficSize));
            holder.icon.setImageDrawable(suggest.icon);
            holder.nameText.setText(suggest.appName);
            
            holder.checkBox.setTag(suggest);
            holder.checkBox.setChecked(suggest.selected);
                      
            holder.progressBar.setProgress(suggest.getRate());
            holder.connectText.setText(FormatUtils.formatNumber(SpeedBoostActivity.this, 
            		suggest.getTcpEstablishedCount() + suggest.getTcpListenCount()));
            return view;
        }

        @Override
        public int getClickSubViewResId() {
            return 0;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView,
                ViewGroup parent) {
            convertView = getLayoutInflater().inflate(
                    R.layout.battery_saver_section, parent, false);
            TextView tvSection = ((TextView) convertView
                    .findViewById(R.id.tv_runningProcessTxt));
            // The static kind picks the header text. Push mode sets it to 4 in buildPushedAppList.
            switch (AppBoostItem.kind) {
            case 1:
            	tvSection.setText(R.string.recent_current_day);
            	break;
            case 2:
            	tvSection.setText(R.string.recent_restart_phone);
            	break;
            case 3:
            	tvSection.setText(R.string.running_apps);
                break;
            case 4:
            	tvSection.setText(R.string.back_connect_network_app);
            	break;
            }
            // Outside push mode, a launch type overrides that text.
            if (entryType != -1 && !fromPush) {
            	tvSection.setText(entryType == 5 ? 
            			R.string.recent_halfhour : R.string.recent_overproof);
            }
            TextView count = (TextView) convertView
                    .findViewById(R.id.power_consuming_number);
            count.setVisibility(View.VISIBLE);
            count.setText(FormatUtils.formatNumber(SpeedBoostActivity.this, allApps.size()));
            count = (TextView) convertView
                    .findViewById(R.id.power_consuming_number2);
            // The unit is singular only for a single app.
            if (allApps.size() > 1) {
            	count.setText("Apps");
            } else {
            	count.setText("App");
            }

            return convertView;
        }

        @Override
        public PinnedHeaderListView.OnSubViewClickListener getOnSubViewClickListener() {
            return null;
        }
    };
}
