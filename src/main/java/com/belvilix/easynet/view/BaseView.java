package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that draws itself with one anti-aliased paint; subclasses read their measured size
 * from viewWidth/viewHeight (set in onMeasure) and scale by density.
 */
public class BaseView extends View {
    protected final Paint paint;
    protected final float density;
    protected int viewWidth;
    protected int viewHeight;

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }
}
