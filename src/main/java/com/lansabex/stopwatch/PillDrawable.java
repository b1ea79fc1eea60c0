/*
 * Draws a rounded pill inset slightly from its bounds. It fills the whole pill with
 * getBottomColor, then fills it again with getTopColor clipped to its lower half, and adds an
 * optional dark midline, a faint white outline and an optional dark line near the bottom edge.
 * Colors come from the constructor, or, when left null, from fixed dark shades chosen at each draw
 * by StopwatchUtils.chooseTextColors on colorBackground. setAlpha stores one alpha that the fills
 * use directly and the strokes scale through scaleAlpha.
 */
package com.lansabex.stopwatch;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class PillDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Integer bottomColor;
    public final Integer topColor;
    public final boolean showBottomLine;
    public final boolean showMidline;
    public final RectF pillRect = new RectF();
    public final RectF topHalfRect = new RectF();
    /**
     * Kept in 0 to 255 by setAlpha; 255 draws every layer at its own full strength.
     */
    public int alpha = 255;

    public PillDrawable() {
        this.bottomColor = null;
        this.topColor = null;
        this.showBottomLine = true;
        this.showMidline = true;
    }

    public PillDrawable(boolean showBottomLine) {
        this.bottomColor = null;
        this.topColor = null;
        this.showBottomLine = showBottomLine;
        this.showMidline = true;
    }

    public PillDrawable(int bottomColor, int topColor, boolean showBottomLine) {
        this(bottomColor, topColor, showBottomLine, true);
    }

    public PillDrawable(int bottomColor, int topColor, boolean showBottomLine, boolean showMidline) {
        this.bottomColor = bottomColor;
        this.topColor = topColor;
        this.showBottomLine = showBottomLine;
        this.showMidline = showMidline;
    }

    /**
     * Clamps alpha to 0 to 255 and puts it in the top byte, keeping the RGB bits;
     * withAlpha(0xFF000000, 180) gives 0xB4000000.
     */
    public static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * A null topColor means no color was given, and the shade then follows the current background
     * on each draw.
     */
    public final int getTopColor() {
        if (topColor != null) {
            return topColor;
        }
        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            return 0xFF101113;
        }
        return 0xFF151618;
    }

    public final int getBottomColor() {
        if (bottomColor != null) {
            return bottomColor;
        }
        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            return 0xFF171819;
        }
        return 0xFF1C1D1F;
    }

    /**
     * Scales a stroke's own alpha by the drawable alpha; with alpha 128, a base of 180 becomes
     * round(180 * 128 / 255), which is 90.
     */
    public final int scaleAlpha(int baseAlpha) {
        return Math.round(baseAlpha * (alpha / 255f));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty or inverted bounds draw nothing.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }

        float width = bounds.width();
        float height = bounds.height();
        // Both values scale with the shorter side but have floors; for 200 x 60 bounds the inset
        // is 2.1 and the radius is 10.8, while very small bounds still get a 1 px inset and an 8
        // px radius.
        float inset = Math.max(1f, Math.min(width, height) * 0.035f);
        float radius = Math.max(8f, Math.min(width, height) * 0.18f);

        pillRect.set(
                bounds.left + inset,
                bounds.top + inset,
                bounds.right - inset,
                bounds.bottom - inset
        );
        // Spans from the pill's vertical center to its bottom, so the second fill covers only the
        // lower half and keeps the rounded bottom corners.
        topHalfRect.set(
                pillRect.left,
                pillRect.centerY(),
                pillRect.right,
                pillRect.bottom
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getBottomColor());
        paint.setAlpha(alpha);
        canvas.drawRoundRect(pillRect, radius, radius, paint);

        // save and restore limit the clip to the second fill, so the strokes drawn afterwards
        // reach the whole pill.
        canvas.save();
        canvas.clipRect(topHalfRect);
        paint.setColor(getTopColor());
        paint.setAlpha(alpha);
        canvas.drawRoundRect(pillRect, radius, radius, paint);
        canvas.restore();

        if (showMidline) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, height * 0.025f));
            paint.setColor(withAlpha(0xFF000000, scaleAlpha(180)));
            canvas.drawLine(
                    pillRect.left,
                    pillRect.centerY(),
                    pillRect.right,
                    pillRect.centerY(),
                    paint
            );
        }

        // The outline is a stroke with or without the midline, which is where the style was set.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, height * 0.012f));
        paint.setColor(withAlpha(0xFFFFFFFF, scaleAlpha(28)));
        canvas.drawRoundRect(pillRect, radius, radius, paint);

        if (showBottomLine) {
            paint.setStrokeWidth(Math.max(1f, height * 0.035f));
            paint.setColor(withAlpha(0xFF000000, scaleAlpha(130)));

            // Raised by most of the stroke width so the thick line sits inside the pill's bottom
            // edge, and shortened by the radius at each end so it stays clear of the curved
            // corners.
            float y = pillRect.bottom - paint.getStrokeWidth() * 0.72f;

            float startX = pillRect.left + radius;
            float endX = pillRect.right - radius;

            canvas.drawLine(startX, y, endX, y, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Partial alpha and translucent stroke colors mean the result can never be treated as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
