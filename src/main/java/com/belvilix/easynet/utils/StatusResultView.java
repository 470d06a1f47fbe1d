/*
 * Drives the status head of a result screen. enable() inflates the head from a view stub on first
 * use and caches its four views, and setTexts fills or hides the three text lines.
 * startAdAnimation runs a one-second animation that shrinks and fades the mark, recolours the
 * texts, lifts the texts and the ad layout by adShift, and fades in the white content layer.
 * Subclasses must call enable() and get true before touching the cached views, since they stay
 * null until then.
 */
package com.belvilix.easynet.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.belvilix.easynet.R;
import com.belvilix.easynet.activity.SaveResultActivity;
import com.belvilix.easynet.view.HookView;

/**
 * The head shared by the boost, Wi-Fi status and data plan results: a big tick or cross, a title,
 * a figure and a line of text. When the ad comes, the mark fades out and the texts and the ad move
 * up into its place, on a page that turns white.
 */
abstract class StatusResultView extends ResultContentView {

    View headView;
    HookView iconView;
    TextView titleText;
    TextView descText;
    TextView smallText;

    StatusResultView(SaveResultActivity mParent) {
        super(mParent);
    }

    /**
     * Returns false only when there is no parent activity. The stub is inflated just once, because
     * an inflated ViewStub leaves the hierarchy; later calls reuse the cached views.
     */
    final boolean enable() {
        if (mParent == null) {
            return false;
        }
        if (headView == null) {
            headView = ((ViewStub) mParent.findViewById(R.id.vstub_result_status)).inflate();
            iconView = (HookView) headView.findViewById(R.id.result_status_icon);
            titleText = (TextView) headView.findViewById(R.id.result_status_title);
            descText = (TextView) headView.findViewById(R.id.result_status_desc);
            smallText = (TextView) headView.findViewById(R.id.result_status_small);
        }
        return true;
    }

    /**
     * Shows the three texts; a text of null hides its line.
     */
    final void setTexts(CharSequence title, CharSequence desc, CharSequence small) {
        setText(titleText, title);
        setText(descText, desc);
        setText(smallText, small);
    }

    /**
     * GONE rather than INVISIBLE, so a missing line takes no space and the other lines close up.
     */
    private static void setText(TextView view, CharSequence text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    @Override
    public void startAdAnimation() {
        // Without an inflated head there are no views to move, so nothing is changed.
        if (mParent == null || headView == null) {
            return;
        }
        if (!mParent.isFinishing()) {
            mParent.hidePariseShare();
        }
        // Stays true for the whole second; only onAnimationEnd clears it.
        animating = true;
        final View adLayout = mParent.getAdLayout();
        final float adLayoutY = adLayout.getY();
        ViewGroup.LayoutParams params = adLayout.getLayoutParams();
        // The ad layout grows by adShift while it is lifted by adShift, so its top rises but its
        // bottom edge stays where it was.
        params.height = adLayout.getHeight() + adShift;
        adLayout.setLayoutParams(params);
        // Both colours are derived from the same fraction on each frame, so the texts and the
        // figure change colour in step with the movement.
        final ColorTransition textColor = new ColorTransition(0xff, 0xff, 0xff, 70, 75, 90);
        final ColorTransition figureColor = new ColorTransition(0xff, 0xff, 0xff, 83, 109, 254);
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // At fraction 0.5 the mark is half size and half transparent, the texts and the ad
                // are lifted by adShift/2, and the white layer's alpha is 0.3 + 0.35 = 0.65.
                float fraction = (Float) animation.getAnimatedValue();
                iconView.setAlpha(1 - fraction);
                iconView.setScaleX(1 - fraction);
                iconView.setScaleY(1 - fraction);
                int color = textColor.getEvaluatorColor(fraction);
                titleText.setTextColor(color);
                smallText.setTextColor(color);
                descText.setTextColor(figureColor.getEvaluatorColor(fraction));
                titleText.setTranslationY(-adShift * fraction);
                descText.setTranslationY(-adShift * fraction);
                smallText.setTranslationY(-adShift * fraction);
                // Uses the Y captured before the start, so each frame sets an absolute position
                // instead of adding to the last one.
                adLayout.setY(adLayoutY - adShift * fraction);
                mParent.getContentsWhite().setAlpha(0.3f + 0.7f * fraction);
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
        va.start();
    }

    @Override
    public int getResultHeadHeight() {
        // Returns 0 until enable() has inflated the head.
        return headView == null ? 0 : headView.getMeasuredHeight();
    }

    @Override
    protected int calculateDisTance() {
        if (mParent == null) {
            return 0;
        }
        // The mark's height and the space under it.
        Resources re = mParent.getResources();
        // 96dp for the mark plus 16dp for the gap, converted to whole pixels for this screen's
        // density.
        return re.getDimensionPixelSize(R.dimen.dp96) + re.getDimensionPixelSize(R.dimen.dp16);
    }
}
