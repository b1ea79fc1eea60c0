package com.lansabex.stopwatch.timer;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.picker.TimerSettingsDialog;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.DelayStartArcView;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.timer.TimerTableHelper.TimerData;
import java.util.HashMap;
import java.util.List;

/**
 * timerState, timerData, timerController and delayStartState are static, so every instance of this
 * fragment shares them, and the last assignment in y0 wins.
 */
public class TimerFragment extends Fragment implements View.OnTouchListener, TimerSettingsDialog.OnTimerAcceptListener, SensorEventListener {
	public static TimerState timerState;
	public static TimerData timerData;
	public static TimerController timerController;
	public static DelayStartState delayStartState;
	public FragmentActivity hostActivity;
	public ConstraintLayout timerContainer;
	public android.animation.ValueAnimator animator;
	public float arcProgress;
	public HSTimerMaterialView timerView;
	public ImageButton resetButton;
	public ImageView playIcon;
	public TextView timerSetText, timerText, timerSetTitle, minutesLabel, secondsLabel, hoursSecondsLabel, elapsedLabel, durationText, fractionText;
	public TextView elapsedText;
	public View bigButtonBar;
	public ImageButton editButton;
	public boolean layoutPending;
	public boolean constraintAdjusted;
	public long accumulatedTime;
	public SharedPreferences preferences;
	public DelayStartArcView delayArcView;
	public TextView centerNumberText;

	public int basePaddingLeft;
	public Vibrator vibrator;
	public TimerListFragment timerController2;

	public boolean delayStartCancelled;
	public TextView flipRepeatCard;
	public LinearLayout flipRepeatRow;
	public boolean isLocked;
	public boolean focusMode;
	public int focusViewMode = 0;

	/**
	 * Immutable set of time strings and display attributes.
	 */
	public static final class TimeParts {
		public final String hours, minutes, seconds, fraction;
		public final boolean hasFraction;

		public final int iconRes;
		public final int colorRes;

		public TimeParts(String hours, String minutes, String seconds,
		          String fraction, boolean hasFraction,
		          int iconRes, int colorRes) {
			this.hours = hours;
			this.minutes = minutes;
			this.seconds = seconds;
			this.fraction = fraction;
			this.hasFraction = hasFraction;
			this.iconRes = iconRes;
			this.colorRes = colorRes;
		}
	}

	@Override
	public void y0(@Nullable Bundle savedInstanceState) {
		super.y0(savedInstanceState);

		if (C() != null) {
			hostActivity = C();
			vibrator = (Vibrator) C().getSystemService(Context.VIBRATOR_SERVICE);
			SharedPreferences activityPrefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
			focusMode = activityPrefs.getBoolean("tm_focus_mode", false);
			focusViewMode = activityPrefs.getInt("tm_focus_view_mode", 0);
			exitActiveMode();
			enterActiveMode();
			Context context = hostActivity;
			preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		}

		if (!isLandscape()) {
			if (l0() != null) {
				editButton = l0().findViewById(R.id.btn_edit);
				timerSetText = l0().findViewById(R.id.timer_set);
				resetButton = l0().findViewById(R.id.btn_reset);
				saveButtonLayout();
				captureButtonLayout();
				bigButtonBar = l0().findViewById(R.id.retro_big_time_button_bar);

				if (StopwatchUtils.isModernTheme) {
					if (I() != null) {
						editButton.setBackground(AppCompatResources.getDrawable(I(), R.drawable.ic_holo_button_corner));
						resetButton.setBackground(AppCompatResources.getDrawable(I(), R.drawable.ic_holo_button_invert_corner));
					}
					// mutate() gives this button its own drawable state, so the tint does not
					// spread to other users of the same drawable.
					editButton.getBackground().mutate();
					editButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.SRC_IN));

					boolean isLightColor = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
					if (isLightColor) {
						resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorTrack, PorterDuff.Mode.SRC_IN));
					} else {
						resetButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_IN));
					}
				} else {
					editButton.setVisibility(View.GONE);
					resetButton.setVisibility(View.GONE);
				}

				// Initialize SharedPreferences
				Context context = hostActivity;
				preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				centerNumberText = l0().findViewById(R.id.center_number_timer);
				delayArcView = l0().findViewById(R.id.timer_delay_arc);
				updateArcColor();

				resetButton.setOnClickListener(view -> onResetClicked());
			}

			resetButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press while RUNNING does nothing. Returning true also keeps the
					// short-click reset from firing after the long press.
					if (timerState != TimerState.RUNNING) {
						handleResetLongPress(TimerFragment.this);
					}
					return true; // Return true to indicate the event is consumed
				}
			});

			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MainActivity.vibrateOnTapEnabled) {
						getVibrator(TimerFragment.this).vibrate(40L);
					}
					// Editing is blocked only when the fragment is locked and the lockTmArray_2
					// preference is also set.
					if (isLockedStatic(TimerFragment.this)) {
						SharedPreferences prefs = getHostActivity(TimerFragment.this).getPreferences(Context.MODE_PRIVATE);
						boolean lockTmArray_2 = prefs.getBoolean("lockTmArray_2", false);
						if (lockTmArray_2) {
							showUnlockDialog();
						} else {
							refreshTimer(TimerFragment.this);
						}
					} else {
						refreshTimer(TimerFragment.this);
					}
				}
			});

			timerContainer = l0().findViewById(R.id.timer_container);
			applyWindowInsets(timerContainer);

			setupTouchOverlay();

			playIcon = l0().findViewById(R.id.start_pause_button);
			playIcon.setColorFilter(StopwatchUtils.primaryTextColor);
			playIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleStartClick();
				}
			});
			refreshButtons();

			timerView = l0().findViewById(R.id.timerView);
			timerView.setOnTouchListener(this);

			fractionText = l0().findViewById(R.id.timer_separator);
			if (fractionText != null) {
				fractionText.setTextColor(StopwatchUtils.primaryTextColor);
			}
			hoursSecondsLabel = l0().findViewById(R.id.hours_seconds_text_label);
			elapsedLabel = l0().findViewById(R.id.elapsed_text_label);
			if (hoursSecondsLabel != null) {
				hoursSecondsLabel.setTextColor(StopwatchUtils.primaryTextColor);
				elapsedLabel.setTextColor(StopwatchUtils.primaryTextColor);

				timerSetTitle = l0().findViewById(R.id.timer_set_title);
				timerSetTitle.setTextColor(StopwatchUtils.primaryTextColor);
			}
			secondsLabel = l0().findViewById(R.id.seconds_text_label);
			timerText = l0().findViewById(R.id.txt_timer);
			minutesLabel = l0().findViewById(R.id.txt_timer_time_seconds);
			durationText = l0().findViewById(R.id.txt_timer_set_time);
			elapsedText = l0().findViewById(R.id.tv_elapsed);
			flipRepeatRow = l0().findViewById(R.id.flip_repeat_row);
			flipRepeatCard = l0().findViewById(R.id.flip_repeat_card);

			clearClickListeners();
			// Every path removes this listener, so its work runs once, on the first global layout
			// after the views are attached.
			playIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (isTimerLayoutVisible(TimerFragment.this)) {
						applyFocusLayout(TimerFragment.this);
						getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
						return;
					}
					if (getViewMode(TimerFragment.this) == 1) {
						getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
						return;
					}

					ViewGroup.LayoutParams layoutParams = getIconView(TimerFragment.this).getLayoutParams();
					// The play icon is square at 1/3.8 of the dial size; for example, a 380 px
					// dial gives a 100 px icon.
					layoutParams.width = (int) (getTimerView(TimerFragment.this).getDialSize() / 3.8f);
					layoutParams.height = (int) (getTimerView(TimerFragment.this).getDialSize() / 3.8f);
					getIconView(TimerFragment.this).setLayoutParams(layoutParams);
					// This restores the countdown state saved by scheduleDelayStart. valueOf
					// throws IllegalArgumentException if the stored string is not a
					// DelayStartState name.
					delayStartState = DelayStartState.valueOf(getPrefs(TimerFragment.this).getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));
					if (!delayStartState.equals(DelayStartState.INACTIVE)) {
						// Only a RUNNING countdown is resumed. Any other non-INACTIVE state just
						// redraws the text and icon for that state.
						if (delayStartState.equals(DelayStartState.RUNNING)) {
							resumeDelayStart(TimerFragment.this);
						} else {
							refreshTimerText(TimerFragment.this);
							refreshTimerIcon(TimerFragment.this);
						}
					}
					if (TimerFragment.this.q0() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						ConstraintLayout.LayoutParams lParams = (ConstraintLayout.LayoutParams) getTimerView(TimerFragment.this).getLayoutParams();
						// The bottom margin applies only to the classic theme, but the params are
						// reassigned either way.
						if (!StopwatchUtils.isModernTheme)
							lParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.custom_view_margin));
						getTimerView(TimerFragment.this).setLayoutParams(lParams);
					}
					getIconView(TimerFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

			TimerTableHelper timerTableHelper = new TimerTableHelper(StopwatchUtils.getTimerStore(I()));
			Cursor cursor = timerTableHelper.query(TimerData.columns, null, null, null);
			SharedPreferences timerPrefs = I().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
			// If no timer has been chosen yet, the row with _id 1 is looked for.
			long timerId = timerPrefs.getLong("selectedTimerId", 1L);

			// This scan leaves the cursor on the row whose _id equals the selected id before
			// TimerData reads from it.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int idIndex = cursor.getColumnIndex("_id");
				if (idIndex != -1 && cursor.getInt(idIndex) == timerId) {
					break;
				}
				cursor.moveToNext();
			}

			if (cursor.getCount() > 0) {
				timerData = new TimerData(cursor);  // Load the timer from the database
			} else {

				// No timers in the database
				if (StopwatchUtils.databaseExists(I(), "sw2")) {
					List<PresetDbHelper.PresetOld> presets = StopwatchUtils.getTimerDatabase(I()).loadPresets();  // Load presets

					if (presets.isEmpty()) {
						// Default timer if no presets
						Bundle defaultTimerBundle = createDefaultTimerBundle();
						TimerData defaultTimer = TimerData.fromBundle(defaultTimerBundle);
						// Using max sort order + 1 places the new timer after all existing ones.
						defaultTimer.sortOrder = timerTableHelper.maxSortOrder() + 1;
						timerTableHelper.insertTimer(defaultTimer);
						timerData = defaultTimer;
					} else {
						// Import each old preset
						for (int i = 0; i < presets.size(); i++) {
							Bundle timerBundle = createTimerBundle(
									presets.get(i).getLabel(),
									presets.get(i).getTime() / 1000L);
							TimerData preset = TimerData.fromBundle(timerBundle);
							// The max is read again on each pass, so imported presets keep their
							// original order in consecutive slots.
							preset.sortOrder = timerTableHelper.maxSortOrder() + 1;
							timerTableHelper.insertTimer(preset);

							// The first imported preset becomes the current timer.
							if (i == 0) {
								timerData = preset;
							}
						}
					}
				} else {
					// Default timer if no old database
					Bundle defaultTimerBundle = createDefaultTimerBundle();
					TimerData defaultTimer = TimerData.fromBundle(defaultTimerBundle);
					defaultTimer.sortOrder = timerTableHelper.maxSortOrder() + 1;
					timerTableHelper.insertTimer(defaultTimer);
					timerData = defaultTimer;
				}
			}

			timerController = new TimerController(timerData, this);
			timerController.attachActivity(C());

			updateArcColor();

			setFocusMode(focusMode, false);

			if (l0() != null) {
				// This is deferred until after the current layout pass. q0() is checked when the
				// task runs, not when it is posted.
				l0().post(() -> {
					if (!q0()) return;
					refreshLayout();
					refreshState();
				});
			}
		} else {
			//LANDSCAPE
			inflateLandscapeContent(true);
			initTimerRecord();

			updateArcColor();

			setFocusMode(focusMode, false);

			if (l0() != null) {
				l0().post(() -> {
					if (!q0()) return;
					refreshLayout();
					refreshState();
					scheduleOffsetReset();
				});
			}
		}
	}

	/**
	 * loopCount is cleared before the controller reset so the reset starts from the first loop.
	 * findTimerPage runs before timerController2 is used.
	 */
	public final void resetTimer() {
		resetViews();

		TimerData data = timerData;
		if (data != null) {
			data.loopCount = 0;
		}

		findTimerPage();
		timerController2.resetTimer(data, true);
		timerView.postInvalidate();
		saveTimerState();
	}

	public final Bundle createDefaultTimerBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("name", "Timer 1");
		// Duration is in seconds, so the default timer lasts one minute.
		bundle.putLong("duration", 60);
		bundle.putLong("usage", 0);
		bundle.putBoolean("pausing", false);
		bundle.putBoolean("running", false);
		bundle.putLong("remaining", 0);
		bundle.putLong("deadline", 0);
		bundle.putInt("color", StopwatchUtils.colorPrimary);
		bundle.putInt("vibrate_sound", 1111);
		return bundle;
	}

	public final void onResetClicked() {
		if (hostActivity == null) {
			return;
		}

		SharedPreferences prefs = hostActivity.getPreferences(Context.MODE_PRIVATE);
		// Reset is blocked only when locked and lockTmArray_1 is set. The tap vibration below
		// fires in both cases.
		if (isLocked && prefs.getBoolean("lockTmArray_1", false)) {
			showUnlockDialog();
		} else {
			reset(false);
		}

		if (MainActivity.vibrateOnTapEnabled && vibrator != null) {
			vibrator.vibrate(40L);
		}
	}

	/**
	 * The delay-start service is stopped and loopCount is cleared before the animator check. This
	 * means both still happen when a running animation makes this call return early.
	 */
	public final void reset(boolean ignoreChange) {
		stopDelayStartService();
		resetViews();

		if (timerData != null) {
			timerData.loopCount = 0; // Reset loop count
		}

		// If animation is running, ignore the request
		if (animator != null && animator.isRunning()) {
			return;
		}

		// A timer that is not stopped is reset through the progress animation; a stopped one is
		// reset at once. ignoreChange only suppresses the interstitial.
		if (timerState != TimerState.STOPPED) {
			if (StopwatchUtils.hideInvalidVisible) {
				x4.a_2 interstitialAd = MainActivity.interstitialAd;
				if (interstitialAd != null && !ignoreChange) {
					interstitialAd.e(MainActivity.activeInstance);
				}
			}

			startProgressAnimation();
		} else {
			// Timer is already stopped, reset logic immediately
			resetTimer();
		}
	}

	/**
	 * Starts the delay-start countdown service for the selected timer.
	 */
	public void scheduleDelayStart() {
		initViews();

		// In focus view mode 1 the arc is hidden, and the time is redrawn in its place.
		boolean isFullscreen = (focusViewMode == 1);

		delayArcView.setVisibility(isFullscreen ? View.INVISIBLE : View.VISIBLE);

		updateArcColor();

		delayStartCancelled = false;
		timerView.isDisabled = true;
		timerView.invalidate();

		if (isFullscreen) {
			redisplayTime();
		}

		// The delay is in seconds and defaults to 3 when none is saved.
		accumulatedTime = preferences.getLong("TIMER_DELAY_START_TIME", 3); // 3s default

		Intent intent = new Intent(C(), TimerDelayStartService.class);
		intent.putExtra("TIMER_DELAY_START_TIME", accumulatedTime);

		HashMap<Long, String[]> timerDataList = new HashMap<>();
		String[] timerInfo = {
				timerData.name,
				String.valueOf(System.currentTimeMillis() + timerData.duration * 1000L + accumulatedTime * 1000L),
				String.valueOf(timerData.duration),
				String.valueOf(timerData.loopCount),
				String.valueOf(timerData.loopTotal),
				String.valueOf(timerData.color)
		};

		timerDataList.put(timerData.id, timerInfo);
		intent.putExtra("HashMap", timerDataList);
		intent.putExtra("selectedId", timerData.id);

		// From Android O on, a service started this way must call startForeground shortly after it
		// starts, or the system stops it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.startForegroundService(hostActivity, intent);
		} else {
			hostActivity.startService(intent);
		}

		SharedPreferences.Editor editor = preferences.edit();
		// RUNNING is saved so that the layout listener in y0 can resume the countdown after the
		// view is recreated.
		editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.RUNNING));
		editor.apply();
	}

	/**
	 * This is a clock icon drawn as a ring with a filled sector, scaled from a 24x24 design grid.
	 */
	public static class ClockIconDrawable extends Drawable {
		public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Path clockPath = new Path();
		public int alpha = 255;

		public ClockIconDrawable(int color) {
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeCap(Paint.Cap.ROUND);
			ringPaint.setStrokeJoin(Paint.Join.ROUND);
			ringPaint.setStrokeWidth(2.0f);
			ringPaint.setColor(color);

			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(color);

			// Path in a 24x24 coordinate space
			clockPath.moveTo(12f, 6f);
			clockPath.lineTo(12f, 12f);
			clockPath.lineTo(7.76f, 16.24f);
			clockPath.cubicTo(10.1f, 18.58f, 13.9f, 18.58f, 16.25f, 16.24f);
			clockPath.cubicTo(18.59f, 13.9f, 18.59f, 10.1f, 16.24f, 7.76f);
			clockPath.cubicTo(15.07f, 6.59f, 13.54f, 6f, 12f, 6f);
			clockPath.close();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (bounds.width() <= 0 || bounds.height() <= 0) return;

			// The icon fits the shorter side and is centred on the longer one. For example, 48x96
			// bounds give a scale of 2 and a dy of 24.
			float scale = Math.min(bounds.width(), bounds.height()) / 24f;
			float dx = bounds.left + (bounds.width() - scale * 24f) / 2f;
			float dy = bounds.top + (bounds.height() - scale * 24f) / 2f;

			canvas.save();
			canvas.translate(dx, dy);
			canvas.scale(scale, scale);

			// Draw circle
			ringPaint.setStrokeWidth(2.0f);

			canvas.drawCircle(12f, 12f, 9f, ringPaint);

			canvas.drawPath(clockPath, fillPaint);

			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
			// The alpha is kept so that getAlpha reports what was last set.
			this.alpha = alpha;
			ringPaint.setAlpha(alpha);
			fillPaint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			ringPaint.setColorFilter(colorFilter);
			fillPaint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public int getAlpha() { return alpha; }
	}

	public class ArcDrawable extends Drawable {
		public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final RectF oval = new RectF();

		public ArcDrawable(int color) {
			int widthDp = 8;
			float stroke = dpToPxStatic(TimerFragment.this, widthDp);

			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeWidth(stroke);
			p.setColor(color);
			p.setAlpha(215); // ~84%
		}

		@Override
		public void draw(@NonNull Canvas c) {
			Rect b = getBounds();
			if (b.width() <= 0 || b.height() <= 0) return;

			// The inset is at least half the stroke width, so the rounded stroke is not clipped at
			// the bounds edge.
			float inset = Math.max(p.getStrokeWidth() / 2f, dpToPxStatic(TimerFragment.this, 2));
			oval.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);

			float progress = getScaledTextSize(TimerFragment.this); // [0..1]
			// A negative progress draws nothing.
			if (progress < 0f) return;

			if (isRunningState(TimerFragment.this)) {
				// The sweep starts at 12 o'clock with a floor of 14 degrees so a small progress
				// stays visible. For example, 0.02 gives 7.2 degrees, so 14 degrees are drawn.
				float sweep = Math.max(14f, progress * 360f);
				c.drawArc(oval, -90f, Math.min(360f, sweep), false, p);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			p.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(@Nullable android.graphics.ColorFilter cf) {
			p.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}


	public class NumberBadgeDrawable extends Drawable {
		public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final String number;

		public NumberBadgeDrawable(int number, int circleColor, int textColor) {
			this.number = String.valueOf(number);
			circlePaint.setColor(circleColor);
			textPaint.setColor(textColor);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			Rect bounds = getBounds();
			// The circle sits at the top-left of the bounds, with its diameter equal to the
			// shorter side.
			float radius = Math.min(bounds.width(), bounds.height()) / 2f;
			float cx = bounds.left + radius;
			float cy = bounds.top + radius;

			// Draw circle background
			canvas.drawCircle(cx, cy, radius, circlePaint);

			// Measure and scale text to fit
			textPaint.setTextSize(radius * 1.05f);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// Offsetting by half of ascent + descent centres the glyphs vertically on cy.
			float textY = cy - (fm.ascent + fm.descent) / 2f;

			canvas.drawText(number, cx, textY, textPaint);
		}

		@Override
		public void setAlpha(int alpha) {
			circlePaint.setAlpha(alpha);
			textPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			// The filter tints only the circle; the number keeps its own colour.
			circlePaint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}

	/**
	 * If nothing was started, this only makes sure the service is stopped, and the saved state is
	 * left unchanged.
	 */
	public void stopDelayStartService() {
		SharedPreferences.Editor editor = preferences.edit();
		delayStartState = DelayStartState.valueOf(preferences.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE)));

		if (delayStartState.equals(DelayStartState.INACTIVE)) {
			// Just ensure the service is stopped
			Intent stopIntent = new Intent(I(), TimerDelayStartService.class);
			hostActivity.stopService(stopIntent);
			return;
		}

		// The countdown is cancelled only while it is unfinished and the timer itself is STOPPED.
		if (!delayStartState.equals(DelayStartState.FINISHED) && centerNumberText != null) {
			if (timerState == TimerState.STOPPED) {
				delayStartCancelled = true;
				resetDelayStart();

				Intent stopIntent = new Intent(I(), TimerDelayStartService.class);
				hostActivity.stopService(stopIntent);
			}
		}

		// Any non-INACTIVE state, including FINISHED, is saved as STOPPED.
		editor.putString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.STOPPED));
		editor.apply();
	}
}
