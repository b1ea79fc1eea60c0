/*
 * Lets the user pick a repeat setting: off, a count from 2 to 9999, or endless, encoded as 0 for
 * off, -1 for endless and the count otherwise. newInstance stores the starting value, the listener
 * and the accent color in static fields, and onCreateView reads them to set up the two switches
 * and the number picker. Each switch or picker change updates repeatEnabled, infinite or
 * savedCount. applyRepeatState then builds the value from them, refreshes the icon and badge of
 * tab 1 in TimerSettingsDialog.tabLayout and reports the value to the listener. The static views
 * let setRepeatColor recolor the screen from outside, but only after onCreateView has assigned
 * them.
 */
package app.picker;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

import androidx.appcompat.content.res.AppCompatResources;

public class RepeatPickerFragment extends Fragment {
    /**
     * Starting value: -1 means endless, 2 and above a count, anything else off. Being static, it
     * is shared by every instance and holds whatever the latest newInstance call stored.
     */
    public static long repeatCount = 0;
    public static RepeatListener listener;
    /**
     * Assigned only in onCreateView; updateCircleColor and setRepeatColor dereference these, so
     * calling them before a view exists throws a NullPointerException.
     */
    public static View circleView;
    public static int repeatColor;
    public static MaterialSwitch autoRepeatToggle;
    public static MaterialSwitch infinityToggle;
    public NumberPicker picker;
    public static RepeatListener getListener() {
        return listener;
    }

    /**
     * Working state that the listeners edit; applyRepeatState combines the three into the reported
     * value.
     */
    public boolean repeatEnabled;
    public boolean infinite;
    public long savedCount;

    public interface RepeatListener {
        void onRepeatChanged(long repeatNbr);
    }

    /**
     * The arguments go into static fields, not onto the returned fragment, so the most recent call
     * decides what any later onCreateView shows.
     */
    public static RepeatPickerFragment newInstance(long repeatCount, RepeatListener listener, int repeatColor) {
        RepeatPickerFragment fragment = new RepeatPickerFragment();
        RepeatPickerFragment.repeatCount = repeatCount;
        RepeatPickerFragment.repeatColor = repeatColor;
        RepeatPickerFragment.listener = listener;
        return fragment;
    }

    public static void updateCircleColor(boolean enabled, int color) {
        // When disabled, the circle always takes this faint white whatever color is passed, so the
        // color argument only matters when enabled is true.
        int displayedColor = enabled ? color : 0x1AFFFFFF;
        circleView.getBackground().setTint(displayedColor);
    }

    public static void setRepeatColor(int color) {
        RepeatPickerFragment.repeatColor = color;
        // Nothing is recolored while repeat is off; the new color is only stored and is applied by
        // the next toggle or state change.
        if (autoRepeatToggle.isChecked()) {
            TimerSettingsDialog.applySwitchTintWithFlag(autoRepeatToggle, true, color);
            updateCircleColor(true, RepeatPickerFragment.repeatColor);
            if (infinityToggle.isChecked()) {
                TimerSettingsDialog.applySwitchTintWithFlag(infinityToggle, true, color);
                // enabled is false, so the passed value is ignored and the circle gets the faint
                // disabled tint, matching the dimmed endless state.
                updateCircleColor(false, 0x0FFFFFFF);
                TabLayout.Tab tab = TimerSettingsDialog.tabLayout.getTabAt(1);
                if (tab != null) {
                    tab.setIcon(R.drawable.ic_all_inclusive_24dp);
                    // The filter is applied after setIcon because setIcon installs a new drawable;
                    // white is used on colors that are not very light, black otherwise.
                    if (StopwatchUtils.isNotVeryLight(RepeatPickerFragment.repeatColor)){
                        if (tab.getIcon() != null) {
                            tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        if (tab.getIcon() != null) {
                            tab.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.repeat_picker_fragment, container, false);

        // Example: repeatCount 5 gives enabled, not infinite, savedCount 5; -1 gives enabled and
        // infinite; 0 or 1 gives off.
        repeatEnabled = repeatCount > 1 || repeatCount == -1;
        infinite = repeatCount == -1;
        savedCount = repeatCount;

        autoRepeatToggle = view.findViewById(R.id.auto_repeat);
        picker = (android.widget.NumberPicker) view.findViewById(R.id.repeat_picker);
        infinityToggle = view.findViewById(R.id.infinity_loop);
        circleView = view.findViewById(R.id.repeat_picker_circle);
        // setTextColor and setSelectionDividerHeight exist only from API 29, so older devices keep
        // the picker's default look.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            picker.setTextColor(Color.WHITE);
            picker.setSelectionDividerHeight(0);
        }
        Drawable left = AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_all_inclusive_24dp);
        infinityToggle.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
        // Looks up the static listener at call time, so reports go to whichever listener the
        // latest newInstance stored.
        RepeatListener parentListener = new RepeatListener() {
            @Override
            public void onRepeatChanged(long repeatNbr) {
                getListener().onRepeatChanged(repeatNbr);
            }
        };
        autoRepeatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                repeatEnabled = isChecked;
                if (isChecked) {
                    picker.setAlpha(1.0f);
                    infinityToggle.setAlpha(1.0f);
                    autoRepeatToggle.setTextColor(Color.WHITE);
                    RepeatPickerFragment.updateCircleColor(true, RepeatPickerFragment.repeatColor);
                    picker.invalidate();
                } else {
                    // repeatEnabled was set to false just above, so this tints the endless switch
                    // as off.
                    TimerSettingsDialog.applySwitchTintWithFlag(infinityToggle, RepeatPickerFragment.this.isRepeatEnabled(), RepeatPickerFragment.repeatColor);
                    // Turning repeat off also clears endless; if endless was on, its listener runs
                    // now, sets infinite to false and reports before the applyRepeatState call
                    // below.
                    infinityToggle.setChecked(false);
                    infinityToggle.setAlpha(0.3f);
                    picker.setAlpha(0.3f);
                    autoRepeatToggle.setTextColor(0x50FFFFFF);
                    updateCircleColor(false, Color.WHITE);
                    picker.invalidate();
                }
                applyRepeatState(parentListener);
                TimerSettingsDialog.applySwitchTintWithFlag(autoRepeatToggle, isRepeatEnabled(), repeatColor);
            }
        });

        infinityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                infinite = isChecked;
                if (isChecked) {
                    // Endless implies repeat; if the repeat switch was off, its listener runs and
                    // reports too.
                    autoRepeatToggle.setChecked(true);
                    // Index 0 is the left drawable installed in onCreateView, shown at full
                    // opacity while endless is on and at half opacity when it is off.
                    infinityToggle.getCompoundDrawables()[0].setAlpha(255);
                    RepeatPickerFragment.updateCircleColor(false, Color.WHITE);
                    picker.setAlpha(0.3f);
                    picker.invalidate();
                } else {
                    picker.setAlpha(1.0f);
                    infinityToggle.getCompoundDrawables()[0].setAlpha(128);
                    RepeatPickerFragment.updateCircleColor(true, RepeatPickerFragment.repeatColor);
                    picker.invalidate();
                }
                applyRepeatState(parentListener);
                TimerSettingsDialog.applySwitchTintWithFlag(infinityToggle, isInfinite(), repeatColor);
            }
        });

        picker.setMinValue(2);   // Minimum selectable value
        picker.setMaxValue(9999); // Maximum selectable value

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Picking a number cancels endless and turns repeat on. The toggle listeners fired
                // here still report the old savedCount; the applyRepeatState call below reports
                // the new value last.
                if (infinityToggle.isChecked()) {
                    picker.setAlpha(1.0f);
                    infinityToggle.setChecked(false);
                }
                if (!autoRepeatToggle.isChecked()) {
                    autoRepeatToggle.setChecked(true);
                    repeatEnabled = true;
                }
                savedCount = getPicker().getValue();
                applyRepeatState(parentListener);
                // Vibrates once for each value step.
                MainActivity.vibrateOnce();
            }
        });
        // Stops scrolling from wrapping between 9999 and 2.
        picker.setWrapSelectorWheel(false);
        // The listeners are registered first, so switching to true runs them and reports the
        // initial value. setChecked(false) on an unchecked switch fires nothing, which is why the
        // block below applies the off styling by hand.
        autoRepeatToggle.setChecked(repeatEnabled);
        infinityToggle.setChecked(infinite);

        if (repeatEnabled) {
            if (infinite) {
                picker.setAlpha(0.3f);
                updateCircleColor(false, Color.WHITE);
            } else {
                updateCircleColor(true, repeatColor);
                TimerSettingsDialog.applySwitchTintWithFlag(infinityToggle, false, 0);
            }
        } else {
            picker.setAlpha(0.3f);
            updateCircleColor(false, Color.WHITE);
            infinityToggle.setAlpha(0.3f);
            TimerSettingsDialog.applySwitchTintWithFlag(autoRepeatToggle, false, 0);
            TimerSettingsDialog.applySwitchTintWithFlag(infinityToggle, false, 0);
        }

        // The picker minimum is 2, so the off and infinite states display 2. The static value
        // keeps the off or infinite state for later onCreateView calls.
        if (repeatCount < 2 || repeatCount == -1) {
            savedCount = 2;
        }
        // Wrapping is off, so NumberPicker clamps a value outside 2 to 9999 rather than wrapping
        // it. setValue does not fire the change listener, so no vibration or report happens here.
        picker.setValue((int) savedCount );

        return view;
    }

    /**
     * Builds the value as 0 when off, -1 when endless, savedCount otherwise. Example: enabled, not
     * endless, savedCount 12 gives a badge of 12 with the repeat icon and a report of 12; off
     * hides the badge and reports 0.
     */
    public final void applyRepeatState(RepeatListener parentListener) {
        long repeatCount = 0;
        if (repeatEnabled) {
            repeatCount = infinite ? -1 : savedCount;
        }
        // The listener is called only inside this check, so no report is made while tab 1 does not
        // exist.
        TabLayout.Tab tab = TimerSettingsDialog.tabLayout.getTabAt(1);
        if (tab != null) {
            tab.getOrCreateBadge().setBackgroundColor(0xFF333333);
            tab.getOrCreateBadge().setBadgeTextColor(0xFFFFFFFF);
            if (infinite) {
                tab.setIcon(R.drawable.ic_all_inclusive_24dp);
                // 10000 is one above the picker maximum, so the badge number for endless never
                // matches a real count.
                tab.getOrCreateBadge().setNumber(10000);
                tab.getOrCreateBadge().setVisible(true);
            } else if (repeatCount >= 1) {
                tab.setIcon(R.drawable.ic_repeat_24dp);
                tab.getOrCreateBadge().setNumber((int) repeatCount);
                tab.getOrCreateBadge().setVisible(true);
            } else {
                tab.getOrCreateBadge().setVisible(false);
                tab.setIcon(R.drawable.ic_repeat_24dp);
            }
            parentListener.onRepeatChanged(repeatCount);
            if (StopwatchUtils.isNotVeryLight(repeatColor)){
                if (tab.getIcon() != null) {
                    tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
            } else {
                if (tab.getIcon() != null) {
                    tab.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }


    private NumberPicker getPicker() {
        return picker;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public boolean isInfinite() {
        return infinite;
    }
}
