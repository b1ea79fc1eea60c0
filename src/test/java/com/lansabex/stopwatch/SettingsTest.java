/*
 * Opens Settings as a user does, from MainActivity's drawer, then taps preference rows and dialog
 * entries and checks both the stored default SharedPreferences and what MainActivity does with
 * them after its restart. Each list is measured and laid out by hand before a click, because
 * RecyclerView and ListView only create their child rows during layout; without it getChildAt and
 * findViewHolderForAdapterPosition return null. Every click is followed by idle, since fragment
 * transactions, dialogs and activity starts are posted to the main looper. tap returns the screen
 * shown afterwards, or null when the key has no row, which the Debug test relies on.
 */
package com.lansabex.stopwatch;

import static com.lansabex.stopwatch.AppRig.startApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.stopwatch.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens and how MainActivity applies them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void newProcess() {
        AppRig.newProcess();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so a fragment swap or a dialog is in place
        // before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings from the drawer's Settings row, as the user does. */
    private static SettingsActivity openSettings() {
        MainActivity main = startApp(null).get();
        RecyclerView drawer = main.findViewById(R.id.left_drawer);
        // measure(0, 0) asks for an unspecified size; the layout that follows is what actually
        // creates the rows.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 3000);
        // Rows: header, four pages, Premium (unpaid), Settings.
        drawer.getChildAt(6).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        return s;
    }

    private static PreferenceFragmentCompat screen(SettingsActivity s) {
        // Whichever fragment holds the container: the headers, or the sub-screen last opened.
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the row of the preference with this key on the screen shown; null when it has none. */
    private static PreferenceFragmentCompat tap(SettingsActivity s, String key) {
        RecyclerView list = screen(s).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // A negative position means the key is not on this screen.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        if (pos < 0) return null;
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
        // Read again after the click, because the tap may have swapped in a new fragment.
        return screen(s);
    }

    private static void pickFromList(int which) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.measure(0, 0);
        items.layout(0, 0, 600, 2000);
        // The row index, position and id are all passed as the same number, since the list is laid
        // out from its top with every row visible.
        items.performItemClick(items.getChildAt(which), which, which);
        idle();
    }

    @Test
    public void eachHeaderOpensItsScreen() {
        SettingsActivity s = openSettings();
        assertEquals("Settings", ((androidx.appcompat.widget.Toolbar) s.findViewById(R.id.toolbar)).getTitle().toString());
        String[][] headers = {{"general_category_key", "GeneralFragment"}, {"screen_category_key", "ScreenFragment"},
                {"sounds_category_key", "SoundsFragment"}, {"colors_category_key", "ColorsFragment"},
                {"shortcuts_category_key", "ShortcutsFragment"}};
        for (String[] h : headers) {
            // The key doubles as the failure message, so a failing assert names the header that
            // broke.
            assertEquals(h[0], h[1], tap(s, h[0]).getClass().getSimpleName());
            s.onBackPressed();
            idle();
            // Back from a sub-screen must return to the headers before the next header can be
            // tapped.
            assertTrue(screen(s) instanceof SettingsActivity.HeadersFragment);
        }
    }

    @Test
    public void screenAndColourChangesAreStoredAndAppliedWhenMainActivityResumes() {
        SettingsActivity s = openSettings();
        tap(s, "screen_category_key");
        tap(s, "screen_orientation_list_key");
        pickFromList(3); // Landscape
        // One tap flips the switch, so the stored value reads false below.
        tap(s, "keep_screen_on_key");
        s.onBackPressed();
        idle();

        tap(s, "colors_category_key");
        tap(s, "color_background_pref_key");
        // The colour picker dialog is tagged "color_" followed by the preference key.
        DialogFragment picker = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("color_color_background_pref_key");
        GridView swatches = picker.getDialog().findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        swatches.measure(0, 0);
        swatches.layout(0, 0, 800, 800);
        // The swatch's colour is read before clicking it, giving the value expected in the
        // preferences and on the laps background.
        int picked = (Integer) swatches.getAdapter().getItem(3);
        swatches.getChildAt(3).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        assertEquals("landscape", prefs.getString("screen_orientation_list_key", null));
        assertFalse(prefs.getBoolean("keep_screen_on_key", true));
        assertEquals(picked, prefs.getInt("color_background_pref_key", 0));

        // Back from a changed screen restarts Settings on its headers; back from there restarts
        // MainActivity, which applies the values.
        s.onBackPressed();
        idle();
        // Several restarts may have queued by now, so only the last one is taken.
        Intent restart = shadowOf(s).getNextStartedActivity(); // the latest one
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        s = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        idle();
        s.onBackPressed();
        idle();
        restart = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity main = startApp(restart).get();
        // The stored "landscape" maps to the sensor-landscape orientation, not fixed landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        // The flag bit must be clear, since keep-screen-on was switched off.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View laps = main.findViewById(R.id.laps_container);
        assertEquals(picked, ((ColorDrawable) laps.getBackground()).getColor());
    }

    @Test
    public void aWhiteBackgroundColoursTheColoursScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("color_background_pref_key", android.graphics.Color.WHITE).commit();
        SettingsActivity s = openSettings();
        tap(s, "colors_category_key");
        assertEquals(android.graphics.Color.WHITE, ((ColorDrawable) screen(s).getView().getBackground()).getColor());
        // Its colour rows' titles in the dark text colour, and dark status bar icons.
        CharSequence title = screen(s).findPreference("color_primary_pref_key").getTitle();
        ForegroundColorSpan[] colour = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        // Luminance below 0.5 means dark text against the white background.
        assertTrue(android.graphics.Color.luminance(colour[0].getForegroundColor()) < 0.5f);
        assertTrue((s.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void flipThemeWhileUnpaidOpensPremiumAndKeepsTheTheme() {
        SettingsActivity s = openSettings();
        tap(s, "colors_category_key");
        tap(s, "themes_list_key");
        // The dialog's title is light on the app's dark background.
        android.widget.TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        // A luminance above 0.5 means a light title.
        assertTrue(android.graphics.Color.luminance(title.getCurrentTextColor()) > 0.5f);
        // Index 2 is Flip, a premium theme: an unpaid pick opens Premium and leaves the stored
        // theme at "modern".
        pickFromList(2); // Flip
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("modern", PreferenceManager.getDefaultSharedPreferences(s).getString("themes_list_key", null));
        assertFalse(StopwatchUtils.isFlipTheme);
    }

    @Test
    public void debugScreenPassesNoPurchaseCheck() {
        // A debuggable build offers the Debug screen; with every switch on it the app stays unpaid.
        Context c = RuntimeEnvironment.getApplication();
        // Setting the flag on the live ApplicationInfo makes this run count as a debuggable build.
        c.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SettingsActivity s = openSettings();
        assertNotNull(tap(s, "debug_category_key"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = d.getListView();
        items.measure(0, 0);
        items.layout(0, 0, 600, 2000);
        for (int i = 0; i < items.getCount(); i++) {
            // Each click toggles one entry, so every switch ends up on.
            items.performItemClick(items.getChildAt(i), i, i);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("debug_use_test_ads", false));
        startApp(null);
        // Even with all debug switches on, a new start still reports the user as unpaid.
        assertTrue(StopwatchUtils.hideInvalidVisible);

        // Any other build has no Debug row, and a stored override passes nothing.
        c.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The override is stored by hand, since without the debuggable flag the Debug row, and so
        // its dialog, is missing.
        c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("debug_force_premium", true).commit();
        s = openSettings();
        assertNull(tap(s, "debug_category_key"));
        assertTrue(StopwatchUtils.hideInvalidVisible);
    }
}
