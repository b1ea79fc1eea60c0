/*
 * Tests the Timer page that MainActivity hosts at pager page 2. It covers start, pause, resume and
 * reset, the dial's plus-one-minute button and the edit dialog. It also covers delay start, the UI
 * lock, paid layouts, the volume key, the proximity sensor and choosing the shown timer from the
 * list. @Before stores a 5-second timer named Tea and records it as selectedTimerId in
 * "timerPrefs", so the page opens on it. Each test calls openPage, acts through views or menu
 * items, and moves Robolectric's clock with AppRig.idle and settle. It then checks TimerFragment's
 * static timerState, the shown text and the stored row. The app's clock follows Robolectric's, so
 * idle times stand directly for elapsed timer time.
 */
package com.lansabex.stopwatch.timer;

import static com.lansabex.stopwatch.AppRig.idle;
import static com.lansabex.stopwatch.AppRig.startApp;
import static com.lansabex.stopwatch.AppRig.storeTimer;
import static com.lansabex.stopwatch.AppRig.storedTimer;
import static com.lansabex.stopwatch.AppRig.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import app.picker.TimerColorFragment;
import com.android.billingclient.api.BillingClient;
import com.lansabex.stopwatch.AppRig;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

/**
 * The Timer page (page 2) as MainActivity hosts it. The app's own classes are instrumented so
 * that their System.currentTimeMillis() follows Robolectric's clock; a phone-sized screen leaves
 * room for the dial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lansabex.stopwatch"}, qualifiers = "w411dp-h891dp")
public class TimerPageTest {
    private Context ctx;
    private MainActivity activity;
    private TimerFragment page;
    // The seeded timer's row id, which row() reads back.
    private long id;

    @Before
    public void seedFiveSecondTimer() {
        // Frames run only when the clock moves, so animations cannot run the clock on by themselves.
        ShadowChoreographer.setPaused(true);
        AppRig.newProcess();
        ctx = ApplicationProvider.getApplicationContext();
        // storeTimer returns the stored snapshot, whose id identifies the timer for the rest of
        // the test.
        id = storeTimer("Tea", 5).id;
        // commit() writes before openPage starts the app, so the page reads this selection.
        ctx.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).edit().putLong("selectedTimerId", id).commit();
    }

    // The list page reloads its rows on a background thread and posts them back.
    private void settle() {
        // Six rounds of 40 ms of real sleep, each followed by 10 ms of clock time. The sleep lets
        // other threads finish, and the idle runs what they posted to the main looper.
        for (int i = 0; i < 6; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(10);
        }
    }

    private void openPage() {
        // Starts the app, switches to page 2 and idles and settles so the page is created. It then
        // finds the fragment by the tag MainActivity gives page 2.
        activity = startApp(null).get();
        MainActivity.viewPager.setCurrentItem(2);
        idle(500);
        settle();
        page = (TimerFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(2));
    }

    private void click(View v) {
        // Settles after every click, so work the click started elsewhere and posted back has run
        // before the checks.
        v.performClick();
        settle();
    }

    private String shown() {
        return page.timerText.getText().toString();
    }

    private TimerModel.TimerSnapshot row() {
        return storedTimer(id);
    }

    private static void draw(View v) {
        // Draws the view into an off-screen bitmap of its size. The tests do this before reading
        // drawn positions such as leftButtonX or the swatch centres. Bitmap.createBitmap throws if
        // the view has zero width or height.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private Dialog menu(int itemId) {
        // The 100 ms idle lets the dialog show. The result is the latest dialog, which is an older
        // one if the menu item opened none.
        shadowOf(activity).clickMenuItem(itemId);
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startCountsDownAndFiresAtTheDeadline() {
        openPage();
        assertEquals("00:05.000", shown());
        click(page.playIcon);
        // Two seconds into 5 leaves between 2 and 3 seconds, shown as "00:02." and a fraction.
        idle(2000);

        assertEquals(TimerState.RUNNING, TimerFragment.timerState);
        assertTrue(shown(), shown().startsWith("00:02."));
        assertTrue(row().isRunning());
        // Five seconds is under the tick interval: the deadline is kept by a main-thread post.
        assertTrue(AlarmReceiver.pendingAutoRemove.containsKey(id));

        // Three more seconds reach the deadline. The main-thread post then sends a broadcast to
        // AlarmReceiver whose data ends in "/" plus the timer id.
        idle(3000);
        boolean fired = false;
        // fired becomes true if any recorded broadcast names AlarmReceiver and carries this timer
        // id in its data.
        for (Intent i : shadowOf((Application) ctx).getBroadcastIntents()) {
            fired |= i.getComponent() != null && i.getComponent().getClassName().equals(AlarmReceiver.class.getName())
                    && i.getData().getSchemeSpecificPart().endsWith("/" + id);
        }
        assertTrue(fired);
    }

    @Test
    public void pauseHoldsTheRemainingTimeAndResumeGoesOn() {
        openPage();
        click(page.playIcon);
        idle(1000);
        // The second click pauses after about a second of running; 3 more seconds must leave the
        // text unchanged.
        click(page.playIcon);
        String held = shown();
        idle(3000);

        assertEquals(TimerState.PAUSED, TimerFragment.timerState);
        assertEquals(held, shown());
        assertTrue(row().isPausing());
        // Stored remaining is 5000 ms less the 1000 ms idle and the few tens of ms that settle
        // adds, so it falls between 3000 and 4000.
        assertTrue(row().remaining > 3000 && row().remaining < 4000);

        click(page.playIcon);
        idle(1000);
        assertEquals(TimerState.RUNNING, TimerFragment.timerState);
        // Both strings have the fixed "mm:ss.SSS" shape, so a smaller remaining time compares as
        // smaller; the resumed text must sort below the held one.
        assertTrue(shown().compareTo(held) < 0);
    }

    /** Menu, Layout: the text-only row, then OK. */
    private void chooseTextOnlyLayout() {
        // Row 0 of the layout list is the text-only layout. Its switch is clicked on a row view
        // the adapter builds, then OK confirms.
        AlertDialog layouts = (AlertDialog) menu(R.id.menu_focus_layout);
        ListView rows = layouts.getListView();
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.materialSwitch).performClick();
        layouts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Rect inWindow(View v) {
        // Window coordinates let rectangles of views in different parents be compared.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    @Test
    public void runningTimerShowsItsSetAndElapsedTimesClearOfTheStartButton() {
        openPage();
        click(page.playIcon);
        idle(2000);

        // The set duration stays at 00:05.000 while the elapsed time reads 00:02 after two
        // seconds. Neither may overlap the start button.
        assertEquals("00:05.000", page.durationText.getText().toString());
        assertTrue(page.elapsedText.getText().toString(), page.elapsedText.getText().toString().startsWith("00:02."));
        for (View shown : new View[]{page.durationText, page.elapsedText}) {
            assertTrue(shown.isShown());
            assertFalse(Rect.intersects(inWindow(shown), inWindow(page.playIcon)));
        }
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paidTextOnlyLayoutInLandscapeKeepsTheStartButtonUnderTheTime() {
        // Records the purchase for this test, so the paid layout is allowed.
        BillingClient.setTestPurchase("hybrid.remove.ads");
        // The layout picker is offered only while milliseconds are hidden; they are shown again after.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("show_millis_key", false).commit();
        openPage();
        chooseTextOnlyLayout();
        idle(100);
        // Milliseconds are turned back on and the page reopened, so the time lays out over three
        // lines including the fraction.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("show_millis_key", true).commit();
        openPage();
        // focusViewMode 1 is the text-only layout chosen above.
        assertEquals(1, page.focusViewMode);
        click(page.playIcon);
        idle(1000);

        android.text.Layout lines = page.timerText.getLayout();
        assertEquals(3, lines.getLineCount());  // minutes, seconds, fraction
        // The bottom of the third line in window coordinates is the view's top, plus its top
        // padding, plus that line's bottom.
        int textBottom = inWindow(page.timerText).top + page.timerText.getTotalPaddingTop() + lines.getLineBottom(2);
        assertTrue(textBottom + " over " + inWindow(page.playIcon), textBottom <= inWindow(page.playIcon).top);
    }

    @Test
    public void paidRetroTextOnlyLayoutSettlesAndItsStartButtonStarts() {
        BillingClient.setTestPurchase("hybrid.remove.ads");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("themes_list_key", "retro").putBoolean("show_millis_key", false).commit();
        openPage();
        chooseTextOnlyLayout();
        // A few frames on, the page has laid its start button out and asks for no further layout.
        for (int frame = 0; frame < 6; frame++) idle(20);
        assertFalse(page.playIcon.isLayoutRequested());
        assertEquals(1, page.focusViewMode);

        click(page.playIcon);
        idle(1000);
        assertEquals(TimerState.RUNNING, TimerFragment.timerState);
        // Without milliseconds, the remaining time shows as "00:00:03".
        assertEquals("00:00:03", shown());
    }

    @Test
    public void resetRestoresTheDuration() {
        openPage();
        click(page.playIcon);
        idle(2000);
        // Resets after two seconds of running; the page must return to the full 5 seconds and drop
        // the pending main-thread deadline.
        click(page.resetButton);
        idle(1000);

        assertEquals(TimerState.STOPPED, TimerFragment.timerState);
        assertEquals("00:05.000", shown());
        assertFalse(row().isRunning());
        assertFalse(AlarmReceiver.pendingAutoRemove.containsKey(id));
    }

    @Test
    public void plusOneMinuteOnTheDialAddsAndTheLongerTimerGetsAnAlarm() {
        openPage();
        // Drawing sets the dial's positions; the tap at its left button adds one minute, taking 5
        // seconds to 65, shown as 01:05.000.
        draw(page.timerView);
        tap(page.timerView, page.timerView.leftButtonX, page.timerView.centerY);

        assertEquals(TimerState.STOPPED, TimerFragment.timerState);
        assertEquals("01:05.000", shown());
        settle();
        // The stored row is read after another settle, once the new duration has been written.
        assertEquals(65, row().duration);

        click(page.playIcon);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Starting the 65-second timer sets an AlarmManager alarm at its deadline, unlike the
        // 5-second timer, which gets none.
        assertEquals(row().deadline, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void settingsDialogChangesTheStoredRow() throws Exception {
        // Granting READ_MEDIA_AUDIO lets the tone picker read audio; the default alarm sound is
        // registered with the media shadow so it can be played.
        shadowOf((Application) ctx).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        // The device's default alarm sound, which the tone list names.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        openPage();
        click(page.editButton);
        View sheet = activity.getSupportFragmentManager().findFragmentByTag(TimerFragment.DIALOG_TAG).getView();

        // Typing 30 into the seconds wheel.
        NumberPicker seconds = sheet.findViewById(R.id.seconds_picker);
        // NumberPicker's inner text field is found by its framework id. Focusing, typing and then
        // clearing focus makes the picker take the typed 30.
        EditText typed = (EditText) seconds.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        typed.requestFocus();
        typed.setText("30");
        typed.clearFocus();
        ((EditText) sheet.findViewById(R.id.timer_label)).setText("Green tea");
        ((CompoundButton) sheet.findViewById(R.id.auto_repeat)).performClick();
        ((CompoundButton) sheet.findViewById(R.id.vibration_switch)).performClick();
        // The swatch view is reached through TimerColorFragment's static field. Tapping the centre
        // of swatch 2 picks entry 2 of R.array.timer_colors.
        TimerColorFragment.SwatchView swatches = TimerColorFragment.colorView;
        draw(swatches);
        PointF third = swatches.centers[2];
        tap(swatches, third.x, third.y);
        // Opens the tone picker, picks its first row and confirms with OK before accepting the
        // sheet.
        sheet.findViewById(R.id.timer_tone).performClick();
        idle(100);
        AlertDialog tones = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = tones.findViewById(R.id.media_picker_internal);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);  // "Hybrid Timer beep"
        tones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        click(sheet.findViewById(R.id.accept));

        TimerModel.TimerSnapshot r = row();
        assertEquals("Green tea", r.name);
        assertEquals(30, r.duration);
        assertEquals(2, r.loopTotal);
        // Digits: vibrate and sound at the end, vibrate and sound on repeats; 8 is off.
        assertEquals(8111, r.vibrateSound);
        assertEquals(Color.parseColor(ctx.getResources().getStringArray(R.array.timer_colors)[2]), r.color);
        // uriTone holds JSON in which slashes are escaped as "\/", hence the escaped pattern.
        assertTrue(r.uriTone, r.uriTone.contains("\"uriTimer\":\"android.resource:\\/\\/com.lansabex.stopwatch\\/" + R.raw.silent + "\""));
        // That beep is heard: its 16-bit samples after the 44-byte WAV header are not all near zero.
        byte[] wav = ctx.getResources().openRawResource(R.raw.silent).readAllBytes();
        // Each sample is little-endian: the low byte masked to 0–255 and the high byte shifted up
        // 8. For example, bytes 0x10 and 0xF0 give 0xF010, which the short cast reads as -4080,
        // with a magnitude of 4080.
        int peak = 0;
        for (int i = 44; i + 1 < wav.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((wav[i] & 0xFF) | (wav[i + 1] << 8))));
        }
        assertTrue("peak " + peak, peak > 3000);
        assertEquals("00:30.000", shown());
    }

    @Test
    public void delayStartRunsItsForegroundServiceThenTheTimer() {
        openPage();
        AlertDialog delay = (AlertDialog) menu(R.id.menu_delay_start);
        ((NumberPicker) delay.findViewById(R.id.repeat_picker)).setValue(3);
        // OK with 3 on the picker sets a 3-second delay, which the start intent carries as
        // TIMER_DELAY_START_TIME.
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        click(page.playIcon);

        // With a delay set, play leaves the timer stopped and starts TimerDelayStartService
        // instead.
        assertEquals(TimerState.STOPPED, TimerFragment.timerState);
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(TimerDelayStartService.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getLongExtra("TIMER_DELAY_START_TIME", 0));
        TimerDelayStartService service = Robolectric.buildService(TimerDelayStartService.class, started).create().get();
        // The service is built and its onStartCommand called directly; it must go to the
        // foreground with notification 1872.
        service.onStartCommand(started, 0, 1);
        assertEquals(1872, shadowOf(service).getLastForegroundNotificationId());

        idle(1000);
        settle();
        // One second into the 3-second delay, the page's centre number reads 2.
        assertEquals("2", page.centerNumberText.getText().toString());
        // 2.5 more seconds pass the end of the delay. The timer is then running, and the service
        // has stopped itself.
        idle(2500);
        settle();
        assertEquals(TimerState.RUNNING, TimerFragment.timerState);
        assertTrue(row().isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void lockedStartButtonRefuses() {
        openPage();
        AlertDialog lock = (AlertDialog) menu(R.id.menu_lock_ui);
        // Start, reset and edit come checked.
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming the lock dialog stores tmUiLocked in the activity's preferences.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("tmUiLocked", false));

        // While locked, play leaves the timer stopped at 00:05.000 and shows the dialog with the
        // unlock slider.
        click(page.playIcon);
        idle(1000);
        assertEquals(TimerState.STOPPED, TimerFragment.timerState);
        assertEquals("00:05.000", shown());
        assertFalse(row().isRunning());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.unlock_slider));
    }

    @Test
    public void focusModeAndTextOnlyLayoutOpenPremiumWhenUnpaid() {
        // The layout picker is offered only while milliseconds are hidden.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("show_millis_key", false).commit();
        openPage();
        // Unpaid, the focus-mode item opens PremiumActivity and leaves focusMode off.
        menu(R.id.menu_focus_mode);
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(page.focusMode);

        // The text-only layout also opens PremiumActivity, and focusViewMode stays at 0.
        chooseTextOnlyLayout();
        idle(100);
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, page.focusViewMode);
    }

    @Test
    public void volumeKeyDoesTheChosenAction() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("volume_switch_key_timer", true)
                .putString("volume_up_timer_key", "1min").commit();
        openPage();
        // onKeyDown is called directly with volume up, mapped above to "1min", which takes the
        // 5-second timer to 65 seconds.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        settle();

        assertEquals(65, row().duration);
        assertEquals("01:05.000", shown());
    }

    @Test
    public void coveringTheProximitySensorStartsTheTimer() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("proximity_switch_timer_key", true).commit();
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor with a maximum range of 5 is registered before the page opens.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sm).addSensor(proximity);
        openPage();
        // A reading of 0, below the sensor's range, counts as covered and starts the timer.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {0f}).setTimestamp(1).build());
        settle();

        assertEquals(TimerState.RUNNING, TimerFragment.timerState);
        assertTrue(row().isRunning());
    }

    @Test
    public void showButtonOnTheListChoosesTheShownTimer() {
        // A second timer, Eggs, lasts 420 seconds and shows as row 1 on the list.
        long eggs = storeTimer("Eggs", 420).id;
        openPage();
        MainActivity.viewPager.setCurrentItem(3);
        idle(200);
        settle();
        RecyclerView list = activity.findViewById(R.id.timer_list);
        View eggsRow = list.getChildAt(1);
        // Its show button switches the pager back to page 2 and stores Eggs as the selected timer.
        // The page then shows 07:00.000 and the toolbar shows its name.
        click(eggsRow.findViewById(R.id.timer_to_main));

        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        assertEquals(eggs, ctx.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE).getLong("selectedTimerId", 0));
        assertEquals("07:00.000", shown());
        assertEquals("Eggs", MainActivity.toolbar.getTitle().toString());
    }
}
