package com.lansabex.stopwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {
    public TextView bigTimeText;
    public ImageButton lapButton;
    public DelayStartArcView delayArcView;

    public int buttonColor;

    public SharedPreferences preferences;
    public boolean focusMode;
    public int arcStartOffset;
    public int counterWidth;
    public int counterHeight;

    public int displayMode = 0;

    // ====== Pulse state ======
    public int animStartValue = Integer.MIN_VALUE;
    public int arcPaddingPx;
    public boolean buttonsLaidOut;

    public DelayStartState animationState = DelayStartState.INACTIVE;

    public static final class RoundedLabelSpan extends ReplacementSpan {
        public final String label;
        public final int backgroundColor;
        public final int textColor;
        public final int horizontalPadding;
        public final int verticalPadding;
        public final float textScale;
        public final float cornerRadius;
        public final int extraWidth;

        public RoundedLabelSpan(String label, int backgroundColor, int textColor,
                                int horizontalPadding, int verticalPadding,
                                float textScale, float cornerRadius, int extraWidth) {
            this.label = label;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.horizontalPadding = Math.max(0, horizontalPadding);
            this.verticalPadding = Math.max(0, verticalPadding);
            // Negative paddings, radius and extra width clamp to 0, and the scale never drops
            // below 0.1.
            this.textScale = Math.max(0.1f, textScale);
            this.cornerRadius = Math.max(0f, cornerRadius);
            this.extraWidth = Math.max(0, extraWidth);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fontMetrics) {
            float originalTextSize = paint.getTextSize();
            paint.setTextSize(originalTextSize * textScale);
            float textWidth = paint.measureText(label);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent;
            float width = textWidth + horizontalPadding * 2f;
            // Restored before the line metrics are copied, so the line height follows the
            // surrounding text, not the scaled label.
            paint.setTextSize(originalTextSize);
            if (fontMetrics != null) {
                Paint.FontMetricsInt replacementMetrics = paint.getFontMetricsInt();
                fontMetrics.ascent = replacementMetrics.ascent;
                fontMetrics.descent = replacementMetrics.descent;
                fontMetrics.top = replacementMetrics.top;
                fontMetrics.bottom = replacementMetrics.bottom;
            }
            // extraWidth widens only the reported size, not the drawn pill, so it becomes empty
            // space after the label.
            return Math.round(width + extraWidth);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            // The paint is shared with the rest of the text, so every property changed below is
            // restored at the end of draw.
            Paint.Style previousStyle = paint.getStyle();
            int previousColor = paint.getColor();
            boolean antiAlias = paint.isAntiAlias();
            Paint.Align previousAlign = paint.getTextAlign();
            float previousSize = paint.getTextSize();

            paint.setTextSize(previousSize * textScale);

            float textWidth = paint.measureText(label);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            float centerY = (top + bottom) / 2f;
            float radius = cornerRadius;

            // The pill is centered on the line box, and its height is the scaled text height plus
            // the vertical padding on both sides.
            float rectTop = centerY - (textHeight + verticalPadding * 2f) / 2f;
            float rectBottom = centerY + (textHeight + verticalPadding * 2f) / 2f;
            float rectLeft = x;
            float rectRight = rectLeft + textWidth + horizontalPadding * 2f;

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(new RectF(rectLeft, rectTop, rectRight, rectBottom), radius, radius, paint);

            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            float textX = (rectLeft + rectRight) / 2f;
            // Offsets the baseline by the midpoint of ascent and descent, so the glyphs sit
            // centered on centerY.
            float textY = centerY - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(label, textX, textY, paint);

            paint.setTextAlign(previousAlign);
            paint.setStyle(previousStyle);
            paint.setColor(previousColor);
            paint.setAntiAlias(antiAlias);
            paint.setTextSize(previousSize);
        }
    }

    public static class ClockIconDrawable extends Drawable {
        public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path handPath = new Path();
        public int alpha = 255;

        public ClockIconDrawable(int color) {
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeJoin(Paint.Join.ROUND);
            ringPaint.setStrokeWidth(2f);
            ringPaint.setColor(color);

            handPaint.setStyle(Paint.Style.FILL);
            handPaint.setColor(color);

            // Filled wedge in a 24x24 viewport, scaled to the bounds in draw().
            handPath.moveTo(12f, 6f);
            handPath.lineTo(12f, 12f);
            handPath.lineTo(7.76f, 16.24f);
            handPath.cubicTo(10.10f, 18.58f, 13.90f, 18.58f, 16.25f, 16.24f);
            handPath.cubicTo(18.59f, 13.90f, 18.59f, 10.10f, 16.24f, 7.76f);
            handPath.cubicTo(15.07f, 6.59f, 13.54f, 6.00f, 12.00f, 6.00f);
            handPath.close();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // Uniform scale from the 24-unit viewport, centered in the bounds. For example, 48x32
            // bounds give a scale of 1.333 and dx = 8, dy = 0.
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            float dx = bounds.left + (bounds.width() - 24f * scale) / 2f;
            float dy = bounds.top + (bounds.height() - 24f * scale) / 2f;

            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            // The width is in viewport units and scales with the canvas. A radius of 9 plus half
            // of the 2-unit stroke reaches from 2 to 22, inside the 24-unit box.
            ringPaint.setStrokeWidth(2f);
            canvas.drawCircle(12f, 12f, 9f, ringPaint);
            canvas.drawPath(handPath, handPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            ringPaint.setAlpha(alpha);
            handPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            ringPaint.setColorFilter(colorFilter);
            handPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public class CountBadgeDrawable extends Drawable {
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final String text;

        public CountBadgeDrawable(int count, int background, int textColor) {
            this.text = String.valueOf(count);
            fillPaint.setColor(background);
            textPaint.setColor(textColor);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // The circle is anchored at the top-left corner, so on non-square bounds it hugs the
            // left or top edge instead of centering.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float centerX = bounds.left + radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, fillPaint);

            textPaint.setTextSize(radius * 1.05f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textY = centerY - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, centerX, textY, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public class ArcProgressDrawable extends Drawable {
        public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF arcBounds = new RectF();

        public ArcProgressDrawable(int color) {
            float strokeWidth = StopwatchFragment.dpToPx(StopwatchFragment.this, 8);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStrokeWidth(strokeWidth);
            arcPaint.setColor(color);
            // setAlpha must come after setColor, because setColor replaces the alpha with the
            // color's own, which would undo the 215.
            arcPaint.setAlpha(215);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The inset is at least half the stroke width, so the round-capped stroke is not
            // clipped at the bounds, with a 2 dp minimum.
            float inset = Math.max(arcPaint.getStrokeWidth() / 2f, StopwatchFragment.dpToPx(StopwatchFragment.this, 2));
            arcBounds.set(bounds.left + inset, bounds.top + inset,
                    bounds.right - inset, bounds.bottom - inset);
            float progress = StopwatchFragment.getProgressFraction(StopwatchFragment.this);
            // Nothing is drawn for a negative progress value or while the stopwatch is not paused.
            if (progress < 0f || !StopwatchFragment.isStopwatchPaused(StopwatchFragment.this)) {
                return;
            }
            // A 14 degree floor keeps tiny progress visible. The sweep starts at 12 o'clock (-90)
            // and is capped at a full circle.
            float sweep = Math.max(14f, progress * 360f);
            canvas.drawArc(arcBounds, -90f, Math.min(360f, sweep), false, arcPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            arcPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            arcPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The progress arc shows only in landscape outside focus mode.
     */
    public final boolean shouldShowProgress() { return isLandscape() && !focusMode; }

    public int bottomMarginBase;
    public int buttonPaddingLeft;
    public int buttonPaddingTop;
    public int buttonPaddingRight2;
    public int buttonPaddingBottom2;
    public int buttonBaseHeight;

    public final void restoreIdleState() {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences sharedPreferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String storedState = sharedPreferences.getString("STOPWATCH_STATE", String.valueOf(StopwatchState.STOPPED));
        long storedStartTime = sharedPreferences.getLong("START_TIME", 0);
        int storedLapCounter = sharedPreferences.getInt("LAP_COUNTER", 0);
        long storedLastLapTime = sharedPreferences.getLong("LAST_LAP_TIME", 0);
        long storedLastLapTotalTime = sharedPreferences.getLong("LAST_LAP_TOTAL_TIME", 0);

        // Resets only when every stored value still has its default: the state is STOPPED and all
        // times and the lap counter are zero.
        boolean needsReset = StopwatchState.STOPPED.name().equals(storedState)
                && storedStartTime == 0 && storedLapCounter == 0 && storedLastLapTime == 0 && storedLastLapTotalTime == 0;
        if (needsReset) {
            resetTimer(false);
        }
    }

    public final long getDelayStartMillis() {
        if (preferences == null) return 0;
        // valueOf throws IllegalArgumentException if the stored string is not a DelayStartState
        // name.
        DelayStartState delayStartState = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
        // While the countdown runs, the arc view's positive elapsed time wins over the stored
        // value. A zero or negative arc value falls through to the preference.
        if (delayStartState == DelayStartState.RUNNING && delayArcView != null) {
            long arcMillis = delayArcView.elapsedMillis;
            if (arcMillis > 0) {
                return arcMillis;
            }
        }
        long delaySeconds = preferences.getLong("DELAY_START_TIME", 0);
        // The preference holds seconds, so 5 becomes 5000 ms. A negative stored value gives 0.
        return Math.max(0, delaySeconds * 1000);
    }

    public final void updateButtonPadding(int extra) {
        ViewGroup.LayoutParams buttonLayoutParams = lapButton.getLayoutParams();
        if (!(buttonLayoutParams instanceof ConstraintLayout.LayoutParams)) return;

        // A buttonBaseHeight of 0 or less means it was never captured, so the dimension resource
        // is used instead.
        int baseHeight = buttonBaseHeight > 0 ? buttonBaseHeight
                : getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) buttonLayoutParams;
        // Height grows by extra while the bottom margin shrinks by the same amount. When the
        // button is constrained to the bottom, its top edge therefore stays put.
        layoutParams.height = baseHeight + extra;
        layoutParams.bottomMargin = bottomMarginBase - extra;
        lapButton.setLayoutParams(layoutParams);

        // The same extra goes into bottom padding, so the content keeps its position inside the
        // taller button.
        lapButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight2, buttonPaddingBottom2 + extra);
    }

    // ================= Display =================
    public final int measureDisplayWidth(@Nullable View container, @Nullable View timeTextView) {
        // getWidth is 0 before layout, so the container's inner width is the fallback. The result
        // is 0 when neither is available.
        int timeViewSize = timeTextView == null ? 0 : timeTextView.getWidth();
        if (timeViewSize > 0) return timeViewSize;
        if (container == null) return 0;
        int innerWidth = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        return Math.max(0, innerWidth);
    }

    public TextView timeText;

    public final void displayElapsedTime(long timeMillis) {
        if (timeText == null) return;

        // Rounds up to whole seconds: 1 ms and 1000 ms both show 1, 1001 ms shows 2, and zero or
        // negative input shows 0.
        int seconds = (int) Math.max(0, (timeMillis + 999) / 1000);
        String secondsText = String.valueOf(seconds);
        View stopwatchContainer = getView() != null ? getView().findViewById(R.id.stopwatch_container) : null;

        // Use the real display width (from the view, not the config)
        int displayWidth = measureDisplayWidth(stopwatchContainer, timeText);
        int containerHeight = (stopwatchContainer != null ? stopwatchContainer : timeText).getHeight();

        // Horizontal inset guard
        int paddingPx = Math.max(
                (int) (displayWidth * 0.06f),
                (int) (16 * getResources().getDisplayMetrics().density)
        );
        int targetWidth = Math.max(1, displayWidth - paddingPx * 2);
        float targetHeight = Math.max(1, containerHeight * 0.5f);

        // Bold metrics at a reference size of 100
        TextPaint measurePaint = new TextPaint(timeText.getPaint());
        measurePaint.setFakeBoldText(true);
        measurePaint.setTextSize(100f);
        float measuredWidth = measureTextWidth(measurePaint, secondsText);

        // Text width scales linearly with size, so the width measured at 100 px gives the fitting
        // size directly. For example, a 952 px target and a 200 px measurement give 476 px, and
        // the 0.90 safety factor brings that to 428.4 px.
        float fitByWidth = (targetWidth * 100f) / measuredWidth;
        float fitByHeight = targetHeight;
        float safety = 0.90f;
        // The height cap is half the container height. AbsoluteSizeSpan reads the result as
        // pixels, truncated by the int cast.
        float bestSize = Math.min(fitByWidth * safety, fitByHeight);

        DelayStartState state = DelayStartState.INACTIVE;
        if (preferences != null)
            state = DelayStartState.valueOf(preferences.getString("DELAY_START_STATE", String.valueOf(state)));

        int solidColor = (StopwatchUtils.isFlipTheme && state == DelayStartState.STOPPED) ? pickAccentColor() : StopwatchUtils.colorPrimary;

        SpannableStringBuilder spannableText = new SpannableStringBuilder(secondsText);
        CharSequence swapText = transitionText(secondsText, timeText);
        spannableText.setSpan(new ForegroundColorSpan(solidColor), 0, secondsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new AbsoluteSizeSpan((int) bestSize), 0, secondsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, secondsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (StopwatchUtils.isFlipTheme) {
            SpanHelper.apply(spannableText, 0, secondsText.length(), getContrastTextColor(solidColor), solidColor, swapText, 0, this::getPulseProgress);
        }

        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setPadding(paddingPx, 0, paddingPx, 0);

        boolean isInPortraitMode = isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isInPortraitMode && StopwatchUtils.isFlipTheme) {
            updateButtonBarLayout();
        }
        if (!isInPortraitMode && focusMode) {
            resetContentLayout();
        }
        timeText.setTranslationY(0f);
        timeText.setLineSpacing(0f, 1.0f);

        // Apply to the TIMETEXT ONLY
        timeText.setText(spannableText);

        // Pulse when the displayed second changes while the countdown runs
        if (state == com.lansabex.stopwatch.DelayStartState.RUNNING) {
            // A pulse fires only when the previous call also saw RUNNING and the rounded second
            // has changed, so the first RUNNING frame after another state never pulses.
            if (animationState == DelayStartState.RUNNING && seconds != animStartValue) {
                animateLapPulse();
            }
            animStartValue = seconds;
        } else {
            // Cancels any running pulse and restores the scale, so an interrupted pulse cannot
            // leave the text enlarged.
            if (timeText.getScaleX() != 1f || timeText.getScaleY() != 1f) {
                timeText.animate().cancel();
                timeText.setScaleX(1f);
                timeText.setScaleY(1f);
            }
            animStartValue = seconds;
        }

        // Assigned only after the pulse check above, which compares against the state from the
        // previous call.
        animationState = state;

        // The large time view stays hidden with its offsets cleared after every update, and all
        // text goes to timeText.
        if (bigTimeText != null) {
            bigTimeText.setVisibility(View.GONE);
            bigTimeText.setTranslationX(0f);
            bigTimeText.setTranslationY(0f);
        }
    }


    public final void configureTimeView(TextView view, boolean alignEnd, float sizeSp,
                                        int marginTopPx, int marginBottomPx, float translationYPx) {
        if (view == null) return;

        view.setIncludeFontPadding(false);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextAlignment(alignEnd ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
        view.setGravity(Gravity.CENTER_VERTICAL | (alignEnd ? Gravity.END : Gravity.START));
        view.setTranslationX(0f);
        view.setTranslationY(translationYPx);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            // setLayoutParams requests a new layout, so it is called only when a margin actually
            // changed.
            ConstraintLayout.LayoutParams marginParams = (ConstraintLayout.LayoutParams) layoutParams;
            boolean changed = marginParams.topMargin   != marginTopPx
                    || marginParams.bottomMargin != marginBottomPx;
            if (changed) {
                marginParams.topMargin    = marginTopPx;
                marginParams.bottomMargin = marginBottomPx;
                view.setLayoutParams(marginParams);
            }
        }
    }

    public final boolean isCompactLayout() {
        // True only for display mode 1, outside focus mode, without the modern theme.
        return !StopwatchUtils.isModernTheme && displayMode == 1 && !focusMode;
    }

    public static final class ButtonStyle {
        public Drawable background;
        public int width;
        public int height;
        public int leftPadding;
        public int topPadding;
        public int rightPadding;
        public int bottomPadding;
        public int gravity;

        public ButtonStyle() {}
    }
}
