/*
 * Lazily inflates, from a ViewStub, the screen-lock panel shown while protection is off, then
 * keeps it up to date. enable() must run first: it inflates once, caches the child views and wires
 * the button, and isEnable() reports whether that has happened, so refreshTime() and setData() do
 * nothing before it. Tapping the button logs an analytics event, opens the firewall app list and
 * finishes the host activity. setData() reads the traffic recorded since the last lock through
 * ScreenLockManager and renders it as an HTML hint.
 */
package com.belvilix.easynet.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.ActivityNavigator;
import com.belvilix.easynet.activity.ScreenLockProtectActivity;
import com.belvilix.easynet.manager.DataUsageManager;
import com.belvilix.easynet.manager.ScreenLockManager;
import com.belvilix.easynet.view.ScreenDateView;

public final class ScreenLockOffController {
    private Button protectButton;
    private ScreenDateView dateView;
    private TextView dataFlowText;
    /**
     * Host used for inflation, resources, navigation and finishing; it must be the activity that
     * holds viewStub.
     */
    final Activity activity;
    final ViewStub viewStub;
    private View contentView;
    private View dataFlowView;

    public ScreenLockOffController(Activity activity, ViewStub vs) {
        this.activity = activity;
        viewStub = vs;
    }

    public final boolean isEnable() {
        return contentView != null;
    }

    public final void enable() {
        if (contentView == null) {
            Logger.e("ScreenLock", "ScreenLockOffController -enable");
            // A ViewStub can be inflated only once and throws on a second call, so the null check
            // on contentView is what allows enable() to be called repeatedly.
            contentView = viewStub.inflate();
            dataFlowView = contentView.findViewById(R.id.ll_protect_off_appcount);
            dataFlowText = (TextView) contentView.findViewById(R.id.tv_protect_off_appcount);
            // The data row stays hidden until setData() has filled it in.
            dataFlowView.setVisibility(View.GONE);
            protectButton = (Button) contentView.findViewById(R.id.btn_protect_off_open);
            dateView = (ScreenDateView) contentView.findViewById(R.id.screen_date_view);
            protectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.logEvent("锁屏页 -点击开启");
                    // A click can arrive while the activity is finishing, and starting a new
                    // screen from it at that point is skipped.
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = ActivityNavigator.getFirewallAppListIntent(activity, true);
                        activity.startActivity(intent);
                        activity.finish();
                        // Only ScreenLockProtectActivity gets the extra onSlideFinishLock() call
                        // after finishing; any other host is simply finished.
                        if (activity instanceof ScreenLockProtectActivity) {
                            ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                        }
                    }
                }
            });
        }
        // Runs on every call, not just the first, so enable() also shows the panel again after
        // hide().
        this.contentView.setVisibility(View.VISIBLE);
    }

    public final void hide() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    public final void refreshTime() {
        if (isEnable()) {
            dateView.updateTime();
        }
    }

    public final void setData() {
        if (isEnable()) {
            final DataUsageManager usageManager = DataUsageManager.getInstance(activity.getApplicationContext());
            // Index 0 is unboxed as a Long holding the traffic size and index 1 as an Integer
            // count; any other types there fail the cast.
            Object[] result = ScreenLockManager.getLastLockDataFlow(usageManager, activity);
            long flowSize = (Long) result[0];
            int nums = (Integer) result[1];
            String values[] = FileSizeUtils.formatFileSizeValueSuffix(activity, flowSize, true);
            // When no formatted value comes back, the hint falls back to 0.0 in the activity's
            // locale with the kilobyte suffix.
            if (values == null) {
                values = new String[2];
                values[0] = String.format(LocaleUtils.getLocale(activity), "%.1f", 0f);
                values[1] = activity.getString(R.string.kilobyteShort);
            }
            // The number stays full size and the unit is wrapped in small tags, for example a
            // value 12.3 and suffix X become 12.3<small>X</small>, which Html.fromHtml renders
            // below.
            String content = values[0] + "<small>" + values[1] + "</small>";
            dataFlowView.setVisibility(View.VISIBLE);
            dataFlowText.setText(Html.fromHtml(activity.getString(R.string.screen_lock_off_data_flow_hint, nums, content)));
        }
    }
}
