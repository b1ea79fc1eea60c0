/*
 * Drives the home-screen stopwatch widgets: it renders each widget from the stopwatch values kept
 * in SharedPreferences, and it changes those values when a widget button is tapped. Tapping
 * start/pause, lap or reset sends a broadcast back to this provider. onReceive then edits the
 * "MainActivity" preferences, starts or stops the notification updates, announces the change with
 * an in-package broadcast and redraws every widget. The "MainActivity" preferences hold the
 * stopwatch itself, and a second file named after the package holds the delay-start state. This
 * file's readers and writers share those keys with the rest of the app, so the key names and value
 * meanings must stay in step.
 */
package com.lansabex.stopwatch.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.HSWDelayStartService;
import com.lansabex.stopwatch.Lap;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.NotifyUpdateServiceStopwatch;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchApplication;
import com.lansabex.stopwatch.StopwatchState;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * AppWidgetProvider for the full widget layout; all of its state lives in SharedPreferences, so
 * its static helpers can be called from any context without an instance.
 */
public class StopwatchWidgetProvider extends AppWidgetProvider {

    /**
     * Layout that onUpdate and onAppWidgetOptionsChanged render with; updateWidget uses the layout
     * id to pick between the compact and full branches.
     */
    public int getLayoutId() {
        return R.layout.widget_stopwatch;
    }

    /**
     * Runs when the first instance of this provider is placed; it redraws the widgets of both
     * providers so they match the current stopwatch state.
     */
    @Override
    public void onEnabled(Context context) {
        updateAllWidgets(context);
    }

    /**
     * Called on resize; a redraw is needed because the compact layout's text size depends on the
     * widget's current size options.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        if (context == null || appWidgetManager == null) {
            return;
        }
        updateWidget(context, appWidgetManager, appWidgetId, getLayoutId());
    }

    /**
     * Each widget id is rendered independently, using the same shared state snapshot logic.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (context == null || appWidgetManager == null || appWidgetIds == null) {
            return;
        }
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, getLayoutId());
        }
    }

    /**
     * Handles the three button actions created by createWidgetPendingIntent; each one mutates the
     * stored state first and then redraws, so the redraw sees the new values.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }

        String action = intent.getAction();
        Context appContext = context.getApplicationContext();

        // The application context is used because the helpers below start and stop services and
        // send broadcasts, which can outlive this receiver call.
        if ("com.lansabex.stopwatch.widget.action.START_PAUSE_STOPWATCH".equals(action)) {
            toggleStartPause(appContext);
            updateAllWidgets(appContext);
            return;
        }

        if ("com.lansabex.stopwatch.widget.action.LAP_STOPWATCH".equals(action)) {
            recordLap(appContext);
            updateAllWidgets(appContext);
            return;
        }

        if ("com.lansabex.stopwatch.widget.action.RESET_STOPWATCH".equals(action)) {
            resetStopwatch(appContext);
            updateAllWidgets(appContext);
            return;
        }

        // Any other action, including the system's own widget update broadcasts, goes to the base
        // class, which dispatches to onUpdate, onEnabled and the other callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Redraws every placed widget of both the full and the compact provider, each with its own
     * layout, so a change made from one widget shows on all of them.
     */
    public static void updateAllWidgets(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        updateWidgetsForProvider(appContext, appWidgetManager, StopwatchWidgetProvider.class, R.layout.widget_stopwatch);
        updateWidgetsForProvider(appContext, appWidgetManager, StopwatchCompactWidgetProvider.class, R.layout.widget_stopwatch_compact);
    }

    /**
     * getAppWidgetIds returns the ids placed for that provider component; with none placed the
     * loop simply does nothing.
     */
    public static void updateWidgetsForProvider(Context context,
                                                AppWidgetManager appWidgetManager,
                                                Class<?> providerClass,
                                                int layoutId) {
        ComponentName componentName = new ComponentName(context, providerClass);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int widgetId : widgetIds) {
            updateWidget(context, appWidgetManager, widgetId, layoutId);
        }
    }

    /**
     * Builds a complete RemoteViews for one widget from a fresh state and color snapshot and
     * pushes it; nothing is cached between calls, so every redraw reflects the current
     * preferences.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, int layoutId) {
        WidgetState state = loadWidgetState(context);
        // The compact layout has no buttons, only the time and a delay-start row, so it takes a
        // separate branch below.
        boolean isCompact = layoutId == R.layout.widget_stopwatch_compact;
        ColorScheme colors = loadColorScheme(context);
        int infoColor = colors.primaryColor;
        int infoIconRes = R.drawable.baseline_timelapse_24;

        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        // The whole time text is white; buildTimeText colors only the seconds part through a span,
        // so both colors appear together.
        rv.setTextColor(R.id.widget_stopwatch_time, Color.WHITE);
        rv.setTextViewText(R.id.widget_stopwatch_time, buildTimeText(state, colors.primaryColor));
        setRootTint(rv, colors.backgroundColor);
        // Tapping anywhere on the widget outside the buttons opens the app.
        rv.setOnClickPendingIntent(R.id.widget_root, createOpenAppIntent(context));

        if (isCompact) {
            // Font size is recomputed from the widget's current size options each time, for
            // example 43.2sp when no size is reported.
            rv.setTextViewTextSize(R.id.widget_stopwatch_time, TypedValue.COMPLEX_UNIT_SP, getTextSizeForWidget(appWidgetManager, widgetId));
            rv.setTextViewText(R.id.widget_stopwatch_info_text_compact, context.getString(R.string.delay_start));
            rv.setTextColor(R.id.widget_stopwatch_info_text_compact, colors.primaryColor);
            setIconWithTint(rv, context, R.id.widget_stopwatch_info_icon_compact, R.drawable.baseline_timelapse_24, colors.primaryColor);
            // The delay-start row is shown only while a delay countdown is running; otherwise it
            // is removed from the layout entirely with GONE.
            rv.setViewVisibility(R.id.widget_stopwatch_info_row_compact, state.isDelayStarting ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.widget_stopwatch_info_icon_compact, state.isDelayStarting ? View.VISIBLE : View.GONE);
        } else {
            // The button icon and its description follow the state: running shows pause, paused
            // offers resume, and stopped offers start.
            rv.setImageViewResource(R.id.widget_start_pause, state.isRunning ? R.drawable.pause_icon_widget : R.drawable.play_icon_widget);
            rv.setContentDescription(R.id.widget_start_pause, state.isRunning
                    ? context.getString(R.string.pause)
                    : context.getString(state.isPaused ? R.string.resume : R.string.start));
            rv.setTextViewText(R.id.widget_stopwatch_status, state.statusText);
            String infoText = state.isDelayStarting
                    ? context.getString(R.string.delay_start)
                    : state.lapText;
            infoColor = state.isDelayStarting
                    ? colors.primaryColor
                    : colors.lapColor;
            // The info row appears for a running delay start or once at least one lap exists; the
            // delay start takes priority over the lap text and its color and icon.
            boolean showInfo = state.isDelayStarting || state.lapCount > 0;
            infoIconRes = state.isDelayStarting
                    ? R.drawable.baseline_timelapse_24
                    : R.drawable.ic_flag_24dp;
            rv.setTextViewText(R.id.widget_stopwatch_lap, infoText);
            rv.setTextColor(R.id.widget_stopwatch_lap, infoColor);
            setIconWithTint(rv, context, R.id.widget_stopwatch_info_icon, infoIconRes, infoColor);
            rv.setViewVisibility(R.id.widget_stopwatch_info_row, showInfo ? View.VISIBLE : View.GONE);
            rv.setViewVisibility(R.id.widget_stopwatch_info_icon, showInfo ? View.VISIBLE : View.GONE);
            rv.setTextColor(R.id.widget_stopwatch_status, colors.primaryColor);
            // Color filters are applied by reflective method name, because RemoteViews cannot call
            // these view methods directly.
            rv.setInt(R.id.widget_start_pause, "setColorFilter", state.isRunning ? Color.WHITE : colors.primaryColor);
            // The lap button is dimmed and disabled below unless the stopwatch is running, which
            // matches recordLap ignoring any other state.
            rv.setInt(R.id.widget_lap, "setColorFilter", state.isRunning ? colors.lapColor : 0x66FFFFFF);
            rv.setInt(R.id.widget_reset, "setColorFilter", 0xCCFFFFFF);
            rv.setBoolean(R.id.widget_lap, "setEnabled", state.isRunning);
            rv.setContentDescription(R.id.widget_lap, context.getString(R.string.lap));
            rv.setContentDescription(R.id.widget_reset, context.getString(R.string.reset));
            // A distinct request code per action gives each button its own PendingIntent broadcast
            // back to this provider.
            rv.setOnClickPendingIntent(R.id.widget_start_pause, createWidgetPendingIntent(context, "com.lansabex.stopwatch.widget.action.START_PAUSE_STOPWATCH", 1001));
            rv.setOnClickPendingIntent(R.id.widget_lap, createWidgetPendingIntent(context, "com.lansabex.stopwatch.widget.action.LAP_STOPWATCH", 1002));
            rv.setOnClickPendingIntent(R.id.widget_reset, createWidgetPendingIntent(context, "com.lansabex.stopwatch.widget.action.RESET_STOPWATCH", 1003));
        }

        // Replaces the widget's whole view set with the RemoteViews built above.
        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * Explicit broadcast to this provider class, so onReceive gets the action even though no other
     * receiver is involved.
     */
    public static PendingIntent createWidgetPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, StopwatchWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags());
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
     * a new copy; request code 1000 keeps it apart from the button intents.
     */
    public static PendingIntent createOpenAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction("com.lansabex.stopwatch.widget.action.OPEN_STOPWATCH");
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 0);
        return PendingIntent.getActivity(context, 1000, intent, pendingIntentFlags());
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
     */
    public static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Reads stored stopwatch and delay-start values and turns them into display-ready values. For
     * example, RUNNING with START_TIME set 90,000 ms ago gives elapsedMillis 90000, which shows as
     * "01:30".
     */
    public static WidgetState loadWidgetState(Context context) {
        SharedPreferences mainPrefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences appPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String stopwatchState = mainPrefs.getString(
                "STOPWATCH_STATE",
                StopwatchState.STOPPED.name());
        long startTime = mainPrefs.getLong("START_TIME", 0L);
        int lapCount = mainPrefs.getInt("LAP_COUNTER", 0);
        long lastLapTime = mainPrefs.getLong("LAST_LAP_TIME", 0L);
        // Delay-start values come from the package-named preferences, not from "MainActivity".
        DelayStartState delayState = getDelayStartState(context);
        // Negative stored remainders are clamped to zero, so they count as no active delay.
        long delayRemaining = Math.max(0L, appPrefs.getLong("DELAY_START_REMAINING_MILLIS", 0L));
        // A delay start counts as active only when its state is RUNNING and time remains; a
        // RUNNING state with a zero remainder falls back to the normal stopwatch display.
        boolean delayStarting = delayState == DelayStartState.RUNNING && delayRemaining > 0L;
        // A RUNNING state with START_TIME of zero is treated as not running, since no start
        // timestamp exists to measure from.
        boolean running = StopwatchState.RUNNING.name().equals(stopwatchState) && startTime > 0L;
        boolean paused = StopwatchState.PAUSED.name().equals(stopwatchState);
        // During a delay countdown the widget shows the countdown instead of the stopwatch, so
        // both stopwatch flags are cleared.
        if (delayStarting) {
            running = false;
            paused = false;
        }
        // While paused, START_TIME holds the elapsed time instead of a timestamp
        long elapsedMillis = running
                ? Math.max(0L, System.currentTimeMillis() - startTime)
                : paused
                ? Math.max(0L, startTime)
                : 0L;

        String statusText = running
                ? context.getString(R.string.stopwatch_widget_status_running)
                : paused
                ? context.getString(R.string.stopwatch_widget_status_paused)
                : context.getString(R.string.stopwatch_widget_status_ready);

        // The lap text is empty with no laps; updateWidget then hides the info row, since lapCount
        // is 0.
        String lapText = lapCount > 0
                ? context.getString(R.string.stopwatch_widget_lap_format, lapCount, StopwatchUtils.formatTime(lastLapTime))
                : "";

        return new WidgetState(running, paused, elapsedMillis, lapCount, statusText, lapText, delayStarting, delayRemaining);
    }

    /**
     * Reads the user's three widget colors, with resource colors as defaults. If a color
     * preference was stored with another type, getInt throws ClassCastException, and the catch
     * then uses a fixed fallback scheme.
     */
    public static ColorScheme loadColorScheme(Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int primaryColor = preferences.getInt(
                    "color_primary_pref_key",
                    context.getResources().getColor(R.color.hybridOrange));
            int lapColor = preferences.getInt(
                    "color_lap_pref_key",
                    context.getResources().getColor(R.color.colorAccent));
            int backgroundColor = preferences.getInt(
                    "color_background_pref_key",
                    context.getResources().getColor(R.color.colorBrownBackground));
            // Keep foreground colors distinguishable from the background
            if (backgroundColor == primaryColor) {
                // Dark backgrounds get a lighter tone and light backgrounds a darker one, so text
                // matching the background is never drawn invisibly.
                primaryColor = StopwatchUtils.isDarkColor(backgroundColor)
                        ? StopwatchUtils.lighten(backgroundColor, 0.2d)
                        : StopwatchUtils.darken(backgroundColor);
            }
            if (backgroundColor == lapColor) {
                lapColor = StopwatchUtils.isDarkColor(backgroundColor)
                        ? StopwatchUtils.lighten(backgroundColor, 0.2d)
                        : StopwatchUtils.darken(backgroundColor);
            }
            return new ColorScheme(primaryColor, lapColor, backgroundColor);
        } catch (RuntimeException ignored) {
            // Fixed fallback used when reading preferences or resources throws.
            return new ColorScheme(0xFFFF9800, 0xFFFF9800, 0xF21D1B19);
        }
    }

    /**
     * Prefers a pre-tinted bitmap, because bitmap tinting works on every API level. The
     * resource-plus-tint path is used only when the drawable cannot be loaded.
     */
    public static void setIconWithTint(RemoteViews rv, Context context, int viewId, int drawableRes, int color) {
        // Resets the alpha to fully opaque, so a value set on a reused view does not carry over.
        rv.setInt(viewId, "setImageAlpha", 255);
        Bitmap iconBitmap = tintedIconBitmap(context, drawableRes, color);
        if (iconBitmap != null) {
            rv.setImageViewBitmap(viewId, iconBitmap);
            return;
        }

        rv.setImageViewResource(viewId, drawableRes);
        setViewTint(rv, viewId, color);
    }

    /**
     * Renders the drawable into a bitmap already colored, so the widget host needs no tint
     * support; returns null when the resource cannot be loaded.
     */
    public static Bitmap tintedIconBitmap(Context context, int drawableRes, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        // SRC_IN keeps the drawable's shape but replaces every opaque pixel with the tint color.
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_IN);

        int width = wrapped.getIntrinsicWidth();
        int height = wrapped.getIntrinsicHeight();
        // A drawable with no intrinsic size falls back to 24dp; on a density-3 screen that is 72
        // pixels.
        if (width <= 0) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        }
        if (height <= 0) {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        }

        // ARGB_8888 keeps the alpha channel, so the icon's transparent areas stay transparent on
        // the widget background.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        wrapped.setBounds(0, 0, width, height);
        wrapped.draw(canvas);
        return bitmap;
    }

    /**
     * The tint list is set only on API 31 and up, where RemoteViews supports setColorStateList;
     * older versions rely on the color filter alone.
     */
    public static void setViewTint(RemoteViews rv, int viewId, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(viewId, "setImageTintList", ColorStateList.valueOf(color));
        }
        // The filter is cleared first and then set, so each update applies the new color as a
        // fresh call.
        rv.setInt(viewId, "setColorFilter", Color.TRANSPARENT);
        rv.setInt(viewId, "setColorFilter", color);
    }

    /**
     * Background tinting needs API 31; below that the root keeps the layout's own background.
     */
    public static void setRootTint(RemoteViews rv, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(R.id.widget_root, "setBackgroundTintList", ColorStateList.valueOf(color));
        }
    }

    /**
     * During a delay start the remaining time is rounded up, so the countdown never shows 00:00
     * while time remains. The stopwatch time is rounded down.
     */
    public static CharSequence buildTimeText(WidgetState state, int primaryColor) {
        return applyColorSpan(state.isDelayStarting
                ? formatCeilSeconds(state.delayRemainingMillis)
                : formatElapsedTime(state.elapsedMillis), primaryColor);
    }

    /**
     * Returns a styled copy with the seconds colored and bold. For example "1:02:05" has its last
     * colon at index 4, so "05" is highlighted from index 5.
     */
    public static CharSequence applyColorSpan(String text, int primaryColor) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Highlight the part after the last colon (the seconds)
        int colonIndex = text.lastIndexOf(':');
        // Text without a colon highlights its last two characters; a one-character text starts at
        // index 0.
        int secondsStart = colonIndex >= 0 ? colonIndex + 1 : Math.max(0, text.length() - 2);
        // A trailing colon makes secondsStart equal the length, so no span is added.
        if (secondsStart < text.length()) {
            ssb.setSpan(new ForegroundColorSpan(primaryColor), secondsStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), secondsStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Stops the delay-start feature and rewrites its stored state. Any active or finished delay
     * becomes STOPPED if a delay duration is configured, or INACTIVE otherwise.
     */
    public static void syncDelayStartState(Context context) {
        SharedPreferences appPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        DelayStartState currentState = getDelayStartState(context);
        long delayRemaining = appPrefs.getLong("DELAY_START_TIME", 0L);
        // States not listed in the switch are kept unchanged.
        switch (currentState) {
            case RUNNING:
            case FINISHED:
            case IN_BACKGROUND:
                currentState = delayRemaining > 0L ? DelayStartState.STOPPED : DelayStartState.INACTIVE;
                break;
            case STOPPED:
                if (delayRemaining <= 0L) {
                    currentState = DelayStartState.INACTIVE;
                }
                break;
        }
        // commit writes synchronously, so the values are stored before the delay service is
        // stopped below.
        appPrefs.edit()
                .putString("DELAY_START_STATE", String.valueOf(currentState))
                .putString("STOPWATCH_STATE", StopwatchState.STOPPED.name())
                .putLong("START_TIME", 0L)
                .putLong("DELAY_START_REMAINING_MILLIS", 0L)
                .commit();
        // Stopping the service also halts any countdown that is still running.
        context.stopService(new Intent(context, HSWDelayStartService.class));
    }

    /**
     * Toggles between running and paused, or starts from stopped. It rewrites START_TIME, so it is
     * a timestamp while running and an elapsed duration while paused.
     */
    public static void toggleStartPause(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String stopwatchState = prefs.getString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        long startTime = prefs.getLong("START_TIME", 0L);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        // Any delay state other than INACTIVE counts as active here, including STOPPED and
        // FINISHED.
        boolean delayStartActive = getDelayStartState(context) != DelayStartState.INACTIVE;

        // A "running" state left over without its service is treated as stopped
        if (delayStartActive
                && StopwatchState.RUNNING.name().equals(stopwatchState)
                && startTime > 0L
                && !isNotifyServiceRunning(context)) {
            // After this reset the code below takes the start-from-stopped path, which clears the
            // laps.
            stopwatchState = StopwatchState.STOPPED.name();
            startTime = 0L;
        }

        // Pausing: for example, started at T and paused at T+42,000 stores 42000 as START_TIME.
        if (StopwatchState.RUNNING.name().equals(stopwatchState) && startTime > 0L) {
            long elapsedTime = Math.max(0L, now - startTime);
            editor.putString("STOPWATCH_STATE", StopwatchState.PAUSED.name());
            // From here until the next start, START_TIME holds the elapsed duration, which is what
            // loadWidgetState and the resume branch expect.
            editor.putLong("START_TIME", elapsedTime);
            editor.apply();
            // Pausing also cancels a pending delay start, so the countdown cannot start the
            // stopwatch later.
            if (delayStartActive) {
                cancelDelayStart(context);
            }
            stopNotifyService(context);
            sendStateChangedBroadcast(context);
            return;
        }

        // Resuming back-dates the start so the elapsed time continues. For example, a stored 42000
        // gives now minus 42000, so now minus START_TIME equals 42000 again.
        long newStartTime = now;
        if (StopwatchState.PAUSED.name().equals(stopwatchState)) {
            newStartTime = now - Math.max(0L, startTime);
        } else {
            // Starting from stopped clears all lap data, so the new run's lap numbers begin at
            // one.
            editor.putInt("LAP_COUNTER", 0);
            editor.putLong("LAST_LAP_TIME", 0L);
            editor.putLong("LAST_LAP_TOTAL_TIME", 0L);
            editor.remove("lapList");
        }

        // A manual start cancels a pending delay start, so it cannot start the stopwatch a second
        // time.
        if (delayStartActive) {
            cancelDelayStart(context);
        }

        editor.putString("STOPWATCH_STATE", StopwatchState.RUNNING.name());
        editor.putLong("START_TIME", newStartTime);
        // commit, unlike the apply used when pausing, writes synchronously, so the new values are
        // stored before the notification service is started and listeners are notified.
        editor.commit();

        // The notification is given the back-dated start time, so its display matches the widget.
        startNotifyService(context, newStartTime);
        sendStateChangedBroadcast(context);
    }

    /**
     * Adds a lap only while running. The lap time is the total elapsed time minus the total at the
     * previous lap.
     */
    public static void recordLap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String stopwatchState = prefs.getString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        long startTime = prefs.getLong("START_TIME", 0L);
        // A paused START_TIME is a duration, not a timestamp, so laps are refused in any state but
        // RUNNING.
        if (!StopwatchState.RUNNING.name().equals(stopwatchState) || startTime <= 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: started at T and lapped at T+65,000 with a previous lap total of 40000 gives
        // lapTotalTime 65000 and lapTime 25000.
        long lapTotalTime = Math.max(0L, now - startTime);
        long lastLapTotalTime = Math.max(0L, prefs.getLong("LAST_LAP_TOTAL_TIME", 0L));
        // Clamped so a stored total larger than the current one, for example after a clock change,
        // gives a lap of zero rather than a negative value.
        long lapTime = Math.max(0L, lapTotalTime - lastLapTotalTime);
        int lapCount = prefs.getInt("LAP_COUNTER", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LAP_COUNTER", lapCount);
        editor.putLong("LAST_LAP_TIME", lapTime);
        editor.putLong("LAST_LAP_TOTAL_TIME", lapTotalTime);
        // The lap list is added to the same editor, so the counters and the list are committed
        // together.
        saveLap(prefs, editor, lapCount, lapTime, lapTotalTime);
        editor.commit();

        // The lap is passed to the application object for its own use; nothing is sent when the
        // application is not StopwatchApplication.
        notifyLap(context, lapCount, lapTime, lapTotalTime, startTime);
        sendStateChangedBroadcast(context);
    }

    /**
     * Clears the stopwatch and its laps, resets the delay start, stops the notification and sends
     * both the reset and the state-changed broadcasts.
     */
    public static void resetStopwatch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("STOPWATCH_STATE", StopwatchState.STOPPED.name());
        editor.putLong("START_TIME", 0L);
        editor.putInt("LAP_COUNTER", 0);
        editor.putLong("LAST_LAP_TIME", 0L);
        editor.putLong("LAST_LAP_TOTAL_TIME", 0L);
        editor.remove("lapList");
        editor.commit();

        // The delay-start sync runs after the stopwatch values are committed, so both stores end
        // in a stopped state.
        syncDelayStartState(context);
        stopNotifyService(context);
        sendResetBroadcast(context);
        sendStateChangedBroadcast(context);
    }

    /**
     * Reads the stored JSON lap list, appends one lap and puts the new JSON into the caller's
     * editor; the caller must commit it. A missing key yields an empty string, which Gson parses
     * to null, so a new list is started.
     */
    public static void saveLap(SharedPreferences prefs, SharedPreferences.Editor editor, int lapCount, long lapTime, long lapTotalTime) {
        Gson jsonConverter = new Gson();
        Type lapListType = new TypeToken<List<Lap>>() {}.getType();
        List<Lap> laps = jsonConverter.fromJson(prefs.getString("lapList", ""), lapListType);
        if (laps == null) {
            laps = new ArrayList<>();
        }
        laps.add(new Lap(lapTime, lapTotalTime, lapCount));
        editor.putString("lapList", jsonConverter.toJson(laps));
    }

    /**
     * When the application is StopwatchApplication it handles the start itself; otherwise the
     * notification service is started with an explicit action and the start time.
     */
    public static void startNotifyService(Context context, long startTime) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof StopwatchApplication) {
            ((StopwatchApplication) appContext).onStopwatchStarted(startTime);
            return;
        }

        // The START_TIME extra carries the running timestamp, not an elapsed duration.
        Intent intent = new Intent(appContext, NotifyUpdateServiceStopwatch.class);
        intent.setAction("com.lansabex.stopwatch.START_NOTIFY_SERVICE");
        intent.putExtra("START_TIME", startTime);
        appContext.startService(intent);
    }

    /**
     * Passes lap details to the application object only when it is StopwatchApplication.
     */
    public static void notifyLap(Context context, int lapNumber, long lapTime, long lapTotalTime, long startTime) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof StopwatchApplication) {
            ((StopwatchApplication) appContext).setLapInfo(lapNumber, lapTime, lapTotalTime, startTime);
        }
    }

    /**
     * Mirrors startNotifyService: the application handles the pause when it can; otherwise a stop
     * action is sent to the service through startService.
     */
    public static void stopNotifyService(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof StopwatchApplication) {
            ((StopwatchApplication) appContext).onStopwatchPaused();
            return;
        }

        Intent intent = new Intent(appContext, NotifyUpdateServiceStopwatch.class);
        intent.setAction("com.lansabex.stopwatch.STOP_NOTIFY_SERVICE");
        appContext.startService(intent);
    }

    /**
     * Ends a pending or running delay start. The remainder is zeroed, and the state becomes
     * STOPPED when a delay duration is configured, or INACTIVE when none is.
     */
    public static void cancelDelayStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String delayStateValue = prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
        DelayStartState currentState;
        try {
            currentState = DelayStartState.valueOf(delayStateValue);
        } catch (IllegalArgumentException exception) {
            currentState = DelayStartState.INACTIVE;
        }
        if (currentState == DelayStartState.INACTIVE) {
            return;
        }

        // A configured duration keeps the feature in STOPPED, so it can be used again; with none
        // it becomes INACTIVE.
        DelayStartState nextState = prefs.getLong("DELAY_START_TIME", 0L) > 0L
                ? DelayStartState.STOPPED
                : DelayStartState.INACTIVE;
        prefs.edit()
                .putString("DELAY_START_STATE", String.valueOf(nextState))
                .putLong("DELAY_START_REMAINING_MILLIS", 0L)
                .apply();

        context.stopService(new Intent(context, HSWDelayStartService.class));
    }

    /**
     * Picks a compact time font size from the widget's reported size in dp, clamped to 24 to 56sp.
     */
    public static float getTextSizeForWidget(AppWidgetManager appWidgetManager, int widgetId) {
        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
        int minWidth = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        int maxWidth = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0) : 0;
        int minHeight = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) : 0;
        int maxHeight = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;

        // The larger of the min and max bounds is used for each dimension.
        int width = Math.max(minWidth, maxWidth);
        int height = Math.max(minHeight, maxHeight);
        // Missing or zero sizes fall back to 160 by 72, which gives min(96, 43.2) = 43.2sp.
        int safeWidth = width > 0 ? width : 160;
        int safeHeight = height > 0 ? height : 72;

        // The smaller of 60 percent of each dimension wins. For example, a 300 by 50 widget gives
        // 30sp, and a 300 by 200 widget gives 120, clamped to 56sp.
        float byHeight = safeHeight * 0.60f;
        float byWidth = safeWidth * 0.60f;
        float bySafeSize = Math.min(byWidth, byHeight);
        return Math.max(24f, Math.min(56f, bySafeSize));
    }

    /**
     * An unknown stored name makes valueOf throw, and the result is then INACTIVE instead of a
     * crash.
     */
    public static DelayStartState getDelayStartState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String delayStateValue = prefs.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE));
        try {
            return DelayStartState.valueOf(delayStateValue);
        } catch (IllegalArgumentException exception) {
            return DelayStartState.INACTIVE;
        }
    }

    /**
     * Checks the service's own static flag first; only if that is false does it scan the system's
     * running services for the class name.
     */
    public static boolean isNotifyServiceRunning(Context context) {
        if (NotifyUpdateServiceStopwatch.isRunning()) {
            return true;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service the system will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotifyUpdateServiceStopwatch.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds down to whole seconds and shows hours only when there are any. For example 3,725,000
     * ms gives "1:02:05", and 59,999 ms gives "00:59".
     */
    public static String formatElapsedTime(long elapsedMillis) {
        long clampedMillis = Math.max(0L, elapsedMillis);
        long totalSeconds = clampedMillis / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        // Hours are not padded or wrapped, so 100 hours shows as "100:00:00".
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Like formatElapsedTime but rounds up. For example 1001 ms gives 2 seconds, "00:02", while
     * exactly 1000 ms gives "00:01", and 0 gives "00:00".
     */
    public static String formatCeilSeconds(long millis) {
        long clampedMillis = Math.max(0L, millis);
        // Adding 999 before the integer division rounds up any partial second.
        long totalSeconds = (clampedMillis + 999L) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Tells other parts of the app that the stopwatch state changed, so they can reload it from
     * preferences.
     */
    public static void sendStateChangedBroadcast(Context context) {
        Intent intent = new Intent("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_STATE_CHANGED");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sent only by resetStopwatch, before the general state-changed broadcast.
     */
    public static void sendResetBroadcast(Context context) {
        Intent intent = new Intent("com.lansabex.stopwatch.widget.action.STOPWATCH_WIDGET_RESET_TRIGGERED");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Immutable snapshot produced by loadWidgetState for one redraw. isRunning and isPaused are
     * both false while isDelayStarting is true.
     */
    public static final class WidgetState {
        public final boolean isRunning;
        public final boolean isPaused;
        public final long elapsedMillis;
        public final int lapCount;
        public final String statusText;
        public final String lapText;
        public final boolean isDelayStarting;
        public final long delayRemainingMillis;

        public WidgetState(boolean isRunning, boolean isPaused, long elapsedMillis, int lapCount, String statusText, String lapText, boolean isDelayStarting, long delayRemainingMillis) {
            this.isRunning = isRunning;
            this.isPaused = isPaused;
            this.elapsedMillis = elapsedMillis;
            this.lapCount = lapCount;
            this.statusText = statusText;
            this.lapText = lapText;
            this.isDelayStarting = isDelayStarting;
            this.delayRemainingMillis = delayRemainingMillis;
        }
    }

    /**
     * Immutable trio of widget colors from loadColorScheme. The primary and lap colors are
     * adjusted there so they never equal the background.
     */
    public static final class ColorScheme {
        public final int primaryColor;
        public final int lapColor;
        public final int backgroundColor;

        public ColorScheme(int primaryColor, int lapColor, int backgroundColor) {
            this.primaryColor = primaryColor;
            this.lapColor = lapColor;
            this.backgroundColor = backgroundColor;
        }
    }
}
