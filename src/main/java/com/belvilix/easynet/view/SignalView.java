/*
 * Draws a signal-strength meter of barCount vertical strokes rising from left to right. The first
 * activeCount bars use the active colour and the rest the inactive colour. The drawing box barSize
 * is fixed on the first onDraw from the view size and kept afterwards. setState changes the lit
 * count and redraws; the colour and count setters only take effect at the next draw.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SignalView extends View {
    private float viewWidth;
    private float viewHeight;
    private int barCount = 3;
    private float barSize;
    private final float ratioFactor = 1.5f;
    private final float spacingFactor = 0.8888889f;
    private final float gapFactor = 0.33333334f;
    private int activeCount = 0;
    private int inactiveColor = Color.GRAY;
    private int activeColor = Color.GREEN;
    Paint paint = new Paint();

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // The box is barSize wide and barSize/1.5 tall, sized to fit inside the view. It is
        // computed only once, so later resizes keep the first value. Example: a 300x100 view gives
        // 300/1.5 = 200 > 100, so barSize = 150.
        if (barSize == 0) {
            if (viewWidth / ratioFactor > viewHeight) {
                barSize = ratioFactor * viewHeight;
            } else {
                barSize = viewWidth;
            }
            // Stroke width is one bar slot divided by 1.888...; example 150 / 3 / 1.8889 ≈ 26.5
            // px.
            paint.setStrokeWidth(barSize / barCount / 1.8888888f);
        }

        for (int i = 0; i < barCount; i++) {
            if (i < activeCount) {
                paint.setColor(activeColor);
            } else {
                paint.setColor(inactiveColor);
            }
            // x is the slot's left edge plus half a stroke. Every bar's bottom is the box centre
            // plus half the box height. Heights grow from one third of the box by a fixed step per
            // bar. Example: barSize 150 with 3 bars gives box height 100 and bar heights 33.3,
            // 66.7 and 100.
            canvas.drawLine(
                    viewWidth / 2 - barSize / 2 + barSize / barCount / 1.8888888f / 2 + barSize / barCount * i,
                    viewHeight / 2 + barSize / ratioFactor / 2,
                    viewWidth / 2 - barSize / 2 + barSize / barCount / 1.8888888f / 2 + barSize / barCount * i,
                    viewHeight / 2 + barSize / ratioFactor / 2 - barSize / ratioFactor * gapFactor
                            - barSize / ratioFactor / (barCount - 1) * 0.6666666f * i,
                    paint);
        }
    }

    public void setFillColor(int color) {
        activeColor = color;
    }

    public void setBackColor(int color) {
        inactiveColor = color;
    }

    /**
     * Bars are respaced at the next draw, but the stroke width keeps the value set on the first
     * draw, because barSize is no longer zero.
     */
    public void setNUMBER(int number) {
        barCount = number;
    }

    public void setState(int state) {
        activeCount = state;
        invalidate();
    }
}
