package com.belvilix.easynet.utils;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.SaveResultActivity;

/**
 * The results of setting the data plan and of the firewall: plan saved, firewall on or off,
 * recommended apps blocked.
 */
public final class DataPlanResultView extends StatusResultView {

    private final int layoutWidth;

    public DataPlanResultView(SaveResultActivity mParent, int layoutWidth) {
        super(mParent);
        this.layoutWidth = layoutWidth;
    }

    private boolean prepare() {
        if (!enable()) {
            return false;
        }
        // The line of text keeps a dp16 margin on each side of the screen.
        smallText.setMaxWidth(layoutWidth - 2 * mParent.getResources().getDimensionPixelSize(R.dimen.dp16));
        iconView.setState(true);
        return true;
    }

    /**
     * The monthly plan just saved, in bytes; a negative total means no plan.
     */
    public void setContentDataPlan(long total) {
        if (!prepare()) {
            return;
        }
        if (total < 0) {
            setTexts(mParent.getString(R.string.result_data_plan_title), null,
                    mParent.getString(R.string.result_data_plan_none));
        } else {
            setTexts(mParent.getString(R.string.result_data_plan_title),
                    FileSizeUtils.formatFileSize(mParent, total),
                    mParent.getString(R.string.result_data_plan_desc));
        }
    }

    public void setContentFirewall(boolean enabled) {
        if (!prepare()) {
            return;
        }
        if (enabled) {
            setTexts(mParent.getString(R.string.result_firewall_on_title), null,
                    mParent.getString(R.string.result_firewall_on_desc));
        } else {
            setTexts(mParent.getString(R.string.result_firewall_off_title), null,
                    mParent.getString(R.string.result_firewall_off_desc));
        }
    }

    public void setContentFirewallRecommend() {
        if (!prepare()) {
            return;
        }
        setTexts(mParent.getString(R.string.result_firewall_recommend_title), null,
                mParent.getString(R.string.result_firewall_recommend_desc));
    }
}
