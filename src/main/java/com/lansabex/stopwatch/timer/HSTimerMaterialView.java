/*
 * Draws a round timer dial in one of two styles chosen by StopwatchUtils.isModernTheme: a modern
 * face made of paths, paints and gradients, or a retro face made of drawable resources.
 * initLayout, run from onSizeChanged, computes all geometry and paints for the current size, and
 * onDraw then paints the layers in a fixed order on every frame, reading shared static timer state
 * from TimerFragment. Hand angles come from elapsedMillis: onDraw clears the per-frame cache
 * flags, then ensureSecondAngle and updateMinuteAngle compute each angle at most once per frame,
 * and the second hand can tick with a short overshoot animation. setProgress supplies the accent
 * colour, finished flag and arc sweep, while setLocked and the dragging flags decide which
 * interactive controls appear.
 */
package com.lansabex.stopwatch.timer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;

class HSTimerMaterialView extends View {

    /* 12 * 5 == 60 */
    private static final int GRADIENT_STEPS = 12;
    /**
     * Used as both the loop bound and the divisor for the minor ticks, so each minute is 1/60 of a
     * turn.
     */
    private static final double MINUTES_IN_A_CIRCLE = 60.0;
    /**
     * Holds 2π, a full turn in radians, which turns a fraction of the dial into a trigonometric
     * angle.
     */
    private static final double DEGREES_IN_A_CIRCLE = 2.0 * Math.PI;
    /**
     * The regular dial labels use this face, and the loop-counter label in the 6 o'clock slot uses
     * the bold variant below.
     */
    public static final Typeface thinTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    public static final Typeface thinBoldTypeface = Typeface.create("sans-serif-thin", Typeface.BOLD);
    /**
     * These three tick paths are rebuilt by the build methods whenever initLayout runs, and onDraw
     * draws them only in the modern theme.
     */
    public Path minorTicksPath = new Path();
    public Path innerTicksPath = new Path();
    public Path majorTicksPath = new Path();
    /**
     * Drives the ticking second hand; any running instance is cancelled before a new one is
     * created or sweep mode takes over.
     */
    public ValueAnimator angleAnimator;
    /**
     * Square centred on the dial that holds every progress arc; its radius depends on the theme.
     */
    public RectF progressBounds = new RectF();
    /**
     * Shaders for the centre disc: drawCenterCircle picks runningGradient while the timer runs and
     * idleGradient otherwise.
     */
    public LinearGradient runningGradient;
    public LinearGradient idleGradient;
    /**
     * Radius of the centre disc drawn by drawCenterCircle, radius / 3.6.
     */
    public float faceRadius;
    public Paint numberPaint;
    public Drawable secondHandDrawable;

    /**
     * The hand paths are built once per size in initLayout, pointing straight up from the centre,
     * and are rotated on the canvas at draw time.
     */
    public Path secondHandPath;
    public Path pointerPath;
    public Path tailPath;
    public Path hourHandPath;

    public Drawable faceDrawable;
    public Drawable timerAreaDrawable;
    public Drawable shinyLayerDrawable;
    public Drawable pauseButtonDrawable;
    public Drawable startButtonDrawable;
    public Drawable editButtonDrawable;
    public Drawable startBaseDrawable;
    public ShapeDrawable centerShapeDrawable;
    public Drawable startShineDrawable;
    public Drawable resetButtonDrawable;
    public Drawable startShineOverlayDrawable;

    public Drawable minuteHandDrawable;

    /**
     * Both angles are in degrees, clockwise from 12 o'clock, because they are passed directly to
     * Canvas.rotate.
     */
    public double secondAngle;
    public double minuteAngle;

    /**
     * Set by drawNumbers on each call from the canvas size, not by initLayout.
     */
    public double numberRadius;

    public int shadowRadius;
    public int minorTickLength;
    public int majorTickLength;

    /**
     * Set by initLayout; radius is half the smaller side, and a radius of 0 tells onDraw that
     * layout has not happened yet.
     */
    public int centerX;
    public int centerY;
    public int radius;

    /**
     * Progress arc length in degrees, measured clockwise from 12 o'clock; written only by
     * setProgress.
     */
    public float sweepAngle;

    /**
     * While either flag is set, the modern progress arc, the +1/+15 buttons and the blanked 3 and
     * 9 labels give way to drag feedback.
     */
    public boolean isDraggingMinute;
    public boolean isDraggingSecond;

    /**
     * Accent colour last applied as a colour filter to the retro drawables; onDraw re-filters only
     * when the accent differs from it.
     */
    public int lastColorFilter;
    public boolean isLocked;
    public boolean isDisabled;
    public boolean isFinished;

    public int accentColor;

    /**
     * Radius where the minor ticks start, set in initLayout before buildMinorTicks reads it.
     */
    public double minorTickRadius;
    public Paint minorTickPaint;

    /**
     * Radius where the inner ticks start, set in initLayout before buildInnerTicks reads it.
     */
    public int tickRadius;
    public Paint innerTickPaint;
    public Paint majorTickPaint;
    public int innerTickLength;

    public Paint textPaint;
    public Paint progressArcPaint;

    public Paint secondBallPaint;
    public Paint secondHandPaint;
    public Paint secondHandCapPaint;

    public Paint bezelPaint;
    public Paint hubRingPaint;
    public Paint faceGradientPaint;
    public Paint pointerPaint;
    public Paint minuteHandPaint;
    public Paint hourHandPaint;
    public Paint shadowPaint;
    public Paint rimPaint;
    public Paint centerPaint;

    public Rect textBounds = new Rect();
    /**
     * Button and hand-ball centres are written during onDraw in view pixels, so they hold the
     * positions from the last drawn frame.
     */
    public int leftButtonX;
    public int rightButtonX;
    public int minuteHandX;
    public int minuteHandY;
    public int secondHandX;
    public int secondHandY;
    /**
     * Single time source for both hand angles; a full minute-hand turn takes 3,600,000 ms.
     */
    public long elapsedMillis;
    /**
     * Negative one means no second has been seen yet, so the first tick jumps straight to its
     * angle without animating.
     */
    public int lastSecond = -1;
    /**
     * Per-frame caches cleared at the start of onDraw, so each angle is computed at most once per
     * frame even though several draw helpers ask for it.
     */
    public boolean isMinuteAngleCached;
    public boolean isAngleCached;

    /**
     * Bounds of the pointer path, taken before its rotation and used to centre it on the dial
     * axis.
     */
    public RectF pointerBounds;
    public RectF buttonBounds;
    /**
     * Retro only: controls whether the reset, edit and shine overlay drawables are painted.
     */
    public boolean buttonsVisible;
    public int[] tickColors;

    public HSTimerMaterialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One slot per minute on the dial.
        tickColors = new int[GRADIENT_STEPS * 5]; // 60 minutes in an hour
        buttonBounds = new RectF();
        buttonsVisible = true;
        // Sentinel that forces the first retro frame to apply the accent colour filters.
        lastColorFilter = Integer.MIN_VALUE;

    }

    /**
     * Must run after initLayout, which creates centerPaint and both gradients.
     */
    public void drawCenterCircle(Canvas canvas) {
        // runningGradient starts with translucent black at the top and idleGradient ends with it
        // at the bottom, so the disc's shading flips between the two states.
        if (TimerFragment.timerState == TimerState.RUNNING) {
            this.centerPaint.setShader(this.runningGradient);
        } else {
            this.centerPaint.setShader(this.idleGradient);
        }

        canvas.drawCircle(centerX, centerY, faceRadius, centerPaint);
    }

    /**
     * Builds twelve short ticks on a circle of radius / 2.5, each pointing inward by radius / 30,
     * with the length computed here rather than taken from majorTickLength.
     */
    public void buildMajorTicks() {
        majorTicksPath.reset();

        for (int i = 1; i <= 12; i++) {
            final int length = radius / 30;
            final float rTick = radius / 2.5f;
            // Converts hour slot i into a standard math angle, where 0 points right and angles run
            // counter-clockwise. For i = 3 this gives π/2 − π/2 = 0, the 3 o'clock position, and
            // for i = 12 it gives −3π/2, straight up. The y term is subtracted because screen y
            // grows downward.
            double angle = (Math.PI / 2) - (i / 12.0 * DEGREES_IN_A_CIRCLE);
            majorTicksPath.moveTo(
                    (float) (centerX + Math.cos(angle) * rTick),
                    (float) (centerY - Math.sin(angle) * rTick)
            );
            majorTicksPath.lineTo(
                    (float) (centerX + Math.cos(angle) * (rTick - length)),
                    (float) (centerY - Math.sin(angle) * (rTick - length))
            );
        }
    }

    /**
     * Uses the same twelve angles as the major ticks but starts them at tickRadius with length
     * innerTickLength, so both fields must be set first.
     */
    public void buildInnerTicks() {
        innerTicksPath.reset();

        for (int i = 1; i <= 12; i++) {
            final int length = innerTickLength;
            double angle = (Math.PI / 2) - (i / 12.0 * DEGREES_IN_A_CIRCLE);
            innerTicksPath.moveTo(
                    (float) (centerX + Math.cos(angle) * tickRadius),
                    (float) (centerY - Math.sin(angle) * tickRadius)
            );
            innerTicksPath.lineTo(
                    (float) (centerX + Math.cos(angle) * (tickRadius - length)),
                    (float) (centerY - Math.sin(angle) * (tickRadius - length))
            );
        }
    }

    /**
     * Rotates the upright hourHandPath segment by minuteAngle about the centre. save and restore
     * keep the rotation from affecting later drawing.
     */
    public void drawHourHand(Canvas canvas) {
        // Also fills secondAngle if needed, because the minute angle can depend on it while
        // dragging.
        updateMinuteAngle();
        canvas.save();
        canvas.rotate((float) minuteAngle, centerX, centerY);
        canvas.drawPath(hourHandPath, hourHandPaint);
        canvas.restore();
    }

    /**
     * Modern theme: rotates the canvas, then translates into the rotated frame, so the pointer
     * path, built at the origin, ends up centred on the dial axis radius / 1.7 above the hub and
     * orbits with the angle. Retro theme: the drawable's bounds already sit above the centre from
     * initLayout, so rotation alone is enough.
     */
    public void drawMinuteHand(Canvas canvas) {
        updateMinuteAngle();

        if (StopwatchUtils.isModernTheme) {
            canvas.save();
            canvas.rotate((float) minuteAngle, centerX, centerY);
            // Rotating before translating is what makes the translation follow the hand; in the
            // reverse order the pointer would spin around its own corner.
            canvas.translate(centerX - pointerBounds.width() / 2f, centerY - radius / 1.7f);
            canvas.drawPath(pointerPath, minuteHandPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate((float) minuteAngle, centerX, centerY); // Rotate canvas

            minuteHandDrawable.draw(canvas);

            canvas.restore();
        }
    }

    /**
     * Draws the twelve labels 5 to 60 on a circle of numberRadius minus innerTickLength. For a 600
     * px canvas with radius 300 and an offset of 300 / 26 = 11, numberRadius is 311 and the label
     * centres sit 281 px from the centre.
     */
    public void drawNumbers(Canvas canvas, int offset) {
        numberRadius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2.0f + offset;

        for (int n = 1; n <= 12; n++) {
            String text;
            boolean isCenter = false;

            // The 6 o'clock slot, normally "30", shows the loop count against its total when the
            // loop limit is valid, and it is drawn bolder and larger in the accent colour.
            if (n == 6 && TimerFragment.timerData != null) {
                if (StopwatchUtils.isLimitValid(TimerFragment.timerData.loopTotal)) {
                    // Paused counts as running here, so the loop text is formatted the same way
                    // while paused.
                    boolean isRunning = TimerFragment.timerState == TimerState.RUNNING ||
                            TimerFragment.timerState == TimerState.PAUSED;
                    text = StopwatchUtils.formatTimeWithTotal(
                            TimerFragment.timerData.loopCount,
                            TimerFragment.timerData.loopTotal,
                            isRunning);
                    isCenter = true;
                } else {
                    text = String.valueOf(n * 5);
                }
            } else {
                text = String.valueOf(n * 5);
            }

            if (isCenter) {
                numberPaint.setTypeface(thinBoldTypeface);
                numberPaint.setColor(accentColor);
                numberPaint.setTextSize(radius / 9f);
            } else {
                numberPaint.setTypeface(thinTypeface);
                numberPaint.setColor(StopwatchUtils.primaryTextColor);
                numberPaint.setTextSize(radius / 10f);
            }

            // Uses the same condition that makes onDraw paint the +1 and +15 buttons at the left
            // and right edges, so the 15 and 45 labels are blanked exactly when those buttons
            // would cover them.
            if (!isLocked && TimerFragment.timerState != TimerState.RUNNING && !isDisabled &&
                    !isDraggingSecond && !isDraggingMinute) {
                if (n == 3) text = "";
                if (n == 9) text = "";
            }

            // Measures the tight ink bounds so the label can be centred horizontally, with its
            // baseline lowered by half the text height.
            numberPaint.getTextBounds(text, 0, text.length(), textBounds);
            int textWidth = textBounds.width();
            int textHeight = textBounds.height();

            // Adjust angle for clockwise drawing
            double angle = (Math.PI / 2) - (n / 12.0 * 2.0 * Math.PI);
            // Uses the same angle convention as the tick builders; the int casts truncate the
            // offsets toward zero.
            int dx = (int) (Math.cos(angle) * (numberRadius - innerTickLength));
            int dy = (int) (-Math.sin(angle) * (numberRadius - innerTickLength)); // Flip Y for correct direction

            // Draw text
            canvas.drawText(text, centerX - textWidth / 2f + dx, centerY + textHeight / 2f + dy, numberPaint);
        }
    }

    /**
     * Modern only: draws the upright line segment that runs from radius / 2.5 to radius / 1.25
     * above the hub, rotated to secondAngle in the accent colour.
     */
    public void drawSecondHand(Canvas canvas) {
        ensureSecondAngle();

        canvas.save();
        canvas.rotate((float) secondAngle, centerX, centerY); // Rotate around center

        canvas.drawPath(secondHandPath, secondHandPaint); // Draw hand
        canvas.restore();
    }

    /**
     * Works like drawMinuteHand but uses secondAngle, drawing the pointer with the accent-coloured
     * pointerPaint in the modern theme and secondHandDrawable in the retro theme.
     */
    public void drawSecondHandDrawable(Canvas canvas) {
        ensureSecondAngle();

        if (StopwatchUtils.isModernTheme) {
            canvas.save();
            canvas.rotate((float) secondAngle, centerX, centerY);
            canvas.translate(centerX - pointerBounds.width() / 2f, centerY - radius / 1.7f);
            canvas.drawPath(pointerPath, pointerPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate((float) secondAngle, centerX, centerY); // Rotate canvas

            secondHandDrawable.draw(canvas);

            canvas.restore();
        }
    }

    /**
     * Builds the minor tick marks (smaller lines) on a clock-like UI.
     * <p>
     * - Draws lines at each minute, except multiples of 5 (which would be major ticks).
     * - Uses trigonometry to position ticks correctly.
     */
    public void buildMinorTicks() {
        // Reset the minor ticks path to ensure a fresh drawing state
        minorTicksPath.reset();
        // Of the 60 minute slots, the 12 multiples of 5 are skipped, leaving 48 ticks. Minute 1
        // sits 6° clockwise from 12 o'clock.
        final int length = minorTickLength; // Length of the minor tick mark

        // Loop through each minute (1 to 60) and draw minor ticks
        for (int i = 1; i <= MINUTES_IN_A_CIRCLE; i++) {
            // Skip multiples of 5 (they represent major ticks)
            if (i % 5 != 0) {
                // Convert the minute to an angle in radians
                double angle = (Math.PI / 2) - (i / MINUTES_IN_A_CIRCLE * DEGREES_IN_A_CIRCLE);

                // Start point of the tick (on the circle's boundary)
                minorTicksPath.moveTo(
                        (float) (centerX + Math.cos(angle) * minorTickRadius),
                        (float) (centerY - Math.sin(angle) * minorTickRadius)
                );

                // End point of the tick (inwards towards the center)
                minorTicksPath.lineTo(
                        (float) (centerX + Math.cos(angle) * (minorTickRadius - length)),
                        (float) (centerY - Math.sin(angle) * (minorTickRadius - length))
                );
            }
        }
    }

    /**
     * The minute hand turns elapsedMillis × 0.001 × 6 / 60 = 0.1° per second. For example, 900,000
     * ms (15 minutes) gives 90°, the 3 o'clock position.
     */
    public final void updateMinuteAngle() {
        // Called first because the drag adjustment below reads secondAngle, which has to be
        // current for this frame.
        ensureSecondAngle();

        if (isMinuteAngleCached) return;
        // Update minuteAngle based on elapsedMillis
        minuteAngle = ((elapsedMillis * 0.001 * 6D) / 60D) % 360D;

        // While the minute hand is dragged, a sixtieth of the second hand's angle is subtracted
        // from it.
        if (isDraggingMinute) {
            minuteAngle -= secondAngle / 60D; // smooth sync
        }

        // Caching the angle to avoid recalculating it too often.
        isMinuteAngleCached = true;
    }

    /**
     * Guards updateSecondAngle so that several helpers calling it within one frame trigger only
     * one tick check. The animator's update listener still writes secondAngle directly between
     * frames.
     */
    public final void ensureSecondAngle() {
        if (!isAngleCached) {
            updateSecondAngle();
            // Cache the second angle for the current frame.
            isAngleCached = true;
        }
    }

    /**
     * A zero size leaves every paint and path as it was and sets radius to 0, which makes onDraw
     * return early.
     */
    public final void initLayout() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            radius = 0;
            return;
        }

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // Ensure radius does not exceed half the smaller dimension
        radius = centerX > centerY ? centerY : centerX;

        // Precompute sizes to improve efficiency
        shadowRadius = radius / 6;
        minorTickLength = radius / 14;
        majorTickLength = radius / 12;
        innerTickLength = radius / 10;

        // The result picks between two colour schemes here and again further down for the major
        // ticks and bezel.
        boolean dark = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);

        // Integer.MIN_VALUE is 0x80000000 as ARGB, half-transparent black. endColor keeps the
        // background's RGB with zero alpha, so the gradient fades from a shadow to nothing.
        int startColor = Integer.MIN_VALUE;
        int endColor = Color.parseColor(String.format("#%08X", (0x00FFFFFF & StopwatchUtils.colorBackground)));

        int[] colors = {startColor, endColor};

        // The other scheme starts from 0x40000000, quarter-alpha black, and fades to the primary
        // text colour with zero alpha.
        if (!dark) {
            startColor = 0x40000000;
            endColor = Color.parseColor(String.format("#%08X", (0x00FFFFFF & (StopwatchUtils.primaryTextColor))));
            colors = new int[]{startColor, endColor};
        }

        // The start colour holds out to 75% of the gradient radius and is fully blended by 90%,
        // with CLAMP beyond. With radius 300 the gradient radius is 180, so the fade runs from 135
        // px to 162 px.
        float[] stops = new float[]{0.75f, 0.9f};

        float gradientCenterX = getWidth() / 2f;
        float gradientCenterY = getHeight() / 2f;

        RadialGradient gradient = new RadialGradient(
                gradientCenterX,
                gradientCenterY,
                radius * 0.60f,  // adjust for smoother/wider transition
                colors,
                stops,
                Shader.TileMode.CLAMP
        );

        this.faceGradientPaint = new Paint();
        this.faceGradientPaint.setDither(true);
        this.faceGradientPaint.setAntiAlias(true);
        this.faceGradientPaint.setShader(gradient);

        // Colour is set on every frame in onDraw from accentColor, so none is set here.
        pointerPaint = new Paint();
        pointerPaint.setStrokeWidth(radius / 60f);
        pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointerPaint.setAntiAlias(true);

        minuteHandPaint = new Paint();
        minuteHandPaint.setStrokeWidth(radius / 60f);
        minuteHandPaint.setColor(StopwatchUtils.primaryTextColor);
        minuteHandPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        minuteHandPaint.setAntiAlias(true);

        hourHandPaint = new Paint();
        hourHandPaint.setStyle(Paint.Style.STROKE);
        hourHandPaint.setColor(StopwatchUtils.primaryTextColor);
        hourHandPaint.setStrokeWidth(radius / 75f);
        hourHandPaint.setAntiAlias(true);
        hourHandPaint.setDither(true);

        // Configure second hand paint
        secondHandPaint = new Paint();
        secondHandPaint.setStyle(Paint.Style.STROKE);
        secondHandPaint.setStrokeWidth(radius / 75f);
        secondHandPaint.setAntiAlias(true);
        secondHandPaint.setDither(true);

        minorTickPaint = new Paint();
        minorTickPaint.setStyle(Paint.Style.STROKE);
        minorTickPaint.setColor(StopwatchUtils.primaryTextColor);
        // An alpha of 80 out of 255 keeps the minute ticks faint compared with the labels.
        minorTickPaint.setAlpha(80);
        minorTickPaint.setStrokeWidth(1);
        minorTickPaint.setAntiAlias(true);
        minorTickPaint.setDither(true);

        innerTickPaint = new Paint();
        innerTickPaint.setStyle(Paint.Style.STROKE);
        innerTickPaint.setColor(StopwatchUtils.primaryTextColor);
        innerTickPaint.setAlpha(100);
        innerTickPaint.setStrokeWidth(radius / 75f);
        innerTickPaint.setAntiAlias(true);
        innerTickPaint.setDither(true);

        majorTickPaint = new Paint();
        majorTickPaint.setStyle(Paint.Style.STROKE);

        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            majorTickPaint.setColor(StopwatchUtils.colorDark);
            majorTickPaint.setAlpha(200);
        } else {
            majorTickPaint.setColor(0x40000000);
        }

        majorTickPaint.setStrokeWidth(radius / 140f);
        majorTickPaint.setAntiAlias(true);
        majorTickPaint.setDither(true);

        // Configure text paint
        numberPaint = new Paint();
        numberPaint.setColor(StopwatchUtils.primaryTextColor);
        numberPaint.setAlpha(200);
        numberPaint.setAntiAlias(true);
        numberPaint.setDither(true);
        numberPaint.setTextSize(radius / 9f);

        numberPaint.setTypeface(thinTypeface);

        textPaint = new Paint();
        textPaint.setColor(StopwatchUtils.primaryTextColor);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(radius / 13f);

        // Configure shadow paint
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        // 0x33 << 24 is black at alpha 0x33, a light shadow. onDraw briefly changes this colour
        // and restores it afterwards.
        shadowPaint.setColor(0x33 << 24);
        shadowPaint.setAntiAlias(true);

        // Configure rim paint
        rimPaint = new Paint();
        rimPaint.setStyle(Paint.Style.FILL);
        rimPaint.setColor(StopwatchUtils.colorBackground);
        rimPaint.setAntiAlias(true);

        // Configure center paint
        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);
        centerPaint.setDither(true);

        // Configure hub ring paint
        hubRingPaint = new Paint();
        hubRingPaint.setStyle(Paint.Style.STROKE);
        hubRingPaint.setColor(0x33 << 24);
        hubRingPaint.setAntiAlias(true);
        hubRingPaint.setStrokeWidth(radius / 65f);
        hubRingPaint.setDither(true);

        // Configure bezel paint
        bezelPaint = new Paint();
        bezelPaint.setStyle(Paint.Style.STROKE);
        bezelPaint.setStrokeWidth(radius / 13f);

        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            // The bezel gradient runs vertically over the whole view height rather than only the
            // ring, so its shading is tied to the view's top and bottom.
            bezelPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    StopwatchUtils.colorTrack, StopwatchUtils.colorBackground, Shader.TileMode.CLAMP));
        } else {
            bezelPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    0x26000000, 0x0D000000, Shader.TileMode.CLAMP));
        }

        bezelPaint.setAntiAlias(true);
        bezelPaint.setDither(true);

        // Configure progress arc paint
        progressArcPaint = new Paint();
        progressArcPaint.setAntiAlias(true);
        progressArcPaint.setStyle(Paint.Style.STROKE);
        if (StopwatchUtils.isModernTheme) {
            progressArcPaint.setStrokeCap(Paint.Cap.ROUND);
        }



        // The progress stroke matches the bezel stroke width, radius / 13, and the modern arc's
        // radius equals the bezel circle's radius / 2.6, so the arc lies on top of the bezel.
        progressArcPaint.setStrokeWidth(radius / 13f);

        // Configure second ball paint (matches the progress color)
        secondBallPaint = new Paint();
        secondBallPaint.setStyle(Paint.Style.FILL);
        secondBallPaint.setStrokeWidth(radius / 15f);
        secondBallPaint.setAntiAlias(true);
        secondBallPaint.setDither(true);

        secondHandCapPaint = new Paint();
        secondHandCapPaint.setStyle(Paint.Style.FILL);
        secondHandCapPaint.setStrokeWidth(radius / 15f);
        secondHandCapPaint.setColor(StopwatchUtils.primaryTextColor);
        secondHandCapPaint.setAntiAlias(true);
        secondHandCapPaint.setDither(true);

        //Created once, in initLayout(), so no allocations per frame
        secondHandPath = new Path();
        // With radius 300 the segment runs from 240 px to 120 px above the centre; drawSecondHand
        // rotates it into place.
        secondHandPath.moveTo(centerX, centerY - radius / 1.25f);
        secondHandPath.lineTo(centerX, centerY - radius / 2.5f);

        hourHandPath = new Path();
        hourHandPath.moveTo(centerX, centerY - radius / 1.25f);
        hourHandPath.lineTo(centerX, centerY - radius / 2.5f);

        // Five corners of an arrow shape pointing right, measured from the origin. With radius 300
        // they are (30,0), (60,15), (30,30), (0,30) and back to (0,0). The path begins at (0,0)
        // without an explicit moveTo.
        Point p1 = new Point(radius / 10, 0);
        Point p2 = new Point(radius / 5, radius / 20);
        Point p3 = new Point(radius / 10, radius / 10);
        Point p4 = new Point(0, radius / 10);
        Point p5 = new Point(0, 0);

        pointerPath = new Path();
        pointerPath.setFillType(Path.FillType.EVEN_ODD);
        pointerPath.lineTo(p1.x, p1.y);
        pointerPath.lineTo(p2.x, p2.y);
        pointerPath.lineTo(p3.x, p3.y);
        pointerPath.lineTo(p4.x, p4.y);
        pointerPath.lineTo(p5.x, p5.y);
        pointerPath.close();

        Matrix matrix = new Matrix();
        pointerBounds = new RectF();
        // The bounds are taken before the rotation. With radius 300 they are 60 × 30 centred at
        // (30,15), and after rotating −90° about that centre the shape spans x 15 to 45, tip up at
        // y −15. Its centre stays at x 30, which is why width / 2 still centres it in the draw
        // helpers.
        pointerPath.computeBounds(pointerBounds, true);
        matrix.postRotate(-90f, pointerBounds.centerX(), pointerBounds.centerY());
        pointerPath.transform(matrix);

        tailPath = new Path();
        tailPath.moveTo(centerX, centerY - radius / 1.3f);
        tailPath.lineTo(centerX, centerY - radius / 1.5f);

        // With radius 300 this square has a half-size of about 244 px around the centre.
        final float handleRadius = radius / 1.23f;
        buttonBounds.set(
                centerX - handleRadius,
                centerY - handleRadius,
                centerX + handleRadius,
                centerY + handleRadius
        );

        // For a 600 px square, minorTickRadius is 300 − 66 = 234 and tickRadius is 300 − 62 = 238,
        // both just inside the rim.
        int outerTickInset = (int) (radius / 4.5f);
        minorTickRadius = Math.min(getWidth(), getHeight()) / 2f - outerTickInset;
        int inset = (int) (radius / 4.8f);
        tickRadius = Math.min(getWidth(), getHeight()) / 2 - inset;

        // These must run after the radii and lengths above are set, because the build methods read
        // those fields.
        buildMinorTicks();
        buildInnerTicks();
        buildMajorTicks();

        // Both gradients span the full view height, and Integer.MIN_VALUE supplies the
        // half-transparent black end.
        runningGradient = new LinearGradient(
                0, 0, 0, getHeight(),
                new int[]{Integer.MIN_VALUE, StopwatchUtils.colorBackground, StopwatchUtils.colorTrack},
                new float[]{0.0f, 0.5f, 1.0f},
                Shader.TileMode.CLAMP
        );

        idleGradient = new LinearGradient(
                0, 0, 0, getHeight(),
                new int[]{StopwatchUtils.colorTrack, StopwatchUtils.colorBackground, Integer.MIN_VALUE},
                new float[]{0.0f, 0.5f, 1.0f},
                Shader.TileMode.CLAMP
        );

        // With radius 300 the arc radius is about 115 px in the modern theme and about 97 px in
        // the retro theme.
        float arcRadius = StopwatchUtils.isModernTheme ? (radius / 2.6f) : (radius / 3.1f);
        progressBounds.set(
                centerX - arcRadius,
                centerY - arcRadius,
                centerX + arcRadius,
                centerY + arcRadius
        );

        this.faceRadius = radius / 3.6f; //Set center radius

        // The modern theme stops here, so the retro drawables are loaded only when the retro theme
        // is active when the size changes.
        if (StopwatchUtils.isModernTheme) return;

        // The drawables below are loaded fresh, so the next retro frame must apply the filters again.
        lastColorFilter = Integer.MIN_VALUE;


        // The face fills the full 2 × radius square around the centre.
        faceDrawable = getResources().getDrawable(R.drawable.stopwatch_base_large_retro);
        faceDrawable.setBounds(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
        );

        timerAreaDrawable = getResources().getDrawable(R.drawable.timer_area_large_retro);
        // Each centre drawable reuses myRadius as the half-size of a square centred on the dial.
        int myRadius = (int) (radius / 2.3f);
        timerAreaDrawable.setBounds(
                centerX - myRadius,
                centerY - myRadius,
                centerX + myRadius,
                centerY + myRadius
        );

        // Configure shinyLayer (size can be different from timerArea)
        shinyLayerDrawable = getResources().getDrawable(R.drawable.shiny_layer_large_retro);
        int shinyRadius = (int) (radius / 2.4f);
        shinyLayerDrawable.setBounds(
                centerX - shinyRadius,
                centerY - shinyRadius,
                centerX + shinyRadius,
                centerY + shinyRadius
        );

        startBaseDrawable = getResources().getDrawable(R.drawable.start_base_btn_large_retro);
        myRadius = (int) (radius / 3.25f);
        startBaseDrawable.setBounds(
                centerX - myRadius,
                centerY - myRadius,
                centerX + myRadius,
                centerY + myRadius
        );

        pauseButtonDrawable = getResources().getDrawable(R.drawable.pause_retro_btn);
        myRadius = (int) (radius / 4.25f);
        pauseButtonDrawable.setBounds(
                centerX - myRadius,
                centerY - myRadius,
                centerX + myRadius,
                centerY + myRadius
        );

        // mutate gives this drawable its own state, so the colour filter that onDraw applies does
        // not spread to other drawables loaded from the same resource.
        pauseButtonDrawable.mutate();

        startButtonDrawable = getResources().getDrawable(R.drawable.start_retro_btn);
        myRadius = (int) (radius / 4.25f);
        startButtonDrawable.setBounds(
                centerX - myRadius,
                centerY - myRadius,
                centerX + myRadius,
                centerY + myRadius
        );

        startButtonDrawable.mutate();

        myRadius = (int) (radius / 4.8f);
        centerShapeDrawable = new ShapeDrawable(new OvalShape());
        centerShapeDrawable.setBounds(
                centerX - myRadius,
                centerY - myRadius,
                centerX + myRadius,
                centerY + myRadius
        );

        startShineDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
        myRadius = (int) (radius / 4.25f);
        startShineDrawable.setBounds(
                centerX - myRadius,
                centerY - myRadius,
                centerX + myRadius,
                centerY + myRadius
        );

        // With radius 300 the retro second hand is 20 px wide and spans from 258 px above the
        // centre to 18 px below it, because a 138 px half-height is shifted up by 120 px so the
        // pivot sits near its lower end.
        int offsetY = (int) (radius * 0.4f);

        secondHandDrawable = getResources().getDrawable(R.drawable.hand_retro);
        secondHandDrawable.setBounds(
                centerX - (int) (radius / 30f),
                centerY - (int) (radius * 0.46f) - offsetY,
                centerX + (int) (radius / 30f),
                centerY + (int) (radius * 0.46f) - offsetY
        );

        secondHandDrawable.mutate();

        minuteHandDrawable = getResources().getDrawable(R.drawable.min_hand_large_retro);
        // With radius 300 the retro minute hand is 8 px wide and spans from 159 px above the
        // centre to 21 px below it.
        offsetY = (int) (radius * 0.23f);
        minuteHandDrawable.setBounds(
                centerX - (int) (radius / 65f),
                centerY - (int) (radius * 0.3f) - offsetY,
                centerX + (int) (radius / 65f),
                centerY + (int) (radius * 0.3f) - offsetY
        );

        resetButtonDrawable = getResources().getDrawable(R.drawable.reset_retro_btn);
        // With radius 300 the reset button is a 104 px square centred 196 px right of and 235 px
        // below the centre, and the edit button mirrors it to the left.
        final int buttonSize = (int) (radius / 5.75f);
        final int xOffset = (int) (radius * 0.655f);
        final int yOffset = (int) (radius * 0.785f);
        resetButtonDrawable.setBounds(
                centerX - buttonSize + xOffset,
                centerY - buttonSize + yOffset,
                centerX + buttonSize + xOffset,
                centerY + buttonSize + yOffset
        );

        resetButtonDrawable.mutate();

        editButtonDrawable = getResources().getDrawable(R.drawable.edit_reto_btn);
        editButtonDrawable.setBounds(
                centerX - buttonSize - xOffset,
                centerY - buttonSize + yOffset,
                centerX + buttonSize - xOffset,
                centerY + buttonSize + yOffset
        );

        // The shine overlay shares the reset button's bounds, so it sits on top of that button.
        startShineOverlayDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
        startShineOverlayDrawable.setBounds(
                centerX - buttonSize + xOffset,
                centerY - buttonSize + yOffset,
                centerX + buttonSize + xOffset,
                centerY + buttonSize + yOffset
        );
    }

    public float getRadius() {
        return radius;
    }

    // Stroke width of the progress ring; 0 until initLayout has built its paint.
    public float getRingThickness() {
        return progressArcPaint != null ? progressArcPaint.getStrokeWidth() : 0f;
    }

    /**
     * Locking also ends any drag in progress, because the drag controls are hidden while locked.
     */
    public void setLocked(boolean isLocked) {
        if (this.isLocked == isLocked) {
            return; // No change, skip invalidation
        }

        this.isLocked = isLocked;
        isDraggingSecond = false;
        isDraggingMinute = false;
        invalidate();
    }

    /**
     * Draws the clock UI, including ticks, progress arc, draggable controls, and dynamic visuals.
     * This method supports animated hands, limit-based loop rendering, and modern theme overlays.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Safety check: ensure essential drawing objects are initialized.
        if (radius <= 0 ||
                progressArcPaint == null ||
                secondHandPaint == null ||
                secondBallPaint == null ||
                pointerPaint == null) {
            return;
        }

        // Reset angle cache flags to ensure fresh calculation this frame
        isMinuteAngleCached = false;
        isAngleCached = false;

        // Apply dynamic accent color to relevant paints
        progressArcPaint.setColor(accentColor);
        secondHandPaint.setColor(accentColor);
        secondBallPaint.setColor(accentColor);
        pointerPaint.setColor(accentColor);

        // Every retro drawable used below exists only after initLayout ran in the retro theme, so
        // this block depends on the theme having been retro at the last size change.
        if (!StopwatchUtils.isModernTheme) {
            // Apply the color filter only if it has changed
            if (lastColorFilter != accentColor) {
                resetButtonDrawable.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                pauseButtonDrawable.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                startButtonDrawable.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                secondHandDrawable.setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);

                lastColorFilter = accentColor;
            }

            // The delayed-start disc follows the accent colour on every frame.
            centerShapeDrawable.getPaint().setColor(accentColor);
        }

        // Labels and the faint ticks are drawn first so the hands and face discs drawn later paint
        // over them.
        if (StopwatchUtils.isModernTheme) {
            // Draw tick numbers with a slight offset
            drawNumbers(canvas, radius / 26);

            // Draw minor and inner ticks
            canvas.drawPath(minorTicksPath, minorTickPaint);
            canvas.drawPath(innerTicksPath, innerTickPaint);
        }

        if (!StopwatchUtils.isModernTheme) {
            faceDrawable.draw(canvas);

            if (buttonsVisible) {
                resetButtonDrawable.draw(canvas);
                editButtonDrawable.draw(canvas);
                startShineOverlayDrawable.draw(canvas);
            }
        }

        // The hands are drawn before the face discs, so the later discs paint over their inner
        // portions.
        if (StopwatchUtils.isModernTheme) {
            // Draw animated hour and second hands
            drawHourHand(canvas);
            drawSecondHand(canvas);
        }

        // Draw minute and second hand based on theme
        drawMinuteHand(canvas);
        drawSecondHandDrawable(canvas);

        if (StopwatchUtils.isModernTheme) {
            // Draw modern-style layered visuals (center shading, bezel, hub, etc.)
            canvas.drawCircle(centerX, centerY, radius / 1.7f, faceGradientPaint);
            canvas.drawCircle(centerX, centerY, radius / 2.1f, rimPaint);
            canvas.drawCircle(centerX, centerY, radius / 3.5f, hubRingPaint);
            // The bezel is drawn at radius / 2.6, the same circle as the modern progress arc.
            canvas.drawCircle(centerX, centerY, radius / 2.6f, bezelPaint);

            // Draw major ticks over bezel
            canvas.drawPath(majorTicksPath, majorTickPaint);

            // Draw center indicator (start/stop button style)
            drawCenterCircle(canvas);

            // === Progress Arc ===
            // Only draw if interaction isn't overridden by dragging
            if (!isDisabled && !isDraggingMinute && !isDraggingSecond) {
                canvas.drawArc(progressBounds, -90, sweepAngle, false, progressArcPaint);
            }

            // === "+1" / "+15" Buttons ===
            // Only shown when unlocked, not running, not disabled and not dragging
            if (!isLocked && TimerFragment.timerState != TimerState.RUNNING && !isDisabled &&
                    !isDraggingMinute && !isDraggingSecond) {

                // --- LEFT CIRCLE: "+1" button on the left side ---
                leftButtonX = radius / 10;
                canvas.drawCircle(leftButtonX, centerY, radius / 10f, shadowPaint);        // Inner shading
                canvas.drawCircle(leftButtonX, centerY, radius / 12f, secondHandCapPaint); // Button body

                // Use white or black text depending on background brightness
                if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground))
                    textPaint.setColor(Color.BLACK);
                else
                    textPaint.setColor(Color.WHITE);

                // Draw "+1" text on left ball
                canvas.drawText("+1", radius / 20f, centerY + radius / 35f, textPaint);

                // --- RIGHT CIRCLE: "+15" button on the right side ---
                textPaint.setColor(StopwatchUtils.isNotVeryLight(accentColor) ? Color.WHITE : Color.BLACK);
                rightButtonX = getWidth() - radius / 10;
                canvas.drawCircle(rightButtonX, centerY, radius / 10f, shadowPaint);        // Inner shading
                canvas.drawCircle(rightButtonX, centerY, radius / 12f, secondBallPaint);    // Button body

                // Draw "+15" text on right ball
                canvas.drawText("+15", getWidth() - radius / 6f, centerY + radius / 35f, textPaint);
            }
        }

        // === Draggable Hands ===
        // Only draw interactive hand controls if not locked, not finished, and not disabled
        if (!isLocked && !isFinished && !isDisabled) {
            // Determine radius from center to second hand ball
            // Modern themes reduce it slightly compared to old style
            float handRadius = StopwatchUtils.isModernTheme ? radius / 2.6f : radius / 1.55f;

            // Compute X and Y coordinates based on the second angle (convert to radians)
            double x = handRadius * Math.cos((secondAngle - 90) * Math.PI / -180);
            double y = handRadius * -Math.sin((secondAngle - 90) * Math.PI / -180);

            // Draw second hand progress arc
            if (isDraggingSecond) {
                // Slight glow arc behind dragged second hand
                progressArcPaint.setColor(accentColor);
                // drawArc measures from 3 o'clock, so a hand at θ sits at θ − 90. Starting at θ −
                // 140 and sweeping 100° gives an arc centred on the hand.
                canvas.drawArc(progressBounds, (float) (secondAngle % 360) - 140f, 100f, false, progressArcPaint);
            }
            if (isDraggingMinute) {
                // Slight glow arc behind dragged minute hand
                progressArcPaint.setColor(StopwatchUtils.primaryTextColor);
                canvas.drawArc(progressBounds, (float) (minuteAngle % 360) - 140f, 100f, false, progressArcPaint);
                // The accent colour is put back because the retro progress arc later in this frame
                // uses the same paint.
                progressArcPaint.setColor(accentColor);
            }

            // Store screen position of second hand ball
            secondHandX = (int) (centerX + x);
            secondHandY = (int) (centerY + y);

            if (StopwatchUtils.isModernTheme) {
                // Draw soft shadow and control ball
                canvas.drawCircle(secondHandX, secondHandY, radius / 11f, shadowPaint);
                canvas.drawCircle(secondHandX, secondHandY, radius / 13f, secondBallPaint);
                canvas.drawCircle(secondHandX, secondHandY, radius / 19f, shadowPaint); // for 3D effect
            }

            // Determine radius for minute hand ball
            float minuteHandRadius = StopwatchUtils.isModernTheme ? radius / 1.55f : radius / 2.1f;

            // Compute minute hand position
            x = minuteHandRadius * Math.cos((minuteAngle - 90) * Math.PI / -180);
            y = minuteHandRadius * -Math.sin((minuteAngle - 90) * Math.PI / -180);

            // Store screen position of minute hand ball
            minuteHandX = (int) (centerX + x);
            minuteHandY = (int) (centerY + y);

            if (StopwatchUtils.isModernTheme) {
                // Draw minute hand ball with a shadow layer
                canvas.drawCircle(minuteHandX, minuteHandY, radius / 11f, shadowPaint);
                canvas.drawCircle(minuteHandX, minuteHandY, radius / 13f, secondHandCapPaint);

                // Add slight inner highlight or depth
                if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
                    // The highlight colour is only temporary; it is reset to the default shadow
                    // colour right after, because shadowPaint is shared by the other shadow
                    // circles.
                    shadowPaint.setColor(0x33 << 24);
                } else {
                    shadowPaint.setColor(0x33FFFFFF);
                }

                canvas.drawCircle(minuteHandX, minuteHandY, radius / 22f, shadowPaint);

                shadowPaint.setColor(0x33 << 24);
            }
        }

        // Retro layers are painted back to front: timer area, progress arc, shine, start base,
        // then the centre button.
        if (!StopwatchUtils.isModernTheme) {
            timerAreaDrawable.draw(canvas);

            // Only draw arc if not disabled
            if (!isDisabled) {
                canvas.drawArc(progressBounds, -90, sweepAngle, false, progressArcPaint);
            }

            shinyLayerDrawable.draw(canvas);
            startBaseDrawable.draw(canvas);

            // While the timer runs, only the pause button is drawn and the method returns early,
            // skipping the start button, delay disc and shine.
            if (TimerFragment.timerState == TimerState.RUNNING) {
                pauseButtonDrawable.draw(canvas);
                return;
            }

            startButtonDrawable.draw(canvas);


            // The accent disc marks a pending delayed start, except while paused.
            if (TimerFragment.delayStartState != DelayStartState.INACTIVE && TimerFragment.timerState != TimerState.PAUSED) {
                centerShapeDrawable.draw(canvas);
            }

            startShineDrawable.draw(canvas);
        }
    }


    /**
     * Always measures a square whose side is the smallest of the offered width, the screen width
     * and the offered height, whatever the spec modes are. Example: 1080 × 1500 on a 1080 px
     * screen gives 1080 × 1080.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get suggested sizes
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        // Calculate dimensions
        int chosenDimension = Math.min(width, screenWidth);
        int measuredDimension = Math.min(chosenDimension, height);

        // Measure as an exact square
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(measuredDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredDimension, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Each non-empty size change rebuilds all geometry, paints and retro drawables through
     * initLayout.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w <= 0 || h <= 0) {
            radius = 0;
            return;
        }

        initLayout();
    }

    /**
     * Turns the hand the short way round. Going from second 59 (354°) to second 0 gives a diff of
     * −354, so the target becomes 360 and the hand moves forward 6° instead of back 354°.
     */
    public final void animateSecondAngle(float newAngle) {
        float currentAngle = (float) secondAngle;

        // Shortest path logic
        float diff = newAngle - currentAngle;
        if (diff > 180f) newAngle -= 360f;
        else if (diff < -180f) newAngle += 360f;

        if (angleAnimator != null) {
            angleAnimator.cancel();
        }

        angleAnimator = ValueAnimator.ofFloat(currentAngle, newAngle);
        // The overshoot curve carries the hand slightly past its target before it settles, over
        // 300 ms.
        angleAnimator.setInterpolator(new OvershootInterpolator());
        angleAnimator.setDuration(300);
        angleAnimator.addUpdateListener(animation -> {
            secondAngle = (float) animation.getAnimatedValue();

            // Wrapping each animated value keeps secondAngle in [0, 360) even when the target was
            // shifted outside that range.
            if (secondAngle >= 360) {
                secondAngle -= 360;
            } else if (secondAngle < 0) {
                secondAngle += 360;
            }

            // Schedules a redraw on the next animation frame. onDraw does not restart the
            // animation unless the whole second has changed.
            postInvalidateOnAnimation();
        });
        angleAnimator.start();
    }

    /**
     * Reports every click as handled after the superclass runs its click handling.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public final void updateSecondAngle() {
        // Sweep mode runs when ticking is off or the second hand is being dragged, and it cancels
        // any tick animation so the two do not fight. Example: 12,500 ms gives 75°.
        if (!StopwatchUtils.tickSecondHand || isDraggingSecond) {
            if (angleAnimator != null) {
                angleAnimator.cancel();
            }
            // smooth sweeping second hand
            final double angle = (elapsedMillis * 0.001 * 6D) % 360D;
            secondAngle = angle;

            int currentSecond = (int) ((elapsedMillis / 1000) % 60);
            // lastSecond is kept up to date so that switching back to tick mode does not replay a
            // stale animation.
            lastSecond = currentSecond;
            return;
        }

        // classic discrete second hand
        int currentSecond = (int) ((elapsedMillis / 1000) % 60);
        // Tick mode changes the angle only when the whole second changes, to second × 6 degrees (0
        // to 354).
        if (currentSecond != lastSecond) {
            float targetAngle = currentSecond * 6f;

            if (lastSecond == -1) {
                secondAngle = targetAngle;
            } else {
                animateSecondAngle(targetAngle);
            }

            lastSecond = currentSecond;
        }
    }

    /**
     * Updates the accent color, finished state and progress arc sweep, then redraws.
     *
     * @param elapsed      Progress value shown by the arc.
     * @param total        Value that corresponds to a full circle.
     * @param isFinished   Whether the timer has completed.
     * @param isLimitBased Whether negative progress values clear the arc.
     * @param color        Accent color to apply.
     * @param reset        Whether the progress arc should be cleared.
     */
    public void setProgress(long elapsed,
                            long total,
                            boolean isFinished,
                            boolean isLimitBased,
                            int color,
                            boolean reset) {

        // Update internal state
        accentColor = color;
        // Only stores the state; onDraw applies it on the next frame, which invalidate requests
        // below.
        this.isFinished = isFinished;

        // Update progress arc
        if (reset) {
            sweepAngle = 0f;
        } else {
            // A total of 0 is treated as 1, so any positive elapsed value then gives a sweep of
            // elapsed × 360 degrees.
            if (total == 0) total = 1; // Avoid divide-by-zero

            // Example: elapsed 15 with total 60 gives 90°. Negative elapsed is clamped to an empty
            // arc only when finished or limit-based; in the other branch it passes through as a
            // negative sweep, and values above total give more than 360°.
            if (isFinished || isLimitBased) {
                if (elapsed < 0) {
                    sweepAngle = 0f;
                } else {
                    sweepAngle = elapsed * 360f / total;
                }
            } else {
                sweepAngle = elapsed * 360f / total;
            }
        }

        invalidate();
    }

}
