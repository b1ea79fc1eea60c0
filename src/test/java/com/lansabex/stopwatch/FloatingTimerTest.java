/*
 * Drives the floating timer from the timer list row's switch, through TimerFloatingService, to the
 * overlay windows it adds, which are read back from Robolectric's window manager. Each test resets
 * the app's statics and grants the overlay permission, and may set a test purchase, before the app
 * starts; the service a test starts is kept in a field so it is destroyed after the test. Unpaid,
 * the switch opens PremiumActivity and the service refuses a direct start. Paid, the overlay's
 * settings dialog stores its colour and drops a cancelled size, and the overlay outlives its
 * deleted timer until it is dropped on the close target.
 */
package com.lansabex.stopwatch;

import static com.google.common.truth.Truth.assertThat;
import static com.lansabex.stopwatch.AppRig.idle;
import static com.lansabex.stopwatch.AppRig.startApp;
import static com.lansabex.stopwatch.AppRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.slider.Slider;
import com.lansabex.stopwatch.timer.TimerFloatingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The floating timer over other apps, behind the premium check. */
@RunWith(RobolectricTestRunner.class)
public class FloatingTimerTest {

    /**
     * The application context; its shadow records the activities and services the app starts, and
     * its window service holds the overlays.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Set by startService so endService can destroy the service; stays null in a test that starts
     * none.
     */
    private ServiceController<TimerFloatingService> serviceController;

    @Before
    public void newProcess() {
        // Runs before the test body, so a purchase a test sets afterwards is not cleared by it.
        AppRig.newProcess();
    }

    @After
    public void endService() {
        // Only the service built by startService is destroyed; the app's own start requests are
        // only recorded by the shadow, never run.
        if (serviceController != null) {
            serviceController.destroy();
        }
    }

    /** First run (which stores "Timer 1"), then the timer list page. */
    private View openFirstTimerRow() throws InterruptedException {
        // startApp runs setup and 1.5 s of the looper, so the first-run timer exists before the
        // list page is chosen.
        MainActivity activity = startApp(null).get();
        // Page 3 is the timer list.
        activity.viewPager.setCurrentItem(3);
        RecyclerView list = activity.findViewById(R.id.timer_list);
        // The list loads on a background thread and hands its rows to the main thread.
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private TimerFloatingService startService(Intent intent) {
        // create() then startCommand(flags 0, start id 1) is the order the system uses; the 200 ms
        // idle lets the service's posted work add or remove its windows.
        serviceController = Robolectric.buildService(TimerFloatingService.class, intent).create().startCommand(0, 1);
        idle(200);
        return serviceController.get();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> found = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Only visible windows of the overlay type count, so a view the service hid but left
            // attached reads as gone.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && view.getVisibility() == View.VISIBLE) {
                found.add(view);
            }
        }
        return found;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets the current uptime as both down time and event time; the looper is idled
        // after each one so handlers the overlay posts run before the next event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the overlay until the close target shows, drags it by dy and lets go. */
    private static void drag(View overlay, float dy) {
        touch(overlay, MotionEvent.ACTION_DOWN, 75, 30);
        idle(300);
        touch(overlay, MotionEvent.ACTION_MOVE, 75, 30 + dy);
        touch(overlay, MotionEvent.ACTION_UP, 75, 30 + dy);
    }

    private TimerFloatingService paidOverlayOfFirstTimer(View row) {
        // The switch only asks the app to start the service; the shadow keeps that intent unrun,
        // so it is taken here and started through startService.
        row.findViewById(R.id.floating_switch).performClick();
        return startService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unpaidFloatingSwitchOpensPremiumAndNoOverlayIsAdded() throws Exception {
        // The overlay permission is granted, so only the missing purchase can keep the overlay
        // off.
        ShadowSettings.setCanDrawOverlays(true);
        View row = openFirstTimerRow();
        row.findViewById(R.id.floating_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertThat(opened.getComponent().getClassName()).isEqualTo(PremiumActivity.class.getName());
        // No service intent was sent at all, not just no window added.
        assertThat(shadowOf(app).getNextStartedService()).isNull();
        // The service checks again: started directly for the timer, it shows nothing and stops.
        TimerFloatingService service = startService(new Intent(app, TimerFloatingService.class).putExtra("dataId", 1L));
        assertThat(overlays()).isEmpty();
        assertThat(shadowOf(service).isStoppedBySelf()).isTrue();
    }

    @Test
    public void paidOverlayShowsTheTimerStoresTheAlphaSliderAndDropsACancelledSize() throws Exception {
        // Set after newProcess, which clears it, and before the app starts, so the first purchase
        // check already sees it.
        BillingClient.setTestPurchase("hybrid.remove.ads");
        ShadowSettings.setCanDrawOverlays(true);
        TimerFloatingService service = paidOverlayOfFirstTimer(openFirstTimerRow());

        // widgets is keyed by timer id; with one overlay, index 0 is the first-run timer, and its
        // id names the preference its colour is stored under.
        long id = service.widgets.keyAt(0);
        TimerFloatingService.FloatingViews overlay = service.widgets.valueAt(0);
        assertThat(overlays()).contains(overlay.root);
        assertThat(overlay.timeText.getText().toString()).isEqualTo("01:00.000");

        // A tap beside the dial opens the settings; the alpha slider is dragged down and saved.
        touch(overlay.root, MotionEvent.ACTION_DOWN, 75, 30);
        // An up one pixel from the down still counts as a tap.
        touch(overlay.root, MotionEvent.ACTION_UP, 76, 30);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Slider alpha = dialog.findViewById(R.id.alpha_slider);
        // The finger stays on the slider's middle row; moving it from 80% to 30% of the width
        // lowers the value.
        float y = alpha.getHeight() / 2f;
        touch(alpha, MotionEvent.ACTION_DOWN, alpha.getWidth() * 0.8f, y);
        touch(alpha, MotionEvent.ACTION_MOVE, alpha.getWidth() * 0.3f, y);
        touch(alpha, MotionEvent.ACTION_UP, alpha.getWidth() * 0.3f, y);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The colour saved under "bg_color_" plus the timer id, or 0 when absent.
        int stored = app.getSharedPreferences("floating_timer_prefs", Context.MODE_PRIVATE).getInt("bg_color_" + id, 0);
        // The slider's value is the alpha byte of the stored colour, and the overlay holds that
        // same colour.
        assertThat(Color.alpha(stored)).isEqualTo((int) alpha.getValue());
        assertThat(Color.alpha(stored)).isLessThan(0xAA);
        assertThat(overlay.backgroundColor).isEqualTo(stored);

        // A size dragged and then cancelled is not kept.
        int size = overlay.timerWidget.getLayoutParams().width;
        touch(overlay.root, MotionEvent.ACTION_DOWN, 75, 30);
        touch(overlay.root, MotionEvent.ACTION_UP, 76, 30);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Slider sizeSlider = dialog.findViewById(R.id.size_slider);
        // Dragging from 20% to 60% resizes the widget while the dialog is still open; the negative
        // button then puts the old width back.
        touch(sizeSlider, MotionEvent.ACTION_DOWN, sizeSlider.getWidth() * 0.2f, y);
        touch(sizeSlider, MotionEvent.ACTION_MOVE, sizeSlider.getWidth() * 0.6f, y);
        touch(sizeSlider, MotionEvent.ACTION_UP, sizeSlider.getWidth() * 0.6f, y);
        assertThat(overlay.timerWidget.getLayoutParams().width).isNotEqualTo(size);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertThat(overlay.timerWidget.getLayoutParams().width).isEqualTo(size);
    }

    @Test
    public void overlayOutlivesItsDeletedTimerAndGoesWhenDroppedOnTheCloseTarget() throws Exception {
        BillingClient.setTestPurchase("hybrid.remove.ads");
        ShadowSettings.setCanDrawOverlays(true);
        View row = openFirstTimerRow();
        TimerFloatingService service = paidOverlayOfFirstTimer(row);
        View overlay = service.widgets.valueAt(0).root;

        // Deleting the row's timer leaves its overlay on screen.
        row.findViewById(R.id.delete_timer).performClick();
        idle(200);
        assertThat(overlays()).contains(overlay);
        // A tap on it, which opens a live timer's settings, opens nothing now.
        touch(overlay, MotionEvent.ACTION_DOWN, 75, 30);
        touch(overlay, MotionEvent.ACTION_UP, 76, 30);
        // Null because no dialog has been shown earlier in this test.
        assertThat(ShadowDialog.getLatestDialog()).isNull();

        int[] target = new int[2];
        int[] at = new int[2];
        // A 400 px drag does not reach the close target, so the overlay stays.
        drag(overlay, 400);
        assertThat(overlays()).contains(overlay);
        // The vertical gap between the close target and the overlay on screen is the drag distance
        // that ends the finger on the target.
        service.closeView.getLocationOnScreen(target);
        overlay.getLocationOnScreen(at);
        drag(overlay, target[1] - at[1]);
        assertThat(overlays()).doesNotContain(overlay);
        // Dropping the last overlay on the target removes it and the service stops itself.
        assertThat(shadowOf(service).isStoppedBySelf()).isTrue();
    }
}
