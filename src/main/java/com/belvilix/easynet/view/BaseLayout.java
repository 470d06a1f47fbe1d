package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A stack of full-size drawing layers (each child fills the layout). Subclasses read the
 * measured size (set in onMeasure) and the density, and share one paint.
 */
public class BaseLayout extends FrameLayout {
    /** Measured width. */
    protected int layoutWidth;
    /** Measured height. */
    protected int layoutHeight;
    /** Display density. */
    protected final float density;
    /** Anti-aliased paint the layers draw with. */
    protected final Paint layerPaint;

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        layoutWidth = getMeasuredWidth();
        layoutHeight = getMeasuredHeight();
    }
}
