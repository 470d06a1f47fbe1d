/*
 * Draws one month of daily usage as a smoothed line chart with a translucent fill under it, grid
 * lines, day labels, the month's date range, a total and the peak value. The month and its day
 * count come from the current calendar when the view is set up, and fix both the x labels and the
 * horizontal step. setData stores the values with their sum and maximum; computeLayout, run on
 * measure, focus change and new data, turns the measured size into grid, label and data
 * coordinates that onDraw paints. Value index i sits on day i + 1.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.FileSizeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CurveChartView extends View {

	private Context context;

	/**
	 * Zero-based Calendar.MONTH value, as formatDate expects.
	 */
	private int currentMonth;
	/**
	 * Set by getXShowText during init and used for the label count and the x step.
	 */
	private int daysInMonth;

	private float plotWidth;
	private int width;

	private int height;

	/**
	 * Gap of 32 dp on each side of the plotted days; the peak-value label starts 16 dp before it.
	 */
	private float leftMargin;

	private float density;

	private Paint gridPaint;
	private Paint dashPaint;
	private Paint dotPaint;
	private Paint linePaint;
	private Paint fillPaint;
	private Paint textPaint;

	private List<Long> data;
	/** 总计 */
	private long total;
	/**
	 * Largest value from the last non-empty setData, used as the top of the y scale.
	 */
	private long maxValue;

	/**
	 * Pixels per day: day d is drawn at leftMargin + (d - 1) * xStep.
	 */
	private float xStep;

	private List<String> xLabels;

	private PointF[] dataPoints;
	private PointF[] labelPoints;
	/**
	 * Dots under each x label, all on the baseline at 4 * gridStep.
	 */
	private PointF[] baselinePoints;

	/**
	 * Height is cut into five equal bands: rows 1 to 4 carry grid lines, the band above row 1
	 * holds the header text and the one below row 4 the x labels.
	 */
	private final int gridRows = 5;
	private int gridStep;

	public CurveChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CurveChartView(Context context) {
		super(context);
		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		computeLayout();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		computeLayout();
		invalidate();
	}

	/**
	 * Joins the points with cubic Bézier segments whose control points share the segment's mid x
	 * and copy the y of the nearer end, so the curve is flat at each data point and stays between
	 * the two end heights. Reads dataPoints[0], so it needs at least one point.
	 */
	private static void buildSmoothPath(Path path, PointF[] dataPoints) {

		path.reset();

		int nbPoints = dataPoints.length;
		path.moveTo(dataPoints[0].x, dataPoints[0].y);
		for (int i = 0; i < nbPoints - 1; i++) {
			PointF firstPoint = dataPoints[i];
			PointF lastPoint = dataPoints[i + 1];
			float midPointX = (firstPoint.x + lastPoint.x) / 2;
			// 两个控制点的横坐标都取两点横坐标的中点
			PointF firstAnchorPoint = new PointF();
			PointF secondAnchorPoint = new PointF();
			firstAnchorPoint.y = firstPoint.y;
			firstAnchorPoint.x = midPointX;
			secondAnchorPoint.y = lastPoint.y;
			secondAnchorPoint.x = midPointX;

			path.cubicTo(firstAnchorPoint.x, firstAnchorPoint.y,
					secondAnchorPoint.x, secondAnchorPoint.y, lastPoint.x,
					lastPoint.y);
		}

	}

	// 绘制线样式
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (canvas != null) {

			// 绘制网格线
			for (int i = 0; i < 4; i++) {

				// Rows 1 and 4 (top line and baseline) are solid; the two middle rows are dashed.
				if (i == 0 || i == 3) {
					canvas.drawPath(buildGridLine(i + 1), gridPaint);
				} else {
					canvas.drawPath(buildGridLine(i + 1), dashPaint);
				}

			}

			// dotPaint is shared with the last-point marker below, so its colour is set before
			// each use.
			dotPaint.setColor(Color.parseColor("#ffffff"));

			textPaint.setTextAlign(Align.CENTER);
			textPaint.setTextSize(12 * density);

			for (int i = 0; i < xLabels.size(); i++) {

				canvas.drawText(xLabels.get(i), labelPoints[i].x, labelPoints[i].y,
						textPaint);

				canvas.drawCircle(baselinePoints[i].x, baselinePoints[i].y,
						1 * density, dotPaint);
			}
		}

		// 绘制曲线
		Path path = new Path();
		Path sharderPath = new Path();
		if (dataPoints != null && dataPoints.length > 0) {

			buildSmoothPath(path, dataPoints);

			// A single point gives a path with no area to fill, so a gradient bar is drawn from
			// the point down to the baseline instead.
			if (dataPoints.length == 1) {
				Shader shader = new LinearGradient(0, 0, 0, height, new int[] {
						0xFFCDFF00, 0x7F95C843, 0x0044849E }, null,
						TileMode.CLAMP);
				fillPaint.setShader(shader);
				fillPaint.setStrokeWidth(density * 2);
				canvas.drawLine(dataPoints[0].x, dataPoints[0].y,
						dataPoints[0].x, 4 * gridStep, fillPaint);
			}

			// Closes the area under the curve: down to the baseline at the last x, back to the
			// first x, then up to the first point.
			sharderPath.addPath(path);
			sharderPath.lineTo(dataPoints[dataPoints.length - 1].x, 4
					* gridStep);
			sharderPath.lineTo(dataPoints[0].x, 4 * gridStep);
			sharderPath.lineTo(dataPoints[0].x, dataPoints[0].y);
			sharderPath.close();

			canvas.drawPath(path, linePaint);

			canvas.drawPath(sharderPath, fillPaint);
		}

		textPaint.setTextSize(14 * density);
		textPaint.setTextAlign(Align.RIGHT);
		String text = formatDate(currentMonth, 1) + "-"
				+ formatDate(currentMonth, daysInMonth);
		float h = getFontHeight(textPaint);
		// (text height + gridStep) / 2 - 4 dp puts the text inside the top band; e.g. gridStep 100
		// and text height 40 give y = 70 - 4 dp.
		canvas.drawText(text, width - 16 * density, (h + gridStep) / 2 - 4
				* density, textPaint);

		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Align.LEFT);
		String string = context.getResources().getString(
				R.string.total_consumption,
				FileSizeUtils.formatFileSize(context, total, "0B"));

		float f = getFontHeight(textPaint);

		canvas.drawText(string, 16 * density,
				(f + gridStep) / 2 - 4 * density, textPaint);

		textPaint.setTextSize(10 * density);
		// Text align is still LEFT here, so the peak label starts at leftMargin - 16 dp, a third
		// of a band below the top grid line.
		canvas.drawText(FileSizeUtils.formatFileSize(context, maxValue, "0B"),
				leftMargin - 16 * density, gridStep + gridStep / 3, textPaint);

		dotPaint.setColor(Color.parseColor("#C4F60B"));
		// The latest value gets a large dot on the curve and a small one on the baseline.
		if (dataPoints != null && dataPoints.length > 0) {
			canvas.drawCircle(dataPoints[dataPoints.length - 1].x,
					dataPoints[dataPoints.length - 1].y, 4 * density, dotPaint);
			canvas.drawCircle(dataPoints[dataPoints.length - 1].x, 4 * gridStep,
					2 * density, dotPaint);
		}

	}

	/**
	 * Must run before computeLayout: getXShowText sets currentMonth and daysInMonth as a side
	 * effect, and density and all paints are created here.
	 */
	public void init(Context context) {

		this.context = context;

		WindowManager wmManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wmManager.getDefaultDisplay().getMetrics(displayMetrics);
		density = displayMetrics.density;

		xLabels = getXShowText();

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Style.STROKE);
		gridPaint.setColor(0x33FFFFFF);

		dashPaint = new Paint();
		dashPaint.setAntiAlias(true);
		dashPaint.setStyle(Style.STROKE);
		dashPaint.setColor(0x33FFFFFF);
		PathEffect effort = new DashPathEffect(new float[] { 3 * density,
				3 * density }, 1);
		dashPaint.setPathEffect(effort);

		linePaint = new Paint();
		linePaint.setColor(Color.parseColor("#C4F60B"));
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(4);
		linePaint.setStrokeCap(Cap.ROUND);

		dotPaint = new Paint();
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Style.FILL);
		dotPaint.setColor(Color.parseColor("#ffc800"));

		fillPaint = new Paint();
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(Color.parseColor("#15ffffff"));
		fillPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.parseColor("#ffffff"));
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(12 * density);
		textPaint.setTypeface(Typeface
				.createFromAsset(this.context.getAssets(),
						"product-sans.ttf"));

	}

	private void computeLayout() {
		this.width = getMeasuredWidth();
		this.height = getMeasuredHeight();
		leftMargin = 32 * density;

		// Integer division; e.g. a 500 px tall view gives gridStep 100, grid lines at 100 to 400
		// and the baseline at 400.
		gridStep = height / gridRows;

		plotWidth = width - leftMargin * 2;

		// daysInMonth - 1 gaps, so day 1 sits at leftMargin and the last day at width -
		// leftMargin.
		xStep = plotWidth / (daysInMonth - 1);

		labelPoints = new PointF[xLabels.size()];
		baselinePoints = new PointF[xLabels.size()];

		int y4 = gridStep / 2 + gridStep * 4;
		float labelY = 4 * density + y4;

		// Labels are four days apart, matching days 1, 5, 9, ... from getXShowText.
		float x = 4 * xStep;

		for (int i = 0; i < xLabels.size(); i++) {
			labelPoints[i] = new PointF(leftMargin + x * i, labelY);
			baselinePoints[i] = new PointF(leftMargin + x * i, 4
					* gridStep);
		}
		// Data points depend on xStep and gridStep, so they are rebuilt with every layout pass.
		buildDataPoints();

	}

	private Path buildGridLine(int row) {
		Path path = new Path();
		path.moveTo(16 * density, gridStep * row);
		path.lineTo(width - 16 * density, gridStep * row);
		return path;
	}

	/**
	 * Leaves dataPoints as it is while no data has been set; otherwise pairs each value's x with
	 * its y from toYPositions.
	 */
	private void buildDataPoints() {

		if (data != null) {
			int dataSize = data.size();

			List<Float> xPositions = new ArrayList<Float>();
			for (int i = 0; i < dataSize; i++) {
				xPositions.add(leftMargin + i * xStep);
			}

			List<Float> yPositions = toYPositions(data);

			if (xPositions.size() == yPositions.size()) {
				int nbPoints = xPositions.size();
				dataPoints = new PointF[nbPoints];
				for (int i = 0; i < nbPoints; i++) {
					dataPoints[i] = new PointF(xPositions.get(i),
							yPositions.get(i));
				}
			}
		}
	}

	private List<Float> toYPositions(List<Long> data) {
		List<Float> positions = new ArrayList<Float>();
		if (data.size() > 0) {

			float cusorValue = 0;

			// Maps maxValue to 2.5 bands above the baseline, and max(maxValue, 1) avoids division
			// by zero when all values are zero. E.g. gridStep 100 and maxValue 2000 give scale 250
			// / 2000 = 0.125, so 2000 lands at y = 400 - 250 = 150.
			float scale = (float) ((((gridRows - 2) * gridStep - gridStep / 2)) * 1.0 / Math.max(maxValue, 1));

			for (int i = 0; i < data.size(); i++) {

				cusorValue = data.get(i) * scale;
				positions.add(4 * gridStep - cusorValue);

			}

		}
		return positions;
	}

	/**
	 * Labels days 1, 5, 9, ... below daysInMonth; the first and last are M.d dates, the rest plain
	 * day numbers. E.g. 31 days give eight labels with days 1 and 29 as dates; 28 days give seven,
	 * ending at day 25.
	 */
	private List<String> getXShowText() {
		List<String> list = new ArrayList<String>();

		Calendar calendar = Calendar.getInstance();
		currentMonth = calendar.get(calendar.MONTH);
		daysInMonth = calendar.getActualMaximum(calendar.DATE);

		for (int i = 1; i < daysInMonth; i = i + 4) {
			if (i == 1) {
				list.add(formatDate(currentMonth, i));
				continue;
			}
			if (i + 4 > daysInMonth) {
				list.add(formatDate(currentMonth, i));
				continue;
			}

			list.add(String.valueOf(i));

		}

		return list;
	}

	/**
	 * The calendar starts at the current time, so the year is the current one; the M.d pattern
	 * prints the zero-based month as a one-based number.
	 */
	private static String formatDate(int currentMonth, int date) {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.MONTH, currentMonth);
		calendar.set(Calendar.DATE, date);

		long timeInMillis = calendar.getTimeInMillis();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M.d",
				Locale.getDefault());

		return simpleDateFormat.format(timeInMillis);
	}

	/**
	 * Ascent is negative, so descent - ascent is the full line height at the paint's current text
	 * size.
	 */
	public static float getFontHeight(Paint mPaint) {
		FontMetrics fm = mPaint.getFontMetrics();
		return fm.descent - fm.ascent;
	}

	/**
	 * Null or empty input keeps the previous data, total and peak but still relayouts and redraws.
	 * Otherwise the list is kept by reference and summed, with the first element seeding the
	 * maximum.
	 */
	public void setData(List<Long> data) {
		if (data != null && data.size() > 0) {
			this.data = data;

			total = 0;
			maxValue = this.data.get(0);
			for (int i = 0, size = data.size(); i < size; i++) {
				Long value = data.get(i);
				if (maxValue < value) {
					maxValue = value;
				}
				total += value;
			}

		}
		computeLayout();
		invalidate();
	}

}
