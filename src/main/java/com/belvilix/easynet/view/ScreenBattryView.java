/*
 * Draws a battery icon from the view size: a stroked body, a solid cap in the right tenth, and a
 * fill bar whose width follows the stored level. setBattry clamps the level to 0..1 and redraws.
 * Until it is called the level is 0, so the bar is empty and red.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small battery outline on the lock screen, filled to the level (0 to 1): white, or red at 20%
 * and below.
 */
public class ScreenBattryView extends View {
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float level;

    public ScreenBattryView(Context context) {
        this(context, null);
    }

    public ScreenBattryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        outlinePaint.setColor(0xFFFFFFFF);
    }

    public void setBattry(float level) {
        this.level = Math.max(0f, Math.min(1f, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = outlinePaint.getStrokeWidth();
        float capWidth = getWidth() / 10f;
        float bodyRight = getWidth() - capWidth;
        // The outline is inset one stroke width on each side, and the cap takes the rightmost
        // tenth of the width.
        rect.set(stroke, stroke, bodyRight - stroke, getHeight() - stroke);
        canvas.drawRect(rect, outlinePaint);
        // the cap on the right, a third of the height
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(bodyRight, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, fillPaint);
        fillPaint.setColor(level <= 0.2f ? 0xFFFF5252 : 0xFFFFFFFF);
        float pad = 2 * stroke;
        float inner = bodyRight - stroke - pad - (stroke + pad);
        // The bar sits one stroke plus a pad of two strokes inside the body; with density 2 and a
        // 100 by 40 px view, stroke is 2, bodyRight 90 and inner 78, so level 0.5 fills x 6 to 45
        // and y 6 to 34.
        rect.set(stroke + pad, stroke + pad, stroke + pad + inner * level, getHeight() - stroke - pad);
        canvas.drawRect(rect, fillPaint);
    }
}
