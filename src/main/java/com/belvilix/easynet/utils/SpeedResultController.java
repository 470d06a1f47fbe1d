/*
 * Fills the result header that SaveResultActivity shows after a speed test, boost, one-tap
 * optimize, signal improvement or security scan, then animates it into a compact bar above an ad.
 * Each setContent method calls enable() first, which inflates the result ViewStub once and caches
 * its views. setContentAll also saves the speed and starts the ad animation through a lazily
 * created SpeedAdController. startAdAnimation waits 200 ms, then drives a single ValueAnimator
 * whose evaluator moves three views toward their paired views, blends colors and slides the ad and
 * share views up by adShift. When startFrom equals 5, the share offset, the head height and the
 * scroll distance all change.
 */
package com.belvilix.easynet.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.SaveResultActivity;
import com.belvilix.easynet.manager.DimenUtils;
import com.belvilix.easynet.manager.WifiConfigManager;
import com.belvilix.easynet.view.HookView;

public final class SpeedResultController extends ResultContentView {
    HookView hookView;
    ViewGroup successLayout;
    TextView smallText;
    TextView titleText;
    TextView descText;
    TextView fakeLayoutText;
    TextView fakeSmallText;
    View circleFake;
    View layoutFake;
    View smallTextFake;
    View resultView;
    SpeedAdController adController;
    /**
     * Full width of the result area, used to cap the width of smallText once its transition target
     * is known.
     */
    final int layoutWidth;

    public SpeedResultController(SaveResultActivity mParent, int layoutWidth) {
        super(mParent);
        this.layoutWidth = layoutWidth;
    }

    @SuppressLint("SetTextI18n")
    public final boolean enable() {
        // Returning false lets every setContent method bail out before touching any view when
        // there is no parent.
        if (mParent == null) {
            return false;
        }
        if (resultView == null) {
            // Guarded by the null check because a ViewStub throws if it is inflated a second time.
            resultView = ((ViewStub) mParent.findViewById(R.id.vstub_result_speedsuccess)).inflate();
            smallText = (TextView) resultView.findViewById(R.id.speed_test_success_text_small);
            hookView = (HookView) resultView.findViewById(R.id.speedtest_result_circle);
            // A top-left pivot makes the later setTransScale shrink the circle toward its top-left
            // corner instead of its center.
            hookView.setPivotY(0);
            hookView.setPivotX(0);
            successLayout = (ViewGroup) resultView.findViewById(R.id.speed_test_success_layout);
            titleText = (TextView) resultView.findViewById(R.id.speed_test_success_text);
            descText = (TextView) resultView.findViewById(R.id.speed_test_success_desc);
            smallText.setAlpha(0.6f);
            circleFake = resultView.findViewById(R.id.speedtest_result_circle_fake);
            layoutFake = resultView.findViewById(R.id.speed_test_success_layout_fake);
            smallTextFake = resultView.findViewById(R.id.speed_test_success_text_small_fake);
            fakeLayoutText = (TextView) resultView.findViewById(R.id.speed_test_success_layout_fake);
            fakeSmallText = (TextView) resultView.findViewById(R.id.speed_test_success_text_small_fake);
            hookView.setState(true);
        }
        return true;
    }

    // 测速结果展现
    @SuppressLint("SetTextI18n")
    public final void setContentSpeed(long speed, long responseTime) {
        if (!enable()) {
            return;
        }
        // A zero response time is replaced with 1000, so neither the stored value nor the
        // displayed one is ever 0.
        if (responseTime == 0) {
            responseTime = 1000;
        }
        // A speed of 0 or less leaves the header untouched, with nothing saved and no text set.
        if (speed > 0) {
            // On mobile data the speed and response time are written to shared preferences with a
            // synchronous commit; on Wi-Fi only the speed goes to WifiConfigManager.
            if (!NetworkUtils.isWifi(mParent)) {
                mParent.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
                        .putLong("4gdata_download_speed", speed).commit();
                mParent.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
                        .putLong("4gdata_dns_speed", responseTime).commit();
            } else {
                WifiConfigManager.getInstance(mParent.getApplicationContext()).updateSpeed(speed);
            }
            Resources resource = mParent.getResources();
            titleText.setText(resource.getString(R.string.speed_http_result));
            descText.setText(FormatUtils.formatSpeed(speed));
            String tempTime = FormatUtils.formatNumber(mParent, responseTime);
            // Tiers from fastest to lowest start at 4194304, 1048576 and 65536; for example, a
            // speed of 2000000 falls in the second branch and gets the faster label.
            if (speed >= 1024 * 1024 * 4) {
                smallText.setText(resource.getString(R.string.speed_test_response_time) + " " + tempTime
                        + " ms, " + resource.getString(R.string.speed_test_resul_fastest));
            } else if (speed >= 1024 * 1024) {
                smallText.setText(resource.getString(R.string.speed_test_response_time) + " " + tempTime
                        + " ms, " + resource.getString(R.string.speed_test_result_faster));
            } else if (speed >= 1024 * 64) {
                smallText.setText(resource.getString(R.string.speed_test_response_time) + " " + tempTime
                        + " ms, " + resource.getString(R.string.speed_test_result_lower));
            } else {
                // In the lowest tier the response time is dropped and the text is centered;
                // startAdAnimation later resets the gravity.
                smallText.setGravity(Gravity.CENTER);
                smallText.setText(resource.getString(R.string.speed_test_result_lowest));
            }
        }
    }


    // 加速结果展现
    @SuppressLint("SetTextI18n")
    public final void setContentSpeedBoost(long optimized, int before, int after, Context context) {
        if (!enable()) {
            return;
        }
        Resources resource = mParent.getResources();
        titleText.setText(resource.getString(R.string.speed_boost_result_optimized));
        // The raw optimized value is followed by the percent string, for example 35 becomes 35
        // followed by that string.
        descText.setText(optimized + mParent.getString(R.string.percent));
        // The before value is formatted with the passed context and the after value with mParent.
        smallText.setText(context.getResources().getString(R.string.boost_describe2,
                FormatUtils.formatNumber(context, before),
                FormatUtils.formatNumber(mParent, after)));
    }

    // 一键优化
    @SuppressLint("SetTextI18n")
    public final void setContentAll(long totalSpeed) {
        if (!enable()) {
            return;
        }
        // Created on the first call and reused afterwards; getResultHeadHeight only adds its
        // height once this exists.
        if (adController == null) {
            adController = new SpeedAdController(mParent);
        }
        WifiConfigManager.getInstance(mParent.getApplicationContext()).updateSpeed(totalSpeed);
        titleText.setText(R.string.optimize_all);
        smallText.setText(mParent.getString(R.string.optimize_all_content));
        // Hiding descText also means startAdAnimation builds no green color transition for it.
        descText.setVisibility(View.GONE);
        // The paired views receive the same texts so the transition ends on matching content.
        fakeLayoutText.setText(R.string.optimize_all);
        fakeSmallText.setText(mParent.getString(R.string.optimize_all_content));
        adController.setContent(totalSpeed);
        adController.startAdAnimation();
    }

    // 信号优化结果
    @SuppressLint("SetTextI18n")
    public final void setContentAccel(int improveStep, int percent) {
        if (!enable()) {
            return;
        }
        // Step 1 shows the given percent, step 2 always shows 100, and step 3 shows the value from
        // PercentLevelUtils.percentLevelImprove; any other step leaves the views as they were.
        switch (improveStep) {
            case 1:
                // 已经优异
                titleText.setText(R.string.best_state);
                descText.setText(FormatUtils.formatNumber(mParent, percent) + mParent.getString(R.string.percent));
                smallText.setText(R.string.no_need_improve);
                break;
            case 2:
                titleText.setText(R.string.best_state);
                descText.setText(FormatUtils.formatNumber(mParent, 100f) + mParent.getString(R.string.percent));
                smallText.setText(R.string.no_need_improve);
                break;
            case 3:
                // 优化过
                titleText.setText(R.string.has_been_improve);
                smallText.setText(mParent.getResources().getString(R.string.signal_improve));
                descText.setText(FormatUtils.formatNumber(mParent, PercentLevelUtils.percentLevelImprove(percent)) + mParent.getString(R.string.percent));
                break;
            default:
                break;
        }
    }

    // 风险扫描结果
    @SuppressLint("SetTextI18n")
    public final void setContentSecurity() {
        if (!enable()) {
            return;
        }
        titleText.setText(mParent.getString(R.string.security_check_success));
        smallText.setText(mParent.getString(R.string.security_check_success_small));
        descText.setText(FormatUtils.formatNumber(mParent, 100f) + mParent.getString(R.string.percent));
    }

    @Override
    public final void startAdAnimation() {
        if (!mParent.isFinishing()) {
            mParent.hidePariseShare();
        }

        // The Handler is bound to the calling thread's Looper, so this method has to be called
        // from a thread that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Checked again after the delay because the header may never have been inflated.
                if (mParent == null || resultView == null) {
                    return;
                }
                // Set here and cleared only when the evaluator sees a fraction of exactly 1.
                animating = true;
                hookView.hideCircle();
                final View adLayout = mParent.getAdLayout();
                final float adLayoutY = adLayout.getY();
                final float pariseShareY = mParent.getPariseShareView().getY();
                mParent.cancelPariseShareAnim();
                ValueAnimator va = new ValueAnimator();
                va.setDuration(1000);
                // A single dummy value plus an evaluator that returns null turns the animator into
                // a per-frame callback; all visual changes happen as side effects of evaluate.
                va.setObjectValues(new Object());
                ViewGroup.LayoutParams params = adLayout.getLayoutParams();
                // The ad layout grows by the same adShift it later slides up, so its bottom edge
                // stays where it was.
                params.height = adLayout.getHeight() + adShift;
                adLayout.setLayoutParams(params);

                // 变形变量初始化
                final ViewTransitionHelper transition1 = new ViewTransitionHelper(hookView, circleFake);
                final ViewTransitionHelper transition2 = new ViewTransitionHelper(successLayout, layoutFake);
                final ViewTransitionHelper transition3 = new ViewTransitionHelper(smallText, smallTextFake);
                final ColorTransition white70 = new ColorTransition(0xff, 0xff, 0xff, 70, 75, 90);
                // Null when descText is hidden, as after setContentAll, so its color is left alone
                // during the animation.
                final ColorTransition green197 = descText.getVisibility() == View.VISIBLE ? new ColorTransition(197, 0xff, 0, 83, 109, 254) : null;
                final ColorTransition white = new ColorTransition(0xff, 0xff, 0xff, 83, 109, 254);
                final ColorTransition blue = new ColorTransition(83, 109, 254, 0xff, 0xff, 0xff);

                // prepareValues has to run before transition3.targetX is read on the width line
                // below.
                transition1.prepareValues();
                transition2.prepareValues();
                transition3.prepareValues();
                final Resources resources = mParent.getResources();
                // For example, with layoutWidth 1080, dp12 as 36 px and targetX 300, smallText is
                // capped at 744 px.
                int tempWidth = (int) (layoutWidth - resources.getDimensionPixelSize(R.dimen.dp12) - transition3.targetX);
                smallText.setGravity(Gravity.NO_GRAVITY);
                smallText.setMaxWidth(tempWidth);
                smallText.setLines(2);
                // With startFrom 5 the share view rises by adShift minus dp16 rather than the full
                // adShift.
                if (mParent.startFrom == 5) {
                    final int normal = resources.getDimensionPixelSize(R.dimen.dp16);

                    va.setEvaluator(new TypeEvaluator() {

                        public Object evaluate(float fraction, Object startValue, Object endValue) {

                            // The circle scale goes from 1 down to 0.425 at the end of the
                            // animation.
                            transition1.setTransScale(1 - 0.575f * fraction);
                            transition1.setEvaluator(fraction);
                            transition2.setEvaluator(fraction);
                            transition3.setEvaluator(fraction);
                            int color = white70.getEvaluatorColor(fraction);
                            titleText.setTextColor(color);
                            smallText.setTextColor(color);
                            if (green197 != null) {
                                descText.setTextColor(green197.getEvaluatorColor(fraction));
                            }
                            hookView.setHookColor(white.getEvaluatorColor(fraction));
                            hookView.setCircleColor(blue.getEvaluatorColor(fraction));
                            mParent.getAdLayout().setY(adLayoutY - adShift * fraction);
                            mParent.getPariseShareView().setY(pariseShareY - (adShift - normal) * fraction);
                            // The white content layer fades from alpha 0.3 to fully opaque.
                            mParent.getContentsWhite().setAlpha(0.3f + 0.7f * fraction);
                            if (fraction == 1) {
                                animating = false;
                            }
                            return null;
                        }
                    });
                } else {
                    va.setEvaluator(new TypeEvaluator() {

                        public Object evaluate(float fraction, Object startValue, Object endValue) {

                            transition1.setTransScale(1 - 0.575f * fraction);
                            transition1.setEvaluator(fraction);
                            transition2.setEvaluator(fraction);
                            transition3.setEvaluator(fraction);
                            int color = white70.getEvaluatorColor(fraction);
                            titleText.setTextColor(color);
                            smallText.setTextColor(color);
                            if (green197 != null) {
                                descText.setTextColor(green197.getEvaluatorColor(fraction));
                            }
                            hookView.setHookColor(white.getEvaluatorColor(fraction));
                            hookView.setCircleColor(blue.getEvaluatorColor(fraction));
                            mParent.getAdLayout().setY(adLayoutY - adShift * fraction);
                            // Outside startFrom 5 the share view moves up by the full adShift, in
                            // step with the ad layout.
                            mParent.getPariseShareView().setY(pariseShareY - adShift * fraction);
                            mParent.getContentsWhite().setAlpha(0.3f + 0.7f * fraction);
                            if (fraction == 1) {
                                animating = false;
                            }
                            return null;
                        }
                    });

                }

                va.start();
            }
        }, 200);

    }

    @Override
    public final int getResultHeadHeight() {
        if (resultView == null) {
            return 0;
        }
        // This is the measured height, so it is 0 until the view has been through a layout pass.
        int height = resultView.getMeasuredHeight();
        if (mParent.startFrom == 5 && adController != null) {
            // For example, a 400 px view with a 300 px ad head and dp2Px(24) of 72 gives 628.
            height += adController.getResultHeadHeight() - DimenUtils.dp2Px(24);
        }
        return height;
    }

    @Override
    protected final int calculateDisTance() {

        if (mParent == null) {
            return 0;
        }

        Resources re = mParent.getResources();
        // The base distance is dp230, with dp96 added when startFrom equals 5.
        int anim = re.getDimensionPixelSize(com.belvilix.easynet.R.dimen.dp230);
        if (mParent.startFrom == 5) {
            anim += re.getDimensionPixelSize(R.dimen.dp96);
        }
        return anim;
    }
}
