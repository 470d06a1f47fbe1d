/*
 * Draws a ring 62dp in radius whose stroke fades, by a sweep gradient, from transparent to opaque
 * white, and can spin the whole view. onMeasure puts the gradient, stroke style and stroke width
 * (a fortieth of the view width) on the BaseView paint. duang starts an endless one-second linear
 * rotation, and stop cancels it.
 */
package com.belvilix.easynet.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class SpeedBoostCleanRote extends BaseView {
    private Shader shader;
    private ValueAnimator rotateAnimator;

    public SpeedBoostCleanRote(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With null positions the five colours are spaced evenly around the circle, going
        // clockwise from the right. The first quarter is fully transparent, and alpha then rises
        // to opaque at 360 degrees.
        shader = new SweepGradient(viewWidth / 2.0f, viewHeight / 2.0f, new int[]{0x00FFFFFF, 0x00FFFFFF, 0x40FFFFFF, 0x80FFFFFF, 0xffffffff}, null);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(viewWidth / 40f);
        invalidate();
    }

    public void stop() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    public void duang() {
        // Each call builds a new animator into the same field, so stop cancels only the one from
        // the latest duang.
        rotateAnimator = new ValueAnimator();
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setObjectValues("");
        rotateAnimator.setInterpolator(new LinearInterpolator());
        // The evaluator ignores the start and end objects and uses only the fraction, setting the
        // view's rotation as a side effect. Example: fraction 0.25 rotates the view 90 degrees.
        rotateAnimator.setEvaluator(new TypeEvaluator() {

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                setRotation(360f * fraction);
                return null;
            }
        });
        rotateAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is a fixed 62dp whatever the view's size, centred in the view.
        canvas.drawCircle(viewWidth / 2.0f, viewHeight / 2.0f, 62f * density, paint);
    }
}
