/*
 * Turns event-bus messages into custom-layout status-bar notifications and opens a news screen
 * from queued handler messages. The messages cover mobile and background traffic, data-plan
 * status, weak Wi-Fi signal, background connections, CPU load, app locking and Wi-Fi device scans.
 * onCreate must run first: it stores the Context and NotificationManager and registers this object
 * sticky on the default EventBus, which then calls the onEvent overload matching each posted type.
 * Most handlers first ask stopPushTools whether to stay quiet. That gate and the handlers share
 * the "remote_service_config" preferences, where each kind keeps its last push time and daily
 * count, and writeLastPushTime stamps one global last push time. A handler that passes the gate
 * builds its notification, either through showPushToolsBar (whose push type is also the
 * notification id) or inline, and then records its own timestamps.
 */
package com.belvilix.easynet.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.RemoteViews;

import de.greenrobot.event.EventBus;
import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.ActivityNavigator;
import com.belvilix.easynet.beans.HubiiArticle;
import com.belvilix.easynet.database.NewsDatabase;
import com.belvilix.easynet.domain.NetControlInfo;
import com.belvilix.easynet.domain.PushData;
import com.belvilix.easynet.domain.TrafficRankInfo;
import com.belvilix.easynet.eventbus.message.BackConnectionEvent;
import com.belvilix.easynet.eventbus.message.DataPlanWarningEvent;
import com.belvilix.easynet.eventbus.message.DataUsageMonitorEvent;
import com.belvilix.easynet.eventbus.message.EventNotificationCpuInfo;
import com.belvilix.easynet.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.belvilix.easynet.eventbus.message.EventToosBarIsShow;
import com.belvilix.easynet.eventbus.message.EventWeakerSignal;
import com.belvilix.easynet.eventbus.message.LockAppEvent;
import com.belvilix.easynet.eventbus.message.PushEvent;
import com.belvilix.easynet.service.WifiRemoteService;
import com.belvilix.easynet.utils.FileSizeUtils;
import com.belvilix.easynet.utils.FormatUtils;
import com.belvilix.easynet.utils.LocaleUtils;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.utils.NotificationStats;
import com.belvilix.easynet.utils.QuickChargeUtils;
import com.belvilix.easynet.weather.Address;
import com.belvilix.easynet.weather.LocationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushToolsBar {

    /**
     * Fetched in onCreate and fetched again by every method that posts, so cancelNotification uses
     * the copy stored by onCreate or by the last posting method.
     */
    private NotificationManager notificationManager;

    /**
     * showPushToolsBar does not read this field; its local variable of the same name hides it.
     */
    private boolean enabled = true;

    /**
     * Set only by onCreate; stopPushTools, every handler and showNewsToast dereference it, so
     * onCreate has to run before any event arrives or any method is called.
     */
    Context context;

    /**
     * Taken from the context in onCreate and used by the traffic and lock-app handlers to turn
     * package names carried by events into visible app labels.
     */
    private PackageManager packageManager;

    /** The per-kind daily counts of stopPushTools; all of them count from 0 again on a new push_day. */
    private static final String[] PUSH_COUNTS = {"times_mobile", "times_back", "times_dataplan_noneset",
            "times_dataplan_overused", "times_signal", "back_connections_times", "cpu_usage", "lock_apps",
            "device_protect_times", "spoof_network"};

    /**
     * Removes the notification posted under this id; showPushToolsBar posts with its push_type as
     * the id, so passing a push type clears that kind.
     */
    public final void cancelNotification(int flag) {
        notificationManager.cancel(flag);
    }

    /**
     * Must be called before anything else, because the fields set here are read everywhere;
     * registering last means the manager below is assigned right after any sticky events are
     * delivered.
     */
    public void onCreate(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        // Skipping registration when already registered lets onCreate be called again without
        // subscribing this object twice; registerSticky also hands over the latest sticky event of
        // each subscribed type at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
        // Cached here so cancelNotification works even before any notification has been posted.
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * After this no onEvent overload is called; pending newsHandler messages are not removed.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 展示推送提醒
     *
     * @param push_type 提醒类型，同时作为通知ID
     * @param pushData  推送数据
     * @param app_list  key为应用程序包名（或"cpu_percent"），value为对应数值
     */
    public final void showPushToolsBar(int push_type, PushData pushData, HashMap<String, Long> app_list) {
        // Refreshed on every call, so a post here does not depend on the instance stored by
        // onCreate.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context);
        RemoteViews rv;
        // API 21 and newer get the white layout, older releases the dark one; both must provide
        // ll_root, tv_push_title, tv_push_content and btn_function, which every case fills.
        if (Build.VERSION.SDK_INT >= 21) {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.push_tools_bar_white);

        } else {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.push_tools_bar_back);
        }
        // Calls View.setLayoutDirection on the root, where 1 is LAYOUT_DIRECTION_RTL and 0 is
        // LAYOUT_DIRECTION_LTR, so the row mirrors for right-to-left locales.
        rv.setInt(R.id.ll_root, "setLayoutDirection", LocaleUtils.isLayoutReverse(context) ? 1 : 0);
        // Each case sets this to true when it has filled the views and pendingIntent; only then is
        // the notification posted at the end.
        boolean enabled;
        PendingIntent pendingIntent;
        // Each case uses its own push type as the PendingIntent request code, and
        // FLAG_CANCEL_CURRENT replaces any earlier intent with that code, so an older notification
        // of the same kind stops carrying stale extras.
        switch (push_type) {
            // 信号弱的提示
            case 2: {
                // The weak-signal case reads neither pushData nor app_list, which is why its
                // handler passes an empty PushData and null.
                String title = context.getResources().getString(
                        R.string.push_wifi_conn_weak_signals_title);
                String description = context.getResources().getString(
                        R.string.push_wifi_conn_weak_signalst_content);
                rv.setTextViewText(R.id.tv_push_title, title);
                rv.setTextViewText(R.id.tv_push_content, description);
                rv.setTextViewText(R.id.btn_function, context.getText(R.string.push_btn_strengthen));
                Intent appIntent = ActivityNavigator.getCheckAllIntent(context,
                        1, 3, true, "click_notification_weak_signals", true);
                NotificationStats.postShowNotifyCation(
                        context, "show_notification_weak_signals");
                pendingIntent = PendingIntent.getActivity(context,
                        2, appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                enabled = true;
                break;
            }
            // 流量消耗推荐
            case 3: {
                // Needs pushData to carry the top app label; app_list, the traffic map from the
                // event, is forwarded to the boost screen.
                String toppushAppName = pushData.getTrafficTopAppName();
                String title = context.getResources().getString(
                        R.string.push_3g_4g_traffic_title);
                Spanned description = Html.fromHtml(context.getResources().getString(
                        R.string.push_3g_4g_traffic_content, toppushAppName));
                rv.setTextViewText(R.id.tv_push_title, title);
                rv.setTextViewText(R.id.tv_push_content, description);
                rv.setTextViewText(R.id.btn_function, context.getText(R.string.push_btn_repair));
                Intent appIntent = ActivityNavigator.getSpeedBoostIntent(
                        context, "click_notification_3g_4g_traffic", app_list,
                        3, true);
                NotificationStats.postShowNotifyCation(
                        context, "show_notification_3g_4g_traffic");
                pendingIntent = PendingIntent.getActivity(context,
                        3, appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // Each traffic, connection and CPU case also asks BoostRedPointManager to show its
                // boost red point alongside the notification.
                BoostRedPointManager.getInstance(context).tryShowRedpointModBoost();
                enabled = true;
                break;
            }
            // 后台流量
            case 5: {
                // Holds the number of apps in the event's traffic map, set by the PushEvent type 2
                // handler.
                int backTrafficTopSize = pushData.getBackTrafficTop();
                String title = context.getResources().getString(
                        R.string.push_back_traffic_title);
                CharSequence description;
                // The count picks the string: 3 uses the plural text, 1 the singular, and 0 or a
                // negative value the zero text without a number.
                boolean isPlural = backTrafficTopSize > 1;
                if (isPlural) {
                    description = Html.fromHtml(context.getResources().getString(
                            R.string.push_back_traffic_contents, FormatUtils.formatNumber(context, backTrafficTopSize)));
                } else {
                    if (backTrafficTopSize == 1) {
                        description = Html.fromHtml(context.getResources().getString(
                                R.string.push_back_traffic_content, FormatUtils.formatNumber(context, backTrafficTopSize)));
                    } else {
                        description = context.getResources().getString(
                                R.string.push_back_traffic_zero_content);
                    }
                }
                rv.setTextViewText(R.id.tv_push_title, title);
                rv.setTextViewText(R.id.tv_push_content, description);
                rv.setTextViewText(R.id.btn_function, context.getText(R.string.push_btn_repair));
                Intent appIntent = ActivityNavigator.getSpeedBoostIntent(
                        context, "click_notification_back_traffic", app_list,
                        5, true);
                NotificationStats.postShowNotifyCation(
                        context, "show_notification_back_traffic");
                pendingIntent = PendingIntent.getActivity(context,
                        5, appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                BoostRedPointManager.getInstance(context).tryShowRedpointModBoost();
                enabled = true;
                break;
            }
            // 流量计划提醒
            case 7: {
                CharSequence title;
                CharSequence content;
                String btnName;
                // Sub-type 1 means no data plan is set and 2 means the plan is overused; the
                // DataPlanWarningEvent handler sets it from the event type.
                switch (pushData.getPushType()) {
                    case 1: {//提醒ToolsBar推送 - 流量计划未设置 - data_plan_noneset
                        // Today's per-app traffic list is filled with app details, then sorted by
                        // TrafficRankInfo.COMPARATOR, and the first entry becomes the candidate
                        // app; an empty list leaves the name empty and the traffic at 0.
                        ArrayList<TrafficRankInfo> rankList = TrafficRankManager
                                .getInstance(context)
                                .getRankInfoListToday();
                        TrafficRankInfo.fillAppInfo(rankList,
                                TrafficRankInfo.createOsAAndRemoveList(context),
                                context);
                        Collections.sort(rankList, TrafficRankInfo.COMPARATOR);
                        String name = "";
                        long appWarnningFlow = 0L;
                        if (rankList.size() > 0) {
                            TrafficRankInfo item0 = rankList.get(0);
                            name = item0.appName;
                            appWarnningFlow = item0.traffic;
                        }
                        // 当天流量最多的应用超过1MB时显示该应用
                        if (!name.isEmpty() && appWarnningFlow > 1024 * 1024L) {
                            String plainTitle = context.getResources().getString(R.string.data_plan_noneset_title);
                            title = Html.fromHtml(context.getResources()
                                    .getString(R.string.data_plan_noneset_title_app, name,
                                            FileSizeUtils.formatFileSize(context, appWarnningFlow)));
                            // With an app named in the title, the plain title text moves to the
                            // content line.
                            content = plainTitle;
                        } else {
                            // Fallback shows the plain title and today's total from pushData,
                            // which the handler copied from the event's todayFlow.
                            title = context.getResources().getString(R.string.data_plan_noneset_title);
                            content = Html.fromHtml(
                                    context.getResources().getString(R.string.data_plan_noneset_content,
                                            FileSizeUtils.formatFileSize(context, pushData.getlTodayFlow()))
                            );
                        }

                        btnName = context.getResources().getString(R.string.data_plan_noneset_btn);
                        enabled = true;
                        break;
                    }
                    // Title shows the used percent and content the formatted subplus size, both
                    // copied from the event by the handler.
                    case 2:
                        title = Html.fromHtml(
                                context.getResources().getString(R.string.data_plan_overused_title,
                                        Integer.valueOf(pushData.getfUsedPercent()))
                        );
                        content = Html.fromHtml(
                                context.getResources().getString(R.string.data_plan_overused_content,
                                        FileSizeUtils.formatFileSize(context, pushData.getlSubplus()))
                        );
                        btnName = context.getResources().getString(R.string.data_plan_overused_btn);
                        enabled = true;
                        break;
                    // Any other sub-type sets empty texts and clears enabled, so nothing is
                    // posted.
                    default:
                        title = "";
                        content = "";
                        btnName = "";
                        enabled = false;
                        break;
                }
                if (enabled) {
                    rv.setTextViewText(R.id.tv_push_title, title);
                    rv.setTextViewText(R.id.tv_push_content, content);
                    rv.setTextViewText(R.id.btn_function, btnName);
                    // All data-plan sub-types open the main screen; the NOTIFICATION_FLAG extra
                    // tells it which notification was tapped.
                    Intent intent = ActivityNavigator.getMainIntent(context, 1, true);
                    intent.putExtra("NOTIFICATION_FLAG", "click_notification_data_plan");
                    NotificationStats.postShowNotifyCation(
                            context, "show_notification_data_plan");
                    pendingIntent = PendingIntent.getActivity(context,
                            7, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    break;
                }
                // Reached only when the sub-type was unknown; the post at the end is skipped, so a
                // null intent is never attached.
                pendingIntent = null;
                break;
            }
            // 后台连接
            case 10: {
                // Title combines the app label and connection count from pushData; the handler
                // also passes app_list mapping the package to that count for the boost screen.
                Spanned title = Html.fromHtml(context.getResources().getString(
                        R.string.push_back_connect_title,
                        pushData.getTrafficTopAppName(),
                        FormatUtils.formatNumber(context, pushData.getConnectCount())));
                rv.setTextViewText(R.id.tv_push_content, context.getResources()
                        .getString(R.string.push_back_connect_contents));

                rv.setTextViewText(R.id.tv_push_title, title);

                rv.setTextViewText(R.id.btn_function, context.getText(R.string.push_back_connect_button));
                Intent appIntent = ActivityNavigator.getSpeedBoostIntent(
                        context, "click_notification_back_connect", app_list,
                        10, true);
                NotificationStats.postShowNotifyCation(
                        context, "show_notification_back_connect");

                pendingIntent = PendingIntent.getActivity(context,
                        10, appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                BoostRedPointManager.getInstance(context).tryShowRedpointModBoost();
                enabled = true;
                break;
            }
            // CPU占用
            case 12: {
                // Reads app_list key "cpu_percent", so callers must put it there; pushData is not
                // used and the CPU handler passes null.
                rv.setTextViewText(R.id.tv_push_title, Html.fromHtml(
                        context.getResources().getString(R.string.cpu_notification_title,
                                FormatUtils.formatNumber(context, app_list.get("cpu_percent").longValue()))
                ));

                rv.setTextViewText(R.id.tv_push_content, context.getResources().getString(R.string.cpu_notification_describe));
                rv.setTextViewText(R.id.btn_function, context.getResources().getString(R.string.push_btn_repair));
                // Marks the CPU red point before the general boost red point request below.
                BoostRedPointManager.getInstance(context).setCpuRedPoint(true);
                Intent appIntent = ActivityNavigator.getProcessInfoIntentNotify(context, "click_notification_cpu", true);
                NotificationStats.postShowNotifyCation(context, "show_notification_cpu");
                pendingIntent = PendingIntent.getActivity(context,
                        12, appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                BoostRedPointManager.getInstance(context).tryShowRedpointModBoost();
                enabled = true;
                break;
            }

            // Unknown push types post nothing and build no intent.
            default:
                enabled = false;
                pendingIntent = null;
                break;
        }
        // Posting with push_type as the id means a later push of the same type replaces the
        // earlier one instead of stacking.
        if (enabled) {
            mBuilder
                    .setContent(rv)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            // Also set on the built Notification's icon field, after setSmallIcon on the builder.
            notification.icon = R.drawable.notification_icon;
            notificationManager.notify(push_type, notification);
        }

    }

    /**
     * Returns true to suppress a push and false to allow it; a false result has already raised or
     * reset the daily count for pushTimeName, so the caller is expected to post and then store its
     * own lastPushTimeName time and call writeLastPushTime.
     */
    public final boolean stopPushTools(String lastPushTimeName, String pushTimeName, int pushTime) {
        long currentTime = System.currentTimeMillis(); // 获取当前时间
        long last_all_push_time = 0l; // 上次时间
        long lastTime; // 上次推送时间
        int timesBack; // 推送次数
        int saveday;
        boolean processForeground = false;
        // Creation time of the running WifiRemoteService, used for the start-up grace period
        // below.
        long serviceCreateTime = WifiRemoteService.getInstance().getCreateTime();

        // 服务刚启动1分钟之内不处理消息
        if ((currentTime - serviceCreateTime) < 60000L) {
            processForeground = true;
            Logger.d("Easy_Net", "specialsStopPushTools- 服务刚启动1分钟之内不处理消息");
        } else {
            // Outside the grace period, a foreground app process also suppresses every kind of
            // push.
            processForeground = QuickChargeUtils.isProcessForeground(context);
            if (processForeground) {
                Logger.d("Easy_Net", "specialsStopPushTools- processForeground");
            }
        }

        // 服务刚启动或者应用在前台则返回true
        if (processForeground) {
            return true;
        } else {
            // 取得主service的最后一次推送时间
            last_all_push_time = context.getSharedPreferences(
                    "remote_service_config", Context.MODE_PRIVATE)
                    .getLong("last_all_push_time", 0);
            // 当前时间-上次一次时间小于一个小时，返回true
            if (currentTime - last_all_push_time < (60 * 60 * 1000)) {
                // Background connections, locked apps and CPU usage ignore the global hour gap and
                // only obey the per-kind rules that follow.
                if (!pushTimeName.equals("back_connections_times") && !pushTimeName.equals("lock_apps") && !pushTimeName.equals("cpu_usage")) {
                    Logger.e("Easy_Net", "1小时限制推送，当前时间："+currentTime+"上次时间："+last_all_push_time);
                    return true;
                }
            }

            // 取得当前的时间
            Calendar c = Calendar.getInstance();
            // 取得一年中的一天
            int day = c.get(Calendar.DAY_OF_YEAR);

            // 取得上次提示或流量超过阀值的时间
            lastTime = context
                    .getSharedPreferences("remote_service_config",
                            Context.MODE_PRIVATE)
                    .getLong(lastPushTimeName,
                            currentTime - 9000000L);
            // 取得上次推送的日期
            saveday = context
                    .getSharedPreferences("remote_service_config",
                            Context.MODE_PRIVATE)
                    .getInt("push_day", 1);

            timesBack = context.getSharedPreferences(
                            "remote_service_config", Context.MODE_PRIVATE)
                            .getInt(pushTimeName, 0);
            Logger.e("Easy_Net", "lastTime:"+lastTime+"=========timesBack:"+timesBack+"========curreanTime"+currentTime + "System.currentTimeMillis() - lastTime=="+ (currentTime-lastTime));
            // 9000000 ms is 2.5 hours per kind; a push at 10:00 allows the same kind again from
            // 12:30.
            if (currentTime - lastTime >= 9000000L) {
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // 23点到6点不提醒
                if (hour >= 23 || hour <= 6) {
                    Logger.e("Easy_Net", "时段"+hour);
                    return true;
                }
                // These two kinds need push_day to be at least three days of the year away: day
                // 100 against push_day 98 gives 2 and suppresses, day 101 gives 3 and goes on; at
                // a year change day 2 against 364 gives 362 and passes.
                if ((pushTimeName.equals("times_dataplan_noneset") || pushTimeName.equals("device_protect_times"))
                        && Math.abs(day - saveday) < 3) {
                    Logger.e("Easy_Net", "times_dataplan_noneset 直接返回 day ="+day+" push_day = "+saveday);
                    return true;
                }
                // 不是同一天 则次数置为1
                if (day != saveday) {
                    SharedPreferences.Editor counts = context.getSharedPreferences("remote_service_config",
                            Context.MODE_PRIVATE).edit();
                    // Removing every key in PUSH_COUNTS, not just this one, is what makes all
                    // other kinds start from 0 on the new day.
                    for (String count : PUSH_COUNTS) counts.remove(count);
                    counts.commit();
                    context.getSharedPreferences("remote_service_config",
                            Context.MODE_PRIVATE).edit()
                            .putInt("push_day", day).commit();
                    context.getSharedPreferences("remote_service_config",
                            Context.MODE_PRIVATE).edit()
                            .putInt(pushTimeName, 1).commit();
                    return false;
                }
                // Example with pushTime 3 on the same day: a count of 2 is stored as 3 and
                // allowed, and the next call sees 3 and is suppressed.
                if (timesBack >= pushTime) {
                    Logger.e("Easy_Net", "次数"+timesBack);
                    return true;
                }
                // Incremented with commit before returning, so the count goes up at the moment of
                // the decision, before the caller has posted anything.
                context.getSharedPreferences("remote_service_config",
                        Context.MODE_PRIVATE).edit()
                        .putInt(pushTimeName, timesBack + 1).commit();
                // 都不满足 返回false
                return false;
            } else {
                // Still inside this kind's 2.5-hour gap.
                return true;
            }

        }
    }

    /**
     * Read-only counterpart of stopPushTools with the opposite sense: true means a push would be
     * allowed. It checks only the global hour gap, the per-kind 2.5-hour gap and the day/count
     * rule. It skips the foreground and start-up checks, the quiet hours, the hour-gap exemptions
     * and the three-day rule, and writes no preference.
     */
    public static boolean checkShowCondition(String lastPushTimeName, String pushTimeName, int pushTime, Context context) {
        long currentTime = System.currentTimeMillis();

        long last_all_push_time = context.getSharedPreferences(
                "remote_service_config", Context.MODE_PRIVATE)
                .getLong("last_all_push_time", 0);
        // Same one-hour global gap as stopPushTools, but with no exempt kinds.
        if (currentTime - last_all_push_time < (60 * 60 * 1000)) return false;

        // 取得当前的时间
        Calendar c = Calendar.getInstance();
        // 取得一年中的一天
        int day = c.get(Calendar.DAY_OF_YEAR);

        long lastTime = context
                .getSharedPreferences("remote_service_config",
                        Context.MODE_PRIVATE)
                .getLong(lastPushTimeName,
                        currentTime - 9000000L);
        // 取得上次推送的日期
        int saveday = context
                .getSharedPreferences("remote_service_config",
                        Context.MODE_PRIVATE)
                .getInt("push_day", 1);

        int timesBack = context.getSharedPreferences(
                "remote_service_config", Context.MODE_PRIVATE)
                .getInt(pushTimeName, 0);

        // Examples: a push 2 hours ago returns false; after 2.5 hours, a new day returns true at
        // any count, and on the same day a count of 3 with pushTime 3 returns false.
        if (currentTime - lastTime < 9000000L) {
            return false;
        } else if (day != saveday || timesBack < pushTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查询流量时处理消息
     */
    public void onEvent(PushEvent event) {
        switch (event.type) {
            // 手机流量Event消息
            case 1:
                Logger.e("PUSHTOOLS", "数据流量消息通知");
                // The gate runs before the map null check, so a call that passes it and then finds
                // no map has still used one of the three daily pushes.
                if (stopPushTools("last_time_mobile_traffic",
                        "times_mobile", 3)) {
                    return;
                }
                if (event.trafficMap == null)
                    return;
                // Takes the first entry the map's iterator yields, which for a HashMap follows
                // hash order rather than traffic size; the map must hold at least one entry.
                Map.Entry<String, Long> entry = event.trafficMap.entrySet().iterator().next();
                PushData pushData = new PushData();
                ApplicationInfo info = null;
                try {
                    // If the package is not installed, NameNotFoundException is caught and
                    // printed, and neither the notification nor either timestamp is written.
                    info = packageManager.getApplicationInfo(entry.getKey().toString(),
                            PackageManager.GET_META_DATA);

                    pushData.setTrafficTopAppName(info.loadLabel(packageManager).toString());
                    showPushToolsBar(3, pushData, event.trafficMap);
                    // This key is the lastPushTimeName given to the gate above, so the next type 1
                    // push is measured 2.5 hours from here.
                    context.getSharedPreferences(
                            "remote_service_config", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("last_time_mobile_traffic",
                                    System.currentTimeMillis()).commit();

                    writeLastPushTime();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            // 后台耗流量Event消息
            case 2:
                if (stopPushTools("last_time_back_traffic",
                        "times_back", 3)) {
                    return;
                }
                if (event.trafficMap == null)
                    return;
                PushData pushBackData = new PushData();
                // Only the number of entries is passed on; showPushToolsBar uses it to pick the
                // plural, singular or zero text.
                pushBackData.setBackTrafficTop(event.trafficMap.size());
                showPushToolsBar(5, pushBackData,
                        event.trafficMap);
                context.getSharedPreferences(
                        "remote_service_config", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("last_time_back_traffic",
                                System.currentTimeMillis()).commit();

                writeLastPushTime();
                break;

            default:
                break;
        }

    }

    /**
     * Both event types become push type 7 and differ only in the sub-type stored in PushData.
     */
    public void onEvent(DataPlanWarningEvent event) {
        boolean continuePush = false;
        int pushType = -1;
        PushData pushData = new PushData();
        Logger.e("Easy_Net", "EventDataPlanWarning =" + event.type);
        switch (event.type) {
            case 1://提醒ToolsBar推送 - 流量计划未设置 - data_plan_noneset
                pushData.setPushType(1);
                // Both types share the timestamp key "data_plan_warnning", so one 2.5-hour gap
                // covers them, while each has its own count capped at one a day; type 1 also falls
                // under the three-day rule in stopPushTools.
                if (stopPushTools("data_plan_warnning", "times_dataplan_noneset", 1)) {
                    return;
                }
                continuePush = true;
                pushType = 7;
                break;
            case 2:
                pushData.setPushType(2);
                if (stopPushTools("data_plan_warnning", "times_dataplan_overused", 1)) {
                    return;
                }
                continuePush = true;
                pushType = 7;
                break;
            // Unknown event types return before any gate, so no count is touched.
            default:
                return;
        }
        if (continuePush) {
            // All three values are copied whatever the type; showPushToolsBar reads only those its
            // sub-type needs.
            pushData.setfUsedPercent(event.usedPercent);
            pushData.setlSubplus(event.subplus);
            pushData.setlTodayFlow(event.todayFlow);
            showPushToolsBar(pushType, pushData, null);
            context.getSharedPreferences(
                    "remote_service_config", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("data_plan_warnning",
                            System.currentTimeMillis()).commit();
            writeLastPushTime();
        }
    }

    /**
     * Not gated by stopPushTools: it uses its own hour window and once-a-day key and does not call
     * writeLastPushTime, so it neither waits for nor resets the global one-hour gap.
     */
    public void onEvent(DataUsageMonitorEvent event) {
        if (event == null)
            return;

        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        Logger.e("Easy_Net", "monitor hour =" + hour);
        // 只在19点到21点提醒
        if (hour < 19 || hour > 21)
            return;
        // Falls back to the event's own total only when the rank manager reports exactly 0 for
        // today.
        long todayTraffic = TrafficRankManager.getInstance(context).getTodayValue();
        if (todayTraffic == 0l) {
            todayTraffic = event.todayTraffic;
        }
        int appCount = 0;
        ArrayList<TrafficRankInfo> rankList = TrafficRankManager
                .getInstance(context.getApplicationContext())
                .getRankInfoListToday();
        // appCount is the list size after fillAppInfo has run on it; a null list leaves it at 0
        // and selects the title without an app count.
        if (rankList != null) {
            TrafficRankInfo
                    .fillAppInfo(
                            rankList,
                            TrafficRankInfo.createOsAAndRemoveList(context), context);
            appCount = rankList.size();
        }
        // Stays the empty literal when today's traffic is 0 or less, which stops the push below.
        CharSequence strTitle = "";
        if (todayTraffic > 0l) {
            if (appCount > 0) {
                strTitle = Html.fromHtml(context.getString(R.string.data_usage_today_title_apps,
                        appCount,
                        FileSizeUtils.formatFileSize(context, todayTraffic)));
            } else {
                strTitle = Html.fromHtml(context.getString(R.string.data_usage_today_title,
                        FileSizeUtils.formatFileSize(context, todayTraffic)));
            }
        }
        Logger.e("Easy_Net", "monitor strTitle =" + strTitle);
        int day = c.get(Calendar.DAY_OF_YEAR);
        int saveday = context.getSharedPreferences(
                "remote_service_config", Context.MODE_PRIVATE)
                .getInt("push_datausage_day", 1);
        Logger.e("Easy_Net", "monitor day =" + day + " push_day = " + saveday);
        // 每天最多提醒一次
        if (!strTitle.equals("") && day != saveday) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context);
            RemoteViews rv;
            if (Build.VERSION.SDK_INT >= 21) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_white);

            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_back);
            }
            rv.setInt(R.id.ll_root, "setLayoutDirection", LocaleUtils.isLayoutReverse(context) ? 1 : 0);

            CharSequence content = context.getString(R.string.data_usage_today_content);
            rv.setTextViewText(R.id.tv_push_title, strTitle);
            rv.setTextViewText(R.id.tv_push_content, content);
            rv.setTextViewText(R.id.btn_function, context.getText(R.string.data_usage_today_btn));
            Intent appIntent = ActivityNavigator.getDataUsageReportIntent(context, true);
            appIntent.putExtra("NOTIFICATION_FLAG", "click_notification_data_usage");
            NotificationStats.postShowNotifyCation(
                    context, "show_notification_data_usage");
            // Request code 6 matches the notification id below, so a new report replaces the old
            // intent and notification.
            PendingIntent intent = PendingIntent.getActivity(context,
                    6, appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Logger.e("Easy_Net", "monitor show =");
            mBuilder
                    .setContent(rv)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intent);
            Notification notification = mBuilder.build();
            notification.icon = R.drawable.notification_icon;
            notificationManager.notify(6, notification);
            // Stored after posting so a second event in the same evening sees day equal to saveday
            // and stops.
            context.getSharedPreferences(
                    "remote_service_config", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("push_datausage_day", day).commit();
        }
    }

    /**
     * The && short-circuits: with the preference off, stopPushTools is not called and no count or
     * timestamp changes.
     */
    public void onEvent(final EventWeakerSignal event) {
        // 配置开关：是否推送弱信号的提示
        if (new PreferenceStore(context).getBoolean("is_show_wifi_signal", true) &&
                !stopPushTools("last_time_signal", "times_signal", 3)) {
            // Weak-signal notification id is 2, the id EventToosBarIsShow type 2 cancels.
            showPushToolsBar(2, new PushData(), null);
            context.getSharedPreferences("remote_service_config",
                    Context.MODE_PRIVATE).edit().putLong("last_time_signal",
                    System.currentTimeMillis()).commit();
            writeLastPushTime();
        }
    }

    /**
     * Types 1 and 2 cancel the notification with the same id; any other type does nothing.
     */
    public void onEvent(EventToosBarIsShow event) {
        switch (event.getType()) {
            case 1:
                cancelNotification(1);
                break;
            case 2:
                cancelNotification(2);
                break;
            default:
                break;
        }
    }

    /**
     * A null event returns before the gate; this kind is exempt from the global hour gap and
     * capped at three pushes a day.
     */
    public void onEvent(BackConnectionEvent event) {
        if (event == null || stopPushTools("back_connections",
                "back_connections_times", 3)) {
            return;
        }
        PushData pushData = new PushData();
        pushData.setTrafficTopAppName(event.getAppName());
        pushData.setpName(event.getpName());
        pushData.setConnectCount(event.getConnect_count());
        // Maps the package name to its connection count so the boost screen opened by push type 10
        // gets the app.
        HashMap<String, Long> app_list = new HashMap<String, Long>();
        app_list.put(event.getpName(), (long) event.getConnect_count());
        showPushToolsBar(10, pushData,
                app_list);

        context.getSharedPreferences(
                "remote_service_config", Context.MODE_PRIVATE).edit()
                .putLong("back_connections", System.currentTimeMillis())
                .commit();
        writeLastPushTime();
    }

    /**
     * Exempt from the global hour gap and capped at three a day; the percent travels in app_list
     * under "cpu_percent", which push type 12 reads.
     */
    public void onEvent(EventNotificationCpuInfo info) {
        if (stopPushTools("last_cpu_time", "cpu_usage", 3)) {
            return;
        }
        HashMap<String, Long> app_list = new HashMap<String, Long>();
        app_list.put("cpu_percent", (long) info.cpuPercent);
        showPushToolsBar(12, null, app_list);

        context.getSharedPreferences(
                "remote_service_config", Context.MODE_PRIVATE).edit()
                .putLong("last_cpu_time", System.currentTimeMillis())
                .commit();
        writeLastPushTime();
    }

    /**
     * Capped at one a day and exempt from the global hour gap; the gate runs before the null and
     * empty checks, so an empty event that passes still uses that day's push.
     */
    public void onEvent(LockAppEvent event) {
        if (!stopPushTools("last_lock_app",
                "lock_apps", 1)) {
            if (event == null || event.netControlInfos == null || event.netControlInfos.size() <= 0)
                return;
            List<NetControlInfo> infoList = event.netControlInfos;
            String app_name = "";
            // Only the first entry's app label appears in the text, while the whole list goes to
            // the firewall screen intent.
            NetControlInfo info = infoList.get(0);

            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(info.getPkgname(),
                        PackageManager.GET_ACTIVITIES);
                app_name = appInfo.loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // An empty label, including after a failed lookup, ends here without posting or
            // recording the last_lock_app time.
            if (TextUtils.isEmpty(app_name)) return;

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context);
            RemoteViews rv;
            if (Build.VERSION.SDK_INT >= 21) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_white);

            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_back);
            }
            rv.setInt(R.id.ll_root, "setLayoutDirection", LocaleUtils.isLayoutReverse(context) ? 1 : 0);

            CharSequence title = Html.fromHtml(context.getString(R.string.push_lockscreen_app_title));
            CharSequence content = Html.fromHtml(context.getString(R.string.push_lockscreen_auto_add_app_content, app_name));
            rv.setTextViewText(R.id.tv_push_title, title);
            rv.setTextViewText(R.id.tv_push_content, content);
            rv.setTextViewText(R.id.btn_function, context.getText(R.string.data_usage_today_btn));
            Intent appIntent = ActivityNavigator.getFirewallRecommendIntent(context, infoList, true);
            appIntent.putExtra("NOTIFICATION_FLAG",
                    "click_notification_lockscreen_apps");
            NotificationStats.postShowNotifyCation(
                    context, "show_notification_lockscreen_apps");
            PendingIntent intent = PendingIntent.getActivity(context,
                    11, appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder
                    .setContent(rv)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intent);
            Notification notification = mBuilder.build();
            notification.icon = R.drawable.notification_icon;
            // Posted under id 11, which is also the PendingIntent request code above.
            notificationManager.notify(11, notification);

            context.getSharedPreferences(
                    "remote_service_config", Context.MODE_PRIVATE).edit()
                    .putLong("last_lock_app", System.currentTimeMillis())
                    .commit();
            writeLastPushTime();
        }
    }

    /**
     * Stamps the global time that stopPushTools and checkShowCondition compare against for their
     * one-hour gap; the gated handlers call it after posting.
     */
    public void writeLastPushTime() {
        context.getSharedPreferences(
                "remote_service_config", Context.MODE_PRIVATE).edit()
                .putLong("last_all_push_time", System.currentTimeMillis()).commit();
    }

    /**
     * Stamps last_all_news_time after showNewsToast opens the news screen; no method here reads
     * it.
     */
    public void writeLastNewsTime() {
        context.getSharedPreferences(
                "remote_service_config", Context.MODE_PRIVATE).edit()
                .putLong("last_all_news_time", System.currentTimeMillis()).commit();
    }

    /**
     * With device protection off, the event's contents are ignored and a prompt to turn it on may
     * be posted; with it on, found new or blacklisted devices may be reported.
     */
    public void onEvent(EventScanWifiDeviceUpdateNew event) {

        if (!QuickChargeUtils.isDeviceProtectEnabled(context)) {
            // The prompt is capped at one a day and also needs push_day three days away; it shares
            // the last_spoof_time key with the device report below.
            if (stopPushTools("last_spoof_time", "device_protect_times", 1)) {
                return;
            }
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context);
            RemoteViews rv;
            if (Build.VERSION.SDK_INT >= 21) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_white);

            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_back);
            }
            rv.setInt(R.id.ll_root, "setLayoutDirection", LocaleUtils.isLayoutReverse(context) ? 1 : 0);

            CharSequence strTitle = "";
            CharSequence strContent = "";
            strTitle = Html.fromHtml(context.getString(R.string.push_device_protect_notopen_title));
            strContent = context.getString(R.string.push_device_protect_notopen_content);
            rv.setTextViewText(R.id.tv_push_title, strTitle);
            rv.setTextViewText(R.id.tv_push_content, strContent);
            rv.setTextViewText(R.id.btn_function, context.getText(R.string.push_device_protect_btn));

            Intent appIntent = ActivityNavigator.getSpyProtect(context, null, 5);
            appIntent.putExtra("NOTIFICATION_FLAG", "click_notification_device_protect_notopen");
            NotificationStats.postShowNotifyCation(
                    context, "show_notification_device_protect_notopen");
            PendingIntent intent = PendingIntent.getActivity(context,
                    9, appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder
                    .setContent(rv)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intent);
            Notification notification = mBuilder.build();
            notification.icon = R.drawable.notification_icon;
            // Posted as id 9 and the global time is written, but last_spoof_time is not updated by
            // this branch.
            notificationManager.notify(9, notification);
            writeLastPushTime();
            return;
        }
        // Needs at least one new or blacklisted device; a null event or zero counts posts nothing
        // and never reaches the gate.
        if (event != null && (event.newDeviceCount > 0 || event.blackDeviceCount > 0)) {
            if (stopPushTools("last_spoof_time", "spoof_network", 3)) {
                return;
            }

            int pushCount;
            boolean isNew;
            // Blacklisted devices take precedence: 2 new and 1 blacklisted report the single
            // blacklisted device, while 3 new and 0 blacklisted report 3 new ones.
            if (event.blackDeviceCount == 0) {
                pushCount = event.newDeviceCount;
                isNew = true;
            } else {
                pushCount = event.blackDeviceCount;
                isNew = false;
            }
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context);
            RemoteViews rv;
            if (Build.VERSION.SDK_INT >= 21) {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_white);

            } else {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.push_tools_bar_back);
            }
            rv.setInt(R.id.ll_root, "setLayoutDirection", LocaleUtils.isLayoutReverse(context) ? 1 : 0);

            CharSequence strTitle = "";
            CharSequence strContent = "";
            // A count above 1 uses the title that includes the number; 1 uses the single-device
            // title without it.
            if (pushCount > 1) strTitle = Html.fromHtml(context.getString(isNew ? R.string.push_wifi_scan_newdev_title : R.string.push_wifi_scan_blackdev_title, pushCount));
            else strTitle = Html.fromHtml(context.getString(isNew ? R.string.push_wifi_scan_newdev_title_single : R.string.push_wifi_scan_blackdev_title_single));
            strContent = context.getString(isNew ? R.string.push_wifi_scan_newdev_content : R.string.push_wifi_scan_blackdev_content);
            rv.setTextViewText(R.id.tv_push_title, strTitle);
            rv.setTextViewText(R.id.tv_push_content, strContent);
            rv.setTextViewText(R.id.btn_function, context.getText(R.string.push_wifi_scan_newdev_btn));

            Intent appIntent = ActivityNavigator.getDevicesIntent(context,
                    1);
            appIntent.putExtra("NOTIFICATION_FLAG",
                    "click_notification_wifi_scan_newdev");
            NotificationStats.postShowNotifyCation(
                    context, "show_notification_wifi_scan_newdev");
            PendingIntent intent = PendingIntent.getActivity(context,
                    8, appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder
                    .setContent(rv)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon).setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intent);
            Notification notification = mBuilder.build();
            notification.icon = R.drawable.notification_icon;
            // Device report id is 8, which is also its PendingIntent request code.
            notificationManager.notify(8, notification);

            context.getSharedPreferences(
                    "remote_service_config", Context.MODE_PRIVATE).edit()
                    .putLong("last_spoof_time", System.currentTimeMillis())
                    .commit();
            writeLastPushTime();
        }
    }

    /**
     * Static helper that stores the time through PreferenceStore under its own key; stopPushTools
     * reads the "remote_service_config" keys and not this one.
     */
    public static void setDeviceProtectLastPushTime(Context context, long time) {
        PreferenceStore preferenceStore = new PreferenceStore(context);
        preferenceStore.setLong("device_protect_last_push_time", time);
    }

    /**
     * showNewsToast sets this to false on each early exit and one second after it starts the news
     * screen.
     */
    Boolean newsToastShowing = false;

    long lastPushTime = 0l;

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that constructs this
     * PushToolsBar. Message 1 carries a category in obj and message 2 a country-language string in
     * its data bundle, and both end in showNewsToast.
     */
    Handler newsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //处理消息
            if (msg.what == 1) {
                // A message 1 sender must put the category String in obj and may put an Address
                // under "address".
                String category = (String) msg.obj;
                Address address = (Address) msg.getData().getSerializable("address");
                // Without isAddressLoaded set to true, any address in the bundle is replaced by
                // LocationHelper's last known location.
                if (!msg.getData().getBoolean("isAddressLoaded", false)) {
                    address = LocationHelper.getLastLocation(context);
                    Logger.e("Easy_Net", "PushToolsBar-connectWifiNewsToast（onNewsRequestEnd, prepare LocationAddress is " + (address == null ? "null" : address.getLog()) + "）");
                }

                showNewsToast(address, category);
            } else if (msg.what == 2) {
                // The country-language string is passed where showNewsToast expects a category,
                // and the bundled address is used as it is, even if null.
                String countryLanguage = msg.getData().getString("countryLanguage");
                Address address = (Address) msg.getData().getSerializable("address");

                showNewsToast(address, countryLanguage);
            }

            super.handleMessage(msg);
        }
    };

    //新闻，显示，1-存了时间，2-置空占用
    void showNewsToast(final Address location, final String category) {
        // Nothing is shown while the lock screen page is up.
        if (QuickChargeUtils.isScreenLockShowing(context)) {
            newsToastShowing = false;

            Logger.e("Easy_Net", "PushToolsBar-connectWifiNewsToast（failed - FN ScreenLockPage is Showing）");
            return;
        }

        Configuration cfg = context.getResources().getConfiguration();
        // Only portrait with the hardware keyboard reported hidden counts as open; any other
        // configuration ends the attempt.
        boolean isOpen = cfg.orientation == Configuration.ORIENTATION_PORTRAIT && cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;

        if (!isOpen) {
            newsToastShowing = false;

            Logger.e("Easy_Net", "PushToolsBar-connectWifiNewsToast（failed - screen is not Portrait or keyboard is Showing）");
            return;
        }

        // Up to three stored articles of this category are handed to the news screen together with
        // the location.
        ArrayList<HubiiArticle> articleList = NewsDatabase.getInstance(context).getLimitArticleList(category, 3);
        Intent intent = ActivityNavigator.getNewsToastIntent(context,
                location, articleList, "show_toast_news_weather");
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is a service or
        // application context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Logger.e("Easy_Net", "PushToolsBar-connectWifiNewsToast（showNewsToast - Success）");
        writeLastNewsTime();

        // This Handler binds to the calling thread's Looper, so showNewsToast must run on a thread
        // with one; 1000 ms after the screen starts, the flag is cleared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.e("Easy_Net", "PushToolsBar-connectWifiNewsToast（showNewsToast - end）");
                newsToastShowing = false;
            }
        }, 1000l);
    }
}
