/*
 * Keeps app-wide display settings and shared audio and storage objects in static fields, with
 * static helpers that read them. loadPreferences fills the fields from the default
 * SharedPreferences and derives track, dark and light shades from the background. chooseTextColors
 * picks the primary and secondary text colors that the styling methods apply. formatElapsed turns
 * milliseconds into an "HH:MM:SS" string, with a fraction when showMillis is set, and the style
 * methods slice and span that string for a TextView. Both therefore depend on showMillis and
 * millisDigits being loaded first. Sound helpers create their players lazily and keep them in
 * fields between calls.
 */
package com.lansabex.stopwatch;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import com.lansabex.stopwatch.timer.PresetDbHelper;
import com.lansabex.stopwatch.timer.TimerStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

public abstract class StopwatchUtils {
    /**
     * Both text colors are written only by chooseTextColors, from the background's darkness; the
     * styling methods use them for the base text and the grayed leading zeros.
     */
    public static int secondaryTextColor;
    public static int primaryTextColor;
    public static boolean isModernTheme;
    public static boolean isFlipTheme;
    /**
     * showMillis and millisDigits decide whether formatElapsed adds a fraction and how many digits
     * it has, and the style methods assume the same length when they count back from the end of
     * the string.
     */
    public static boolean showMillis;
    public static int millisDigits;
    public static int colorPrimary;
    public static int colorLap;
    public static int colorBackground;
    public static int colorTrack;
    public static int colorDark;
    public static int colorLight;
    public static boolean timerCountUpFinish;
    public static boolean showEndTimeNotification;
    public static boolean showEndTimeInScreen;
    public static boolean showLapsChart;
    public static boolean showFastestSlowestBar;
    public static boolean tickSecondHand;
    public static long lastTickTime = 0;
    public static boolean hideInvalid;
    public static boolean hideInvalidVisible = true;
    /**
     * Number of running timers, set from the timer list; the drawer badge and the running-timers
     * notification read it.
     */
    public static int runningTimerCount;
    /**
     * Colour of the timer shown on the Timer page, for the drawer icon while it runs.
     */
    public static int lastSoundId;
    /**
     * Cleared by the Timer page while its reset animation drives the time text.
     */
    public static boolean liveUpdates = true;

    /**
     * Lazily created singletons: each getter builds its object with the first context passed and
     * returns that same instance afterwards.
     */
    public static TimerStore timerStore;
    public static PresetDbHelper timerDatabase;
    public static MediaPlayer beepPlayer;

    /**
     * Tick playback state kept by loadTickSound: tickSoundName is the key of the loaded sound,
     * tickSoundId its id in tickPool, and tickLoaded turns true once the pool reports the load
     * finished.
     */
    public static SoundPool tickPool;
    public static int tickSoundId;
    public static boolean tickLoaded;
    public static String tickSoundName;
    public static long minTickInterval = 10;

    /**
     * elapsedRealtime of the last tick actually played; playTick skips any tick less than 900 ms
     * after it.
     */
    public static long lastTickMillis = 0;

    public static Long shortestLapTime;
    public static Long longestLapTime;
    public static int longestLapNumber;
    public static int shortestLapNumber;
    public static int savedPosition;
    public static int savedOffset;

    /**
     * Moves each RGB channel the given fraction of the way toward 255, keeping alpha and
     * truncating to int. Example: red 100 with fraction 0.2 gives (100 × 0.8 / 255 + 0.2) × 255 =
     * 80 + 51 = 131; fraction 1 gives white.
     */
    public static int lighten(int color, double fraction) {
        double red = Color.red(color);
        double keep = 1.0 - fraction;
        int green = (int) ((Color.green(color) * keep / 255.0 + fraction) * 255.0);
        int blue = (int) ((Color.blue(color) * keep / 255.0 + fraction) * 255.0);
        return Color.argb(Color.alpha(color), (int) ((red * keep / 255.0 + fraction) * 255.0), green, blue);
    }

    /**
     * Keeps 70% of each channel, so a channel of 200 becomes 140.
     */
    public static int darken(int color) {
        return scaleColor(color, 0.7);
    }

    /**
     * Multiplies each RGB channel by factor and truncates, keeping alpha; the Math.max calls only
     * stop negative results, so factors from 0 to 1 keep channels within 0–255. Example: 0.86
     * turns 100 into 86.
     */
    public static int scaleColor(int color, double factor) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = (int) (red * factor);
        green = (int) (green * factor);
        blue = (int) (blue * factor);
        red = Math.max(red, 0);
        green = Math.max(green, 0);
        blue = Math.max(blue, 0);
        return Color.argb(alpha, red, green, blue);
    }
    
    /**
     * Not synchronized; the store is built with the context of the first call, and later contexts
     * are not used.
     */
    public static TimerStore getTimerStore(Context context) {
        if (timerStore == null)
            timerStore = new TimerStore(context);
        return timerStore;
    }

    /**
     * Same lazy pattern as getTimerStore, for the preset database helper.
     */
    public static PresetDbHelper getTimerDatabase(Context context) {
        if (timerDatabase == null)
            timerDatabase = new PresetDbHelper(context);
        return timerDatabase;
    }

    /**
     * Checks only whether the database file exists at its usual path; it neither opens nor creates
     * it.
     */
    public static boolean databaseExists(Context context, String name) {
        File dbFile = context.getDatabasePath(name);
        return dbFile.exists();
    }

    /**
     * -1 means no limit; otherwise a limit must be at least 2, so 0, 1 and other negatives are
     * rejected.
     */
    public static boolean isLimitValid(long limit) {
        return limit == -1 || limit > 1;
    }

    /**
     * Negative counts become 0, addOne turns a zero-based count into a one-based one, and a
     * positive limit caps the result. Example: count 4, limit 3, addOne true gives 5, capped to 3;
     * count -2 with addOne gives 1; limit -1 leaves the count uncapped.
     */
    public static long clampCount(long count, long limit, boolean addOne) {
        count = Math.max(0, count);

        if (addOne)
            count += 1;

        if (limit > 0)
            count = Math.min(count, limit);

        return addOne ? Math.max(1, count) : Math.max(0, count);
    }

    /**
     * Returns an empty string for any limit isLimitValid rejects. Example: count 2, limit 5,
     * addOne true gives "3 / 5"; with limit -1 it gives "3 / ∞".
     */
    public static String formatTimeWithTotal(long count, long limit, boolean addOne) {
        if (!StopwatchUtils.isLimitValid(limit))
            return "";

        String total = limit < 0 ? "∞" : String.valueOf(limit);
        return clampCount(count, limit, addOne) + " / " + total;
    }

    /**
     * Synchronized so the throttle check and the update of lastTickMillis happen together. Nothing
     * plays while MainActivity.resumed is false or before the current sound has loaded.
     */
    public static synchronized void playTick(Context context) {
        if (!MainActivity.resumed)
            return;
        // Called on every tick; when the chosen sound has changed it rebuilds the pool, and ticks
        // are then skipped until the new load completes.
        loadTickSound(context);

        long now = SystemClock.elapsedRealtime();

        // Ticks closer than 900 ms apart are dropped; lastTickMillis is updated only when a tick
        // plays, so a dropped tick does not push the next one back.
        if (!tickLoaded || now - lastTickMillis < 900)
            return;

        tickPool.play(tickSoundId, 1f, 1f, 0, 0, 1.0f);

        lastTickMillis = now;
    }


    /**
     * Reuses one static player; if the previous beep is still playing, that player is stopped and
     * released and a fresh one is created so the new beep starts from the beginning.
     */
    public static void playBeep(Context context) {
        if (beepPlayer == null)
            beepPlayer = MediaPlayer.create(context, R.raw.beep6);

        if (beepPlayer.isPlaying()) {
            beepPlayer.stop();
            beepPlayer.reset();
            beepPlayer.release();
            beepPlayer = MediaPlayer.create(context, R.raw.beep6);
        }
        beepPlayer.start();
    }


    /**
     * Creates a separate player for each call, so calls can overlap, and each one releases itself
     * when playback completes. Unknown keys fall back to tick1.
     */
    public static void playTickSound(Context context, String soundKey) {
        int resId;
        switch (soundKey) {
            case "tick2":
                resId = R.raw.tick2;
                break;
            case "tick3":
                resId = R.raw.tick3;
                break;
            case "tick1":
            default:
                resId = R.raw.tick1;
                break;
        }
        MediaPlayer player = MediaPlayer.create(context, resId);
        // MediaPlayer.create returns null when it cannot prepare the resource, and then nothing
        // plays.
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    public static void loadPreferences(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        colorPrimary = settings.getInt("color_primary_pref_key", context.getResources().getColor(R.color.hybridOrange));
        colorLap = settings.getInt("color_lap_pref_key", context.getResources().getColor(R.color.colorAccent));
        colorBackground = settings.getInt("color_background_pref_key", context.getResources().getColor(R.color.colorBrownBackground));
        showMillis = settings.getBoolean("show_millis_key", true);
        // The stored value is a letter followed by the digit count, so the first character is
        // dropped before parsing; the default "a3" gives 3.
        millisDigits = Integer.parseInt(settings.getString("number_millis_digits_key", "a3").substring(1));
        timerCountUpFinish = settings.getBoolean("timer_count_up_finish_key", false);
        showEndTimeNotification = settings.getBoolean("show_end_time_notification_key", false);
        showEndTimeInScreen = settings.getBoolean("show_end_time_in_screen_key", true);
        showLapsChart = settings.getBoolean("show_laps_chart", true);
        showFastestSlowestBar = settings.getBoolean("show_fastest_slowest_bar", true);
        tickSecondHand = settings.getBoolean("tick_second_hand_key", false);
        // A theme value other than "modern" or "flip" leaves both flags false.
        String theme = settings.getString("themes_list_key", "modern");
        isModernTheme = theme.equals("modern");
        isFlipTheme = theme.equals("flip");
        // Shades derived from the background: track is moved 16% toward white, dark keeps 70% and
        // light 86% of each channel.
        colorTrack = StopwatchUtils.lighten(colorBackground, 0.16);
        colorDark = StopwatchUtils.darken(colorBackground);
        colorLight = scaleColor(colorBackground, 0.86);
        // Sets the text colors for the background; the return value is not needed here.
        chooseTextColors(colorBackground);
    
        // A primary color equal to the background would not show, so it is replaced by a lighter
        // shade on a dark background or a darker one on a light background. chooseTextColors is
        // called again only for its return value and sets the same text colors.
        if (colorBackground == colorPrimary) {
            if (chooseTextColors(colorBackground))
                colorPrimary = StopwatchUtils.lighten(colorBackground, 0.2);
            else
                colorPrimary = StopwatchUtils.darken(colorBackground);
        }
    
        // Same adjustment for the lap color.
        if (colorBackground == colorLap) {
            if (chooseTextColors(colorBackground))
                colorLap = StopwatchUtils.lighten(colorBackground, 0.2);
            else
                colorLap = StopwatchUtils.darken(colorBackground);
        }
    }

    public static void loadTickSound(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String soundKey;
        try {
            // getString throws ClassCastException if the key holds a non-string value; the bad
            // entry is then removed and the default tick1 is used.
            soundKey = settings.getString("tick_sound_key", "tick1");
        } catch (ClassCastException ignored) {
            settings.edit().remove("tick_sound_key").apply();
            soundKey = "tick1";
        }
        // Returns at once when a pool exists for the selected sound, which keeps the per-tick call
        // from playTick cheap.
        if (tickPool != null && soundKey.equals(tickSoundName))
            return;
        tickSoundName = soundKey;
        // Stays false until the new pool's load listener fires, so playTick skips ticks in
        // between.
        tickLoaded = false;
        SoundPool oldPool = tickPool;
        if (oldPool != null) oldPool.release();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // One stream only, so a new tick replaces a still-sounding one rather than overlapping it.
        tickPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
        int resId;
        switch (soundKey) {
            case "tick2":
                resId = R.raw.tick2;
                break;
            case "tick3":
                resId = R.raw.tick3;
                break;
            case "tick1":
            default:
                resId = R.raw.tick1;
                break;
        }
        tickSoundId = tickPool.load(context, resId, 1);
        // The listener sets tickLoaded when the pool reports that a load finished.
        tickPool.setOnLoadCompleteListener((soundPool, id, status) -> tickLoaded = true);
    }

    /**
     * Creates the notification channel groups.
     *
     * @param context for getting notification manager
     */
    public static void createNotificationChannels(Context context) {
        // Only channel groups are created, and only from API level O on; on older versions, or
        // when the manager is unavailable, nothing happens.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // The two variables are reused for each of the three groups: timer_loop_group,
            // timer_normal_group and global_group, each paired with its display name.
            String channelGroupID = "timer_loop_group", timerLoopGroupName = "Timers repeat";
            NotificationChannelGroup notificationChannelGroup = NotificationChannelGroups.createChannelGroup(channelGroupID, timerLoopGroupName);
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);
            channelGroupID = "timer_normal_group";
            timerLoopGroupName = "Timers no repeat";
            notificationChannelGroup = NotificationChannelGroups.createChannelGroup(channelGroupID, timerLoopGroupName);
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);
            channelGroupID = "global_group";
            timerLoopGroupName = "Global";
            notificationChannelGroup = NotificationChannelGroups.createChannelGroup(channelGroupID, timerLoopGroupName);
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // TIME FORMATTING
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Styles a time string with smaller hour and minute fields, graying the
     * leading zeros when under one minute and dropping the hour field when it is zero.
     *
     * @param time Time string in format "HH:MM:SS.mmm"
     * @param tv TextView to format
     * @param color Color of the last field
     * @param showSign Whether to show a "+ " prefix
     */
    public static void styleScaledTime(String time, TextView tv, int color, boolean showSign) {
        // Spans are set on the full HH:MM:SS string first and leading fields are deleted
        // afterwards; the spans move with the remaining text, so the indexes stay fixed at 0, 3
        // and 6 while styling. Example with three millis digits: "01:02:03.456" gets "01:" at half
        // size, "02:" at 0.7, thin type over "01:02:" and the color over "03.456".
        SpannableStringBuilder builder = new SpannableStringBuilder(time);
        ForegroundColorSpan blue = new ForegroundColorSpan(color);
        ForegroundColorSpan gray = new ForegroundColorSpan(secondaryTextColor);
        TypefaceSpan span = new TypefaceSpan("sans-serif-thin");
        builder.setSpan(new RelativeSizeSpan(0.5f), 0, "00:".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.7f), "00:".length(), "00:00:".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (StopwatchUtils.showMillis) {
            builder.setSpan(span, 0, builder.length() - (StopwatchUtils.millisDigits + 3), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // Index 9 is the first fraction digit when hours have two digits, so the fraction is
            // drawn at half size.
            builder.setSpan(new RelativeSizeSpan(0.5f), 9, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // millisDigits + 3 counts back over the seconds, the dot and the fraction, so the
            // color starts at the seconds field.
            builder.setSpan(blue, builder.length() - (StopwatchUtils.millisDigits + 3), builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            builder.setSpan(span, 0, builder.length() - "00.000".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // Without a fraction only the two seconds digits get the color.
            builder.setSpan(blue, builder.length() - "00".length(), builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Example: "00:00:07.250" has "00:00:" grayed, then its first "00:" removed, leaving a
        // gray "00:" before "07.250"; "00:05:12.300" just loses its hour field.
        if (time.startsWith("00:00")) { // < 1 min
            builder.setSpan(gray, 0, "00:00:".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder.delete(0, "00:".length());
        } else if (time.startsWith("00")) { // < 1 hr
            builder.delete(0, "00:".length());
        }

        // TextUtils.concat keeps the spans of both parts, so the sign keeps its own thin, smaller
        // style.
        if (showSign) {
            SpannableStringBuilder builder1 = new SpannableStringBuilder("+ ");
            builder1.setSpan(span, 0, "+ ".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder1.setSpan(new RelativeSizeSpan(0.7f), 0, "+ ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(TextUtils.concat(builder1, builder));
        } else {
            tv.setText(builder);
        }
        // The base color applies to every character that no ForegroundColorSpan covers.
        tv.setTextColor(StopwatchUtils.primaryTextColor);
    }

    /**
     * Styles a time string, graying the leading zeros when under one minute
     * and dropping the hour field when it is zero.
     *
     * @param time Time string in format "HH:MM:SS.mmm"
     * @param tv TextView to format
     * @param color Primary color for main digits
     * @param showSign Whether to show a "+ " prefix
     */
    public static void styleTime(String time, TextView tv, int color, boolean showSign) {
        styleTimeWithColors(time, tv, color, showSign, secondaryTextColor);
    }

    /**
     * Same as styleTime, with the color for the leading zeros given.
     */
    public static void styleTimeWithColors(String time, TextView tv, int color, boolean showSign, int secondaryColor) {
        // A null TextView is ignored. The time needs at least five characters for the substring
        // checks below.
        if (tv != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(time);
            ForegroundColorSpan blue = new ForegroundColorSpan(color);
            ForegroundColorSpan gray = new ForegroundColorSpan(secondaryColor);
            TypefaceSpan span = new TypefaceSpan("sans-serif-thin");

            // 1. Thin typeface for the main part, color for the last field
            if (StopwatchUtils.showMillis) {
                builder.setSpan(span, 0, builder.length() - (StopwatchUtils.millisDigits + 3), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // Unlike styleScaledTime, the fraction is scaled to 0.7 and the hour and minute
                // fields keep full size.
                builder.setSpan(new RelativeSizeSpan(0.7f), 9, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(blue, builder.length() - (StopwatchUtils.millisDigits + 3), builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                builder.setSpan(span, 0, builder.length() - "00.000".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(blue, builder.length() - "00".length(), builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            // 2. Handle reduction of leading zeros
            if (time.substring(0, "00:00".length()).equals("00:00")) { // < 1 min
                builder.setSpan(gray, 0, "00:00:".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // This check runs separately from the one above; a time under one minute also starts
            // with "00", so it gets the gray span and then loses its hour field. Example:
            // "00:00:09.1" becomes a gray "00:" followed by "09.1".
            if (time.substring(0, "00".length()).equals("00")) { // < 1 hr
                builder.delete(0, "00:".length());
            }

            // 3. Build final string with or without the "+" sign
            if (showSign) {
                SpannableStringBuilder builder1 = new SpannableStringBuilder("+ ");
                builder1.setSpan(new TypefaceSpan("sans-serif-thin"), 0, "+ ".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                builder1.setSpan(new RelativeSizeSpan(0.7f), 0, "+ ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(TextUtils.concat(builder1, builder));
            } else {
                tv.setText(builder);
            }
            tv.setTextColor(StopwatchUtils.primaryTextColor);
        }
    }

    /**
     * Shows only the seconds of a time, followed by the milliseconds when they are shown.
     * @param time Time string in format 00:00:00.000
     * @param tv TextView to format
     * @param color Color of the text
     */
    public static void styleLapTime(String time, TextView tv, int color) {
        if (tv != null) {
            // i is the length of the tail kept: seconds, dot and fraction, or just the two seconds
            // digits. Example: with two millis digits, "00:01:23.45" keeps "23.45".
            int i = StopwatchUtils.showMillis ? StopwatchUtils.millisDigits + 3 : "00".length();
            SpannableStringBuilder builder = new SpannableStringBuilder(time.substring(time.length() - i));
            ForegroundColorSpan blue = new ForegroundColorSpan(color);
            TypefaceSpan span = new TypefaceSpan("sans-serif-thin");
            if (StopwatchUtils.showMillis) {
                // Seconds are drawn in normal style at 1.25 size, and the fraction from index 3 in
                // thin type at half size.
                builder.setSpan(new StyleSpan(Typeface.NORMAL), 0, "00".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(1.25f), 0, "00".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(span, "00.".length(), builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.5f), "00.".length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.setSpan(span, 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // The whole kept tail takes the given color.
            builder.setSpan(blue, 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(builder);
            tv.setTextColor(primaryTextColor);
        }
    }

    /**
     * Compact time style showing only the hour and minute fields.
     * Takes 5 characters (HH:MM), or 6 when the hour field has three digits.
     */
    public static void styleCompactTime(String time, TextView tv, boolean showSign) {
        // Strings shorter than six characters are left unstyled and the view is not changed.
        if (tv == null || time == null || time.length() < 6) return;

        // Keep the HH:MM part (one character more for three-digit hours)
        int endIndex = time.substring("00:".length(), "00:".length() + ":".length()).equals(":") ? "00:00:".length() : "00:00".length();
        // Index 3 holds ':' only when the hour field has three digits, so "123:45:06" keeps
        // "123:45" and "01:45:06" keeps "01:45".
        SpannableStringBuilder builder = new SpannableStringBuilder(time.substring(0, endIndex));

        TypefaceSpan span = new TypefaceSpan("sans-serif-thin");
        ForegroundColorSpan gray = new ForegroundColorSpan(secondaryTextColor);

        builder.setSpan(span, 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Handle Hour reduction: if < 1 hr, make the "00:" gray
        String hour = time.substring(0, "00".length());
        // Under one minute the whole "00:00" is gray; under one hour only the "00:" hour field is.
        if (time.substring(0, "00:00".length()).equals("00:00")) { // < 1 min
            builder.setSpan(gray, 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else if (hour.equals("00")) { // < 1 hr
            builder.setSpan(gray, 0, "00:".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (showSign) {
            SpannableStringBuilder sign = new SpannableStringBuilder("+ ");
            sign.setSpan(new TypefaceSpan("sans-serif-thin"), 0, "+ ".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sign.setSpan(new RelativeSizeSpan(0.7f), 0, "+ ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(TextUtils.concat(sign, builder));
        } else {
            tv.setText(builder);
        }

        tv.setTextColor(primaryTextColor);
    }

    /**
     * Formats elapsed time: HH:MM:SS with an optional milliseconds section.
     */
    public static String formatElapsed(long elapsed) {
        // Hours are not wrapped at 24, and %02d is only a minimum width, so 100 hours or more
        // gives three hour digits. Example: 3,723,456 ms gives 1 h, 2 min, 3 s and 456 ms.
        int seconds = (int) (elapsed / 1000) % 60;
        int minutes = (int) (elapsed / 60000) % 60;
        int hours = (int) (elapsed / 3600000);

        StringBuilder format = new StringBuilder("%02d:%02d:%02d"); // The basic format HH:MM:SS

        if (StopwatchUtils.showMillis) {
            // The fraction is truncated, not rounded: 456 ms shows as ".456", ".45" or ".4" for 3,
            // 2 or 1 digits; any other digit count falls back to 3.
            long millis = elapsed % 1000;
            switch (StopwatchUtils.millisDigits) {
                case 1:
                    format.append(".%01d");
                    millis /= 100;
                    break;
                case 2:
                    format.append(".%02d");
                    millis /= 10;
                    break;
                default:
                    format.append(".%03d");
                    break;
            }
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, format.toString(), hours, minutes, seconds, millis);
        }

        return String.format(Locale.US, format.toString(), hours, minutes, seconds);
    }

    /**
     * Formats only time in HH:MM:SS
     */
    public static String formatTime(long elapsed) {
        // Same split as formatElapsed, but it never shows a fraction, whatever showMillis says.
        // Example: 3,723,456 ms gives "01:02:03".
        int seconds = (int) (elapsed / 1000) % 60;
        int minutes = (int) (elapsed / 60000 % 60);
        int hours = (int) (elapsed / 3600000);
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // COLOR UTILITIES
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Returns true when 1 minus the weighted luminance of the color is at least 0.5.
     */
    public static boolean isDarkColor(int color) {
        // Weighted luma of the channels scaled to 0–1. Example: pure red has luma 0.299 and
        // darkness 0.701, so it is dark; gray 128 has darkness about 0.498, so it is not.
        double darkness = 1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * Returns true when 1 minus the weighted luminance of the color is at least 0.2.
     */
    public static boolean isNotVeryLight(int color) {
        // Example: gray 200 has darkness about 0.216 and passes; white has 0 and does not.
        double darkness = 1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.2;
    }

    /**
     * Sets primaryTextColor and secondaryTextColor for the given background color.
     * @return true if light text was chosen for a dark background, false otherwise
     */
    public static boolean chooseTextColors(int color) {
        // The secondary colors are the primary ones with alpha 0x4d, about 30% opacity.
        // loadPreferences uses the return value to pick a lighter or darker replacement accent.
        if (StopwatchUtils.isDarkColor(color)) {
            // Dark background → light text
            StopwatchUtils.primaryTextColor = 0xffffffff;
            StopwatchUtils.secondaryTextColor = 0x4dffffff;
            return true;
        } else {
            // Light background → dark text
            StopwatchUtils.primaryTextColor = 0xff424242;
            StopwatchUtils.secondaryTextColor = 0x4d424242;
            return false;
        }

    };

    public static String getRingtoneTitle(Context context) {
        // Looks up the ringtone at the default alarm URI and returns its display title.
        Ringtone r = RingtoneManager.getRingtone(context, getDefaultAlarmUri());
        return r.getTitle(context);
    }

    public static Uri getDefaultAlarmUri() {
        // Looked up by reflection; falls back to the default notification sound
        try {
            Class<?> settingsSystemClass = Settings.System.class;
            // The field is static, hence get(null); any exception, a missing field included,
            // reaches the catch.
            Field alarmAlert = settingsSystemClass.getField("DEFAULT_ALARM_ALERT_URI");
            return (Uri) alarmAlert.get(null);
        } catch (Exception ignored) {
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
    }

    public static int getDividerColor() {
        // Zero is treated as not set, so the order is colorLight, then the same 0.86 shade
        // computed from colorBackground, then colorDark.
        if (colorLight != 0)
            return colorLight;

        // Generic fallback, using colorBackground
        if (colorBackground != 0)
            return StopwatchUtils.scaleColor(colorBackground, 0.86);

        // Last resort
        return colorDark;
    }

    /**
     * Uses wall-clock time, so a clock set back gives negative hours and no reset. Only the ads
     * follow hideInvalid; the premium gates read hideInvalidVisible, which the purchase state alone
     * sets.
     */
    public static void updateInvalidFlag(Context context) {
        // Resets the flags once at least 24 hours have passed since the stored time
        SharedPreferences sharedPref = context.getSharedPreferences("hide_invalid", 0);
        // With no stored time the default is now, so hours is 0, hideInvalid becomes true and
        // nothing is written. Example: a time stored 30 hours ago gives hours 30, which clears
        // both flags and stores the current time.
        long millis = sharedPref.getLong("HA", System.currentTimeMillis());
        long seconds = (System.currentTimeMillis() - millis) / 1000;
        // Integer division truncates, so 23 h 59 min still counts as 23 hours.
        long hours = seconds / 3600;
        if (hours >= 24) {
            hideInvalid = false;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("HA", System.currentTimeMillis()); // time of latest update
            editor.putBoolean("invalid", false);
            editor.apply();
        }
        else {
            hideInvalid = true;
        }
    }
}
