/*
 * A full-screen activity shown when a timer alarm fires, even over the lock screen. onCreate
 * builds the timer snapshot from the intent extras, picks an auto-close delay from preferences and
 * starts a one-second Timer that finishes the activity once that delay is reached. In count-up
 * mode a Handler redraws the time since the deadline every 60 ms through updateRunnable; otherwise
 * the window shows the timer name and a time-over label. The reset frame and the top layout get
 * listeners that dismiss the alarm or clear its notification, animate, and call hideAndFinish.
 * onDestroy repeats the dismiss or clear step and stops both the Timer and the Handler.
 */
package com.lansabex.stopwatch.timer;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TimerAlarmWindow extends AppCompatActivity {

    /**
     * The snapshot of the firing timer, rebuilt from the start intent's extras; every later method
     * reads it.
     */
    public TimerModel.TimerSnapshot alarmData;
    /**
     * Holds "8888" followed by the timer id and is parsed back to an int as the notification id.
     * For example, id 5 gives "88885", which parses to 88885.
     */
    public String alarmIdText;
    public TimerModel timerData;
    /**
     * The auto-close delay in milliseconds. A preference value not listed in the switch leaves it
     * at 0, so the first tick after one second closes the window.
     */
    public long timeoutMillis;
    /**
     * Counts up by 1000 on each Timer tick rather than reading the clock.
     */
    public long elapsedMillis;
    public TimerTask timerTask;
    public TextView alertView;
    /**
     * Gates updateRunnable. Clearing it stops a callback that is already posted from rescheduling
     * itself.
     */
    public boolean running;
    public Handler handler;
    /**
     * The count-up origin. It is roughly the timer's deadline, so the displayed value is the time
     * elapsed past the deadline.
     */
    public long startTime;
    private Timer timer;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // These four flags let the window dismiss the keyguard, appear over the lock screen, wake
        // the screen and keep it on while the alarm shows.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            alarmData = new TimerModel.TimerSnapshot(bundle);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The preference string is mapped to milliseconds below. For example, "30sec" gives 30000.
        String key = preferences.getString("alarm_time_out_key", "10min"); //"10min" is default value
        switch (key) {
            case "2sec":
                timeoutMillis = 2000;
                break;
            case "5sec":
                timeoutMillis = 5000;
                break;
            case "10sec":
                timeoutMillis = 10000;
                break;
            case "15sec":
                timeoutMillis = 15000;
                break;
            case "30sec":
                timeoutMillis = 30000;
                break;
            case "1min":
                timeoutMillis = 60000;
                break;
            case "5min":
                timeoutMillis = 300000;
                break;
            case "10min":
                timeoutMillis = 600000; //default 10min
                break;
            case "30min":
                timeoutMillis = 1800000;
                break;
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, not the main thread. With "5sec", the fifth
                // tick brings elapsedMillis to 5000, which is not below 5000, so the task cancels
                // itself and finishes the window.
                elapsedMillis += 1000;
                if (elapsedMillis >= timeoutMillis) {
                    cancel();
                    // In count-up mode the notification is cleared here, because the close and
                    // reset paths that would clear it were not used.
                    if (StopwatchUtils.timerCountUpFinish) {
                        AlarmReceiver.clearTimerNotification(getBaseContext(), Integer.parseInt(alarmIdText), alarmData.id);
                    }
                    finish();
                }
            }
        };

        timer = new Timer();
        // The first tick comes one second after creation and then every second, so the timeout
        // resolves in whole seconds.
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.timer_dialog_alert);

        LinearLayout container = (LinearLayout) this.findViewById(R.id.container_trigger_alarm);
        LinearLayout topLayout = (LinearLayout) this.findViewById(R.id.top_layout);
        LinearLayout bottomLayout = (LinearLayout) this.findViewById(R.id.bottom_layout);
        TextView nameView = this.findViewById(R.id.timer_name_alert);
        Drawable background1 = getResources().getDrawable(R.drawable.round_timer_window_top);
        // MULTIPLY tints the top drawable with the timer's own colour; the bottom drawable below
        // gets the app background colour.
        background1.setColorFilter(new PorterDuffColorFilter(alarmData.color, PorterDuff.Mode.MULTIPLY));
        topLayout.setBackground(background1);
        Drawable background2 = getResources().getDrawable(R.drawable.round_timer_window_bottom);
        background2.setColorFilter(new PorterDuffColorFilter(StopwatchUtils.colorBackground, PorterDuff.Mode.MULTIPLY));
        bottomLayout.setBackground(background2);
        alertView = this.findViewById(R.id.timer_alert);
        alertView.setTextColor(StopwatchUtils.primaryTextColor);
        // In count-up mode the big text shows a running clock and the small label shows the timer
        // name. Otherwise the big text shows the name and the label reads time over.
        if (StopwatchUtils.timerCountUpFinish) {
            handler = new Handler();
            running = true;
            // The first redraw comes 60 ms after creation, and updateRunnable keeps reposting
            // itself at that interval.
            handler.postDelayed(updateRunnable, 60);
            long countUpStartValue = alarmData.deadline;
            long now = System.currentTimeMillis();
            now = countUpStartValue - now;
            // The value is the deadline minus the first clock read plus the second, which is
            // roughly the deadline. For example, a deadline of 1000 with reads of 1500 and 1502
            // gives |−500 + 1502| = 1002.
            startTime = Math.abs(now + System.currentTimeMillis());
            nameView.setText(alarmData.name);
        } else {
            alertView.setText(alarmData.name);
            alertView.setTextSize(30);
            nameView.setText(R.string.time_over);
        }
        // Set before the first tick, which comes a second later, and before any tap, both of which
        // parse it.
        alarmIdText = "8888" + alarmData.id;
        // The store wrapper that dismissAlarm writes the stopped timer through when no visible
        // fragment resets it.
        timerData = new TimerModel(StopwatchUtils.getTimerStore(this));

        FrameLayout alertFrame = this.findViewById(R.id.reset_frame_btn);
        if (!StopwatchUtils.timerCountUpFinish) {
            // The reset frame is hidden outside count-up mode, so resetting is only offered while
            // the timer counts up past its deadline.
            alertFrame.setVisibility(View.GONE);
        }
        alertFrame.setOnClickListener(new ResetClickListener(this, alertFrame, container));

        ImageButton closeFrame = this.findViewById(R.id.close_btn);
        Drawable closeIcon = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_close_24dp);
        closeFrame.setBackground(closeIcon);
        ImageButton resetAlarmButton = this.findViewById(R.id.reset_btn);
        Drawable resetButtonIcon = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_replay_24dp);
        resetAlarmButton.setBackground(resetButtonIcon);
        resetAlarmButton.getBackground().setColorFilter(new PorterDuffColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_IN));

        TextView app_name = this.findViewById(R.id.app_name);
        app_name.setTextColor(StopwatchUtils.primaryTextColor);
        FrameLayout closeButton = this.findViewById(R.id.close_frame_btn);
        // A tap anywhere on the top layout closes the window, animating from the close frame.
        topLayout.setOnClickListener(new CloseClickListener(this, closeButton, container));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the tick task and the Timer's thread so the task can't call finish on a destroyed
        // activity.
        timerTask.cancel();
        timer.cancel();

        // This runs on every destroy, including after a close or reset tap has already dismissed
        // the alarm or cleared the notification.
        if (!StopwatchUtils.timerCountUpFinish)
            dismissAlarm(timerData);
        else
            AlarmReceiver.clearTimerNotification(getBaseContext(), Integer.parseInt(alarmIdText), alarmData.id);

        running = false;
        if (handler != null)
            handler.removeCallbacks(updateRunnable);
    }

    public void hideAndFinish(LinearLayout container) {
        // The container is set transparent so it does not reappear for a frame after the reveal
        // has shrunk it to nothing. overridePendingTransition(0, 0) then removes the exit
        // animation.
        container.setAlpha(0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Clears the notification, then lets the timer list fragment save the snapshot if MainActivity
     * is live. If that fragment's shown timer has the same id, the fragment resets it. Otherwise
     * the snapshot is marked neither running nor pausing and written through dataHelper. Finally
     * it stops the count-up redraw.
     */
    public final void dismissAlarm(TimerModel dataHelper) {
        //clear notification
        AlarmReceiver.clearTimerNotification(getBaseContext(), Integer.parseInt(alarmIdText), alarmData.id);

        FragmentActivity activity = MainActivity.activeInstance;
        boolean adapterCleared = false;
        if (activity != null) {
            // The timer list is looked up under the fragment tag for index 3 in MainActivity.
            TimerListFragment fragment = (TimerListFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(3));
            if (fragment != null) {
                fragment.saveTimer(alarmData);
            }
            // The reset goes through the fragment only when the statically held TimerFragment
            // timer is this alarm's timer, so its on-screen state is reset too.
            if (fragment != null && TimerFragment.timerData.id == alarmData.id) {
                fragment.resetTimer(TimerFragment.timerData, true);
                adapterCleared = true;
            }
        }
        if (!adapterCleared) { //No fragment, or the shown timer is a different timer
            alarmData.pausing = false;
            alarmData.running = false;
            dataHelper.updateTimer(alarmData);
        }
        running = false;
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
            // The handler exists only in count-up mode. Here the frozen clock shows the full
            // duration, with seconds converted to milliseconds; for example, 90 becomes 90000.
            StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(alarmData.duration * 1000L), alertView, alarmData.color, true);
        }
    }

    /**
     * While running is set, the runnable formats the time since startTime, styles it in the
     * timer's colour and reposts itself 60 ms later. Once running is cleared, the chain stops.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                long currentTime = System.currentTimeMillis();
                long elapsed = currentTime - startTime;
                String timeString = StopwatchUtils.formatElapsed(elapsed);
                StopwatchUtils.styleTime(timeString, alertView, alarmData.color, true);
                handler.postDelayed(updateRunnable, 60);
            }
        }
    };

}
