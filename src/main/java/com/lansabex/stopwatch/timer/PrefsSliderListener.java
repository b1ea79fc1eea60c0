/*
 * Adapts the Material Slider callback to a static handler on TimerFloatingService, passing the
 * stored service, views, preferences and timer id first and the slider's own arguments after them.
 */
package com.lansabex.stopwatch.timer;

import android.content.SharedPreferences;

import com.google.android.material.slider.Slider;

/**
 * Forwards slider changes to TimerFloatingService.onWidgetSizeChanged, with the service, floating
 * views, preferences and timer id captured at construction.
 */
public final class PrefsSliderListener implements Slider.OnChangeListener {
    public final TimerFloatingService service;
    public final TimerFloatingService.FloatingViews listener;
    public final SharedPreferences prefs;
    public final long timerId;

    /**
     * All four values are final, so one listener stays tied to one service, one set of views and
     * one timer id for its whole life.
     */
    public PrefsSliderListener(TimerFloatingService service, TimerFloatingService.FloatingViews listener, SharedPreferences prefs, long timerId) {
        this.service = service;
        this.listener = listener;
        this.prefs = prefs;
        this.timerId = timerId;
    }

    @Override
    public final void onValueChange(Slider slider, float progress, boolean fromUser) {
        TimerFloatingService.onWidgetSizeChanged(this.service, this.listener,
                this.prefs, this.timerId, slider, progress, fromUser);
    }
}
