/*
 * Draws a shield outline built from two straight and two curved segments, filled white, with a
 * green tick stroked over it. Only while the pulse animator exists, it also draws one ring that
 * grows from the shield's size to the view's edge while fading. startAnimator and stopAnimator own
 * the single animator: a second start is ignored, stop cancels it and clears pulse, and detaching
 * from the window stops it too.
 */
package com.belvilix.easynet.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The firewall's shield on the lock screen: a white shield with a tick, and rings that spread
 * out from it while the animator runs.
 */
public class LockShieldView extends View {
    private static final long PULSE_MS = 2000L;

    private final Paint shieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** 0..1: how far the ring has spread. */
    private float pulse;
    private ValueAnimator animator;

    public LockShieldView(Context context) {
        this(context, null);
    }

    public LockShieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are given in dp and turned into pixels here, so the tick is 4 dp and the
        // ring 2 dp on every screen.
        float density = getResources().getDisplayMetrics().density;
        shieldPaint.setColor(0xFFFFFFFF);
        tickPaint.setColor(0xFF2E7D32);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(4 * density);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(0xFFFFFFFF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
    }

    public void startAnimator() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PULSE_MS);
        // Restarts from 0 every 2 seconds until stopAnimator cancels it; each frame stores the
        // value and redraws.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulse = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field lets startAnimator build a fresh animator next time and tells
            // onDraw to stop drawing the ring.
            animator = null;
        }
        pulse = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float size = Math.min(getWidth(), getHeight());
        // The shield reaches 0.3 of the smaller side from the centre in each direction.
        float half = size * 0.3f;
        if (animator != null) {
            ringPaint.setAlpha((int) (255 * (1 - pulse)));
            // The radius runs from the shield's half size to the view's half size, for a 200 px
            // view from 60 to 100, with alpha 255 at pulse 0 and 127 at pulse 0.5.
            canvas.drawCircle(cx, cy, half + (size / 2f - half) * pulse, ringPaint);
        }
        path.reset();
        path.moveTo(cx, cy - half);
        path.lineTo(cx + half * 0.85f, cy - half * 0.6f);
        path.quadTo(cx + half * 0.8f, cy + half * 0.6f, cx, cy + half);
        path.quadTo(cx - half * 0.8f, cy + half * 0.6f, cx - half * 0.85f, cy - half * 0.6f);
        path.close();
        canvas.drawPath(path, shieldPaint);
        path.reset();
        path.moveTo(cx - half * 0.4f, cy);
        path.lineTo(cx - half * 0.1f, cy + half * 0.3f);
        path.lineTo(cx + half * 0.45f, cy - half * 0.3f);
        canvas.drawPath(path, tickPaint);
    }
}
