/*
 * Drives MainActivity through its public statics (viewPager, toolbar, drawerLayout) and
 * Robolectric's shadows: page titles and toolbar menus, the drawer's rows and running-timer badge,
 * widget links and an intent extra that choose a page, the rating dialog shown on back, and when
 * the notification permission is asked. Several tests start the app twice without resetting in
 * between, so the second start sees the preferences and statics the first one left. The Premium
 * screen opened on a first unpaid launch is started before anything a test checks, so tests take
 * it off the started-activity queue first.
 */
package com.lansabex.stopwatch;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansabex.stopwatch.timer.TimerWidgetProvider;
import com.lansabex.stopwatch.widget.StopwatchWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.lansabex.stopwatch.AppRig.idle;
import static com.lansabex.stopwatch.AppRig.startApp;
import static com.lansabex.stopwatch.AppRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pages, drawer and deep links; the rating dialog on back; the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() {
        AppRig.newProcess();
    }

    private static String title() {
        // The toolbar is static, so no activity reference is needed.
        return MainActivity.toolbar.getTitle().toString();
    }

    @Test
    public void startsOnStopwatchPageAndSwipeChangesTitleAndMenu() {
        MainActivity activity = startApp(null).get();
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals("Stopwatch", title());
        Menu menu = MainActivity.toolbar.getMenu();
        // Page 0 shows the delayed-start item and hides add-timer.
        assertTrue(menu.findItem(R.id.menu_delay_start).isVisible());
        assertFalse(menu.findItem(R.id.menu_add_timer).isVisible());
        // first launch, unpaid: the Premium screen comes up once
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MainActivity.viewPager.setCurrentItem(1);
        // The idle lets the page change reach the title and menu.
        idle(1500);
        assertEquals("Laps", title());
        assertFalse(MainActivity.toolbar.getMenu().findItem(R.id.menu_delay_start).isVisible());
        MainActivity.viewPager.setCurrentItem(3);
        idle(1500);
        assertEquals("Timer list", title());
        assertTrue(MainActivity.toolbar.getMenu().findItem(R.id.menu_add_timer).isVisible());
    }

    @Test
    public void drawerRowShowsItsPageAndLastPageComesBackAfterRestart() {
        ActivityController<MainActivity> c = startApp(null);
        MainActivity activity = c.get();
        MainActivity.drawerLayout.openDrawer(Gravity.START);
        idle(1500);
        // The drawer is opened and the looper run first so its rows are bound before a view holder
        // is looked up.
        RecyclerView list = MainActivity.getDrawerList(activity);
        // header, then Stopwatch, Laps, Timer, Timer list, Premium, Settings
        assertEquals(7, list.getAdapter().getItemCount());
        // Position 4 because the header takes position 0.
        DrawerAdapter.DrawerViewHolder row = (DrawerAdapter.DrawerViewHolder) list.findViewHolderForAdapterPosition(4);
        assertEquals("Timer list", row.titleView.getText().toString());
        row.rowContainer.performClick();
        idle(1500);
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertEquals("Timer list", title());
        // Choosing a row also closes the drawer.
        assertFalse(MainActivity.drawerLayout.isDrawerOpen(Gravity.START));

        // A full teardown, then a new start in the same test; page 3 and its title come back.
        c.pause().stop().destroy();
        startApp(null);
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertEquals("Timer list", title());
    }

    @Test
    public void drawerBadgeCountsRunningTimers() throws InterruptedException {
        MainActivity activity = startApp(null).get();
        MainActivity.viewPager.setCurrentItem(3);
        RecyclerView timers = activity.findViewById(R.id.timer_list);
        waitFor(() -> timers.findViewHolderForAdapterPosition(0) != null); // the first-run timer, loaded in the background
        // Clicking the row's arc starts the timer.
        timers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timer_widget_arc).performClick();
        idle(1500);
        MainActivity.drawerLayout.openDrawer(Gravity.START);
        idle(1500);
        DrawerAdapter.DrawerViewHolder row = (DrawerAdapter.DrawerViewHolder)
                MainActivity.getDrawerList(activity).findViewHolderForAdapterPosition(4);
        // The Timer list row's badge shows how many timers run, here one.
        assertEquals(android.view.View.VISIBLE, row.countBadge.getVisibility());
        assertEquals("1", row.countBadge.getText().toString());
    }

    @Test
    public void widgetLinksOpenTheirPage() {
        Context context = ApplicationProvider.getApplicationContext();
        // createOpenIntent gives a PendingIntent; getSavedIntent yields the intent it wraps, which
        // starts the app as the widget would.
        Intent timerLink = shadowOf(TimerWidgetProvider.createOpenIntent(context)).getSavedIntent();
        ActivityController<MainActivity> c = startApp(timerLink);
        // Page 2 is the Timer page.
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        assertEquals("Timer 1", title()); // the Timer page shows the chosen timer's name

        // the running app gets the stopwatch widget's link through onNewIntent
        c.newIntent(shadowOf(StopwatchWidgetProvider.createOpenAppIntent(context)).getSavedIntent());
        idle(1500);
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals("Stopwatch", title());

        // A plain intent carrying open_timer_list true picks page 3 and writes 3 to the
        // "mode_state" preference.
        c.newIntent(new Intent(context, MainActivity.class).putExtra("open_timer_list", true));
        idle(1500);
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertEquals(3, context.getSharedPreferences("mode_state", 0).getInt("mode_state", -1));
    }

    @Test
    public void backShowsRatingAndGreatOpensStore() {
        MainActivity activity = startApp(null).get();
        // Back on this launch shows the rating dialog instead of leaving.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(activity).getNextStartedActivity(); // the first-launch Premium screen
        // btn3 is the great rating: it opens the store, finishes the activity and stops further
        // asks.
        dialog.findViewById(R.id.btn3).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        // The data ends with the app's package id.
        assertTrue(store.getDataString().endsWith("id=com.lansabex.stopwatch"));
        assertTrue(activity.isFinishing());
        assertFalse(activity.shouldAskRating());
        // The last logged analytics event names the choice.
        List<String> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        assertEquals("ratingSelected_great", events.get(events.size() - 1));
    }

    @Test
    public void badRatingSendsFeedbackByMailOnlyWithText() {
        MainActivity activity = startApp(null).get();
        shadowOf(activity).getNextStartedActivity();
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // btn1 is a low rating; sending its feedback while the text is empty starts nothing and
        // keeps the dialog open.
        dialog.findViewById(R.id.btn1).performClick();
        TextView feedback = dialog.findViewById(R.id.rating_feedback);
        dialog.findViewById(R.id.bottom_btn_send).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isShowing());

        feedback.setText("The lap button is too small");
        dialog.findViewById(R.id.bottom_btn_send).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // SENDTO with a bare mailto: leaves the choice to mail apps; the typed feedback ends the
        // body.
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("The lap button is too small"));
        assertFalse(activity.shouldAskRating());
        // with ask_rating cleared, back leaves without a dialog
        MainActivity again = startApp(null).get();
        again.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void notificationPermissionIsRequestedFromTheSecondStart() {
        Application app = ApplicationProvider.getApplicationContext();
        // Denied on the application, so each start sees the permission missing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity first = startApp(null).get();
        // the launch that opens the Premium screen skips the request once
        assertNull(shadowOf(first).getLastRequestedPermission());

        // The second start, after the first launch's Premium screen, asks for POST_NOTIFICATIONS.
        MainActivity second = startApp(null).get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(second).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notificationRationaleOpensTheAppsNotificationSettings() {
        Application app = ApplicationProvider.getApplicationContext();
        // Marks the Premium screen as shown, so this single start acts like a later launch.
        app.getSharedPreferences("MainActivity", 0).edit().putBoolean("premium_shown_launch", true).commit();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With a rationale due, the app shows its own dialog instead of requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity activity = startApp(null).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the button's handler start the settings screen.
        idle(1500);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // EXTRA_APP_PACKAGE names this app, so its own notification settings open.
        assertEquals(app.getPackageName(), settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
    }
}
