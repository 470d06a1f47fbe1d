/*
 * Hosts the app's three main pages (home, data plan, Wi-Fi connect) in a pager with tab labels, a
 * sliding triangle indicator, a side drawer, a Wi-Fi on/off button and an animated gift ad button.
 * onCreate builds the views and pages, registers for EventBus events and calls initData before
 * listener, because listener uses the SideMenu that initData creates, and onResume starts the
 * rotate animation that initData builds. The launch intent's "fragment_index" extra picks the
 * starting tab, applied in handleIntent from onResume and onNewIntent. The first visit to the plan
 * tab can show a firewall reminder that locks tab switching until enableAppBar finds the reminder
 * flag set.
 */
package com.belvilix.easynet.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.R;
import com.belvilix.easynet.adapter.MainPagerAdapter;
import com.belvilix.easynet.dataplan.DataPlanFragment;
import com.belvilix.easynet.dataplan.HomeFragment;
import com.belvilix.easynet.dataplan.WifiConnectFragment;
import com.belvilix.easynet.eventbus.message.EventCloseNewsPages;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.eventbus.message.EventPageBackground;
import com.belvilix.easynet.eventbus.message.EventWifiStateChanged;
import com.belvilix.easynet.eventbus.message.EventWifiSwitch;
import com.belvilix.easynet.eventbus.message.FinishActivityEvent;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.FirewallManager;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.ui.menu.SideMenu;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.SpeedTester;
import com.belvilix.easynet.utils.StatusBarUtils;
import com.belvilix.easynet.view.NotScrollViewPager;
import com.belvilix.easynet.view.VriangleView;
import com.belvilix.easynet.weather.Address;
import com.belvilix.easynet.weather.LocationCallback;
import com.belvilix.easynet.weather.LocationHelper;

import de.greenrobot.event.EventBus;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements HomeFragment.Callback and SideMenu.MenuCallback, and menuClick closes the drawer so a
 * menu choice also dismisses it.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, HomeFragment.Callback, SideMenu.MenuCallback {

	/**
	 * Page order in this pager is fixed by the fragments list: 0 home, 1 data plan, 2 Wi-Fi
	 * connect.
	 */
	private NotScrollViewPager viewPager;
	private List<Fragment> fragments;
	private MainPagerAdapter pagerAdapter;
	/**
	 * Bound to the same view id as viewPager, so both fields point at one pager; this one is used
	 * for background colors and returned by getViewpager.
	 */
	private NotScrollViewPager pageContainer;
	/**
	 * Follows the pager's scroll position as a fractional page index and is told the page count in
	 * onCreate.
	 */
	VriangleView vriangleView;
	ImageView wifiSelector;

	private DrawerLayout drawerLayout;
	private LinearLayout leftDrawer;
	private RotateAnimation rotateAnimation;
	private ImageView adEggImage;
	private FrameLayout goldenBallsAd;
	private WifiManager wifiManager;

	HomeFragment homeFragment;
	WifiConnectFragment wifiFragment;
	DataPlanFragment dataPlanFragment;

	/**
	 * Set in onPageSelected; it is still 0 when onCreate calls setCurrentItem, so the home page
	 * shows first unless the intent picks another tab.
	 */
	public int currentPage;
	private SideMenu slideEnabler;

	/**
	 * Two back presses less than this many milliseconds apart exit the app.
	 */
	private final long exitInterval = 2000;
	/**
	 * Starts at 0, so the first back press is always far outside the interval and only shows the
	 * hint toast.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Time of the last accepted gift-ad click; later clicks within 1000 ms of it are ignored.
	 */
	private long lastGoldenBallClick = 0;
	private boolean pendingFlag = false;

	private ApplicationEx app = null;
	/**
	 * Holds the "firewall first remind dialog" flag that the plan-tab check writes and
	 * enableAppBar reads.
	 */
	PreferenceStore remindPrefs;

	/**
	 * AQuery helper used to bind tab clicks to methods by name and to enable or disable the tab
	 * labels; cleared in onDestroy.
	 */
	private AQuery viewBinder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		com.belvilix.easynet.utils.StatusBarUtils.translucentStatusBar(this, true);
		remindPrefs = new PreferenceStore(this);
		app = (ApplicationEx) getApplication();
		setContentView(R.layout.activity_main);
		viewPager = (NotScrollViewPager) findViewById(R.id.viewpager);
		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		pageContainer = (NotScrollViewPager) findViewById(R.id.viewpager);
		leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		wifiSelector = (ImageView) findViewById(R.id.wifi_selecter);
		goldenBallsAd = (FrameLayout) findViewById(R.id.goldenballs_ad);
		adEggImage = (ImageView) findViewById(R.id.iv_ad_egg);
		vriangleView = (VriangleView) findViewById(R.id.vriangle_view);
		vriangleView.setType(2);
		vriangleView.setColor(android.graphics.Color.WHITE);
		vriangleView.setReversal(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View view=findViewById(R.id.ll_top_action);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
			layoutParams.topMargin = DimenUtils.dp2Px(26);
			view.setLayoutParams(layoutParams);
		}
		// The button icon starts from the current Wi-Fi state; WIFI_STATE_UNKNOWN matches no case
		// and leaves the layout's icon in place.
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		switch (wifiManager.getWifiState()) {
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:
				wifiSelector.setImageResource(R.drawable.wifi_off);
				break;
			case WifiManager.WIFI_STATE_ENABLING:
			case WifiManager.WIFI_STATE_ENABLED:
				wifiSelector.setImageResource(R.drawable.wifi_on);
				break;
		}
		Intent intent = getIntent();

		int tabIndex = intent.getIntExtra("fragment_index", 255);

		// The order of adds below defines the page indices that handleIntent, the tab handlers and
		// onPageSelected rely on.
		fragments = new ArrayList<>();
		homeFragment = new HomeFragment();
		homeFragment.setCallback(this);
		fragments.add(homeFragment);
		dataPlanFragment = new DataPlanFragment();
		fragments.add(dataPlanFragment);
		wifiFragment = new WifiConnectFragment();
		fragments.add(wifiFragment);

		pagerAdapter = new MainPagerAdapter(getFragmentManager(), fragments, this);
		viewPager.setAdapter(pagerAdapter);
		// Handles page changes: analytics, the plan-tab firewall and VPN checks, and tab label
		// colors.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				currentPage = index;
				switch (currentPage) {
					case 0: // 首页
						if (null != homeFragment) {
							FlurryAgent.logEvent("主界面--Main--首页--显示--selected");
						}
						break;
					case 1: // 流量套餐
						if (null != dataPlanFragment) {
							//首次进入流量套餐，需提示用户开启防火墙

							boolean isAlreadyRemind = remindPrefs.getBoolean("fireall_first_remind_dialog_is_open", false);
							// The reminder is shown only once: when the VPN feature is supported,
							// no reminder was shown yet, it is not enabled and the firewall has no
							// VPN authorization. disableAppBar locks swiping and tabs, and the
							// flag written right after lets the next onResume unlock them.
							if(DataUsageManager.getInstance(MainActivity.this).isSuppertNMVPN()
									&&!isAlreadyRemind
									&&!DataUsageManager.getInstance(MainActivity.this).isEnableNMVPN()
									&&!FirewallManager.initInstance(MainActivity.this).isFirewallVpnAuthorization()){
								disableAppBar();
								ActivityNavigator.toFirewallFirstRemindDialog(MainActivity.this);
								remindPrefs.setBoolean("fireall_first_remind_dialog_is_open", true);
							}
							// When the VPN feature is both supported and enabled, each visit to
							// the plan tab checks that the system VPN consent is still in place.
							if(DataUsageManager.getInstance(MainActivity.this).isSuppertNMVPN() && DataUsageManager.getInstance(MainActivity.this).isEnableNMVPN()){
								try {
									// prepare returns null when consent was already given.
									// Otherwise the returned intent asks the user, and the answer
									// comes back in onActivityResult with request code REQUEST_VPN.
									Intent prepare = VpnService.prepare(MainActivity.this);
									if (prepare != null) {
										MainActivity.this.startActivityForResult(prepare, FirewallManager.REQUEST_VPN);
									}
								} catch (Exception e) {
									Logger.e("MainActivity", "VpnService.prepare failed: " + e);
								}
							}

							FlurryAgent.logEvent("主界面--Main--套餐--显示--selected");
						}
						break;
					case 2: // WIFI连接
						if (null != wifiFragment) {
							FlurryAgent.logEvent("主界面--Main--WIFI链接--显示--selected");
						}
						break;
				}
				((TextView) findViewById(R.id.txt_home)).setTextColor(getResources()
						.getColor(currentPage == 0 ? R.color.main_page_wifi_color1 : R.color.main_page_wifi_color2));
				((TextView) findViewById(R.id.txt_plan)).setTextColor(getResources()
						.getColor(currentPage == 1 ? R.color.main_page_wifi_color1 : R.color.main_page_wifi_color2));
				((TextView) findViewById(R.id.txt_wifilist)).setTextColor(getResources()
						.getColor(currentPage == 2 ? R.color.main_page_wifi_color1 : R.color.main_page_wifi_color2));
			}

			@Override
			public void onPageScrolled(int itemIndex, float offset, int offsetPixels) {
				// Passes a fractional position, e.g. halfway from page 0 to page 1 gives 0.5, so
				// the indicator moves with the finger.
				vriangleView.setState((float) itemIndex + offset);
			}

			@Override
			public void onPageScrollStateChanged(int index) {
			}
		});
		viewPager.setCurrentItem(currentPage, false);
		// A limit of 3 covers all three pages, so none of the fragments is torn down when the user
		// switches away.
		viewPager.setOffscreenPageLimit(3);

		vriangleView.setPageCount(fragments.size());

		viewBinder = new AQuery(this);
		// AQuery calls each named method by reflection with the clicked View, so onHome,
		// onWifiConnectionAction, onDataPlanAction, onGoldenballsAd and openSideslip must stay
		// public, take one View and keep these names.
		viewBinder.id(R.id.txt_home).clicked(this, "onHome");
		viewBinder.id(R.id.txt_wifilist).clicked(this, "onWifiConnectionAction");
		viewBinder.id(R.id.txt_plan).clicked(this, "onDataPlanAction");
		viewBinder.id(R.id.goldenballs_ad).clicked(this, "onGoldenballsAd");
		viewBinder.id(R.id.sideslip_menu).clicked(this, "openSideslip");

		// Sticky registration delivers the latest sticky events at once; the check avoids
		// registering twice, which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}
		// Must run before listener, which calls setCallBack on the SideMenu created here.
		initData();
		try {
			// On success the speed-test switch is fetched for the found coordinates; on failure,
			// or if the lookup throws, it is fetched with 0, 0 instead.
			LocationHelper.initInstance(this).getLocationAddress(new LocationCallback<Address>() {
				@Override
				public void onSuccess(Address address) {
					Logger.d("Easy_Net", "" + address.latitude +","+ address.longitude);

					SpeedTester.getSwitchFromServer(MainActivity.this, address.latitude, address.longitude);

					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("定位请求", "定位成功");
					FlurryAgent.logEvent("主页面--定位请求", flurryParams);
				}

				@Override
				public void onFailure(int errorCode, String errorMsg) {
					Logger.d("Easy_Net", "failed");
					SpeedTester.getSwitchFromServer(MainActivity.this, 0, 0);

					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("定位请求", "定位失败");
					FlurryAgent.logEvent("主页面--定位请求", flurryParams);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			SpeedTester.getSwitchFromServer(MainActivity.this, 0, 0);
		}
		listener();
		EventMessage.postRemoteAndLoal(new EventCloseNewsPages(), false);

		// Fills the data-usage database on a background thread only when it has no rows, so after
		// the first fill later launches skip initDB.
		if(DataUsageManager.getInstance(this).isSuppertNMVPN()) {
			//检查并初始化流量db
			new Thread(new Runnable() {
				@Override
				public void run() {
					DataUsageManager dum = DataUsageManager.getInstance(MainActivity.this);
					if(dum.dataCount() == 0) {
						dum.initDB();
					}
				}
			}).start();
		}
	}

	/**
	 * Wires the side menu callback, the drawer slide listener and the Wi-Fi button; relies on
	 * slideEnabler already being created by initData.
	 */
	public void listener() {
		slideEnabler.setCallBack(this);
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {


			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Enables the side menu as soon as the drawer starts to slide.
				if (null != slideEnabler) {
					slideEnabler.enable();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {

			}

			@Override
			public void onDrawerClosed(View drawerView) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});

		// Toggles Wi-Fi from its current state: disabled turns it on, enabled turns it off, and
		// each toggle posts EventWifiSwitch for other subscribers. The other states only change
		// the icon, so a tap during a transition does not start another change.
		wifiSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null == wifiManager) {
					return;
				}
				switch (wifiManager.getWifiState()) {
					case WifiManager.WIFI_STATE_DISABLING :
						wifiSelector.setImageResource(R.drawable.wifi_off);
						break;
					case WifiManager.WIFI_STATE_DISABLED :
						wifiManager.setWifiEnabled(true);
						EventBus.getDefault().post(new EventWifiSwitch(true));
						wifiSelector.setImageResource(R.drawable.wifi_on);
						FlurryAgent.logEvent("主界面--Main--WiFi开");
						break;
					case WifiManager.WIFI_STATE_ENABLING :
						wifiSelector.setImageResource(R.drawable.wifi_on);
						break;
					case WifiManager.WIFI_STATE_ENABLED :
						wifiManager.setWifiEnabled(false);
						EventBus.getDefault().post(new EventWifiSwitch(false));
						wifiSelector.setImageResource(R.drawable.wifi_off);
						FlurryAgent.logEvent("主界面--Main--WiFi关");
						break;
					case WifiManager.WIFI_STATE_UNKNOWN :
						wifiSelector.setImageResource(R.drawable.wifi_on);
						break;
				}
			}

		});
	}

	/**
	 * Keeps the button icon in line with Wi-Fi state changes reported through EventBus, including
	 * changes made outside this screen.
	 */
	public void onEventMainThread(EventWifiStateChanged event) {
		if (event.isEnable()) {
			wifiSelector.setImageResource(R.drawable.wifi_on);
		} else {
			wifiSelector.setImageResource(R.drawable.wifi_off);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry Agent initial.
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setLogLevel(Log.VERBOSE);
		FlurryAgent.setLogEvents(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Intentionally does not call super().
	}

	@Override
	protected void onResume() {
		super.onResume();
		enableAppBar();
		// Applying the intent here as well as in onNewIntent lets a launch with "fragment_index"
		// pick the tab after the pager is ready; handleIntent removes the extra so a later resume
		// does not switch again.
		handleIntent(getIntent());
		if (AdManager.hasFBApp(this))
			adEggImage.setImageResource(R.drawable.gift);
		else
			adEggImage.setImageResource(R.drawable.gift_ad);
		// Plays the short wobble built in initData each time the screen resumes.
		goldenBallsAd.startAnimation(rotateAnimation);
		FlurryAgent.logEvent("主界面--Main--显示主窗体");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent first asks any open news pages to close, then switches tab from the new
		// intent's extra.
		EventMessage.postRemoteAndLoal(new EventCloseNewsPages(), false);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// The default 255 is out of range, so an intent without the extra changes nothing; only 0,
		// 1 and 2 switch tabs, e.g. 1 opens the data plan page.
		int tabIndex = intent.getIntExtra("fragment_index", 255);
		if (tabIndex >= 3 || tabIndex < 0) {
			return;
		}
		intent.removeExtra("fragment_index");
		viewPager.setCurrentItem(tabIndex, false);
		// The tab has already been switched by this point; the two entry checks only choose which
		// analytics event is logged.
		if (isEnterToolsbar(intent)) {
			if (tabIndex == 0) {
				FlurryAgent.logEvent("主界面--Main--首页--工具栏");
			} else if (tabIndex == 1) {
				FlurryAgent.logEvent("主界面--Main--套餐--工具栏");
			} else if (tabIndex == 2) {
				FlurryAgent.logEvent("主界面--Main--WiFi连接--工具栏");
			}
		} else if (isEnterSaveResult(intent)) {
			if (tabIndex == 1) {
				FlurryAgent.logEvent("主界面--Main--防火墙--结果页引导");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen always closes the side drawer.
		closeSlideslip();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		viewBinder.clear();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onBackPressed() {
		Date date = new Date();
		long backPressTime = date.getTime();
		// An open drawer takes the back press first and is closed without counting toward the exit
		// check.
		if (closeSlideslip()) {
			return;
		}
		// E.g. presses at 10000 ms and 11500 ms differ by 1500 < 2000 and exit; at 12500 ms the
		// gap is 2500, so the toast shows and the timer restarts. On exit the process is ended 200
		// ms after finish.
		if (backPressTime - lastBackPressTime < exitInterval) {
			FlurryAgent.logEvent("ExitApplication");
			finish();
			new Handler().postDelayed(new Runnable() {

				public void run() {
					System.exit(0);
				}

			}, 200);
		} else {
			lastBackPressTime = backPressTime;
			// No toast is shown while the activity is already finishing.
			if (!isFinishing()) {
				Toast.makeText(this, getResources().getString(R.string.quithint), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// action lisenter part begin.
	public void onWifiConnectionAction(View v) {
		FlurryAgent.logEvent("主界面--Main--WIFI链接点击");
		fbLog("home_tab_wifi_click");
		viewPager.setCurrentItem(2, false);
		// A color of 0 is fully transparent, clearing any background set through
		// EventPageBackground.
		pageContainer.setBackgroundColor(0);
	}

	public void onDataPlanAction(View v) {
		FlurryAgent.logEvent("主界面--Main--流量套餐点击");
		fbLog("home_tab_dataplan_click");
		viewPager.setCurrentItem(1, false);
		pageContainer.setBackgroundColor(0);
	}

	public void onHome(View v) {
		FlurryAgent.logEvent("主界面--Main--首页点击");
		viewPager.setCurrentItem(0, false);
	}

	public void onGoldenballsAd(View v) {
		FlurryAgent.logEvent("主界面--Main--金蛋点击");
		fbLog("golden_ball_click");
		long current = System.currentTimeMillis();
		// E.g. a click at 5000 ms after one accepted at 4500 ms is ignored; one at 5600 ms opens
		// the ad and becomes the new reference.
		if (current - lastGoldenBallClick > 1000) {
			lastGoldenBallClick = current;
			ActivityNavigator.toGoldenballAd(this);
		}

	}

	public void openSideslip(View v) {
		if (!drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.openDrawer(leftDrawer);
		}
	}

	/**
	 * Returns true only when the drawer was open and has been closed, which lets onBackPressed
	 * consume the press.
	 */
	public boolean closeSlideslip() {
		boolean result = false;
		if (drawerLayout.isDrawerOpen(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
			result = true;
		}
		return result;
	}

	// action lisenter part stop

	public void initData() {

		// Runs first, so the launching intent can open the WhatsNew page before the rest of setup.
		openWhatsNewActivity();

		slideEnabler = new SideMenu(this);
		app.loadAdClose(this);
		// Swings from 5 to -5 degrees around the bottom center of the view (x 0.5, y 1); 60 ms
		// with 6 reverse repeats gives 7 runs, about 420 ms of wobble.
		rotateAnimation = new RotateAnimation(5, -5, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 1);
		rotateAnimation.setRepeatCount(6);
		rotateAnimation.setDuration(60);
		rotateAnimation.setRepeatMode(Animation.REVERSE);

		// Each home-screen shortcut is requested once; the flag is committed before the broadcast,
		// so the request is not repeated even if the launcher ignores it.
		if (!ApplicationEx.getInstance().getGlobalSettingPreference().getBoolean("create_clean_short_cut", false)) {
			ApplicationEx.getInstance().getGlobalSettingPreference().edit().putBoolean("create_clean_short_cut", true).commit();
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.setClassName(this, BoostShortcutsActivity.class.getName());
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The launcher install-shortcut broadcast takes the icon, target intent and name as
			// extras, and "duplicate" false asks it not to add a second copy.
			Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			//添加快捷键图标
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon_shortcut_boost);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,icon);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
			addIntent.putExtra("duplicate", false);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.boost));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(addIntent);
		}

		if (!ApplicationEx.getInstance().getGlobalSettingPreference().getBoolean("create_signal_short_cut", false)) {
			ApplicationEx.getInstance().getGlobalSettingPreference().edit().putBoolean("create_signal_short_cut", true).commit();
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			// Unlike the boost shortcut, the signal shortcut's target intent carries the
			// "is_scale" extra.
			shortcutIntent.putExtra("is_scale",true);
			shortcutIntent.setClassName(this, SignalShortcutsActivity.class.getName());
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			//添加快捷键图标
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon_shortcut_signal);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,icon);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
			addIntent.putExtra("duplicate", false);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.signal_boost));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(addIntent);
		}
	}

	/**
	 * Returns the main pager, the same view as viewPager.
	 */
	public ViewPager getViewpager() {
		return pageContainer;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_VPN is the VPN consent request started from the plan tab, and its result is
		// forwarded to dataPlanFragment; other request codes are not handled here.
		switch (requestCode) {
			// REQUEST_VPN is the VPN consent request started from the plan tab, and its result is
			// forwarded to dataPlanFragment. Other request codes are not handled here.
			case FirewallManager.REQUEST_VPN:
				if (dataPlanFragment != null)
					dataPlanFragment.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Lets any EventBus poster close this screen.
	 */
	public void onEventMainThread(FinishActivityEvent evt) {
		finish();
	}

	/**
	 * Lets pages set the pager's background color through EventBus.
	 */
	public void onEventMainThread(EventPageBackground evt) {
		pageContainer.setBackgroundColor(evt.color);
	}

	@Override
	public void onClick(View v) {
		// A click from a view with id close_item moves to the data plan page; other ids are
		// ignored.
		switch (v.getId()) {
			case R.id.close_item :
				viewPager.setCurrentItem(1, false);
				break;

			default :
				break;
		}
	}

	public void enableAppBar(){
		// The flag defaults to true when missing, so the tabs unlock unless the plan-tab check has
		// just locked them; after it sets the flag, the next onResume unlocks them.
		if(remindPrefs!=null && remindPrefs.getBoolean("fireall_first_remind_dialog_is_open", true)){
			viewPager.setScrollAble(true);
			viewBinder.id(R.id.txt_home).enabled(true);
			viewBinder.id(R.id.txt_wifilist).enabled(true);
			viewBinder.id(R.id.txt_plan).enabled(true);
		}
	}

	/**
	 * Stops both swiping and tab clicks until enableAppBar runs.
	 */
	public void disableAppBar(){
		viewPager.setScrollAble(false);
		viewBinder.id(R.id.txt_home).enabled(false);
		viewBinder.id(R.id.txt_wifilist).enabled(false);
		viewBinder.id(R.id.txt_plan).enabled(false);
	}

	private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
		public final void onReceive(Context context, Intent intent) {
			// Only a locale change reloads the default locale; other actions are ignored.
			if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				MainActivity.this.localeHelper.reloadDefaultLocale();
				return;
			}

		}
	};

	@Override
	public void menuClick() {
		this.closeSlideslip();
	}

	/**
	 * Opens the WhatsNew page when the launching intent asks for it.
	 */
	public void openWhatsNewActivity() {
		// Opens the WhatsNew page only when the launching intent carries "openSmartLock" set to
		// true.
		if (getIntent().getBooleanExtra("openSmartLock", false)) {
			ActivityNavigator.toWhatsNewActivity(this);
		}
	}

}
