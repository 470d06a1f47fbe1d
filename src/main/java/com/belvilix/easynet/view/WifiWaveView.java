/*
 * Draws a translucent centre disc and two white rings that travel from its edge to the nearer view
 * edge, fading to transparent as they go. duang replaces any running animator with a new endless,
 * linear one of 1.5 seconds whose value becomes phase. onDraw works out both rings from phase
 * alone. Before duang the rings are still drawn, fixed at phase 0.
 */
package com.belvilix.easynet.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Rings that grow out of a centre circle of the given radius and fade as they reach the edge.
 * duang() starts the waves.
 */
public class WifiWaveView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleRadius;
    private float phase;
    private ValueAnimator waveAnimator;

    public WifiWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(0x40FFFFFF);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        wavePaint.setColor(0xFFFFFFFF);
    }

    /** Radius of the centre circle in dp. */
    public void setCircleRadius(int radiusDp) {
        // Stored in pixels, so the disc keeps this size whatever the view's size.
        circleRadius = radiusDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void duang() {
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        waveAnimator = ValueAnimator.ofFloat(0f, 1f);
        waveAnimator.setDuration(1500);
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.setInterpolator(new LinearInterpolator());
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        waveAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The rings stop at the nearer edge so they stay whole inside a non-square view.
        float maxRadius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, circleRadius, circlePaint);
        // two rings half a period apart
        for (int i = 0; i < 2; i++) {
            // Offset by half a period and wrapped by modulo; with phase 0.7, circle radius 40 and
            // maxRadius 100, one ring is at p 0.7, radius 82 and alpha 76, the other at p 0.2,
            // radius 52 and alpha 204.
            float p = (phase + i * 0.5f) % 1f;
            float r = circleRadius + (maxRadius - circleRadius) * p;
            wavePaint.setAlpha((int) (255 * (1f - p)));
            canvas.drawCircle(cx, cy, r, wavePaint);
        }
    }
}
