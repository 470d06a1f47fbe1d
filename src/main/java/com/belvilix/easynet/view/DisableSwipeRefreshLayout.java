/*
 * Gates both touch hooks of SwipeRefreshLayout on one flag, so turning refresh off makes the
 * layout neither intercept nor consume touches, and they pass to the child unchanged.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SwipeRefreshLayout whose pull to refresh can be turned off; its content still gets touches.
 */
public class DisableSwipeRefreshLayout extends SwipeRefreshLayout {

    private boolean refreshAble = true;

    public DisableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public DisableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshAble(boolean refreshAble) {
        this.refreshAble = refreshAble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the flag is false the pull gesture never starts, and because the check comes first
        // the parent's interception logic does not run at all.
        return refreshAble && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return refreshAble && super.onTouchEvent(ev);
    }
}
