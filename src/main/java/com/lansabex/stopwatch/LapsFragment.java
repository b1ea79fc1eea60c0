/*
 * Shows a stopwatch's recorded laps as a scrolling list, a line chart of lap times with a dashed
 * average line, and a fastest / slowest / average bar, and lets the user share them as text, a
 * chart image, a TXT file or a CSV file. Laps live in one list that backs the list adapter and in
 * three parallel lists (labels, values, totals) that feed the chart and the stats. addLap appends
 * to all four, updateStats publishes the min and max to StopwatchUtils, and a delayed refreshChart
 * redraws. The laps are saved as JSON in the Activity's preferences on every lap and on pause, and
 * loadLaps reads them back when the view is built or reloadLaps runs. The pinned state of the
 * collapsing chart header and the last share selections are kept in the same preferences.
 */
package com.lansabex.stopwatch;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.model.Point;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Most views come from the host Activity rather than this fragment's own view, so the fragment
 * must be attached and the Activity must hold the laps layout ids. It also casts the Activity to
 * MainActivity when it switches sharing on or off.
 */
@SuppressWarnings("ConstantConditions")
public class LapsFragment extends Fragment {

    private LineChartView chart, averageChart;
    private LinearLayout chartContainer;
    /**
     * Parallel to values and totals: index x holds lap x's number as a string, its lap time and
     * its total time. They are filled in lap order by addLap or rebuilt from laps by updateStats,
     * so a chart entry index is also a position in laps.
     */
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<Long> values = new ArrayList<>();
    private ArrayList<Long> totals = new ArrayList<>();
    private TextView fastestText, slowestText, averageText, fastestHeader, slowestHeader;
    private Tooltip tooltip;
    private TextView tooltipValue;
    private RelativeLayout tooltipContainer;
    /**
     * Holds the delayed chart refresh posted by addLap, so the next lap can cancel it while it is
     * still pending.
     */
    private Handler handler;

    /**
     * Positions in values of the fastest and slowest lap, set by refreshChart. The export code and
     * the chart tooltip read them. They are only current after a refresh with at least two laps;
     * until then, and after clearChart, both point at the first lap.
     */
    private int fastestIndex, slowestIndex;
    /**
     * The laps in recorded order. The adapter shows this same list object, so replacing it means
     * pointing the adapter at the new one (see reloadLaps).
     */
    private List<Lap> laps = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView lapsRecycler;
    private AppBarLayout.LayoutParams toolbarParams;
    private AppBarLayout appBar;
    /**
     * Whether the chart header is pinned. It is kept in preferences under "ChartFixed", flipped by
     * the pin menu item and set to true by tapping a chart point.
     */
    private boolean chartFixed;
    private LapAdapter adapter;
    /**
     * At this many laps or more, interior points lose their labels and dots and the line is
     * smoothed.
     */
    private int labelThreshold = 20;
    /**
     * Files written by the last export, kept so onActivityResult can delete them from the cache
     * directory.
     */
    private File textFile;
    private File csvFile;
    private File chartFile;

    // Saved base padding (layout padding) for the fragment root.
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Set once the base padding is captured, so a later call doesn't take padding that already
     * includes insets as its base.
     */
    private boolean paddingSaved;

    // System bar insets listener.
    private void applyWindowInsets(final View view) {
        if(view == null) {
            return;
        }
        // Save the current padding as the "base" padding to add back on later.
        if (!paddingSaved) {
            paddingLeft = view.getPaddingLeft();
            paddingTop = view.getPaddingTop();
            paddingRight = view.getPaddingRight();
            paddingBottom = view.getPaddingBottom();
            paddingSaved = true;
        }

        // Add the left, right and bottom insets to the saved padding.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // Uses the host's own inset calculation when hosted by MainActivity; otherwise it uses
            // the system bars plus the display cutout.
            Insets ins = (getActivity() instanceof MainActivity)
                    ? ((MainActivity) getActivity()).computeSystemInsets(v, insets)
                    : insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // With base bottom padding 16 and a bottom inset of 48, the bottom padding becomes 64.
            // The saved base stays 16 on the next pass, so insets never pile up.
            v.setPadding(paddingLeft + ins.left, paddingTop,
                    paddingRight + ins.right, paddingBottom + ins.bottom);
            // Pass down the insets to descendant Views.
            return insets;
        });

        // Request the insets to be applied.
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Both branches expand the bar. Pinning (true) clears every scroll flag, so the header stays
     * put while the list scrolls; unpinning lets it collapse on scroll again.
     */
    public void setAppBarCollapsed(boolean fixed) {
        if(fixed) {
            appBar.setExpanded(true, true);
            toolbarParams.setScrollFlags(0);
        } else {
            // scroll | enterAlwaysCollapsed
            toolbarParams.setScrollFlags(9);
            appBar.setExpanded(true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.laps_layout, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The whole collapsing header is hidden when neither the chart nor the stats bar is
        // enabled.
        CollapsingToolbarLayout collapsingToolbarLayout = getActivity().findViewById(R.id.collapsing_toolbar);

        if (!StopwatchUtils.showLapsChart && !StopwatchUtils.showFastestSlowestBar) {
            collapsingToolbarLayout.setVisibility(View.GONE);
        }

        toolbarParams = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
        appBar = getActivity().findViewById(R.id.appBarLayout);

        // The stats bar, list and empty view are looked up in the Activity, while the charts and
        // containers come from this fragment's own view.
        fastestText = getActivity().findViewById(R.id.fastest);
        slowestText = getActivity().findViewById(R.id.slowest);
        averageText = getActivity().findViewById(R.id.average);

        fastestText.setTextColor(StopwatchUtils.primaryTextColor);
        slowestText.setTextColor(StopwatchUtils.primaryTextColor);
        averageText.setTextColor(StopwatchUtils.primaryTextColor);

        fastestHeader = getActivity().findViewById(R.id.fastestHeader);
        slowestHeader = getActivity().findViewById(R.id.slowestHeader);
        TextView averageHeader = getActivity().findViewById(R.id.averageHeader);

        if (!StopwatchUtils.showFastestSlowestBar) {
            fastestText.setVisibility(View.GONE);
            slowestText.setVisibility(View.GONE);
            averageText.setVisibility(View.GONE);
            fastestHeader.setVisibility(View.GONE);
            slowestHeader.setVisibility(View.GONE);
            averageHeader.setVisibility(View.GONE);
        }

        averageHeader.setTextColor(StopwatchUtils.primaryTextColor);
        fastestHeader.setTextColor(StopwatchUtils.colorLap);
        slowestHeader.setTextColor(StopwatchUtils.colorPrimary);
        chart = getView().findViewById(R.id.chart);
        averageChart = getView().findViewById(R.id.chartAverage);

        layoutManager = new LinearLayoutManager(getActivity());

        lapsRecycler = getActivity().findViewById(R.id.lapsRecycleView);
        lapsRecycler.setLayoutManager(layoutManager);

        // Loads before the adapter is built: loadLaps may replace laps with the list read from
        // preferences, and the adapter must receive that object through getLaps.
        loadLaps();

        CoordinatorLayout lapsLayout = getView().findViewById(R.id.laps_container);
        lapsLayout.setBackgroundColor(StopwatchUtils.colorBackground);

        applyWindowInsets(lapsLayout);

        adapter = new LapAdapter(getActivity(), getLaps());

        lapsRecycler.setAdapter(adapter);

        // Restores the pinned state saved by the pin menu item or by a chart tap.
        SharedPreferences mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        chartFixed = mPrefs.getBoolean("ChartFixed", false);
        setAppBarCollapsed(chartFixed);

        // One tooltip is shared by all chart points. Its colour filter is changed for each tapped
        // point in refreshChart's click listener.
        tooltip = new Tooltip(getContext(), R.layout.linechart_three_tooltip, R.id.value);
        tooltipValue = tooltip.findViewById(R.id.value2);
        tooltipContainer = tooltip.findViewById(R.id.tooltipContainer);
        // MULTIPLY tints the tooltip background with the lap colour until the first tap sets it.
        tooltipContainer.getBackground().setColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.MULTIPLY);

        tooltip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        tooltip.setDimensions((int) Tools.fromDpToPx(58), (int) Tools.fromDpToPx(25));

        tooltip.setEnterAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1)
        ).setDuration(200);

        tooltip.setExitAnimation(
                PropertyValuesHolder.ofFloat(View.ALPHA, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0)
        ).setDuration(200);

        // The enter and exit scale animations grow and shrink around this pivot, which sits at the
        // tooltip's bottom edge (25dp, its height).
        tooltip.setPivotX(Tools.fromDpToPx(65) / 2f);
        tooltip.setPivotY(Tools.fromDpToPx(25));

        chart.setTooltips(tooltip);

        // With two or more laps the adapter gets the max lap time through setRunningLapId and the
        // min through setPausedLapId; addLap and reloadLaps repeat this step.
        if(values.size() > 1) {
            adapter.setRunningLapId(Collections.max(values));
            adapter.setPausedLapId(Collections.min(values));
        }

        chartContainer = getView().findViewById(R.id.chartContainer);
        chartContainer.setBackgroundColor(StopwatchUtils.colorBackground);

        if (!StopwatchUtils.showFastestSlowestBar && !StopwatchUtils.showLapsChart) {
            chartContainer.setVisibility(View.GONE);
        }

        // setHasOptionsMenu lets onOptionsItemSelected receive the pin and share items;
        // updateEmptyState then sets visibilities from the loaded laps.
        setHasOptionsMenu(true);
        updateEmptyState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_pin: {
                // Flips and persists the pinned state, then invalidateOptionsMenu has the menu
                // rebuilt so it can show the new state.
                SharedPreferences.Editor prefsEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                chartFixed = !chartFixed;
                setAppBarCollapsed(chartFixed);
                prefsEditor.putBoolean("ChartFixed", chartFixed);
                prefsEditor.apply();
                getActivity().invalidateOptionsMenu();
                return true;
            }
            case R.id.menu_share:
                // With no laps, sharing does nothing, but the item is still reported as handled.
                if(laps.size() > 0) {
                    showShareDialog();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list when the fragment is left or destroyed.
        saveLaps();
    }

    /**
     * Stores the laps under "lapList", where the widget appends its own laps.
     */
    public void saveLaps() {
        // Gson writes the whole laps list as a JSON array of Lap objects; loadLaps reads it back
        // with a List<Lap> type token.
        Gson gson = new Gson();

        String json = gson.toJson(laps);

        // getPreferences opens the Activity's private file, so the fragment must be attached when
        // this runs.
        SharedPreferences mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.remove("lapList").apply();
        prefsEditor.putString("lapList", json);
        prefsEditor.apply();
    }

    /**
     * Rebuilds both charts and the stats bar from labels, values and totals. It relies on
     * updateStats having set StopwatchUtils.longestLapTime and shortestLapTime from the same
     * values, and it sets fastestIndex and slowestIndex for the tooltip and the export.
     */
    public void refreshChart() {

        // The first lap reveals the list and the chart container, hides the empty view and enables
        // sharing.
        if(lapsRecycler.getVisibility() == View.GONE && laps.size() > 0) {
            lapsRecycler.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.empty_view).setVisibility(View.GONE);
            chartContainer.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setShareEnabled(true);
        }

        // The line charts appear only from the second lap on, and only when the chart setting is
        // on.
        if(chart.getVisibility() == View.GONE && laps.size() > 1) {
            if(StopwatchUtils.showLapsChart) {
                chart.setVisibility(View.VISIBLE);
                averageChart.setVisibility(View.VISIBLE);
            }
        }

        // Both charts are reset so that each refresh draws only the sets built below and never
        // stacks them on the previous ones.
        chart.reset();
        chart.postInvalidate();
        averageChart.reset();
        averageChart.postInvalidate();

        LineSet dataSet = new LineSet();
        LineSet avrgDataSet = new LineSet();
        // Sums the lap times, then becomes their average on the last pass; it stays 0 with fewer
        // than two laps.
        long totalElapsed = 0;

        for(int x = 0; x < values.size(); x++) {

            if (values.size() >= 2) {
                totalElapsed += values.get(x);
                if (x == values.size() - 1) {
                    // Integer division truncates: laps of 1000, 2000 and 4000 ms sum to 7000 and
                    // give an average of 2333.
                    totalElapsed = (totalElapsed) / values.size();
                    StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(totalElapsed), averageText, StopwatchUtils.primaryTextColor, false);
                }
            }

            // A single lap gets one plain labelled point with the default style.
            if(values.size() <= 1) {
                Point point = new Point(labels.get(x), values.get(x));
                dataSet.addPoint(point);
            } else {
                // longestLapTime/shortestLapTime are the max/min set by updateStats, and they are
                // compared by value. Every lap tied with the max is drawn as slowest, and
                // slowestIndex ends at the last tie. Slowest is tested first, so when all laps are
                // equal each one is treated as slowest.
                if (StopwatchUtils.longestLapTime.equals(values.get(x))) {
                    Point point = new Point(labels.get(x), values.get(x));
                    point.setColor(StopwatchUtils.colorPrimary);
                    point.setRadius(Tools.fromDpToPx(8));
                    point.setDrawable(getResources().getDrawable(R.drawable.ic_radio_button_checked_24dp));
                    point.getDrawable().setAlpha(160);
                    dataSet.addPoint(point);
                    slowestHeader.setText(getResources().getString(R.string.slowest) + " " + labels.get(x));
                    StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(values.get(x)), slowestText, StopwatchUtils.colorPrimary, false);
                    slowestIndex = x;
                } else if (StopwatchUtils.shortestLapTime.equals(values.get(x))) {
                    Point point = new Point(labels.get(x), values.get(x));
                    point.setColor(StopwatchUtils.colorLap);
                    point.setRadius(Tools.fromDpToPx(8));
                    point.setDrawable(getResources().getDrawable(R.drawable.ic_radio_button_checked_24dp));
                    dataSet.addPoint(point);
                    fastestHeader.setText(getResources().getString(R.string.fastest) + " " + labels.get(x));
                    StopwatchUtils.styleTime(StopwatchUtils.formatElapsed(values.get(x)), fastestText, StopwatchUtils.colorLap, false);
                    fastestIndex = x;
                } else if(values.size() >= labelThreshold) {
                    if(x == 0 || x == values.size()-1) {
                        Point point = new Point("", values.get(x));
                        point.setColor(StopwatchUtils.colorLap);
                        point.setRadius(Tools.fromDpToPx(4));
                        dataSet.addPoint(point);
                    } else {
                        Point point = new Point("", values.get(x));
                        point.setRadius(0);
                        dataSet.addPoint(point);
                    }
                }   else {
                    // In short runs every ordinary lap gets its number as label and a 4dp dot.
                    Point point = new Point(labels.get(x), values.get(x));
                    point.setColor(StopwatchUtils.colorLap);
                    point.setRadius(Tools.fromDpToPx(4));
                    dataSet.addPoint(point);
                }
            }
        }

        // Masks off the alpha byte, which leaves the background colour fully transparent: a
        // background of 0xFF202020 becomes "#00202020". The fill below fades from the primary
        // colour to that.
        int lessAlpha = Color.parseColor(String.format("#%08X", (0xFFFFFF & StopwatchUtils.colorBackground)));

        dataSet.setColor(StopwatchUtils.colorLap)
                .setSmooth(values.size() >= labelThreshold)
                .setGradientFill(new int[]{StopwatchUtils.colorPrimary, lessAlpha}, new float[]{0, 1})
                .setThickness(Tools.fromDpToPx(3));

        chart.addData(dataSet);

        chart.setClickablePointRadius(40);
        // A tap pins the header, shows the point's 1-based position in the tooltip, and highlights
        // and scrolls to that lap in the list.
        chart.setOnEntryClickListener(new OnEntryClickListener() {
            @Override
            public void onClick(int setIndex, int entryIndex, Rect rect) {
                // Pins the header the same way the pin menu item does and persists the pinned
                // state.
                chartFixed = true;
                setAppBarCollapsed(chartFixed);

                SharedPreferences mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                prefsEditor.putBoolean("ChartFixed", chartFixed);
                prefsEditor.apply();
                getActivity().invalidateOptionsMenu();

                chart.dismissAllTooltips();
                // entryIndex is a position in values; laps and values are appended together, so it
                // is also the lap's position in the list.
                tooltipValue.setText("" + (entryIndex + 1));
                // Compared by value, so a lap tied with the fastest gets the fastest colour.
                // Fastest is tested before slowest here, the reverse of the point colouring above.
                if (values.get(entryIndex).equals(values.get(fastestIndex))) {
                    tooltipContainer.getBackground().setColorFilter(StopwatchUtils.colorLap, PorterDuff.Mode.MULTIPLY);
                } else if (values.get(entryIndex).equals(values.get(slowestIndex))) {
                    tooltipContainer.getBackground().setColorFilter(StopwatchUtils.colorPrimary, PorterDuff.Mode.MULTIPLY);
                } else {
                    if (StopwatchUtils.isDarkColor(StopwatchUtils.colorBackground))
                        tooltipContainer.getBackground().setColorFilter(StopwatchUtils.colorTrack, PorterDuff.Mode.MULTIPLY);
                    else
                        tooltipContainer.getBackground().setColorFilter(StopwatchUtils.colorDark, PorterDuff.Mode.MULTIPLY);
                }
                adapter.setSelectedPosition(entryIndex);
                adapter.notifyDataSetChanged();
                // SNAP_TO_START scrolls until the tapped lap sits at the top of the list.
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                    @Override public int getVerticalSnapPreference() { return LinearSmoothScroller.SNAP_TO_START; }

                };
                smoothScroller.setTargetPosition(entryIndex);
                layoutManager.startSmoothScroll(smoothScroller);
                if(MainActivity.vibrateOnTapEnabled)
                    chart.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        });

        // Skipped while the longest lap time isn't positive. The y range runs 30% above the
        // slowest lap: 10000 ms gives 13000.
        if(StopwatchUtils.longestLapTime > 0) {
            // The chart library makes one y label per step; with the whole range as the step it
            // makes two instead of one per millisecond (the y labels are hidden anyway).
            int yMax = (int) (StopwatchUtils.longestLapTime * 1.3f);
            chart.setAxisBorderValues(0, yMax, yMax)
                    .setYLabels(AxisController.LabelPosition.NONE)
                    .setAxisThickness(0)
                    .setAxisLabelsSpacing(50)
                    .setAxisColor(0)
                    .setLabelsColor(0x50FFFFFF);

            // The average chart gets the same range, so its line sits on the same scale as the lap
            // chart.
            averageChart.setAxisBorderValues(0, yMax, yMax)
                    .setYLabels(AxisController.LabelPosition.NONE)
                    .setAxisThickness(0)
                    .setAxisLabelsSpacing(50)
                    .setAxisColor(0)
                    .setLabelsColor(StopwatchUtils.colorLap);
        }

        chart.show();

        if(values.size() >= 2) {

            // Two points at the same average value draw a flat dashed line across the chart.
            for (int i = 0; i < 2; i++) {
                Point point = new Point("", totalElapsed);
                point.setColor(StopwatchUtils.primaryTextColor);
                point.setRadius(Tools.fromDpToPx(3));
                avrgDataSet.addPoint(point);
            }

            avrgDataSet.setColor(StopwatchUtils.primaryTextColor)
                    .setDashed(new float[]{7, 14})
                    .setThickness(Tools.fromDpToPx(1));

            averageChart.addData(avrgDataSet);
            averageChart.show();
        }
    }

    /**
     * Builds the share content from the options checked in the dialog adapter. The text option
     * fills EXTRA_TEXT; the other options write files to the cache directory, which are shared
     * through FileProvider. Option positions follow showShareDialog: text, chart (only when the
     * chart is enabled), TXT, CSV.
     */
    private void exportLaps(ShareDialogAdapter adapter) {

        String txtMessage = "";
        String fileTypes = "";

        ArrayList<Uri> files = new ArrayList<>();

        // One timestamp, taken once, names every file of this export, and Locale.US keeps its
        // digits ASCII in file names.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        Date date = new Date();

        if(adapter.getItem(0).isChecked()) {
            String message = "";

            for (int x = 0; x < laps.size(); x++) {
                message += laps.get(x).getNumber() + ") " + StopwatchUtils.formatElapsed(laps.get(x).getLapTime()) + " / " + StopwatchUtils.formatElapsed(laps.get(x).getTotalTime()) + "\n";
            }

            // The stats part reads fastestIndex and slowestIndex from the last refreshChart and
            // takes the average as it is currently shown.
            if(StopwatchUtils.showFastestSlowestBar) {

                txtMessage = getResources().getString(R.string.fastest)
                        + ": " + "\n" + labels.get(fastestIndex) + ") " + StopwatchUtils.formatElapsed(values.get(fastestIndex)) + " / " + StopwatchUtils.formatElapsed(totals.get(fastestIndex)) + "\n\n"
                        + getResources().getString(R.string.slowest)
                        + ": " + "\n" + labels.get(slowestIndex) + ") " + StopwatchUtils.formatElapsed(values.get(slowestIndex))  + " / " + StopwatchUtils.formatElapsed(totals.get(slowestIndex)) + "\n\n"
                        + getResources().getString(R.string.average)
                        + ": " + "\n" + averageText.getText() + "\n\n";
            }

            txtMessage += message + "\n\nHybrid Stopwatch & Timer \n app.example";

        }

        // Reset so that a chart file from a previous export isn't taken for this one.
        chartFile = null;

        //Save Chart as JPEG
        if(adapter.getItem(1).isChecked() && StopwatchUtils.showLapsChart) {
            fileTypes += "image/*|";
            // The drawing cache gives a bitmap of the chart container as it is shown; disabling
            // the cache afterwards releases that bitmap.
            chartContainer.setDrawingCacheEnabled(true);

            Bitmap chartBitmap = chartContainer.getDrawingCache();
            FileOutputStream outputStream = null;

            try {
                String filePath = getContext().getCacheDir() + File.separator + "HST_chart_" + dateFormat.format(date) + ".jpg";
                chartFile = new File(filePath);
                outputStream = new FileOutputStream(chartFile);
                // Written as JPEG at quality 80.
                chartBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            chartContainer.setDrawingCacheEnabled(false);
            files.add(FileProvider.getUriForFile(getContext(), "com.lansabex.stopwatch.fileprovider", chartFile));
        }

        //Save Laps as TXT
        textFile = null;
        // TXT sits at position 2 when the chart option exists and at 1 otherwise; CSV likewise
        // sits at 3 or 2.
        if(adapter.getItem((StopwatchUtils.showLapsChart ? 2 : 1)).isChecked()) {

            try {
                String filePath = getContext().getCacheDir() + File.separator + "HST_Laps_" + dateFormat.format(date) + ".txt";
                textFile = new File(filePath);
                FileOutputStream outputStream = new FileOutputStream(textFile);
                OutputStreamWriter fileWriter = new OutputStreamWriter(outputStream);
                // The header holds the current date and time in the device's default format,
                // followed by the stats when the stats bar is enabled.
                if(StopwatchUtils.showFastestSlowestBar)
                    fileWriter.append("=========================\n" +
                            "Hybrid Stopwatch & Timer\n" + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) + "\n=========================\n\n" +
                            getResources().getString(R.string.fastest) + ": \n" + labels.get(fastestIndex) + ") " + StopwatchUtils.formatElapsed(values.get(fastestIndex)) + " / " + StopwatchUtils.formatElapsed(totals.get(fastestIndex)) + "\n\n" +
                            getResources().getString(R.string.slowest) + ": \n" + labels.get(slowestIndex) + ") " + StopwatchUtils.formatElapsed(values.get(slowestIndex)) + " / " + StopwatchUtils.formatElapsed(totals.get(slowestIndex)) + "\n\n" +
                            getResources().getString(R.string.average) + ": \n" + averageText.getText() + "\n\n");
                else
                    fileWriter.append("=========================\n" +
                            "Hybrid Stopwatch & Timer\n" + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) + "\n=========================\n\n");

                // Each line reads "number) lap time / total time", the same form as the shared
                // text.
                for (int x = 0; x < laps.size(); x++) {
                    fileWriter.append(laps.get(x).getNumber() + ") " + StopwatchUtils.formatElapsed(laps.get(x).getLapTime()) + " / " + StopwatchUtils.formatElapsed(laps.get(x).getTotalTime()) + "\n");
                }
                fileWriter.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            files.add(FileProvider.getUriForFile(getContext(), "com.lansabex.stopwatch.fileprovider", textFile));
        }

        //Save as CSV
        csvFile = null;
        // Semicolon-delimited, with a header row and then one row per lap: number; lap time; total
        // time.
        if(adapter.getItem((StopwatchUtils.showLapsChart ? 3 : 2)).isChecked()) {

            final char DELIMITER = ';';

            try {
                String filePath = getContext().getCacheDir() + File.separator + "HST_Laps_" + dateFormat.format(date) + ".csv";
                csvFile = new File(filePath);
                FileOutputStream outputStream = new FileOutputStream(csvFile);
                OutputStreamWriter fileWriter = new OutputStreamWriter(outputStream);
                fileWriter.append("Lap" + DELIMITER + "Lap time" + DELIMITER + "Total time");
                fileWriter.append("\n");

                for (int x = 0; x < laps.size(); x++) {
                    fileWriter.append(laps.get(x).getNumber() + "" + DELIMITER + StopwatchUtils.formatElapsed(laps.get(x).getLapTime()) + "" + DELIMITER + StopwatchUtils.formatElapsed(laps.get(x).getTotalTime()) + "\n");
                }
                fileWriter.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            files.add(FileProvider.getUriForFile(getContext(), "com.lansabex.stopwatch.fileprovider", csvFile));
        }

        // TXT and CSV share a single type entry. An intent has one type, so beside the chart image
        // the files go out as any type.
        if(textFile != null || csvFile != null) {
            fileTypes = fileTypes.isEmpty() ? "application/*|" : "*/*|";
        }

        Intent sendIntent = new Intent();
        // More than one file needs ACTION_SEND_MULTIPLE with a list in EXTRA_STREAM; a single file
        // goes as one Uri, and with no file only text is sent.
        if(files.size() > 1)
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        else
            sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " / " + getResources().getString(R.string.laps));

        if(!txtMessage.isEmpty())
            sendIntent.putExtra(Intent.EXTRA_TEXT, txtMessage);

        if(files.size() > 1)
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        else if(files.size() == 1)
            sendIntent.putExtra(Intent.EXTRA_STREAM, files.get(0));

        if(fileTypes.isEmpty())
            sendIntent.setType("text/*");
        else
            sendIntent.setType(fileTypes.substring(0, fileTypes.length() - 1));

        Intent shareIntent = Intent.createChooser(sendIntent,getResources().getString(R.string.share_laps));

        // Grants read and write on every file Uri to each package that can handle the chooser
        // intent, so the chosen app can open the cache files.
        List<ResolveInfo> resInfoList =  getActivity().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for(Uri uri : files) {
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        startActivity(shareIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1212 the exported files are deleted from the cache, and any failure is
        // only logged.
        if (requestCode == 1212) {
            try {
                if (chartFile != null && chartFile.exists()) {
                    chartFile.delete();
                }
                if (csvFile != null && csvFile.exists()) {
                    csvFile.delete();
                }
                if (textFile != null && textFile.exists()) {
                    textFile.delete();
                }
            } catch (Exception e) {
                Log.d("Error", "" + e);
            }
        }
    }

    /**
     * Resets the stats bar to placeholders and empties the list shown by the adapter; clearChart
     * clears the chart lists separately.
     */
    public void clearLaps() {

        fastestHeader.setText(getResources().getString(R.string.fastest));
        slowestHeader.setText(getResources().getString(R.string.slowest));
        fastestText.setText("- - -");
        slowestText.setText("- - -");
        averageText.setText("- - -");
        laps.clear();
        // -1 clears the highlight set by a chart tap.
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * totals is cleared with the other two: addLap appends to all three before updateStats runs,
     * so updateStats never sees values empty there and would keep the old totals. The fastest and
     * slowest positions go back to the first lap, as the old ones may lie past the next laps.
     */
    public void clearChart() {
        labels.clear();
        values.clear();
        totals.clear();
        fastestIndex = slowestIndex = 0;
        if(chart != null) {
            chart.dismissAllTooltips();
            chart.reset();
            chart.invalidate();
        }
    }

    public List getLaps() {
        return laps;
    }

    /**
     * The widget changed "lapList": reads it again (no list means no laps) and redraws the list,
     * the stats and the chart.
     */
    public void reloadLaps() {
        // Both clears must run before loadLaps, because updateStats rebuilds labels, values and
        // totals only when values is empty.
        clearLaps();
        clearChart();
        loadLaps();
        // loadLaps may swap laps for a new list object, so the adapter is pointed at the current
        // one.
        adapter.items = laps;
        if(values.size() > 1) {
            adapter.setRunningLapId(Collections.max(values));
            adapter.setPausedLapId(Collections.min(values));
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Records a lap, where i is its number and becomes its label. It appends to laps and the three
     * parallel lists, updates the stats, saves, then redraws the chart after 200 ms.
     */
    public void addLap(long lapTime, long lapTotal, int i) {

        if(chart != null)
            chart.dismissAllTooltips();

        // Drops a refresh still pending from the previous lap, so quick laps cause only one
        // redraw.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);

        laps.add(new Lap(lapTime, lapTotal, i));

        getLaps();
        // Appended in the same order as laps, so positions match across all four lists.
        values.add(lapTime);
        labels.add(String.valueOf(i));
        totals.add(lapTotal);

        if(values.size() > 1) {
            if(adapter != null) {
                adapter.setRunningLapId(Collections.max(this.values));
                adapter.setPausedLapId(Collections.min(this.values));
            }
        }

        adapter.notifyDataSetChanged();
        // values is non-empty here, so updateStats only recomputes the min, the max and their
        // positions.
        updateStats();
        // Saving on each lap keeps "lapList" current for other readers of the preferences.
        saveLaps();

        if (laps.size() > 0) {
            // Handler() binds to the current thread's looper, so this must run on a looper thread
            // such as the UI thread.
            handler = new Handler();

            Runnable refreshChartRunnable = new Runnable() {

                @Override
                public void run() {
                    // A page taken down meanwhile (the phone turned) draws its chart when rebuilt.
                    if (laps.size() >= 1 && isAdded())
                        refreshChart();
                }
            };

            handler.postDelayed(refreshChartRunnable, 200);
        }
    }

    /**
     * Publishes the shortest and longest lap time and their 1-based lap positions to
     * StopwatchUtils; refreshChart reads the times from there.
     */
    private void updateStats() {
        if(!laps.isEmpty()) {
            // After a load, values is empty while laps isn't, so the parallel lists are rebuilt
            // from laps.
            if(values.isEmpty()) {
                labels.clear();
                values.clear();
                totals.clear();
                for(int x = 0; x < laps.size(); x++) {
                    labels.add(String.valueOf(laps.get(x).getNumber()));
                    values.add(laps.get(x).getLapTime());
                    totals.add(laps.get(x).getTotalTime());
                }
            }
        }
        // Collections.min and max throw NoSuchElementException on an empty list, so values must
        // hold at least one lap here; both callers ensure this.
        StopwatchUtils.shortestLapTime = Collections.min(this.values);
        StopwatchUtils.longestLapTime = Collections.max(this.values);

        // indexOf gives the first occurrence, and the stored indices are 1-based. Values 30, 10,
        // 50 give shortestLapNumber 2 and longestLapNumber 3.
        int minIndex = values.indexOf(Collections.min(this.values));
        int maxIndex = values.indexOf(Collections.max(this.values));

        StopwatchUtils.shortestLapNumber = minIndex+1;
        StopwatchUtils.longestLapNumber = maxIndex+1;
    }

    /**
     * Reads "lapList" from the Activity's preferences into laps and, if any laps exist, fills the
     * stats and draws the chart.
     */
    private void loadLaps() {

        Gson gson = new Gson();
        Type type = new TypeToken<List<Lap>>() {
        }.getType();

        SharedPreferences mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // With no saved list the default is "". If fromJson returns null for it, laps keeps its empty
        // list.
        String json = mPrefs.getString("lapList", "");
        List<Lap> list = gson.fromJson(json, type);

        if(list != null)
            laps = list;

        if(laps.size() > 0) {
            updateStats();
            refreshChart();
        }

        // The lap count is stored in StopwatchUtils.lastTickTime.
        StopwatchUtils.lastTickTime = laps.size();
    }

    /**
     * Lists the share options with checkboxes, restores the last choices, and exports the checked
     * options when OK is pressed.
     */
    public void showShareDialog() {

        List<ModeOption> items = new ArrayList<>();

        if(items.isEmpty()) {
            items.add(new ModeOption(getResources().getString(R.string.share_laps_text), R.drawable.ic_textsms_24dp));
            if(StopwatchUtils.showLapsChart) {
                items.add(new ModeOption(getResources().getString(R.string.share_laps_chart), R.drawable.ic_image_24dp));
            }
            items.add(new ModeOption(".TXT", R.drawable.ic_insert_drive_file_24dp));
            items.add(new ModeOption(".CSV", R.drawable.ic_insert_drive_file_24dp));
        }

        SharedPreferences sharedPreferences = getActivity().getPreferences(Activity.MODE_PRIVATE);

        // Restore the last selections; with and without the chart option they are stored separately.
        int size;
        // The keys are separate because the option count differs (four with the chart, three
        // without), so the positions shift.
        if(StopwatchUtils.showLapsChart)
            size = sharedPreferences.getInt("checkArray_size", 0);
        else
            size = sharedPreferences.getInt("checkArrayNoChart_size", 0);

        // Only the saved number of entries is restored; with nothing saved, size is 0 and the
        // options keep their defaults.
        Boolean[] selections = new Boolean[size];
        int cnt = 0;

        for(int x = 0; x < size; x++) {
            if(StopwatchUtils.showLapsChart)
                selections[x]= sharedPreferences.getBoolean("checkArray_" + x, false);
            else
                selections[x]= sharedPreferences.getBoolean("checkArrayNoChart_" + x, false);

            if(selections[x])
                cnt++;
            items.get(x).setChecked(selections[x]);
        }

        // When no saved option is checked, the text option is checked so that at least one option
        // starts selected.
        if(cnt <= 0) {
            items.get(0).setChecked(true);
        }

        ShareDialogAdapter adapter = new ShareDialogAdapter(getContext(),
                items,
                StopwatchUtils.colorPrimary);

        int dialogColor;

        // A dark background tints the dialog with that background; otherwise the primary text
        // colour is used.
        if (StopwatchUtils.isDarkColor(StopwatchUtils.colorBackground))
            dialogColor = StopwatchUtils.colorBackground;
        else
            dialogColor = StopwatchUtils.primaryTextColor;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext())
                .setTitle(getResources().getString(R.string.share_laps))
                .setIcon(R.drawable.ic_share_24dp)
                .setAdapter(adapter, null)
                // Set the action buttons
                .setPositiveButton(getResources().getString(R.string.ok_btn), (dialog, id) -> {
                    // Saves each option's state under the same prefix the dialog read from, before
                    // exporting.
                    String keyPrefix = StopwatchUtils.showLapsChart ? "checkArray_" : "checkArrayNoChart_";
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(keyPrefix + "size", adapter.getCount());
                    for(int i=0;i<adapter.getCount();i++) {
                        editor.putBoolean(keyPrefix + i, adapter.getItem(i).isChecked());
                    }
                    editor.apply();

                    List<ModeOption> checkedItems = adapter.getCheckedItems();
                    // The export runs only with at least one option checked; otherwise a toast
                    // reports that nothing was selected.
                    if(!checkedItems.isEmpty()) {
                        exportLaps(adapter);
                    } else
                        Toast.makeText(getActivity(), "No Items Selected", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getResources().getString(R.string.cancel_btn), (dialog, id) -> {
                });

        // Create the AlertDialog object
        AlertDialog dialog = builder.create();

        // MaterialAlertDialogBuilder exposes its background drawable, and tinting it sets the
        // dialog colour.
        if(builder.getBackground() != null)
            builder.getBackground().setTint(dialogColor);

        // The buttons can be reached once the dialog is shown, so their text colour is set from
        // the show listener.
        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        });

        dialog.show();
    }

    /**
     * Switches between the empty view and the list with its chart, and enables or disables sharing
     * in MainActivity to match.
     */
    private void updateEmptyState() {
        LinearLayout emptyView = getActivity().findViewById(R.id.empty_view);
        ImageView noLapsImg = getActivity().findViewById(R.id.flag_laps);
        noLapsImg.setColorFilter(StopwatchUtils.primaryTextColor);

        TextView noLapsText = getActivity().findViewById(R.id.no_laps_text);
        noLapsText.setTextColor(StopwatchUtils.primaryTextColor);
        noLapsText.setAlpha((float) 0.5);

        if(laps.isEmpty()) {
            lapsRecycler.setVisibility(View.GONE);
            chartContainer.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
            averageChart.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setShareEnabled(false);
        } else {
            lapsRecycler.setVisibility(View.VISIBLE);
            chartContainer.setVisibility(View.VISIBLE);
            // As in refreshChart, the charts need at least two laps and the chart setting.
            if(laps.size() > 1 && StopwatchUtils.showLapsChart) {
                chart.setVisibility(View.VISIBLE);
                averageChart.setVisibility(View.VISIBLE);
            } else {
                chart.setVisibility(View.GONE);
                averageChart.setVisibility(View.GONE);
            }
            emptyView.setVisibility(View.GONE);
            ((MainActivity) getActivity()).setShareEnabled(true);
        }
    }
}
