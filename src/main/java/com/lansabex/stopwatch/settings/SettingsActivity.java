package com.lansabex.stopwatch.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.WindowColorUtils;
import com.lansabex.stopwatch.SystemBarColors;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import debug.DebugOptions;

/**
 * Activity for settings.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Static, and reassigned by each onCreate, so it refers to the toolbar of the most recently
     * created SettingsActivity.
     */
    public static Toolbar toolbar;
    public int backgroundColor; // Track current background color

    /**
     * Static flag that remembers if settings were modified.
     * Used to determine if MainActivity needs to be restarted when leaving settings.
     */
    public static boolean settingsChanged;

    /**
     * Updates a preference's summary to match its new value. For list
     * preferences the matching entry is shown.
     */
    public static Preference.OnPreferenceChangeListener preferenceSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue must be non-null, or toString throws.
            String value = newValue.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(value);
                // An index below zero means no entry matches the value, and null is passed on
                // instead.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(value);
            }
            return true;
        }
    };

    /**
     * Bind preference change listener that updates summary to match value.
     * Public wrapper for external components to refresh preference summaries.
     *
     * @param preference The preference to bind summary behavior to
     */
    public static void bindPreference(Preference preference) {
        bindPreferenceSummaryToValue(preference);
    }

    /**
     * Mark whether settings have been modified.
     */
    public static boolean setSettingsChanged(boolean settingsChanged) {
        // Returns the value just assigned.
        return SettingsActivity.settingsChanged = settingsChanged;
    }

    /**
     * Apply a background color directly to this activity.
     * Used for live preview when changing app background color.
     * 
     * @param color The background color to apply
     */
    public static void applyActivityColor(SettingsActivity activity, int color) {
        activity.applyColor(color);
    }
    
    /**
     * Get reference to the toolbar for external manipulation.
     * Used by fragments to update toolbar colors and icons.
     */
    public static Toolbar getToolbar() {
        return toolbar;
    }
    
    /**
     * Apply window styling based on current preferences.
     * Sets up proper status bar and navigation bar colors to match theme.
     */
    private void applyWindowStyle() {
        Window w = getWindow();
        if (w == null)
            return;

        // Backwards-compatible immersive setup.
        WindowCompat.setDecorFitsSystemWindows(w, /*fitsSystemWindows*/false);
        View content = findViewById(android.R.id.content);
        if (content == null)
            return;

        // Use darker shade for the navigation bar.
        // If the color is the background color, use the divider color;
        // otherwise scale it by 0.86.
        int statusBar = getDarkerShade(backgroundColor);
        WindowColorUtils.setNavBarColor(w, statusBar);
        WindowColorUtils.setNavBarDividerColor(w, statusBar);

        // Paint background and reduce overdraw.
        content.setBackgroundColor(backgroundColor);
        w.getDecorView().setBackgroundColor(backgroundColor);
        // Padding is captured once, before the listener is set, so each insets pass adds the
        // system bar sizes to the original padding instead of piling up on padding from earlier
        // passes.
        int padLeft = content.getPaddingLeft();
        int padTop = content.getPaddingTop();
        int padRight = content.getPaddingRight();
        int padBottom = content.getPaddingBottom();

        View root = getFirstChild(content);
        if (root != null) {
            root.setBackgroundColor(backgroundColor);
        }

        // Apply system bar colors based on the current content color.
        SystemBarColors.tintSystemBars(this, ViewCompat.getRootWindowInsets(content), backgroundColor, statusBar);

        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            // Derive content color from current background color.
            int bg = backgroundColor;
            int sb = getDarkerShade(bg);

            SystemBarColors.tintSystemBars(this, insets, bg, sb);

            // Keep the content clear of the system bars.
            Insets systemInsets = SystemBarColors.getStatusBarInsets(this, insets);
            v.setPadding(padLeft + systemInsets.left, padTop + systemInsets.top, padRight + systemInsets.right,
                    padBottom + systemInsets.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Attach the summary listener to a preference, show its stored value as
     * summary and mark settings as changed.
     *
     * @param preference The preference to bind, may be null
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceChangeListener(preferenceSummaryListener);
            // The stored value is read as a String with "" when absent. A preference stored as int
            // or boolean makes getString throw ClassCastException.
            preferenceSummaryListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
            // Every non-null bind marks settings as changed, even when no value is edited, so
            // leaving the headers screen afterwards restarts MainActivity.
            settingsChanged = true;
        }
    }

    /**
     * Get the first child view if this is a ViewGroup.
     *
     * @param v The view to get first child from
     * @return First child view or null if not a ViewGroup
     */
    private static View getFirstChild(View v) {
        // Non-ViewGroup views have no children, so null is returned for them.
        if (!(v instanceof ViewGroup))
            return null;
        ViewGroup vg = (ViewGroup) v;
        // An empty ViewGroup also yields null.
        return vg.getChildCount() > 0 ? vg.getChildAt(0) : null;
    }

    @Override
    public void onBackPressed() {
        // The headers screen leaves the settings. Any other screen returns to the headers.
        if (getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof SettingsActivity.HeadersFragment) {
            if (settingsChanged) {
                // Settings were modified - need to restart MainActivity with fresh data
                startActivity(new Intent(this, MainActivity.class));
                finishAffinity(); // Close all activities in this task
                overridePendingTransition(0, 0); // No transition animation
                // The flag is only reset on this path. A change made in a detail screen still
                // causes a MainActivity restart when the headers screen is left later.
                settingsChanged = false;
            } else {
                // No changes made - simply return to previous activity
                finish();
            }
        } else {
            // This path does not reset settingsChanged, and it still replaces the container with
            // the headers below after starting the new SettingsActivity.
            if (settingsChanged) {
                // Settings were modified - restart this activity with fresh data
                startActivity(new Intent(this, SettingsActivity.class));
                finishAffinity(); // Close all activities in this task
                overridePendingTransition(0, 0); // No transition animation
            }
            
            // In detail view - return to headers list
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings_container,
                    new HeadersFragment());
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before colorBackground is read below, so the colors come from the current
        // preference file.
        StopwatchUtils.loadPreferences(this); // Reload the shared preference
        backgroundColor = StopwatchUtils.colorBackground;

        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setBackgroundColor(StopwatchUtils.colorBackground);
        toolbar.setTitleTextColor(StopwatchUtils.primaryTextColor);

        // Tint navigation icon to primary color if present
        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon != null) {
            Drawable tinted = DrawableCompat.wrap(navIcon);
            DrawableCompat.setTint(tinted, StopwatchUtils.primaryTextColor);
            toolbar.setNavigationIcon(tinted);
        }
        // Ensure activity/decor background is the stored color
        applyColor(StopwatchUtils.colorBackground);
        getWindow().getDecorView().setBackgroundColor(StopwatchUtils.colorBackground);
        // Apply consolidated window styling
        applyWindowStyle();

        // Display the fragment as the main content.
        if (savedInstanceState == null) {
            // Only on a fresh start. After recreation, the container keeps whatever fragment it
            // held before.
            Fragment headersFragment = new HeadersFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, headersFragment,
                            "SettingsMainFragmentTag")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title goes back to the main settings title for every menu item, before the item is
        // dispatched.
        setToolbarTitle(getString(R.string.title_activity_settings));

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    // Centralized color setter
    public final void applyColor(int color) {

        Window w = getWindow();
        if (w == null)
            return;
        // The field is updated first, so later insets passes in applyWindowStyle use this color.
        backgroundColor = color;
        // Use darker shade for the navigation bar
        int statusBarColor = getDarkerShade(color);

        // 1) Window/decor background
        w.getDecorView().setBackgroundColor(color);

        // 2) Content area if available
        View decor = w.getDecorView();
        View content = decor.findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(color);
            View root = getFirstChild(content);
            if (root != null) {
                root.setBackgroundColor(color);
            }
        }

        // 3) System bars
        int flags = 0;
        // System bar colors set below take effect only with this flag on the window.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Backward-compatible system bar colors
        WindowColorUtils.setStatusBarColor(w, color);
        // Use darker shade for the navigation bar
        WindowColorUtils.setNavBarColor(w, statusBarColor);
        WindowColorUtils.setNavBarDividerColor(w, statusBarColor);
        // Adjust status bar icons (light/dark) depending on luminance: existing behavior for status bar
        if (!StopwatchUtils.isDarkColor(color))
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The navigation bar icon flag is only added on API 26 and up. Below that, only the status
        // bar flag can be set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!StopwatchUtils.isDarkColor(statusBarColor))
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        // Replaces every system UI visibility flag set earlier on the decor view with just the
        // ones computed here.
        w.getDecorView().setSystemUiVisibility(flags);

        // Also tint bars for the modern API as well
        SystemBarColors.tintSystemBars(this, content != null ? ViewCompat.getRootWindowInsets(content) : null, color, statusBarColor);
    }

    /**
     * Compares against the stored StopwatchUtils.colorBackground, not the backgroundColor field.
     * During a live preview the picked color differs from the stored one, so it gets scaled by
     * 0.86 instead of getting the divider color.
     */
    public final int getDarkerShade(int color) {
        // Predict the shade for an arbitrary color: if this color equals the current
        // background, use the user-set divider color; otherwise, return
        // a darker shade (moves toward black) for NAV BAR
        if (color == StopwatchUtils.colorBackground) {
            // The user-set divider color stands in for the darker shade when the color is the
            // stored background.
            return StopwatchUtils.getDividerColor();
        }
        return StopwatchUtils.scaleColor(color, 0.86);
    }

    /**
     * Set the title in the action bar.
     *
     * @param title the new title to be displayed in the action bar
     */
    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * This fragment shows the list of settings categories.
     */
    public static class HeadersFragment extends PreferenceFragmentCompat {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            View v = super.onCreateView(inflater, container, savedInstanceState);
           
            // Uses the stored background, not the live preview color that ColorsFragment uses.
            v.setBackgroundColor(StopwatchUtils.colorBackground);
            return v;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_headers, rootKey);
            // With getActivity() null, no category gets a click handler at all.
            if (getActivity() != null) {

                Preference p = findPreference("general_category_key");
                if (p != null) {
                    p.setOnPreferenceClickListener(preference -> {
                        ((SettingsActivity) getActivity()).setToolbarTitle(getString(R.string.general));
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.settings_container,
                                new GeneralFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        return true;
                    });

                } else
                    Log.e("PreferenceError", "Preference with key general_category_key not found");

                p = findPreference("screen_category_key");
                if (p != null) {
                    p.setOnPreferenceClickListener(preference -> {
                        ((SettingsActivity) getActivity()).setToolbarTitle(getString(R.string.screen_title));

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.settings_container,
                                new ScreenFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        return true;
                    });

                } else
                    Log.e("PreferenceError", "Preference with key screen_category_key not found");

                p = findPreference("sounds_category_key");
                if (p != null) {
                    p.setOnPreferenceClickListener(preference -> {
                        ((SettingsActivity) getActivity()).setToolbarTitle(
                                getString(R.string.pref_header_sounds));

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.settings_container,
                                new SoundsFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        return true;
                    });

                } else
                    Log.e("PreferenceError", "Preference with key sounds_category_key not found");

                p = findPreference("colors_category_key");
                if (p != null) {
                    p.setOnPreferenceClickListener(preference -> {
                        ((SettingsActivity) getActivity()).setToolbarTitle(
                                getString(R.string.colors_pref));

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.settings_container,
                                new ColorsFragment());
                        transaction.addToBackStack(null);
                        transaction.commit();
                        return true;
                    });

                } else
                    Log.e("PreferenceError", "Preference with key colors_category_key not found");

                p = findPreference("shortcuts_category_key");
                if (p != null) {
                    p.setOnPreferenceClickListener(preference -> {
                        ((SettingsActivity) getActivity()).setToolbarTitle(getString(R.string.shortcuts_title));

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.settings_container,
                                new ShortcutsFragment());
                        transaction.addToBackStack(null);

                        transaction.commit();
                        return true;
                    });

                } else
                    Log.e("PreferenceError", "Preference with key shortcuts_category_key not found");

                p = findPreference("debug_category_key");
                if (p != null) {
                    // Developer options are shown only when available, otherwise removed
                    if (DebugOptions.isAvailable(requireContext())) {
                        p.setOnPreferenceClickListener(preference -> {
                            if (getActivity() != null) {
                                DebugOptions.open((SettingsActivity) getActivity());
                            }
                            return true;
                        });
                    } else if (getPreferenceScreen() != null) {
                        getPreferenceScreen().removePreference(p);
                    }

                } else
                    Log.e("PreferenceError", "Preference with key debug_category_key not found");

            }
        }
    }

    /**
     * This fragment shows the shortcut preferences.
     */
    public static class ShortcutsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_shortcuts, rootKey);

            bindPreference(findPreference("proximity_move_stopwatch_list_key"));
            bindPreference(findPreference("proximity_hold_stopwatch_list_key"));
            bindPreference(findPreference("proximity_move_timer_list_key"));
            bindPreference(findPreference("proximity_hold_timer_list_key"));

            bindPreference(findPreference("volume_up_stopwatch_key"));
            bindPreference(findPreference("volume_down_stopwatch_key"));
            bindPreference(findPreference("volume_up_timer_key"));
            bindPreference(findPreference("volume_down_timer_key"));
        }
    }

    /**
     * This fragment shows the color and theme preferences.
     */
    public static class ColorsFragment extends PreferenceFragmentCompat {
        public int selectedColor = -1;
        public ColorPreferenceCompat primaryColorPref;
        public ColorPreferenceCompat backgroundColorPref;
        public ColorPreferenceCompat lapColorPref;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            View v = super.onCreateView(inflater, container, savedInstanceState);
            // onCreatePreferences, run from onCreate, has already set selectedColor.
            // Called before the toolbar and color preferences below read
            // StopwatchUtils.primaryTextColor.
            StopwatchUtils.chooseTextColors(selectedColor);
            v.setBackgroundColor(selectedColor);
            if (getActivity() instanceof SettingsActivity) {
                SettingsActivity.applyActivityColor((SettingsActivity) getActivity(), selectedColor);
            }
            // Tint navigation icon to primary color if present
            Drawable navIcon = SettingsActivity.getToolbar().getNavigationIcon();
            if (navIcon != null) {
                Drawable tinted = DrawableCompat.wrap(navIcon);
                DrawableCompat.setTint(tinted, StopwatchUtils.primaryTextColor);
                SettingsActivity.getToolbar().setNavigationIcon(tinted);
            }
            SettingsActivity.getToolbar().setBackgroundColor(StopwatchUtils.colorBackground);
            SettingsActivity.getToolbar().setTitleTextColor(StopwatchUtils.primaryTextColor);
            if(primaryColorPref != null)
                setTitleColor(primaryColorPref, StopwatchUtils.primaryTextColor);
            if(lapColorPref != null)
                setTitleColor(lapColorPref, StopwatchUtils.primaryTextColor);
            if(backgroundColorPref != null)
                setTitleColor(backgroundColorPref, StopwatchUtils.primaryTextColor);

            /*Update the category headers if they exist*/
            CustomPreferenceCategory g = (CustomPreferenceCategory) findPreference("themes_title_key"); 
            if (g != null) {
                g.setMaxVisible(StopwatchUtils.colorPrimary);
            }
            g = (CustomPreferenceCategory) findPreference("colors_title_key"); 
            if (g != null) {
                g.setMaxVisible(StopwatchUtils.colorPrimary);

            }
            return v;
        }

        /**
         * The colour picker's preference row has no text colour setting, so the title carries the
         * colour as a span.
         */
        public static void setTitleColor(Preference preference, int color) {
            SpannableString title = new SpannableString(preference.getTitle());
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // setTitle ignores a title with the same text, so the plain title is cleared first.
            preference.setTitle(null);
            preference.setTitle(title);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_colors, rootKey);

            primaryColorPref = (ColorPreferenceCompat) findPreference("color_primary_pref_key");
            backgroundColorPref = (ColorPreferenceCompat) findPreference("color_background_pref_key");
            lapColorPref = (ColorPreferenceCompat) findPreference("color_lap_pref_key");

            Bundle b = getArguments();
            // Falls back to the stored background when no "color" argument is present. The primary
            // color handler recreates the fragment without one, so this fallback applies there
            // too.
            selectedColor = ( b != null && b.containsKey("color")) ? b.getInt("color") : StopwatchUtils.colorBackground;
            if (backgroundColorPref != null) {
                backgroundColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int color = (Integer) newValue;
                        // Reloaded before the fragment is recreated, so the new instance reads the
                        // updated StopwatchUtils values.
                        StopwatchUtils.loadPreferences(getContext()); // preference file
                        // Recreate this fragment so the new background color is applied
                        if (getActivity() != null) {
                            FragmentTransaction tr = getActivity().getSupportFragmentManager()
                                    .beginTransaction();
                            Fragment f = new ColorsFragment();
                            // The picked color travels in the arguments under "color" and is read
                            // back in onCreatePreferences of the new instance.
                            Bundle b = new Bundle();
                            b.putInt("color", color);
                            f.setArguments(b);
                            tr.replace(R.id.settings_container, f);
                            tr.commit();
                            // Settings value of background have changed
                            SettingsActivity.setSettingsChanged(true);

                        }
                        return true;
                    }
                });
            }

            if (primaryColorPref != null) {
                primaryColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        StopwatchUtils.loadPreferences(getContext()); // preference file
                        // Recreate this fragment so the new primary color is applied
                        if (getActivity() != null) {
                            FragmentTransaction tr = getActivity().getSupportFragmentManager()
                                    .beginTransaction();
                            // No color argument is set here, so the new instance uses
                            // StopwatchUtils.colorBackground as selectedColor.
                            Fragment f = new ColorsFragment();          
                            tr.replace(R.id.settings_container, f);
                            tr.commit();
                            // Settings value of primary color have changed
                            SettingsActivity.setSettingsChanged(true);

                        }
                        return true;
                    }
                });
            }
            if (lapColorPref != null) {
                lapColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The lap color only marks settings as changed. This screen is not
                        // recreated for it.
                        StopwatchUtils.loadPreferences(getContext()); // preference file
                        if (getActivity() != null) {
                            // Settings value of lap color have changed
                            SettingsActivity.setSettingsChanged(true);
                        }
                        return true;
                    }
                });
            }
           
            bindPreference(findPreference("themes_list_key"));
        }
    }

    /**
     * This fragment shows the sound preferences.
     */
    public static class SoundsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_sounds, rootKey);
            SwitchPreferenceCompat p = (SwitchPreferenceCompat) findPreference("tick_beep_key");
            ListPreference listpref = (ListPreference) findPreference("tick_sound_key");
            if (listpref != null)
                bindPreference(listpref);
            if (p != null && listpref != null) {
                // The tick sound list starts in the state of the tick beep switch and then follows
                // it on every toggle.
                listpref.setVisible(p.isChecked());
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue must be a Boolean. A switch change always supplies one.
                        listpref.setVisible((Boolean) newValue);
                        return true;
                    }
                });

            }
        }
    }

    /**
     * This fragment shows the screen preferences.
     */
    public static class ScreenFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_screen, rootKey);
            bindPreference(findPreference("screen_brightness_list_key"));
            bindPreference(findPreference("screen_orientation_list_key"));
        }
    }

    /**
     * This fragment shows general preferences, including alarm duration and
     * volume settings.
     */
    public static class GeneralFragment extends PreferenceFragmentCompat {

        @Override
        public void onPause() {
            super.onPause();
            // Must stay paired with the registration in onResume. Unregistering a receiver that isn't
            // registered throws IllegalArgumentException.
            getContext().unregisterReceiver(volumeReceiver);
        }

        @Override
        public void onResume() {
            super.onResume();

            IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            if (Build.VERSION.SDK_INT >= 33)
                // Express an implementation intent
                // when registering the receiver
                getContext().registerReceiver(volumeReceiver,
                        filter,
                        // Declare the receiver as not exported
                        Context.RECEIVER_NOT_EXPORTED);
            else {
                // This line will be unchanged
                // for targets before SDK level 33
                getContext().registerReceiver(volumeReceiver, filter);
            }
            // The summary is refreshed here as well as in onCreatePreferences, because the device volume can change
            // while the receiver isn't registered.
            updateVolumeSummary(null, null);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_general, rootKey);
            Preference p = (Preference) findPreference("repeat_alarm_time_out_key");
            if (p != null) {
                // The title combines two strings, as in "<alarm duration> (<auto repeat>)".
                p.setTitle(getResources().getString(R.string.alarm_duration_title) + " ("
                        + getResources().getString(R.string.auto_repeat)  + ")");

            }
            updateVolumeSummary(null, null);

            bindPreference(findPreference("alarm_time_out_key"));
            bindPreference(findPreference("repeat_alarm_time_out_key"));

            // Bound first so the stored stream name is shown at once. The handler below also
            // updates the summary on each change.
            bindPreference(findPreference("AudiolistPref"));

            p = findPreference("AudiolistPref");
            if (p instanceof ListPreference) {
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Update the summary to match the selected item
                        ListPreference listPreference = (ListPreference) preference;
                        int index = listPreference.findIndexOfValue(newValue.toString());
                        if (index >= 0) {
                            preference.setSummary(listPreference.getEntries()[index]);
                        }
                        // The new stream name is passed explicitly. With null, updateVolumeSummary
                        // would read AudiolistPref from SharedPreferences instead.
                        refreshVolume(GeneralFragment.this, (String) newValue, null);
                        return true; // Allow the preference value to be updated
                    }
                });
            }
            p = (Preference) findPreference("use_device_max_volume");
            if (p != null) {
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean enabled = (Boolean) newValue;

                        /*
                         * If the user enables the "device max volume" mode,
                         * immediately push the slider to its maximum so the visual
                         * setting matches the behavior the user expects.
                         */
                        if (enabled) {
                            Preference volumePref = findPreference("volume_preference");
                            if (volumePref instanceof SeekBarPreference) {
                                SeekBarPreference slider = (SeekBarPreference) volumePref;
                                slider.setValue(slider.getMax());
                            }
                        }
                        // The new flag is passed explicitly. With null, updateVolumeSummary would
                        // read use_device_max_volume from SharedPreferences instead.
                        refreshVolume(GeneralFragment.this, null, enabled);
                        return true;
                    }
                });
            }
            bindPreference(findPreference("number_millis_digits_key"));
        }

        public static void refreshVolume(GeneralFragment generalFragment, String streamType, Boolean useMaxVolume) {

            generalFragment.updateVolumeSummary(streamType, useMaxVolume);
        }

        public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                    // Handle volume change event here
                    refreshVolume(GeneralFragment.this, null, null);
                }
            }
        };

        public final void updateVolumeSummary(String audio_preference, Boolean useMaxVolume) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            // Defaults to 100 when the slider value was never stored.
            int volume_pref = prefs.getInt("volume_preference", 100);

            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            // null means the stream name comes from the stored AudiolistPref, with "ringtone" when
            // absent.
            if (audio_preference == null)
                audio_preference = (String) prefs.getString("AudiolistPref",
                        "ringtone");

            int minVolume = 0;
            int maxVolume = 0;
            int currentVolume = 0;

            int stream_pref = AudioManager.STREAM_MUSIC;
            switch (audio_preference) {
                case "ringtone":
                    stream_pref = AudioManager.STREAM_RING;
                    break;
                case "alarm":
                    stream_pref = AudioManager.STREAM_ALARM;
                    break;
                case "media":
                    stream_pref = AudioManager.STREAM_MUSIC;
                    break;
                case "notification":
                    stream_pref = AudioManager.STREAM_NOTIFICATION;
                    break;
                // Any name other than the four above maps to STREAM_VOICE_CALL. The STREAM_MUSIC
                // initial value is always overwritten by the switch.
                default:
                    stream_pref = AudioManager.STREAM_VOICE_CALL;
                    break;
            }

            // getStreamMinVolume exists only from API 28. Below that, minVolume stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                minVolume = am.getStreamMinVolume(stream_pref);
            maxVolume = am.getStreamMaxVolume(stream_pref);
            currentVolume = am.getStreamVolume(stream_pref);

            // A stream at its minimum above zero counts as silent
            if (minVolume == currentVolume && currentVolume > 0) {
                // A stream whose minimum is above zero is treated as silent at that minimum, and
                // the scale shrinks by one step. With min 1, current 1 and max 7, this gives max 6
                // and current 0, so the summary shows 0%.
                maxVolume--;
                currentVolume = 0;
            }

            // Float division, then truncation toward zero. Current 7 of max 15 gives 46.67, shown
            // as 46.
            int volumeLevel = (int) ((((float) currentVolume) / maxVolume) * 100);

            Preference volumePref = (Preference) findPreference("volume_preference");
            // An explicit argument wins over the stored flag.
            boolean useDeviceMaxVolume = (useMaxVolume != null) ? useMaxVolume
                    : prefs.getBoolean("use_device_max_volume", false);

            if (volumePref instanceof SeekBarPreference) {
                ((SeekBarPreference) volumePref).setUpdatesContinuously(true);
            }

            // Access the preference objects
            if (volumePref != null) {

                /*
                 * Show the configured slider value, augmented with the live device volume
                 * when the app is not forcing 100% playback volume.
                 */
                if (useDeviceMaxVolume) {
                    volumePref.setSummary(
                            volume_pref + "% " + getString(R.string.max_volume));
                } else {
                    volumePref.setSummary(volume_pref + "% " + getString(R.string.current_volume)
                            + " (" + volumeLevel + "%)");
                }

                // You can set a listener to update the summary whenever the SeekBar value
                // changes
                volumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue must be an Integer, as a seek bar change supplies.
                        int volume = (int) newValue;

                        // Reads the stored flag on every change rather than the useDeviceMaxVolume
                        // computed above. volumeLevel is the value captured when this handler was
                        // built and only changes when updateVolumeSummary runs again.
                        boolean _useDeviceMaxVolume = prefs.getBoolean("use_device_max_volume", false);

                        /*
                         * When forcing max output, show only the app-controlled value.
                         * Otherwise display the user-selected volume plus the live stream indicator.
                         */
                        if (_useDeviceMaxVolume) {
                            volumePref.setSummary(
                                    volume + "% " + getString(R.string.max_volume));
                        } else {
                            volumePref.setSummary(volume + "% " + getString(R.string.current_volume)
                                    + " (" + volumeLevel + "%)");
                        }
                        return true; // Return true to save the new value
                    }
                });
            }

        }

    }
}
