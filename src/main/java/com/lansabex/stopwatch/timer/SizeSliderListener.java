/*
 * Does for the size slider what the transparency listener does: touch start hides the dialog
 * through applyDialogVisibility, and release shows it again. No extra views are passed, so only
 * the container's rows other than firstView, secondView and the dialog buttons are toggled.
 */
package com.lansabex.stopwatch.timer;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;

public class SizeSliderListener implements Slider.OnSliderTouchListener {
    private final TimerFloatingService service;
    private final LinearLayout layout;
    private final AlertDialog dialog;
    private final View firstView;
    private final View secondView;

    public SizeSliderListener(TimerFloatingService service, LinearLayout layout, AlertDialog dialog, View firstView, View secondView) {
        this.service = service;
        this.layout = layout;
        this.dialog = dialog;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public void onStartTrackingTouch(Slider object) {
        onSizeSliderStart(object);
    }

    @Override
    public void onStopTrackingTouch(Slider object) {
        onSizeSliderStop(object);
    }

    public void onSizeSliderStart(Slider obj) {
        // firstView is the one child of layout that stays shown, so the dragged slider's row stays
        // visible. secondView is hidden together with the buttons.
        service.applyDialogVisibility(layout, dialog, firstView, secondView, false);
    }

    public void onSizeSliderStop(Slider obj) {
        service.applyDialogVisibility(layout, dialog, firstView, secondView, true);
    }
}
