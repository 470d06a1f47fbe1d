package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A stack of full-size drawing layers (each child fills the layout). Subclasses read the
 * measured width a and height b (set in onMeasure), the density c, and share the paint d.
 */
public class BaseLayout extends FrameLayout {
    /** Measured width. */
    protected int a;
    /** Measured height. */
    protected int b;
    /** Display density. */
    protected final float c;
    /** Anti-aliased paint the layers draw with. */
    protected final Paint d;

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        c = context.getResources().getDisplayMetrics().density;
        d = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        a = getMeasuredWidth();
        b = getMeasuredHeight();
    }
}
