/*
 * Holds two wave paths and their paints, and draws the back wave first so the front wave covers
 * it. Integer levels from 1 to 3 set the wave multiple, height and frequency; any other level
 * gives 0. Geometry is computed once, on the first layout or window focus with a non-zero width.
 * The multiple should be set before that, because later changes are not picked up.
 */
package com.belvilix.easynet.view.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

final class WaveView extends View {
    private Path abovePath;// 正面波形path
    private Path blowPath;// 背面波形path

    private int viewLeft;
    private int viewBottom;// 视图左边与底边的绝对position
    private int viewRight;

    private float clipRight;// 裁剪的右边界(viewRight+20)
    private int waveHeight;// 波形高度
    private float waveMultiple;// 波形的倍数（波形个数）
    private float waveHz;// wave波动的周期
    private float waveWidth;// 波形X轴总长
    private float waveAmplitude;// 波形振幅
    private int aboveWaveColor;// 正面波形颜色
    private int blowWaveColor;// 背面波形颜色
    private double angularFrequency;// 角频率
    private Paint abovePaint;
    private Paint blowPaint;

    WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        abovePath = new Path();
        blowPath = new Path();
        abovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(blowPath, blowPaint);
        canvas.drawPath(abovePath, abovePaint);
    }

    public final void setAboveWaveColor(int aboveWaveColor) {
        this.aboveWaveColor = aboveWaveColor;
        if (abovePaint != null) {
            abovePaint.setColor(this.aboveWaveColor);
        }
    }

    public final void setBlowWaveColor(int blowWaveColor) {
        this.blowWaveColor = blowWaveColor;
        if (blowPaint != null) {
            blowPaint.setColor(this.blowWaveColor);
        }
    }

    public final Paint getAboveWavePaint() {
        return abovePaint;
    }

    /**
     * Level 1 gives 1.5, level 2 gives 1 and level 3 gives 0.5; initWave multiplies the view width
     * by this value.
     */
    public final void setmWaveMultiple(int mWaveMultiple) {
        this.waveMultiple = mWaveMultiple == 1 ? 1.5f
                : mWaveMultiple == 2 ? 1 : mWaveMultiple == 3 ? 0.5f : 0;
    }

    /**
     * For example, level 1 gives height 16, amplitude 16 × 0.4 = 6.4 and a layout height of 32.
     * The view must already have layout params, since they are changed in place without a new
     * layout request.
     */
    public final void setmWaveHeight(int mWaveHeight) {
        this.waveHeight = mWaveHeight == 1 ? 16 : mWaveHeight == 2 ? 8
                : mWaveHeight == 3 ? 5 : 0;
        waveAmplitude = this.waveHeight * 0.4f;
        getLayoutParams().height = this.waveHeight * 2;
    }

    /**
     * Level 1 gives 0.13, level 2 gives 0.09 and level 3 gives 0.05.
     */
    public final void setmWaveHz(int mWaveHz) {
        this.waveHz = mWaveHz == 1 ? 0.13f
                : mWaveHz == 2 ? 0.09f : mWaveHz == 3 ? 0.05f : 0;
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A waveWidth of 0 means the geometry is not computed yet, so this call and onLayout both
        // retry until initWave succeeds.
        if (hasWindowFocus && waveWidth == 0) {
            initWave();
        }
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (waveWidth == 0) {
            initWave();
        }
    }

    private void initWave() {
        if (getWidth() != 0) {
            // A view 400 wide at multiple 1 gives waveWidth 400 and angularFrequency 2π/400 ≈
            // 0.0157. With a multiple of 0, waveWidth stays 0, and every layout calls this method
            // again.
            waveWidth = getWidth() * waveMultiple;
            viewLeft = getLeft();
            viewRight = getRight();
            viewBottom = getBottom() + 2;
            clipRight = viewRight + 20;
            angularFrequency = Math.PI * 2 / waveWidth;
        }
    }

}
