/*
 * Draws a translucent white track over three quarters of a circle and, over it, a white arc from
 * the track's start whose share of 270 degrees is boost divided by free plus boost. setDegrees
 * only stores non-negative values and redraws. initAnimation runs fraction from 0 to 1 over one
 * second, so the boost arc grows from the start of the track. Before any animation fraction is 1,
 * so the arc is drawn at full length.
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
 * The speed dial: a 270 degree track split into a free part and a boost part. setDegrees gives the
 * two parts (their sum is the whole track); initAnimation sweeps the boost part in.
 */
public class SpeedBoostView extends View {
    /**
     * Canvas angles run clockwise from three o'clock, so 135 starts at the lower left and a 270
     * sweep ends at the lower right, leaving the gap at the bottom.
     */
    private static final float TRACK_START = 135f;
    private static final float TRACK_SWEEP = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boostPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int freeDegrees = 1;
    private int boostDegrees = 0;
    private float fraction = 1f;

    public SpeedBoostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(0x40FFFFFF);
        boostPaint.setStyle(Paint.Style.STROKE);
        boostPaint.setStrokeWidth(8 * density);
        boostPaint.setStrokeCap(Paint.Cap.ROUND);
        boostPaint.setColor(0xFFFFFFFF);
    }

    public void setDegrees(int free, int boost) {
        freeDegrees = Math.max(free, 0);
        boostDegrees = Math.max(boost, 0);
        invalidate();
    }

    public void initAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, TRACK_START, TRACK_SWEEP, false, trackPaint);
        int total = freeDegrees + boostDegrees;
        if (total > 0 && boostDegrees > 0) {
            // Both inputs are weights, not angles: free 90 and boost 30 give 270 * 30 / 120 = 67.5
            // degrees at fraction 1.
            float sweep = TRACK_SWEEP * boostDegrees / total * fraction;
            canvas.drawArc(oval, TRACK_START, sweep, false, boostPaint);
        }
    }
}
