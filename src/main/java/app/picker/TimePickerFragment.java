/*
 * Shows hour, minute and second wheels for a duration, fills them from a seconds count and reports
 * each change as a total in seconds. newInstance must run before the view is created, because it
 * puts the starting duration, tint color and listener in static fields that onCreateView reads.
 * Each wheel's change handler rebuilds the total from all three wheels and forwards it to the
 * static listener. The hour and minute handlers then adjust opacity so that unused leading units
 * look dimmed. The wheels, circles and listener are static, so applyColor and the callbacks act on
 * the most recently created view and newInstance call.
 */
package app.picker;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

public class TimePickerFragment extends Fragment {

    /**
     * Starting duration for the wheels. Only newInstance writes it, so the change handlers pass
     * this initial value rather than the current total.
     */
    private static long totalSeconds; // duration in seconds
    /**
     * Tint for the seconds circle when the view is created; later color changes arrive through
     * applyColor instead.
     */
    private static int color;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    /**
     * Static so that the static applyColor can restyle it without an instance.
     */
    private static NumberPicker secondsPicker;
    private static View secondsCircle;
    private static View hoursCircle;
    private static View minutesCircle;

    public interface OnTimeChangeListener {
        void onValueChanged(Long totalSeconds);
    }
    /**
     * Receives the computed totals. It is shared by all instances, so a later newInstance replaces
     * it for every existing view.
     */
    private static OnTimeChangeListener listener;

    /**
     * Stores its arguments in static fields rather than in a Bundle, so they apply to whichever
     * view is created next.
     */
    public static TimePickerFragment newInstance(long initialDurationInSeconds, OnTimeChangeListener l, int initialSelectedColor) {
        TimePickerFragment fragment = new TimePickerFragment();
        TimePickerFragment.totalSeconds = initialDurationInSeconds;
        TimePickerFragment.color = initialSelectedColor;
        listener = l;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_picker_fragment, container, false);
        hoursPicker = view.findViewById(R.id.hours_picker);
        minutesPicker = view.findViewById(R.id.minutes_picker);
        secondsPicker = view.findViewById(R.id.seconds_picker);

        secondsCircle = view.findViewById(R.id.seconds_picker_circle);
        hoursCircle = view.findViewById(R.id.hours_picker_circle);
        minutesCircle = view.findViewById(R.id.minutes_picker_circle);

        TimePickerFragment.OnTimeChangeListener timeListener = new TimePickerFragment.OnTimeChangeListener() {
            @Override
            public void onValueChanged(Long totalSeconds) {
                // The argument is ignored; the reported total is rebuilt from the current values
                // of the three wheels.
                TimePickerFragment.getListener().onValueChanged(computeSeconds(getSecondsPicker(), getMinutesPicker(), getHoursPicker()));
            }
        };

        // تنظیم NumberPicker ساعت
        hoursPicker.setMinValue(0);
        // Hours run from 0 to 999 so that totals over a day fit; minutes and seconds stop at 59
        // because the next unit takes the overflow.
        hoursPicker.setMaxValue(999);
        hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timeListener.onValueChanged(getTotalSeconds());
                onHoursChanged(newVal);
                MainActivity.vibrateOnce();
            }
        });

        // تنظیم NumberPicker دقیقه
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timeListener.onValueChanged(getTotalSeconds());
                onMinutesChanged(newVal);
                MainActivity.vibrateOnce();
            }
        });

        // تنظیم NumberPicker ثانیه (همیشه در وضعیت فعال است)
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timeListener.onValueChanged(getTotalSeconds());
                MainActivity.vibrateOnce();
            }
        });

        // مقداردهی اولیه مقادیر picker ها
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours   = (int) (totalSeconds / 3600);

        // Splits the stored total into wheel values; for example, 3725 seconds gives 5 seconds, 2
        // minutes and 1 hour.
        secondsPicker.setValue(seconds);
        minutesPicker.setValue(minutes);
        hoursPicker.setValue(hours);

        // Reset button
        ImageButton resetButton = view.findViewById(R.id.dialog_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting values in code does not fire the wheels' change listeners, so this
                // handler reports the zero total and refreshes opacity itself.
                getSecondsPicker().setValue(0);
                getMinutesPicker().setValue(0);
                getHoursPicker().setValue(0);

                timeListener.onValueChanged(getTotalSeconds());
                onMinutesChanged(getMinutesPicker().getValue());
                onHoursChanged(getHoursPicker().getValue());
                MainActivity.vibrateOnce();
            }
        });

        applyPickerStyle(secondsPicker, Color.WHITE);
        applyPickerStyle(minutesPicker, Color.WHITE);
        applyPickerStyle(hoursPicker, Color.WHITE);
        applyCircleTint(color);
        // Opacity is computed once from the initial values, so a starting zero hour or zero minute
        // is already dimmed.
        onMinutesChanged(minutesPicker.getValue());
        onHoursChanged(hoursPicker.getValue());
        return view;
    }

    private long computeSeconds(NumberPicker s, NumberPicker m, NumberPicker h) {
        // The long multipliers keep the sum in long arithmetic; 1 h 2 min 5 s gives 5 + 120 + 3600
        // = 3725.
        return s.getValue() + m.getValue() * 60L + h.getValue() * 3600L;
    }

    /**
     * At one hour or more, both the hour and minute wheels are fully opaque, because minutes then
     * matter even at zero. At zero hours the hour wheel dims, and the minute wheel dims only if
     * minutes are zero too.
     */
    public void onHoursChanged(int newVal) {
        if (newVal >= 1) {
            hoursPicker.setAlpha(1.0f);
            hoursCircle.setAlpha(0.5f);
            minutesPicker.setAlpha(1.0f);
            minutesCircle.setAlpha(0.5f);
        } else {
            hoursPicker.setAlpha(0.5f);
            hoursCircle.setAlpha(0.1f);
            if (minutesPicker.getValue() <= 0) {
                minutesPicker.setAlpha(0.5f);
                minutesCircle.setAlpha(0.1f);
            }
        }
    }

    /**
     * Non-zero minutes restore full opacity. Zero minutes dim only while hours are also zero, so 1
     * h 00 min keeps the minute wheel bright.
     */
    public void onMinutesChanged(int newVal) {
        if (newVal >= 1) {
            minutesPicker.setAlpha(1.0f);
            minutesCircle.setAlpha(0.5f);
        } else {
            if (hoursPicker.getValue() <= 0) {
                minutesPicker.setAlpha(0.5f);
                minutesCircle.setAlpha(0.1f);
            }
        }
    }

    /**
     * Only the seconds circle is tinted. Colors that StopwatchUtils.isNotVeryLight rejects are
     * replaced by a fixed tint constant.
     */
    private static void applyCircleTint(int selectedColor) {
        if (StopwatchUtils.isNotVeryLight(selectedColor)) {
            secondsCircle.getBackground().setTint(selectedColor);
        } else {
            secondsCircle.getBackground().setTint(0xB3000000);
        }
    }

    /**
     * Pads values to two digits, so 5 shows as 05 while 123 hours shows as 123. Text color and
     * divider height are set only on API 29 and up.
     */
    private static void applyPickerStyle(NumberPicker picker, int color) {
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(color);
            picker.setSelectionDividerHeight(0);
        }
    }

    /**
     * Called from outside when the color changes. It restyles only the seconds wheel and circle of
     * the latest view, so onCreateView must already have filled the static views.
     */
    public static void applyColor(int selectedColor) {
        applyPickerStyle(secondsPicker, Color.WHITE);
        applyCircleTint(selectedColor);
    }

    private static NumberPicker getSecondsPicker() {return secondsPicker;}

    private NumberPicker getMinutesPicker() {return minutesPicker;}

    private NumberPicker getHoursPicker() {return hoursPicker;}

    private static long getTotalSeconds() {return totalSeconds;}

    private static OnTimeChangeListener getListener() {return listener;}




}
