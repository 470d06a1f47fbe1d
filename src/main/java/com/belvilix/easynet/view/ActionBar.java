/*
 * Builds a horizontal bar in code instead of inflating a layout: a back text view with a fixed id,
 * and a title text view that takes the remaining width. The title comes from android:text, read
 * either as a resource or as a literal. Taps on the back view do nothing until
 * setOnBackClickListener sets a listener.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * Title bar of a screen: a back button and a title. The title comes from android:text in the
 * layout or from setTitle.
 */
public class ActionBar extends LinearLayout {

    /**
     * Lets the constructor read android:text straight from the AttributeSet, without a styleable
     * declaration.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private TextView backView;
    private TextView titleView;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12dp in pixels; at density 2 this gives 24 px, used for the back view's padding and the
        // title's top, right and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());

        backView = new CustomTextView(context);
        // The fixed id lets other code find the back view with R.id.actionbar_back.
        backView.setId(R.id.actionbar_back);
        backView.setText(R.string.actionbar_back);
        backView.setTextColor(0xFFFFFFFF);
        backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        backView.setPadding(padding, padding, padding, padding);
        addView(backView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView = new CustomTextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setPadding(0, padding, padding, padding);
        // A width of 0 with weight 1 makes the title fill what the back view leaves.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (attrs != null) {
            // The resource id is tried first: a reference such as @string/... gives its id, while
            // a literal gives the default 0.
            int titleRes = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
            if (titleRes != 0) {
                titleView.setText(titleRes);
            } else {
                // A literal string, or null if the attribute is absent, in which case the title
                // stays empty.
                String title = attrs.getAttributeValue(ANDROID_NS, "text");
                if (title != null) {
                    titleView.setText(title);
                }
            }
        }
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }
}
