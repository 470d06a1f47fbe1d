package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Tab indicator under a row of equal-width tabs. setState takes the pager's fractional page
 * position, so the mark follows a swipe. Type 2 draws a triangle, any other type a bar as wide as
 * a third of the tab; reversal turns the triangle to point down instead of up.
 */
public class VriangleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int type = 2;
    private boolean reversal;
    private int pageCount = 1;
    private float state;

    public VriangleView(Context context) {
        this(context, null);
    }

    public VriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setReversal(boolean reversal) {
        this.reversal = reversal;
        invalidate();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = Math.max(1, pageCount);
        invalidate();
    }

    /** The page position, e.g. 1.4 while page 1 is scrolled 40% toward page 2. */
    public void setState(float state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float tabWidth = (float) getWidth() / pageCount;
        float centerX = tabWidth * (state + 0.5f);
        float height = getHeight();
        if (type == 2) {
            float halfBase = height;
            path.reset();
            if (reversal) {
                path.moveTo(centerX - halfBase, 0);
                path.lineTo(centerX + halfBase, 0);
                path.lineTo(centerX, height);
            } else {
                path.moveTo(centerX - halfBase, height);
                path.lineTo(centerX + halfBase, height);
                path.lineTo(centerX, 0);
            }
            path.close();
            canvas.drawPath(path, paint);
        } else {
            float halfBar = tabWidth / 6;
            canvas.drawRect(centerX - halfBar, 0, centerX + halfBar, height, paint);
        }
    }
}
