/*
 * Shows the device's current status-bar notifications in a list on a lock or charging screen, and
 * a prompt row for granting notification-listener access when it is missing. Notifications come
 * from the static lists of NotificationMonitorService: the fragment broadcasts a list request, and
 * its receiver rebuilds the adapter's backing list whenever the completion action arrives. The
 * installed-app list for the filter dialog is loaded on a background thread by init, which must
 * run before the filter button does anything. The dialog calls sortApp back through SortListener.
 * The host activity gets a notification count after each rebuild.
 */
package com.belvilix.easynet.dataplan;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.R;
import com.belvilix.easynet.adapter.NotificationAdapter;
import com.belvilix.easynet.activity.QuickChargingActivity;
import com.belvilix.easynet.activity.ScreenLockProtectActivity;
import com.belvilix.easynet.dialog.AuthorityDialog;
import com.belvilix.easynet.dialog.NotificationFilterDialog;
import com.belvilix.easynet.beans.AppInfo;
import com.belvilix.easynet.beans.NotificationItem;
import com.belvilix.easynet.service.NotificationMonitorService;
import com.belvilix.easynet.utils.Logger;
import com.belvilix.easynet.view.ActionBar;
import com.belvilix.easynet.view.FontIconView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements SortListener so that NotificationFilterDialog can hand control back through sortApp
 * after the user changes the filter selection.
 */
public final class ScreenLockFragment extends Fragment implements NotificationFilterDialog.SortListener {
    /**
     * Set by init and invoked from the action bar's back button; a null value makes the back
     * button do nothing.
     */
    BackListener backListener;
    AuthorityDialog authorityDialog;
    View authorityView;
    private View rootView;
    private NotificationReceiver receiver;
    private ListView listView;
    /**
     * Filled by getInstalledApp on the thread started in init, with selected apps placed at the
     * front; replaced by sortApp with a reordered copy.
     */
    private List<AppInfo> installedApps;
    /**
     * Holds only the apps whose package matched the saved filter list; passed to the filter dialog
     * together with installedApps.
     */
    private List<AppInfo> enabledApps;
    private NotificationAdapter adapter;
    /**
     * The adapter is built on this same list object, so the receiver clears and refills it in
     * place rather than assigning a new list; reassigning would leave the adapter showing stale
     * items.
     */
    private final List<NotificationItem> notifications = new ArrayList<NotificationItem>();
    /**
     * Kept parallel to notifications, one id per item, and used by the receiver to tell whether
     * the service's active set has changed since the last rebuild.
     */
    private final List<Integer> notificationIds = new ArrayList<Integer>();
    private NotificationFilterDialog filterDialog;//通知过滤弹出框
    /**
     * Written by the background loader only when at least one app was found; until then the filter
     * button ignores clicks.
     */
    private boolean appsLoaded = false;
    private ImageView logoView;

    /**
     * Returns immediately; the thread calls getInstalledApp, which itself assigns installedApps
     * and enabledApps as well as returning the list. If no apps are found, appsLoaded stays false
     * and the filter button never opens the dialog.
     */
    public final void init(final Context context, BackListener backListener) {
        this.backListener = backListener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                installedApps = getInstalledApp(context);
                if (installedApps != null && installedApps.size() > 0) {
                    appsLoaded = true;
                }
            }
        });
        thread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvilix.easynet.ACTION_GET_NOTIFICATION_COMPLETE");
        receiver = new NotificationReceiver();
        // Registered on the host activity so updates arrive before the view exists; the matching
        // unregister happens in onDestroy or cancelBroadcastReceiver, each of which nulls the
        // field so the other does not unregister a second time.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so listeners, sizes and the authorization check run only
        // the first time; later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_screen_lock_notification, null);
            listView = (ListView) rootView.findViewById(R.id.lv_notification);
            //初始化adapter
            adapter = new NotificationAdapter(getActivity(), notifications);
            listView.setAdapter(adapter);
            ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.actionbar);
            actionBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backListener != null) {
                        backListener.goBack();
                    }
                }
            });
            // The filter dialog is built once, on the first click after the apps have loaded, and
            // reused on later clicks.
            rootView.findViewById(R.id.font_icon_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appsLoaded) {
                        if (filterDialog == null) {
                            filterDialog = new NotificationFilterDialog(getActivity(), installedApps, enabledApps, ScreenLockFragment.this);
                            // On dismissal the system bars are hidden again when the host is
                            // ScreenLockProtectActivity; any exception from that call is
                            // swallowed.
                            filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Activity activity = getActivity();
                                    if (activity != null && activity instanceof ScreenLockProtectActivity) {
                                        try {
                                            View decorView = activity.getWindow().getDecorView();
                                            ((ScreenLockProtectActivity) activity).hideSystemUiBarFromView(decorView);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                        Activity activity = getActivity();
                        // Skips showing when the dialog is already visible or the host is gone or
                        // finishing.
                        if (!filterDialog.isShowing() && activity != null && !activity.isFinishing()) {
                            filterDialog.show();
                        }
                    }
                }
            });
            //权限未开启view
            authorityView = rootView.findViewById(R.id.ll_item_notifi);
            logoView = (ImageView) authorityView.findViewById(R.id.iv_logo);
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            boolean isLowerResolution = false;
            // Screens under 300 dpi get smaller text: at 240 dpi the title is 12dp, the content
            // 10dp and the switch icon 25dp, while at 320 or 480 dpi they are 14dp, 12dp and 28dp.
            if (metrics.densityDpi < 300) {
                isLowerResolution = true;
            }
            TextView title = (TextView) authorityView.findViewById(R.id.tv_title);
            float fontSize = 14;
            if (isLowerResolution) {
                fontSize = 12;
            }
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            title.setMaxLines(5);
            title.setText(R.string.screenlock_notifi_register_title);
            TextView content = (TextView) authorityView.findViewById(R.id.tv_content);
            fontSize = 12;
            if (isLowerResolution) {
                fontSize = 10;
            }
            content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            content.setMaxLines(5);
            content.setText(R.string.screenlock_notifi_register_content);
            FontIconView rightImg = (FontIconView) authorityView.findViewById(R.id.font_icon_close);
            logoView.setImageResource(R.drawable.ic_launcher);
            rightImg.setText(R.string.icon_switch_off);
            float iconSize = 28;
            if (isLowerResolution) {
                iconSize = 25;
            }
            rightImg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iconSize);
            // Clicking the prompt opens the system notification-listener settings with request
            // code 1037, which onActivityResult checks. After 1200 ms an AuthorityDialog is shown
            // as a system alert window. If showing it throws, a toast is shown instead.
            authorityView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FlurryAgent.logEvent("锁屏消息页--进入授权界面");
                    startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 1037);
                    new Handler()
                            .postDelayed(new Runnable() {
                                public void run() {
                                    Activity activity = getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        try {
                                            if (authorityDialog == null) {
                                                // Built from the application context and kept in a
                                                // field, so later clicks reuse the same dialog.
                                                authorityDialog = new AuthorityDialog(getActivity()
                                                        .getApplicationContext());
                                                authorityDialog.getWindow().setType(
                                                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                            }
                                            authorityDialog.show();
                                        } catch (Exception e) {
                                            // The fallback toast joins the title tip and the info
                                            // tip, with the app name formatted into the info tip;
                                            // if formatting throws, the raw info tip is appended
                                            // instead.
                                            String content = activity.getString(
                                                    R.string.authority_title_tips);
                                            Locale locale = getResources().getConfiguration().locale;
                                            String language = locale.getLanguage();
                                            try {
                                                String value = activity.getString(
                                                        R.string.authority_info_tips);
                                                content = content + "\n"
                                                        + String.format(value,
                                                        activity.getString(R.string.app_name));
                                            } catch (Exception ex) {
                                                content = content + "\n"
                                                        + activity.getString(
                                                        R.string.authority_info_tips);
                                            }
                                            Toast.makeText(activity, content,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }, 1200);
                }
            });
            // Initial state: with access granted, the prompt is hidden, the adapter is marked
            // authorized and a list request is broadcast. Without access, the prompt is shown and
            // the host is given a count of 1.
            if (isEnabled(getActivity())) {
                adapter.isAuthorized = true;

                authorityView.setVisibility(View.GONE);
                getActivity().sendBroadcast(new Intent("com.belvilix.easynet.ACTION_LIST_NOTIFICATION"));
            } else {
                adapter.isAuthorized = false;
                authorityView.setVisibility(View.VISIBLE);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity) activity).setNotifiCount(1);
                    } else if (activity instanceof QuickChargingActivity) {
                        ((QuickChargingActivity) activity).setNotifiCount(1);
                    }
                }
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            // onStart and onStop broadcast the same action with isScreenShowing true and false
            // respectively, so listeners can track whether this screen is visible.
            Intent intent = new Intent("com.belvilix.easynet.ACTION_SCREEN_LOCK_SHOW_STATUS");
            intent.putExtra("isScreenShowing", true);
            activity.sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent("com.belvilix.easynet.ACTION_SCREEN_LOCK_SHOW_STATUS");
            intent.putExtra("isScreenShowing", false);
            activity.sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered here only while the host activity still exists and is not
        // finishing. Open dialogs are dismissed whatever the host's state.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (receiver != null) {
                getActivity().unregisterReceiver(receiver);
                receiver = null;
            }
        }
        if (filterDialog != null && filterDialog.isShowing()) {
            filterDialog.dismiss();
        }
        if (authorityDialog != null && authorityDialog.isShowing()) {
            authorityDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Lets the host drop the receiver explicitly; nulling the field makes onDestroy skip its own
     * unregister, and an exception from unregistering is only printed.
     */
    public final void cancelBroadcastReceiver() {
        if (getActivity() == null) {
            return;
        }
        try {
            if (receiver != null) {
                getActivity().unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public final void refreshAD() {
        if (adapter != null) {
            adapter.refreshAd();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; access is decided by re-reading the system setting, because
        // the settings screen gives no result of its own.
        if (requestCode == 1037) {
            new HashMap<String, String>();
            if (getActivity() != null && !getActivity().isFinishing() && isEnabled(getActivity())) {
                FlurryAgent.logEvent("锁屏消息页--进入授权界面：授权成功");
                Logger.e("ScreenLock", "锁屏消息通知授权成功");
                // The adapter may be null if the result arrives before the view is built;
                // authorityView is dereferenced without that check.
                if (adapter != null) {
                    adapter.isAuthorized = true;
                    adapter.refreshAd();
                }
                authorityView.setVisibility(View.GONE);
                getActivity().sendBroadcast(new Intent("com.belvilix.easynet.ACTION_LIST_NOTIFICATION"));
            } else {
                Logger.e("ScreenLock", "锁屏消息通知授权失败");
                //授权失败
                FlurryAgent.logEvent("锁屏消息页--进入授权界面：授权失败");
            }
        }
    }

    /**
     * Reads the secure setting enabled_notification_listeners, a colon-separated list of flattened
     * component names such as "com.example/com.example.Listener:org.sample/.Svc". It returns true
     * when any entry's package equals this app's package. A null or empty setting gives false, and
     * entries that do not parse into a component are skipped.
     */
    public static boolean isEnabled(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //运行图标旋转动画
    public final void animationSettingsIcon() {
        if (getActivity() == null) {
            return;
        }
        if (!isEnabled(getActivity())) {
            try {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logoView.animate().rotationY(360).setDuration(1700).start();
                    }
                }, 2000);
            } catch (Exception e) {
            }
        }
    }

    //获取已安装的应用
    public final List<AppInfo> getInstalledApp(Context context) {
        installedApps = new ArrayList<AppInfo>();
        enabledApps = new ArrayList<AppInfo>();
        String iconApps = ((ApplicationEx) context.getApplicationContext()).getGlobalSettingPreference()
                .getString("notification_filter_app", "");
        List<android.content.pm.PackageInfo> listPackage = context.getPackageManager().getInstalledPackages(0);
        try {
            for (int index = 0; index < listPackage.size(); index++) {
                PackageInfo packageInfo = listPackage.get(index);
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    if (!"com.tencent.mobileqq".equalsIgnoreCase(packageInfo.packageName)) {
                        continue;
                    }
                }
                AppInfo appInfo = new AppInfo();
                appInfo.label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                appInfo.packageName = packageInfo.packageName;
                // Selection matches whole package names in the saved comma-separated list.
                if (NotificationMonitorService.isFiltered(iconApps, packageInfo.packageName)) {
                    appInfo.selected = true;
                    enabledApps.add(appInfo);
                    // Inserting at index 0 reverses the order of selected apps: scanning A
                    // (selected), B, C (selected) yields C, A, B.
                    installedApps.add(0, appInfo);
                } else {
                    installedApps.add(appInfo);
                }
            }
        } catch (Exception e) {
        }
        return installedApps;
    }

    /**
     * Called by the filter dialog after the selection changes. Rebuilds installedApps with
     * selected apps at the front, again in reverse of their current order: A (selected), B, C
     * (selected) becomes C, A, B. It then asks for a fresh notification list. getActivity() is
     * used without a null check.
     */
    @Override
    public void sortApp() {
        List<AppInfo> copyInstalledApp = new ArrayList<AppInfo>();
        for (int i = 0; i < installedApps.size(); i++) {
            if (installedApps.get(i).selected) {
                copyInstalledApp.add(0, installedApps.get(i));
            } else {
                copyInstalledApp.add(installedApps.get(i));
            }
        }
        installedApps = copyInstalledApp;
        getActivity().sendBroadcast(new Intent("com.belvilix.easynet.ACTION_LIST_NOTIFICATION"));
    }

    /**
     * Implemented by the host to leave this screen when the action bar's back button is pressed.
     */
    public interface BackListener {
        public void goBack();
    }

    /**
     * Handles the completion action by comparing the service's static activeNotificationIds with
     * the ids from the last rebuild, and rebuilding the list when they differ or when this page is
     * on screen.
     */
    final class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            try {
                Activity activity = getActivity();
                boolean isCurrScreen = false;
                // When the host is ScreenLockProtectActivity and its current index is 2, the list
                // is rebuilt on every broadcast without comparing ids.
                if (activity != null && !activity.isFinishing()) {
                    if (activity instanceof ScreenLockProtectActivity) {
                        int index = ((ScreenLockProtectActivity) activity).getCurrentIndex();
                        if (index == 2) {
                            isCurrScreen = true;
                        }
                    }
                }
                //判断通知栏是否发生变化
                boolean isChange = false;
                // Change detection: a size difference counts as a change; with equal sizes, any
                // stored id missing from the active ids counts. With nothing stored, any active
                // notification counts. For example, stored [5, 7] against active [5, 9] is a
                // change because 7 is missing. The same ids in another order are not.
                if (!isCurrScreen) {
                    if (notificationIds.size() > 0) {
                        if (NotificationMonitorService.activeNotificationIds.size() != notificationIds.size()) {
                            isChange = true;
                        } else {
                            for (int i = 0; i < notificationIds.size(); i++) {
                                if (!NotificationMonitorService.activeNotificationIds.contains(notificationIds.get(i))) {
                                    isChange = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (NotificationMonitorService.activeNotificationIds.size() > 0) {
                            isChange = true;
                        }
                    }
                }
                if (isChange || isCurrScreen) {
                    Logger.e("ScreenLock", "NOTIFICATION-- refreshUi:isChange");
                    // Both lists are cleared and refilled together; null entries from the service
                    // are skipped before an id is recorded, so the two lists stay the same length.
                    notifications.clear();
                    notificationIds.clear();
                    for (int i = 0; i < NotificationMonitorService.activeNotifications.size(); i++) {
                        StatusBarNotification statusBarNotification = NotificationMonitorService.activeNotifications.get(i);
                        if (statusBarNotification != null) {
                            NotificationItem item = new NotificationItem();
                            //获取通知标题
                            item.setNotificationTitle(Objects.toString(statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), null));
                            //获取通知内容
                            item.setNotificationContent(Objects
                                    .toString(statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT), ""));
                            item.setPackageName(statusBarNotification.getPackageName());
                            // The large icon is set only when present as a bitmap (newer platforms
                            // may store an Icon); otherwise the item keeps its default.
                            if (statusBarNotification.getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON) instanceof Bitmap) {
                                item.setNotificationIcon((Bitmap) statusBarNotification
                                        .getNotification().extras.getParcelable(Notification.EXTRA_LARGE_ICON));
                            }
                            item.setIsClearable(statusBarNotification.isClearable());
                            //获取点击通知的intent
                            item.setPendingIntent(statusBarNotification.getNotification().contentIntent);
                            item.setNotification(statusBarNotification);
                            item.setTag(statusBarNotification.getTag());
                            item.setId(statusBarNotification.getId());
                            // The key is read only above API 19, since
                            // StatusBarNotification.getKey exists from API 20; on older platforms
                            // the item keeps no key.
                            if (Build.VERSION.SDK_INT > 19) {
                                item.setKey(statusBarNotification.getKey());
                            }
                            notificationIds.add(item.getId());
                            notifications.add(item);
                        }
                    }
                    //通知adapter更新
                    if (adapter != null) {
                        // Needed because the adapter's list was changed in place and the ListView
                        // would not redraw otherwise.
                        adapter.notifyDataSetChanged();
                    }
                    FragmentActivity activity2 = getActivity();
                    if (activity2 != null) {
                        // After a rebuild the host's count is the number of items actually added,
                        // which replaces the count of 1 given while access was missing.
                        if (activity2 instanceof ScreenLockProtectActivity) {
                            ((ScreenLockProtectActivity) activity2).setNotifiCount(notifications.size());
                        } else if (activity2 instanceof QuickChargingActivity) {
                            ((QuickChargingActivity) activity2).setNotifiCount(notifications.size());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while comparing or rebuilding is logged and the broadcast is
                // dropped; the lists keep whatever had been added before the failure.
                Logger.e("ScreenLock", "NOTIFICATION-- refreshUi failed: " + e);
            }
        }
    }
}
