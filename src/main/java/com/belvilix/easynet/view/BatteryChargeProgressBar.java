/*
 * Draws a round battery gauge in three layers: a faint full track, then a translucent charge arc
 * while charging, then the level arc on top. setProgress clamps the level and redraws.
 * startCharging starts a 1.5-second animator that repeats without end and whose fraction grows the
 * charge arc; stopCharging cancels it and resets the arc, and detaching from the window calls
 * stopCharging too.
 */
package com.belvilix.easynet.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The quick-charging battery: a ring filled to the battery level (0 to 100). While charging, a
 * lighter arc runs from the level round to full, again and again.
 */
public class BatteryChargeProgressBar extends View {
    private static final long CHARGE_CYCLE_MS = 1500L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;
    /** 0..1: how far the charging arc has run from the level towards full. */
    private float chargeFraction;
    private ValueAnimator chargeAnimator;

    public BatteryChargeProgressBar(Context context) {
        this(context, null);
    }

    public BatteryChargeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp stroke; at density 2 this is 16 px.
        float stroke = 8 * getResources().getDisplayMetrics().density;
        // All three paints share style and width, so the arcs lie exactly on top of each other.
        for (Paint paint : new Paint[]{trackPaint, levelPaint, chargePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }
        trackPaint.setColor(0x33FFFFFF);
        levelPaint.setColor(0xFF00E676);
        levelPaint.setStrokeCap(Paint.Cap.ROUND);
        chargePaint.setColor(0x8800E676);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void startCharging() {
        // Without this guard a second animator would replace the reference while the first kept
        // running and could no longer be cancelled.
        if (isStarted()) {
            return;
        }
        chargeAnimator = ValueAnimator.ofFloat(0f, 1f);
        chargeAnimator.setDuration(CHARGE_CYCLE_MS);
        chargeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        chargeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                chargeFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        chargeAnimator.start();
    }

    public void stopCharging() {
        if (chargeAnimator != null) {
            chargeAnimator.cancel();
            // Nulling the reference is what makes isStarted() return false.
            chargeAnimator = null;
        }
        chargeFraction = 0;
        invalidate();
    }

    public boolean isStarted() {
        return chargeAnimator != null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator so it no longer invalidates a detached view.
        stopCharging();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring sits in the largest centred square, inset by half the stroke so the stroke
        // stays inside. For a 200x100 view with an 8 px stroke: size 100, inset 4, rect from (54,
        // 4) to (146, 96).
        float inset = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        rect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(rect, 0, 360, false, trackPaint);
        // 0 degrees is at 3 o'clock and -90 is the top. Progress 25 gives a 90-degree sweep.
        float levelSweep = 360f * progress / 100;
        if (isStarted() && progress < 100) {
            // Starts where the level arc ends and grows towards full. At progress 25 it starts at
            // 0 degrees, and at fraction 0.5 it sweeps 270 * 0.5 = 135 degrees. At 100 it is
            // skipped, since there is no gap left.
            canvas.drawArc(rect, -90 + levelSweep, (360 - levelSweep) * chargeFraction, false, chargePaint);
        }
        // Drawn last so its round cap covers the start of the charge arc.
        canvas.drawArc(rect, -90, levelSweep, false, levelPaint);
    }
}
