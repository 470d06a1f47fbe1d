package com.belvilix.easynet.utils;

import android.view.animation.DecelerateInterpolator;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.SaveResultActivity;

/**
 * The speed boost result when nothing needed boosting, and the result of closing connections
 * (start_from 7). The head slides in from the right the first time the screen shows.
 */
public final class SpeedBoostResultView extends StatusResultView {

    private boolean slidIn = false;

    public SpeedBoostResultView(SaveResultActivity mParent) {
        super(mParent);
    }

    /**
     * Type 1: no app was using the network. Any other type: the boost ran without apps to stop;
     * a positive percent is what the system cache clean gave.
     */
    public void setContent(int resultType, long boostPercent) {
        if (!enable()) {
            return;
        }
        iconView.setState(true);
        if (resultType == 1) {
            setTexts(mParent.getString(R.string.best_state), null,
                    mParent.getString(R.string.boost_result_no_app));
        } else if (boostPercent > 0) {
            setTexts(mParent.getString(R.string.speed_boost_result_optimized),
                    FormatUtils.formatNumber(mParent, boostPercent) + mParent.getString(R.string.percent),
                    mParent.getString(R.string.no_need_improve));
        } else {
            setTexts(mParent.getString(R.string.best_state), null,
                    mParent.getString(R.string.no_need_improve));
        }
    }

    /**
     * The connections closed from the notification.
     */
    public void setContent(int connects) {
        if (!enable()) {
            return;
        }
        iconView.setState(true);
        setTexts(mParent.getString(R.string.boost_result_connections_title),
                FormatUtils.formatNumber(mParent, connects),
                mParent.getString(R.string.boost_result_connections_desc));
    }

    public void onResume(int screenWidth) {
        if (headView == null || slidIn) {
            return;
        }
        slidIn = true;
        headView.setTranslationX(screenWidth);
        headView.animate().translationX(0).setDuration(500)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
}
