/*
 * Draws a ring in two layers: a translucent full track and a white arc for the progress. The
 * progress arc starts at startAngle and goes in either direction. startCustomAnimation animates
 * the progress linearly up to 100, then calls the splash listener, but only if the run was not
 * cancelled. Starting again, clearAnimation and detaching all cancel a running animation without
 * calling the listener.
 */
package com.belvilix.easynet.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that shows a progress of 0..100. startCustomAnimation fills it from the current progress
 * to 100 over the animation duration, and then tells the splash ads listener that it ended.
 */
public class CircleProgressBar extends View {

    /**
     * Called once when a countdown run finishes, and never for a cancelled run.
     */
    public interface OnSplashAdsListener {
        void onSplashAdsEnd();
    }

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean clockwise = true;
    /**
     * -90 puts the start of the arc at the top.
     */
    private int startAngle = -90;
    private float progress;
    /**
     * 3000 ms unless setAnimationDuration changes it; a new value takes effect at the next
     * startCustomAnimation.
     */
    private long animationDuration = 3000L;
    private ValueAnimator animator;
    private OnSplashAdsListener splashAdsListener;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setColor(0x55FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.WHITE);
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /** Sets the progress (0..100) at once. */
    public void setProgressAnim(int progress) {
        // A running animation overwrites this value on its next frame.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    public void setSplashAds(OnSplashAdsListener listener) {
        this.splashAdsListener = listener;
    }

    /** Fills the ring from the current progress to 100; the end is reported to the listener. */
    public void startCustomAnimation() {
        // Cancels any previous run first; its listener sees the cancel, so it does not report an
        // end.
        stopAnimator();
        // Runs from the current progress, so the whole duration covers only what is left: from 40
        // it fills 40 to 100 in 3 seconds, more slowly than from 0.
        animator = ValueAnimator.ofFloat(progress, 100f);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each run gets its own flag, because ValueAnimator also calls onAnimationEnd after a
            // cancel; without the flag a cancelled run would call the listener.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is read at the end, so one set while the run is going still gets
                // called.
                if (!cancelled && splashAdsListener != null) {
                    splashAdsListener.onSplashAdsEnd();
                }
            }
        });
        animator.start();
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** Also stops the countdown, without reporting its end. */
    @Override
    public void clearAnimation() {
        // View.clearAnimation affects only view animations, not a ValueAnimator, so the animator
        // is stopped here as well.
        super.clearAnimation();
        stopAnimator();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running animator when the view leaves the window; its listener is not called.
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by the padding and half the stroke, so the stroke stays inside the padded area.
        float half = backPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        float sweep = 360f * progress / 100f;
        // Progress 25 gives a 90-degree sweep: from the top to 3 o'clock when clockwise, or from
        // the top to 9 o'clock when the sweep is negative.
        canvas.drawArc(oval, startAngle, clockwise ? sweep : -sweep, false, progressPaint);
    }
}
