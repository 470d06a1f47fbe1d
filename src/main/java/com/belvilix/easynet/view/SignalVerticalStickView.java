/*
 * Draws one filled vertical pill: a bar with semicircular caps at top and bottom, in the
 * stickColor attribute's colour, white by default. The view's width sets the cap diameter. A
 * height smaller than the width is raised to the width, so the two caps alone form a full circle.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belvilix.easynet.R;

public class SignalVerticalStickView extends View {
    private float viewWidth;
    private float viewHeight;
    private int color = Color.WHITE;
    Paint paint = new Paint();

    public SignalVerticalStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // recycle sits in finally, so the TypedArray is released even if reading the colour
            // throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignalVerticalStickView, 0, 0);
            try {
                color = a.getColor(R.styleable.SignalVerticalStickView_stickColor, Color.WHITE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                a.recycle();
            }
        }
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = getWidth();
        int semiCircleR = (int) (viewWidth / 2);
        // Width is rounded down to an even number so that two radii equal it exactly. Example: 15
        // px gives radius 7 and width 14.
        viewWidth = 2 * semiCircleR;
        viewHeight = getHeight();
        if (viewHeight < viewWidth)
            viewHeight = viewWidth;
        int middleRectangleH = (int) (viewHeight - viewWidth);
        RectF oval = new RectF(0, 0, viewWidth, viewWidth);

        // Sweeping from 180 through 360 degrees with useCenter true fills the upper half-disc.
        canvas.drawArc(oval, 180, 180, true, paint);
        if (middleRectangleH > 0) {
            // The rectangle spans from the top cap's centre line to the bottom cap's. Example:
            // width 14 and height 40 give a rectangle y 7..33, with caps at y 0..14 and 26..40.
            canvas.drawRect(new Rect(0, semiCircleR, (int) viewWidth, (int)  (viewHeight - semiCircleR)), paint);
        }
        oval.set(0, viewHeight - viewWidth, viewWidth, viewHeight);
        // Sweeping 0 to 180 degrees fills the lower half-disc at the bottom edge.
        canvas.drawArc(oval, 0, 180, true, paint);
    }
}
