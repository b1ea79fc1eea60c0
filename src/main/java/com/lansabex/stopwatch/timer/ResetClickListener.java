/*
 * Resets a timer from the alarm window. It dismisses the alarm, which clears the notification and
 * stores the timer as stopped. It then collapses the container with a 600 ms circular reveal that
 * starts from the frame's top middle, while the frame shrinks and fades. ResetAnimationListener
 * finishes the window when the reveal ends.
 */
package com.lansabex.stopwatch.timer;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ResetClickListener implements View.OnClickListener {
    public final TimerAlarmWindow window;
    public final FrameLayout frame;
    public final LinearLayout container;

    public ResetClickListener(TimerAlarmWindow window, FrameLayout frame, LinearLayout container) {
        this.window = window;
        this.frame = frame;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        window.dismissAlarm(window.timerData);

        int[] frameLocation = new int[2];
        frame.getLocationOnScreen(frameLocation);
        int[] containerLocation = new int[2];
        container.getLocationOnScreen(containerLocation);
        // The same centre maths as the close button: the frame's x offset inside the container
        // plus half its width, and the frame's top edge.
        int frameCenterX = frameLocation[0] - containerLocation[0] + frame.getWidth() / 2;
        int frameCenterY = frameLocation[1] - containerLocation[1];
        Animator anim = ViewAnimationUtils.createCircularReveal(container,
                frameCenterX, frameCenterY, container.getHeight(), 0f);
        anim.setDuration(600);
        anim.start();
        // The listener is added right after start(), and it still gets the end callback, which
        // fires only when the 600 ms run completes.
        anim.addListener(new ResetAnimationListener(this));

        // The frame animation lasts 580 ms, so the frame is gone just before the reveal finishes.
        frame.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(580)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .start();
    }
}
