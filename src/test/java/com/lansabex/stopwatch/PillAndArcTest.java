package com.lansabex.stopwatch;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What PillDrawable and DelayStartArcView draw, as the pages use them. */
@RunWith(RobolectricTestRunner.class)
public class PillAndArcTest {

    /** Writes down each shape drawn, with its paint's colour and where the clip stood. */
    static class Recorder extends Canvas {
        final List<String> calls = new ArrayList<>();
        RectF clip;

        /** The colour, with the alpha that setAlpha gave after it. */
        static String colour(Paint p) {
            return Integer.toHexString(p.getColor()) + " a" + p.getAlpha();
        }

        @Override public boolean clipRect(RectF r) { clip = new RectF(r); return true; }
        @Override public void restore() { clip = null; }
        @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
            calls.add("round " + r.toShortString() + " r" + rx + " " + (p.getStyle() == Paint.Style.FILL
                    ? colour(p) + " fill" : Integer.toHexString(p.getColor()) + " stroke") + (clip == null ? "" : " clip " + clip.toShortString()));
        }
        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
            calls.add("line " + x0 + "," + y0 + " " + x1 + "," + y1 + " " + Integer.toHexString(p.getColor()));
        }
        @Override public void drawArc(RectF r, float start, float sweep, boolean center, Paint p) {
            calls.add("arc " + r.toShortString() + " " + start + " " + sweep + " " + colour(p) + " w" + p.getStrokeWidth());
        }
    }

    @Test
    public void pillFillsUpperHalfWithFirstColourAndLowerHalfWithSecond() {
        // The lap button's background: no midline, no bottom line.
        View button = new View(RuntimeEnvironment.getApplication());
        button.setBackground(new PillDrawable(Color.RED, Color.BLUE, false, false));
        button.layout(0, 0, 200, 100);
        Recorder c = new Recorder();
        button.draw(c);
        // Inset 3.5 and radius 18 for 200 x 100.
        assertEquals(List.of(
                "round [3.5,3.5][196.5,96.5] r18.0 ffff0000 a255 fill",
                "round [3.5,3.5][196.5,96.5] r18.0 ff0000ff a255 fill clip [3.5,50.0][196.5,96.5]",
                "round [3.5,3.5][196.5,96.5] r18.0 1cffffff stroke"), c.calls);

        // The default pill with half alpha: fills and lines take the alpha, the lines sit on the
        // middle and one radius in from the ends at the bottom.
        PillDrawable pill = new PillDrawable();
        pill.setBounds(0, 0, 200, 100);
        pill.setAlpha(128);
        c = new Recorder();
        pill.draw(c);
        assertEquals(5, c.calls.size());
        assertTrue(c.calls.get(0).endsWith(" a128 fill"));
        assertTrue(c.calls.get(1).endsWith(" a128 fill clip [3.5,50.0][196.5,96.5]"));
        assertEquals("line 3.5,50.0 196.5,50.0 5a000000", c.calls.get(2));
        assertEquals("line 21.5,93.98 178.5,93.98 41000000", c.calls.get(4));

        // Nothing is drawn without a size.
        pill.setBounds(0, 0, 0, 100);
        c = new Recorder();
        pill.draw(c);
        assertTrue(c.calls.isEmpty());
    }

    @Test
    public void delayArcIsASquareWithASixtyDegreeArcTurningOncePerSecond() {
        StopwatchUtils.isModernTheme = true;
        DelayStartArcView arc = new DelayStartArcView(RuntimeEnvironment.getApplication(), null);
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // Square, no wider than the screen nor taller than the view.
        arc.measure(View.MeasureSpec.makeMeasureSpec(screen + 400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen + 200, View.MeasureSpec.EXACTLY));
        assertEquals(screen, arc.getMeasuredWidth());
        assertEquals(screen, arc.getMeasuredHeight());

        arc.layout(0, 0, 260, 260);
        arc.color = Color.GREEN;
        arc.remainingMillis = 1250; // a quarter turn past a whole second
        Recorder c = new Recorder();
        arc.draw(c);
        // Radius 130: the modern ring spans radius / 2.6 each side, stroke radius / 13.
        assertEquals(List.of("arc [80.0,80.0][180.0,180.0] -180.0 -60.0 ff00ff00 a255 w10.0"), c.calls);

        // Other themes: a smaller ring, the colour darkened by a fifth at alpha 215.
        StopwatchUtils.isModernTheme = false;
        arc.layout(0, 0, 310, 310);
        arc.remainingMillis = 0;
        c = new Recorder();
        arc.draw(c);
        int dim = ColorUtils.blendARGB(Color.GREEN, Color.BLACK, 0.2f);
        assertEquals(List.of("arc [105.0,105.0][205.0,205.0] -90.0 -60.0 " + Integer.toHexString(dim) + " a215 w8.244681"), c.calls);
    }
}
