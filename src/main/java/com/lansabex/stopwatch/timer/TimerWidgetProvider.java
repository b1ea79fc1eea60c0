/*
 * Shows the selected timer, or the first stored timer if none is selected, on home-screen widgets,
 * and turns taps on the widget into broadcasts that control that timer. Every redraw reads the
 * state again through loadTimerState, which merges the stored timer row with the delay-start
 * values kept in the package's private preferences. resolveColors then builds the palette, and
 * updateAppWidget fills a RemoteViews with the time text sized by fitTextSize, a name or info
 * label, and a ring bitmap from createTimerIcon. The toggle button's PendingIntent returns to this
 * provider's onReceive, which sends a pause, resume or start broadcast to AlarmReceiver and then
 * redraws the widgets of this class and of TimerCompactWidgetProvider. Nothing is cached between
 * calls.
 */
package com.lansabex.stopwatch.timer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.lansabex.stopwatch.DelayStartState;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;

import java.util.Locale;

/**
 * Widget di lavoro per il timer.
 *
 * L'anello viene disegnato come bitmap statica che riflette lo stato
 * (running / pausa / fermo / allarme / delay-start).  Il click sul widget
 * riapre l'app in modalità timer, e il tasto avvia, mette in pausa oppure
 * riprende il timer tramite broadcast interna.
 */
public class TimerWidgetProvider extends AppWidgetProvider {

    /**
     * Fallback sizes in dp that fitTextSize uses when the host reports no width or height. The
     * height fallback for the full layout is the literal 110 inside fitTextSize.
     */
    private static final int COMPACT_MIN_WIDTH_DP = 110;
    private static final int DEFAULT_MIN_WIDTH_DP = 220;
    private static final int COMPACT_MIN_HEIGHT_DP = 60;

    /**
     * Snapshot completo dello stato del timer, più quello del delay-start.
     */
    public static final class TimerState {
        /**
         * Row id of the loaded timer, or 0 when no timer could be read. toggleTimer and resetTimer
         * do nothing at 0 or below, and the button is disabled.
         */
        public final long id;
        public final String name;
        /**
         * ARGB colour of the timer row. Without a row it is the colour_primary preference.
         */
        public final int primaryColor;
        public final boolean running;
        public final boolean paused;
        /**
         * True only when AlarmReceiver reports this timer active while it is not running, not
         * paused and not in delay-start.
         */
        public final boolean alarmPreview;
        /**
         * Milliseconds that set the ring arc. It is negative once a running timer has passed its
         * endTime, and equals the delay remainder during delay-start.
         */
        public final long sweep;
        /**
         * Milliseconds shown as text. In overtime it is the size of the overrun, so it is never
         * negative.
         */
        public final long remaining;
        /**
         * Set only when the end has passed and the timer_count_up_finish preference is on.
         */
        public final boolean overtime;
        /**
         * Duration in milliseconds. It is the denominator of the running or paused ring fraction.
         */
        public final long total;
        public final long elapsed;
        public final long limit;
        /**
         * Result of StopwatchUtils.isLimitValid on limit. When true, limitInfo replaces the name
         * line.
         */
        public final boolean showLimit;
        public final String limitInfo;
        /**
         * True when the delay-start state is STOPPED and a positive delay is configured.
         */
        public final boolean stopped;
        /** true se il delay-start del timer è in corso. */
        public final boolean delayActive;
        /** secondi totali del ritardo (0 se assente). */
        public final long delayTotal;
        /** millisecondi residui del countdown del delay. */
        public final long delayRemaining;

        /**
         * Arguments follow the field order exactly. loadTimerState is the caller in this file that
         * builds it.
         */
        public TimerState(long id, String name, int primaryColor, boolean running, boolean paused,
                boolean alarmPreview, long sweep, long remaining, boolean overtime,
                long total, long elapsed, long limit, boolean showLimit, String limitInfo,
                boolean stopped, boolean delayActive, long delayTotal, long delayRemaining) {
            this.id = id;
            this.name = name;
            this.primaryColor = primaryColor;
            this.running = running;
            this.paused = paused;
            this.alarmPreview = alarmPreview;
            this.sweep = sweep;
            this.remaining = remaining;
            this.overtime = overtime;
            this.total = total;
            this.elapsed = elapsed;
            this.limit = limit;
            this.showLimit = showLimit;
            this.limitInfo = limitInfo;
            this.stopped = stopped;
            this.delayActive = delayActive;
            this.delayTotal = delayTotal;
            this.delayRemaining = delayRemaining;
        }
    }

    /**
     * Palette cromatica del widget (primary, background, textPrimary, ring).
     */
    public static final class WidgetColors {
        /**
         * Primary and textPrimary colour text spans, background tints the card, and ring is the
         * translucent colour used for a zero time.
         */
        public final int primary;
        public final int background;
        public final int textPrimary;
        public final int ring;

        public WidgetColors(int primary, int background, int textPrimary, int ring) {
            this.primary = primary;
            this.background = background;
            this.textPrimary = textPrimary;
            this.ring = ring;
        }
    }

    /**
     * Runs when the first widget of this provider is placed. It redraws every widget of both
     * provider classes.
     */
    @Override
    public void onEnabled(Context context) {
        refreshAllWidgets(context);
    }

    /**
     * The two custom actions are handled here and never reach the superclass. Every other action
     * goes to AppWidgetProvider, which dispatches to onUpdate, onAppWidgetOptionsChanged and the
     * other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }
        final String action = intent.getAction();
        Context appContext = context.getApplicationContext();
        // The redraw after the toggle reads preferences and the database again. It does not reuse
        // the state read inside toggleTimer.
        if (ACTION_TOGGLE_TIMER.equals(action)) {
            toggleTimer(appContext);
            refreshAllWidgets(appContext);
            return;
        }
        if (ACTION_RESET_TIMER.equals(action)) {
            resetTimer(appContext);
            refreshAllWidgets(appContext);
            return;
        }
        super.onReceive(context, intent);
    }

    /**
     * Each id is drawn with getLayoutId, so a subclass that overrides it reuses the whole
     * pipeline.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (context == null || appWidgetManager == null || appWidgetIds == null) {
            return;
        }
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, getLayoutId());
        }
    }

    /**
     * A resize changes the size options that fitTextSize reads, so the widget is redrawn to fit
     * the text again.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        if (context == null || appWidgetManager == null) {
            return;
        }
        updateAppWidget(context, appWidgetManager, appWidgetId, getLayoutId());
    }

    /**
     * updateAppWidget switches to compact sizing only when this value equals
     * R.layout.widget_timer_compact.
     */
    public int getLayoutId() {
        return R.layout.widget_timer;
    }

    /**
     * Redraws the full widgets and the compact ones, each with its own layout. A null context is
     * ignored.
     */
    public static void refreshAllWidgets(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        updateWidgetsOfClass(appContext, manager, TimerWidgetProvider.class, R.layout.widget_timer);
        updateWidgetsOfClass(appContext, manager, TimerCompactWidgetProvider.class,
                R.layout.widget_timer_compact);
    }

    /**
     * Looks up every placed widget id of the given provider class and redraws each one with the
     * given layout.
     */
    public static void updateWidgetsOfClass(Context context, AppWidgetManager appWidgetManager,
            Class<?> providerClass, int layoutResId) {
        ComponentName component = new ComponentName(context, providerClass);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, layoutResId);
        }
    }

    /**
     * Builds the whole RemoteViews for one widget and pushes it with updateAppWidget. State and
     * colours are loaded per call, so refreshing N widgets reads storage N times.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, int layoutResId) {
        final TimerState state = loadTimerState(context);
        final WidgetColors colors = resolveColors(context, state.primaryColor);

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);
        setCardTint(views, colors.background);
        final boolean compact = layoutResId == R.layout.widget_timer_compact;

        // The "+ " overtime prefix is not in this string. buildTimeText and fitTextSize each add
        // it themselves.
        final String formatted = formatTime(state.remaining);

        views.setTextColor(R.id.widget_timer_time, colors.textPrimary);
        views.setTextViewText(R.id.widget_timer_time,
                buildTimeText(formatted, state.overtime, colors.primary, colors.ring));
        // Sizing uses the widget's current size options. The name and info text sizes below are
        // fixed per layout.
        float sp = fitTextSize(context, appWidgetManager, appWidgetId, compact, formatted,
                state.overtime);
        views.setTextViewTextSize(R.id.widget_timer_time, TypedValue.COMPLEX_UNIT_SP, sp);
        views.setTextViewTextSize(R.id.widget_timer_name, TypedValue.COMPLEX_UNIT_SP,
                compact ? 11f : 14f);
        views.setTextViewTextSize(R.id.widget_timer_info_text, TypedValue.COMPLEX_UNIT_SP,
                compact ? 11f : 12f);

        // Tapping anywhere outside the button opens MainActivity through createOpenIntent.
        views.setOnClickPendingIntent(R.id.widget_timer_root, createOpenIntent(context));

        views.setTextViewText(R.id.widget_timer_name, state.name);
        views.setTextColor(R.id.widget_timer_name, colors.primary);
        // The name line is hidden while the info line shows the delay label or the limit text, and
        // also when the name is empty.
        boolean showName = !state.delayActive && !state.showLimit && !TextUtils.isEmpty(state.name);
        views.setViewVisibility(R.id.widget_timer_name, showName ? View.VISIBLE : View.GONE);

        // Precedence is delay-start first, then the limit info, otherwise the info line is hidden.
        if (state.delayActive) {
            // In delay-start il limite non si vede: mostro "Delay start" come etichetta.
            views.setTextViewText(R.id.widget_timer_info_text,
                    context.getString(R.string.delay_start));
            views.setTextColor(R.id.widget_timer_info_text, colors.primary);
            views.setViewVisibility(R.id.widget_timer_info_text, View.VISIBLE);
        } else if (state.showLimit) {
            views.setTextViewText(R.id.widget_timer_info_text, state.limitInfo);
            // Alpha 204 of 255 makes the limit text about 80% opaque in the text colour.
            views.setTextColor(R.id.widget_timer_info_text, withAlpha(colors.textPrimary, 204));
            views.setViewVisibility(R.id.widget_timer_info_text, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_timer_info_text, View.GONE);
        }

        // The button image is the ring bitmap. A static preview drawable is used when
        // createTimerIcon returns null.
        Bitmap icon = createTimerIcon(context, state,
                compact ? 42f : 48f, colors.background);
        if (icon != null) {
            views.setImageViewBitmap(R.id.widget_timer_primary_action, icon);
        } else {
            views.setImageViewResource(R.id.widget_timer_primary_action,
                    compact ? R.drawable.widget_timer_control_preview_compact
                            : R.drawable.widget_timer_control_preview);
        }
        views.setContentDescription(R.id.widget_timer_primary_action, getActionLabel(context, state));
        // With no timer loaded (id 0) the button is disabled, although its PendingIntent is still
        // set.
        views.setBoolean(R.id.widget_timer_primary_action, "setEnabled", state.id > 0L);
        views.setOnClickPendingIntent(R.id.widget_timer_primary_action,
                createBroadcast(context, ACTION_TOGGLE_TIMER, REQUEST_TOGGLE));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Action strings matched in onReceive. createBroadcast wraps them in explicit intents
     * addressed to this class.
     */
    static final String ACTION_TOGGLE_TIMER =
            "com.lansabex.stopwatch.widget.action.TOGGLE_TIMER";
    static final String ACTION_RESET_TIMER =
            "com.lansabex.stopwatch.widget.action.RESET_TIMER";
    private static final String ACTION_OPEN_TIMER =
            "com.lansabex.stopwatch.widget.action.OPEN_TIMER";

    /**
     * Separate request codes keep the open and toggle PendingIntents distinct.
     */
    private static final int REQUEST_OPEN = 2100;
    private static final int REQUEST_TOGGLE = 2101;

    /**
     * Explicit broadcast back to TimerWidgetProvider, so onReceive gets the action even when it is
     * sent from the compact widget.
     */
    public static PendingIntent createBroadcast(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, TimerWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags());
    }

    /**
     * SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
     * a new one. The intent carries the open-mode extra with value 2.
     */
    public static PendingIntent createOpenIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(ACTION_OPEN_TIMER);
        intent.putExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", 2);
        return PendingIntent.getActivity(context, REQUEST_OPEN, intent, pendingIntentFlags());
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents from API 31 on. FLAG_UPDATE_CURRENT makes a
     * re-created PendingIntent replace the extras of an existing matching one.
     */
    public static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Turns a stored enum name back into DelayStartState. Any name that valueOf rejects maps to
     * INACTIVE.
     */
    public static DelayStartState parseDelayState(String value) {
        try {
            return DelayStartState.valueOf(value);
        } catch (IllegalArgumentException exception) {
            return DelayStartState.INACTIVE;
        }
    }

    /**
     * Chooses the command from freshly loaded state. It does nothing without a timer or during
     * delay-start, and otherwise checks in this order: running sends pause, paused sends resume,
     * anything else sends start.
     */
    public static void toggleTimer(Context context) {
        TimerState state = loadTimerState(context);
        if (state.id <= 0L || state.delayActive) {
            return;
        }
        if (state.running) {
            sendAlarmBroadcast(context, "com.lansabex.stopwatch.ACTION_PAUSE_TIMER_FROM_NOTIFICATION",
                    state.id);
            return;
        }
        if (state.paused) {
            sendAlarmBroadcast(context, "com.lansabex.stopwatch.ACTION_RESUME_TIMER_FROM_NOTIFICATION",
                    state.id);
            return;
        }
        sendAlarmBroadcast(context, "com.lansabex.stopwatch.ACTION_START_TIMER_FROM_NOTIFICATION",
                state.id);
    }

    /**
     * If a delay-start is in progress, it is ended before the reset broadcast is sent, so the
     * widget does not keep showing the delay countdown.
     */
    public static void resetTimer(Context context) {
        TimerState state = loadTimerState(context);
        if (state.id <= 0L) {
            return;
        }
        if (state.delayActive) {
            stopDelayStart(context, state.delayTotal);
        }
        sendAlarmBroadcast(context, "com.lansabex.stopwatch.ACTION_RESET_TIMER_FROM_NOTIFICATION",
                state.id);
    }

    /**
     * Explicit broadcast to AlarmReceiver carrying the timer id as the long extra "dataId".
     */
    public static void sendAlarmBroadcast(Context context, String action, long timerId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("dataId", timerId);
        context.sendBroadcast(intent);
    }

    /**
     * Stops the delay service and records the end state: STOPPED when a delay is configured (for
     * example 10 s), INACTIVE when it is 0. The remainder is set to 0. apply writes to memory at
     * once and to disk later.
     */
    public static void stopDelayStart(Context context, long delayTotalSeconds) {
        context.stopService(new Intent(context, TimerDelayStartService.class));
        DelayStartState endState =
                delayTotalSeconds > 0L ? DelayStartState.STOPPED : DelayStartState.INACTIVE;
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .putString("TIMER_DELAY_START_STATE", String.valueOf(endState))
                .putLong("TIMER_DELAY_REMAINING_MILLIS", 0L)
                .apply();
    }

    /**
     * Follows the same order as toggleTimer and is used as the button's content description.
     * During delay-start the button label is the delay text, even though toggleTimer ignores taps
     * then.
     */
    public static String getActionLabel(Context context, TimerState state) {
        if (state.delayActive) {
            return context.getString(R.string.delay_start);
        }
        if (state.running) {
            return context.getString(R.string.pause);
        }
        if (state.paused) {
            return context.getString(R.string.resume);
        }
        return context.getString(R.string.start);
    }

    // ----- riquadro tempo adattivo -------------------------------------

    public static float fitTextSize(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, boolean compact, String timeText, boolean overtime) {
        // getAppWidgetOptions may give null. Every size then reads 0 and the fallbacks below take
        // over.
        android.os.Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidthDp = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        int maxWidthDp = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0) : 0;
        int minHeightDp = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) : 0;
        int maxHeightDp = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;

        // Uses the larger of the min and max values the host reports, so the text is sized for the
        // widest and tallest size.
        int widthDp = Math.max(minWidthDp, maxWidthDp);
        int heightDp = Math.max(minHeightDp, maxHeightDp);
        if (widthDp <= 0) {
            widthDp = compact ? COMPACT_MIN_WIDTH_DP : DEFAULT_MIN_WIDTH_DP;
        }
        if (heightDp <= 0) {
            heightDp = compact ? COMPACT_MIN_HEIGHT_DP : 110;
        }

        float baseSp;
        float minSp;
        float maxSp;
        if (compact) {
            // Example for compact at 110×60 dp: min is 60, times 0.40 gives 24, which is inside
            // 18–24, so baseSp is 24. Full at 220×110 dp gives 110×0.38 = 41.8 sp, inside 28–42.
            baseSp = Math.min(widthDp, heightDp) * 0.40f;
            minSp = 18f;
            maxSp = 24f;
        } else {
            baseSp = Math.min(widthDp, heightDp) * 0.38f;
            minSp = 28f;
            maxSp = 42f;
        }
        baseSp = Math.max(minSp, Math.min(maxSp, baseSp));

        // The overtime prefix is measured at full size, while buildTimeText draws it at 70%, so
        // the fit is a little conservative.
        String measuredText = overtime ? "+ " + timeText : timeText;
        if (TextUtils.isEmpty(measuredText)) {
            return baseSp;
        }
        // The text may use the widget width minus 81 dp (compact) or 100 dp (full). If nothing
        // remains, the clamped base size is kept.
        float availableDp = widthDp - (compact ? 81f : 100f);
        if (availableDp <= 0f) {
            return baseSp;
        }
        float availablePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, availableDp, context.getResources().getDisplayMetrics());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The measuring Paint uses the default typeface at baseSp converted to pixels. The thin
        // span in buildTimeText is not taken into account.
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, baseSp, context.getResources().getDisplayMetrics()));
        float measuredWidth = paint.measureText(measuredText);
        if (measuredWidth <= availablePx) {
            return baseSp;
        }
        // Shrinks in proportion to the overflow. For example, base 41.8 sp measuring 300 px
        // against 240 px available gives 41.8 × 0.8 = 33.44 sp, never below 12 sp.
        return Math.max(12f, Math.min(baseSp, (availablePx / measuredWidth) * baseSp));
    }

    public static CharSequence buildTimeText(String timeText, boolean overtime, int primary, int ring) {
        SpannableStringBuilder builder = new SpannableStringBuilder(timeText);
        ForegroundColorSpan primarySpan = new ForegroundColorSpan(primary);
        ForegroundColorSpan ringSpan = new ForegroundColorSpan(ring);
        TypefaceSpan thinSpan = new TypefaceSpan("sans-serif-thin");
        // The last two characters are the seconds. For "05:42", secondsStart is 3, so "05:" is
        // drawn thin and "42" in the primary colour. Text shorter than two characters starts at 0.
        int secondsStart = Math.max(0, builder.length() - 2);
        builder.setSpan(thinSpan, 0, secondsStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(primarySpan, secondsStart, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // With text from formatTime, this matches only "00:00", because the hour form starts with
        // a nonzero hour. The first five characters then also get the ring colour.
        if (timeText.startsWith("00:00")) {
            builder.setSpan(ringSpan, 0, Math.min(5, builder.length()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (overtime) {
            // The "+ " prefix is thin and 70% of the time size. It is placed in front through
            // TextUtils.concat.
            SpannableStringBuilder prefix = new SpannableStringBuilder("+ ");
            prefix.setSpan(new TypefaceSpan("sans-serif-thin"), 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            prefix.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return TextUtils.concat(prefix, builder);
        }
        return builder;
    }

    // ----- palette colori ----------------------------------------------

    public static WidgetColors resolveColors(Context context, int requestedPrimary) {
        // The requested timer colour wins when it is nonzero. Otherwise the preference is read,
        // and the hex constant is the fallback used only if reading fails.
        int fallbackPrimary = requestedPrimary != 0 ? requestedPrimary : 0xFFFF9800;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int primary = requestedPrimary != 0 ? requestedPrimary
                    : prefs.getInt("color_primary_pref_key",
                            context.getResources().getColor(R.color.hybridOrange));
            int background = prefs.getInt("color_background_pref_key",
                    context.getResources().getColor(R.color.colorBrownBackground));
            // If primary and background match, primary becomes a lightened or darkened variant of
            // the background, chosen by StopwatchUtils.chooseTextColors on it.
            if (background == primary) {
                primary = StopwatchUtils.chooseTextColors(background)
                        ? StopwatchUtils.lighten(background, 0.2)
                        : StopwatchUtils.darken(background);
            }
            boolean darkBackground = StopwatchUtils.chooseTextColors(background);
            // The same chooseTextColors test gives white or black text, and a ring colour at alpha
            // 0x4D, about 30% opacity.
            int textPrimary = darkBackground ? 0xFFFFFFFF : 0xFF000000;
            int ring = darkBackground ? 0x4DFFFFFF : 0x4D424242;
            return new WidgetColors(primary, background, textPrimary, ring);
        } catch (RuntimeException exception) {
            return new WidgetColors(fallbackPrimary, 0xF21D1B19, 0xFFFFFFFF, 0x4DFFFFFF);
        }
    }

    /**
     * RemoteViews.setColorStateList exists from API 31. Older versions keep the card background
     * from the layout.
     */
    public static void setCardTint(RemoteViews views, int backgroundColor) {
        if (Build.VERSION.SDK_INT >= 31) {
            views.setColorStateList(R.id.widget_timer_card, "setBackgroundTintList",
                    ColorStateList.valueOf(backgroundColor));
        }
    }

    /**
     * Replaces the alpha and keeps RGB. For example, withAlpha(0xFF123456, 204) gives 0xCC123456.
     * Only the low 8 bits of alpha are used.
     */
    public static int withAlpha(int color, int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0x00FFFFFF);
    }

    // ----- icona bitmap statica del ring -------------------------------

    /**
     * Disegna l'anello di avanzamento con al centro l'icona dello stato.
     * Restituisce null se la dimensione in pixel non è positiva.
     */
    public static Bitmap createTimerIcon(Context context, TimerState state, float sizeDp, int trimColor) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The pixel size is truncated to an int: 48 dp at density 2.0 gives 96 px, so radius is
        // 48, the stroke is 6, the arc radius is about 41.7 and the centre disc radius is 30.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, metrics);
        if (sizePx <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float centerX = sizePx / 2f;
        float centerY = sizePx / 2f;
        float radius = Math.min(centerX, centerY);
        float strokeWidth = radius / 8f;

        // The centre disc is filled with the timer colour while running, delaying or showing the
        // alarm preview. Otherwise it gets the faint idle colour.
        boolean isActive = state.running || state.delayActive || state.alarmPreview;
        // The idle colour has alpha 0x20. It is white or black depending on the background passed
        // in as trimColor.
        int idleTrimColor = StopwatchUtils.chooseTextColors(trimColor) ? 0x20FFFFFF : 0x20000000;

        Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(idleTrimColor);

        Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(state.primaryColor);

        Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setStyle(Paint.Style.FILL);
        if (isActive) {
            centerPaint.setColor(state.primaryColor);
        } else {
            centerPaint.setColor(idleTrimColor);
        }

        float arcRadius = radius / 1.15f;
        canvas.drawCircle(centerX, centerY, arcRadius, trackPaint);

        float sweep = 0f;
        // The arc shows the fraction left. Total 600000 with sweep 150000 gives 90°. A negative
        // sweep in overtime, or an idle timer, draws no arc.
        if ((state.running || state.paused) && state.total > 0L) {
            if (state.sweep > 0L) {
                sweep = Math.max(0f, Math.min(360f, (state.sweep * 360f) / state.total));
            }
        } else if (state.delayActive && state.delayTotal > 0L) {
            long delayTotalMillis = state.delayTotal * 1000L;
            sweep = Math.max(0f, Math.min(360f, (state.delayRemaining * 360f) / delayTotalMillis));
        }
        if (sweep > 0f) {
            // The arc starts at -90°, the 12 o'clock position, and sweeps clockwise.
            canvas.drawArc(new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius),
                    -90f, sweep, false, progressPaint);
        }

        canvas.drawCircle(centerX, centerY, radius / 1.6f, centerPaint);

        // The icon is chosen in this order: delay, pause, alarm, then play. The first three are
        // tinted white or black by StopwatchUtils.isNotVeryLight on the timer colour. Play is
        // untinted at half alpha (0x80).
        Drawable iconDrawable = null;
        int iconColor = 0xFFFFFFFF;
        boolean hasTint = false;
        int iconAlpha = 0xFF;
        if (state.delayActive) {
            iconDrawable = ContextCompat.getDrawable(context, R.drawable.baseline_timelapse_24);
            iconColor = StopwatchUtils.isNotVeryLight(state.primaryColor) ? 0xFFFFFFFF : 0xFF000000;
            hasTint = true;
        } else if (state.running) {
            iconDrawable = ContextCompat.getDrawable(context, R.drawable.pause_icon_widget);
            iconColor = StopwatchUtils.isNotVeryLight(state.primaryColor) ? 0xFFFFFFFF : 0xFF000000;
            hasTint = true;
        } else if (state.alarmPreview) {
            iconDrawable = ContextCompat.getDrawable(context, R.drawable.baseline_notifications_active_24);
            iconColor = StopwatchUtils.isNotVeryLight(state.primaryColor) ? 0xFFFFFFFF : 0xFF000000;
            hasTint = true;
        } else {
            iconDrawable = ContextCompat.getDrawable(context, R.drawable.play_icon_widget);
            iconAlpha = 0x80;
        }

        if (iconDrawable != null) {
            // Example with radius 48: offset 1, half-size 12, both boosts 0, so the bounds are
            // 37,36 to 61,60. That is a 24 px square nudged 1 px right, and the alarm icon gets no
            // nudge.
            int iconOffset = state.alarmPreview ? 0 : Math.max(1, (int) (radius / 40f));
            int iconWidth = Math.max(1, (int) (radius / 4f));
            int iconHeight = Math.max(1, (int) (radius / 4f));
            int horizontalBoost = Math.max(0, (int) (radius / 100f));
            int verticalBoost = Math.max(0, (int) (radius / 60f));
            int iconLeft = (int) ((centerX + iconOffset) - iconWidth) - horizontalBoost;
            int iconTop = (int) (centerY - iconHeight) - verticalBoost;
            int iconRight = (int) ((centerX + iconOffset) + iconWidth) + horizontalBoost;
            int iconBottom = (int) (centerY + iconHeight) + verticalBoost;
            // mutate keeps the tint and alpha set here from changing other users of the same
            // drawable resource.
            Drawable drawable = iconDrawable.mutate();
            if (hasTint) {
                drawable.setTint(iconColor);
            }
            drawable.setAlpha(iconAlpha);
            drawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    // ----- lettura stato timer -----------------------------------------

    public static String formatTime(long millis) {
        // Negative input shows as zero. 3725000 ms gives "01:02:05" and 65000 ms gives "01:05".
        // Hours are not capped at two digits.
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static TimerState loadTimerState(Context context) {
        // StopwatchUtils.loadPreferences runs before any preference is read here.
        StopwatchUtils.loadPreferences(context);
        TimerModel.TimerData data = loadSelectedTimer(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Count-up-after-finish flag. Without it a finished timer stays at 0 instead of counting
        // overtime.
        boolean limitReachedTimer = prefs.getBoolean("timer_count_up_finish_key", false);
        long now = System.currentTimeMillis();

        boolean running = false;
        boolean paused = false;
        boolean overtime = false;
        long id = 0L;
        // These defaults stand when no timer row is found: the mode name, the preferred colour and
        // all times 0.
        String name = context.getString(R.string.mode_timer);
        int primary = prefs.getInt("color_primary_pref_key",
                context.getResources().getColor(R.color.hybridOrange));
        long totalMs = 0L;
        long sweepMs = 0L;
        long remainingMs = 0L;
        long elapsedMs = 0L;
        long limitMs = 0L;

        if (data != null) {
            id = data.id;
            if (data.name != null && !data.name.isEmpty()) {
                name = data.name;
            }
            primary = data.color;
            // Stored duration is in seconds. A negative value is clamped to 0 ms.
            totalMs = Math.max(0L, data.durationSeconds * 1000L);
            running = data.isRunning();
            paused = data.isPaused();
            elapsedMs = data.elapsed;
            limitMs = data.limit;
            if (running) {
                // With endTime 90 s ahead, 90000 ms remain. Five seconds past the end with the
                // flag on gives overtime with remaining 5000, while sweep stays at -5000, so no
                // arc is drawn.
                long untilEnd = data.endTime - now;
                overtime = untilEnd <= 0L && limitReachedTimer;
                if (overtime) {
                    remainingMs = Math.abs(untilEnd);
                } else {
                    remainingMs = Math.max(0L, untilEnd);
                }
                sweepMs = untilEnd;
            } else if (paused) {
                // A paused timer uses its stored remainder, handled the same way as the running
                // case.
                overtime = data.remainingMillis <= 0L && limitReachedTimer;
                if (overtime) {
                    remainingMs = Math.abs(data.remainingMillis);
                } else {
                    remainingMs = Math.max(0L, data.remainingMillis);
                }
                sweepMs = data.remainingMillis;
            } else {
                // A timer that is neither running nor paused shows its full duration, and the ring
                // fraction is ignored for it in createTimerIcon.
                remainingMs = totalMs;
                sweepMs = totalMs;
            }
        }

        // ----- override con lo stato del delay-start ----
        final SharedPreferences appPrefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // Delay-start values live in the package-private preference file that stopDelayStart also
        // writes. TIMER_DELAY_START_TIME holds seconds.
        final long delaySeconds =
                Math.max(0L, appPrefs.getLong("TIMER_DELAY_START_TIME", 0L));
        final DelayStartState delayState = parseDelayState(appPrefs.getString("TIMER_DELAY_START_STATE",
                String.valueOf(DelayStartState.INACTIVE)));
        long delayRemainingMillis = Math.max(0L,
                appPrefs.getLong("TIMER_DELAY_REMAINING_MILLIS", 0L));

        boolean delayActive = false;
        final boolean delayStopped =
                delayState == DelayStartState.STOPPED && delaySeconds > 0L;
        // An active delay overrides the timer's own state. It shows the delay remainder and clears
        // running, paused and overtime, so toggleTimer ignores taps.
        if ((delayState == DelayStartState.RUNNING
                || delayState == DelayStartState.IN_BACKGROUND) && delayRemainingMillis > 0L) {
            delayActive = true;
            sweepMs = delayRemainingMillis;
            remainingMs = delayRemainingMillis;
            running = false;
            paused = false;
            overtime = false;
        } else if (!delayActive
                && (delayState == DelayStartState.RUNNING
                || delayState == DelayStartState.IN_BACKGROUND)
                && delaySeconds > 0L) {
            // Stato RUNNING salvato ma residuo assente: mostro il totale del ritardo.
            delayActive = true;
            // If the state says RUNNING but no remainder is stored, the full delay is shown, for
            // example 10 s gives 10000 ms.
            delayRemainingMillis = delaySeconds * 1000L;
            sweepMs = delayRemainingMillis;
            remainingMs = delayRemainingMillis;
            running = false;
            paused = false;
            overtime = false;
        }

        // Limit text is built only for a valid limit, otherwise it is empty, and it is passed
        // whether the timer is running or paused.
        boolean limitActive = StopwatchUtils.isLimitValid(limitMs);
        String limitInfo = limitActive
                ? StopwatchUtils.formatTimeWithTotal(elapsedMs, limitMs, running || paused)
                : "";

        // The alarm preview needs a loaded id and AlarmReceiver reporting the timer active while
        // it shows no other activity.
        boolean previewAlarm = id > 0L && AlarmReceiver.isTimerActive(id)
                && !running && !paused && !delayActive;

        return new TimerState(id, name, primary, running, paused, previewAlarm, sweepMs,
                remainingMs, overtime, totalMs, elapsedMs, limitMs, limitActive, limitInfo,
                delayStopped, delayActive, delaySeconds, delayRemainingMillis);
    }

    /**
     * Tries the timer id saved as selectedTimerId in "timerPrefs". If that is missing or finds no
     * row, it takes the first row of an unfiltered query.
     */
    public static TimerModel.TimerData loadSelectedTimer(Context context) {
        TimerModel timerModel = new TimerModel(StopwatchUtils.getTimerStore(context));
        SharedPreferences prefs = context.getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
        long selectedId = prefs.getLong("selectedTimerId", -1L);
        Cursor cursor = null;
        try {
            if (selectedId > 0L) {
                cursor = timerModel.queryById(String.valueOf(selectedId), TimerModel.TimerData.columns,
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Returning from inside the try still runs the finally block, which closes the
                    // cursor after TimerData is built from it.
                    return new TimerModel.TimerData(cursor);
                }
                if (cursor != null) {
                    // The cursor is closed and cleared before the fallback query, so finally
                    // closes only the second cursor.
                    cursor.close();
                    cursor = null;
                }
            }
            cursor = timerModel.query(TimerModel.TimerData.columns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new TimerModel.TimerData(cursor);
            }
        } catch (RuntimeException exception) {
            // valore predefinito null quando il database non è leggibile
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returned when there is no row or the query throws a RuntimeException. loadTimerState
        // then keeps its defaults.
        return null;
    }
}
