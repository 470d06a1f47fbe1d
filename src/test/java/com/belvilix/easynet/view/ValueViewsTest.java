/*
 * Checks how several custom views turn a value into what they show. The views are laid out by hand
 * and drawn on either a recording canvas or a real bitmap canvas. RecordingCanvas captures
 * drawLine and drawText calls so tests can assert colours, bar heights and texts. size() fixes the
 * width and height that onDraw sees, and setField reaches private fields that have no setters.
 */
package com.belvilix.easynet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.FileSizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The value-to-state rules of the views that draw a value: colour bands, signal bars, progress, wave, chart. */
@RunWith(RobolectricTestRunner.class)
public class ValueViewsTest {

    /** Keeps the lines and texts drawn, with the paint colour at the time of drawing. */
    static final class RecordingCanvas extends Canvas {
        /**
         * One entry per drawLine call, with each colour in lineColors at the same index.
         */
        final List<float[]> lines = new ArrayList<>();
        final List<Integer> lineColors = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lines.add(new float[]{startX, startY, stopX, stopY});
            // The colour is read at call time because a view may reuse one Paint and change its
            // colour between lines.
            lineColors.add(paint.getColor());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static void size(View view, int w, int h) {
        // EXACTLY specs force the size, and layout sets the bounds that getWidth and getHeight
        // return during onDraw.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    @Test
    public void colorChangeTextViewBands() {
        ColorChangeTextView view = new ColorChangeTextView(app, null);
        int green = app.getResources().getColor(R.color.process_info_green);

        // Both sides of each boundary are checked: below 60 gives the green resource, 60 to 89
        // gives 0xFFF5A623, and 90 and above gives 0xFFF55223.
        view.setNumberText(59);
        assertEquals(green, view.getCurrentTextColor());
        view.setNumberText(60);
        assertEquals(0xFFF5A623, view.getCurrentTextColor());
        view.setNumberText(89);
        assertEquals(0xFFF5A623, view.getCurrentTextColor());
        view.setNumberText(90);
        assertEquals(0xFFF55223, view.getCurrentTextColor());
        // The same call also sets the text to the number.
        assertEquals("90", view.getText().toString());
    }

    @Test
    public void signalViewLightsTheFirstStateBarsAndRisesPerBar() {
        SignalView view = new SignalView(app, null);
        view.setFillColor(Color.GREEN);
        view.setBackColor(Color.GRAY);
        // Three bars with state 2 should fill the first two and leave the third in the back
        // colour.
        view.setNUMBER(3);
        view.setState(2);
        size(view, 90, 30);

        RecordingCanvas canvas = new RecordingCanvas();
        view.onDraw(canvas);

        assertEquals(Arrays.asList(Color.GREEN, Color.GREEN, Color.GRAY), canvas.lineColors);
        for (int i = 0; i < 3; i++) {
            float[] line = canvas.lines.get(i);
            // startY minus stopY, so bars are drawn upwards. With a height of 30 and 3 bars, bar i
            // is 30 * (i + 1) / 3 tall: 10, 20, 30.
            assertEquals(10f * (i + 1), line[1] - line[3], 0.01f);   // heights 10, 20, 30
        }
    }

    @Test
    public void smartProgressBarClampsAboveMaxOnly() {
        SmartProgressBar bar = new SmartProgressBar(app, null);
        // A one-element array lets the anonymous listener hand the value back to the test.
        final float[] fraction = new float[1];
        bar.setMaxProgress(100);
        // The listener can only be set through the field, as no setter exists.
        SmartProgressBar.OnStateListener listener = new SmartProgressBar.OnStateListener() {
            @Override
            public void getState(int color, float progress) {
                fraction[0] = progress;
            }
        };
        // The name must match the private field exactly, or setField fails the test.
        setField(bar, "stateListener", listener);

        bar.setCurrentProgress(150);
        // 150 of a maximum of 100 is cut to 1.0.
        assertEquals(1f, fraction[0], 0f);
        bar.setCurrentProgress(25);
        assertEquals(0.25f, fraction[0], 0f);
        bar.setCurrentProgress(-10);
        // Below zero is not clamped: -10 of 100 gives -0.1.
        assertEquals(-0.1f, fraction[0], 0.0001f);
    }

    @Test
    public void smartProgressBarAndWaveViewDrawOnABitmap() throws Exception {
        // Nothing is asserted here; the test passes if no style and no wave throws while drawing
        // on a real bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        for (int style = 0; style < 3; style++) {
            SmartProgressBar bar = new SmartProgressBar(app, null);
            // Draws each of the styles 0, 1 and 2 in turn.
            setField(bar, "styleType", style);
            bar.setMaxProgress(100);
            bar.setCurrentProgress(40);
            size(bar, 200, 200);
            bar.draw(canvas);
        }
        java.lang.reflect.Constructor<?> waveConstructor = Class.forName("com.belvilix.easynet.view.battery.WaveView")
                .getDeclaredConstructor(Context.class, AttributeSet.class);
        // Built by reflection with setAccessible, so the view can be created from this package
        // even when the class or its constructor is not public.
        waveConstructor.setAccessible(true);
        View wave = (View) waveConstructor.newInstance(app, null);
        size(wave, 200, 32);
        wave.draw(canvas);
    }

    @Test
    public void curveChartTotalsTheDaysAndScalesToTheLargest() {
        CurveChartView chart = new CurveChartView(app, null);
        chart.setData(Arrays.asList(1024L, 3072L, 2048L));
        // A null list is ignored and the data set above stays.
        chart.setData(null);   // keeps the data above
        size(chart, 700, 300);

        RecordingCanvas canvas = new RecordingCanvas();
        chart.onDraw(canvas);

        // 1024 + 3072 + 2048 = 6144, put into the total_consumption string. The largest day, 3072,
        // is expected as a label too.
        String total = app.getString(R.string.total_consumption, FileSizeUtils.formatFileSize(app, 6144L));
        // The message is the list of drawn texts, so a failure shows what was actually drawn.
        assertTrue(canvas.texts.toString(), canvas.texts.contains(total));
        assertTrue(canvas.texts.toString(), canvas.texts.contains(FileSizeUtils.formatFileSize(app, 3072L)));
    }

    private static void setField(Object target, String name, Object value) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            // Turns a missing or inaccessible field into a test failure.
            throw new AssertionError(e);
        }
    }
}
