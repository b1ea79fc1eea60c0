package com.lansabex.stopwatch.timer;

import com.google.android.material.slider.Slider;

/**
 * Forwards slider changes to TimerFloatingService.onAlphaChanged, with the service, view ids and
 * floating views captured at construction.
 */
public final class FloatingSliderListener implements Slider.OnChangeListener {
    public final TimerFloatingService service;
    public final int[] ids;
    public final TimerFloatingService.FloatingViews listener;

    public FloatingSliderListener(TimerFloatingService service, int[] viewIds, TimerFloatingService.FloatingViews listener) {
        this.service = service;
        this.ids = viewIds;
        this.listener = listener;
    }

    @Override
    public final void onValueChange(Slider slider, float progress, boolean fromUser) {
        TimerFloatingService.onAlphaChanged(this.service, this.ids, listener, slider, progress, fromUser);
    }
}
