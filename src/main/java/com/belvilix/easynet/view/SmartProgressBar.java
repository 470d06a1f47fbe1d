/*
 * A progress indicator drawn in one of three styles picked by styleType: 0 is a rounded horizontal
 * bar, 1 an open arc, 2 two concentric arcs around a filled centre circle. onMeasure derives the
 * arc rectangles and radii for styles 1 and 2 from the width and stroke widths. setCurrentProgress
 * clamps the value, computes progressFraction, picks colours, notifies the listener and redraws,
 * and onDraw reads those fields. setMaxProgress must come before setCurrentProgress, because
 * clamping and the fraction use the stored maximum.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belvilix.easynet.utils.Logger;

public class SmartProgressBar extends View {
    // 共同参数
    private Paint paint;
    /**
     * The current value over the maximum after clamping. Styles 1 and 2 use it to scale the sweep,
     * while style 0 recomputes its width from the long values.
     */
    private float progressFraction;
    private int progressColor;
    private int trackColor;
    private int completeColor;
    private int pendingColor;
    private float viewWidth;
    private float viewHeight;
    private float thinStroke;
    private float thickStroke;
    private float startAngle;
    private float sweepAngle;
    /**
     * Selects the branch in onMeasure, onDraw and setCurrentProgress: 0 line, 1 fan, 2 wave.
     */
    private int styleType;
    private long maxProgress;
    private long currentProgress;

    private boolean animated;
    // 扇状样式参数
    private RectF arcRect;
    private int centerX;
    private int centerY;
    private float radius;
    // 水波样式参数
    private float ratio;
    private float outerRadius;
    private float innerRadius;
    private float circleRadius;
    private int circleColor;
    private int ringBackColor;
    private RectF outerRect;
    private RectF innerRect;
    private int normalColor;
    private int doneColor;
    private OnStateListener stateListener;

    public SmartProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        centerX = (int) viewWidth / 2;
        centerY = (int) viewHeight / 2;
        switch (styleType) {
            // 扇状
            case 1:
                // The radius is pulled in by half the thick stroke so the thick arc stays inside
                // the width. The int cast truncates first. Example: width 201 and stroke 20 give
                // 181 / 2 = 90.
                radius = (int) (viewWidth - thickStroke) / 2;
                arcRect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                break;
            // 水波
            case 2:
                // Example: width 200, thickStroke 20 and ratio 0.8 give an outer radius of 90, an
                // inner radius of 72 and a circle radius of (200 - 40) / 2 × 0.8 = 64.
                outerRadius = (viewWidth - thickStroke) / 2;
                innerRadius = (viewWidth - thickStroke) / 2 * ratio;
                circleRadius = (viewWidth - thickStroke * 2) / 2 * ratio;
                outerRect = new RectF(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
                innerRect = new RectF(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radian;
        RectF progressRect;
        switch (styleType) {
            // 线型
            case 0:
                paint.setColor(trackColor);
                canvas.drawRoundRect(new RectF(0, 0, viewWidth, viewHeight), viewHeight / 4, viewHeight / 4, paint);
                // A fill narrower than a tenth of the height is drawn half as tall, centred.
                // Example: for height 40 the threshold is 4 px, and such a fill spans y 10..30.
                if (viewWidth * currentProgress / maxProgress < viewHeight / 10) {
                    progressRect = new RectF(0, viewHeight / 4, viewWidth * currentProgress / maxProgress, viewHeight / 4 * 3);
                } else {
                    progressRect = new RectF(0, 0, viewWidth * currentProgress / maxProgress, viewHeight);
                }
                paint.setColor(progressColor);
                canvas.drawRoundRect(progressRect, viewHeight / 4, viewHeight / 4, paint);
                break;
            // 扇状
            case 1:
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(trackColor);
                paint.setStrokeWidth(thinStroke);
                // The thin track arc covers the full sweep, then the thick progress arc is drawn
                // over it from the same start angle.
                canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
                paint.setColor(progressColor);
                paint.setStrokeWidth(thickStroke);
                canvas.drawArc(arcRect, startAngle, sweepAngle * progressFraction, false, paint);
                break;
            // 水波
            case 2:
                paint.setStyle(Paint.Style.STROKE);

                drawRing(canvas, outerRect, trackColor, progressColor, progressFraction);
                // A zero fraction sweeps nothing, so the inner ring shows only its thin track.
                drawRing(canvas, innerRect, ringBackColor, ringBackColor, 0);

                paint.setStyle(Paint.Style.FILL);
                radian = circleRadius;
                int color = circleColor;
                paint.setColor(color);
                canvas.drawCircle(centerX, centerY, radian, paint);
                break;
        }
    }

    public void setMaxProgress(long maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setCurrentProgress(long currentProgress) {
        // Example: with max 100, a current value of 150 is stored as 100, giving fraction 1.0.
        this.currentProgress = currentProgress > maxProgress ? maxProgress : currentProgress;
        progressFraction = (float) this.currentProgress / maxProgress;
        // With animated set, the colour switches from pending to complete once the fraction
        // reaches 1; style 2 also switches the centre circle from normal to done. Without it, the
        // progress colour stays pending.
        if (animated) {
            switch (styleType) {
                case 0:
                    progressColor = progressFraction < 1.0 ? pendingColor : completeColor;
                    break;
                case 1:
                    progressColor = progressFraction < 1.0 ? pendingColor : completeColor;
                    break;
                case 2:
                    Logger.d("TAG_PRE", (progressFraction < 1.0) + "===" + progressFraction);
                    if (progressFraction < 1.0) {
                        progressColor = pendingColor;
                        circleColor = normalColor;
                    } else {
                        progressColor = completeColor;
                        circleColor = doneColor;
                    }
                    break;
            }
        } else {
            progressColor = pendingColor;
        }
        if (stateListener != null) {
            // The listener receives the chosen colour and fraction on every call, before the
            // redraw.
            stateListener.getState(progressColor, progressFraction);
        }
        invalidate();
    }

    /**
     * Draws a thin full-sweep track, then a thick arc covering the fraction. It leaves the shared
     * paint's colour and stroke width changed for whatever is drawn next.
     */
    private void drawRing(Canvas canvas, RectF rectF, int lineColor, int arcColor, float fraction) {
        paint.setColor(lineColor);
        paint.setStrokeWidth(thinStroke);
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);

        paint.setColor(arcColor);
        paint.setStrokeWidth(thickStroke);
        canvas.drawArc(rectF, startAngle, sweepAngle * fraction, false, paint);
    }

    public interface OnStateListener {
        void getState(int color, float progress);
    }
}
