package com.belvilix.easynet.ui.menu;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.QuickChargeUtils;

/**
 * The main screen's side menu (inside its drawer, R.id.left_drawer): a data plan item, handed to
 * the activity's own click listener, and the smart lock switch (the quick-charge setting that
 * WhatsNewActicity turns on). A tap on an item first tells the callback, which
 * closes the drawer.
 */
public class SideMenu implements View.OnClickListener {

    public interface MenuCallback {
        void menuClick();
    }

    private final Activity activity;
    private final View dataPlanItem;
    private final CheckBox smartLockItem;
    private MenuCallback callBack;

    public SideMenu(Activity activity) {
        this.activity = activity;
        dataPlanItem = activity.findViewById(R.id.close_item);
        smartLockItem = (CheckBox) activity.findViewById(R.id.menu_smart_lock);
        dataPlanItem.setOnClickListener(this);
        smartLockItem.setOnClickListener(this);
        refresh();
    }

    public void setCallBack(MenuCallback callBack) {
        this.callBack = callBack;
    }

    /** Called as the drawer starts to open: the items show the current settings. */
    public void enable() {
        refresh();
    }

    private void refresh() {
        smartLockItem.setChecked(QuickChargeUtils.isQuickChargeOn(activity));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_item:
                if (callBack != null) {
                    callBack.menuClick();
                }
                if (activity instanceof View.OnClickListener) {
                    ((View.OnClickListener) activity).onClick(v);
                }
                break;
            case R.id.menu_smart_lock:
                boolean on = smartLockItem.isChecked();
                QuickChargeUtils.setQuickChargeOn(activity, on);
                FlurryAgent.logEvent(on ? "SideMenu-SmartLock-On" : "SideMenu-SmartLock-Off");
                if (callBack != null) {
                    callBack.menuClick();
                }
                break;
        }
    }
}
