/*
 * Draws a short arc that circles once per second to mark a delay-start countdown. initLayout
 * derives the center, radius, stroke width and the arc's square bounds from the current size, and
 * onSizeChanged runs it again. onMeasure forces a square that is no larger than the screen width
 * or the given height. onDraw turns remainingMillis into an angle and picks the paint from the
 * theme flag and color.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.graphics.ColorUtils;

public class DelayStartArcView extends View {
    public RectF bounds = new RectF();
    public float sweepAngle = 360;
    public float startAngle = 0;
    public long remainingMillis;
    public float angle;
    public int centerX;
    public int centerY;
    public int radius;
    public float totalMillis;
    public int dimAlpha = 50;
    public Paint paint;

    public int alpha = 255;
    public int color = StopwatchUtils.colorPrimary;
    public boolean started = false;
    public int lastColor;
    public float dimFactor;


    public DelayStartArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Runs from the constructor, before the view has a size, and again on every size change. The
     * radius is the smaller half-dimension: a 400x300 view gives a radius of 150, a stroke of
     * about 11.5 on the modern theme (about 8 otherwise), and a bounds half-width of about 57.7
     * (48.4 otherwise).
     */
    public final void initLayout() {
        // Resetting this to zero makes the next classic-theme draw rebuild the paint color,
        // because initLayout creates a fresh Paint.
        dimFactor = 0.0f;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        radius = 1;
        if (centerX > centerY) {
            radius = centerY;
        } else {
            radius = centerX;
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeCap(Paint.Cap.ROUND);
        float strokeWidth = (float) radius / 18.8f;

        if (StopwatchUtils.isModernTheme) {
            strokeWidth = (float) radius / 13f;
        }

        paint.setStrokeWidth(strokeWidth);
        float div = 2.6f;

        if (!StopwatchUtils.isModernTheme) {
            div = 3.1f;
        }
        float hw = radius / div;

        bounds.set(centerX - hw, centerY - hw, centerX + hw, centerY + hw);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!StopwatchUtils.isModernTheme) {
            // The dimmed color is computed only on the first draw after initLayout or after color
            // changes; lastColor records which color the paint already holds.
            if (dimFactor != 0.2f || color != lastColor) {
                dimFactor = 0.2f;
                // Blends 20 percent toward opaque black to darken the arc on the classic theme.
                int dimmedColor = ColorUtils.blendARGB(color, 0xFF000000, dimFactor);
                paint.setColor(dimmedColor);
                paint.setAlpha(215);
                paint.setStrokeCap(Paint.Cap.SQUARE);
                lastColor = color;
            }
        } else {
            paint.setAlpha(255);
            paint.setColor(color);
        }
        // Gives one full turn per second of remaining time. For example, 2250 ms yields 2.25 * 360
        // = 810, and 810 % 360 = 90.
        angle = (remainingMillis / 1000f * 360) % 360;
        sweepAngle = 60;
        // Starts at the top (-90) less the angle and sweeps 60 degrees counterclockwise; as
        // remainingMillis falls, the start angle rises, so the arc moves clockwise.
        canvas.drawArc(bounds, -90 - angle, -sweepAngle, false, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For a 1080x700 spec on a 1080-pixel-wide screen, the size becomes 700, so the view is
        // 700x700.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        int size = Math.min(width, dm.widthPixels); // Сторона квадрата равная ширине экрана
        size = Math.min(size, height); // Или высоте View, если она меньше ширине экрана

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        );
    }
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        initLayout();
    }

}
