package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows an icon as a glyph (the icon_* strings) in the icon font "iconfont.ttf" from the assets.
 */
public class FontIconView extends TextView {

    /** Loaded by the first FontIconView and shared by all of them. */
    private static Typeface iconTypeface;

    public FontIconView(Context context) {
        super(context);
        init(context);
    }

    public FontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "iconfont.ttf");
        }
        setTypeface(iconTypeface);
    }
}
