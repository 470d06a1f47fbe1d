/*
 * A LinearLayout that reports its width and laid-out height to one listener after each layout
 * pass. Passes where the height is still zero are skipped, and setting a new listener replaces the
 * old one.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SizeChangeLinearLayout extends LinearLayout {

    private OnSizeChangeListener sizeListener;

    public SizeChangeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnsizeChangeListener(OnSizeChangeListener lsn) {
        this.sizeListener = lsn;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (sizeListener != null && getHeight() != 0) {
            // The listener is called even when changed is false, so it can receive the same size
            // several times.
            sizeListener.onSizeChange(getWidth(), b - t);
        }

    }

    public interface OnSizeChangeListener {
        void onSizeChange(float w, float h);
    }
}
