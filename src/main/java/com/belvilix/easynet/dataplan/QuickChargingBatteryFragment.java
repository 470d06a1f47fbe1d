/*
 * Shows a charging screen over the lock screen, with a clock, battery level, estimated time,
 * voltage, temperature, a notification badge and a native ad card. onCreate registers one receiver
 * for battery-change and minute-tick broadcasts. The receiver stores the readings in fields and
 * calls updateBatteryInfo or updateClock. onCreateView inflates the layout once and caches it in
 * rootView, so the view setup, the ad manager and the popup menu are built only on the first call.
 * onResume then posts a task that refreshes the screen and the ad and arms a 30-second auto-hide
 * timer, which the host cancels or re-arms through doOnSlide and doOnPageSelectCurrent.
 */
package com.belvilix.easynet.dataplan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.QuickChargingActivity;
import com.belvilix.easynet.dialog.QuickChargeDisableDialog;
import com.belvilix.easynet.eventbus.message.FinishActivityEvent;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.utils.AdConfigHelper;
import com.belvilix.easynet.utils.BatteryTimeUtils;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.view.BatteryChargeProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class QuickChargingBatteryFragment extends Fragment {
    /**
     * Created and registered only once, in onCreate, and set back to null when it is unregistered
     * so that neither onDestroy nor unregisterReceiver() unregisters it twice.
     */
    private BroadcastReceiver batteryReceiver = null;
    /**
     * Kept across onCreateView calls, so a recreated view reuses the same inflated tree and
     * widgets instead of inflating again.
     */
    private View rootView;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat weekFormat;
    private TextView timeText;
    private TextView dateText;
    private TextView weekText;

    private TextView batteryPercentText;
    private TextView fullChargedHourText;
    private TextView fullChargedMinuteText;
    private TextView fullChargedText;

    private TextView voltageText;
    private TextView temperatureText;

    private TextView notifiCountText;

    /**
     * First set from the resource display metrics in onCreate, then overwritten in onCreateView
     * with the full display height.
     */
    private int screenHeight;

    int batteryPercent = 0; // 电池百分比数值
    /**
     * Held in volts: the broadcast's millivolt value divided by 1000, so 4200 becomes 4.2.
     */
    float batteryVoltage = 0; // 电池电压值
    /**
     * Whole degrees Celsius: the broadcast reports tenths of a degree, so 312 becomes 31 by
     * integer division.
     */
    int batteryTemperature  = 0; // 电池温度值
    /**
     * Stays true until the first battery broadcast reports the real status, so the screen first
     * shows the charging estimate.
     */
    boolean charging = true;
    /**
     * Updated only while charging and only when the percent differs, so it holds the last level
     * seen during charging.
     */
    int lastBatteryPercent;

    private int notifiCount = 0;

    private Handler handler = new Handler();
    /**
     * Set once the cached view has been built; the auto-hide scheduling and doUnlockAnimation do
     * nothing before that, so they never touch widgets that are still null.
     */
    private boolean viewReady = false;
    /**
     * True from the resume refresh until the auto-hide task runs or the fragment stops;
     * doOnPageSelectCurrent re-arms the timer only while it is true.
     */
    private boolean hideScheduled = false;

    BatteryChargeProgressBar chargeProgressBar = null;

    /**
     * Assumes AC charging until a broadcast says otherwise, so the charge estimate uses the AC
     * rate by default.
     */
    int plugType = BatteryManager.BATTERY_PLUGGED_AC;

    /**
     * Mirrors the onResume/onPause window; updateBatteryInfo and the posted resume task check it
     * so they skip UI work while the fragment is paused.
     */
    boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;

        Activity activity = getActivity();
        if (activity != null && batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // The plug type picks the AC or the non-AC rate in the charge-time
                        // estimate; a missing extra counts as AC.
                        plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                                BatteryManager.BATTERY_STATUS_UNKNOWN);
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                        // 判断当前是否在充电
                        charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);

                        // 通知电池电量发生变化
                        batteryPercent = (int) (1.0F * level / scale * 100);
                        chargeProgressBar.setProgress(batteryPercent);
                        batteryVoltage = (float) (1.0 * voltage / 1000);
                        batteryTemperature = temperature /10;

                        // Skipped while the fragment is not resumed; the fields above still keep
                        // the latest readings, so the refresh on resume shows current values.
                        updateBatteryInfo();
                        if (charging && lastBatteryPercent != batteryPercent) {
                            lastBatteryPercent = batteryPercent;
                        }
                    } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                        updateClock();
                    }
                }
            };
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // The same receiver also gets the once-a-minute time tick, which keeps the clock text
            // current without a separate timer.
            batteryFilter.addAction(Intent.ACTION_TIME_TICK);
            activity.registerReceiver(batteryReceiver, batteryFilter);
        }
        // Guarded by isRegistered, because registering the same subscriber twice with EventBus
        // fails.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        plugType = BatteryManager.BATTERY_PLUGGED_AC;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered here only while the activity is not finishing; the public
        // unregisterReceiver() method unregisters it unconditionally inside a try block.
        if (getActivity() != null && !getActivity().isFinishing() && batteryReceiver != null) {
            getActivity().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These window flags let the activity show over the keyguard and dismiss it, in
        // full-screen mode; they are added on every view creation, not only on the first.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The whole setup block runs only on the first view creation; later calls fall through to
        // refreshAll and return the cached tree.
        if (rootView == null) {
            Activity activity = getActivity();
            rootView = inflater.inflate(R.layout.fragment_quickcharging_battery, null);
            Locale locale = LocaleUtils.getLocale(activity);
            timeFormat = new SimpleDateFormat("HH:mm", locale);
            dateFormat = new SimpleDateFormat("MMMM d", locale);
            weekFormat = new SimpleDateFormat("EEE", locale);
            timeText = (TextView) rootView.findViewById(R.id.tv_time);
            dateText = (TextView) rootView.findViewById(R.id.tv_date);
            weekText = (TextView) rootView.findViewById(R.id.week_text);
            batteryPercentText = (TextView) rootView.findViewById(R.id.tv_battery_percent);
            fullChargedHourText = (TextView) rootView.findViewById(R.id.text_full_charged_hour);
            fullChargedMinuteText = (TextView) rootView.findViewById(R.id.text_full_charged_minute);
            fullChargedText = (TextView) rootView.findViewById(R.id.full_charged_text);
            voltageText = (TextView) rootView.findViewById(R.id.voltage_text);
            temperatureText = (TextView) rootView.findViewById(R.id.temperature_text);

            notifiCountText = (TextView) rootView.findViewById(R.id.tv_notification_count);
            updateNotifiBadge();

            final View notificationView = rootView.findViewById(R.id.rl_notification);
            // The notification entry is hidden on API 18 and below; on newer versions a tap asks
            // the QuickChargingActivity host to open notifications.
            if (Build.VERSION.SDK_INT <= 18) {
                notificationView.setVisibility(View.GONE);
            }
            notificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof QuickChargingActivity) {
                        ((QuickChargingActivity) activity).gotoNotification();
                    }
                }
            });


            // The menu icon opens a popup with a disable option; the popup and its offsets are
            // built lazily on the first tap and reused afterwards.
            menuIcon = rootView.findViewById(R.id.font_icon_menu);
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (popupMenu == null) {
                        final Context context = getContext();
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View contentView = inflater.inflate(R.layout.layout_lock_setting_window, null);

                        contentView.findViewById(R.id.tv_disable).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Activity activity = getActivity();
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                // The popup is dismissed before the confirmation dialog is shown;
                                // confirming turns quick charge off and hides the menu icon so the
                                // popup cannot be opened again.
                                popupMenu.dismiss();
                                new QuickChargeDisableDialog(activity, new QuickChargeDisableDialog.OnDisableListener() {
                                    @Override
                                    public void doDisable() {
                                        if (getActivity() != null) {
                                            QuickChargeUtils.setQuickChargeOn(getActivity(), false);
                                            if (menuIcon != null) {
                                                menuIcon.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }, 2).show();
                            }
                        });

                        // The popup is focusable, and a transparent background together with
                        // outside-touchable lets a tap outside close it.
                        popupMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                , true);
                        popupMenu.setTouchable(true);
                        popupMenu.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });
                        popupMenu.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
                        popupMenu.setOutsideTouchable(true);

                        // The dropdown is shifted 8dp to the right and 24dp up from the icon's
                        // bottom-left corner.
                        popupOffsetX = DimenUtils.dp2Px(8);
                        popupOffsetY = -DimenUtils.dp2Px(24);
                    }
                    // Checked so that a second tap while the popup is open does not show it again.
                    if (!popupMenu.isShowing()) {
                        popupMenu.showAsDropDown(v, popupOffsetX, popupOffsetY);
                    }
                    if (popupMenu != null) {
                        // The dismiss listener is set again on every tap; on dismiss it asks the
                        // host to hide the system bars again, and it swallows any error, such as a
                        // host that is not a QuickChargingActivity.
                        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                try {
                                    Activity activity = getActivity();
                                    ((QuickChargingActivity)activity).hideSystemUiBarFromView(activity.getWindow().getDecorView());
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                }
            });


            chargeProgressBar = (BatteryChargeProgressBar) rootView.findViewById(R.id.progress);
            chargeProgressBar.startCharging();

            Activity context = getActivity();
            if (context != null && rootView != null) {

                int adGap = context.getResources().getDimensionPixelSize(R.dimen.dp8);
                int adWidth = context.getResources().getDisplayMetrics().widthPixels - adGap * 2;
                // The ad card spans the screen width minus a dp8 gap on each side, at a 300:208
                // ratio; e.g. a 1080px width with a 24px gap gives 1032 wide and 1032*208/300 =
                // 715 high.
                int adHeight = adWidth * 208 / 300;


                final View adView = rootView.findViewById(R.id.ll_adview);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adView.getLayoutParams();
                params.height = adHeight;
                adView.setLayoutParams(params);

                adManager = new AdManager();
                adManager.activity = context;
                adManager.context = context;
                adManager.facebookEnabled = true;
                adManager.admobEnabled = true;

                // The ad unit ids come from the config under the "DAILY_REPORT_DETAIL" key; the
                // Facebook and AdMob layouts below decide how the native ad is rendered inside
                // adView.
                AdConfigHelper.setAdId(adManager, "DAILY_REPORT_DETAIL");
                adManager.facebookLayoutId = R.layout.facebook_screenlock_native_ads;
                adManager.admobContentLayoutId = R.layout.admob_screenlock_native_ads_content;
                adManager.admobInstallLayoutId = R.layout.admob_screenlock_native_ads_install;
                adManager.adContainer = adView;
                adManager.adMargin = adGap * 2;
                adManager.setCallback(new AdManager.AdCallback() {
                    @Override
                    public void onAdmobLoaded() {
                        try {
                            Logger.e("ScreenLock", "QuickChargingBatteryFragment -onAdmobLoaded");
                            // On load, adLoaded is set and adRequested is cleared so the next
                            // refreshAd may request again, and the card background is applied only
                            // now; the try block keeps a callback that arrives after detach from
                            // crashing on getResources.
                            adLoaded = true;
                            adRequested = false;
                            adView.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background_bg));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAdmobOpened() {
                        Logger.e("ScreenLock", "QuickChargingBatteryFragment -onAdmobOpened");
                    }

                    @Override
                    public void onAdmobFailed(int errorcode) {
                        // A failure only clears the in-flight flag, so the next resume retries the
                        // request.
                        adRequested = false;
                        Logger.e("ScreenLock", "QuickChargingBatteryFragment -onAdmobFailed = " + errorcode);
                    }

                    @Override
                    public void onFbLoaded() {
                        try {
                            adLoaded = true;
                            adRequested = false;
                            adView.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background_bg));
                            Logger.e("ScreenLock", "QuickChargingBatteryFragment -onFbLoaded");
                            FlurryAgent.logEvent("快充页--FB加载");
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFbClicked() {
                        FlurryAgent.logEvent("快充页--FB点击");
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof QuickChargingActivity) {
                            ((QuickChargingActivity) activity).onFbClicked();
                        }
                    }

                    @Override
                    public void onFbFailed(int errorcode) {
                        adRequested = false;
                        Logger.e("ScreenLock", "QuickChargingBatteryFragment -onFbFailed = " + errorcode);
                    }
                });
                adManager.initAd();
            }
            DisplayMetrics dm = new DisplayMetrics();
            // From API 17, getRealMetrics gives the full panel height including system bars; older
            // versions only have getMetrics, which leaves them out.
            if (Build.VERSION.SDK_INT >= 17) {
                (activity).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            } else {
                (activity).getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            screenHeight = dm.heightPixels;
            viewReady = true;
            // The ad is requested as soon as the view is built; the resume task calls refreshAd
            // again, and the adRequested flag stops a duplicate while the first request is in
            // flight.
            refreshAd();
        }
        refreshAll();
        return rootView;
    }
    AdManager adManager;

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Any pending copy of the task is removed before posting, so quick pause/resume cycles
        // queue at most one refresh.
        handler.removeCallbacks(refreshOnResumeTask);
        handler.post(refreshOnResumeTask);
    }
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        hideScheduled = false;
        cancelAutoHide();
    }

    /**
     * The count shows only when positive; zero or a negative value makes the badge INVISIBLE,
     * which keeps its layout space instead of collapsing it.
     */
    private void updateNotifiBadge() {
        if (notifiCountText == null) {
            return;
        }
        if (notifiCount > 0) {
            notifiCountText.setVisibility(View.VISIBLE);
            notifiCountText.setText(String.valueOf(notifiCount));
        } else {
            notifiCountText.setVisibility(View.INVISIBLE);
        }
    }

    Runnable refreshOnResumeTask = new Runnable() {
        @Override
        public void run() {
            // The task runs later on the main loop, so it checks resumed again in case the
            // fragment was paused between the post and the run.
            if (resumed) {
                FlurryAgent.logEvent("快充页 -onResume");
                refreshAll();
                refreshAd();
                hideScheduled = true;
                // Arms the 30-second auto-hide timer; hideScheduled stays true so a later page
                // reselect can re-arm it after a slide has cancelled it.
                scheduleAutoHide();
            }
        }
    };

    private Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            // When the timer fires it only clears hideScheduled, so doOnPageSelectCurrent stops
            // re-arming it.
            if (viewReady) {
                hideScheduled = false;
            }
        }
    };

    /**
     * May be called before the view exists; the count is stored and the badge is drawn once
     * onCreateView runs updateNotifiBadge.
     */
    public void setNotifiCount(int count) {
        notifiCount = count;
        updateNotifiBadge();
    }

    /**
     * Fades only the time, date, percent and hour texts to the given alpha; before the view is
     * ready the call does nothing.
     */
    public void doUnlockAnimation(float alpha) {
        if (viewReady) {
            timeText.setAlpha(alpha);
            dateText.setAlpha(alpha);
            batteryPercentText.setAlpha(alpha);
            fullChargedHourText.setAlpha(alpha);
        }
    }

    public void doOnSlide() {
        cancelAutoHide();
    }

    public void doOnPageSelectCurrent() {
        if (hideScheduled) {
            scheduleAutoHide();
        }
    }

    /**
     * Formats a single timestamp three ways, so the time, date and weekday always agree; the
     * formats use the locale from LocaleUtils chosen when the view was built.
     */
    void updateClock() {
        Date time = new Date(System.currentTimeMillis());
        timeText.setText(timeFormat.format(time));
        dateText.setText(dateFormat.format(time));
        weekText.setText(weekFormat.format(time));
    }

    private int popupOffsetX;
    private int popupOffsetY;
    PopupWindow popupMenu = null;
    View menuIcon;

    /**
     * 当电池百分比或电压、温度数值变化时更新UI的电池状态内容
     */
    void updateBatteryInfo() {
        if (!resumed) {
            return;
        }
        batteryPercentText.setText(""
                + String.format(getString(R.string.charging_percent_value), batteryPercent));

        // At 100% the progress animation is stopped whether or not the device is still charging;
        // below 100% it runs exactly when charging is true, and the time-left block is made
        // visible.
        if (batteryPercent == 100) {
            if (chargeProgressBar != null && chargeProgressBar.isStarted()) {
                chargeProgressBar.stopCharging();
            }
        } else {
            if (chargeProgressBar != null && !chargeProgressBar.isStarted() && charging) {
                chargeProgressBar.startCharging();
            }
            if (chargeProgressBar != null && chargeProgressBar.isStarted() && !charging) {
                chargeProgressBar.stopCharging();
            }
            rootView.findViewById(R.id.time_left).setVisibility(View.VISIBLE);
        }

        long timeMore;
        if (charging && batteryPercent != 100) {
            fullChargedText.setText(getString(R.string.charging_time_consuming));
            // Charging estimate = time per percent (AC or other rate) times the percent still
            // missing, e.g. at 45% it is the per-percent time times 55; when not charging, or
            // already full, it is the discharge time per percent times the current percent.
            timeMore = BatteryTimeUtils.getChargingTimeForOnePercent(plugType == BatteryManager.BATTERY_PLUGGED_AC) * (100 - batteryPercent);
        } else {
            fullChargedText.setText(getString(R.string.battery_time_remaining));
            timeMore = BatteryTimeUtils.getDisChargingTimeForOnePercent() * batteryPercent;
        }

        long[] timeHM = BatteryTimeUtils.getHMStringByTime(timeMore);
        String h = "";
        String m = "";
        // The result is used only when it holds exactly two values; otherwise both texts are left
        // empty. Each value is zero-padded to two digits, e.g. 5 becomes "05".
        if (timeHM.length == 2) {
            h = (timeHM[0] < 10 ? "0" + timeHM[0] : timeHM[0]) + "";
            m = (timeHM[1] < 10 ? "0" + timeHM[1] : timeHM[1]) + "";
        }
        fullChargedHourText.setText(h);
        fullChargedMinuteText.setText(m);

        // With the stored value in volts, a normal reading such as 4.2 takes the first branch and
        // shows "4.2V"; the other branches only apply to values of 10 or more.
        voltageText.setText(batteryVoltage < 1000 ? (batteryVoltage < 10 ? String.format("%.1fV", batteryVoltage / 1.0) : String.format("%.1fmV", batteryVoltage / 1.0)) : String.format("%.1fV", batteryVoltage / 1000.0));
        if (batteryTemperature > 0) {
            // 部分设备上报的温度单位偏大，缩小到100以内
            while (batteryTemperature > 100) {
                batteryTemperature = batteryTemperature / 10;
            }
            temperatureText.setText(batteryTemperature + "°C");
        } else {
            temperatureText.setText("N/A");
        }
    }

    /**
     * Called both from onCreateView and from the resume task, so both the clock and the battery
     * texts are brought up to date from the stored fields.
     */
    private void refreshAll() {
        updateClock();
        updateBatteryInfo();
    }

    /**
     * adRequested is true only while a request is in flight: refreshAd sets it, and each load or
     * fail callback clears it.
     */
    boolean adLoaded = false;
    boolean adRequested = false;

    private void cancelAutoHide() {
        if (viewReady) {
            handler.removeCallbacks(autoHideTask);
        }
    }

    /**
     * Any earlier timer is removed first, so repeated calls restart the 30-second delay instead of
     * stacking timers.
     */
    private void scheduleAutoHide() {
        if (viewReady) {
            handler.removeCallbacks(autoHideTask);
            handler.postDelayed(autoHideTask, 30000L);
        }
    }

    /**
     * 解绑充电广播
     */
    public void unregisterReceiver() {
        // Lets the host detach the battery receiver early; the null reset stops onDestroy from
        // unregistering it a second time.
        if (getActivity() != null) {
            try {
                if (batteryReceiver != null) {
                    getActivity().unregisterReceiver(batteryReceiver);
                    // 解绑广播置空
                    batteryReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by EventBus on the main thread when a FinishActivityEvent is posted, and closes the
     * host activity unless it is already finishing.
     */
    public void onEventMainThread(FinishActivityEvent event) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    public void refreshAd() {
        FragmentActivity activity = getActivity();
        // 快充页来源不为0时不刷新广告
        if (activity != null && activity instanceof QuickChargingActivity) {
            // Ads refresh only when the host QuickChargingActivity has fromSource 0; a host of any
            // other type does not block the request.
            if (((QuickChargingActivity) activity).fromSource != 0) {
                return;
            }
        }
        if (adManager == null || adRequested) {
            return;
        }
        Logger.e("ScreenLock", "QuickChargingBatteryFragment -refreshAd");

        // The flag is set before the request, so a second call before a load or fail callback
        // returns early.
        adRequested = true;
        adManager.refreshAd();
    }
}
