/*
 * Draws the inherited glyph first, then, when enabled, a red dot of 4 dp radius on top.
 * setShowRedTip stores the flag, anchor mode and offsets and redraws, and onDraw reads them on
 * each pass.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * An icon glyph that can carry a red dot. The dot sits at the view's top-right corner, or, when
 * anchored to the glyph, at the glyph's top-right corner moved by the given dp offsets.
 */
public class RedTipFontIconView extends FontIconView {

    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect glyphBounds = new Rect();
    private boolean showRedTip;
    private boolean anchorToGlyph;
    private int offsetXDp;
    private int offsetYDp;

    public RedTipFontIconView(Context context) {
        super(context);
        tipPaint.setColor(Color.RED);
    }

    public RedTipFontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tipPaint.setColor(Color.RED);
    }

    public void setShowRedTip(boolean show, boolean anchorToGlyph) {
        setShowRedTip(show, anchorToGlyph, 0, 0);
    }

    public void setShowRedTip(boolean show, boolean anchorToGlyph, int offsetXDp, int offsetYDp) {
        this.showRedTip = show;
        this.anchorToGlyph = anchorToGlyph;
        this.offsetXDp = offsetXDp;
        this.offsetYDp = offsetYDp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showRedTip) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 4 * density;
        // The default centre puts the dot just inside the top-right corner, touching both edges.
        float x = getWidth() - radius;
        float y = radius;
        CharSequence text = getText();
        if (anchorToGlyph && text != null && text.length() > 0) {
            // The glyph's box is placed as if centred in the view, using its measured size rather
            // than its laid-out position.
            getPaint().getTextBounds(text.toString(), 0, text.length(), glyphBounds);
            float textLeft = (getWidth() - glyphBounds.width()) / 2f;
            float textTop = (getHeight() - glyphBounds.height()) / 2f;
            x = Math.min(getWidth() - radius, textLeft + glyphBounds.width() + offsetXDp * density);
            // The clamps keep the dot inside the view, and a positive offsetYDp moves it up; with
            // density 2, a 100 px view, a 40 px glyph and offsets (2, 3), x = min(92, 30+40+4) =
            // 74 and y = max(8, 30-6+8) = 32.
            y = Math.max(radius, textTop - offsetYDp * density + radius);
        }
        canvas.drawCircle(x, y, radius, tipPaint);
    }
}
