/*
 * Stores three laps in the "MainActivity" preferences before the app starts, opens page 1 and
 * checks the rows, the fastest, slowest and average stats, the lap marks and selecting a lap from
 * the chart. share() opens the share menu, flips rows of its dialog by index, confirms it and
 * returns the intent inside the chooser, which the text, CSV and one-lap tests inspect.
 */
package com.lansabex.stopwatch;

import static com.lansabex.stopwatch.AppRig.idle;
import static com.lansabex.stopwatch.AppRig.startApp;
import static com.lansabex.stopwatch.AppRig.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.db.chart.view.LineChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The laps page and sharing the laps. */
@RunWith(RobolectricTestRunner.class)
public class LapsPageTest {

    // Three laps as LapsFragment.onPause stores them: lap 2 is the fastest, lap 3 the slowest.
    private static final String LAPS = "[{\"lapTime\":65000,\"totalTime\":65000,\"number\":1},"
            + "{\"lapTime\":61500,\"totalTime\":126500,\"number\":2},"
            + "{\"lapTime\":70250,\"totalTime\":196750,\"number\":3}]";

    @Before
    public void newProcess() {
        AppRig.newProcess();
    }

    private MainActivity openLapsPage() {
        Context c = RuntimeEnvironment.getApplication();
        // commit so the laps are written before MainActivity reads them at start.
        c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("lapList", LAPS).commit();
        MainActivity a = startApp(null).get();
        // Page 1 is Laps; the idle lets the page bind its rows and stats.
        MainActivity.viewPager.setCurrentItem(1);
        idle(1000);
        return a;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int iconRes(View row) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the icon after the
        // lap number.
        android.graphics.drawable.Drawable d = ((TextView) row.findViewById(R.id.lap_number)).getCompoundDrawables()[2];
        // 0 when the row has no mark, otherwise the drawable resource it was created from.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void lapsPageListsLapsWithStatsAndMarksFastestAndSlowest() {
        MainActivity a = openLapsPage();
        RecyclerView list = a.findViewById(R.id.lapsRecycleView);
        assertEquals(3, list.getChildCount());
        View r1 = list.getChildAt(0), r2 = list.getChildAt(1), r3 = list.getChildAt(2);
        // Row texts joined by spaces; lap and total time use the screen format, which drops zero
        // hours.
        assertEquals("1 01:05.000 01:05.000", text(r1, R.id.lap_number) + " " + text(r1, R.id.lap_time) + " " + text(r1, R.id.total_time));
        assertEquals("3 01:10.250 03:16.750", text(r3, R.id.lap_number) + " " + text(r3, R.id.lap_time) + " " + text(r3, R.id.total_time));
        assertEquals("Fastest 2", text(a.getWindow().getDecorView(), R.id.fastestHeader));
        assertEquals("01:01.500", text(a.getWindow().getDecorView(), R.id.fastest));
        assertEquals("Slowest 3", text(a.getWindow().getDecorView(), R.id.slowestHeader));
        assertEquals("01:10.250", text(a.getWindow().getDecorView(), R.id.slowest));
        // The average of the lap times: (65000 + 61500 + 70250) / 3 = 196750 / 3 = 65583 ms, shown
        // as 01:05.583.
        assertEquals("01:05.583", text(a.getWindow().getDecorView(), R.id.average));
        // The fastest lap runs, the slowest walks; the others carry no mark.
        assertEquals(0, iconRes(r1));
        assertEquals(R.drawable.ic_run, iconRes(r2));
        assertEquals(R.drawable.ic_directions_walk_24dp, iconRes(r3));

        // Tapping the fastest lap's point on the chart pins the chart and selects that row:
        LineChartView chart = a.findViewById(R.id.chart);
        // The area of entry 1 of data set 0, the second lap's point.
        Rect p = chart.getEntriesArea(0).get(1);
        tap(chart, p.centerX(), p.centerY());
        idle(1000);
        // ChartFixed in the activity's own preferences records the pinning.
        assertTrue(a.getPreferences(Context.MODE_PRIVATE).getBoolean("ChartFixed", false));
        // The list scrolls the selected lap to the top and paints it in the fastest lap's colour.
        assertEquals("2", text(list.getChildAt(0), R.id.lap_number));
        assertEquals(StopwatchUtils.colorLap, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    }

    private Intent share(MainActivity a, int... toggle) {
        // Rebuilds the options menu and runs the looper so the share item exists; the assert fails
        // if the click is not handled.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_share));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = d.getListView();
        // Each index flips the switch in that dialog row, so a preselected row turns off and
        // another turns on.
        for (int i : toggle) {
            rows.getChildAt(i).findViewById(R.id.materialSwitch).performClick();
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT; tests check its action, text, stream
        // and type.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTextGivesChooserHoldingEachLap() {
        Intent send = share(openLapsPage());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // Shared text keeps zero hours (00:01:05.000), unlike the rows, and writes each lap as
        // "number) lap / total".
        assertTrue(body.contains("1) 00:01:05.000 / 00:01:05.000\n"));
        assertTrue(body.contains("2) 00:01:01.500 / 00:02:06.500\n"));
        assertTrue(body.contains("3) 00:01:10.250 / 00:03:16.750\n"));
    }

    @Test
    public void csvExportWritesOneLineALapSharedThroughFileProvider() throws Exception {
        // Rows: 0 text (preselected), 1 chart image, 2 .TXT, 3 .CSV.
        Intent send = share(openLapsPage(), 0, 3);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lansabex.stopwatch.fileprovider", uri.getAuthority());
        Context c = RuntimeEnvironment.getApplication();
        File[] csv = c.getCacheDir().listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, csv.length);
        // The provider path /cache/ plus the file name maps to that file in the app's cache dir.
        assertEquals("/cache/" + csv[0].getName(), uri.getPath());
        // Semicolon-separated fields under a header row, with times in the same zero-hours form as
        // the shared text.
        assertEquals(Arrays.asList("Lap;Lap time;Total time", "1;00:01:05.000;00:01:05.000",
                        "2;00:01:01.500;00:02:06.500", "3;00:01:10.250;00:03:16.750"),
                Files.readAllLines(csv[0].toPath()));
    }

    @Test
    public void afterAResetOneLapSharesAsFastestAndSlowestWithChartAndTxt() throws Exception {
        MainActivity a = openLapsPage();
        MainActivity.viewPager.setCurrentItem(0);
        idle(500);
        // The Stopwatch page's fragment is found by the tag for page 0; its dial view takes the
        // taps.
        HSWMaterialView dial = ((StopwatchFragment) a.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.getFragmentTag(0))).stopwatchView;
        // The dial's centre is tapped, then after a second reset is pressed, the dial is tapped
        // again and one lap is taken, so the three stored laps give way to a single lap.
        tap(dial, dial.centerX, dial.centerY);
        idle(1000);
        a.findViewById(R.id.btn_reset).performClick();
        tap(dial, dial.centerX, dial.centerY);
        idle(1000);
        a.findViewById(R.id.btn_lap_land).performClick();
        MainActivity.viewPager.setCurrentItem(1);
        idle(1000);

        // Rows: 0 text (preselected), 1 chart image, 2 .TXT.
        Intent send = share(a, 1, 2);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        // With one lap, lap 1 is both the fastest and the slowest.
        assertTrue(body.startsWith("Fastest: \n1) "));
        assertTrue(body.contains("Slowest: \n1) "));
        // A chart image and a text file go out under a type that both match.
        assertEquals("*/*", send.getType());
    }
}
