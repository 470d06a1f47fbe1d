/*
 * Draws a gauge: a scale child paints a 270-degree ring of ticks and a centre hub, and a pointer
 * child paints a triangular needle, both around the centre taken from the measured size. Angles
 * follow screen coordinates, with 0 degrees pointing right and 90 pointing down, so the arc runs
 * from 135 degrees over the top to 405. setProgrsee maps a size against maxSize onto that arc and
 * redraws only the pointer.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class DashboardView extends BaseLayout {

	/**
	 * 刻度个数
	 */
	int tickCount = 4;
	/**
	 * 小刻度个数
	 */
	int minorTickCount = 40;
	/**
	 * 扫过的角度
	 */
	private int sweepAngle = 270;

	/**
	 * 指针角度
	 */
	private float startAngle = 270 - sweepAngle/2;

	float centerX;
	float centerY;

	private PointerView pointerView;
	private ScaleView scaleView;

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		layerPaint.setColor(Color.WHITE);
		layerPaint.setStyle(Paint.Style.FILL);

		pointerView = new PointerView(context);
		scaleView = new ScaleView(context);

		addView(pointerView);
		addView(scaleView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		centerX = layoutWidth / 2f;
		centerY = layoutHeight / 2f;
	}

	/**
	 * 求某一线上扫过的角度对应的坐标点
	 * 
	 * @param sweepAngle
	 *            圆心到坐标点的角度
	 * @param radius
	 *            半径
	 * @return 坐标
	 */
	public float[] getCoordinatePoint(int radius, float sweepAngle) {
		// Each branch gives the same point as centerX + r·cos(a), centerY + r·sin(a); angles past
		// 270 go through 360 - a, so the arc end at 405 still lands lower right, at 45 degrees.
		float[] point = new float[2];

		double angle = Math.toRadians(sweepAngle);
		if (sweepAngle < 90) {
			point[0] = (float) (centerX + Math.cos(angle) * radius);
			point[1] = (float) (centerY + Math.sin(angle) * radius);

		} else if (sweepAngle == 90) {
			point[0] = centerX;
			point[1] = centerY + radius;

		} else if (sweepAngle > 90 && sweepAngle < 180) {
			angle = (180 - sweepAngle) * (Math.PI / 180f);
			point[0] = (float) (centerX - Math.cos(angle) * radius);
			point[1] = (float) (centerY + Math.sin(angle) * radius);

		} else if (sweepAngle == 180) {
			point[0] = centerX - radius;
			point[1] = centerY;

		} else if (sweepAngle > 180 && sweepAngle < 270) {
			angle = (sweepAngle - 180) * (Math.PI / 180f);
			point[0] = (float) (centerX - Math.cos(angle) * radius);
			point[1] = (float) (centerY - Math.sin(angle) * radius);

		} else if (sweepAngle == 270) {
			point[0] = centerX;
			point[1] = centerY - radius;

		} else {
			angle = (360 - sweepAngle) * (Math.PI / 180f);
			point[0] = (float) (centerX + Math.cos(angle) * radius);
			point[1] = (float) (centerY - Math.sin(angle) * radius);

		}
		return point;
	}

	private final class ScaleView extends View {

		public ScaleView(Context context) {
			super(context);
		}

		@Override
		protected final void onDraw(Canvas canvas) {

			Paint paint = new Paint();
			paint.setColor(0x20FFFFFF);

			canvas.drawCircle(centerX, centerY, layoutWidth / 15f, paint);
			canvas.drawCircle(centerX, centerY, layoutWidth / 30f, layerPaint);

			// Integer division: 270 / 3 = 90 degrees per section, so major ticks sit at 135, 225,
			// 315 and 405.
			float step = sweepAngle / (tickCount - 1);
			float step1 = step / minorTickCount;

			for (int i = 0; i < tickCount; i++) {

				layerPaint.setStrokeWidth(2 * density);

				// Major ticks run 12 dp inward from a radius of half the width; minor ticks run 9
				// dp.
				float[] p = getCoordinatePoint((int) (layoutWidth / 2f), (i * step)
						+ 270f - sweepAngle/2);
				float[] p1 = getCoordinatePoint((int) (layoutWidth / 2f - 12 * density),
						(i * step) + 270f - sweepAngle/2);
				canvas.drawLine(p[0], p[1], p1[0], p1[1], layerPaint);

				// 绘制分割线
				if (i < tickCount - 1) {
					layerPaint.setStrokeWidth(1 * density);
					for (int j = 1; j < minorTickCount; j++) {

						float[] p2 = getCoordinatePoint((int) (layoutWidth / 2f),
								(i * step + j * step1) + 270f - sweepAngle/2);
						float[] p3 = getCoordinatePoint(
								(int) (layoutWidth / 2f - 9 * density), (i * step + j * step1)
										+ 270f - sweepAngle/2);
						canvas.drawLine(p2[0], p2[1], p3[0], p3[1], layerPaint);

					}
				}

			}
		}

	}

	/**
	 * 指针层
	 */
	private final class PointerView extends View {

		public PointerView(Context context) {
			super(context);
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			Path path = new Path();
			// Tip at startAngle, 1/2.5 of the width out; base corners at 1/60 of the width, 90
			// degrees to either side.
			float[] p = getCoordinatePoint((int) (layoutWidth / 60f), startAngle + 90f);

			path.moveTo(p[0], p[1]);

			float[] p1 = getCoordinatePoint((int) (layoutWidth / 2.5), startAngle);
			path.lineTo(p1[0], p1[1]);

			float[] p2 = getCoordinatePoint((int) (layoutWidth / 60f), startAngle - 90f);
			path.lineTo(p2[0], p2[1]);

			path.close();
			canvas.drawPath(path, layerPaint);

		}

	}

	/**
	 * Full-scale size; changing it affects only later setProgrsee calls, as the needle angle is
	 * not recomputed here.
	 */
	private long maxSize = 50 * 1024 * 1024;

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
		try {
			// Falls back to postInvalidate when invalidate throws.
			invalidate();
		} catch (Exception e) {
			postInvalidate();
		}
	}

	/**
	 * Linear from 0 to 0.1 while size * 8 stays at or below maxSize / 512, logarithmic above over
	 * a 1024-fold range up to maxSize. Both give 0.1 at the threshold: with maxSize 50 MiB, size
	 * 12800 gives 102400 / 102400 / 10 = 0.1, and ln(102400 / 51200) / ln(1024) = 0.1. The
	 * fraction is capped at 1, reached when size * 8 equals maxSize.
	 */
	public void setProgrsee(long size) {

		float data = 0;
		if ((size * 8) > (maxSize / 512)) {

			double d1 = Math.log(size * 8);
			double d2 = Math.log(maxSize / 1024);
			double d3 = Math.log(maxSize);

			data = (float) ((d1 - d2) / (d3 - d2));

		} else {
			data = ((size * 8) / (float) (maxSize / 512)) / 10;
		}

		data = data < 1.0F ? data : 1.0F;
		// E.g. fraction 0.5 gives 0.5 * 270 + 135 = 270, pointing straight up.
		startAngle = data * sweepAngle + 270f - sweepAngle/2;
		// postInvalidate lets this run off the UI thread and repaints only the needle.
		pointerView.postInvalidate();
	}

}
