package com.lansabex.stopwatch.timer;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import compat.PermissionCheck;
import app.picker.TimerSettingsDialog;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import java.util.Locale;

public class TimerFragment extends Fragment implements View.OnTouchListener,
SensorEventListener,
TimerSettingsDialog.OnTimerAcceptListener
{

	private static final String TIMER_DELAY_START_STATE = "TIMER_DELAY_START_STATE";

	public Handler handler = new Handler();
	public TextView hintText;
	public Snackbar snackbar;
	public Snackbar noneSnackbar;

	public boolean isDismissed;
	public SensorManager sensorManager;

	public ImageButton resetButton;
	public ImageView playIcon;

	public androidx.constraintlayout.widget.ConstraintLayout timerContainer;
	public ImageButton editButton;
	public View contentView;

	public boolean isLocked;
	public FragmentActivity hostActivity;
	public int textColor;
	
	public TimerListFragment timerController2;
	
	public boolean buttonLayoutSaved;
	public int focusViewMode = 0;

	public int buttonWidth;
	public int buttonHeight;
	public int buttonLeftMargin;
	public int buttonBottomMargin;
	public int buttonStartMargin;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;

	
	public TextView timerText;
	public TextView minutesLabel;
	public TextView hoursSecondsLabel;
	public TextView secondsLabel;
	public TextView centerNumberText;
	public TextView fractionText;
	public TextView timerSetTitle;
	public TextView timerSetText;
	public TextView elapsedLabel;
	public TextView elapsedText;
	public TextView durationText;
	public HSTimerMaterialView timerView;
	public DelayStartArcView delayArcView;
	public boolean constraintAdjusted;

	public static TimerState timerState;
	public static TimerTableHelper.TimerData timerData;
	public boolean focusMode;
	public static com.lansabex.stopwatch.DelayStartState delayStartState;

	public SharedPreferences preferences;
	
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

	// The prefix is drawn at 28% of the value size unless the flip theme is active.
	public final float measureText(TextPaint paint, String prefix, String valueText) {
		float valueWidth = measureTextWidth(paint, valueText);
		if (prefix == null || prefix.isEmpty()) {
			return valueWidth;
		}
		// The flip theme draws the prefix at full size, so it is measured together with the value.
		if (com.lansabex.stopwatch.StopwatchUtils.isFlipTheme) {
			return measureTextWidth(paint, prefix + valueText);
		}
		float prefixWidth = measureTextWidth(paint, prefix);
		// The prefix counts at 28% of its full width to match applySizeSpan. For example, value
		// 100px and prefix 40px give 100 + 11.2 = 111.2. The result is never below 1.
		return Math.max(1f, valueWidth + prefixWidth * 0.28f);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        if(item.getItemId() == R.id.menu_lock_ui){
			showLockDialog();
		}else if(item.getItemId() == R.id.menu_delay_start) {
			showDelayStartDialog();
		}else if(item.getItemId() == R.id.menu_focus_mode) {
			startTimerWithPremiumCheck();
		}else if(item.getItemId() == R.id.menu_focus_layout) {
			showLayoutDialog();
		} 
		return super.onOptionsItemSelected(item);
	}


	public final Drawable createButtonDrawable(int color)
	{

		// Returns null without a context or when either base drawable cannot be built. Callers
		// must handle that.
		if(getContext() == null) {
			return null;
		}
		Drawable bg = buildRingDrawable(color);
		Drawable fill = buildTintedDrawable(color);
		if(bg == null || fill == null) {
			return null;
		}

		Drawable shine = null;
		Drawable s = PermissionCheck.getDrawable(getContext(), R.drawable.start_btn_shine);
		if (s != null) {
			shine = s.mutate();
		}

		ArcDrawable arc = new ArcDrawable(color);
		// The arc is always the top layer. Its index depends on whether the shine drawable loaded,
		// so the insets below must use the same index.
		int arcLayerIndex;
		android.graphics.drawable.LayerDrawable layer;
		if (shine != null) {
			layer = new android.graphics.drawable.LayerDrawable(
				new Drawable[]{bg, shine, fill, arc}
			);
			arcLayerIndex = 3;
		} else {
			layer = new android.graphics.drawable.LayerDrawable(
				new Drawable[]{bg, fill, arc}
			);
			arcLayerIndex = 2;
		}

		// This is clamped to 1 so an unmeasured button height of 0 still gives a valid inset.
		int btnH = Math.max(1, getBottomButtonHeight());
		int base = dpToPx(15);
		// The fill sits inside the ring by the base inset plus 32% of the button height. For
		// example, a height of 100px gives an extra 32px on every side. The arc layer keeps inset
		// 0, so it covers the full bounds.
		int arcHalfH = Math.round(btnH * 0.32f);
		layer.setLayerInset(0, base, base, base, base);
		if (shine != null) {
			layer.setLayerInset(1, base, base, base, base);
			int fillInset = base + arcHalfH;
			layer.setLayerInset(2, fillInset, fillInset, fillInset, fillInset);
		} else {
			int fillInset = base + arcHalfH;
			layer.setLayerInset(1, fillInset, fillInset, fillInset, fillInset);
		}
		layer.setLayerInset(arcLayerIndex, 0, 0, 0, 0);
		return layer;
	}
	
	

	public void handleVolumeKey(int keyCode)
	{

		// 24 and 25 are the Android volume-up and volume-down key codes. This needs noneSnackbar,
		// which onResume creates only when volume control is enabled.
		if(keyCode == 25 || keyCode == 24)
		{
			String action = keyCode == 25 ? MainActivity.volumeDownTimerAction :
				MainActivity.volumeUpTimerAction;
			// An unknown action, or a start_pause press in a state other than running, paused or
			// stopped, leaves the previous snackbar text and shows it again.
			switch(action)
			{
				case "15sec":
					noneSnackbar.setText("+15 sec");
					addSeconds(15, noneSnackbar);
					break;

				case "1min":
					noneSnackbar.setText("+1 min");
					addSeconds(60, noneSnackbar);
					break;

				case "restart":
					reset(false);
					resetViews();
					if(MainActivity.beepEnabled)
						StopwatchUtils.playBeep(getContext());
					noneSnackbar.setText(getResources().getString(R.string.reset));
					break;

				case "start_pause":
					if(timerState.equals(TimerState.RUNNING))
					{			
						applyTimerSettings();
						noneSnackbar.setText(getResources().getString(R.string.pause));
					}
					else{
						if(timerState.equals(TimerState.PAUSED))
						{
							resume();
							noneSnackbar.setText(getResources().getString(R.string.resume));
						}
						else if(timerState.equals(TimerState.STOPPED))
						{
							startOrResume();
							noneSnackbar.setText(getResources().getString(R.string.start));
						}
					}
					break;
				case "none":
					noneSnackbar.setText(getResources().getString(R.string.none));
					break;
			}

			noneSnackbar.show();
		}

	}

	public final void hideAllViews() {
		// Each view is null-checked because any of them may not be bound yet.
		if (timerText != null) timerText.setVisibility(View.GONE);
		if (minutesLabel != null) minutesLabel.setVisibility(View.GONE);
		if (hoursSecondsLabel != null) hoursSecondsLabel.setVisibility(View.GONE);
		if (secondsLabel != null) secondsLabel.setVisibility(View.GONE);
		if (timerSetTitle != null) timerSetTitle.setVisibility(View.GONE);
		if (timerSetText != null) timerSetText.setVisibility(View.GONE);
		if (elapsedLabel != null) elapsedLabel.setVisibility(View.GONE);
		if (elapsedText != null) elapsedText.setVisibility(View.GONE);
		if (durationText != null) durationText.setVisibility(View.GONE);
		if (fractionText != null) fractionText.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Only a running delay start is saved, marked as IN_BACKGROUND. The other states are not
		// written.
		if(!delayStartState.equals(DelayStartState.INACTIVE))
			if(delayStartState.equals(DelayStartState.RUNNING)) {
				SharedPreferences.Editor ed = preferences.edit();
				ed.putString(TIMER_DELAY_START_STATE, String.valueOf(DelayStartState.IN_BACKGROUND));
				ed.apply();
			}
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
            // Pending sensorRunnable posts are dropped together with the listener, so no proximity
            // action fires after pause.
            handler.removeCallbacks(sensorRunnable);
		}
	}
	
	public final void applySizeSpan(SpannableStringBuilder ssb, float textSize, int prefixLen, int totalLen) {
		// An empty range sets no spans at all.
		if (totalLen <= 0) return;
		// The prefix length is clamped to the range 0..totalLen, so a bad prefixLen can never
		// produce an out-of-range span.
		int safePrefix = Math.max(0, Math.min(prefixLen, totalLen));
		if (safePrefix <= 0 || com.lansabex.stopwatch.StopwatchUtils.isFlipTheme) {
			ssb.setSpan(new AbsoluteSizeSpan((int) textSize), 0, totalLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return;
		}
		if (safePrefix > 0) {
			// The prefix is drawn at 28% of the text size, at least 1px. For example, a text size
			// of 100 gives a prefix of 28px.
			ssb.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(textSize * 0.28f))), 0, safePrefix, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (safePrefix < totalLen) {
			ssb.setSpan(new AbsoluteSizeSpan((int) textSize), safePrefix, totalLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	
	

	public final TimeParts parseTime(String time) {
		if (time == null) {
			return null;
		}

		String trimmed = time.trim();
		if (trimmed.isEmpty()) {
			return null;
		}

		// The leading sign is stripped before splitting and is not carried into the result, so
		// "+01:02:03" and "01:02:03" give the same parts.
		String body = trimmed.startsWith("+") || trimmed.startsWith("-") ? trimmed.substring(1) : trimmed;
		String[] parts = body.split(":");
		// Fewer than three colon fields gives null. Any fields after the third are ignored.
		if (parts.length < 3) {
			return null;
		}

		String hoursRaw = parts[0].trim();
		String minutesRaw = parts[1].trim();
		String secondsRaw = parts[2].trim();
		if (hoursRaw.isEmpty() || minutesRaw.isEmpty() || secondsRaw.isEmpty()) {
			return null;
		}

		String fraction = "";
		int dotIndex = secondsRaw.indexOf('.');
		if (dotIndex >= 0) {
			// The fraction keeps its dot. For example, "05.25" gives seconds "05" and fraction
			// ".25".
			fraction = secondsRaw.substring(dotIndex);
			secondsRaw = secondsRaw.substring(0, dotIndex);
		}

			try {
				int hours = Integer.parseInt(hoursRaw);
				int minutes = Integer.parseInt(minutesRaw);
				int seconds = Integer.parseInt(secondsRaw);
				// Only minutes and seconds are checked for being negative. Minutes and seconds are
				// padded to two digits ("7" becomes "07"), but values above 59 pass through ("75"
				// stays "75"). Hours keep their raw text.
				if (minutes < 0 || seconds < 0) {
					return null;
				}
			return new TimeParts(hoursRaw,
			String.format(Locale.US, "%02d", minutes),
			String.format(Locale.US, "%02d", seconds),
			fraction,
			!fraction.isEmpty(),
			hours,
			minutes);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	public final void saveButtonLayout() {
		// The geometry is captured only once. Later calls do nothing, so the values stay the
		// original layout rather than one already changed by setBottomButtonOffset.
		if (editButton == null || buttonLayoutSaved) {
			return;
		}
			
		ViewGroup.LayoutParams params = editButton.getLayoutParams();
		if (params instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
			buttonWidth = clp.width;
			buttonHeight = clp.height;
			buttonLeftMargin = clp.leftMargin;
			buttonBottomMargin = clp.bottomMargin;
			buttonStartMargin = clp.getMarginStart();
		} else {
			buttonWidth = getResources().getDimensionPixelSize(R.dimen.bottom_btn_width);
			buttonHeight = getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
			buttonLeftMargin = 0;
			buttonBottomMargin = 0;
			buttonStartMargin = 0;
		}

		paddingLeft = editButton.getPaddingLeft();
		paddingTop = editButton.getPaddingTop();
		paddingRight = editButton.getPaddingRight();
		paddingBottom = editButton.getPaddingBottom();
		buttonLayoutSaved = true;
	}

	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
        if(isLocked)
            try{
			    menu.findItem(R.id.menu_lock_ui).setIcon(R.drawable.outline_lock_24);
                // The icon is mutated before tinting so the shared drawable is not recoloured
                // elsewhere. Any failure is logged and the menu is still shown.
                menu.findItem(R.id.menu_lock_ui).getIcon().mutate().setTint(timerData.color);
            }catch(Exception ex){
                Log.e("Timer", "onPrepareOptionsMenu error");
            }
	}
	
	public final void updateArcColor() {
		if (delayArcView == null) return;
		// Without timer data the arc falls back to colorPrimary. It redraws only when the colour
		// actually changes.
		int color = timerData != null ? timerData.color : com.lansabex.stopwatch.StopwatchUtils.colorPrimary;
		if (delayArcView.color != color) {
			delayArcView.color = color;
			delayArcView.invalidate();
		}
	}

	public void restoreLockState(SharedPreferences pr) {
		// Keys 0, 1 and 2 lock the play icon, the reset button and the edit button. Any one of
		// them sets isLocked and rebuilds the menu so the lock icon appears.
		if(pr.getBoolean("lockTmArray_0", false))
		{
			playIcon.setAlpha(.5F);
			playIcon.setImageResource(R.drawable.baseline_lock_24);
			isLocked = true;
		}
		
		if(pr.getBoolean("lockTmArray_1", false))
		{
			resetButton.setImageResource(R.drawable.outline_lock_24);
			isLocked = true;
		}
		
		if(pr.getBoolean("lockTmArray_2", false))
		{
			editButton.setImageResource(R.drawable.outline_lock_24);
			isLocked = true;
		}
		
		if(isLocked) {
			hostActivity.invalidateOptionsMenu();
			saveUiLocked();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(hostActivity == null)
			hostActivity = getActivity();

		if(getActivity() != null)
		{
			View view = null;
			int id = 0;
			// The snackbar anchor is looked up only when proximity or volume control needs a
			// snackbar.
			if(MainActivity.proximityTimerEnabled || MainActivity.volumeTimerEnabled) {
				view = getActivity().findViewById(android.R.id.content);
				id = R.id.snackbar_text;
			}

			if(MainActivity.proximityTimerEnabled)
			{
				
				sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
				if (sensorManager != null) {
					Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
					sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				}

				snackbar = Snackbar.make(view, "Proximity shortcut", 2000);
				View snackbarLayout = snackbar.getView();
				hintText = snackbarLayout.findViewById(id);
				hintText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pan_tool_24dp, 0, 0, 0);
				snackbarLayout.getBackground().setTint(StopwatchUtils.snackbarColor);				
				hintText.setCompoundDrawablePadding(50);
				snackbarLayout.setClickable(false);
			}
			
			if(MainActivity.volumeTimerEnabled)
			{
				String none = "None";

				noneSnackbar = Snackbar.make(view, none, 2000);
				View snackbarLayout = noneSnackbar.getView();
				TextView placeHolderText = snackbarLayout.findViewById(id);
				placeHolderText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_volume_up_24dp, 0, 0, 0);
				placeHolderText.setTextColor(Color.WHITE);
				snackbarLayout.getBackground().setTint(StopwatchUtils.snackbarColor);				
				placeHolderText.setCompoundDrawablePadding(50);
				snackbarLayout.setClickable(false);
			}
	
		}

		refreshState();
		showTimer(timerData.name, timerData.duration);
		setFocusMode(focusMode, false);
		
		SharedPreferences pr = getActivity().getPreferences(Context.MODE_PRIVATE);
		if(pr.getBoolean("tmUiLocked", false))
			restoreLockState(pr);

		if (hostActivity != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				hostActivity.registerReceiver(delayStartReceiver, new IntentFilter("com.lansabex.stopwatch.timerDelayStart"),
				Context.RECEIVER_EXPORTED);
			} else {
				hostActivity.registerReceiver(delayStartReceiver, new IntentFilter("com.lansabex.stopwatch.timerDelayStart"));
			}
		}
	}

	public final void initViews() {
		// Each view is looked up only once. The text size cache is refreshed when the centre text
		// is first found.
		if (centerNumberText == null) {
			centerNumberText = hostActivity.findViewById(R.id.center_number_timer);
			updateTextSizeCache();
		}
		if (delayArcView == null) {
			delayArcView = hostActivity.findViewById(R.id.timer_delay_arc);
		}
		updateArcColor();
	}

	// Fits the timer view into a square centred in the container, leaving a small gap below.
	public final void resizeTimerView() {
		if (timerView == null || isLandscape()) return;
		// This is posted so the container has been measured. The checks are repeated because the
		// fragment, theme or orientation may change before the post runs.
		timerView.post(() -> {
			if (!isAdded()) return;
			if (StopwatchUtils.isModernTheme || focusViewMode != 0) return;
			if (timerView == null || isLandscape()) return;
			if (timerContainer == null && getView() != null) {
				timerContainer = getView().findViewById(R.id.timer_container);
			}
			if (timerContainer == null) return;
			int availW = timerContainer.getWidth() - timerContainer.getPaddingLeft() - timerContainer.getPaddingRight();
			int availH = timerContainer.getHeight() - timerContainer.getPaddingTop() - timerContainer.getPaddingBottom();
			// A container of 2px or less is treated as not yet laid out.
			if (availW <= 2 || availH <= 2) return;
			int gapPx = (int) (6 * getResources().getDisplayMetrics().density);
			// Example at density 2: availW 300 and availH 400 with a 12px gap give size 300 and
			// totalPad 88. That means a top margin of 44 and a bottom margin of 44 + 12 = 56.
			int size = Math.min(Math.max(1, availW), Math.max(2, availH - gapPx));
			size = Math.max(2, size);
			int totalPad = Math.max(0, availH - size - gapPx);
			int topPad = totalPad / 2;
			int bottomPad = totalPad - topPad + gapPx;
			ViewGroup.LayoutParams lp = timerView.getLayoutParams();
			if (lp instanceof ConstraintLayout.LayoutParams) {
				ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
				clp.i = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.j = ConstraintLayout.LayoutParams.UNSET;
				clp.k = ConstraintLayout.LayoutParams.UNSET;
				clp.l = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.t = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.s = ConstraintLayout.LayoutParams.UNSET;
				clp.u = ConstraintLayout.LayoutParams.UNSET;
				clp.v = ConstraintLayout.LayoutParams.PARENT_ID;
				clp.leftMargin = 0;
				clp.rightMargin = 0;
				clp.topMargin = topPad;
				clp.bottomMargin = bottomPad;
				clp.width = size;
				clp.height = size;
				clp.G = 0.5f;
				clp.H = 0.5f;
				timerView.setLayoutParams(clp);
				copyLayoutParams();
			}
		});
	}
	public final void setBottomButtonOffset(int offsetPx) {
		ViewGroup.LayoutParams params = editButton.getLayoutParams();
		if (!(params instanceof ConstraintLayout.LayoutParams)) {
			return;
		}

		// The button grows downward by offsetPx while its bottom margin shrinks by the same
		// amount, so its top edge stays put. For example, height 48, margin 16 and offset 10 give
		// height 58 and margin 6. The extra bottom padding keeps the icon where it was. This
		// depends on saveButtonLayout having captured the original values first.
		int baseHeight = buttonHeight > 0 ? buttonHeight : getResources().getDimensionPixelSize(R.dimen.bottom_btn_height);
		int extraHeight = offsetPx;
		ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) params;
		clp.height = baseHeight + extraHeight;
		clp.bottomMargin = buttonBottomMargin - extraHeight;
		editButton.setLayoutParams(clp);

		editButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + extraHeight);
	}

	public final boolean isFocusModeActive() {
		return StopwatchUtils.isModernTheme
			&& isActiveAndUnlocked()
			&& editButton != null
			&& !focusMode;
	}

	public final void layoutBottomButtons() {
		if (resetButton == null || editButton == null) return;
		// Both buttons get width 0 and the same settings so they share the row equally. The 10dp
		// gap is split as 5dp on each inner side.
		int sidePadding = dpToPx(16);
		int gap = dpToPx(10);
		int bottomOffset = getStartOffsetPx();
		int buttonHeight = dpToPx(52);

		ViewGroup.LayoutParams leftParams = editButton.getLayoutParams();
		if (leftParams instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) leftParams;
			lp.i = ConstraintLayout.LayoutParams.UNSET;
			lp.j = ConstraintLayout.LayoutParams.UNSET;
			lp.k = ConstraintLayout.LayoutParams.UNSET;
			lp.l = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.t = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.s = ConstraintLayout.LayoutParams.UNSET;
			lp.u = R.id.btn_reset;
			lp.v = ConstraintLayout.LayoutParams.UNSET;
			lp.leftMargin = sidePadding;
			lp.rightMargin = gap / 2;
			lp.topMargin = 0;
			lp.bottomMargin = bottomOffset;
			lp.width = 0;
			lp.height = buttonHeight;
			lp.L = 1f;
			editButton.setLayoutParams(lp);
		}

		ViewGroup.LayoutParams rightParams = resetButton.getLayoutParams();
		if (rightParams instanceof ConstraintLayout.LayoutParams) {
			ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rightParams;
			lp.i = ConstraintLayout.LayoutParams.UNSET;
			lp.j = ConstraintLayout.LayoutParams.UNSET;
			lp.k = ConstraintLayout.LayoutParams.UNSET;
			lp.l = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.t = ConstraintLayout.LayoutParams.UNSET;
			lp.s = R.id.btn_edit;
			lp.u = ConstraintLayout.LayoutParams.UNSET;
			lp.v = ConstraintLayout.LayoutParams.PARENT_ID;
			lp.leftMargin = gap / 2;
			lp.rightMargin = sidePadding;
			lp.topMargin = 0;
			lp.bottomMargin = bottomOffset;
			lp.width = 0;
			lp.height = buttonHeight;
			lp.L = 1f;
			resetButton.setLayoutParams(rightParams);
		}

		editButton.setVisibility(View.VISIBLE);
		resetButton.setVisibility(View.VISIBLE);
		if (playIcon != null) {
			playIcon.setVisibility(View.GONE);
		}
	}

	public final void tintImage(ImageView view) {
		Drawable source = view.getDrawable();
		if (source == null) return;

		int color = getDisplayColor();
		// The drawable is mutated so the tint does not spread to other views sharing it. Only
		// layer 0 of a LayerDrawable is multiplied by the colour.
		Drawable drawable = source.mutate();
		if (drawable instanceof android.graphics.drawable.LayerDrawable) {
			android.graphics.drawable.LayerDrawable layers = (android.graphics.drawable.LayerDrawable) drawable;
			Drawable background = layers.getDrawable(0);
			if (background != null) {
				background.mutate().setColorFilter(
					new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
				);
			}
			view.setImageDrawable(layers);
		} else {
			drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
			view.setImageDrawable(drawable);
		}
		// Any view-level filter is cleared so that only the drawable's filter affects the result.
		view.clearColorFilter();
	}

	@Override
	public void onAccept(String name, long duration, long loopTotal, int color, int vibrateSound,
	                     String mediaTone, long sort)
	{
		// A restart is skipped only when the name, duration and loop count are unchanged, the
		// timer is running and vibrateSound is the same. A different non-null mediaTone always
		// forces a restart.
		boolean restartNeeded = true;
		if(name.equals(timerData.name) &&
		   duration == timerData.duration &&
		   timerData.isRunning() && loopTotal == timerData.loopTotal)
			if(!(vibrateSound == timerData.vibrateSound))
				restartNeeded = true;
			else
				restartNeeded = false;

		if(mediaTone != null)
			if(timerData.mediaTone == null || !mediaTone.equals(timerData.mediaTone))
				restartNeeded = true;

	    timerData.name = name;
		timerData.duration = duration;
		timerData.loopTotal = loopTotal;
		timerData.color = color;
		timerData.vibrateSound = vibrateSound;
		updateArcColor();

		// A null mediaTone keeps the tone that is already stored.
		if(mediaTone != null)
			timerData.mediaTone = mediaTone;

		showTimer(name, duration);

		TimerTableHelper.TimerData data = timerData;
		findTimerPage();

		if(timerController2 != null)
			timerController2.saveTimer(data);

		if(StopwatchUtils.isModernTheme)
		{
			if(editButton != null && editButton.getBackground() != null)
				editButton.getBackground().setColorFilter(new PorterDuffColorFilter(timerData.color, PorterDuff.Mode.SRC_IN));
		}
		else
			refreshButtons();

		if(restartNeeded)
			reset(true);



	}

}
