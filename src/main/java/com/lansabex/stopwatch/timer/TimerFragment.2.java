package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.CustomViewPager;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.ModeOption;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.ShareDialogAdapter;

import java.util.ArrayList;
import java.util.List;

import t0.a1_2;

public class TimerFragment extends Fragment implements View.OnTouchListener, ea.e_2.i_2, SensorEventListener {

    public static TimerState timerState;
    public static TimerTableHelper.TimerData timerData;
    public TextView elapsedText;
    public TextView minutesLabel;
    public int bottomBtnBottomMargin;
    public TextView timerSetText;
    public Vibrator vibrator;
    public boolean isLocked;
    public ImageButton resetButton;
    public FragmentActivity hostActivity;
    public SharedPreferences preferences;
    public boolean fullscreenFlag;
    public TextView centerNumberText;
    public ConstraintLayout timerContainer;
    public View bigButtonBar;
    public TextView elapsedLabel;
    public TextView timerSetTitle;
    public TextView flipRepeatCard;
    public float arcProgress;
    public boolean focusMode;
    public boolean buttonLayoutSaved;
    public boolean constraintAdjusted;
    public ImageButton editButton;
    public TextView timerText;
    public HSTimerMaterialView timerView;
    public TimerListFragment timerController2;
    public ImageView playIcon;
    public int focusViewMode = 0;
    public String displayedTime = "00:00.000";
    public long elapsedMillis = 0L;
    public int textViewHash = -1;

    private static final int MODE_SWIPE = 0;
    private static final int MODE_NUMBERS = 1;

    private static final float FOCUS_COMPACT_HEIGHT_DP = 500f;

    public static final class TimeParts {
        public final String hours;
        public final String minutes;
        public final String seconds;
        public final String fraction;
        public final boolean hasFraction;
        public final int iconRes;
        public final int colorRes;

        public TimeParts(String hours, String minutes, String seconds, String fraction, boolean hasFraction, int iconRes, int colorRes) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            this.fraction = fraction;
            this.hasFraction = hasFraction;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }
    }

    private void positionButtons(float startOffset, float endOffset) {
        if (!canShowLayout()) return;

        // Use the parent's width
        View parent = (View) editButton.getParent();
        if (parent == null) return;
        int w = parent.getWidth();
        // Skipped until the parent has been measured, so callers must run this again after layout.
        if (w <= 0) return; // not laid out yet, silently skip

        // startOffset / endOffset are measured from the left edge of the timer text.
        float textLeft = timerText.getLeft();
        int startPx = Math.round(textLeft + startOffset);
        int endPx   = Math.round(textLeft + endOffset);

        // Clamp both positions to the parent's width
        int wrapLeft  = Math.max(0, Math.min(w, startPx));
        // After clamping, both edges lie within 0..w, so neither margin can go negative or push a
        // button off-screen.
        int wrapRight = Math.max(0, Math.min(w, endPx));

        // Edit button: pin its left edge to the left position
        {
            ViewGroup.LayoutParams lp = editButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams c = (ConstraintLayout.LayoutParams) lp;
                // Both the start and left margins are set so the position holds whichever margin
                // the layout reads.
                c.setMarginStart(wrapLeft);
                c.leftMargin = wrapLeft;
                editButton.setLayoutParams(c);
            }
        }

        // Reset button: pin its right edge to the right position
        {
            ViewGroup.LayoutParams lp = resetButton.getLayoutParams();
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams c = (ConstraintLayout.LayoutParams) lp;
                // The right edge is turned into a distance from the parent's right side. For
                // example, w = 1080 and wrapRight = 900 give a 180px end margin.
                int endMargin = Math.max(0, w - wrapRight);
                c.setMarginEnd(endMargin);
                c.rightMargin = endMargin;
                resetButton.setLayoutParams(c);
            }
        }
    }

    private void resume() {
        // Captured before findTimerPage runs, so stopTimer receives this timer data even if
        // timerData is reassigned during the page lookup.
        TimerTableHelper.TimerData prev = timerData;
        findTimerPage();
        timerController2.stopTimer(prev);
        saveTimerState();
        if (MainActivity.resumeBeepEnabled) StopwatchUtils.playBeep(I());
        SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
        // Only when the lock-start row was saved as checked is the lock state restored after
        // resuming.
        if (prefs.getBoolean("lockTmArray_3", false)) restoreLockState(prefs);
    }

    private void hideSystemBars() {
        if (!focusMode || !q0()) return;
        if (C() != null) {
            if (C() instanceof MainActivity) ((MainActivity) C()).setFocusHidden(true);

            View appbar = C().findViewById(R.id.appbar);
            if (appbar != null) appbar.setVisibility(View.GONE);
            View toolbar = C().findViewById(R.id.toolbar);
            if (toolbar != null) toolbar.setVisibility(View.GONE);
            Window window = C().getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (decor != null) applyStatusBarStyle(window, decor);
            }
        }
        // Insets and padding are updated even when no activity is attached.
        applyWindowInsets();
        updateDefaultPadding();
    }

    private boolean isInsideProgress(int touchX, int touchY) {
        if (timerView == null) return false;
        int centerX = timerView.centerX;
        int centerY = timerView.centerY;
        float radius = timerView.faceRadius;
        // This tests the face's bounding square, not the circle, so corners outside the round face
        // still count. Left and top edges are inclusive and right and bottom exclusive: centre 500
        // with radius 200 accepts x from 300 to 699.
        if (touchX < centerX - radius || touchX >= centerX + radius) return false;
        if (touchY < centerY - radius || touchY >= centerY + radius) return false;
        return true;
    }

    private void refreshDisplay() {
        if (!q0() || focusMode) return;
        View root = l0();
        if (root != null) {
            if (timerContainer == null) {
                timerContainer = root.findViewById(R.id.timer_container);
            }
            a1_2.e0(root);
            if (timerContainer != null) a1_2.e0(timerContainer);
            updateDefaultPadding();
            updateControls2();
            refreshState();
            if (displayedTime != null) {
                updateDisplay(displayedTime, elapsedMillis, fullscreenFlag);
            } else if (timerData != null) {
                // Duration is in seconds, so 90 becomes 90000 ms; negative durations show as zero.
                // This branch only runs after displayedTime has been set to null, since it starts
                // as "00:00.000".
                long remaining = Math.max(0L, timerData.duration * 1000L);
                updateDisplay(StopwatchUtils.formatElapsed(remaining), remaining, false);
            }
            // Runs after updateDisplay so the offsets are reset against the newly drawn text.
            scheduleOffsetReset();
        }
    }

    private void layoutButtons() {
        if (!q0()) return;
        if (I() == null || !isTimerMode()) return;
        if (bigButtonBar == null || editButton == null || resetButton == null) return;
        ViewGroup.LayoutParams containerParams = bigButtonBar.getLayoutParams();
        if (!(containerParams instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams containerCl = (ConstraintLayout.LayoutParams) containerParams;

        // Inset the buttons by half of the bar's spare height, at least 6dp.
        int containerH = getBottomButtonHeight();
        // A height of 0 or below (match-constraint, MATCH_PARENT or WRAP_CONTENT) has no pixel
        // value, so 66dp is assumed. A 66dp bar with a 48dp button gives a 9dp offset, and the
        // offset is never under 6dp.
        int containerHeightPx = containerCl.height <= 0
                ? dpToPx(66)
                : containerCl.height;
        int verticalOffsetPx = Math.max(dpToPx(6), (containerHeightPx - containerH) / 2);
        int buttonBottomPx = containerCl.bottomMargin + verticalOffsetPx;

        View parent = (View) bigButtonBar.getParent();
        int parentWidth = (parent != null) ? parent.getWidth() : 0;
        int containerW = containerCl.width > 0 ? containerCl.width : bigButtonBar.getWidth();
        // In compact landscape the side gap needs measured widths, so the layout is retried
        // through updateButtonBar after the next layout pass.
        if (isLandscapeCompact() && (parentWidth <= 0 || containerW <= 0)) {
            bigButtonBar.post(() -> {
                updateButtonBar();
            });
            return;
        }

        // In compact landscape the side inset is the gap between the centred bar and the parent's edge.
        int sideGapPx = isLandscapeCompact() && parentWidth > 0 && containerW > 0
                ? Math.max(0, (parentWidth - containerW) / 2)
                : 0;
        int leftBasePx = isLandscapeCompact() ? sideGapPx : containerCl.leftMargin;
        int rightBasePx = isLandscapeCompact() ? sideGapPx : containerCl.rightMargin;

        // Edit button on the left side
        layoutButtonView(editButton, leftBasePx + verticalOffsetPx, 0, buttonBottomPx);

        // Reset button on the right side
        layoutButtonView(resetButton, 0, rightBasePx + verticalOffsetPx, buttonBottomPx);

        // Keep the timer icon on the same bottom line as the buttons.
        layoutTimerIcon(buttonBottomPx);
    }

    private void reapplyContainerLayout() {
        // Skipped in landscape and focus mode, which manage their own container layout.
        if (!q0() || timerContainer == null || isLandscape() || focusMode) return;
        a1_2.e0(timerContainer);
        updateDefaultPadding();
    }

    private void applyBottomButtonLayout(View button) {
        // The modern theme keeps its own button layout, so only the other themes get the fixed
        // bottom-button size and offset.
        if (button == null || StopwatchUtils.isModernTheme) return;
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;
        cl.l = ConstraintLayout.LayoutParams.PARENT_ID;

        cl.bottomMargin = getStartOffsetPx();
        cl.width = c0().getDimensionPixelSize(R.dimen.bottom_btn_width);

        cl.height = c0().getDimensionPixelSize(R.dimen.bottom_btn_height);
        button.setLayoutParams(cl);
    }

    @Nullable
    private CharSequence buildLabel(String text) {
        if (StopwatchUtils.hideInvalidVisible) {
            Drawable crown = g.a_2.b(K1(), R.drawable.crown_premium_24px);
            if (crown != null) {
                int px = (int) (14 * c0().getDisplayMetrics().density);
                crown.setBounds(0, 0, px, px);
                SpannableStringBuilder builder = new SpannableStringBuilder(text).append("   ");
                // Three spaces are appended and only the last one carries the 14dp crown image,
                // which leaves two plain spaces between the text and the icon.
                int start = builder.length() - 1;
                builder.setSpan(new ImageSpan(crown, ImageSpan.ALIGN_BOTTOM), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return builder;
            }
        }
        return text;
    }

    private void showLockDialog() {
        final List<ModeOption> options = new ArrayList<>();
        options.add(new ModeOption(c0().getString(R.string.start) + "/" + c0().getString(R.string.pause), R.drawable.baseline_play_arrow_24));
        options.add(new ModeOption(c0().getString(R.string.reset), R.drawable.ic_replay_dialog_24dp));
        options.add(new ModeOption(c0().getString(R.string.edit), R.drawable.ic_edit_24dp));
        options.add(new ModeOption(c0().getString(R.string.lock_start), 0));

        // Read saved lock state
        final SharedPreferences prefs = MainActivity.activeInstance.getPreferences(Context.MODE_PRIVATE);
        // The saved size is used as the row count here, so it must not exceed 4; index i maps to
        // options.get(i), and "lockTmArray_3" is the lock-start row.
        int savedCount = prefs.getInt("lockTmArray_size", 0);
        boolean[] checkedArray = new boolean[savedCount];
        int anyChecked = 0;
        for (int i = 0; i < savedCount; i++) {
            checkedArray[i] = prefs.getBoolean("lockTmArray_" + i, false);
            if (checkedArray[i]) anyChecked++;
            options.get(i).setChecked(checkedArray[i]);
        }
        // Default when nothing is saved: check the start, reset and edit rows
        if (anyChecked <= 0) {
            options.get(0).setChecked(true); // start row
            options.get(1).setChecked(true); // reset row
            options.get(2).setChecked(true); // edit row
        }

        // Requires timerData to be non-null; its colour tints the adapter and the neutral button.
        ShareDialogAdapter adapter = new ShareDialogAdapter(I(), options, timerData.color);

        final int dialogTint = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground
                : StopwatchUtils.primaryTextColor;

        // Returns without showing anything if the fragment is detached.
        if (hostActivity == null) return;

        final w6.b_2 builder = new w6.b_2(hostActivity)
                .v(c0().getString(R.string.lock_buttons))
                .F(R.drawable.outline_lock_24)
                .c(adapter, null)
                .Q(android.R.string.ok, null)
                .l(c0().getString(R.string.cancel_btn), (d, w) -> {});

        // OFF button only appears while the UI is locked or the lock-start row is checked
        if (isLocked || options.get(3).isChecked()) {
            // Clearing row 3 in both the list and the preferences keeps the dialog and the stored
            // lock-start flag in step before the UI is finished.
            builder.N("OFF", (d, w) -> {
                SharedPreferences.Editor editor = prefs.edit();
                options.get(3).setChecked(false);
                editor.putBoolean("lockTmArray_3", false);
                editor.apply();
                TimerFragment.finishTimerUi(TimerFragment.this);
            });
        }

        final AlertDialog dialog = builder.a();
        if (builder.z() != null) builder.z().setTint(dialogTint);
        dialog.setOnShowListener(new DialogShowListener(this, dialog, prefs, adapter));

        dialog.show();
        // getButton only returns the dialog's buttons after show() has built its views, so this
        // call must stay after show().
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setTextColor(timerData.color);
    }

    private void saveFocusViewMode() {
        if (C() == null) return;
        SharedPreferences prefs = C().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tm_focus_view_mode", focusViewMode);
        editor.apply();
    }

    private void animatePulse() {
        if (timerText == null) return;

        // Cancelling and resetting first stops rapid repeat calls from stacking scales. The full
        // pulse takes 120 + 180 = 300 ms.
        timerText.animate().cancel();
        timerText.setRotationX(0f);
        timerText.setScaleX(1f);
        timerText.setScaleY(1f);

        // Quick pop-out then back
        timerText.animate()
                .scaleX(1.12f)
                .scaleY(1.12f)
                .setDuration(120)
                .withEndAction(() -> {
                    // The view may be cleared during the first 120 ms, so it is checked again
                    // before the second phase.
                    if (timerText == null) return;
                    timerText.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(180)
                            .start();
                })
                .start();
    }

    /**
     * Loads {@code drawableRes} and optionally tints it or stacks extra layers.
     *
     * @param drawableRes       drawable to load
     * @param tint              colour tint, or null to clear any colour filter
     * @param addShine          when true, also stacks the start_btn_shine drawable on top
     * @param addDelayIndicator when true, also stacks a badge showing the start delay
     */
    @Nullable
    private Drawable buildButtonBackground(int drawableRes, @Nullable Integer tint, boolean addShine, boolean addDelayIndicator) {
        if (I() == null) return null;
        Drawable base = i0.a_2.e(I(), drawableRes);
        if (base == null) return null;

        // Retro buttons are wrapped and tinted with SRC_IN; all other buttons are
        // tinted with MULTIPLY.
        boolean retroMask = drawableRes == R.drawable.start_retro_btn
                || drawableRes == R.drawable.pause_retro_btn;
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        Drawable mainDrawable = retroMask
                ? l0.a_2.r(base.mutate())
                : base.mutate();
        if (tint != null) {
            PorterDuff.Mode mode = retroMask
                    ? PorterDuff.Mode.SRC_IN
                    : PorterDuff.Mode.MULTIPLY;
            if (retroMask) {
                l0.a_2.n(mainDrawable, tint);
                l0.a_2.p(mainDrawable, mode);
            }
            mainDrawable.setColorFilter(tint, mode);
        } else {
            mainDrawable.clearColorFilter();
        }

        ArrayList<Drawable> layers = new ArrayList<>();
        layers.add(mainDrawable);
        if (addShine) {
            Drawable shine = i0.a_2.e(I(), R.drawable.start_btn_shine);
            if (shine != null) layers.add(shine.mutate());
        }
        if (addDelayIndicator && preferences != null) {
            // The stored delay is clamped to at least 1 second and defaults to 3 when unset.
            long delaySeconds = Math.max(1L, Math.round(preferences.getLong("TIMER_DELAY_START_TIME", 3L)));
            int badgeAccent = tint != null ? tint : getDisplayColor();
            layers.add(new NumberBadgeDrawable(
                    (int) delaySeconds,
                    badgeAccent,
                    getContrastTint()));
        }
        // With no extra layers the tinted drawable is returned as-is, with no LayerDrawable
        // wrapper.
        if (layers.size() == 1) return layers.get(0);
        LayerDrawable layerDrawable = new LayerDrawable(layers.toArray(new Drawable[0]));
        // The badge is always the last layer. With a 56px button at density 1, ringSize = round(56
        // * 1.18) = 66 and inset = 3, so the right and bottom insets are 66 - 3 - 22 = 41, which
        // keeps the badge in the top-left corner.
        if (addDelayIndicator && !layers.isEmpty()) {
            int ringSize = Math.round(c0().getDimensionPixelSize(R.dimen.bottom_btn_height) * 1.18f);
            int inset = dpToPx(3);
            int bottomInset = Math.max(inset, ringSize - inset - dpToPx(22));
            layerDrawable.setLayerInset(layers.size() - 1, inset, inset, bottomInset, bottomInset);
        }
        return layerDrawable;
    }

    private float measureTextWidth(TextPaint paint, String text) {
        if (!StopwatchUtils.isFlipTheme || text == null) {
            return Math.max(1f, paint.measureText(text == null ? "" : text));
        }
        // Flip theme: add extra space after each group of digits; a '+' counts at about half its width.
        float extraSeparatorSpace = paint.getTextSize() * 0.56f;
        float total = 0f;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                int j = i;
                while (j < text.length() && Character.isDigit(text.charAt(j))) j++;
                String token = text.substring(i, j);
                total += paint.measureText(token) + extraSeparatorSpace;
                i = j - 1;
            } else {
                String token = String.valueOf(c);
                float charWidth = "+".equals(token) ? paint.measureText(token) * 0.48f : paint.measureText(token);
                total += charWidth;
            }
        }
        // The result is never below 1, even for empty or null text.
        return Math.max(1f, total);
    }

    private void saveTimerState() {
        if (I() == null) return;
        SharedPreferences.Editor editor = I().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).edit();
        // String.valueOf stores the enum name, or "null" when no state is set. timerData must be
        // non-null for the next two lines.
        editor.putString("timerStatus", String.valueOf(timerState));
        editor.putLong("selectedTimerId", timerData.id);
        editor.putInt("selectedTimerColor", timerData.color); // Save active timer color
        editor.apply();

        // Push the updated state to home-screen widgets
        TimerWidgetProvider.updateAllWidgets(I().getApplicationContext());
    }

    public static void callRefreshTimerDisplay(TimerFragment fragment) {
        fragment.refreshTimerDisplay();
    }

    private void adjustFocusLayout() {
        if (!q0() || l0() == null) return;
        if (!isLandscape()) return;

        if (focusViewMode != MODE_SWIPE || focusMode) {
            animateLabels();
            return;
        }
        View root = l0();
        int heightPx = root.getHeight();
        // Before layout the height is 0, so the method re-posts itself until the root has been
        // measured.
        if (heightPx <= 0) {
            root.post(this::adjustFocusLayout);
            return;
        }
        // Shrink labels and digits as the height drops below the compact threshold.
        float heightDp = heightPx / c0().getDisplayMetrics().density;
        float normalized = 0f;
        if (heightDp < FOCUS_COMPACT_HEIGHT_DP) {
            normalized = Math.min(1f, Math.max(0f, (FOCUS_COMPACT_HEIGHT_DP - heightDp) / (FOCUS_COMPACT_HEIGHT_DP - 240f)));
        }

        float timerScale = 11f;
        float minutesScale = timerScale - normalized * 0.45f;

        float digitScale = 28f - normalized * 1.8f;

        int innerMargin = dpToPx(2 + Math.round(normalized * 2f));
        int stackGap = dpToPx(30 + Math.round(normalized * 34f));
        float offset = -dpToPx(2 + Math.round(normalized * 8f));

        styleTextView(timerSetTitle, true, minutesScale, offset);
        styleTextView(elapsedLabel, false, minutesScale, offset);
        styleTextViewWithMargins(timerSetText, true, digitScale, innerMargin, stackGap, offset);
        styleTextViewWithMargins(elapsedText, false, digitScale, innerMargin, stackGap, offset);
    }

    private Drawable buildRingDrawable(int color) {
        GradientDrawable ring = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{StopwatchUtils.lighten(color, 0.30), color, StopwatchUtils.darken(color)});
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(dpToPx(1), k0.a_2.c(color, Color.BLACK, 0.45f));
        return ring;
    }

    private void saveUiLocked() {
        SharedPreferences.Editor editor = hostActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("tmUiLocked", isLocked);
        editor.apply();
    }

    public static Vibrator getVibrator(TimerFragment fragment) {
        return fragment.vibrator;
    }

    private void resetTimerLayout() {
        if (timerView == null || isLandscape()) return;

        ViewGroup.LayoutParams lp = timerView.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;

            // Anchor two constraints to the parent, clear the other two and drop all margins.
            cl.i = ConstraintLayout.LayoutParams.PARENT_ID;
            cl.j = ConstraintLayout.LayoutParams.UNSET;
            cl.k = ConstraintLayout.LayoutParams.UNSET;
            cl.l = ConstraintLayout.LayoutParams.PARENT_ID;
            cl.leftMargin   = 0;
            cl.topMargin    = 0;
            cl.rightMargin  = 0;
            cl.bottomMargin = 0;

            cl.H = 0.5f;

            timerView.setLayoutParams(cl);
            copyLayoutParams();
            layoutTimerView2();
        }
    }

    private void scheduleFocusLayout() {
        if (focusMode || focusViewMode != MODE_NUMBERS || !isAttached()) return;

        View anchor = bigButtonBar != null ? bigButtonBar : (playIcon != null ? playIcon : timerContainer);
        if (anchor == null) return;

        anchor.post(() -> {
            // State may change before the posted block runs, so the same conditions are checked
            // again here.
            if (!isAttached() || focusMode || focusViewMode != MODE_NUMBERS) return;

            if (shouldShowStartButton()) refreshBottomLayoutDefault();
            else layoutEditIcon();
            refreshButtons();
            updateButtonBar();
            updateFocusPanel();
            resetLayoutOffsets();
        });
    }

    public static SharedPreferences getPrefs(TimerFragment fragment) {
        return fragment.preferences;
    }

    private Drawable buildTintedDrawable(int color) {

        // Darkened twice for the clock icon colour.
        int clock = StopwatchUtils.darken(
                StopwatchUtils.darken(
                        color));
        return new ClockIconDrawable(clock);
    }

    private void handleStartClick() {
        // In flip-theme focus number view, the button does nothing unless the timer is stopped.
        if (StopwatchUtils.isFlipTheme && focusMode && focusViewMode == MODE_NUMBERS && timerState != TimerState.STOPPED) {
            return;
        }

        // Vibration fires before the swipe and lock checks, so a tap that is then ignored still
        // vibrates.
        if (MainActivity.vibrateOnTapEnabled && vibrator != null) vibrator.vibrate(40);
        if (!CustomViewPager.swipeEnabled && !focusMode) return;
        // Only the start/pause row ("lockTmArray_0") blocks this button while locked; the other
        // rows are checked elsewhere.
        if (isLocked && hostActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("lockTmArray_0", false)) {
            showUnlockDialog();
            return;
        }
        // RUNNING goes to applyTimerSettings, PAUSED resumes, and STOPPED or null starts.
        if (timerState == TimerState.RUNNING) applyTimerSettings();
        else if (timerState == TimerState.PAUSED) resume();
        else startOrResume();
    }

    private void applyFullscreenDelayed(Window window, View decor) {
        if (!focusMode) return;
        decor.post(() -> applyStatusBarStyle(window, decor));
        // The style is re-applied at 0, 120 and 260 ms, so it takes effect even if it is
        // overwritten during the window transition.
        decor.postDelayed(() -> applyStatusBarStyle(window, decor), 120);
        decor.postDelayed(() -> applyStatusBarStyle(window, decor), 260);
    }

    public static void callUpdateTimeTextSize(TimerFragment fragment) {
        fragment.updateTimeTextSize();
    }

    private void updateTextSizeCache() {
        if (centerNumberText == null) return;
        // The identity hash detects a replaced TextView. The text size is re-read only when the
        // instance changes, so later size changes on the same view are not picked up here.
        int hash = System.identityHashCode(centerNumberText);
        if (textViewHash != hash) {
            textViewHash = hash;
            arcProgress = centerNumberText.getTextSize();
        }
    }

    private void scheduleHideBars() {
        if (!focusMode || !q0()) return;
        View target = timerContainer != null ? timerContainer : l0();
        if (target == null) return;
        target.post(this::hideSystemBars);
        // Same 0 / 120 / 260 ms repeat as applyFullscreenDelayed, re-hiding bars that reappear
        // during the transition.
        target.postDelayed(this::hideSystemBars, 120);
        target.postDelayed(this::hideSystemBars, 260);
    }

    private void layoutEditIcon() {
        if (playIcon == null) return;
        // In compact portrait outside timer mode the bottom buttons are laid out instead, and the
        // icon's params are left untouched.
        if (isPortraitCompact() && !isTimerMode()) {
            layoutBottomButtons();
            return;
        }
        ViewGroup.LayoutParams lp = playIcon.getLayoutParams();
        if (!(lp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) lp;

        cl.i = ConstraintLayout.LayoutParams.UNSET;
        cl.j = ConstraintLayout.LayoutParams.UNSET;
        cl.k   = ConstraintLayout.LayoutParams.UNSET;
        cl.l  = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.t     = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.s   = ConstraintLayout.LayoutParams.UNSET;
        cl.u    = ConstraintLayout.LayoutParams.UNSET;
        cl.v  = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.leftMargin = 0;
        cl.topMargin = 0;
        cl.rightMargin = 0;
        cl.bottomMargin = getStartOffsetPx();

        if (isTimerMode()) {
            int size = getBottomButtonHeight();
            cl.width = size;
            cl.height = size;
            playIcon.setLayoutParams(cl);
            playIcon.setAlpha(1f);
        } else {
            int heightPx = c0().getDimensionPixelSize(R.dimen.bottom_btn_height);
            int widthPx = c0().getDimensionPixelSize(R.dimen.bottom_btn_width);
            int edgeSize = (int) (24 * c0().getDisplayMetrics().density);
            // Modern-theme icons are square: the button height in landscape, otherwise 82% of it
            // but at least 24dp. For example, 56px gives 46px.
            int size = isLandscape() ? heightPx : Math.max(edgeSize, Math.round(heightPx * 0.82f));
            cl.width = StopwatchUtils.isModernTheme ? size : widthPx;
            cl.height = StopwatchUtils.isModernTheme ? size : heightPx;
            playIcon.setLayoutParams(cl);
        }
    }


}
