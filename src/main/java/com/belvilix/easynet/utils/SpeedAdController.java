/*
 * Shows the download speed part of a result below the head. Its layout is inflated from a view
 * stub the first time setContent runs, and the speed text and a level label are set from the
 * total. startAdAnimation then counts the shown speed up from zero over one second, holding the
 * inherited animating flag true until the animation ends. adShift is zero for this part.
 */
package com.belvilix.easynet.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.SaveResultActivity;

/**
 * The speed part of the check-all result, under its head: the download speed, counted up from 0
 * by startAdAnimation, and how fast that is.
 */
public final class SpeedAdController extends ResultContentView {

    private View contentView;
    private TextView speedText;
    private TextView levelText;
    private long speed;

    public SpeedAdController(SaveResultActivity mParent) {
        super(mParent);
    }

    /**
     * A view stub can be inflated only once, so the inflated view and its text views are cached in
     * fields and reused on later calls.
     */
    private boolean enable() {
        if (mParent == null) {
            return false;
        }
        if (contentView == null) {
            contentView = ((ViewStub) mParent.findViewById(R.id.vstub_result_speed_ad)).inflate();
            speedText = (TextView) contentView.findViewById(R.id.tv_result_all_speed);
            levelText = (TextView) contentView.findViewById(R.id.tv_result_all_speed_level);
        }
        return true;
    }

    public void setContent(long totalSpeed) {
        if (!enable()) {
            return;
        }
        speed = totalSpeed;
        speedText.setText(FormatUtils.formatSpeed(totalSpeed));
        // The same bands as the speed test result.
        int level;
        // Bands are in bytes per second: at least 4 MiB is fastest, at least 1 MiB faster, at
        // least 64 KiB lower, anything below is lowest. For example, 2,000,000 lies between
        // 1,048,576 and 4,194,304, so it is shown as faster.
        if (totalSpeed >= 1024 * 1024 * 4) {
            level = R.string.speed_test_resul_fastest;
        } else if (totalSpeed >= 1024 * 1024) {
            level = R.string.speed_test_result_faster;
        } else if (totalSpeed >= 1024 * 64) {
            level = R.string.speed_test_result_lower;
        } else {
            level = R.string.speed_test_result_lowest;
        }
        levelText.setText(level);
    }

    @Override
    public void startAdAnimation() {
        // Before setContent has inflated the view there is nothing to count, and animating stays
        // false.
        if (contentView == null) {
            return;
        }
        animating = true;
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated fraction runs from 0 to 1 and scales the stored total; at 0.5 with
                // a total of 2,000,000 the text shows 1,000,000.
                float fraction = (Float) animation.getAnimatedValue();
                speedText.setText(FormatUtils.formatSpeed((long) (speed * fraction)));
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Writes the full total and clears animating, so isAnimRunning reports false once
                // the count is done.
                speedText.setText(FormatUtils.formatSpeed(speed));
                animating = false;
            }
        });
        va.start();
    }

    @Override
    public int getResultHeadHeight() {
        // Returns 0 until the part is inflated, and the measured height is only meaningful after a
        // layout pass.
        return contentView == null ? 0 : contentView.getMeasuredHeight();
    }

    @Override
    protected int calculateDisTance() {
        // This part stays where it is; the head it belongs to moves the ad.
        return 0;
    }
}
