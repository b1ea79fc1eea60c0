package com.lansabex.stopwatch;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.ncorti.slidetoact.SlideToActView;

import k0.b_2;
import t0.c2_2;

public class StopwatchFragment extends Fragment implements View.OnTouchListener, SensorEventListener {

    /**
     * Static, so the state is shared by every instance of this fragment.
     */
    public static StopwatchState stopwatchState;
    public HSWMaterialView stopwatchView;
    public TextView currentLapText;
    public TextView prevLapText;
    public DelayStartArcView delayArcView;
    public TextView bigTimeText;
    public TextView elapsedLabel;
    public TextView currentLapText2;
    public TextView flipLapNumberCard;
    public TextView flipCurrentLapCard;
    public boolean focusMode;
    public int counterValue;
    public int secondaryValue;
    public boolean stateFlag;
    public int lastIndex;
    public TextView timeText;
    public int displayMode = 0;

    public final void updateTimeText(long t) {
        if (timeText == null) return;

        String formatted = StopwatchUtils.formatElapsed(t);
        // A null result shows as empty text. Anything shorter than 8 characters is shown unstyled,
        // because the fixed offsets below would throw.
        if (formatted == null || formatted.length() < 8) {
            timeText.setText(formatted == null ? "" : formatted);
            return;
        }

        // Fixed offsets assume "HH:MM:SS" with colons at 2 and 5, and any fraction starting at 8.
        // parseInt below throws if the hour or minute characters are not digits.
        String hPart = formatted.substring(0, 2);
        String mPart = formatted.substring(3, 5);
        String sPart = formatted.substring(6, 8);
        String msPart = formatted.length() > 8 ? formatted.substring(8) : "";
        boolean noCs = msPart.isEmpty();
        boolean noHours = Integer.parseInt(hPart) <= 0;
        boolean noMinutes = Integer.parseInt(mPart) <= 0;
        String realDisplay = hPart + ":" + mPart + ":" + sPart;

        int timeLen = realDisplay.length();

        View measureRef = (l0() != null) ? l0().findViewById(R.id.stopwatch_container) : null;
        int availW = measureDisplayWidth(measureRef, timeText);
        int availH = (measureRef != null ? measureRef : timeText).getHeight();
        // Before the first layout pass the sizes are zero, so plain text is shown and full sizing
        // waits for a later call.
        if (availW <= 0 || availH <= 0) {
            timeText.setText(realDisplay);
            return;
        }

        float baseHSidePct = 0.05f;
        float baseHMinDp = 14.0f;
        if (focusMode) {
            baseHSidePct = 0.03f;
            baseHMinDp = 10.0f;
        }
        // Padding is the larger of a percentage and a dp floor. With availW 1080, 5% is 54px and
        // 14dp at density 3 is 42px, so each side gets 54px and 972px remain.
        int target = (int) (availW * baseHSidePct);
        int minSide = (int) (baseHMinDp * c0().getDisplayMetrics().density);
        int horizontalPadding = Math.max(target, minSide);
        availW = Math.max(1, availW - horizontalPadding * 2);

        ViewGroup.LayoutParams lp = timeText.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams) lp;
            cp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            cp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            cp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            cp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            cp.width = 0;
            cp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            cp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            cp.bottomMargin = 0;

            if (focusMode) {
                cp.topToTop     = ConstraintLayout.LayoutParams.PARENT_ID;
                cp.topToBottom     = ConstraintLayout.LayoutParams.UNSET;
                cp.topMargin = 0;
                cp.bottomToBottom   = ConstraintLayout.LayoutParams.PARENT_ID;
                cp.verticalBias   = 0.5f;
            } else {
                cp.topToTop     = ConstraintLayout.LayoutParams.PARENT_ID;
                cp.topToBottom     = ConstraintLayout.LayoutParams.UNSET;
                cp.topMargin = 0;
                cp.bottomToBottom   = ConstraintLayout.LayoutParams.UNSET;
                cp.verticalBias   = 0f;
            }
            timeText.setLayoutParams(cp);
        }

        // All advances are measured at 100px and scaled linearly, so an advance at size s is
        // advance * s / 100.
        final float MASTER_BASE = 100f;

        TextPaint basePaint = new TextPaint(timeText.getPaint());
        basePaint.setFakeBoldText(false);
        basePaint.setTextSize(MASTER_BASE);

        float xAdvance = measureTextWidth(basePaint, realDisplay);
        float deciAdvance = noCs ? 0f : measureTextWidth(basePaint, msPart);
        float hmLhsAdvance = measureTextWidth(basePaint, hPart + ":" + mPart + ":");
        float secAdvance = measureTextWidth(basePaint, sPart);

        TextPaint boldPaint = new TextPaint(basePaint);
        boldPaint.setFakeBoldText(true);
        float secBoldAdvance = measureTextWidth(boldPaint, sPart);
        float widthGuardAdvance = secBoldAdvance - secAdvance;
        // Leave room for the bold seconds when fitting the width.
        float fitAdvance = xAdvance;
        if (widthGuardAdvance > 0) {
            fitAdvance += widthGuardAdvance;
        }

        float fillPct = StopwatchUtils.useAltFont ? 0.9f : 0.84f;
        if (focusMode) fillPct = StopwatchUtils.useAltFont ? 0.94f : 0.88f;

        // widthFit is the text size at which fitAdvance exactly fills availW. With availW 972 and
        // fitAdvance 400 it is 243px, and fillPct 0.84 brings it to about 204px.
        float widthFit = (availW * MASTER_BASE) / Math.max(1.0f, fitAdvance);
        float mainPt = widthFit * fillPct;
        // The main digits are also capped by the container height.
        mainPt = Math.min(mainPt, (noCs ? (focusMode ? 0.76f : 0.74f) : (focusMode ? 0.66f : 0.62f)) * availH);

        float minuteFactor = 0.28f;
        float microFactor = 0.15f * availH;
        float microFactor2 = 0.65f *
                ((availW * MASTER_BASE) / Math.max(1.0f, deciAdvance));
        // The fraction size is the smallest of 28% of the main size, 15% of the height, and 65% of
        // the size that fits the fraction alone into the width. In the no-fraction case it is
        // zero.
        float deciPt = noCs ? 0f
                : Math.min(Math.min(minuteFactor * mainPt, microFactor), microFactor2);

        if (!noCs && StopwatchUtils.retroStyle) {
            deciPt *= 0.82f;
        }

        float capPlacement = focusMode
                ? (noCs ? 0.014f : 0.024f)
                : (noCs ? 0.04f : 0.07f);

        // A negative translation lifts the text upward. Retro style without focus mode then pushes
        // it back down.
        float baseYLift = -availH * capPlacement;

        if (StopwatchUtils.retroStyle && !focusMode) {
            float retro = noCs ? 0.06f : 0.075f;
            baseYLift += availH * retro;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(realDisplay);

        CharSequence animBase = transitionText(realDisplay, timeText);

        // Leading zero fields are dimmed to white at 0x66 alpha. The hours dim when they are zero,
        // and the minutes only when hours and minutes are both zero.
        int colorHot  = noHours   ? 0x66FFFFFF : StopwatchUtils.primaryTextColor;
        int colorWarm = noHours   ? 0x66FFFFFF : StopwatchUtils.primaryTextColor;
        int colorMain = (noHours && noMinutes) ? 0x66FFFFFF : StopwatchUtils.primaryTextColor;
        int colorSub = (noHours && noMinutes) ? 0x66FFFFFF : StopwatchUtils.colorPrimary;

        // Span ranges follow the fixed layout: hours 0-2, colon 2-3, minutes 3-5, colon 5-6,
        // seconds 6-8.
        sb.setSpan(new ForegroundColorSpan(colorHot),  0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(colorWarm), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(colorMain), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(colorSub),  5, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb.setSpan(new ForegroundColorSpan(StopwatchUtils.colorPrimary), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan((int) mainPt), 0, timeLen,           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan((int) mainPt), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 6, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int accent = StopwatchUtils.colorPrimary;
        if (StopwatchUtils.retroStyle && stopwatchState != StopwatchState.RUNNING) {
            accent = pickAccentColor();
        }
        if (StopwatchUtils.retroStyle) {
            SpanHelper.applyDigitSpan(sb, 0, 2, colorHot,  animBase, 0, this::getPulseProgress);
            SpanHelper.applyDigitSpan(sb, 3, 5, colorMain, animBase, 3, this::getPulseProgress);

            int accentText = getContrastTextColor(accent);
            SpanHelper.applyAccentDigitSpan(sb, 6, 8, accentText, accent, animBase, 6, this::getPulseProgress);
        }

        timeText.setSingleLine(true);
        timeText.setMaxLines(1);
        timeText.setMinLines(1);
        timeText.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        timeText.setText(sb);
        timeText.setLineSpacing(0f, 1.0f);

        timeText.setTranslationY(baseYLift);

        // This reads the width from the last completed layout, since the padding and layout params
        // set above only request a new pass.
        int tvW   = timeText.getWidth();
        int padL  = timeText.getPaddingLeft();
        int padR  = timeText.getPaddingRight();
        int contentW = Math.max(1, tvW - padL - padR);
        float measuredW = xAdvance / MASTER_BASE * mainPt;
        float alignStart = padL + (contentW - measuredW)/2f;

        // msStartX is the x position just past the seconds: the centred start plus the widths of
        // "HH:MM:" and the seconds at mainPt.
        float msStartX = alignStart +
                (hmLhsAdvance / MASTER_BASE * mainPt) +
                (secAdvance / MASTER_BASE * mainPt);

        if (!shouldShowBottomButtons()) {
            moveButtons(alignStart, msStartX);
        }

        float microYLift = baseYLift - (mainPt * 0.22f);
        float buttonYLift = microYLift;

        if (StopwatchUtils.retroStyle && !focusMode) {
            buttonYLift = baseYLift - (mainPt * 0.04f);
        }

        int backShiftPx = dpToPx(10);
        buttonYLift += backShiftPx;

        if (bigTimeText == null) {
            layoutTimeViews(false, alignStart, buttonYLift);
            return;
        }

        boolean hideDeci = noCs;
        // Translations are reset so a hidden fraction view does not keep stale offsets when it is
        // shown again.
        if (hideDeci) {
            bigTimeText.setVisibility(View.GONE);
            bigTimeText.setTranslationX(0f);
            bigTimeText.setTranslationY(0f);
            layoutTimeViews(false, alignStart, buttonYLift);
            return;
        }

        bigTimeText.setVisibility(View.VISIBLE);

        if (StopwatchUtils.retroStyle) {
            SpannableStringBuilder msSb = new SpannableStringBuilder(msPart);
            SpanHelper.applyAccentSpan(msSb, 0, msSb.length(), getContrastTextColor(accent), accent, StopwatchUtils.colorBackground);
            bigTimeText.setText(msSb);
        } else {
            bigTimeText.setText(msPart);
        }

        bigTimeText.setTextColor(StopwatchUtils.colorPrimary);
        bigTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, deciPt);
        bigTimeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        ViewGroup.LayoutParams msLp = bigTimeText.getLayoutParams();
        if (msLp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams) msLp;
            cp.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
            cp.topToTop = cp.bottomToTop = cp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            // Anchoring below timeText with startToStart, endToEnd and bias 0.5 centres this view
            // horizontally on timeText, which is what the translationX below relies on.
            cp.topToBottom = R.id.txt_stopwatch_time;
            cp.startToStart = R.id.txt_stopwatch_time;
            cp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            cp.endToStart = ConstraintLayout.LayoutParams.UNSET;
            cp.endToEnd = R.id.txt_stopwatch_time;
            cp.topMargin = 0;

            cp.width  = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            cp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            cp.horizontalBias = 0.5f;
            bigTimeText.setLayoutParams(cp);
        }

        float tinyWidth = (deciAdvance / MASTER_BASE) * deciPt;

        // The fraction view is centred on timeText, so translationX is an offset from that centre.
        // Moving its centre to msStartX minus half its width makes its right edge meet the end of
        // the seconds, provided the view is as wide as its text. For example, with frameW 1080,
        // msStartX 800 and tinyWidth 100, the offset is 750 - 540 = 210.
        float msStartX2 = msStartX - tinyWidth/2f;
        float frameW = timeText.getWidth();
        float msEmbedX = msStartX2 - frameW/2f;
        bigTimeText.setTranslationX(msEmbedX);
        bigTimeText.setTranslationY(microYLift);

        layoutTimeViews(false, alignStart, buttonYLift);
    }

    /**
     * Returns the remaining share of the arc, clamped to 0..1. With maxProgress 10 and progress 4
     * it gives 0.6, and progress past the maximum gives 0. No view, or a maxProgress of zero or
     * less, returns 0, which avoids dividing by zero.
     */
    public final float getArcFraction() {
        DelayStartArcView arcView = delayArcView;
        if (arcView != null) {
            float maxProgress = arcView.maxProgress;
            if (!(maxProgress <= 0.0f)) {
                return Math.max(0.0f, Math.min(1.0f,
                        1.0f - Math.max(0.0f, Math.min(maxProgress, arcView.progress)) / delayArcView.maxProgress));
            }
        }
        return 0.0f;
    }

    /**
     * True only in landscape, when displayMode is not 1, and when the dial view exists with a
     * positive radius.
     */
    public final boolean isMaterialActive() {
        return isLandscape()
                && displayMode != 1
                && stopwatchView != null
                && stopwatchView.getDialRadius() > 0;
    }

    public final void applyTextSizes(boolean portrait) {
        final float SCALE_PORTRAIT_TIME = 1.28f;
        final float SCALE_PORTRAIT_LABEL = 1.35f;

        float baseTime = c0().getDimension(R.dimen.left_small_text_size);
        float baseLbls = c0().getDimension(R.dimen.lap_number_text);
        float landTime = c0().getDimension(R.dimen.land_secondary_times);
        float landLabl = c0().getDimension(R.dimen.land_text_headers);

        final float SCALE_LAND_TIME  = 1.22f;   // +22%
        final float SCALE_LAND_LABEL = 1.22f;

        boolean isLand = isLandscape();

        boolean doScale = portrait && !isLand;

        boolean landScaled = portrait && isLandscape();

        // With the flag set in landscape, the time size comes from the lap label dimension, not
        // left_small_text_size. Without the flag, landscape uses its own dimensions, and portrait
        // keeps the base ones unscaled.
        if (landScaled) {
            baseTime = baseLbls * SCALE_LAND_TIME;
            baseLbls = baseLbls * SCALE_LAND_LABEL;
        } else if (doScale) {
            baseTime = baseTime * SCALE_PORTRAIT_TIME;
            baseLbls = baseLbls * SCALE_PORTRAIT_LABEL;
        } else if (isLand) {
            baseTime = landTime;
            baseLbls = landLabl;
        }

        if (currentLapText != null)
            currentLapText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTime);
        if (prevLapText != null)
            prevLapText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTime);

        if (flipCurrentLapCard != null)
            flipCurrentLapCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTime);

        if (currentLapText2 != null)
            currentLapText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);
        if (flipLapNumberCard != null)
            flipLapNumberCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);

        if (elapsedLabel != null)
            elapsedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);

        // The separator is resized only when it is a TextView.
        View sep = (l0() != null) ? l0().findViewById(R.id.lap_inline_separator) : null;
        if (sep instanceof TextView) {
            ((TextView) sep).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLbls);

        }
    }

    public final void updateLapText(long t) {
        if (timeText == null) return;

        // Unlike updateTimeText, this assumes at least 8 characters in "HH:MM:SS" layout;
        // substring throws otherwise.
        String formatted = StopwatchUtils.formatElapsed(t);
        String hPart = formatted.substring(0, 2);
        String mPart = formatted.substring(3, 5);
        String sPart = formatted.substring(6, 8);
        String msPart;
        if (formatted.length() > 8) {
            msPart = formatted.substring(8);
        } else {
            msPart = "";
        }
        boolean noCs = msPart.isEmpty();
        int hours = Integer.parseInt(hPart);
        int minutes = Integer.parseInt(mPart);

        boolean hasHours = hours > 0;
        boolean alignMinute = StopwatchUtils.retroStyle && !hasHours;
        boolean showMin = hasHours;

        // The fixed 0-2 and 3-5 spans below are only valid when hours are shown, so the
        // minute-only case colours the whole 0..idxMin range instead.
        String minuteForDisplay = showMin ? (hPart + ":" + mPart) : mPart;
        // The extra blank line keeps the minutes apart from the seconds.
        String lineBreak = alignMinute ? "\n \n" : "\n";

        StringBuilder sb = new StringBuilder();
        sb.append(minuteForDisplay).append(lineBreak).append(sPart);
        if (!noCs) sb.append("\n").append(msPart);
        String display = sb.toString();

        // For example, with no hours in retro style the display is "05\n \n12\n34". Minutes span
        // 0-2, the spacer blank is 3-4, seconds are 5-7 and the fraction starts at 8.
        int idxMin = minuteForDisplay.length();
        int idxMinEnd, idxDummy, idxDummyEnd;
        if (alignMinute) {
            idxMinEnd   = idxMin + 1;
            idxDummy    = idxMinEnd;
            idxDummyEnd = idxDummy + 1;
        } else {
            // -1 marks the unused spacer indices; they are only read when alignMinute is true.
            idxMinEnd   = -1;
            idxDummy    = -1;
            idxDummyEnd = -1;
        }
        int idxSec    = idxMin + lineBreak.length();
        int idxSecEnd = idxSec + sPart.length();
        int idxCs    = noCs ? -1 : idxSecEnd + 1;
        int idxCsEnd = noCs ? -1 : idxCs + msPart.length();

        View measureRef = (l0() != null) ? l0().findViewById(R.id.stopwatch_container) : null;
        int availW = measureDisplayWidth(measureRef, timeText);
        int availH = (measureRef != null ? measureRef : timeText).getHeight();
        // fullW keeps the unpadded width, which deciPt uses.
        float fullW = availW;
        int paddingPx = Math.max((int)(availW * 0.07f),
                (int)(16 * c0().getDisplayMetrics().density));
        availW = Math.max(1, availW - paddingPx * 2);

        TextPaint basePaint = new TextPaint(timeText.getPaint());
        basePaint.setFakeBoldText(false);
        basePaint.setTextSize(100f);
        float minuteAdvance = measureTextWidth(basePaint, minuteForDisplay);

        TextPaint bigPaint = new TextPaint(timeText.getPaint());
        bigPaint.setFakeBoldText(true);
        bigPaint.setTextSize(100f);
        // Seconds are measured bold because they are drawn bold.
        float secAdvance  = measureTextWidth(bigPaint, sPart);

        float widthFactor    = StopwatchUtils.useAltFont ? 0.84f : 0.88f;
        float heightFactor   = 0.115f;
        float hMinuteByWidth = (availW * widthFactor) * 100f / minuteAdvance;
        float hMinuteByHeight= heightFactor * availH;
        float mainMinutePt   = Math.min(hMinuteByWidth, hMinuteByHeight);

        float secWidthFactor  = StopwatchUtils.useAltFont ? 0.84f : 0.88f;
        float secHeightFactor = 0.245f;
        float hSecByWidth     = (availW * secWidthFactor) * 100f / secAdvance;
        float hSecByHeight    = secHeightFactor * availH;
        float mainSecondPt    = Math.min(hSecByWidth, hSecByHeight);

        // Without hours the minute line takes the seconds size, not the minute size.
        float mainPt = showMin ? mainMinutePt : mainSecondPt;
        float deciPt = Math.min(0.12f * fullW, 0.052f * availH);

        SpannableStringBuilder sb2 = new SpannableStringBuilder(display);

        // The animation base text leaves out the fraction line.
        CharSequence animBase = transitionText(minuteForDisplay + lineBreak + sPart, timeText);

        sb2.setSpan(new ForegroundColorSpan(0xCCFFFFFF),
                0, idxMin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb2.setSpan(new ForegroundColorSpan(StopwatchUtils.colorPrimary),
                idxSec, idxSecEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int hotColor = StopwatchUtils.primaryTextColor;
        int warmColor =  StopwatchUtils.primaryTextColor;
        boolean iconHasHours  = hours > 0;
        boolean iconHasMinutes = minutes > 0;
        if (!iconHasHours)   hotColor  = 0x66FFFFFF;
        if (!iconHasHours && !iconHasMinutes) warmColor = 0x66FFFFFF;

        if (showMin) {
            sb2.setSpan(new ForegroundColorSpan(hotColor),  0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new ForegroundColorSpan(hotColor), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new ForegroundColorSpan(warmColor), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sb2.setSpan(new ForegroundColorSpan(warmColor), 0, idxMin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb2.setSpan(new AbsoluteSizeSpan((int) mainPt),
                0, idxMin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (alignMinute) {
            // The spacer line's size span sets the blank line's height to at least 10dp, or 5.2%
            // of the seconds size if that is larger. The transparent colour hides its blank
            // character.
            int extraPx = Math.max(dpToPx(10), Math.round(mainSecondPt * 0.052f));
            sb2.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
                    idxDummy, idxDummyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new AbsoluteSizeSpan(extraPx),
                    idxDummy, idxDummyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb2.setSpan(new AbsoluteSizeSpan((int) mainSecondPt), idxSec, idxSecEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb2.setSpan(new StyleSpan(Typeface.BOLD), idxSec, idxSecEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!noCs) {
            sb2.setSpan(new ForegroundColorSpan(StopwatchUtils.colorPrimary),
                    idxCs, idxCsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb2.setSpan(new AbsoluteSizeSpan((int) deciPt),
                    idxCs, idxCsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        int accent = StopwatchUtils.colorPrimary;
        if (StopwatchUtils.retroStyle && stopwatchState != StopwatchState.RUNNING) {
            accent = pickAccentColor();
        }
        if (StopwatchUtils.retroStyle) {
            if (showMin) {
                SpanHelper.applyDigitSpan(sb2, 0, 2, hotColor,  animBase, 0, this::getPulseProgress);
                SpanHelper.applyDigitSpan(sb2, 3, 5, warmColor,  animBase, 3, this::getPulseProgress);
            } else {
                SpanHelper.applyDigitSpan(sb2, 0, idxMin, warmColor,  animBase, 0, this::getPulseProgress);
            }

            int FF = getContrastTextColor(accent);
            int BB = accent;
            SpanHelper.applyAccentDigitSpan(sb2, idxSec, idxSecEnd, FF, BB, animBase, idxSec, this::getPulseProgress);

            if (!noCs) {
                FF = getContrastTextColor(accent);
                BB = accent;
                int SS = StopwatchUtils.colorBackground;
                SpanHelper.applyAccentSpan(sb2, idxCs, idxCsEnd, FF, BB, SS);
            }
        }

        // One line each for minutes, seconds and fraction, plus the spacer line in retro style,
        // minus the fraction when there is none.
        int lines = 3;
        if (alignMinute) lines++;
        if (noCs) lines--;

        timeText.setSingleLine(false);
        timeText.setMaxLines(lines);
        timeText.setMinLines(lines);
        timeText.setPadding(paddingPx, 0, paddingPx, 0);
        timeText.setText(sb2);
        timeText.setTranslationY(focusMode ? 0 : availH * 0.012f);

        float newLineSpacing;
        if (StopwatchUtils.retroStyle) {
            newLineSpacing = noCs ? 0.92f : 0.86f;
        } else {
            newLineSpacing = showMin
                    ? (noCs ? 0.90f : 0.96f)
                    : (noCs ? 0.80f : 0.82f);
        }
        timeText.setLineSpacing(0f, newLineSpacing);
        arrangeLapViews(mainPt, mainSecondPt, showMin);
    }

    public final int pickAccentColor() {
        boolean isDarkBg = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
        int color = isDarkBg ? StopwatchUtils.colorTrack : StopwatchUtils.primaryTextColor;
        return color;
    }

    public void showUnlockDialog() {
        LayoutInflater inflater = LayoutInflater.from(I());
        View subView = inflater.inflate(R.layout.unlock_layout, null);
        SlideToActView slider = subView.findViewById(R.id.unlock_slider);
        slider.setInnerColor(StopwatchUtils.colorPrimary);
        slider.setOuterColor(StopwatchUtils.colorBackground);
        if (StopwatchUtils.isNotVeryDark(StopwatchUtils.colorPrimary)) {
            slider.setIconColor(Color.WHITE);
        } else {
            slider.setIconColor(Color.BLACK);
        }
        slider.setTextColor(StopwatchUtils.primaryTextColor);
        slider.setAnimDuration(0L);
        final Dialog dialog = new Dialog(I());
        slider.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(SlideToActView slideToActView) {
                // The dialog closes only after unlockAndReset has run.
                StopwatchFragment.unlockAndReset(StopwatchFragment.this);
                dialog.dismiss();
            }
        });
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(subView);
        // The transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public final void setTextFromTime(TextView textView, long millis, int flag) {
        if (textView != null) {
            StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(millis),
                    textView,
                    flag,
                    false);
            // The status text is refreshed only when the target is the current-lap view.
            if (textView == currentLapText) updateStatusText();
        }
    }

    public final int getIconSizePx() {
        // When I() returns null, the system display density is used instead. At density 2.75 this
        // gives 38px in landscape and 33px otherwise.
        Context ctx = I();
        float density = (ctx != null)
                ? ctx.getResources().getDisplayMetrics().density
                : android.content.res.Resources.getSystem().getDisplayMetrics().density;
        float dp = isLandscape() ? 14f : 12f;
        return (int) (dp * density);
    }

    public final b_2 resolveStyleFor(View anchor, c2_2 insets) {
        // Outside landscape, and when no insets can be found, b_2.e is returned.
        if (!isLandscape()) return b_2.e;
        if (insets == null) insets = getWindowInsets(anchor);
        if (insets == null) return b_2.e;

        return insets.g(c2_2.m_2.a());
    }
}
