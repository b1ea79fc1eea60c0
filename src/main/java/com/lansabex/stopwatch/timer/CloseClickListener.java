/*
 * Closes the timer alarm window after a tap. Outside count-up mode it dismisses the alarm through
 * the window; in count-up mode it only clears the alarm's notification. It then shrinks the
 * container with a circular reveal centred on the close frame while the frame spins, and
 * CloseEndAction finishes the window when the spin ends.
 */
package com.lansabex.stopwatch.timer;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lansabex.stopwatch.StopwatchUtils;

public class CloseClickListener implements View.OnClickListener {
    public final TimerAlarmWindow window;
    public final FrameLayout frame;
    public final LinearLayout container;

    public CloseClickListener(TimerAlarmWindow window, FrameLayout frame, LinearLayout container) {
        this.window = window;
        this.frame = frame;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        if (!StopwatchUtils.timerCountUpFinish) {
            window.dismissAlarm(window.timerData);
        } else
            AlarmReceiver.clearTimerNotification(window.getBaseContext(), Integer.parseInt(window.alarmIdText), window.alarmData.id);
        int[] frameLocation = new int[2];
        frame.getLocationOnScreen(frameLocation);
        int[] containerLocation = new int[2];
        container.getLocationOnScreen(containerLocation);
        // The centre is the frame's top middle in container coordinates. For example, a frame at
        // screen x 300, a container at x 100 and a frame width of 80 give an x of 240.
        int frameCenterX = frameLocation[0] - containerLocation[0] + frame.getWidth() / 2;
        int frameCenterY = frameLocation[1] - containerLocation[1];
        // The radius runs from the container's height down to zero, so the whole container is
        // wiped away.
        Animator anim = ViewAnimationUtils.createCircularReveal(container,
                frameCenterX, frameCenterY, container.getHeight(), 0f);
        anim.setDuration(500);
        anim.start();
        // Finishing waits on this 470 ms rotation, which ends just before the 500 ms reveal does.
        frame.animate().rotation(-90f).setDuration(470).setInterpolator(new OvershootInterpolator())
                .withEndAction(new CloseEndAction(this))
                .start();
    }
}
