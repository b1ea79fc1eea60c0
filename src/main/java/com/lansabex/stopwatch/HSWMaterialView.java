/*
 * Draws a square stopwatch dial in one of two looks picked by StopwatchUtils.isModernTheme: a
 * vector face of tick paths, numerals, pointer paths and lap arcs, or a retro face stacked from
 * drawable resources. onSizeChanged runs initLayout, which works out the center, dialRadius,
 * paints, paths, arc rectangles and, for the retro look, drawable bounds from the view size and
 * the StopwatchUtils colors. onDraw then turns the millisecond fields into hand angles and arc
 * sweeps on every frame, computing each angle at most once per frame through two flags. The
 * animators in animateArcSweep and animateSecondHandTo write sweep and angle fields that later
 * onDraw calls read.
 */
package com.lansabex.stopwatch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Output depends on shared static state as well as its own fields:
 * StopwatchFragment.stopwatchState and delayStartState, MainActivity.lapOnPauseEnabled and many
 * StopwatchUtils colors, flags and lap records are read while drawing.
 */
class HSWMaterialView extends View {
    /**
     * Same vertical segment as indicatorPath, from dialRadius/1.8 to dialRadius/1.26 above the
     * center. It is rotated by minuteAngle when drawn.
     */
    public Path minuteIndicatorPath;
    /**
     * Arrow-shaped pentagon built at the origin in initLayout and turned to point up. Each
     * modern-theme hand translates it so that it sits about dialRadius/1.7 above the center.
     */
    public Path pointerPath;
    /**
     * Bounds of pointerPath measured before its -90 degree turn. Half its width, dialRadius/10, is
     * the offset that centers the turned arrow on centerX.
     */
    public RectF pointerBounds;
    /**
     * Twelve short marks, each dialRadius/30 long, ending on a circle of radius dialRadius/2.5
     * just outside the lap progress ring.
     */
    public Path outerTicks = new Path();
    /**
     * Radius where each major tick starts: half the smaller view side minus dialRadius/4.8.
     */
    public int outerTickRadius;
    public Path majorTicks = new Path();
    /**
     * Minor tick length, dialRadius/14.
     */
    public int minuteTickLength;
    /**
     * Major tick length, dialRadius/10. drawNumerals also pulls the numerals inward by this
     * amount.
     */
    public int hourTickLength;
    public int secondTickLength;
    /**
     * Forty-eight marks, one for every minute position that is not a multiple of five.
     */
    public Path minorTicks = new Path();
    /**
     * Tick and numeral angles are HALF_PI minus a fraction of TWO_PI, so fraction 0 lands at 12
     * o'clock and larger fractions move clockwise on screen.
     */
    private static final double TWO_PI = Math.PI * 2.0;
    private static final double HALF_PI = Math.PI / 2.0;

    /**
     * Vertical segment from dialRadius/1.8 to dialRadius/1.26 above the center. The second and
     * hour indicators rotate it about the center.
     */
    public Path indicatorPath;
    /**
     * Needle for the lap comparison arcs, running from dialRadius/1.45 to dialRadius/1.211 above
     * the center, between the two arc rings.
     */
    public Path subDialHand;
    public Paint valueTextPaint, subDialPaint, innerCirclePaint;
    public Paint shadePaint;
    /**
     * Text color for the next-lap number, white or black depending on whether colorPrimary is
     * reported as not very light.
     */
    public Paint nextLapPaint;
    /**
     * progressPaint strokes the lap progress ring. The other three stroke the lap comparison arcs:
     * outerArcPaint the track, innerArcPaint and innerArcAltPaint the moving arcs.
     */
    public Paint progressPaint, outerArcPaint, innerArcPaint, innerArcAltPaint;
    public Paint minorTickPaint;
    public Paint majorTickPaint;
    public Paint tickPaint;
    public Paint indicatorPaint;
    public Paint subDialHandPaint;
    public Paint subDialShadowPaint;

    /**
     * Retro-look drawables are assigned only in the retro branch of initLayout, and onDraw draws
     * them only when isModernTheme is false.
     */
    public Drawable baseDrawable;
    public Drawable timerAreaDrawable;
    public Drawable shinyLayerDrawable;
    public Drawable startBaseDrawable;
    public Drawable pauseButtonDrawable;
    public Drawable startButtonDrawable;
    /**
     * Plain oval tinted with colorPrimary, drawn behind the start shine while a delayed start is
     * counting.
     */
    public ShapeDrawable startCircleDrawable;
    public Drawable startShineDrawable;
    public Drawable hourHandDrawable;
    public Drawable secondHandDrawable;
    public Drawable minuteHandDrawable;
    public Drawable resetButtonDrawable;
    public Drawable lapButtonDrawable;
    public Drawable secondaryShineDrawable;
    public Paint ringShadowPaint;
    public Paint hourHandPaint;
    public Paint secondHandPaint;
    public Paint hourPointerPaint;
    public Paint minuteHandPaint;
    public Paint minuteIndicatorPaint;
    public Paint numeralPaint;

    /**
     * Vertical three-stop gradients for the center glow. The forward one runs from half-alpha
     * black at the top through colorBackground to colorTrack, and the reverse one has the same
     * stops upside down.
     */
    public LinearGradient forwardGradient;
    public LinearGradient reverseGradient;
    /**
     * Square arc rectangles centered on the dial. initLayout sets their half sizes to
     * dialRadius/2.6 (dialRadius/3.1 in retro), dialRadius/1.19 and dialRadius/1.23.
     */
    public RectF progressArcBounds = new RectF();
    public RectF primaryArcBounds = new RectF();
    public RectF secondaryArcBounds = new RectF();
    /**
     * Scratch rectangles refilled by getTextBounds on every frame, so text measuring allocates
     * nothing.
     */
    public Rect nextLapBounds = new Rect();
    public Paint faceGlowPaint, lapBadgeDotPaint, lapBadgeAccentPaint;
    public Rect numeralBounds = new Rect();

    /**
     * Degrees, 6 per second of totalMillis, modulo 360. It keeps its last value while the
     * stopwatch is STOPPED.
     */
    public double hourAngle;

    /**
     * Degrees for the second hand and second indicator. It is written by updateHandAngles or by
     * the tick animator.
     */
    public float secondHandAngle;
    /**
     * Degrees, 0.1 per second of elapsedMillis, modulo 360, so one turn takes 3600 seconds.
     */
    public double minuteAngle;
    /**
     * Center of the view and the radius that every size in initLayout is scaled from, the smaller
     * of the two half sides.
     */
    public int centerX, centerY, dialRadius;
    /**
     * Never assigned in this class. onDraw reads it for hourAngle and for the starting angle of
     * the lap progress ring.
     */
    public long totalMillis;
    /**
     * Milliseconds into the current lap, never assigned here. It drives both the progress ring and
     * the comparison arcs.
     */
    public long lapElapsed;
    /**
     * Never assigned here. At 1 or more the hour hand and lap badges appear, and above 1 the
     * comparison arcs do.
     */
    public int lapCount;
    /**
     * Length of the previous lap in milliseconds. The progress ring fills as lapElapsed approaches
     * it.
     */
    public long lapDuration;
    /**
     * Never assigned here. It drives the second hand and the minute angle.
     */
    public long elapsedMillis;
    /**
     * The running second-hand tick animation, kept so that a new tick can cancel it.
     */
    public ValueAnimator angleAnimator;
    /**
     * Last whole second the hand was moved to. -1 means none yet, so the first tick snaps instead
     * of animating.
     */
    public int lastSecond = -1;

    /**
     * Per-frame guards: onDraw clears both, and the update methods set them so the angles are
     * computed once even though two draw calls need each one.
     */
    public boolean handsUpdated;
    public boolean minuteAngleUpdated;

    /**
     * Radius where each minor tick starts: half the smaller view side minus dialRadius/4.5.
     */
    public double minuteTickRadius;

    /**
     * Animated sweeps, 0 to 60 degrees, of the outer track arcs. drawGlow clears both on every
     * frame where the stopwatch is not RUNNING.
     */
    public float primaryArcSweep;
    public float secondaryArcSweep;
    /**
     * True while an arc animator runs. onDraw checks it so that a new animator is not started on
     * every frame.
     */
    public boolean primaryAnimating;
    public boolean secondaryAnimating;
    /**
     * Never changed in this class. While true the retro face also draws the reset and lap buttons
     * and the extra shine.
     */
    public boolean showExtraButtons = true;
    /**
     * Radius of the center glow circle, dialRadius/3.6.
     */
    public float glowRadius;

    /**
     * Does no setup of its own. Nothing is drawn until onSizeChanged has run initLayout with both
     * sides above 1 pixel.
     */
    public HSWMaterialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square side no larger than the offered width, the screen width or the offered
        // height. Example: width 1200, screen 1080 and height 900 give a 900 by 900 view.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int desiredSize = Math.min(widthSize, screenWidth);
        if (desiredSize > heightSize) {
            desiredSize = heightSize;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(desiredSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(desiredSize, MeasureSpec.EXACTLY));
    }

    /**
     * Every size-dependent object is rebuilt here. Sizes of 1 pixel or less are ignored, and
     * onDraw also refuses to draw at those sizes.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 1 && h > 1) {
            initLayout();
        }
    }

    /**
     * Draws the labels 5, 10, up to 60 around the dial. The radius is half the smaller canvas side
     * plus padding minus hourTickLength. Example: a 1080-pixel canvas with dialRadius 540 gives
     * 540 + 18 - 54 = 504.
     */
    public void drawNumerals(Canvas canvas, int padding) {
        int size = Math.min(canvas.getWidth(), canvas.getHeight());
        double radius = (size / 2.0f) + padding;

        for (int i = 1; i <= 12; ++i) {
            int drawHour = i;
            String text = "" + (5 * drawHour);

            numeralPaint.getTextBounds(text, 0, text.length(), numeralBounds);

            int textWidth = numeralBounds.width();
            int textHeight = numeralBounds.height();

            // Example: i = 3 gives HALF_PI - HALF_PI = 0, so "15" lands at 3 o'clock, and i = 12
            // puts "60" at the top.
            double textAngle = HALF_PI - ((double) i / 12.0 * HSWMaterialView.TWO_PI);
            int x = (int) (Math.cos(textAngle) * (radius - hourTickLength));
            int y = (int) (-Math.sin(textAngle) * (radius - hourTickLength));
            // Half the measured width and height are subtracted and added so that the text box,
            // not its baseline start, is centered on the computed point.
            canvas.drawText(text, centerX - (textWidth / 2.0f) + x, centerY + (textHeight / 2.0f) + y, numeralPaint);
        }
    }

    /**
     * Fills the center circle with the forward gradient while RUNNING and the reverse one
     * otherwise.
     */
    public void drawGlow(Canvas canvas) {
        boolean forward = StopwatchFragment.stopwatchState == StopwatchState.RUNNING;
        if (forward) {
            shadePaint.setShader(forwardGradient);
        } else {
            shadePaint.setShader(reverseGradient);
            // Clearing both sweeps at the end of a non-running frame makes the comparison arcs
            // count as empty on later frames until an animator writes them again. The exit
            // branches need a sweep of at least 1.
            secondaryArcSweep = 0.0f;
            primaryArcSweep = 0.0f;
        }
        canvas.drawCircle(centerX, centerY, glowRadius, shadePaint);
    }

    /**
     * Angles are refreshed first, because this can run before drawSecondHand in the same frame.
     */
    public void drawSecondIndicator(Canvas canvas) {
        ensureHandsUpdated();
        canvas.save();
        canvas.rotate(secondHandAngle, centerX, centerY);
        canvas.drawPath(indicatorPath, indicatorPaint);
        canvas.restore();
    }
    /**
     * The rotation is applied before the translation, so the pointer placed at the top of the dial
     * orbits the center. The retro drawable already has bounds above the center from initLayout.
     */
    public void drawHourHand(Canvas canvas) {
        if (StopwatchUtils.isModernTheme) {
            canvas.save();
            canvas.rotate((float) hourAngle, centerX, centerY);

            // Moves the arrow's origin so that the arrow is centered on centerX and sits about
            // dialRadius/1.7 above centerY before the rotation takes effect.
            canvas.translate(centerX - pointerBounds.width() / 2.0f, centerY - dialRadius / 1.7f);
            canvas.drawPath(pointerPath, hourPointerPaint);

            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate((float) hourAngle, centerX, centerY);
            hourHandDrawable.draw(canvas);
            canvas.restore();
        }
    }


    /**
     * Uses the same segment as the second indicator, rotated by hourAngle and stroked in the lap
     * color.
     */
    public void drawHourIndicator(Canvas canvas) {
        canvas.save();
        canvas.rotate((float) hourAngle, centerX, centerY);
        canvas.drawPath(indicatorPath, hourHandPaint);
        canvas.restore();
    }

    /**
     * updateMinuteAngle returns at once if drawMinuteHand already updated the angle this frame.
     */
    public void drawMinuteIndicator(Canvas canvas) {
        updateMinuteAngle();
        canvas.save();
        canvas.rotate((float) minuteAngle, centerX, centerY);
        canvas.drawPath(minuteIndicatorPath, minuteIndicatorPaint);
        canvas.restore();
    }
    /**
     * Draws the shortest-lap number on the left of the dial and the needle marking the end of the
     * left inner arc.
     */
    public void drawPrimaryLabel(Canvas canvas, float rotation) {
        valueTextPaint.setColor(StopwatchUtils.colorLap);
        String label = String.valueOf(StopwatchUtils.shortestLapNumber);
        valueTextPaint.getTextBounds(label, 0, label.length(), valueTextBounds);
        int width = valueTextBounds.width();
        // Places the label about dialRadius/1.06 left of center and dialRadius/3.8 below it.
        float x = centerX - width / 2f - dialRadius / 1.06f;
        float y = centerY + dialRadius / 3.8f;
        canvas.drawText(label, x, y, valueTextPaint);
        canvas.save();
        // The needle points at 12 o'clock, 270 in arc degrees, so rotating it by rotation - 120
        // puts it at 150 + rotation. That is the end of the inner arc drawn from 150 with a sweep
        // of rotation, for example 180 when rotation is 30.
        canvas.rotate(rotation - 120, centerX, centerY);
        canvas.drawPath(subDialHand, subDialShadowPaint);
        canvas.restore();
    }

    /**
     * Mirror of drawPrimaryLabel for the longest lap, with the label placed dialRadius/1.06 to the
     * right of center.
     */
    public void drawSecondaryLabel(Canvas canvas, float rotation) {
        valueTextPaint.setColor(StopwatchUtils.colorPrimary);
        String label = String.valueOf(StopwatchUtils.longestLapNumber);
        valueTextPaint.getTextBounds(label, 0, label.length(), valueTextBounds);
        int width = valueTextBounds.width();
        float x = centerX - width / 2f + dialRadius / 1.06f;
        float y = centerY + dialRadius / 3.8f;
        canvas.drawText(label, x, y, valueTextPaint);
        canvas.save();
        // 270 + 120 - rotation gives 30 - rotation, the end of the right inner arc drawn from 30
        // with a negative sweep. For example, rotation 60 points the needle at -30.
        canvas.rotate(120 - rotation, centerX, centerY);
        canvas.drawPath(subDialHand, subDialHandPaint);
        canvas.restore();
    }

    /**
     * In the modern look this draws the same pointer shape as the other hands, rotated by
     * secondHandAngle.
     */
    public void drawSecondHand(Canvas canvas) {
        ensureHandsUpdated();
        if (StopwatchUtils.isModernTheme) {
            canvas.save();
            canvas.rotate(secondHandAngle, centerX, centerY);
            canvas.translate(centerX - pointerBounds.width() / 2.0f, centerY - dialRadius / 1.7f);
            canvas.drawPath(pointerPath, secondHandPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(secondHandAngle, centerX, centerY);
            secondHandDrawable.draw(canvas);
            canvas.restore();
        }
    }
    /**
     * The minute angle is brought up to date first, because this runs before drawMinuteIndicator.
     */
    public void drawMinuteHand(Canvas canvas) {
        updateMinuteAngle();
        if (StopwatchUtils.isModernTheme) {
            canvas.save();
            canvas.rotate((float) minuteAngle, centerX, centerY);
            canvas.translate(centerX - pointerBounds.width() / 2.0f, centerY - dialRadius / 1.7f);
            canvas.drawPath(pointerPath, minuteHandPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate((float) minuteAngle, centerX, centerY);
            minuteHandDrawable.draw(canvas);
            canvas.restore();
        }
    }
    /**
     * Paints back to front: ticks and numerals, comparison arcs, retro base, hour, minute and
     * second hands, face circles, timer area, lap progress ring and badges, glow, then the retro
     * start or pause button.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // dialRadius stays 0 until initLayout has run, so this also skips frames before the first
        // usable size.
        if (getWidth() <= 1 || getHeight() <= 1 || dialRadius <= 0) {
            return;
        }

        // Forces the angles to be recomputed once in this frame from the current millisecond
        // fields.
        handsUpdated = false;
        minuteAngleUpdated = false;

        if (StopwatchUtils.isModernTheme) {
            canvas.drawPath(minorTicks, minorTickPaint);
            canvas.drawPath(majorTicks, majorTickPaint);
            drawNumerals(canvas, dialRadius / 30);
        }

        if (lapElapsed > 0 && StopwatchUtils.isModernTheme) {
            // Comparison arcs need a recorded shortest lap and at least two laps.
            if (StopwatchUtils.shortestLapTime != null && lapCount > 1) {
                // Fills 60 degrees over shortestLapTime milliseconds. Example: shortestLapTime 2 000
                // and lapElapsed 1 000 give 30 degrees.
                float primaryTargetSweep = lapElapsed * 60.f / StopwatchUtils.shortestLapTime;
                boolean duringAnimation = lapElapsed <= StopwatchUtils.shortestLapTime;
                // After an entry animation finishes the sweep is 60, above 55, so entry is not
                // started again within the same lap.
                boolean animateFirstLap = duringAnimation && !primaryAnimating && primaryArcSweep <= 55;
                // Once lapElapsed has passed shortestLapTime, a shown arc is animated back to zero
                // once; primaryAnimating keeps this from starting again on every frame.
                if (!duringAnimation && !primaryAnimating && primaryArcSweep >= 1) {
                    animateArcSweep(false, true);
                }
                // Past the record time, both arcs follow the exit animator's sweep and shrink
                // together toward 210 degrees.
                if (!duringAnimation && primaryArcSweep >= 1) {
                    // Arc angles run clockwise from 3 o'clock. The outer track starts at 210 and
                    // sweeps backward, covering 150 to 210 when full, which is the sector centered
                    // on 9 o'clock.
                    canvas.drawArc(primaryArcBounds, 210, -primaryArcSweep, false, outerArcPaint);
                    canvas.drawArc(secondaryArcBounds, 150, primaryArcSweep, false, innerArcPaint);
                    drawPrimaryLabel(canvas, primaryArcSweep);
                }
                if (animateFirstLap) {
                    animateArcSweep(false, false);
                }
                // During the lap the outer track follows the animator, while the inner arc and
                // needle follow elapsed time.
                if (duringAnimation) {
                    canvas.drawArc(primaryArcBounds, 210, -primaryArcSweep, false, outerArcPaint);
                    canvas.drawArc(secondaryArcBounds, 150, primaryTargetSweep, false, innerArcPaint);
                    drawPrimaryLabel(canvas, primaryTargetSweep);
                }
            }
            // Same scheme for the longest lap, on the sector from -30 to 30 centered on 3 o'clock.
            if (StopwatchUtils.longestLapTime != null && lapCount > 1) {
                float secondaryTargetSweep = lapElapsed * 60.f / StopwatchUtils.longestLapTime;
                // This compares the sweep with 60, not the times, so it is true only while
                // lapElapsed is strictly less than longestLapTime.
                boolean duringAnimation = secondaryTargetSweep < 60;
                boolean animateFirstLap = duringAnimation && !secondaryAnimating && secondaryArcSweep <= 55;
                if (!duringAnimation && !secondaryAnimating && secondaryArcSweep >= 1) {
                    animateArcSweep(true, true);
                }
                if (!duringAnimation && secondaryArcSweep >= 1) {
                    // The outer track starts at -30 and sweeps forward. The inner arc starts at 30
                    // and sweeps backward to meet the needle.
                    canvas.drawArc(primaryArcBounds, -30, secondaryArcSweep, false, outerArcPaint);
                    canvas.drawArc(secondaryArcBounds, 30, -secondaryArcSweep, false, innerArcAltPaint);
                    drawSecondaryLabel(canvas, secondaryArcSweep);
                }
                if (animateFirstLap) {
                    animateArcSweep(true, false);
                }
                if (duringAnimation) {
                    canvas.drawArc(primaryArcBounds, -30, secondaryArcSweep, false, outerArcPaint);
                    canvas.drawArc(secondaryArcBounds, 30, -secondaryTargetSweep, false, innerArcAltPaint);
                    drawSecondaryLabel(canvas, secondaryTargetSweep);
                }
            }
        }

        // The retro base is painted before the hands so that they show on top of it.
        if (!StopwatchUtils.isModernTheme) {
            baseDrawable.draw(canvas);
            if(showExtraButtons) {
                resetButtonDrawable.draw(canvas);
                lapButtonDrawable.draw(canvas);
                secondaryShineDrawable.draw(canvas);
            }
        }
        if (StopwatchFragment.stopwatchState != StopwatchState.STOPPED) {
            // Example: totalMillis 15 000 gives 0.001 * 15 000 * 6 = 90 degrees, the 3 o'clock
            // position.
            hourAngle = 0.001 * totalMillis * 6.0;
            hourAngle %= 360.0;
        }
        // The hour hand stays hidden until there is a lap or a non-zero angle.
        if (lapCount >= 1 || hourAngle > 0.0) {
            if (StopwatchUtils.isModernTheme) {
                drawHourIndicator(canvas);
            }
            drawHourHand(canvas);
        }
        drawMinuteHand(canvas);

        if (StopwatchUtils.isModernTheme) {
            drawMinuteIndicator(canvas);
            drawSecondIndicator(canvas);
        }

        drawSecondHand(canvas);

        if (StopwatchUtils.isModernTheme) {
            // These rings are painted after the hands, so they cover any hand pixels inside their
            // radii.
            canvas.drawCircle(centerX, centerY, dialRadius / 1.7f, faceGlowPaint);
            canvas.drawCircle(centerX, centerY, dialRadius / 2.1f, innerCirclePaint);
            canvas.drawCircle(centerX, centerY, dialRadius / 3.5f, ringShadowPaint);
            canvas.drawCircle(centerX, centerY, dialRadius / 2.6f, glossPaint);
            // The outer marks go on top of the face rings.
            canvas.drawPath(outerTicks, tickPaint);
        }

        if (!StopwatchUtils.isModernTheme) {
            timerAreaDrawable.draw(canvas);
        }

        // The progress ring and badges appear only once a lap has been recorded.
        if (lapCount >= 1) {
            // Same formula as hourAngle, but it runs in every state. Example: totalMillis 75 000
            // gives 450 % 360 = 90.
            double lstart = totalMillis * 0.001 * 6.0 % 360.0;
            long duration = lapElapsed;

            // Update progress arc angles
            long lastDuration = lapDuration;
            // The ring is drawn only while the current lap is no longer than the previous one.
            boolean shouldDrawProgress = duration <= lastDuration;
            if (shouldDrawProgress) {
                // Example: lapElapsed 15 000 against lapDuration 60 000 gives a 90-degree ring.
                float lapArcAngle = duration * 360.0f / lastDuration;

                // Ensure arc angles are within valid range
                float lapArcAngleNormalized = (lapArcAngle == 360.0f) ? 0.0f : lapArcAngle;

                // Draw the lap progress arc
                if (StopwatchFragment.stopwatchState == StopwatchState.PAUSED && MainActivity.lapOnPauseEnabled) {
                    // While paused with lap-on-pause enabled, the ring is drawn empty.
                    lapArcAngleNormalized = 0;
                }
                // Subtracting 90 moves the start from 3 o'clock to the dial's 12 o'clock
                // convention, so the ring begins where hourAngle points.
                canvas.drawArc(progressArcBounds, (float) (lstart - 90), lapArcAngleNormalized, false, progressPaint);

                if (StopwatchUtils.isModernTheme) {
                    canvas.save();
                    // The next-lap badge rides the leading end of the ring, on the same radius as
                    // the ring, dialRadius/2.6.
                    canvas.rotate((float) (lstart + lapArcAngleNormalized), centerX, centerY);
                    canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 9f, subDialPaint);
                    canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 11f, lapBadgeAccentPaint);
                    canvas.restore();

                    // Shows the number of the lap in progress, one more than lapCount.
                    String nextLapNumber = "" + (lapCount + 1);

                    nextLapPaint.getTextBounds(nextLapNumber, 0, nextLapNumber.length(), nextLapBounds);

                    float textWidth = nextLapBounds.width();
                    float textHeight = nextLapBounds.height();
                    double textRotation = lstart + lapArcAngleNormalized - 90;

                    float circleRadius = dialRadius / 2.6f;
                    // Dividing by -180 negates the angle, and y also negates the sine, so the text
                    // lands at the point rotated clockwise from 3 o'clock. Example: lstart 0 with
                    // a 90-degree ring gives a rotation of 0, placing the number directly right of
                    // center, the same spot as the badge.
                    double angleRad = Math.PI * textRotation / -180;
                    // A small shift of dialRadius/103 is applied horizontally only.
                    float x = (float) (circleRadius * Math.cos(angleRad)) - dialRadius / 103f;
                    float y = (float) (-circleRadius * Math.sin(angleRad));
                    canvas.drawText(nextLapNumber, centerX - (textWidth / 2.0f) + x, centerY + (textHeight / 2.0f) + y, nextLapPaint);
                }
            }

            // The badge for the last completed lap sits at the ring's start, lstart.
            if (StopwatchUtils.isModernTheme) {
                String lastLapNumber = "" + lapCount;

                lapCountPaint.getTextBounds(lastLapNumber, 0, lastLapNumber.length(), lapCountBounds);

                float textWidth = lapCountBounds.width();
                float textHeight = lapCountBounds.height();
                double textRotation = lstart - 90;

                canvas.save();
                // lapCountBounds and lapCountPaint exist only after a modern-theme initLayout,
                // which matches this branch.
                canvas.rotate((float) lstart, centerX, centerY);
                canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 9f, subDialPaint);
                canvas.drawCircle(centerX, centerY - dialRadius / 2.6f, dialRadius / 11f, lapBadgeDotPaint);
                canvas.restore();

                float circleRadius = dialRadius / 2.6f;
                double angleRad = Math.PI * textRotation / -180;
                float x = (float) (circleRadius * Math.cos(angleRad)) - dialRadius / 103f;
                float y = (float) (-circleRadius * Math.sin(angleRad));
                canvas.drawText(lastLapNumber, centerX - (textWidth / 2.0f) + x, centerY + (textHeight / 2.0f) + y, lapCountPaint);
            }
        }

        // The glow is drawn late so that it covers the center of the hands and the rings.
        drawGlow(canvas);

        if (!StopwatchUtils.isModernTheme) {
            shinyLayerDrawable.draw(canvas);
            startBaseDrawable.draw(canvas);
            // While RUNNING only the pause button is drawn, and the return skips the start button,
            // its circle and its shine.
            if (StopwatchFragment.stopwatchState == StopwatchState.RUNNING) {
                pauseButtonDrawable.draw(canvas);
                return;
            }
            startButtonDrawable.draw(canvas);
            if (StopwatchFragment.delayStartState != DelayStartState.INACTIVE && StopwatchFragment.delayStartState != DelayStartState.FINISHED
                    && StopwatchFragment.stopwatchState != StopwatchState.PAUSED) {
                // The circle shows only while a delayed start is neither INACTIVE nor FINISHED and
                // the stopwatch is not paused.
                startCircleDrawable.draw(canvas);
            }
            // The shine goes on top of the start button and circle.
            startShineDrawable.draw(canvas);
        }
    }

    /**
     * Returns the integer radius widened to float.
     */
    public float getDialRadius() {
        return dialRadius;
    }

    /**
     * Calls the base class so click handling still runs, then reports the click as handled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Builds a sweep gradient centered on the progress ring and rotated to hourAngle - 90. Both
     * color stops are colorPrimary, so it paints one solid color.
     */
    public void updateProgressShader() {
        float centerX = progressArcBounds.centerX();
        float centerY = progressArcBounds.centerY();
        int color = StopwatchUtils.colorPrimary;
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, color, color);
        Matrix matrix = new Matrix();
        matrix.setRotate((float) hourAngle - 90, progressArcBounds.centerX(), progressArcBounds.centerY());
        sweepGradient.setLocalMatrix(matrix);
        // progressPaint is null until initLayout first creates it, and this check lets the method
        // run before that.
        if (progressPaint != null) {
            progressPaint.setShader(sweepGradient);
        }
    }

    /**
     * Runs at most once per frame. In the STOPPED state the angle keeps its last value.
     */
    public final void updateMinuteAngle() {
        if (minuteAngleUpdated) {
            return;
        }
        if (StopwatchFragment.stopwatchState != StopwatchState.STOPPED) {
            // Example: elapsedMillis 600 000, ten minutes, gives 600 * 6 / 60 = 60 degrees.
            minuteAngle = 0.001 * elapsedMillis * 6.0 / 60.0;
            minuteAngle %= 360.0;
        }
        minuteAngleUpdated = true;
    }

    /**
     * Runs updateHandAngles at most once between two clears of handsUpdated in onDraw.
     */
    public final void ensureHandsUpdated() {
        if (!handsUpdated) {
            updateHandAngles();
            handsUpdated = true;
        }
    }

    /**
     * Every size here comes from dialRadius, so all objects must be rebuilt whenever the size
     * changes. Colors are read from StopwatchUtils at this moment and are not refreshed until the
     * next call.
     */
    public final void initLayout() {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // The smaller half side wins. Example: a 1080 by 1920 view gives center (540, 960) and
        // dialRadius 540.
        dialRadius = 1;
        if (centerX > centerY) {
            dialRadius = centerY;
        } else {
            dialRadius = centerX;
        }

        // With dialRadius 540 these are 38, 45 and 54 pixels.
        minuteTickLength = dialRadius / 14;
        secondTickLength = dialRadius / 12;
        hourTickLength = dialRadius / 10;

        // As a color, Integer.MIN_VALUE is 0x80000000, black at half alpha.
        int startColor = Integer.MIN_VALUE;
        // Masking to the low 24 bits keeps the RGB and sets alpha to zero, for example 0xFF336699
        // becomes #00336699, so the glow fades out to a transparent version of the color.
        int centerColor = Color.parseColor(String.format("#%08X", 0xFFFFFF & StopwatchUtils.colorBackground));
        if (!StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            startColor = 0x40000000;
            centerColor = Color.parseColor(String.format("#%08X", 0xFFFFFF & StopwatchUtils.primaryTextColor));
        }
        int[] colors = {startColor, centerColor};
        // The gradient radius is 0.6 * dialRadius, so the fade runs from 0.45 to 0.54 dialRadius
        // and the clamp holds the end colors on either side.
        float[] positions = {0.75f, 0.9f};
        RadialGradient radialGradient = new RadialGradient(
            getWidth() / 2.0f,
            getHeight() / 2.0f,
            dialRadius * 0.6f,
            colors,
            positions,
            Shader.TileMode.CLAMP
    );

        faceGlowPaint = new Paint();
        faceGlowPaint.setDither(true);
        faceGlowPaint.setAntiAlias(true);
        faceGlowPaint.setShader(radialGradient);

        updateProgressShader();

        secondHandPaint = new Paint();
        secondHandPaint.setStrokeWidth(dialRadius / 60.f);
        secondHandPaint.setColor(StopwatchUtils.colorPrimary);
        secondHandPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        secondHandPaint.setAntiAlias(true);

        hourPointerPaint = new Paint();
        hourPointerPaint.setStrokeWidth(dialRadius / 60.f);
        hourPointerPaint.setColor(StopwatchUtils.colorLap);
        hourPointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        hourPointerPaint.setAntiAlias(true);

        minuteHandPaint = new Paint();
        minuteHandPaint.setStrokeWidth(dialRadius / 60.f);
        minuteHandPaint.setColor(StopwatchUtils.primaryTextColor);
        minuteHandPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        minuteHandPaint.setAntiAlias(true);

        minuteIndicatorPaint = new Paint();
        minuteIndicatorPaint.setStyle(Paint.Style.STROKE);
        minuteIndicatorPaint.setColor(StopwatchUtils.primaryTextColor);
        minuteIndicatorPaint.setStrokeWidth(dialRadius / 75.f);
        minuteIndicatorPaint.setAntiAlias(true);
        minuteIndicatorPaint.setDither(true);

        indicatorPaint = new Paint();
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setColor(StopwatchUtils.colorPrimary);
        indicatorPaint.setStrokeWidth(dialRadius / 75.f);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setDither(true);

        subDialHandPaint = new Paint();
        subDialHandPaint.setStyle(Paint.Style.STROKE);
        subDialHandPaint.setColor(StopwatchUtils.colorPrimary);
        subDialHandPaint.setStrokeWidth(dialRadius / 40.f);
        subDialHandPaint.setAntiAlias(true);
        subDialHandPaint.setDither(true);

        subDialShadowPaint = new Paint();
        subDialShadowPaint.setStyle(Paint.Style.STROKE);
        subDialShadowPaint.setColor(StopwatchUtils.colorLap);
        subDialShadowPaint.setStrokeWidth(dialRadius / 40.f);
        subDialShadowPaint.setAntiAlias(true);
        subDialShadowPaint.setDither(true);

        hourHandPaint = new Paint();
        hourHandPaint.setStyle(Paint.Style.STROKE);
        hourHandPaint.setColor(StopwatchUtils.colorLap);
        hourHandPaint.setStrokeWidth(dialRadius / 75.f);
        hourHandPaint.setAntiAlias(true);
        hourHandPaint.setDither(true);

        minorTickPaint = new Paint();
        minorTickPaint.setStyle(Paint.Style.STROKE);
        minorTickPaint.setColor(StopwatchUtils.primaryTextColor);
        // Minor ticks drop to alpha 80 after setColor, so their color's own alpha is replaced.
        // Major ticks use 110.
        minorTickPaint.setAlpha(80);
        minorTickPaint.setStrokeWidth(1.0f);
        minorTickPaint.setAntiAlias(true);
        minorTickPaint.setDither(true);

        majorTickPaint = new Paint();
        majorTickPaint.setStyle(Paint.Style.STROKE);
        majorTickPaint.setColor(StopwatchUtils.primaryTextColor);
        majorTickPaint.setAlpha(110);
        majorTickPaint.setStrokeWidth(dialRadius / 75.f);
        majorTickPaint.setAntiAlias(true);
        majorTickPaint.setDither(true);

        tickPaint = new Paint();
        tickPaint.setStyle(Paint.Style.STROKE);
        // Outer marks get the dark color at alpha 200 or translucent black, depending on
        // chooseTextColors for the background.
        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            tickPaint.setColor(StopwatchUtils.colorDark);
            tickPaint.setAlpha(200);
        } else {
            tickPaint.setColor(0x40000000);
        }
        tickPaint.setStrokeWidth(dialRadius / 140.f);
        tickPaint.setAntiAlias(true);
        tickPaint.setDither(true);

        numeralPaint = new Paint();
        numeralPaint.setColor(StopwatchUtils.primaryTextColor);
        numeralPaint.setAlpha(200);
        numeralPaint.setAntiAlias(true);
        numeralPaint.setDither(true);
        numeralPaint.setTextSize(dialRadius / 9.f);
        numeralPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        nextLapPaint = new Paint();
        // Badge text gets white or black against the badge fill color, which is colorPrimary here
        // and colorLap for lapCountPaint.
        if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorPrimary)) {
            nextLapPaint.setColor(Color.WHITE);
        } else {
            nextLapPaint.setColor(Color.BLACK);
        }
        nextLapPaint.setAntiAlias(true);
        nextLapPaint.setDither(true);
        nextLapPaint.setTextSize(dialRadius / 13.f);

        lapCountPaint = new Paint();
        if (StopwatchUtils.isNotVeryLight(StopwatchUtils.colorLap)) {
            lapCountPaint.setColor(Color.WHITE);
        } else {
            lapCountPaint.setColor(Color.BLACK);
        }
        lapCountPaint.setAntiAlias(true);
        lapCountPaint.setDither(true);
        lapCountPaint.setTextSize(dialRadius / 13.f);

        valueTextPaint = new Paint();
        valueTextPaint.setColor(StopwatchUtils.colorLap);
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setDither(true);
        valueTextPaint.setTextSize(dialRadius / 11.f);

        subDialPaint = new Paint();
        subDialPaint.setStyle(Paint.Style.FILL);
        // Translucent black disc drawn behind each lap badge.
        subDialPaint.setColor(0x20000000);
        subDialPaint.setAntiAlias(true);

        innerCirclePaint = new Paint();
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setColor(StopwatchUtils.colorBackground);
        innerCirclePaint.setAntiAlias(true);

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setAntiAlias(true);
        shadePaint.setDither(true);

        ringShadowPaint = new Paint();
        ringShadowPaint.setStyle(Paint.Style.STROKE);
        ringShadowPaint.setColor(0x33000000);
        ringShadowPaint.setAntiAlias(true);
        ringShadowPaint.setStrokeWidth(dialRadius / 65.f);
        ringShadowPaint.setDither(true);

        glossPaint = new Paint();
        glossPaint.setStyle(Paint.Style.STROKE);
        glossPaint.setStrokeWidth(dialRadius / 13.f);
        if(StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            // The gloss ring is a stroke of dialRadius/13 at radius dialRadius/2.6, under the
            // progress ring of the same width, and is shaded top to bottom.
            glossPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), StopwatchUtils.colorTrack, StopwatchUtils.colorBackground, Shader.TileMode.CLAMP));
        } else {
            glossPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), 0x26000000, 0x0D000000, Shader.TileMode.CLAMP));
        }
        glossPaint.setAntiAlias(true);
        glossPaint.setDither(true);

        progressPaint = new Paint();
        // The retro look strokes the progress ring in the lap color and the modern look in the
        // primary color.
        if (!StopwatchUtils.isModernTheme) {
            progressPaint.setColor(StopwatchUtils.colorLap);
        } else {
            progressPaint.setColor(StopwatchUtils.colorPrimary);
        }
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(dialRadius / 13.f);

        outerArcPaint = new Paint();
        if (StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            outerArcPaint.setColor(StopwatchUtils.colorTrack);
        } else {
            outerArcPaint.setColor(StopwatchUtils.colorDark);
        }
        outerArcPaint.setAntiAlias(true);
        outerArcPaint.setStyle(Paint.Style.STROKE);
        outerArcPaint.setStrokeWidth(dialRadius / 80.f);

        innerArcPaint = new Paint();
        innerArcPaint.setAntiAlias(true);
        innerArcPaint.setStyle(Paint.Style.STROKE);
        innerArcPaint.setStrokeWidth(dialRadius / 40.f);
        innerArcPaint.setColor(StopwatchUtils.colorLap);

        innerArcAltPaint = new Paint();
        innerArcAltPaint.setAntiAlias(true);
        innerArcAltPaint.setColor(StopwatchUtils.colorPrimary);
        innerArcAltPaint.setStyle(Paint.Style.STROKE);
        innerArcAltPaint.setStrokeWidth(dialRadius / 40.f);

        lapBadgeAccentPaint = new Paint();
        lapBadgeAccentPaint.setStyle(Paint.Style.FILL);
        lapBadgeAccentPaint.setStrokeWidth(dialRadius / 15.f);
        lapBadgeAccentPaint.setColor(StopwatchUtils.colorPrimary);
        lapBadgeAccentPaint.setAntiAlias(true);
        lapBadgeAccentPaint.setDither(true);

        lapBadgeDotPaint = new Paint();
        lapBadgeDotPaint.setStyle(Paint.Style.FILL);
        lapBadgeDotPaint.setStrokeWidth(dialRadius / 15.f);
        lapBadgeDotPaint.setColor(StopwatchUtils.colorLap);
        lapBadgeDotPaint.setAntiAlias(true);
        lapBadgeDotPaint.setDither(true);

        indicatorPath = new Path();
        indicatorPath.moveTo(centerX, centerY - dialRadius / 1.26f);
        indicatorPath.lineTo(centerX, centerY - dialRadius / 1.8f);

        minuteIndicatorPath = new Path();
        minuteIndicatorPath.moveTo(centerX, centerY - dialRadius / 1.26f);
        minuteIndicatorPath.lineTo(centerX, centerY - dialRadius / 1.8f);

        subDialHand = new Path();
        // The needle spans the gap between the two comparison-arc rings, at dialRadius/1.23 and
        // dialRadius/1.19.
        subDialHand.moveTo(centerX, centerY - dialRadius / 1.211f);
        subDialHand.lineTo(centerX, centerY - dialRadius  / 1.45f);

        // Pentagon corners, starting from (0, 0): a box dialRadius/10 on each side with a point
        // reaching dialRadius/5 to the right.
        Point firstRidgePoint = new Point(dialRadius / 10, 0);
        Point midPoint = new Point(dialRadius / 5, dialRadius / 20);
        Point lastRidgePoint = new Point(dialRadius / 10, dialRadius / 10);
        Point innerBottomPoint = new Point(0, dialRadius / 10);
        Point cp1 = new Point(0 , 0);

        pointerPath = new Path();
        pointerPath.setFillType(Path.FillType.EVEN_ODD);
        pointerPath.lineTo(firstRidgePoint.x, firstRidgePoint.y);
        pointerPath.lineTo(midPoint.x, midPoint.y);
        pointerPath.lineTo(lastRidgePoint.x, lastRidgePoint.y);
        pointerPath.lineTo(innerBottomPoint.x, innerBottomPoint.y);
        pointerPath.lineTo(cp1.x, cp1.y);
        pointerPath.close();

        Matrix matrix = new Matrix();
        pointerBounds = new RectF();
        // Bounds are taken before the turn, and the turn pivots on their center, so the arrow
        // points up without moving its center.
        pointerPath.computeBounds(pointerBounds, true);
        matrix.postRotate(-90, pointerBounds.centerX(), pointerBounds.centerY());
        pointerPath.transform(matrix);

        // Example with a 1080-pixel side and dialRadius 540: minor ticks start at 540 - 120 = 420
        // and major ticks at 540 - 112 = 428.
        int minuteDotSize = (int) (dialRadius / 4.5f);
        minuteTickRadius = (float) (Math.min(getWidth(), getHeight()) / 2.0f - minuteDotSize);
        int pinOuterOffset = (int) (dialRadius / 4.8f);
        outerTickRadius = (Math.min(getWidth(), getHeight()) / 2) - pinOuterOffset;
        // Tick paths are built only for the modern look, the only one that draws them.
        if (StopwatchUtils.isModernTheme) {
            buildMinorTicks();
            buildMajorTicks();
            buildOuterTicks();
        }

        forwardGradient = new LinearGradient(0, 0, 0, getHeight(), new int[]{Integer.MIN_VALUE, StopwatchUtils.colorBackground, StopwatchUtils.colorTrack}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
        reverseGradient = new LinearGradient(0, 0, 0, getHeight(),  new int[]{StopwatchUtils.colorTrack, StopwatchUtils.colorBackground, Integer.MIN_VALUE}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);


        // The retro progress ring is smaller, dialRadius/3.1, to fit its timer-area artwork.
        float progressOffset = StopwatchUtils.isModernTheme ? 2.6f : 3.1f;
        float progressSize = (dialRadius / progressOffset);
        progressArcBounds.set(centerX - progressSize, centerY - progressSize,
                centerX + progressSize, centerY + progressSize);

        float primarySize = dialRadius / 1.19f;
        primaryArcBounds.set(centerX - primarySize, centerY - primarySize,
                centerX + primarySize, centerY + primarySize);

        float secondarySize = dialRadius / 1.23f;
        secondaryArcBounds.set(centerX - secondarySize, centerY - secondarySize,
                centerX + secondarySize, centerY + secondarySize);

        glowRadius = dialRadius / 3.6f;

        // Allocated only for the modern look, the only branch of onDraw that reads it.
        if (StopwatchUtils.isModernTheme) {
            lapCountBounds = new Rect();
        }

        // Each retro layer is a square centered on the dial, except the hands and the lower
        // buttons.
        if (!StopwatchUtils.isModernTheme) {
            baseDrawable = getResources().getDrawable(R.drawable.stopwatch_base_large_retro);
            baseDrawable.setBounds(centerX - dialRadius, centerY - dialRadius, centerX + dialRadius, centerY + dialRadius);

            timerAreaDrawable = getResources().getDrawable(R.drawable.timer_area_large_retro);
            int width = (int) (dialRadius / 2.3f);
            timerAreaDrawable.setBounds(centerX - width, centerY - width, centerX + width, centerY + width);

            shinyLayerDrawable = getResources().getDrawable(R.drawable.shiny_layer_large_retro);
            shinyLayerDrawable.setBounds(centerX - (int) (dialRadius / 2.4f), centerY - (int) (dialRadius / 2.4f), centerX + (int) (dialRadius / 2.4f), centerY + (int) (dialRadius / 2.4f));

            startBaseDrawable = getResources().getDrawable(R.drawable.start_base_btn_large_retro);
            width = (int) (dialRadius / 3.25f);
            startBaseDrawable.setBounds(centerX - width, centerY - width, centerX + width, centerY + width);

            pauseButtonDrawable = getResources().getDrawable(R.drawable.pause_retro_btn);
            // MULTIPLY tints the artwork with the primary color.
            pauseButtonDrawable.setColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.MULTIPLY);
            width = (int) (dialRadius / 4.25f);
            pauseButtonDrawable.setBounds(centerX - width, centerY - width, centerX + width, centerY + width);

            startButtonDrawable = getResources().getDrawable(R.drawable.start_retro_btn);
            startButtonDrawable.setColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.MULTIPLY);
            width = (int) (dialRadius / 4.25f);
            startButtonDrawable.setBounds(centerX - width, centerY - width, centerX + width, centerY + width);

            width = (int) (dialRadius / 4.8f);
            startCircleDrawable = new ShapeDrawable(new OvalShape());
            startCircleDrawable.getPaint().setColor(StopwatchUtils.colorPrimary);
            startCircleDrawable.setBounds(centerX - width, centerY - width, centerX + width, centerY + width);

            startShineDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
            width = (int) (dialRadius / 4.25f);
            startShineDrawable.setBounds(centerX - width, centerY - width, centerX + width, centerY + width);

            hourHandDrawable = getResources().getDrawable(R.drawable.hand_retro);
            hourHandDrawable.setColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.MULTIPLY);
            hourHandDrawable.mutate();
            int shiftY = (int) (dialRadius * 0.4f);
            // The hand is dialRadius/15 wide and 0.92 * dialRadius tall, moved up 0.4 *
            // dialRadius. It spans from 0.86 * dialRadius above the center to 0.06 below, so
            // rotating about the center swings its long end.
            hourHandDrawable.setBounds(centerX - (int) (dialRadius / 30.f), centerY - (int) (dialRadius * 0.46f) - shiftY, centerX + (int) (dialRadius / 30.f), centerY + (int) (dialRadius * 0.46f) - shiftY);

            secondHandDrawable = getResources().getDrawable(R.drawable.hand_retro);
            secondHandDrawable.setColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.MULTIPLY);
            secondHandDrawable.setBounds(centerX - (int) (dialRadius / 30.f), centerY - (int) (dialRadius * 0.46f) - shiftY, centerX + (int) (dialRadius / 30.f), centerY + (int) (dialRadius * 0.46f) - shiftY);

            minuteHandDrawable = getResources().getDrawable(R.drawable.min_hand_large_retro);
            // The minute hand spans from 0.53 * dialRadius above the center to 0.07 below.
            shiftY = (int) (dialRadius * 0.23f);
            minuteHandDrawable.setBounds(centerX - (int) (dialRadius / 65.f), centerY - (int) (dialRadius * 0.30f) - shiftY, centerX + (int) (dialRadius / 65.f), centerY + (int) (dialRadius * 0.30f) - shiftY);

            resetButtonDrawable = getResources().getDrawable(R.drawable.reset_retro_btn);
            width = (int) (dialRadius / 5.75f);
            // Reset and lap buttons are mirrored at 0.655 * dialRadius left and right of center
            // and 0.785 * dialRadius below it.
            int shiftX = (int) (dialRadius * 0.655f);
            shiftY = (int) (dialRadius * 0.785f);
            resetButtonDrawable.setBounds(centerX - width + shiftX, centerY - width + shiftY, centerX + width + shiftX, centerY + width + shiftY);
            resetButtonDrawable.setColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.MULTIPLY);
            resetButtonDrawable.mutate();

            lapButtonDrawable = getResources().getDrawable(R.drawable.lap_retro_btn);
            lapButtonDrawable.setBounds(centerX - width - shiftX, centerY - width + shiftY, centerX + width - shiftX, centerY + width + shiftY);

            secondaryShineDrawable = getResources().getDrawable(R.drawable.start_btn_shine);
            // This shine shares the reset button's bounds.
            secondaryShineDrawable.setBounds(centerX - width + shiftX, centerY - width + shiftY, centerX + width + shiftX, centerY + width + shiftY);
        }
    }

    /**
     * The last three are created in initLayout. lapCountBounds is created only for the modern
     * look.
     */
    public Paint glossPaint;
    public Paint lapCountPaint;
    public Rect lapCountBounds;

    // Buffer object used to avoid allocation during text rendering
    public final Rect valueTextBounds = new Rect();

    /**
     * Each call resets the path first, so repeated initLayout calls do not stack old marks.
     */
    public void buildOuterTicks() {
        outerTicks.reset();
        for (int m = 1; m <= 12; ++m) {
            int major = dialRadius;
            int minuteLength = major / 30;
            float majorPinRadius = major / 2.5f;
            double angle = HALF_PI - (m / 12.0 * TWO_PI);
            float startX = (float) (centerX + majorPinRadius * Math.cos(angle));
            float startY = (float) (centerY - majorPinRadius * Math.sin(angle));
            float endX   = (float) (centerX + (majorPinRadius - minuteLength) * Math.cos(angle));
            float endY   = (float) (centerY - (majorPinRadius - minuteLength) * Math.sin(angle));
            outerTicks.moveTo(startX, startY);
            outerTicks.lineTo(endX, endY);
        }
    }


    /**
     * Twelve marks, hourTickLength long, pointing inward from outerTickRadius.
     */
    public void buildMajorTicks() {
        majorTicks.reset();
        for (int m = 1; m <= 12; ++m) {
            int length = hourTickLength;
            double angle = HALF_PI - (m / 12.0 * TWO_PI);
            float startX = (float) (centerX + outerTickRadius * Math.cos(angle));
            float startY = (float) (centerY - outerTickRadius * Math.sin(angle));
            float endX = (float) (centerX + (outerTickRadius - length) * Math.cos(angle));
            float endY = (float) (centerY - (outerTickRadius - length) * Math.sin(angle));
            majorTicks.moveTo(startX, startY);
            majorTicks.lineTo(endX, endY);
        }
    }


    public void buildMinorTicks() {
        minorTicks.reset();
        int length = minuteTickLength;
        for (int i = 1; i <= 60; i++) {
            // Every fifth position is skipped, because the major ticks mark those.
            if (i % 5 == 0) continue;
            double angle = HALF_PI - (i / 60.0 * TWO_PI);
            float startX = (float) (centerX + minuteTickRadius * Math.cos(angle));
            float startY = (float) (centerY - minuteTickRadius * Math.sin(angle));
            float endX = (float) (centerX + (minuteTickRadius - length) * Math.cos(angle));
            float endY = (float) (centerY - (minuteTickRadius - length) * Math.sin(angle));
            minorTicks.moveTo(startX, startY);
            minorTicks.lineTo(endX, endY);
        }
    }

    /**
     * In ticking mode the hand moves only when the whole second changes. Example: elapsedMillis 61
     * 500 gives second 1, a 6-degree target.
     */
    public final void updateHandAngles() {
        if (StopwatchUtils.tickSecondHand) {
            int currentSecond = (int) ((elapsedMillis / 1000) % 60);
            if (currentSecond != lastSecond) {
                // The first tick after creation snaps to place, because there is no earlier angle
                // to animate from.
                if (lastSecond == -1) {
                    secondHandAngle = currentSecond * 6f;
                } else {
                    animateSecondHandTo(currentSecond * 6f);
                }
                lastSecond = currentSecond;
            }
        } else {
            // Smooth mode also keeps lastSecond current, so switching to ticking mode animates
            // from the right second.
            secondHandAngle = (float) (0.001 * elapsedMillis * 6.0 % 360.0);
            lastSecond = (int) ((elapsedMillis / 1000) % 60);
        }
    }
    /**
     * Starts a 0 to 60 entry or a 60 to 0 exit for one comparison arc and marks that arc as
     * animating until the animation ends. Primary calls need shortestLapTime to be non-null,
     * because the duration check unboxes it.
     */
    public final void animateArcSweep(boolean isSecondary, boolean exit) {
        if (isSecondary) {
            secondaryAnimating = true;
        } else {
            primaryAnimating = true;
        }
        ValueAnimator animator;
        if (exit) {
            animator = ValueAnimator.ofFloat(60.0f, 0.0f);  // Animate to zero for exit
        } else {
            animator = ValueAnimator.ofFloat(0.0f, 60.0f);  // Animate to full sweep for entry
        }
        // A short primary entry lasts exactly shortestLapTime, so the arc can finish filling in the
        // same time the lap takes. Every other case lasts 500 ms.
        if (!exit && !isSecondary && StopwatchUtils.shortestLapTime <= 500) {
            animator.setDuration(StopwatchUtils.shortestLapTime);
        } else {
            animator.setDuration(500);
        }
        // Each frame writes the animated value into the sweep field. The next onDraw reads that
        // field.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (isSecondary) {
                    secondaryArcSweep = (float) animation.getAnimatedValue();
                } else {
                    Long shortestLapTime = StopwatchUtils.shortestLapTime;
                    // For a short primary entry the sweep follows how far lapElapsed has got
                    // through shortestLapTime, capped at 60, and the animated value is not used.
                    // Example: shortestLapTime 400 and lapElapsed 200 give 30 degrees.
                    if (shortestLapTime != null && shortestLapTime <= 500 && !exit) {
                        // Example: shortestLapTime 400 and lapElapsed 500 give 75, which is capped
                        // at 60.
                        float maxSweepTime = lapElapsed * 60.f / StopwatchUtils.shortestLapTime;
                        if (maxSweepTime <= 60) {
                            primaryArcSweep = lapElapsed * 60.f / StopwatchUtils.shortestLapTime;
                        } else {
                            primaryArcSweep = 60;
                        }
                    } else {
                        primaryArcSweep = (float) animation.getAnimatedValue();
                    }
                }
            }
        });
        // Clearing the flag lets onDraw start the next entry or exit.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isSecondary) {
                    secondaryAnimating = false;
                } else {
                    primaryAnimating = false;
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Animates the second hand to a whole-second angle the short way round, with a slight
     * overshoot, and wraps the angle back into 0 to 360.
     */
    public final void animateSecondHandTo(float targetAngle) {
        float currentAngle = secondHandAngle;
        float delta = targetAngle - currentAngle;
        // Example: from 354 to 0 the delta is -354, so the target becomes 360 and the hand moves 6
        // degrees forward instead of 354 back.
        if (delta > 180) {
            targetAngle -= 360;
        } else if (delta < -180) {
            targetAngle += 360;
        }
        // The current angle was read first, so a tick arriving mid-animation continues from
        // wherever the hand is.
        if (angleAnimator != null) {
            angleAnimator.cancel();
        }
        angleAnimator = ValueAnimator.ofFloat(currentAngle, targetAngle);
        angleAnimator.setInterpolator(new OvershootInterpolator());
        angleAnimator.setDuration(300);
        angleAnimator.addUpdateListener(animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            secondHandAngle = animatedValue;
            // Targets such as 360, or overshoot past them, are folded back, so a value of 361 is
            // stored as 1.
            if (animatedValue >= 360) {
                secondHandAngle = animatedValue - 360;
            } else if (animatedValue < 0) {
                secondHandAngle = animatedValue + 360;
            }
            // Requests the next frame so the tick plays even when nothing else invalidates the
            // view.
            postInvalidateOnAnimation();
        });
        angleAnimator.start();
    }
}
