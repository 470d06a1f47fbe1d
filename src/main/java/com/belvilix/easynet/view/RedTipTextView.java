/*
 * Draws the inherited text first, then, once setShowRedTip(true) has been called, a red dot of 4
 * dp radius on top of it, centred one radius in from the right and top edges so it touches both;
 * the flag only changes what onDraw paints.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A text that can carry a red dot at its top-right corner.
 */
public class RedTipTextView extends CustomTextView {

    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showRedTip;

    public RedTipTextView(Context context) {
        super(context);
        tipPaint.setColor(Color.RED);
    }

    public RedTipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tipPaint.setColor(Color.RED);
    }

    public void setShowRedTip(boolean show) {
        this.showRedTip = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showRedTip) {
            // The radius is worked out again on each draw from the current display density.
            float radius = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() - radius, radius, radius, tipPaint);
        }
    }
}
