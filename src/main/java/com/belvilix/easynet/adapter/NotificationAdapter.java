/*
 * Adapter for the lock screen's notification list: rows 0 to n-1 are notifications and, once an ad
 * has loaded, row n is a single FrameLayout built with the adapter for AdManager to fill.
 * refreshAd creates the AdManager lazily on its first effective call and then asks it to load.
 * adRequested blocks new requests until a loaded or failed callback clears it. A tap on a
 * notification or on the ad finishes the hosting BaseLockActivity and calls its onSlideFinishLock.
 */
package com.belvilix.easynet.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.BaseLockActivity;
import com.belvilix.easynet.beans.NotificationItem;
import com.belvilix.easynet.manager.AdManager;
import com.belvilix.easynet.utils.AdConfigHelper;
import com.belvilix.easynet.utils.Logger;
import com.flurry.android.FlurryAgent;

import java.util.List;

/**
 * The lock screen's notification list: one row per notification (icon, title, text; a tap opens
 * it and closes the lock screen) and, once notification access is granted and an ad has loaded,
 * a native ad as the last row.
 */
public class NotificationAdapter extends BaseAdapter {
    private static final int TYPE_NOTIFICATION = 0;
    private static final int TYPE_AD = 1;

    /** Notification access is granted; the ad row is offered only then. */
    public boolean isAuthorized = false;

    private final Context context;
    private final List<NotificationItem> items;
    private final FrameLayout adContainer;
    private AdManager adManager;
    /**
     * adLoaded only ever turns true, adding one row to getCount; adRequested is true while a load
     * is in flight.
     */
    private boolean adLoaded = false;
    private boolean adRequested = false;

    public NotificationAdapter(Context context, List<NotificationItem> items) {
        this.context = context;
        this.items = items;
        adContainer = new FrameLayout(context);
    }

    @Override
    public int getCount() {
        // E.g. 3 notifications and a loaded ad give 4 rows, the ad at position 3.
        return items.size() + (adLoaded ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The ad row has no item behind it, so it yields null.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_NOTIFICATION : TYPE_AD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_AD) {
            // The one container is returned for any ad row, whatever convertView holds.
            return adContainer;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lock_notification, parent, false);
        }
        final NotificationItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_notification_icon);
        TextView title = (TextView) convertView.findViewById(R.id.tv_notification_title);
        TextView content = (TextView) convertView.findViewById(R.id.tv_notification_content);
        // Prefer the notification's own bitmap, then the posting app's icon, and the launcher icon
        // when that package cannot be found.
        if (item.getNotificationIcon() != null) {
            icon.setImageBitmap(item.getNotificationIcon());
        } else {
            try {
                icon.setImageDrawable(context.getPackageManager().getApplicationIcon(item.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                icon.setImageResource(R.drawable.ic_launcher);
            }
        }
        title.setText(item.getNotificationTitle());
        content.setText(item.getNotificationContent());
        // The listener is set on every bind so a recycled row opens its current notification, not
        // the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotification(item);
            }
        });
        return convertView;
    }

    void openNotification(NotificationItem item) {
        FlurryAgent.logEvent("锁屏消息页--点击通知");
        PendingIntent pendingIntent = item.getPendingIntent();
        // A missing or cancelled PendingIntent still closes the lock screen below; the cancel is
        // only logged.
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Logger.e("ScreenLock", "notification intent canceled: " + item.getPackageName());
            }
        }
        if (context instanceof BaseLockActivity) {
            BaseLockActivity activity = (BaseLockActivity) context;
            // isFinishing stops a second tap from finishing the activity and calling
            // onSlideFinishLock again.
            if (!activity.isFinishing()) {
                activity.finish();
                activity.onSlideFinishLock();
            }
        }
    }

    /** Loads (or renews) the ad row; nothing before notification access is granted. */
    public void refreshAd() {
        // Returns early before notification access, while a request is pending, or when the
        // context cannot be cast to Activity as the setup below needs.
        if (!isAuthorized || adRequested || !(context instanceof Activity)) {
            return;
        }
        if (adManager == null) {
            Activity activity = (Activity) context;
            adManager = new AdManager();
            adManager.activity = activity;
            adManager.context = activity;
            adManager.lockScreenAd = true;
            AdConfigHelper.setAdId(adManager, "LOCK_SCREEN");
            adManager.facebookLayoutId = R.layout.facebook_screenlock_native_ads;
            adManager.admobContentLayoutId = R.layout.admob_screenlock_native_ads_content;
            adManager.admobInstallLayoutId = R.layout.admob_screenlock_native_ads_install;
            adManager.adContainer = adContainer;
            adManager.adMargin = activity.getResources().getDimensionPixelSize(R.dimen.dp8) * 2;
            adManager.setCallback(new AdManager.AdCallback() {
                @Override
                public void onFbLoaded() {
                    // Clearing adRequested lets the next refreshAd renew the ad;
                    // notifyDataSetChanged runs only on the first load, when the extra row
                    // appears.
                    adRequested = false;
                    if (!adLoaded) {
                        adLoaded = true;
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFbClicked() {
                    if (context instanceof BaseLockActivity) {
                        BaseLockActivity activity = (BaseLockActivity) context;
                        activity.fbAdLog();
                        if (!activity.isFinishing()) {
                            activity.finish();
                            activity.onSlideFinishLock();
                        }
                    }
                }

                @Override
                public void onFbFailed(int code) {
                    // A failure only clears the pending flag so a later refreshAd may try again;
                    // an ad row already shown stays.
                    adRequested = false;
                }

                @Override
                public void onAdmobFailed(int code) {
                    adRequested = false;
                }
            });
            adManager.initAd();
        }
        // Set before asking for the ad, so a second call before any callback returns early.
        adRequested = true;
        adManager.refreshAd();
    }
}
