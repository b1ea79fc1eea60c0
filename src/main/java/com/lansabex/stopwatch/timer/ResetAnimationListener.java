/*
 * Finishes the alarm window once the reset button's circular reveal ends; the other animator
 * callbacks do nothing.
 */
package com.lansabex.stopwatch.timer;

import android.animation.Animator;

public class ResetAnimationListener implements Animator.AnimatorListener {
    public final ResetClickListener listener;

    public ResetAnimationListener(ResetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Android calls this after a cancel as well, so a cancelled reveal still closes the window.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        listener.window.hideAndFinish(listener.container);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
