/*
 * Checks StopwatchUtils' elapsed-time strings against the two millis settings, and the styled text
 * a lap row shows. settings() commits both preferences and then calls loadPreferences, so every
 * change reaches the formatters before the next assertion.
 */
package com.lansabex.stopwatch;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time formats of StopwatchUtils, with the settings loaded as the app loads them. */
@RunWith(RobolectricTestRunner.class)
public class LapTimeFormatTest {

    /**
     * 1 h 2 min 3.456 s: 3600000 + 120000 + 3000 + 456 = 3723456 ms.
     */
    private static final long H1_M2_S3_456 = 3723456L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One view reused by shown(); the last styled text stays on it for the span checks.
     */
    private final TextView view = new TextView(RuntimeEnvironment.getApplication());

    private void settings(boolean showMillis, String digits) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("show_millis_key", showMillis).putString("number_millis_digits_key", digits).commit();
        StopwatchUtils.loadPreferences(context);
    }

    /** What a lap row shows for this time (LapAdapter.bindLap). */
    private String shown(long millis) {
        StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(millis), view, StopwatchUtils.colorLap, false);
        return view.getText().toString();
    }

    @Test
    public void millisDigitsAreTruncatedToTheChosenCount() {
        settings(true, "a3");
        assertEquals("01:02:03.456", StopwatchUtils.formatElapsed(H1_M2_S3_456));
        settings(true, "a2");
        // Digits are cut, not rounded: .456 with two digits gives .45, not .46.
        assertEquals("01:02:03.45", StopwatchUtils.formatElapsed(H1_M2_S3_456));
        settings(true, "a1");
        assertEquals("01:02:03.4", StopwatchUtils.formatElapsed(H1_M2_S3_456));
        settings(false, "a3");
        // Without millis the dot and fraction go, whatever digit count is set.
        assertEquals("01:02:03", StopwatchUtils.formatElapsed(H1_M2_S3_456));
        // Hours are not wrapped at 24 or 100.
        assertEquals("100:00:01", StopwatchUtils.formatElapsed(360001000L));
        assertEquals("100:00:01", StopwatchUtils.formatTime(360001000L));
    }

    @Test
    public void shownTimeDropsZeroHoursAndGreysZeroMinutes() {
        settings(true, "a3");
        assertEquals("01:02:03.456", shown(H1_M2_S3_456));
        // 65000 ms has no hours, so the shown text starts at the minutes.
        assertEquals("01:05.000", shown(65000));
        assertEquals("00:05.120", shown(5120));
        // Under a minute the "00:" of the minutes is greyed.
        Spanned s = (Spanned) view.getText();
        // The grey span starts at 0 and must end at 3, covering exactly "00:".
        ForegroundColorSpan[] grey = s.getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(1, grey.length);
        assertEquals(StopwatchUtils.secondaryTextColor, grey[0].getForegroundColor());
        assertEquals(3, s.getSpanEnd(grey[0]));

        settings(false, "a3");
        assertEquals("01:05", shown(65000));
        StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(65000), view, StopwatchUtils.colorLap, true);
        // The true flag puts "+ " in front of the time.
        assertEquals("+ 01:05", view.getText().toString());
    }
}
