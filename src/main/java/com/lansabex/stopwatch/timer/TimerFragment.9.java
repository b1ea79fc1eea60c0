package com.lansabex.stopwatch.timer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import app.picker.TimerSettingsDialog;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.SpanHelper;
import com.lansabex.stopwatch.StopwatchUtils;

/**
 * Timer screen: lays out the timer digits and their controls.
 */
public class TimerFragment extends Fragment implements View.OnTouchListener, TimerSettingsDialog.OnTimerAcceptListener, SensorEventListener {
	public float arcProgress;
	/** Current timer settings. */
	public static TimerModel.TimerSnapshot timerData;
	/** Current timer state. */
	public static TimerState timerState;

	public boolean layoutPending2;

	public boolean buttonLayoutSaved;
	public int buttonWidth;
	public int buttonLeftMargin;
	public int buttonStartMargin;
	public boolean fullscreenFlag;

	public boolean focusMode;

	public boolean constraintAdjusted;
	public int textColor;
	public TextView timerText;
	public ConstraintLayout timerContainer;
	public String displayedTime = "00:00.000";
	public long elapsedMillis = 0L;
	public float lastTextX = 0f;
	public float fadeOffset = 0f;
	public TextView fractionText;

	public LinearLayout flipRepeatRow;
	public TextView flipRepeatCard;
	public TextView minutesLabel;
	public TextView hoursSecondsLabel;
	public TextView elapsedLabel;
	public TextView timerSetTitle;

	public ImageButton editButton;
	public int paddingTop;
	public int paddingLeft;
	public int paddingRight;
	public int paddingBottom;

	public static final class TimeParts {
		public final String hours;
		public final String minutes;
		public final String seconds;
		public final String fraction;
		public final boolean hasFraction;
		public final int iconRes;
		public final int colorRes;
		public TimeParts(String hours, String minutes, String seconds, String fraction,
				  boolean hasFraction, int iconRes, int colorRes) {
			this.hours = hours;
			this.minutes = minutes;
			this.seconds = seconds;
			this.fraction = fraction;
			this.hasFraction = hasFraction;
			this.iconRes = iconRes;
			this.colorRes = colorRes;
		}
	}

	/**
	 * Runs only while a delayed start is pending. The same checks are repeated inside the posted
	 * runnable because the fragment may be detached, or the delay may end, before it runs.
	 */
	public void scheduleDisplayUpdate() {
		if (!isAdded() || getView() == null || !isDelayStartPending()) {
			return;
		}

		getView().post(() -> {
			if (!isAdded() || getView() == null || !isDelayStartPending()) {
				return;
			}

			updateControls2();
			refreshLayout();
			refreshState();
			if (displayedTime != null) {
				updateDisplay(displayedTime, Long.valueOf(elapsedMillis), fullscreenFlag);
			} else if (timerData != null) {
				// With no displayed text, the display falls back to the configured duration:
				// seconds times 1000 gives ms, clamped to at least 0.
				long startElapsed = Math.max(0L, timerData.duration * 1_000L);
				updateDisplay(StopwatchUtils.formatElapsed(startElapsed), Long.valueOf(startElapsed), false);
			}
			scheduleOffsetReset();
		});
	}

	public final boolean isTimerActive() {
		return shouldAutoStart(getDelayStartState());
	}

	public final void redisplayTime() {
		updateDisplay(displayedTime, elapsedMillis, fullscreenFlag);
	}

	public void updateControls() {
		// In focus mode, setFocusMode handles the refresh and the normal steps are skipped.
		if (focusMode) {
			setFocusMode(false, true);
			return;
		}

		updateControls2();
		refreshLayout();
		applySystemBarStyle();
		applyWindowInsets();
		updateDefaultPadding();
	}

	public final boolean canStart() {
		return canStartFrom(getDelayStartState());
	}

	/**
	 * Starting requires three things: the start button is shown, the delay state is RUNNING or
	 * IN_BACKGROUND, and the timer is STOPPED.
	 */
	public final boolean canStartFrom(DelayStartState delayState) {
		return shouldShowStartButton()
				&& (delayState == DelayStartState.RUNNING || delayState == DelayStartState.IN_BACKGROUND)
				&& timerState == TimerState.STOPPED;
	}

	public final void applyTimeText(String time, boolean fullscreen) {
		if (timerText == null) return;
		TimeParts parts = parseTime(time);
		if (parts == null) return;
		int accentColor = textColor;
		if (accentColor == 0) {
			accentColor = timerData.color;
		}
		String hours = parts.hours;
		String minutes = parts.minutes;
		String seconds = parts.seconds;
		String fraction = parts.fraction;
		boolean hasFraction = parts.hasFraction;
		int iconRes = parts.iconRes;
		int colorRes = parts.colorRes;
		String baseTime;
		// In the non-flip themes the sign is followed by U+2060 WORD JOINER, which prevents a line
		// break between the sign and the hours. That makes signLen 2 instead of 1, and every span
		// offset below shifts with it.
		String sign = fullscreen ? (StopwatchUtils.isFlipTheme ? "+" : "+\u2060") : "";
		baseTime = sign + hours + ":" + minutes + ":" + seconds;
		int signLen = sign.length();
		// Span offsets into baseTime. For example, with no sign and "01", "02", "03": hours are
		// 0..2, the first colon 2..3, minutes 3..5, the second colon 5..6 and seconds 6..8.
		int startSpan = signLen;
		int endSpan = startSpan + hours.length();
		int colon1Start = endSpan;
		int colon1End = colon1Start + 1;
		int colon2Start = colon1End + minutes.length();
		int colon2End = colon2Start + 1;
		int secondsStart = colon2End;
		int secondsEnd = secondsStart + seconds.length();

		View displayView = timerContainer != null ? timerContainer : timerText;
		int availableWidth = getContentWidth(timerContainer, timerText);
		int availableHeight = displayView.getHeight();

		// Skip text sizing if layout isn't measured yet (width/height are 0).
		if (availableWidth <= 0 || availableHeight <= 0) {
			timerText.setText(baseTime);
			if (minutesLabel != null) {
				minutesLabel.setVisibility(hasFraction ? View.VISIBLE : View.GONE);
				minutesLabel.setText(fraction);
			}
			return;
		}

		int padding = Math.max((int) (availableWidth * (focusMode ? 0.03f : 0.05f)),
				(int) (14 * getResources().getDisplayMetrics().density));
		if (focusMode) {
			padding = Math.max((int) (availableWidth * 0.03f),
					(int) (10 * getResources().getDisplayMetrics().density));
		}
		// Kept at least 1 so the computed text sizes never drop to zero or below.
		int layoutWidth = Math.max(1, availableWidth - padding * 2);

		ViewGroup.LayoutParams textParams = timerText.getLayoutParams();
		if (textParams instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams ts = (ConstraintLayout.LayoutParams) textParams;
			ts.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
			ts.startToEnd = ConstraintLayout.LayoutParams.UNSET;
			ts.endToStart = ConstraintLayout.LayoutParams.UNSET;
			ts.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
			ts.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
			ts.bottomMargin = 0;
			if (focusMode) {
				ts.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
				ts.topToBottom = ConstraintLayout.LayoutParams.UNSET;
				ts.topMargin = 0;
				ts.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
				ts.verticalBias = 0.5f;
			} else {
				ts.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
				ts.topToBottom = ConstraintLayout.LayoutParams.UNSET;
				ts.topMargin = 0;
				ts.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
				ts.verticalBias = 0f;
			}
			timerText.setLayoutParams(ts);
		}

		int contentHeight = availableHeight;
		TextPaint mainPaint = new TextPaint(timerText.getPaint());
		mainPaint.setFakeBoldText(false);
		// Widths are measured once at a 100px reference size and then scaled linearly to the real
		// size.
		final float REF_SIZE = 100f;
		mainPaint.setTextSize(REF_SIZE);
		String fullWithoutFraction = hours + ":" + minutes + ":" + seconds;
		float fullTextWidthAtRef = measureText(mainPaint, sign, fullWithoutFraction);
		float fractionTextWidthAtRef = hasFraction ? measureTextWidth(mainPaint, fraction) : 0f;
		float headMinuteWidthAtRef = measureText(mainPaint, sign, hours + ":" + minutes + ":");
		float secondsWidthAtRef = measureTextWidth(mainPaint, seconds);
		TextPaint boldPaint = new TextPaint(mainPaint);
		boldPaint.setFakeBoldText(true);
		float boldSecondsWidthAtRef = measureTextWidth(boldPaint, seconds);
		// Seconds are drawn bold (see the StyleSpan below), so the extra width of the bold seconds
		// is added to the fit width. Clamping to at least 1 keeps the division below finite.
		float worstTextWidthAtRef = Math.max(1f, fullTextWidthAtRef
				+ Math.max(0f, boldSecondsWidthAtRef - secondsWidthAtRef));

		float fitFactor = StopwatchUtils.isModernTheme ? 0.90f : 0.84f;
		if (focusMode) {
			fitFactor = StopwatchUtils.isModernTheme ? 0.94f : 0.88f;
		}
		// For example, a layoutWidth of 1000 and a worst width at reference of 500 give 200px,
		// times 0.90 (modern theme), which is 180px.
		float maxTextSizeFromWidth = (layoutWidth * REF_SIZE / worstTextWidthAtRef) * fitFactor;
		// The height cap is lower when a fraction label has to fit under the digits.
		float maxTextSizeFromHeight = contentHeight * (hasFraction
				? (focusMode ? 0.66f : 0.62f)
				: (focusMode ? 0.76f : 0.74f));
		float mainTextSize = Math.min(maxTextSizeFromWidth, maxTextSizeFromHeight);
		float smallSize = 0f;
		if (hasFraction) {
			// The fraction is at most 28% of the main size or 15% of the height, and never wider
			// than 65% of the layout width.
			float heightFittedFraction = Math.min(mainTextSize * 0.28f, contentHeight * 0.15f);
			float maxFractionFromWidth = layoutWidth * REF_SIZE
					/ Math.max(1f, fractionTextWidthAtRef) * 0.65f;
			smallSize = Math.min(heightFittedFraction, maxFractionFromWidth);
		}

		// Smaller fraction text in the flip theme.
		if (hasFraction && StopwatchUtils.isFlipTheme) {
			smallSize = smallSize * 0.82f;
		}

		// Vertical offset of the timer text.
		float baseTranslationYRatio = 0f;
		if (focusMode) {
			baseTranslationYRatio = hasFraction ? -0.024f : -0.014f;
		} else if (!hasFraction) {
			baseTranslationYRatio = -0.04f;
		} else {
			baseTranslationYRatio = -0.07f;
		}
		// A negative ratio lifts the text. In the flip theme outside focus mode, part of that lift
		// is given back.
		float translationY = contentHeight * baseTranslationYRatio;
		if (StopwatchUtils.isFlipTheme && !focusMode) {
			float zoomedReference = hasFraction ? 0.075f : 0.06f;
			translationY += contentHeight * zoomedReference;
		}

		SpannableStringBuilder sb = new SpannableStringBuilder(baseTime);
		// Called while timerText still shows the previous value. The flip spans below receive the
		// result as oldTime.
		CharSequence oldTime = animateTextChange(baseTime, timerText);
		int primaryColor = StopwatchUtils.primaryTextColor;
		int signColor = primaryColor;
		if (signLen > 0) {
			sb.setSpan(new ForegroundColorSpan(signColor),
					0,
					signLen,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// iconRes lights the hours, and either iconRes or colorRes lights the minutes and the
		// second colon. Otherwise these parts are drawn in translucent white.
		int hr = iconRes > 0 ? primaryColor : 0x66FFFFFF;
		int mn = (iconRes > 0 || colorRes > 0) ? primaryColor : 0x66FFFFFF;
		int colon = (iconRes > 0 || colorRes > 0) ? accentColor : 0x66FFFFFF;
		sb.setSpan(new ForegroundColorSpan(hr), signLen, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(hr), colon1Start, colon1End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(mn), colon1End, colon2Start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(colon), colon2Start, colon2End, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(accentColor), secondsStart, secondsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The size span starts after the sign, so the sign keeps the view's own text size.
		applySizeSpan(sb, mainTextSize, signLen, baseTime.length());
		sb.setSpan(new StyleSpan(Typeface.BOLD), secondsStart, secondsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		int flipAccent = accentColor;
		// While the timer is not running, the flip digits use getAccentColor instead of the timer
		// colour.
		if (StopwatchUtils.isFlipTheme && timerState != TimerState.RUNNING) {
			flipAccent = getAccentColor();
		}
		if (StopwatchUtils.isFlipTheme) {
			if (fullscreen) {
				// Fullscreen starts the range at 0 so the sign flips together with the hours.
				SpanHelper.applySignedFlipDigits(sb, 0, endSpan,
						hr, oldTime, 0, this::getTextScale);
			} else {
				SpanHelper.applyFlipDigits(sb, startSpan, endSpan,
						hr, oldTime, signLen, this::getTextScale);
			}
			SpanHelper.applyFlipDigits(sb, colon1End, colon2Start,
					mn, oldTime, colon1End, this::getTextScale);
			SpanHelper.applyTintedFlipDigits(sb, secondsStart, secondsEnd,
					getButtonTint(flipAccent), flipAccent, oldTime, secondsStart, this::getTextScale);
		}

		timerText.setSingleLine(true);
		timerText.setMaxLines(1);
		timerText.setMinLines(1);
		timerText.setPadding(padding, 0, padding, 0);
		timerText.setText(sb);
		timerText.setLineSpacing(0f, 1.0f);
		timerText.setTranslationY(translationY);

		// getWidth reflects the last layout pass, not the text that was just set.
		float visibleLayoutWidth = Math.max(1, timerText.getWidth()
				- timerText.getPaddingLeft() - timerText.getPaddingRight());
		float freeSpace = visibleLayoutWidth - (fullTextWidthAtRef / REF_SIZE) * mainTextSize;
		float actualTextX = timerText.getPaddingLeft() + freeSpace / 2f;
		// The end of the seconds at regular weight: the start of the text plus the width of the
		// hours and minutes, plus the width of the seconds.
		float separatorX = actualTextX + (headMinuteWidthAtRef / REF_SIZE) * mainTextSize
				+ (secondsWidthAtRef / REF_SIZE) * mainTextSize;
		positionButtons(actualTextX, separatorX);
		float fractionY = translationY - mainTextSize * 0.22f;
		float centiseconds = fractionY;
		if (StopwatchUtils.isFlipTheme && !focusMode) {
			// The flip theme places the fraction much closer to the digits.
			centiseconds = translationY - mainTextSize * 0.04f;
		}
		lastTextX = actualTextX;
		fadeOffset = centiseconds;
		positionInfo(actualTextX, centiseconds);
		if (minutesLabel != null) {
			if (hasFraction) {
				minutesLabel.setVisibility(View.VISIBLE);
				if (StopwatchUtils.isFlipTheme) {
					SpannableStringBuilder fractionBuilder = new SpannableStringBuilder(fraction);
					SpanHelper.applyFlipStyle(fractionBuilder, 0, fractionBuilder.length(),
							getButtonTint(flipAccent),
							flipAccent, StopwatchUtils.colorBackground);
					minutesLabel.setText(fractionBuilder);
				} else {
					minutesLabel.setText(fraction);
				}
				minutesLabel.setTextColor(accentColor);
				minutesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
				minutesLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				ViewGroup.LayoutParams fp = minutesLabel.getLayoutParams();
				if (fp instanceof ConstraintLayout.LayoutParams) {
					ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) fp;
					lp.baselineToBaseline = ConstraintLayout.LayoutParams.UNSET;
					lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
					// Anchoring both start and end to txt_timer with a bias of 0.5 centres the
					// label on timerText before it is translated.
					lp.topToBottom = R.id.txt_timer;
					lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
					lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
					lp.startToStart = R.id.txt_timer;
					lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
					lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
					lp.endToEnd = R.id.txt_timer;
					lp.topMargin = 0;
					lp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
					lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
					lp.horizontalBias = 0.5f;
					minutesLabel.setLayoutParams(lp);
				}
				float fractionWidth = (fractionTextWidthAtRef / REF_SIZE) * smallSize;
				// This moves the label's centre half a fraction width left of separatorX, so the
				// label's right edge lines up with the end of the seconds.
				float attachedFractionX = separatorX - fractionWidth / 2f - timerText.getWidth() / 2f;
				minutesLabel.setTranslationX(attachedFractionX);
				minutesLabel.setTranslationY(fractionY);
			} else {
				// Translations are reset so a hidden label does not keep an old offset.
				minutesLabel.setVisibility(View.GONE);
				minutesLabel.setTranslationX(0f);
				minutesLabel.setTranslationY(0f);
			}
		}
	}

	public final void layoutSeparator(View separator, int leftMargin, int topMargin, int bottomMargin) {
		if (separator == null) return;
		ViewGroup.LayoutParams params = separator.getLayoutParams();
		if (!(params instanceof ConstraintLayout.LayoutParams)) return;

		ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) params;
		// A size of 0 means match constraints: the separator fills the space from timer_separator
		// down to the parent bottom. Both left/right and start/end margins are set so the result
		// is the same in either layout direction.
		lp.width = 0;
		lp.height = 0;
		lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
		lp.topToBottom = R.id.timer_separator;
		lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
		lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
		lp.startToEnd = ConstraintLayout.LayoutParams.UNSET;
		lp.endToStart = ConstraintLayout.LayoutParams.UNSET;
		lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
		lp.leftMargin = leftMargin;
		lp.setMarginStart(leftMargin);
		lp.rightMargin = leftMargin;
		lp.setMarginEnd(leftMargin);
		lp.topMargin = topMargin;
		lp.bottomMargin = bottomMargin;
		lp.horizontalBias = 0.5f;
		lp.verticalBias = 0.5f;
		separator.setLayoutParams(lp);
	}

	public final boolean isCompactIdle() {
		return focusMode && timerState == TimerState.STOPPED && !isDelayStartRunning();
	}

	public final void applyButtonOffset(int xOffset) {
		if (editButton == null) return;
		// Saved first so that buttonWidth and the margins hold the pre-offset values the widening
		// below is based on.
		saveButtonLayout();
		if (isFocusModeActive() && xOffset > 0) {
			ViewGroup.LayoutParams raw = editButton.getLayoutParams();
			if (raw instanceof ConstraintLayout.LayoutParams) {
				// A buttonWidth of 0 means nothing was saved, so the dimension resource is used
				// instead.
				int base = buttonWidth > 0 ? buttonWidth :
						getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
				ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) raw;
				// The button grows by xOffset and its margins shrink by the same amount, so only
				// its left edge moves.
				lp.width = (int) (base + xOffset);
				lp.leftMargin = (int) (buttonLeftMargin - xOffset);
				lp.setMarginStart((int) (buttonStartMargin - xOffset));
				editButton.setLayoutParams(lp);
				editButton.setPadding(paddingLeft + xOffset, paddingTop, paddingRight, paddingBottom);
				// Marks that the button layout was changed; a later call without an offset then
				// restores it.
				layoutPending2 = true;
			}
		} else if (layoutPending2) {
			// The restore runs only when an offset was actually applied.
			applyButtonLayout();
		}
	}

	public final void applyMultiLineText(String time, boolean fullscreen) {
		if (timerText == null) return;
		TimeParts parts = parseTime(time);
		if (parts == null) return;

		// Lines: top value, optional spacer, seconds, optional fraction. For example, in the flip
		// theme without a sign, "05", "07" and "12" become "05\n \n07\n12": spacer 3..4, seconds
		// 5..7, fraction 8..10.
		int accentColor = textColor;
		if (accentColor == 0) {
			accentColor = timerData.color;
		}
		String hours = parts.hours;
		String minutes = parts.minutes;
		String seconds = parts.seconds;
		String fraction = parts.fraction;
		boolean hasFraction = parts.hasFraction;
		// When iconRes is set, the top line shows hours:minutes; otherwise it shows minutes alone.
		boolean compactTime = parts.iconRes > 0;
		int topIconRes = parts.iconRes;
		int trailingIconRes = parts.colorRes;

		String sign = fullscreen ? (StopwatchUtils.isFlipTheme ? "+" : "+\u2060") : "";

		String compactValue = compactTime ? hours + ":" + minutes : minutes;
		String compactBase = sign + compactValue;

		// Flip theme without hours: a blank spacer line sits between the top line and the seconds
		boolean needsGap = StopwatchUtils.isFlipTheme && !compactTime;
		String lineBreak = needsGap ? "\n \n" : "\n";
		String baseTime = compactBase + lineBreak + seconds + (hasFraction ? "\n" + fraction : "");

		int signLen = sign.length();

		// Range of the spacer line's blank character.
		int spacerStart = needsGap ? compactBase.length() + 1 : -1;
		int spacerEnd = needsGap ? spacerStart + 1 : -1;

		int secondsLineStart = compactBase.length() + lineBreak.length();
		int secondsLineEnd = secondsLineStart + seconds.length();
		int fractionLineStart = hasFraction ? secondsLineEnd + 1 : -1;
		int fractionLineEnd = hasFraction ? fractionLineStart + fraction.length() : -1;

		// Font sizing (use actual text composition)
		int availableWidth = getContentWidth(timerContainer, timerText);
		View displayView = timerContainer != null ? timerContainer : timerText;
		int availableHeight = displayView.getHeight();
		int padding = Math.max((int) (availableWidth * 0.07f),
				(int) (16 * getResources().getDisplayMetrics().density));
		int layoutWidth = Math.max(1, availableWidth - padding * 2);

		TextPaint mainPaint = new TextPaint(timerText.getPaint());
		mainPaint.setFakeBoldText(false);
		mainPaint.setTextSize(100f);
		float baseHeaderWidth = measureText(mainPaint, sign, compactValue);

		TextPaint boldPaint = new TextPaint(timerText.getPaint());
		boldPaint.setFakeBoldText(true);
		boldPaint.setTextSize(100f);
		float seconds100 = measureTextWidth(boldPaint, seconds);
		float fontScale = StopwatchUtils.isModernTheme ? 0.84f : 0.88f;
		// The top line is limited to 11.5% of the height and the seconds line to 24.5%.
		float textSizeMain = Math.min(layoutWidth * 100f / baseHeaderWidth * fontScale, availableHeight * 0.115f);
		float textSizeSeconds = Math.min(layoutWidth * 100f / seconds100 * fontScale, availableHeight * 0.245f);
		float size = compactTime ? textSizeMain : textSizeSeconds;
		float textSizeFraction = Math.min(availableWidth * 0.12f, availableHeight * 0.052f);

		SpannableStringBuilder sb = new SpannableStringBuilder(baseTime);
		// The fraction line is left out, so only the top line and the seconds are compared for the
		// flip animation.
		CharSequence oldTime = animateTextChange(compactBase + lineBreak + seconds, timerText);
		int primaryColor = StopwatchUtils.primaryTextColor;
		int signColor = primaryColor;
		int secondsColor = accentColor;
		int fractionColor = accentColor;

		if (signLen > 0) {
			sb.setSpan(new ForegroundColorSpan(signColor),
					0,
					signLen,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (compactTime) {
			int secondSegmentStart = signLen + hours.length();
			int separatorStart = secondSegmentStart + 1;
			int hourColor = topIconRes > 0 ? primaryColor : 0x66FFFFFF;
			int separatorSpan = (topIconRes > 0 || trailingIconRes > 0) ? primaryColor : 0x66FFFFFF;
			sb.setSpan(new ForegroundColorSpan(hourColor),
					signLen,
					secondSegmentStart,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(hourColor),
					secondSegmentStart,
					separatorStart,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Spans the two characters after the colon, which assumes minutes has two characters.
			sb.setSpan(new ForegroundColorSpan(separatorSpan),
					separatorStart,
					separatorStart + 2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			int trailingClockColor = trailingIconRes > 0 ? primaryColor : 0x66FFFFFF;
			sb.setSpan(new ForegroundColorSpan(trailingClockColor),
					signLen,
					compactBase.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		applySizeSpan(sb, size, signLen, compactBase.length());

		// Invisible, small spacer line
		if (needsGap) {
			// The spacer character is at least 10dp so the gap line never collapses.
			int spacerSize = Math.max(dpToPx(10), Math.round(textSizeSeconds * 0.052f));
			sb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
					spacerStart, spacerEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new AbsoluteSizeSpan(spacerSize),
					spacerStart, spacerEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		sb.setSpan(new ForegroundColorSpan(secondsColor),
				secondsLineStart, secondsLineEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new AbsoluteSizeSpan((int) textSizeSeconds),
				secondsLineStart, secondsLineEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new StyleSpan(Typeface.BOLD),
				secondsLineStart, secondsLineEnd,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (hasFraction) {
			sb.setSpan(new ForegroundColorSpan(fractionColor),
					fractionLineStart, fractionLineEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new AbsoluteSizeSpan((int) textSizeFraction),
					fractionLineStart, fractionLineEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		int flipAccent = accentColor;
		if (StopwatchUtils.isFlipTheme && timerState != TimerState.RUNNING) {
			flipAccent = getAccentColor();
		}

		if (StopwatchUtils.isFlipTheme) {
			if (compactTime) {
				int secondSegmentStart = signLen + hours.length();
				int separatorStart = secondSegmentStart + 1;
				int hourColor = topIconRes > 0 ? primaryColor : 0x66FFFFFF;
				int separatorSpan = (topIconRes > 0 || trailingIconRes > 0) ? primaryColor : 0x66FFFFFF;
				if (fullscreen) {
					SpanHelper.applySignedFlipDigits(sb, 0,
							secondSegmentStart,
							hourColor,
							oldTime,
							0, this::getTextScale);
				} else {
					SpanHelper.applyFlipDigits(sb, signLen,
							secondSegmentStart,
							hourColor,
							oldTime,
							signLen, this::getTextScale);
				}
				SpanHelper.applyFlipDigits(sb, separatorStart,
						separatorStart + 2,
						separatorSpan,
						oldTime,
						separatorStart, this::getTextScale);
			} else {
				int compactBudget = trailingIconRes > 0 ? primaryColor : 0x66FFFFFF;
				if (fullscreen) {
					SpanHelper.applySignedFlipDigits(sb, 0, compactBase.length(),
							compactBudget,
							oldTime,
							0, this::getTextScale);
				} else {
					SpanHelper.applyFlipDigits(sb, signLen, compactBase.length(),
							compactBudget,
							oldTime,
							signLen, this::getTextScale);
				}
			}
			SpanHelper.applyTintedFlipDigits(sb, secondsLineStart,
					secondsLineEnd,
					getButtonTint(flipAccent),
					flipAccent,
					oldTime,
					secondsLineStart, this::getTextScale);
			if (hasFraction) {
				SpanHelper.applyFlipStyle(sb, fractionLineStart,
						fractionLineEnd,
						getButtonTint(flipAccent),
						flipAccent, StopwatchUtils.colorBackground);
			}
		}

		// Min and max lines are equal so the block keeps a fixed number of rows.
		int maxLines = hasFraction ? 3 : 2;
		if (needsGap) maxLines += 1; // spacer between minutes and seconds
		timerText.setSingleLine(false);
		timerText.setMaxLines(maxLines);
		timerText.setMinLines(maxLines);
		timerText.setPadding(padding, 0, padding, 0);
		timerText.setText(sb);
		timerText.setTranslationY(focusMode ? 0f : (availableHeight * 0.012f));
		float easedBlockCompression;
		if (StopwatchUtils.isFlipTheme) {
			easedBlockCompression = hasFraction ? 0.86f : 0.92f;
		} else if (compactTime) {
			easedBlockCompression = hasFraction ? 0.96f : 0.90f;
		} else {
			easedBlockCompression = hasFraction ? 0.82f : 0.80f;
		}
		// A spacing multiplier below 1 pulls the lines closer together.
		timerText.setLineSpacing(0f, easedBlockCompression);
		// The fraction is part of this multi-line text, so the separate label is hidden.
		if (minutesLabel != null) minutesLabel.setVisibility(View.GONE);
	}
}
