/*
 * Draws a status badge on each onDraw from the view size alone: an optional outer ring, a filled
 * disc at 85% of the ring's radius, then a tick or cross stroked over it. The setters only store a
 * value and call invalidate, so they may be called in any order. One Paint and one Path are reused
 * on every pass, with style and colour set again before each shape.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with a tick (state true) or a cross (state false) in it, inside a thin outer
 * ring. hideCircle takes the outer ring away.
 */
public class HookView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int circleColor = 0xFF536DFE;
    private int hookColor = 0xFFFFFFFF;
    private int ringColor = 0x80FFFFFF;
    private boolean success = true;
    private boolean circleShown = true;

    public HookView(Context context) {
        super(context);
    }

    public HookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(boolean success) {
        this.success = success;
        invalidate();
    }

    public void hideCircle() {
        circleShown = false;
        invalidate();
    }

    public void setHookColor(int color) {
        hookColor = color;
        invalidate();
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side sets the scale so the badge stays round in a non-square view; a
        // zero-sized view draws nothing.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringWidth = size / 40f;
        // Pulling the radius in by one ring width keeps the stroke inside the bounds; for a 200 px
        // view ringWidth is 5 and radius 95, so the disc below gets 80.75 and the mark's stroke
        // about 11.5.
        float radius = size / 2f - ringWidth;

        paint.setStyle(Paint.Style.STROKE);
        if (circleShown) {
            paint.setStrokeWidth(ringWidth);
            paint.setColor(ringColor);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        float inner = radius * 0.85f;
        canvas.drawCircle(cx, cy, inner, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(inner / 7f);
        paint.setColor(hookColor);
        path.reset();
        if (success) {
            path.moveTo(cx - inner * 0.45f, cy);
            path.lineTo(cx - inner * 0.12f, cy + inner * 0.32f);
            path.lineTo(cx + inner * 0.45f, cy - inner * 0.3f);
        } else {
            float d = inner * 0.35f;
            path.moveTo(cx - d, cy - d);
            path.lineTo(cx + d, cy + d);
            path.moveTo(cx + d, cy - d);
            path.lineTo(cx - d, cy + d);
        }
        canvas.drawPath(path, paint);
    }
}
