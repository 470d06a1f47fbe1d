/*
 * Shows the user's mobile data plan. It shows the remaining or excess data, today's and this
 * month's mobile usage and a firewall entry, or a no-SIM layout when the SIM check fails. On
 * resume or after a returned activity result, refreshFlowData starts a background thread that
 * skips the work if the last refresh was under five minutes ago; otherwise it computes
 * today/week/month mobile flow and posts it over EventBus. onEvent packs the values into a Message
 * for the handler, which updates the views and moves the flow-info and firewall layouts when the
 * plan state changes. onCreate copies old plan figures from the shared preferences file into
 * PreferenceStore, and clicks open other screens through ActivityNavigator and log Flurry events.
 */
package com.belvilix.easynet.dataplan;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.ActivityNavigator;
import com.belvilix.easynet.domain.TrafficRankInfo;
import com.belvilix.easynet.eventbus.message.EventTodayWeekMonthFolw;
import com.belvilix.easynet.manager.DataPlanFlow;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.PreferenceStore;
import com.belvilix.easynet.manager.RefreshTimeManager;
import com.belvilix.easynet.manager.TrafficRankManager;
import com.belvilix.easynet.utils.DateUtils;
import com.belvilix.easynet.utils.FileSizeUtils;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 套餐流量界面
 *
 */
public final class DataPlanFragment extends Fragment implements View.OnClickListener {

    /**
     * 套餐布局
     */
    private View dataPlanLayout;

    /**
     * 剩余流量
     */
    private TextView surplusFlowText;

    /**
     * 剩余流量单位
     */
    private TextView surplusUnitText;

    /**
     * 今日已使用流量
     */
    private TextView todayFlowText;

    /**
     * 今日已使用流量单位
     */
    private TextView todayUnitText;

    /**
     * 当月已使用流量
     */
    private TextView monthFlowText;

    /**
     * 当月已使用流量单位
     */
    private TextView monthUnitText;

    /**
     * 今日流量布局
     */
    private View todayFlowLayout;

    /**
     * 当月流量布局
     */
    private View monthFlowLayout;

    /**
     * 未设置默认提示视图
     */
    private View noSetLayout;

    /**
     * 已经设置提示
     */
    private TextView totalFlowText;

    /**
     * 剩余/超出流量文本提示
     */
    private TextView surplusText;

    /**
     * 防火墙控制布局
     */
    View firewallLayout;

    /**
     * 流量信息布局
     */
    View flowInfoLayout;

    /**
     * 打开防火墙
     */
    private Button firewallButton;

    /**
     * 防火墙详情入口
     */
    private View firewallDetailLayout;

    /**
     * 字体图标
     */
    private View fontIconImage;

    /**
     * 主页面根视图
     */
    private View rootView;

    /**
     * 为false且使用移动网络时附带今日流量排行
     */
    private boolean rankListHidden = true;

    /**
     * Shared preferences file that holds the refresh timestamp used by RefreshTimeManager, and is
     * also the source of the plan figures migrated in onCreate.
     */
    private SharedPreferences prefs;
    /**
     * Store that the handler reads the plan figures from through DataPlanFlow, and the target of
     * the migration in onCreate.
     */
    private PreferenceStore settings;

    /**
     * Sim卡异常界面
     */
    private View noSimLayout;

    /**
     * 显示正常的数据的布局
     */
    private View normalLayout;

    /**
     * Result of NetworkUtils.isSimNormal, read once when the root view is first built; every
     * refresh and event path checks it first and falls back to the no-SIM layout when it is false.
     */
    private boolean simNormal;

    /**
     * 查看wifi月流量
     */
    private View wifiDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are opened before the migration below, which reads from them, and before
        // any refresh, which stores its timestamp in them.
        prefs = getActivity().getSharedPreferences("com.powerwifi_pref", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING);
        settings = new PreferenceStore(getActivity());
        //将prefs中的流量数据迁移到settings
        long total_data_flow = prefs.getLong("total_data_flow", -1);
        // Stays -1 when settings is null, which lets the migration check below run but skips the
        // writes.
        long old_total_data_flow = -1;
        if (settings != null) {
            old_total_data_flow = settings.getLong("total_data_flow", -1);
        }
        // Copies only when settings has no total yet and prefs has one, so an existing value in
        // settings is never overwritten. Example: prefs total 2048 and settings total -1 copies
        // the total, used flow (default -1) and last total (default 0); a settings total of 1024
        // leaves everything as is.
        if (old_total_data_flow == -1 && total_data_flow != -1) {
            long userFlow = prefs.getLong("use_data_flow", -1);
            long lastFlow = prefs.getLong("last_total_data_flow", 0);
            if (settings != null) {
                settings.setLong("total_data_flow", total_data_flow);
                settings.setLong("use_data_flow", userFlow);
                settings.setLong("last_total_data_flow", lastFlow);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and its bindings are kept across onCreateView calls, so lookups,
        // listeners and the placeholder texts are set only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_data_plan, null);
            // On API 21 and above the content is pushed down by 26dp of top padding.
            if (Build.VERSION.SDK_INT >= 21) {
                rootView.setPadding(0, DimenUtils.dp2Px(26), 0, 0);
            }
            if (rootView != null) {
                dataPlanLayout = rootView.findViewById(R.id.layout_data_plan);
                surplusFlowText = (TextView) rootView.findViewById(R.id.data_plan_surplus_flow);
                surplusUnitText = (TextView) rootView.findViewById(R.id.data_plan_surplus_flow_unit);
                todayFlowText = (TextView) rootView.findViewById(R.id.today_flow);
                todayUnitText = (TextView) rootView.findViewById(R.id.today_flow_unit);
                monthFlowText = (TextView) rootView.findViewById(R.id.month_flow);
                monthUnitText = (TextView) rootView.findViewById(R.id.month_flow_unit);
                todayFlowLayout = rootView.findViewById(R.id.layout_today_flow);
                monthFlowLayout = rootView.findViewById(R.id.layout_month_flow);
                noSetLayout = rootView.findViewById(R.id.data_plan_no_set);
                totalFlowText = (TextView) rootView.findViewById(R.id.data_plan_total_flow);
                surplusText = (TextView) rootView.findViewById(R.id.data_plan_surplus);
                flowInfoLayout = rootView.findViewById(R.id.layout_flow_info);
                firewallLayout = rootView.findViewById(R.id.layout_firewall);
                firewallButton = (Button) rootView.findViewById(R.id.btn_open_firewall);
                firewallDetailLayout = rootView.findViewById(R.id.firewall_detaill);
                fontIconImage = rootView.findViewById(R.id.font_icon_img);
                wifiDataView = rootView.findViewById(R.id.btn_view_wifi_data);//查看月流量
                noSimLayout = rootView.findViewById(R.id.layout_no_sim);
                normalLayout = rootView.findViewById(R.id.layout_normal);
            }

            if (getActivity() != null && !getActivity().isFinishing()) {
                // For right-to-left layouts the icon gets fixed 40dp size params with a 9dp margin
                // on its start side.
                if (LocaleUtils.isLayoutReverse(getActivity())) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp40), (int) getResources().getDimension(R.dimen.dp40));
                    layoutParams.setMargins(DimenUtils.dp2Px(9), 0, 0, 0);
                    fontIconImage.setLayoutParams(layoutParams);
                }
            }
            simNormal = NetworkUtils.isSimNormal(getActivity());
            // Until the first handler update arrives, both usage fields show a placeholder string
            // with their unit labels hidden; the handler makes the units visible again.
            if (simNormal) {
                todayFlowText.setText(getString(R.string.data_plan_check_in));
                monthFlowText.setText(getString(R.string.data_plan_check_in));
                todayUnitText.setVisibility(View.GONE);
                monthUnitText.setVisibility(View.GONE);
                RefreshTimeManager.initRefreshTime(prefs);
            }
            dataPlanLayout.setOnClickListener(this);
            firewallButton.setOnClickListener(this);
            firewallDetailLayout.setOnClickListener(this);
            todayFlowLayout.setOnClickListener(this);
            monthFlowLayout.setOnClickListener(this);
            //查看wifi数据
            wifiDataView.setOnClickListener(this);
        }
        // Registered on every view creation, a kept view included, since onDestroyView
        // unregisters it. Guarded because the same instance may already be registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, but the five-minute check in the worker thread limits how
        // often the flow query actually runs.
        refreshFlowData();
        // If the firewall is unsupported the whole firewall layout is hidden; otherwise the button
        // text and the detail entry follow the enabled state, and onClick branches on the same
        // state.
        if (isFirewallSupported()) {
            if (isFirewallEnabled()) {
                firewallDetailLayout.setVisibility(View.VISIBLE);
                /**
                 * 防火墙设置按钮
                 */
                firewallButton.setText(getString(R.string.firewall_protect_log));
            } else {
                firewallDetailLayout.setVisibility(View.GONE);
                firewallButton.setText(getString(R.string.open_access_btn_enable));
            }
        } else {
            firewallLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeats the no-SIM switch on each start, since simNormal is fixed after the first view
        // creation.
        if (!simNormal) {
            showNoSimLayout();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters here rather than in onDestroy so events stop reaching views whose fragment
        // view is gone; onCreateView registers again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Calls the same initialisation as the first view build before refreshing; whether the
        // refresh then passes the five-minute check depends on the time stored in prefs.
        RefreshTimeManager.initRefreshTime(prefs);
        refreshFlowData();
    }

    private void showNoSimLayout() {
        noSimLayout.setVisibility(View.VISIBLE);
        normalLayout.setVisibility(View.GONE);
    }

    /**
     * 刷新流量数据
     */
    private void refreshFlowData() {
        // Both the calling thread and the worker thread check the activity, because it can finish
        // between starting the thread and running it.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (!simNormal) {
            showNoSimLayout();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (prefs == null) {
                    return;
                }
                // 300000 ms is five minutes. The new timestamp is written before the flow is
                // queried, so a query that follows shortly after is skipped even if this one is
                // still running.
                if (System.currentTimeMillis() - RefreshTimeManager.getLastRefreshTime(prefs)
                        > 300000L) {
                    RefreshTimeManager.setCurrentRefreshTime(prefs);
                } else {
                    // 距上次刷新不足5分钟，不刷新
                    return;
                }

                // 如果更新时间到，则开始获取移动流量数据
                List<Integer> days = new ArrayList<>();
                PreferenceStore store = new PreferenceStore(getActivity());
                long time = store
                        .getLong("inStall_time", System.currentTimeMillis());
                // Builds the day indices 0 to dayOfMonth-1, cut off at the number of days since
                // install. Example: day 10 of the month with age 3 gives [0, 1, 2, 3]; with age 20
                // it gives [0..9].
                int age = DateUtils.getDistanceInstallTime(time);
                int dayOfMonth = DateUtils.getCurrentDayOfMonth();
                for (int i = 0;i < dayOfMonth;i++) {
                    if (i <= age) {
                        days.add(i);
                    }
                }
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());
                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday. Example: on a Wednesday (4)
                // with age 10, d becomes 3; with age 2, d is capped to 2.
                int d = calendar.get(Calendar.DAY_OF_WEEK);
                if (age >= d) {
                    d = d - 1;
                } else {
                    d = age;
                }
                // The result array is read in the order today, week, month, as the event
                // constructor takes them.
                Long[] flow = TrafficRankManager.getInstance(getActivity()).getTodayWeekMonthMobileFlowValue(days, d);
                // Posted from the worker thread, so onEvent is called on that thread as well.
                EventBus.getDefault().post(new EventTodayWeekMonthFolw(flow[0], flow[1], flow[2]));
            }
        }).start();
    }

    /**
     * 今日/本周/本月移动流量事件
     */
    public void onEvent(EventTodayWeekMonthFolw folw) {
        // With no normal SIM, message 1 switches to the no-SIM layout instead of sending any
        // figures.
        if (!simNormal) {
            handler.sendEmptyMessage(1);
        } else {
            long flowToday = folw.flowToday;
            long flowMonth = folw.flowMonth;
            if (getActivity() == null || getActivity().isFinishing() || !simNormal) {
                return;
            }
            // View updates are passed to the handler, since this method runs on the posting
            // thread.
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putLong("flowToday", flowToday);
            data.putLong("flowMonth", flowMonth);

            // The today rank list is added only when rankListHidden is false and the device is on
            // mobile data, and only if the list is non-empty; the handler does not read it.
            if (!rankListHidden && NetworkUtils.isMobile(getActivity())) {
                ArrayList<TrafficRankInfo> trafficRankInfoToday = TrafficRankManager
                        .getInstance(getActivity().getApplicationContext()).getRankInfoListToday();
                if (trafficRankInfoToday != null && trafficRankInfoToday.size() > 0) {
                    data.putSerializable("resultList", trafficRankInfoToday);
                }
            }
            msg.setData(data);
            msg.what = 0;
            msg.sendToTarget();
        }
    }

    /**
     * Handler built with the thread that creates the fragment's looper; message 0 carries the flow
     * figures and message 1 switches to the no-SIM layout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    long flowToday = data.getLong("flowToday");
                    long flowMonth = data.getLong("flowMonth");

                    // Activity不可用时不更新界面
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    long surplusInt = 0;
                    long totalFlowInt = 0;
                    long usedFlowInt = 0;
                    // Element 0 is taken as the plan total and element 1 as the used amount; when
                    // the array is null all three stay 0, which leads to the not-set branch.
                    Long[] dataPlanValue = DataPlanFlow.getDataPlanFlow(settings, flowToday, flowMonth);
                    if (dataPlanValue != null) {
                        surplusInt = dataPlanValue[0] - dataPlanValue[1];
                        totalFlowInt = dataPlanValue[0];
                        usedFlowInt = dataPlanValue[1];
                    }
                    //刷新是否展示流量信息
                    if (totalFlowInt > 0) {
                        dataPlanState = 1;
                        noSetLayout.setVisibility(View.GONE);
                        totalFlowText.setVisibility(View.VISIBLE);

                        // A negative surplus means usage exceeds the plan. Example: total 1 GB and
                        // used 1.2 GB gives -0.2 GB, shown as 0.2 GB in orange under the excess
                        // label.
                        if (surplusInt < 0) {
                            surplusText.setText(getString(R.string.data_plan_excess));
                            surplusFlowText.setText(FileSizeUtils.formatFileSize(getActivity(), -surplusInt, false));
                            surplusUnitText.setText(FileSizeUtils.getFileSizeUnit(getActivity(), -surplusInt));
                            surplusText.setTextColor(getResources().getColor(R.color.background_orang));
                            surplusFlowText.setTextColor(getResources().getColor(R.color.background_orang));
                            surplusUnitText.setTextColor(getResources().getColor(R.color.background_orang));
                        } else {
                            surplusText.setText(getString(R.string.data_plan_remaining));
                            surplusFlowText.setText(FileSizeUtils.formatFileSize(getActivity(), surplusInt, false));
                            surplusUnitText.setText(FileSizeUtils.getFileSizeUnit(getActivity(), surplusInt));
                            surplusText.setTextColor(Color.parseColor("#66464B5A"));
                            surplusFlowText.setTextColor(getResources().getColor(R.color.color_green));
                            surplusUnitText.setTextColor(getResources().getColor(R.color.color_green));
                        }

                        // The total string resource is passed through Html.fromHtml, so it can
                        // carry markup around the formatted size.
                        totalFlowText.setText(Html.fromHtml(getString(R.string.data_plan_total,
                                FileSizeUtils.formatFileSize(getActivity(), totalFlowInt))));
                    } else {
                        dataPlanState = 0;
                        noSetLayout.setVisibility(View.VISIBLE);
                        totalFlowText.setVisibility(View.GONE);
                    }
                    // Moves the layouts when the plan state changed since the last update, or on
                    // every update when the firewall is unsupported.
                    if (lastDataPlanState != dataPlanState || !isFirewallSupported()) {
                        final int offset = DimenUtils.dp2Px(8);
                        // Posted to normalLayout so that measured heights and Y positions are read
                        // after layout.
                        normalLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                final int firewallLayoutHeight = firewallLayout.getMeasuredHeight();
                                final int flowInfoLayoutHeight = flowInfoLayout.getMeasuredHeight();
                                final float flowInfoOriginalY = flowInfoLayout.getY();
                                final float firewallOriginalY = firewallLayout.getY();
                                // In state 1 flowInfoLayout moves down by the firewall height plus
                                // 8dp and firewallLayout moves up by the flow-info height plus
                                // 8dp; state 0 uses the opposite signs.
                                if (dataPlanState == 1) {
                                    topOffset = firewallLayoutHeight + offset;
                                    bottomOffset = -flowInfoLayoutHeight - offset;
                                } else {
                                    topOffset = -firewallLayoutHeight - offset;
                                    bottomOffset = flowInfoLayoutHeight + offset;
                                }
                                // Recorded inside the posted runnable, so the next state
                                // comparison uses the state this move was made for.
                                lastDataPlanState = dataPlanState;
                                ValueAnimator animator = new ValueAnimator();
                                animator.setDuration(1000);
                                animator.setObjectValues(new Object());
                                // The evaluator ignores fraction and sets both Y positions from
                                // the values read before the animator started.
                                animator.setEvaluator(new TypeEvaluator() {
                                    @Override
                                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                                        flowInfoLayout.setY(flowInfoOriginalY + topOffset);
                                        firewallLayout.setY(firewallOriginalY + bottomOffset);
                                        return null;
                                    }
                                });
                                animator.start();
                            }
                        });
                    } else {
                        // The state is still recorded when no move is made, so only a real change
                        // triggers the next move.
                        lastDataPlanState = dataPlanState;
                    }

                    // Values are formatted without a unit, and the unit goes in the separate label
                    // that is hidden until now.
                    todayFlowText.setText(FileSizeUtils.formatFileSize(getActivity(), flowToday, false));
                    todayUnitText.setText(FileSizeUtils.getFileSizeUnit(getActivity(), flowToday));
                    todayUnitText.setVisibility(View.VISIBLE);

                    monthFlowText.setText(FileSizeUtils.formatFileSize(getActivity(), flowMonth, false));
                    monthUnitText.setText(FileSizeUtils.getFileSizeUnit(getActivity(), flowMonth));
                    monthUnitText.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    showNoSimLayout();
                    break;
            }
        }
    };

    /**
     * Y offsets computed in the posted runnable and read by the animator's evaluator; both are
     * measured from the layouts' positions read when the runnable starts.
     */
    int topOffset = 0;
    int bottomOffset = 0;

    /**
     * Plan state from the previous handler update, compared with dataPlanState to decide whether
     * the layouts move.
     */
    int lastDataPlanState = 0;

    /**
     * 0未设置，1设置
     */
    int dataPlanState = 0;

    @Override
    public void onClick(View v) {
        // Each case opens a screen through ActivityNavigator and then logs a fixed Flurry event
        // name.
        switch (v.getId()) {
            case R.id.layout_data_plan:
                // 套餐流量设置界面
                ActivityNavigator.toDataPlanSetting(getActivity(), 0);
                FlurryAgent.logEvent("\u4e3b\u754c\u9762--\u5957\u9910--\u8bbe\u7f6e\u6309\u94ae");
                break;
            case R.id.layout_today_flow:
                //日报流量
                ActivityNavigator.toDataUsageReport(getActivity());
                FlurryAgent.logEvent("\u4e3b\u754c\u9762--\u5957\u9910--\u65e5\u62a5\u6d41\u91cf");
                break;
            case R.id.layout_month_flow:
                //月报流量
                ActivityNavigator.toDataUsage(getActivity());
                FlurryAgent.logEvent("\u4e3b\u754c\u9762--\u5957\u9910--\u6708\u62a5\u6d41\u91cf");
                break;
            case R.id.btn_open_firewall:
                //显示防火墙
                if (isFirewallEnabled()) {
                    ActivityNavigator.toFirewallLog(getActivity());
                    FlurryAgent.logEvent("\u4e3b\u754c\u9762--\u9632\u706b\u5899--\u67e5\u770b\u65e5\u5fd7");
                } else {
                    ActivityNavigator.toFirewallAppList(getActivity());
                    FlurryAgent.logEvent("\u4e3b\u754c\u9762--\u9632\u706b\u5899--\u5f00\u542f\u9632\u706b\u5899");
                }
                break;
            case R.id.firewall_detaill:
                //显示防火墙
                ActivityNavigator.toFirewallAppList(getActivity());
                FlurryAgent.logEvent("\u4e3b\u754c\u9762--\u9632\u706b\u5899--\u67e5\u770b\u8be6\u60c5");
                break;
            case R.id.btn_view_wifi_data:
                //查看wifi月流量
                ActivityNavigator.toDataUsage(getActivity());
                FlurryAgent.logEvent("\u4e3b\u754c\u9762--\u5957\u9910--Sim\u5361\u5f02\u5e38\u67e5\u770bwifi\u6708\u6d41\u91cf");
                break;
        }
    }

    private boolean isFirewallEnabled() {
        // Both firewall checks ask the DataUsageManager instance and do not cache the answer, so
        // each call reflects the current state.
        return DataUsageManager.getInstance(getActivity()).isEnableNMVPN();
    }

    private boolean isFirewallSupported() {
        return DataUsageManager.getInstance(getActivity()).isSuppertNMVPN();
    }
}
