/*
 * Draws a speed gauge: short radial ticks around a 270-degree arc that is open at the bottom.
 * Ticks are green up to the fraction pointDegree and grey beyond it. setProgrsee turns a byte
 * count into that fraction on a partly logarithmic scale, and setPointDegree sets the fraction
 * directly; both redraw. Geometry uses viewWidth, viewHeight, density and paint from BaseView,
 * with the centre cached in onMeasure.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class SmallDashboadView extends BaseView {
    int tickCount = 80;				    //有多少刻度
    private int sweepAngle = 270;		//扫过角度
    private float centerX;				//中心X
    private float centerY;				//中心Y
    /**
     * 209,715,200, compared against bits after setProgrsee multiplies by 8, and mapped to a full
     * gauge.
     */
    private long maxValue = 200 * 1024 * 1024;
    private float pointDegree = 0;
    public SmallDashboadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerX = viewWidth / 2.0f;
        centerY = viewHeight / 2.0f;
        paint.setStrokeWidth(2);

    }

    /**
     * Converts an angle in degrees, measured clockwise from the positive x axis because screen y
     * grows downward, into a point at that radius. Each branch matches centre plus (cos, sin)
     * times radius. Angles above 360 fall into the last branch, which still gives the right point.
     */
    public float[] getCoordinatePoint(int radius, float angle) {

        float[] point = new float[2];

        double arcAngle = Math.toRadians(angle); //将角度转换为弧度
        if (angle < 90) {
            point[0] = (float) (centerX + Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY + Math.sin(arcAngle) * radius);
        } else if (angle == 90) {
            point[0] = centerX;
            point[1] = centerY + radius;
        } else if (angle > 90 && angle < 180) {
            arcAngle = Math.PI * (180 - angle) / 180.0;
            point[0] = (float) (centerX - Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY + Math.sin(arcAngle) * radius);
        } else if (angle == 180) {
            point[0] = centerX - radius;
            point[1] = centerY;
        } else if (angle > 180 && angle < 270) {
            arcAngle = Math.PI * (angle - 180) / 180.0;
            point[0] = (float) (centerX - Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY - Math.sin(arcAngle) * radius);
        } else if (angle == 270) {
            point[0] = centerX;
            point[1] = centerY - radius;
        } else {
            arcAngle = Math.PI * (360 - angle) / 180.0;
            point[0] = (float) (centerX + Math.cos(arcAngle) * radius);
            point[1] = (float) (centerY - Math.sin(arcAngle) * radius);
        }

        return point;
    }

    public void setProgrsee(long traffic) {
        // 传进来的数据应该是字节 byte

        traffic *= 8; // 网络速度使用的单位是bit，所以传进来的byte要乘以8
        // At or below maxValue>>9 (409,600 bits) the fraction is linear and reaches only 0.1.
        // Above it, a log scale from maxValue>>10 (204,800) up to maxValue maps onto 0..1, and
        // both give 0.1 at the threshold. Example: 100,000 bytes is 800,000 bits, so
        // ln(800000/204800)/ln(1024) ≈ 0.197. Example: 40,960 bytes is 327,680 bits, so
        // 327680/409600/10 = 0.08.
        long tempMaxValue = maxValue >> 9;
        float point = 0;
        if (traffic > tempMaxValue) {
            tempMaxValue = maxValue >> 10;
            point = (float) ((Math.log(traffic) - Math.log(tempMaxValue)) / (Math.log(maxValue) - Math.log(tempMaxValue)));
        } else {
            point = (traffic + 0.0f) / tempMaxValue / 10;
        }
        // Values above 1 are capped, so any traffic at or beyond maxValue fills the whole gauge.
        pointDegree = point < 1.0f ? point : 1.0f;

        invalidate();
    }

    public void setPointDegree(float degree) {
        pointDegree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ticks are 270/80 = 3.375 degrees apart. x runs 1..79, so the two arc ends get no tick.
        // The start angle is 270 - 135 = 135, lower left, and the sweep ends at 405 (45), lower
        // right.
        float d1 = sweepAngle * 1.0f / tickCount;
        for (int x = 1; x < tickCount; x++) {

            float[] startPoint = getCoordinatePoint((int) (viewWidth / 2.0f), d1 * x + 270 - sweepAngle / 2);
            // Each tick runs from the rim, at half the view width, 3dp inward.
            float[] endPoint = getCoordinatePoint((int) (viewWidth / 2.0f - 3 * density), d1 * x + 270 - sweepAngle / 2);

            // A tick is lit when x/80 is below pointDegree; example 0.5 lights ticks 1 through 39.
            if (x * 1.0f / (float) tickCount < pointDegree) {
                paint.setColor(0xff2fc00b);
            } else {
                paint.setColor(Color.GRAY);
            }
            canvas.drawLine(startPoint[0], startPoint[1], endPoint[0], endPoint[1], paint);
        }
    }
}
