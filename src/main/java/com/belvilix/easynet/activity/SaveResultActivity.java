/*
 * Shows the result screen after one of the app's tools finishes, choosing a result view from the
 * "start_from" intent extra and the extras that go with it, then filling the lower area with a
 * native ad and at most one promotional function card. onCreate builds everything in one pass: the
 * result view, the ad manager (skipped when the result failed), and either the quick-charge card
 * or, when quick charge is already on, a firewall VPN card whose FirewallManager callbacks drive a
 * loading dialog. Heights measured in a posted runnable are shared with prepareAdAnim, which
 * enlarges the scroll content before the result view's ad animation runs. onResume starts that ad
 * animation and the delayed bounce of the praise button once layout is done, and onDestroy drops
 * all pending handler work.
 */
package com.belvilix.easynet.activity;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.R;
import com.belvilix.easynet.dialog.LoadingDialog;
import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.eventbus.message.EventFirewallUpdataData;
import com.belvilix.easynet.eventbus.message.EventHomeRefresh;
import com.belvilix.easynet.eventbus.message.EventMessage;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.BatteryChargeManager;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.manager.FirewallManager;
import com.belvilix.easynet.manager.WifiHelper;
import com.belvilix.easynet.utils.AdConfigHelper;
import com.belvilix.easynet.utils.BoostStats;
import com.belvilix.easynet.utils.DataPlanResultView;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.PercentLevelUtils;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.utils.ResultContentView;
import com.belvilix.easynet.utils.ResultPanel;
import com.belvilix.easynet.utils.SpeedBoostResultView;
import com.belvilix.easynet.utils.SpeedResultController;
import com.belvilix.easynet.utils.SpeedTester;
import com.belvilix.easynet.utils.StatusBarUtils;
import com.belvilix.easynet.utils.WifiStatusResultView;
import com.belvilix.easynet.dialog.PlayStoreLinks;
import com.belvilix.easynet.view.ActionBar;
import com.belvilix.easynet.view.FontIconView;
import com.belvilix.easynet.view.MarkToast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SaveResultActivity extends BaseActivity {

	private ApplicationEx app;

	private View rootView;

	View scrollView;
	/**
	 * Failure panel; showFailedState makes it visible and fillView receives a numeric state code,
	 * with speed info for speed test failures.
	 */
	private ResultPanel resultPanel;
	/**
	 * Holds the native ad. Its measured height becomes adContainerHeight, and it is hidden on
	 * failure or after an ad click in full ad mode.
	 */
	ViewGroup adLayout;
	private View adContainer;
	View scrollRoot;
	/**
	 * The loaded ad's own view, looked up by a different id in each network's load callback;
	 * startAdAnimation does nothing until it is set.
	 */
	private View adView;

	/**
	 * 结果显示的开始入口
	 */
	public int startFrom = -1; // 标记用户是通过哪个入口进入结果页面
	private AdManager nativeAdManager; // 结果页原生广告

	/**
	 * The firewall card is inflated into this container; hideFunctionAd hides it when a full-mode
	 * ad loads.
	 */
	LinearLayout functionAdLayout;

	private boolean adLoaded = false; // 广告是否加载成功
	public boolean adAnimationEnabled = true; // 是否可以播放动画
	private boolean resultFailed = false; // 结果是否失败
	ResultContentView resultContent; // 结果视图

	public void hideFunctionAd() {
		functionAdLayout.setVisibility(View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result is passed on. The VPN authorization started with REQUEST_VPN in
		// authorizationVpn comes back through here.
		if (firewallManager != null)
		{
			firewallManager.getVpnResult(requestCode, resultCode);
		}

	}

	/**
	 * Main-thread handler for the delayed firewall, quick-charge and praise tasks; onDestroy
	 * clears all of its callbacks at once.
	 */
	Handler handler = new Handler();
	/**
	 * Set once the firewall card is inflated; onResume reads it to decide whether there is a card
	 * to swap in for the ad.
	 */
	private boolean firewallAdShown = false;
	private boolean firewallAdInited = false;
	FirewallManager firewallManager;
	View quickChargeView;
	LoadingDialog loadingDialog;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Posted three seconds after openFirewallAnimation. It marks the minimum dialog time as passed
	 * and, only if openFirewallSuccess has already set firewallOpened, closes the dialog and turns
	 * the banner into its success state. If success has not arrived yet, openFirewallSuccess does
	 * the same work later, because it sees firewallAnimDone already true.
	 */
	Runnable firewallTimeoutTask = new Runnable() {

		@Override
		public void run()
		{
			firewallAnimDone = true;
			if (loadingDialog != null && loadingDialog.isShowing() && firewallAnimDone && firewallOpened)
			{
				if (!isFinishing())
				{
					loadingDialog.dismiss();
					final View llFirewall = functionAdLayout.findViewById(R.id.ll_firewall_banner_ad);
					if (llFirewall != null)
					{
						// Disabling the banner keeps a second tap from starting another VPN open.
						llFirewall.setEnabled(false);
						llFirewall.setClickable(false);
						final FontIconView img = (FontIconView) llFirewall.findViewById(R.id.font_icon_img);
						final View msg = llFirewall.findViewById(R.id.firewall_ad_description);
						msg.setVisibility(View.INVISIBLE);
						// The icon spins one full turn in 700 ms; the runnable at 350 ms swaps in
						// the green background and the success title at the midpoint of the spin.
						img.animate().rotationY(360).setDuration(700).start();
						handler.postDelayed(new Runnable() {

							@Override
							public void run()
							{
								img.setBackgroundResource(R.drawable.shape_firewall_green_circle);
								msg.setVisibility(View.GONE);
								((TextView) llFirewall.findViewById(R.id.firewall_ad_title))
										.setText(R.string.save_result_ad_firewall_open_success_des);
							}
						}, 350);

					}
				}
				Toast.makeText(SaveResultActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Both this and firewallOpened must be true before the success state is shown; the timeout
	 * task sets this one, openFirewallSuccess the other.
	 */
	boolean firewallAnimDone = false;

	boolean firewallOpened = false;

	/**
	 * True when the result view is a SpeedResultController or SpeedBoostResultView. It selects the
	 * full ad layouts, the logging labels, and hiding the function card when an ad loads.
	 */
	boolean fullAdMode = false;

	boolean resumed = false; // 是否在执行Activity的onResume

	/**
	 * Keeps the ad-to-card swap in onResume to a single time.
	 */
	boolean functionAdShown = false;

	/**
	 * This and the next two heights are measured in the runnable posted from onCreate and then
	 * read by prepareAdAnim.
	 */
	int adContainerHeight = 0;

	int scrollContentHeight = 0;

	int resultHeadHeight = 0;

	/**
	 * Ensures the ad animation starts at most once, even though startAdAnimation is called from
	 * both onResume and the ad load callbacks.
	 */
	private boolean adAnimStarted = false;

	private ImageView pariseShareView;

	private View contentsWhiteView;

	/**
	 * Set by the ad open and click callbacks; onResume uses it to swap the ad for the function
	 * card after the user returns.
	 */
	private boolean adClicked = false;

	public View getAdLayout() {
		return adContainer;
	}

	public ImageView getPariseShareView() {
		return pariseShareView;
	}

	public View getContentsWhite() {
		return contentsWhiteView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_result);
		StatusBarUtils.translucentStatusBar(this);
		// A missing extra defaults to 1, which selects the speed-boost branch below.
		startFrom = getIntent().getIntExtra("start_from", 1);
		app = (ApplicationEx) getApplication();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The screen width is passed into the result views that need it for their layout.
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
		rootView = findViewById(R.id.llt_root);
		scrollRoot = findViewById(R.id.ll_scroll_root);
		scrollView = findViewById(R.id.scroll_view);
		pariseShareView = (ImageView) findViewById(R.id.iv_action_praise_share);
		contentsWhiteView = findViewById(R.id.v_contents_white);
		adLayout = (ViewGroup) findViewById(R.id.ll_adview);
		adContainer = findViewById(R.id.ll_ad_container);
		functionAdLayout = (LinearLayout) findViewById(R.id.function_ad_layout);
		ActionBar bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setOnBackClickListener(new OnClickListener() {

			@Override
			public void onClick(View paramView) {
				onBackPressed();
			}
		});

		resultPanel = new ResultPanel(this);

		// Runs after the first layout pass so measured heights are valid. The scroll content is
		// made tall enough for the ad to fit below the result head: with a scroll view of 1000 px,
		// a head of 700 px and an ad holder of 500 px, delta is 300, the ad overflows by 200, and
		// the content height becomes 1200.
		scrollRoot.post(new Runnable() {

			@Override
			public void run() {
				if (resultContent != null) {
					resultHeadHeight = resultContent.getResultHeadHeight();
				}
				adContainerHeight = adLayout.getMeasuredHeight();
				int scrollViewHeight = scrollView.getMeasuredHeight();
				int delta = scrollViewHeight - resultHeadHeight;
				if (adContainerHeight > delta) {
					scrollContentHeight = scrollViewHeight + (adContainerHeight - delta);
				} else {
					scrollContentHeight = scrollViewHeight;
				}
				// Fixing the height here makes it the base that prepareAdAnim later grows from.
				scrollRoot.getLayoutParams().height = scrollContentHeight;
				scrollRoot.setLayoutParams(scrollRoot.getLayoutParams());
				scrollRoot.invalidate();
			}
		});


		// 综合测试结果页时去掉底部间距
		if (startFrom == 5) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pariseShareView.getLayoutParams();
			params.bottomMargin = 0;
		}

		// The praise button starts collapsed at scale 0; pariseAnimTask grows it in, and
		// cancelPariseShareAnim can reset it back to 0.
		pariseShareView.setScaleX(0);
		pariseShareView.setScaleY(0);

		// Read once here. It decides whether the praise button is shown at all, and
		// updatePariseShareVisibility relies on it for each successful result.
		agreeShowDialog = BoostStats.getIsAgreeShowDialog(this);

		if (agreeShowDialog) {
			pariseShareView.setImageResource(R.drawable.icon_parise);

			pariseShareView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first attempt targets the Play Store's browser activity by explicit
					// class. Any exception falls through to a plain ACTION_VIEW with the same URI,
					// letting the system choose a handler.
					try {
						Context context = getApplicationContext();
						// 本应用包名
						String appPackageName = context.getPackageName();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								PlayStoreLinks.buildStoreUri(appPackageName));
						intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
						startActivity(intent);
						System.gc();

					} catch (Exception e) {
						// 防止用户手机根本就无应用商店
						Context context = getApplicationContext();
						// 本应用包名
						String appPackageName = context.getPackageName();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								PlayStoreLinks.buildStoreUri(appPackageName));
						startActivity(intent);
					}

					// After either launch, a delayed toast is queued and the stored flag is
					// cleared, so later result screens hide the button.
					markDialog(SaveResultActivity.this);
					// 更新缓存
					BoostStats.setAgreeShowDialog(SaveResultActivity.this, false);
				}
			});
		} else {
			pariseShareView.setVisibility(View.GONE);
		}
		// Each branch logs the entry point and builds resultContent from the extras;
		// updatePariseShareVisibility is called only on success paths. A startFrom value that no
		// case lists leaves resultContent null, which leads to the smaller ad layouts below.
		switch (startFrom) {
			case 1:
			case 7: {
				FlurryAgent.logEvent("结果页面--网速优化");
				// The result view is chosen in this order: result_type 1 gives the boost view with
				// the percent; otherwise start_from 7 gives the boost view with the connection
				// count; otherwise apps equal to 0 gives the boost view; anything else gives the
				// controller with percent, apps and connects.
				int resultType = getIntent().getIntExtra("result_type", 1);
				if (resultType == 1) {
					// 加速结果
					resultContent = new SpeedBoostResultView(this);
					SpeedBoostResultView resultView = (SpeedBoostResultView) resultContent;
					resultView.setContent(resultType, getIntent().getLongExtra("boost_percent", 0));
					updatePariseShareVisibility();

				} else if (getIntent().getIntExtra("start_from", 0) == 7) {
					resultContent = new SpeedBoostResultView(this);
					SpeedBoostResultView resultView = (SpeedBoostResultView) resultContent;
					resultView.setContent(getIntent().getIntExtra("connects", 0));
					updatePariseShareVisibility();

				} else {
					if (getIntent().getIntExtra("apps", 0) == 0) {
						// 加速前状态很好，没有加速必要
						resultContent = new SpeedBoostResultView(this);
						SpeedBoostResultView resultView = (SpeedBoostResultView) resultContent;
						resultView.setContent(resultType, getIntent().getLongExtra("boost_percent", 0));
						updatePariseShareVisibility();

					} else {
						// 优化结果
						resultContent = new SpeedResultController(this, screenWidth);
						SpeedResultController speedView = (SpeedResultController) resultContent;
						speedView.setContentSpeedBoost(getIntent().getLongExtra("boost_percent", 0),
								getIntent().getIntExtra("apps", 0),
								getIntent().getIntExtra("connects", 0),
								this);
						updatePariseShareVisibility();

					}
				}
			}
			break;
			case 2: {
				FlurryAgent.logEvent("结果页面--速度测试");
				long httpSpeed = getIntent().getLongExtra("http_speed", 0);
				// Success needs both the flag and a positive speed; a true flag with a speed of 0
				// still goes to the failure panel.
				if (getIntent().getBooleanExtra("speed_test_success", false) && httpSpeed > 0) {
					// 测试成功
					resultContent = new SpeedResultController(this, screenWidth);
					SpeedResultController speedView = (SpeedResultController) resultContent;
					speedView.setContentSpeed(httpSpeed, getIntent().getLongExtra("dns_speed", 0));
				} else {
					showSpeedTestFailure();
					resultContent = null;
				}
			}
			break;
			case 3: {
				FlurryAgent.logEvent("结果页面--安全检测");
				if (getIntent().getBooleanExtra("security_test_success", false)) {
					// 全部安全
					resultContent = new SpeedResultController(this, screenWidth);
					SpeedResultController speedView = (SpeedResultController) resultContent;
					speedView.setContentSecurity();

					updatePariseShareVisibility();
				} else {
					// 失败
					int step = getIntent().getIntExtra("security_step", -1);
					Integer extra = getIntent().getIntExtra("extra", -1);
					if (step == 1 && (extra == 0 || extra == 1)) {
						// 提示失败
						showFailedState();
						if (extra == 0) {
							resultPanel.fillView(2, null);
						} else if (extra == 1) {
							resultPanel.fillView(1, null);
						}
						resultContent = null;
					} else {
						resultContent = new WifiStatusResultView(this);
						WifiStatusResultView wifiView = (WifiStatusResultView) resultContent;
						wifiView.setContentSecurity(step);
					}
				}
			}
			break;
			case 4: {
				FlurryAgent.logEvent("结果页面--WIFI加速");
				// States 6 and 7 map straight to the same accel code, and state 5 derives a result
				// from the current signal. Any other state leaves resultContent null.
				int state = getIntent().getIntExtra("state", 0);
				int percent = 0;
				switch (state) {
					case 6:
						resultContent = new WifiStatusResultView(this);
						WifiStatusResultView wifiView = (WifiStatusResultView) resultContent;
						wifiView.setContentAccel(6);
						break;
					case 7:
						resultContent = new WifiStatusResultView(this);
						WifiStatusResultView wifiView1 = (WifiStatusResultView) resultContent;
						wifiView1.setContentAccel(7);
						break;
					case 5:
						WifiHelper wifiHelper = new WifiHelper(this);
						WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
						percent = FormatUtils.levelPercent(wifiInfo.getRssi());
						SharedPreferences prefs = getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
						resultContent = new SpeedResultController(this, screenWidth);
						SpeedResultController speedView = (SpeedResultController) resultContent;
						// The checks run in order, so a signal of 95 or more always gives type 1,
						// even on a hotspot already stored. For example, 60 percent on a new BSSID
						// gives type 3 and stores it; the same BSSID next time gives type 2; a
						// signal of 5 or less on a new BSSID gives the failure view with code 8.
						if (percent >= 95) {
							//质量超过95的完美WIFI
							speedView.setContentAccel(1, percent);
							updatePariseShareVisibility();
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("KEY_BSSID", wifiInfo.getBSSID());
							editor.putInt("improve", 0);
							editor.commit();
						} else if (prefs.getString("KEY_BSSID", "").equals(wifiInfo.getBSSID())) {
							//该热点已优化过
							speedView.setContentAccel(2, percent);
							updatePariseShareVisibility();
						} else if (percent < 95 && percent > 5) {
							//质量超过5的合格WIFI
							speedView.setContentAccel(3, percent);
							updatePariseShareVisibility();
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("KEY_BSSID", wifiInfo.getBSSID());
							int improve1 = PercentLevelUtils.percentLevelImprove(percent);
							editor.putInt("improve", improve1);
							editor.commit();
						} else {
							//信号强度不超过5，显示加速失败
							WifiStatusResultView wifiView2 = new WifiStatusResultView(this);
							wifiView2.setContentAccel(8);
							resultContent = wifiView2;
						}
						break;
				}
			}
			break;

			case 6: {
				FlurryAgent.logEvent("结果页面--数据套餐");
				// 数据套餐
				resultContent = new DataPlanResultView(this, screenWidth);
				DataPlanResultView dataPlanView = (DataPlanResultView) resultContent;
				dataPlanView.setContentDataPlan(getIntent().getLongExtra("data_plan_total_value", -1));
				updatePariseShareVisibility();
			}
			break;

			case 8: {
				FlurryAgent.logEvent("结果页面--防火墙");
				DataPlanResultView dataPlanView = new DataPlanResultView(this, screenWidth);
				// When the extra is missing, the VPN is treated as enabled.
				dataPlanView.setContentFirewall(getIntent().getBooleanExtra("nm_vpn_is_enabled", true));
				resultContent = dataPlanView;
			}
			break;

			case 9: {
				FlurryAgent.logEvent("结果页面--防火墙_推荐APP");
				DataPlanResultView dataPlanView = null;
				dataPlanView = new DataPlanResultView(this, screenWidth);
				dataPlanView.setContentFirewallRecommend();
				resultContent = dataPlanView;
				updatePariseShareVisibility();
			}
			break;

			case 5: {
				FlurryAgent.logEvent("结果页面--综合测试");
				adAnimationEnabled = false;
				long httpSpeed = getIntent().getLongExtra("http_speed", 0);
				if (httpSpeed > 0) {
					// 测试成功
					resultContent = new SpeedResultController(this, screenWidth);
					SpeedResultController speedView = (SpeedResultController) resultContent;
					//综合检测  只显示速度
					speedView.setContentAll(httpSpeed);
					//赞赏标记
					updatePariseShareVisibility();
					// FirstChecked moves from 0 to 1 and from 2 to 3 on a successful comprehensive
					// test; the values 1 and 3 are left unchanged.
					SharedPreferences prefs = app.getGlobalSettingPreference();
					switch (prefs.getInt("FirstChecked", 0)) {
						case 0:
							prefs.edit().putInt("FirstChecked", 1).commit();
							break;
						case 1:
							break;
						case 2:
							prefs.edit().putInt("FirstChecked", 3).commit();
							break;
						case 3:
							break;
					}
				} else {
					// resultContent stays null here, and showSpeedTestFailure sets resultFailed,
					// so no ad is initialised below.
					showSpeedTestFailure();
				}
			}
			break;
		}

		// 初始化广告位
		if (!resultFailed) {
			if (resultContent != null && (resultContent instanceof SpeedResultController
					|| resultContent instanceof SpeedBoostResultView)) {
				fullAdMode = true;
				initNativeAd(true);
			} else {
				fullAdMode = false;
				initNativeAd(false);
			}
		}

		// Set when the quick-charge card is inflated; the firewall card is offered only when this
		// stays false, so at most one card appears.
		boolean adShown = false;

		if (!QuickChargeUtils.isQuickChargeOn(this)) {
			// 展示快充功能
			if (fullAdMode) {
				FlurryAgent.logEvent("结果页(fullAd)-展示快充AD");
			} else {
				FlurryAgent.logEvent("结果页-展示快充AD");
			}
			adShown = true;
			ViewStub stub = (ViewStub) findViewById(R.id.vstub_smartlock);
			quickChargeView = stub.inflate();
			final FontIconView img = (FontIconView) quickChargeView.findViewById(R.id.font_icon_img);
			img.setText(R.string.icon_charging);
			final TextView title = (TextView) quickChargeView.findViewById(R.id.firewall_ad_title);
			final TextView msg = (TextView) quickChargeView.findViewById(R.id.firewall_ad_description);
			title.setText(R.string.setting_quick_charge);
			msg.setText(R.string.setting_quick_charge_des);
			// The click turns quick charge on and cancels its notification, disables the card
			// against repeat taps, and plays the same mid-spin swap as the firewall card, with a
			// blue background.
			quickChargeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fullAdMode) {
						FlurryAgent.logEvent("结果页(fullAd)-点击快充AD");
					} else {
						FlurryAgent.logEvent("结果页-点击快充AD");
					}
					quickChargeView.setEnabled(false);
					quickChargeView.setClickable(false);
					QuickChargeUtils.setQuickChargeOn(SaveResultActivity.this, true);
					BatteryChargeManager.cancelQuickChargeNotification(SaveResultActivity.this);
					msg.setText("");
					img.animate().rotationY(360).setDuration(700).start();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							img.setBackgroundResource(R.drawable.shape_firewall_blue_circle);
							msg.setText(R.string.quick_charge_opensuccess_desc);
						}
					}, 350);

				}
			});
		}

		// 防火墙功能的显示(充电广告没有显示的情况下)
		if (!adShown) {
			int resultFrom = startFrom;
			DataUsageManager dataUsage = DataUsageManager.getInstance(SaveResultActivity.this);
			boolean show = false;
			// The card is offered only if the VPN was not accessed today, the device supports the
			// VPN, and it is not already enabled.
			if (!dataUsage.isAccessVpnToday()
					&& dataUsage.isSuppertNMVPN()
					&& !dataUsage.isEnableNMVPN()) {
				// Only entry points 1 to 5 get the card; 6 to 9 never do.
				if (resultFrom == 3 ||
						resultFrom == 4 ||
						resultFrom == 5 ||
						resultFrom == 1 ||
						resultFrom == 2
						) {
					show = true;
				}
			}
			if (show && !isFinishing()) {
				firewallAdShown = true;
				if (fullAdMode) {
					FlurryAgent.logEvent("结果页(fullAd)-展示防火墙AD");
				} else {
					FlurryAgent.logEvent("结果页-展示防火墙AD");
				}
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// The banner layout is attached directly into functionAdLayout, which is why its
				// views are looked up through that container.
				inflater.inflate(R.layout.firewall_banner_ad, functionAdLayout);
				functionAdLayout.findViewById(R.id.ll_firewall_banner_ad).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (firewallManager != null) {
							if (fullAdMode) {
								FlurryAgent.logEvent("结果页(fullAd)-点击防火墙");
							} else {
								FlurryAgent.logEvent("结果页-点击防火墙");
							}
							firewallManager.openFirewallVpn();
							// Recording today's access makes the isAccessVpnToday check above hide
							// the card on later result screens that day.
							DataUsageManager.getInstance(SaveResultActivity.this).updateVpnAccessDay();
						}
					}
				});
				TextView textView = (TextView) functionAdLayout.findViewById(R.id.firewall_ad_description);
				textView.setText(getString(R.string.save_result_ad_firewall_des)
						+ getString(R.string.firewall_ad_show_des));
				// The manager is created once per activity. Its receiver is registered here and
				// unregistered in onDestroy.
				if (firewallManager == null) {
					firewallManager = FirewallManager.initInstance(SaveResultActivity.this);
					if (firewallManager != null) {
						firewallManager.registerFirewallReceiver();
					}
					firewallManager.setFirewallListener(new FirewallManager.FirewallListener() {

						@Override
						public void openFirewallSuccess()
						{
							// Posts the firewall update event, then marks the VPN opened. The
							// dialog and banner are finished here only if the three-second timer
							// has already fired; otherwise firewallTimeoutTask finishes them.
							EventMessage.postRemoteAndLoal(new EventFirewallUpdataData(false), false); // 发布防火墙打开或关闭的事件
							firewallOpened = true;
							if (loadingDialog != null && loadingDialog.isShowing() && firewallAnimDone
									&& firewallOpened) {
								if (!isFinishing()) {
									loadingDialog.dismiss();
									final View llFirewall = functionAdLayout.findViewById(R.id.ll_firewall_banner_ad);
									if (llFirewall != null)
									{
										llFirewall.setEnabled(false);
										llFirewall.setClickable(false);
										final FontIconView img = (FontIconView) llFirewall
												.findViewById(R.id.font_icon_img);
										final View msg = llFirewall.findViewById(R.id.firewall_ad_description);
										msg.setVisibility(View.INVISIBLE);
										img.animate().rotationY(360).setDuration(700).start();
										handler.postDelayed(new Runnable() {

											@Override
											public void run()
											{
												img.setBackgroundResource(R.drawable.shape_firewall_green_circle);
												msg.setVisibility(View.GONE);
												((TextView) llFirewall.findViewById(R.id.firewall_ad_title))
														.setText(R.string.save_result_ad_firewall_open_success_des);
											}
										}, 350);

									}
								}
								Toast.makeText(SaveResultActivity.this, R.string.save_result_ad_firewall_open_success,
										Toast.LENGTH_SHORT).show();
							}
							FlurryAgent.logEvent("结果页-防火墙开启成功");
						}

						@Override
						public void authorizationVpn(Intent intent)
						{
							// The VPN consent result comes back through onActivityResult.
							startActivityForResult(intent, FirewallManager.REQUEST_VPN);
						}

						@Override
						public void openFirewalllFailed()
						{
							// The pending timer is cancelled so it cannot run later for a failed
							// open, and the dialog is closed if it is still showing.
							Toast.makeText(SaveResultActivity.this, R.string.save_result_ad_firewall_open_fail,
									Toast.LENGTH_SHORT).show();
							handler.removeCallbacks(firewallTimeoutTask);
							if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
								loadingDialog.dismiss();
							}
						}

						@Override
						public void authorizationSuccess()
						{
						}

						@Override
						public void authorizationFailed()
						{

						}

						@Override
						public void openFirewallAnimation()
						{
							// Restarts the three-second minimum display time on every call. For
							// example, if success arrives after 1 s, the dialog stays until the
							// timer fires at 3 s; if success arrives after 5 s, the timer has
							// already set firewallAnimDone, so the success callback closes the
							// dialog itself. The dialog is created lazily, once.
							handler.removeCallbacks(firewallTimeoutTask);
							firewallAnimDone = false;
							handler.postDelayed(firewallTimeoutTask, 3 * 1000);
							if (loadingDialog == null) {
								loadingDialog = new LoadingDialog(SaveResultActivity.this);
								loadingDialog.setLoadingText(R.string.save_result_ad_firewall_openning);
							}
							if (!loadingDialog.isShowing()) {
								loadingDialog.show();
							}
						}

						@Override
						public void closeFirewallAnimation() {
						}

						@Override
						public void closeFirewalllSuccess()
						{

						}
					});
				}
				firewallAdInited = true;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 有意不调用父类实现
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		FlurryAgent.logEvent("结果页面");
		// The ad is refreshed only when a result, not a failure panel, is shown and the manager
		// exists.
		if (!resultFailed && nativeAdManager != null) {
			nativeAdManager.refreshAd();
		}
		if (resultContent instanceof SpeedBoostResultView) {
			((SpeedBoostResultView) resultContent).onResume(screenWidth);
		}
		// Posting waits for layout so that measured sizes are available to both animations.
		scrollRoot.post(new Runnable() {
			@Override
			public void run() {
				// 布局完成后启动广告与点赞动画
				startAdAnimation();
				startPariseShareAnim();
			}
		});
		// When the user returns from a clicked ad in full mode, the ad is replaced by the function
		// card once, provided a quick-charge or firewall card exists.
		if (adClicked && fullAdMode && !functionAdShown
			&& (quickChargeView != null || firewallAdShown) ) {
			Log.e("SaveResultActivity", "onResume -hide ad, show functionAd");
			functionAdShown = true;
			adLayout.setVisibility(View.GONE);
			functionAdLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onBackPressed() {
		// isEnterToolsbar decides whether the main screen is opened before this activity finishes.
		if (isEnterToolsbar()) {
			ActivityNavigator.toMain(this, -1);
		}
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Asks the home screen to refresh. Handler callbacks are removed so the firewall timer,
		// the icon swaps and the praise animation never run after destroy.
		EventBus.getDefault().post(new EventHomeRefresh());
		if (firewallManager != null) {
			firewallManager.unregisterFirewallReceiver();
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Takes a View so it can serve as a layout click handler. If the package is installed, it is
	 * launched in a new task. Otherwise its store listing opens through a market URI, pinned to
	 * the Play Store package when present, with a web URL as fallback when no activity handles the
	 * market URI; errors on that path are ignored.
	 */
	public void onPowerClean(View v) {
		boolean appInstalled = FormatUtils.isAppInstalled(this, "com.lionmobi.powerclean");
		if (appInstalled) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					"com.lionmobi.powerclean");
			try {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Uri uri = Uri
						.parse("market://details?id=com.lionmobi.powerclean&referrer=channel%3Dnetwork_master%26sub_ch%3Dsave_result");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				if (FormatUtils.isAppInstalled(this, "com.android.vending")) {
					intent.setPackage("com.android.vending");
				}
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				try {
					Uri google = Uri
							.parse("https://play.google.com/store/apps/details?id=com.lionmobi.powerclean&referrer=channel%3Dnetwork_master%26sub_ch%3Dsave_result");
					Intent intent = new Intent(Intent.ACTION_VIEW, google);
					startActivity(intent);
				} catch (Exception e) {

				}
			}

		}
	}

	/**
	 * Setting resultFailed skips ad initialisation in onCreate and ad refresh in onResume; the ad
	 * holder is hidden and its animation disabled.
	 */
	private void showFailedState() {
		adAnimationEnabled = false;
		rootView.setBackgroundResource(R.drawable.shape_bg_result_failed);
		resultPanel.setVisibility(View.VISIBLE);

		StatusBarUtils.setTranslucentStatusBarColor(this, Color.parseColor("#ef8721"));

		resultFailed = true;
		adLayout.setVisibility(View.GONE);
	}

	private void showSpeedTestFailure() {
		FlurryAgent.logEvent("结果页面-测速失败");

		SpeedTester.SpeedTestInfo speedInfo = null;
		// The "extra" field may carry a SpeedTestInfo. When it does not, a default one is built so
		// the fields read below are available.
		Serializable serializable = getIntent().getSerializableExtra("extra");
		if (serializable instanceof SpeedTester.SpeedTestInfo) {
			speedInfo = (SpeedTester.SpeedTestInfo) serializable;
		}
		if (speedInfo == null) {
			speedInfo = new SpeedTester.SpeedTestInfo(false, null, null);
		}

		long dnsSpeed = getIntent().getLongExtra("dns_speed", 0);
		boolean switchConnection = false;
		// This is the last sticky connection change event; when there is none, no switch is
		// assumed.
		EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
		if (event != null) {
			Logger.d("SaveResultActivity", "event.type:" + event.connectionType + ", info.isMobileOrWifi:" + speedInfo.isMobileOrWifi);
			// When the test ran with isMobileOrWifi set, a change counts as a switch only if the
			// current connection is not mobile. Otherwise any event type other than Wi-Fi counts.
			if (speedInfo.isMobileOrWifi) {
				switchConnection = !event.isMobile();
			} else {
				switchConnection = !event.isWifi();
			}

		}

		showFailedState();

		// Panel state 3 means the connection switched, 4 means DNS worked but the speed test
		// failed, and 5 covers every other failure.
		int state;
		if (switchConnection) {
			state = 3;
		} else if (dnsSpeed > 0) {
			Logger.d("SaveResultActivity", "结果页面--速度测试失败-SITE_ERROR:" + speedInfo.siteName);
			String country = app.getUserCountry();
			Map<String, String> map = new HashMap<>();
			// The site label is the site name alone when the user country is empty, and "name -
			// location" otherwise.
			map.put("测速站点", speedInfo != null ?
					(TextUtils.isEmpty(country) ? speedInfo.siteName : speedInfo.siteName + " - " + speedInfo.siteLocation) :
					"speedInfo获取失败");

			FlurryAgent.logEvent("结果页面--测速站点", map);

			state = 4;
		} else {
			Logger.d("SaveResultActivity", "结果页面--速度测试失败-ERROR");
			state = 5;
		}

		resultPanel.fillView(state, speedInfo);
	}

	/**
	 * Called from onResume's posted runnable and from both ad load callbacks, so whichever happens
	 * last starts the animation; adAnimStarted limits it to once. Posting to adView lets its
	 * measured height settle before prepareAdAnim reads it.
	 */
	public void startAdAnimation() {
		if (adAnimationEnabled && adLoaded && resumed && resultContent != null && adView != null && !adAnimStarted) {
			adAnimStarted = true;
			adView.post(new Runnable() {
				@Override
				public void run() {
					prepareAdAnim(resultContent.adShift);
					resultContent.startAdAnimation();
				}
			});
		}
	}

	/**
	 * Grows the scroll content by any shortfall before the ad moves. For example, with content
	 * 1200, head 700, ad view 400, ad holder 500 and offset 100: delta1 is 500, delta2 is 900 -
	 * 600 = 300, and the height becomes 1500. When delta2 is 0 or less, nothing changes.
	 */
	public void prepareAdAnim(int offset) {
		int adViewHeight = 0;
		if (adView != null) {
			adViewHeight = adView.getMeasuredHeight();
		}
		int delta1 = scrollContentHeight - resultHeadHeight;
		int delta2 = adViewHeight + adContainerHeight - (delta1 + offset);
		// 动画需要开始时，需要尽对调整容器的大小
		if (delta2 > 0) {
			scrollRoot.getLayoutParams().height = scrollContentHeight + delta2;
			scrollRoot.setLayoutParams(scrollRoot.getLayoutParams());
			scrollRoot.invalidate();
		}
	}

	private void initNativeAd(boolean fullSpeedView) {

		// A new manager is built on each call; the callbacks below set adLoaded and adView, and
		// record clicks in adClicked.
		nativeAdManager = new AdManager();
		nativeAdManager.activity = this;
		nativeAdManager.context = this;
		nativeAdManager.admobEnabled = true;
		nativeAdManager.facebookEnabled = true;
		AdConfigHelper.setAdId(nativeAdManager, "RESULT");
		if (fullSpeedView) {
			nativeAdManager.facebookLayoutId = R.layout.facebook_result_native_full_ads;
			nativeAdManager.admobContentLayoutId = R.layout.admob_result_native_ads_full_content;
			nativeAdManager.admobInstallLayoutId = R.layout.admob_result_native_ads_full_install;
		} else {
			nativeAdManager.facebookLayoutId = R.layout.facebook_result_native_ads;
			nativeAdManager.admobContentLayoutId = R.layout.admob_result_native_ads_content;
			nativeAdManager.admobInstallLayoutId = R.layout.admob_result_native_ads_install;
		}
		// The ad margin is twice the dp14 dimension.
		nativeAdManager.adMargin = getResources().getDimensionPixelSize(R.dimen.dp14) * 2;
		nativeAdManager.adRootView = findViewById(android.R.id.content);
		nativeAdManager.setCallback(new AdManager.AdCallback() {
			@Override
			public void onAdmobFailed(int paramInt) {
				Logger.e("SaveResultActivity", "onAdmobFailed = " + paramInt);
			}

			@Override
			public void onAdmobLoaded() {
				Logger.e("SaveResultActivity", "onAdmobLoaded");
				adLoaded = true;
				if (!isFinishing()) {
					if (fullAdMode) {
						hideFunctionAd();
					}
					// Each network renders into its own container id, so adView is looked up per
					// callback.
					adView = findViewById(R.id.layout_admob);
					startAdAnimation();
				}
			}

			@Override
			public void onAdmobOpened() {
				super.onAdmobOpened();
				// Counts as a click for the ad-to-card swap in onResume.
				adClicked = true;
			}

			@Override
			public void onFbClicked() {
				adClicked = true;
				fbAdLog();
				// Click logging uses a label only for entry points 6, 8, 7, 4, 1 and 5; other
				// entry points log only fbAdLog.
				if (startFrom == 6) { // 套餐结束页面
					FlurryAgent.logEvent("套餐结束页面--FB点击");
				} else if (startFrom == 8) { // 防火墙结束页面
					FlurryAgent.logEvent("防火墙结束页面--FB点击");
				} else if (startFrom == 7) { // 优化消息结束页面
					FlurryAgent.logEvent("优化消息结束页面--FB点击");
				} else if (startFrom == 4) {
					FlurryAgent.logEvent("信号结束页面--FB点击");
				} else if (startFrom == 1) {
					FlurryAgent.logEvent("优化结束页面--FB点击");
				} else if (startFrom == 5) { // 综合
					FlurryAgent.logEvent("综合结束页面--FB点击");
				}
			}

			@Override
			public void onFbFailed(int paramInt) {
				Logger.e("SaveResultActivity", "onFbFailed = " + paramInt);
			}

			@Override
			public void onFbLoaded() {
				Logger.e("SaveResultActivity", "onFbLoaded");
				adLoaded = true;
				if (!isFinishing()) {
					if (fullAdMode) {
						hideFunctionAd();
					}
					adView = findViewById(R.id.nativeAdContainer);
					startAdAnimation();
				}

				if (startFrom == 6) { // 套餐结束页面
					FlurryAgent.logEvent("套餐结束页面--FB加载");
				} else if (startFrom == 8) { // 防火墙结束页面
					FlurryAgent.logEvent("防火墙结束页面--FB加载");
				} else if (startFrom == 7) { // 优化消息结束页面
					FlurryAgent.logEvent("优化消息结束页面--FB加载");
				} else if (startFrom == 4) {
					FlurryAgent.logEvent("信号结束页面--FB加载");
				} else if (startFrom == 1) {
					FlurryAgent.logEvent("优化结束页面--FB加载");
				} else if (startFrom == 5) { // 综合
					FlurryAgent.logEvent("综合结束页面--FB加载");
				}
			}
		});
		nativeAdManager.initAd();
	}

	/**
	 * True from scheduling until the scale-back stage ends or the first stage is cancelled; it
	 * prevents double scheduling.
	 */
	boolean pariseAnimRunning = false;

	public void hidePariseShare() {
		pariseShareView.setVisibility(View.GONE);
		// cancelPariseShareAnim runs after the button is hidden so a pending or running bounce
		// does not continue.
		cancelPariseShareAnim();
	}

	public void startPariseShareAnim() {

		//  当分享按钮已经不可见时，点赞动画也不显示
		if (pariseShareView.getVisibility() == View.GONE) return;
		Logger.e("SaveResult", "try startPariseShareAnim");

		// The bounce is skipped if the button already sits at scale 1, a bounce is pending, or the
		// result view's own animation is running. The delay is 3000 ms for the comprehensive
		// result and 1500 ms otherwise.
		if (pariseShareView.getScaleX() != 1.0f && !pariseAnimRunning) {
			if (resultContent != null ? resultContent.isAnimRunning() : false) {
				Logger.e("SaveResult", "startPariseShareAnim fail, cause ad is running");
			} else {
				Logger.e("SaveResult", "startPariseShareAnim");
				pariseAnimRunning = true;
				handler.removeCallbacks(pariseAnimTask);
				handler.postDelayed(pariseAnimTask, startFrom == 5 ? 3000 : 1500);
			}
		}
	}

	public void cancelPariseShareAnim() {
		// Resets according to the current stage: below 1 it collapses back to 0 so it can bounce
		// again, and above 1 it settles at 1. At exactly 1, nothing is done.
		if (pariseShareView.getScaleX() < 1.0f && pariseAnimRunning) {
			pariseAnimRunning = false;
			handler.removeCallbacks(pariseAnimTask);
			pariseShareView.animate().cancel();
			pariseShareView.setScaleX(0);
			pariseShareView.setScaleY(0);
		} else if (pariseShareView.getScaleX() > 1.0f && pariseAnimRunning) {
			pariseAnimRunning = false;
			handler.removeCallbacks(pariseAnimTask);
			pariseShareView.animate().cancel();
			pariseShareView.setScaleX(1.0f);
			pariseShareView.setScaleY(1.0f);
		}
	}

	/**
	 * The bounce has two 500 ms stages: it grows to 1.2 and then settles to 1.0, which ends the
	 * run.
	 */
	private Runnable pariseAnimTask = new Runnable() {
		@Override
		public void run() {
			if (pariseAnimRunning) {
				ViewPropertyAnimator animator = pariseShareView.animate();
				// The pivot at the bottom-right corner makes the button grow out of that corner.
				pariseShareView.setPivotX(pariseShareView.getMeasuredWidth());
				pariseShareView.setPivotY(pariseShareView.getMeasuredHeight());
				animator.scaleX(1.2f)
						.scaleY(1.2f)
						.setDuration(500)
						.setInterpolator(new DecelerateInterpolator())
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								pariseShareView.animate()
										.scaleX(1.0f)
										.scaleY(1.0f)
										.setDuration(500)
										.setInterpolator(new DecelerateInterpolator())
										.setListener(new Animator.AnimatorListener() {
											@Override
											public void onAnimationStart(Animator animation) {

											}

											@Override
											public void onAnimationEnd(Animator animation) {
												pariseAnimRunning = false;
												pariseShareView.setScaleX(1.0f);
												pariseShareView.setScaleY(1.0f);
											}

											@Override
											public void onAnimationCancel(Animator animation) {

											}

											@Override
											public void onAnimationRepeat(Animator animation) {

											}
										})
										.start();
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								// Cancelling the first stage clears the flag so a later
								// startPariseShareAnim can schedule again.
								pariseAnimRunning = false;
							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						})
						.start();
			}
		}
	};

	private boolean agreeShowDialog = false;

	private void updatePariseShareVisibility() {
		// Success paths show the button only if the user has not already used it.
		if (agreeShowDialog) {
			pariseShareView.setVisibility(View.VISIBLE);
		} else {
			pariseShareView.setVisibility(View.GONE);
		}
	}

	/**
	 * 延迟2.5秒后显示提示
	 *
	 * @param context 上下文
	 */
	public void markDialog(final Context context) {
		// A background thread sleeps 2.5 s, then posts the toast to the UI thread. The application
		// context lets the toast show after the store has opened over this activity.
		new Thread() {

			@Override
			public void run() {
				try {
					Thread.sleep(2500);
					runOnUiThread(new Runnable() {
						public void run() {
							MarkToast.makeText(context.getApplicationContext(), "123", 10000).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
