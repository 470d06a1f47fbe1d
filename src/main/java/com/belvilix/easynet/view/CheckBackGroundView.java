/*
 * Draws a disc shaded by a sweep gradient and three faint rings, all centred in the view. The
 * gradient shader is rebuilt only when the centre moves, that is after a size change, so ordinary
 * redraws reuse it.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scanning disc behind the check screen's shield: faint rings and a bright sweep that fades
 * out behind it. CheckAllActivity turns the whole view to make the sweep go round.
 */
public class CheckBackGroundView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float sweepCenterX = -1;
    private float sweepCenterY = -1;

    public CheckBackGroundView(Context context) {
        super(context);
    }

    public CheckBackGroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // A view of zero size has nothing to draw.
        if (radius <= 0) {
            return;
        }
        // The initial -1 values force the shader to be built on the first draw.
        if (cx != sweepCenterX || cy != sweepCenterY) {
            sweepCenterX = cx;
            sweepCenterY = cy;
            // Transparent for the first three quarters of the turn, clockwise from 3 o'clock, then
            // rising to translucent white just before it returns to the start. This gives a bright
            // edge with a fading tail behind it.
            sweepPaint.setShader(new SweepGradient(cx, cy,
                    new int[]{0x00FFFFFF, 0x00FFFFFF, 0x55FFFFFF}, new float[]{0f, 0.75f, 1f}));
        }
        canvas.drawCircle(cx, cy, radius, sweepPaint);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 1% of the radius, at least 1 px; a radius of 300 gives a 3 px stroke.
        ringPaint.setStrokeWidth(Math.max(1f, radius / 100f));
        ringPaint.setColor(0x33FFFFFF);
        for (int i = 1; i <= 3; i++) {
            // Rings at one, two and three thirds of the radius, each pulled in by the stroke
            // width: with radius 300 and stroke 3 they are 97, 197 and 297.
            canvas.drawCircle(cx, cy, radius * i / 3f - ringPaint.getStrokeWidth(), ringPaint);
        }
    }
}
