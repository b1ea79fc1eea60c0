/*
 * Every public apply method ends in setCards, which covers each character of the clamped range
 * with its own FlipCardSpan and pairs it with the character at the same offset in the previous
 * text. The span takes over the character's measuring and drawing. getSize reserves the glyph
 * width plus padding, and draw paints the rounded card, the scaled character and the hinge bar, in
 * that order. Progress is read only inside draw, so the turn advances only as often as the text is
 * redrawn. The wrapper methods add no behaviour of their own and only choose colours.
 */
package com.lansabex.stopwatch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

/**
 * Flip-card look of the time digits (flip theme): every character of a range is drawn on its own
 * card with a hinge across the middle. While the progress callback is below 1 the card turns from
 * the character that stood at the same place in the previous text to the new one.
 */
public final class SpanHelper {

    /**
     * Animation progress, 0 (old text) to 1 (new text), read at every draw.
     */
    public interface Progress {
        float get();
    }

    private SpanHelper() {
    }

    /**
     * Cards in the track colour.
     */
    public static void applyDigitSpan(SpannableStringBuilder sb, int start, int end, int textColor,
                                      CharSequence previous, int previousStart, Progress progress) {
        // The hinge takes the background colour, so the card looks split into two halves.
        setCards(sb, start, end, textColor, StopwatchUtils.colorTrack, StopwatchUtils.colorBackground,
                previous, previousStart, progress);
    }

    /**
     * Cards in an accent colour.
     */
    public static void applyAccentDigitSpan(SpannableStringBuilder sb, int start, int end, int textColor, int cardColor,
                                            CharSequence previous, int previousStart, Progress progress) {
        // The hinge here is always the background colour; only the card colour is chosen by the
        // caller.
        setCards(sb, start, end, textColor, cardColor, StopwatchUtils.colorBackground, previous, previousStart, progress);
    }

    /**
     * Cards that do not turn (the fraction digits).
     */
    public static void applyAccentSpan(SpannableStringBuilder sb, int start, int end, int textColor, int cardColor,
                                       int hingeColor) {
        // With no previous text and no progress, every card draws at p = 1: the current character,
        // fully unfolded.
        setCards(sb, start, end, textColor, cardColor, hingeColor, null, 0, null);
    }

    /**
     * Same as applyAccentDigitSpan. applyTintedFlipDigits and applyFlipSpans forward there as
     * well.
     */
    public static void apply(SpannableStringBuilder sb, int start, int end, int textColor, int cardColor,
                             CharSequence previous, int previousStart, Progress progress) {
        applyAccentDigitSpan(sb, start, end, textColor, cardColor, previous, previousStart, progress);
    }

    /**
     * Same as applyDigitSpan, as is applySignedFlipDigits; a sign character gets a card like any
     * digit.
     */
    public static void applyFlipDigits(SpannableStringBuilder sb, int start, int end, int textColor,
                                       CharSequence previous, int previousStart, Progress progress) {
        applyDigitSpan(sb, start, end, textColor, previous, previousStart, progress);
    }

    public static void applySignedFlipDigits(SpannableStringBuilder sb, int start, int end, int textColor,
                                             CharSequence previous, int previousStart, Progress progress) {
        applyDigitSpan(sb, start, end, textColor, previous, previousStart, progress);
    }

    public static void applyTintedFlipDigits(SpannableStringBuilder sb, int start, int end, int textColor, int cardColor,
                                             CharSequence previous, int previousStart, Progress progress) {
        applyAccentDigitSpan(sb, start, end, textColor, cardColor, previous, previousStart, progress);
    }

    public static void applyFlipSpans(SpannableStringBuilder sb, int start, int end, int textColor, int cardColor,
                                      CharSequence previous, int previousStart, Progress progress) {
        applyAccentDigitSpan(sb, start, end, textColor, cardColor, previous, previousStart, progress);
    }

    /**
     * Same as applyAccentSpan.
     */
    public static void applyFlipStyle(SpannableStringBuilder sb, int start, int end, int textColor, int cardColor,
                                      int hingeColor) {
        applyAccentSpan(sb, start, end, textColor, cardColor, hingeColor);
    }

    private static void setCards(SpannableStringBuilder sb, int start, int end, int textColor, int cardColor,
                                 int hingeColor, CharSequence previous, int previousStart, Progress progress) {
        // Clamping keeps the loop inside the builder. For example, start -2 and end 99 on a
        // length-8 text give 0..8, and a start past the end runs no iterations.
        start = Math.max(0, start);
        end = Math.min(sb.length(), end);
        for (int i = start; i < end; i++) {
            char now = sb.charAt(i);
            // A newline gets no card, so the line break keeps its place in the layout.
            if (now == '\n') continue;
            // This is the matching offset in the previous text. For example, start 3,
            // previousStart 0 and i 5 give p 2.
            int p = previousStart + (i - start);
            // With no previous text, or an offset outside it, before equals now, so that card
            // never turns.
            char before = previous != null && p >= 0 && p < previous.length() ? previous.charAt(p) : now;
            // Each span covers one character. Being exclusive at both ends, it does not grow over
            // text inserted beside it.
            sb.setSpan(new FlipCardSpan(now, before, textColor, cardColor, hingeColor, progress),
                    i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * One character on one card. The card is 0.14 of the text size wider on each side than the
     * character.
     */
    static final class FlipCardSpan extends ReplacementSpan {
        final String now;
        final String before;
        final int textColor;
        final int cardColor;
        final int hingeColor;
        final Progress progress;
        /**
         * Reused by every draw call; draw sets all four edges each time.
         */
        final RectF card = new RectF();

        FlipCardSpan(char now, char before, int textColor, int cardColor, int hingeColor, Progress progress) {
            this.now = String.valueOf(now);
            this.before = String.valueOf(before);
            this.textColor = textColor;
            this.cardColor = cardColor;
            this.hingeColor = hingeColor;
            this.progress = progress;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                // Filling fm with the paint's own metrics leaves the line height as if the plain
                // character were there.
                paint.getFontMetricsInt(fm);
            }
            // The width is the glyph width plus 0.28 of the text size, the 0.14 padding on each
            // side that draw uses. For example, a 55 px glyph at size 100 reserves 83 px.
            return Math.round(paint.measureText(now) + paint.getTextSize() * 0.28f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            float size = paint.getTextSize();
            float pad = size * 0.14f;
            float width = paint.measureText(now) + pad * 2f;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // The card is inset by 0.02 of the size on the left and right. Its top sits at 0.82 of
            // the ascent above the baseline and its bottom at the descent. At size 100 the inset
            // is 2 px.
            card.set(x + size * 0.02f, y + metrics.ascent * 0.82f, x + width - size * 0.02f, y + metrics.descent);
            // The paint is shared with the rest of the layout, so its colour, style and alignment
            // are saved here and restored at the end.
            int oldColor = paint.getColor();
            Paint.Style oldStyle = paint.getStyle();
            Paint.Align oldAlign = paint.getTextAlign();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(cardColor);
            // The corner radius is 0.12 of the text size.
            canvas.drawRoundRect(card, size * 0.12f, size * 0.12f, paint);

            // First half of the turn folds the old character away, the second half unfolds the new.
            float p = progress == null || now.equals(before) ? 1f : Math.max(0f, Math.min(1f, progress.get()));
            String shown = p < 0.5f ? before : now;
            // fold is 1 at both ends of the turn and 0 in the middle. For example, p 0.25 shows
            // the old character at half height, p 0.5 shows the new one flat, and p 1 shows it at
            // full height.
            float fold = Math.abs(2f * p - 1f);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.save();
            // The scale has a floor of 0.01, so the character never collapses to nothing. Scaling
            // about the card's centre keeps the fold on the hinge line.
            canvas.scale(1f, Math.max(0.01f, fold), card.centerX(), card.centerY());
            // Centre alignment puts the character in the middle of the card, on the original
            // baseline y.
            canvas.drawText(shown, card.centerX(), y, paint);
            canvas.restore();

            paint.setColor(hingeColor);
            // The hinge is at least 1 px thick. At size 100 it is 2.5 px.
            float hinge = Math.max(1f, size * 0.025f);
            canvas.drawRect(card.left, card.centerY() - hinge / 2f, card.right, card.centerY() + hinge / 2f, paint);

            paint.setColor(oldColor);
            paint.setStyle(oldStyle);
            paint.setTextAlign(oldAlign);
        }
    }
}
