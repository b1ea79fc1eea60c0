package com.lansabex.stopwatch.widget;

import com.lansabex.stopwatch.R;

/**
 * Compact stopwatch widget: the time only, drawn with the compact layout; a tap opens the app.
 */
public class StopwatchCompactWidgetProvider extends StopwatchWidgetProvider {

    @Override
    public int getLayoutId() {
        return R.layout.widget_stopwatch_compact;
    }
}
