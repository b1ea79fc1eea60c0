/*
 * Draws a circular timer control: a faint ring, a filled disc with a play, pause or ringing icon,
 * and a progress arc that starts at the top. setProgress stores the color, running state and arc
 * angle. setRinging starts or stops a 450 ms blink of the disc through the main-thread handler,
 * and setUseWhiteParts picks light or dark translucent idle parts. onSizeChanged must run before
 * onDraw, because it builds the paints and geometry that onDraw uses.
 */
package com.lansabex.stopwatch.timer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;

import androidx.core.content.res.ResourcesCompat;

public class HSTimerWidget extends View {
    /**
     * Set in setupPaints from the view size; radius is half the smaller side.
     */
    public int centerX, centerY, radius;
    public float sweepAngle, fillRadius;
    public Paint fillPaint, strokePaint, arcPaint;
    public final RectF arcBounds = new RectF();

    /**
     * idleColor is a translucent white or black with alpha 0x20, chosen by useWhiteParts.
     */
    public int activeColor, idleColor = 0x20ffffff;
    /**
     * running comes from setProgress and ringing from setRinging; blinkOn is the current blink
     * phase.
     */
    public boolean running, ringing, blinkOn;
    public boolean useWhiteParts;
    public final Handler handler = new Handler(Looper.getMainLooper());

    // toggles the fill while ringing so the circle blinks
    public final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reposts only while ringing and not running, so it ends on its own when
            // either changes.
            if (ringing && !running) {
                blinkOn = !blinkOn;
                invalidate();
                handler.postDelayed(this, 450);
            }
        }
    };

    public HSTimerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dark app backgrounds get white idle parts, light ones black.
        useWhiteParts = isDarkColor(StopwatchUtils.colorBackground);
    }

    public void drawIcon(Canvas canvas) {
        int dx = 0;
        Drawable icon = null;

        if (running) {
            fillPaint.setColor(activeColor);

            // Play and pause icons shift right by radius/40, 5 px for radius 200; the ringing icon
            // is not shifted.
            dx = radius / 40;
            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.pause_icon_widget, null);
            if (icon != null) {
                // The tint contrasts with the fill: white on colors isNotVeryLight accepts, black
                // otherwise.
                if (StopwatchUtils.isNotVeryLight(activeColor)) {
                    icon.setTint(Color.WHITE);
                } else {
                    icon.setTint(Color.BLACK);
                }
            }
        } else if (ringing) {
            fillPaint.setColor(blinkOn ? activeColor : idleColor);

            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_notifications_active_24, null);
            if (icon != null) {
                if (StopwatchUtils.isNotVeryLight(activeColor)) {
                    icon.setTint(Color.WHITE);
                } else {
                    icon.setTint(Color.BLACK);
                }
            }
        } else {
            fillPaint.setColor(idleColor);

            dx = radius / 40;
            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.play_icon_widget, null);
            if (icon != null) {
                icon.setAlpha(128);
            }
        }

        canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);

        // For radius 200, hw = hh = 50, sw = 2 and sh = 3 in integer division, so the icon box is
        // 104 wide and 106 tall.
        int hw = radius / 4;
        int hh = radius / 4;

        int sw = radius / 100;
        int sh = radius / 60;

        if (icon != null) {
            icon.setBounds(
                    centerX + dx - hw - sw,
                    centerY - hh - sh,
                    centerX + dx + hw + sw,
                    centerY + hh + sh);

            icon.draw(canvas);
        }
    }

    public final void setupPaints() {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        radius = 0;
        // A 400 x 300 view gives a center of (200, 150) and a radius of 150.
        radius = Math.min(centerX, centerY);

        idleColor = (useWhiteParts ? 0x20ffffff : 0x20000000) ;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(running ? activeColor : idleColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // Radius 150 gives a stroke 18.75 px wide; the arc below uses the same width.
        strokePaint.setStrokeWidth(radius / 8f);
        strokePaint.setColor(idleColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(radius / 8f);
        // The arc box uses the same radius/1.15 as the ring drawn in onDraw, so the arc lies over
        // the ring; radius 150 gives about 130.4.
        final float shift = radius / 1.15f;
        arcBounds.set(centerX - shift, centerY - shift, centerX + shift, centerY + shift);

        // Radius 150 gives a disc of 93.75, well inside the ring.
        fillRadius = radius / 1.6f;
    }

    public void setProgress(long overTime, long base, boolean running, boolean ringing, int primaryColor) {
        activeColor = primaryColor;
        this.running = running;

        // The ringing argument only affects the angle here; the stored ringing flag changes only
        // through setRinging.
        if (running || ringing) {
            if (overTime < 0) {
                sweepAngle = 0;
            } else {
                // overTime 15000 with base 60000 gives a 90 degree sweep.
                sweepAngle = (overTime * 360f) / base;
            }
        } else {
            sweepAngle = 0;
        }
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the pending blink stops the handler from posting into a detached view.
        handler.removeCallbacks(blinkRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        arcPaint.setColor(activeColor);

        // Drawn in order: ring, then disc and icon, then the arc on top.
        canvas.drawCircle(centerX, centerY, radius / 1.15f, strokePaint);
        drawIcon(canvas);
        // -90 starts the arc at twelve o'clock, and positive sweeps go clockwise.
        canvas.drawArc(arcBounds, -90, sweepAngle, false, arcPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        setupPaints();
        // Reapplies the current idle color to the stroke paint, and to the fill when not running.
        setUseWhiteParts(useWhiteParts);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setRinging(boolean isRinging) {
        // A repeated call with the same value returns early, so the blink loop is not restarted.
        if (ringing == isRinging) return;

        ringing = isRinging;
        if (isRinging && !running) {
            blinkOn = true;
            // Removing any pending post first keeps only one blink loop queued.
            handler.removeCallbacks(blinkRunnable);
            handler.post(blinkRunnable);
        } else {
            handler.removeCallbacks(blinkRunnable);
            blinkOn = false;
        }

        invalidate();
    }

    public void setUseWhiteParts(boolean useWhiteParts) {
        this.useWhiteParts = useWhiteParts;
        idleColor = useWhiteParts ? 0x20ffffff : 0x20000000;

        if (strokePaint != null) strokePaint.setColor(idleColor);
        // While running, the fill keeps the active color.
        if (!running && fillPaint != null)
            fillPaint.setColor(idleColor);
        invalidate();
    }

    // true when the perceived brightness of the color is below 192
    public static boolean isDarkColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Pure yellow (255, 255, 0) gives (76245 + 149685) / 1000 = 225, so it is not dark.
        int brightness = (red * 299 + green * 587 + blue * 114) / 1000;
        return brightness < 192;
    }
}
