package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background of one step icon in the check screen's row of three: a ring round the icon and the
 * line that joins it to its neighbours. State -1 is the first icon (line to the right only), 1 the
 * last (line to the left only), 0 one in the middle (lines to both sides).
 */
public class CheckIconBackView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = 0;

    public CheckIconBackView(Context context) {
        super(context);
    }

    public CheckIconBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        float stroke = Math.max(1f, h / 30f);
        float radius = Math.min(w, h) / 2f - stroke;
        paint.setColor(0x66FFFFFF);
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, radius, paint);
        if (state <= 0) {
            canvas.drawLine(cx + radius, cy, w, cy, paint);
        }
        if (state >= 0) {
            canvas.drawLine(0, cy, cx - radius, cy, paint);
        }
    }
}
