/*
 * Hides most of the floating-timer settings dialog while the user drags the transparency slider,
 * and shows it again on release, so the overlay widget behind the dialog stays visible during the
 * live preview. Both touch callbacks hand the same stored views to the service's
 * applyDialogVisibility and differ only in the visibility flag. labelView and parentView go in as
 * extra views to hide.
 */
package com.lansabex.stopwatch.timer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;

public class AlphaSliderListener implements Slider.OnSliderTouchListener {
    private final TimerFloatingService service;
    private final LinearLayout layout;
    private final AlertDialog dialog;
    private final View firstView;
    private final View secondView;
    private final TextView labelView;
    private final View parentView;

    public AlphaSliderListener(TimerFloatingService service, LinearLayout layout, AlertDialog dialog, View firstView, View secondView, TextView labelView, View parentView) {
        this.service = service;
        this.layout = layout;
        this.dialog = dialog;
        this.firstView = firstView;
        this.secondView = secondView;
        this.labelView = labelView;
        this.parentView = parentView;
    }

    @Override
    public void onStartTrackingTouch(Slider object) {
        onAlphaSliderStart(object);
    }

    @Override
    public void onStopTrackingTouch(Slider object) {
        onAlphaSliderStop(object);
    }

    public void onAlphaSliderStart(Slider obj) {
        // Passing false hides the dialog's rows, buttons and extra views, but leaves firstView
        // visible. The stop call must pass the same views so that everything hidden here comes
        // back.
        service.applyDialogVisibility(layout, dialog, firstView, secondView, false, labelView, parentView);
    }

    public void onAlphaSliderStop(Slider obj) {
        service.applyDialogVisibility(layout, dialog, firstView, secondView, true, labelView, parentView);
    }
}
