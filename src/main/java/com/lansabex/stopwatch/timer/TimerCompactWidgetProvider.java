package com.lansabex.stopwatch.timer;

import com.lansabex.stopwatch.R;

/**
 * Compact timer widget: the same state and actions as TimerWidgetProvider, drawn with the compact
 * layout.
 */
public class TimerCompactWidgetProvider extends TimerWidgetProvider {

    @Override
    public int getLayoutId() {
        return R.layout.widget_timer_compact;
    }
}
