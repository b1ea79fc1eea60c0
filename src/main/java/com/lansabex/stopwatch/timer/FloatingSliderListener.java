package com.lansabex.stopwatch.timer;

import com.google.android.material.slider.Slider;

/**
 * Forwards slider changes to TimerFloatingService.onAlphaChanged, with the service, the chosen
 * colour holder and floating views captured at construction.
 */
public final class FloatingSliderListener implements Slider.OnChangeListener {
    public final TimerFloatingService service;
    public final int[] currentColor;
    public final TimerFloatingService.FloatingViews listener;

    public FloatingSliderListener(TimerFloatingService service, int[] currentColor, TimerFloatingService.FloatingViews listener) {
        this.service = service;
        this.currentColor = currentColor;
        this.listener = listener;
    }

    @Override
    public final void onValueChange(Slider slider, float progress, boolean fromUser) {
        TimerFloatingService.onAlphaChanged(this.service, this.currentColor, listener, slider, progress, fromUser);
    }
}
