/*
 * Bottom-sheet dialog for editing a timer, with four tabs whose child fragments cover duration,
 * repeat count, color and tone. Each child reports back through a callback that updates this
 * dialog's fields. Starting values come from the arguments or from defaults in onCreate, and saved
 * instance state overrides them in onCreateView. Accept sends the label, the collected values and
 * dataId to the target fragment's listener, stores the color in SharedPreferences and dismisses.
 * Much of the rest styles the system bars and the sheet: portrait paints a strip behind the
 * navigation bar and tints the window background, while landscape makes the window edge-to-edge
 * with a transparent status bar and a rounded label header.
 */
package app.picker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.WindowColorUtils;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowCompat;

public class TimerSettingsDialog extends BottomSheetDialogFragment {
    private long duration; // بر حسب ثانیه
    private long loops;
    private int color;
    private int vibrate;
    private String toneUri;
    /**
     * Static, and reassigned from the target fragment in each onCreateView.
     */
    private static TimerSettingsDialog.OnTimerAcceptListener listener;
    /**
     * Passed back unchanged on accept. It is only read from the arguments, so it stays 0 when none
     * were given.
     */
    private long dataId;
    private TextInputEditText labelInput;
    private LinearLayout labelContainer;
    private LinearLayout bottomDialog;
    private TabPagerAdapter pagerAdapter;
    /**
     * Public static so that the color callback and onDestroyView share it; onDestroyView sets it
     * back to null.
     */
    public static TabLayout tabLayout;
    /**
     * Stays zero until onCreateView computes it; onStart treats zero as not yet set.
     */
    private int windowColor;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    /**
     * Guards cachePaddings so that the label container's original padding is read only once.
     */
    private boolean paddingsCached = false;
    private String name;

    public interface OnTimerAcceptListener {
        void onAccept(String label, long totalSeconds, long loops, int color,
                      int vibrate, String toneUri, long dataId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded first because the default color below and the later styling read StopwatchUtils
        // fields.
        StopwatchUtils.loadPreferences(getContext());
        // The argument keys for vibrate and tone (vibrate_sound, uriTones) differ from the
        // saved-state keys, so each set must match its own writer.
        if (getArguments() != null) {
            duration = getArguments().getLong("duration");
            loops = getArguments().getLong("loops");
            name = getArguments().getString("name");
            vibrate = getArguments().getInt("vibrate_sound");
            color = getArguments().getInt("color");
            toneUri = getArguments().getString("uriTones");
            dataId = getArguments().getLong("dataId");
        }else {
            // مقداردهی پیش‌فرض
            //default timer settings
            duration = 60;
            // Without arguments, name, toneUri and dataId keep their null or 0 defaults.
            loops = 0;
            color = StopwatchUtils.colorPrimary;
            vibrate = 1111;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // بازیابی حالت‌های قبلی در صورت وجود
        if (savedInstanceState != null) {
            // Saved state overrides the arguments. Missing keys fall back to 0 for duration, color
            // and loops, but keep the current vibrate and tone values.
            duration = savedInstanceState.getLong("duration", 0);
            color = savedInstanceState.getInt("color", 0);
            loops = savedInstanceState.getLong("loops", 0);
            vibrate = savedInstanceState.getInt("vibrate", vibrate);
            toneUri = savedInstanceState.getString("toneUri", toneUri);
        }
        // گرفتن listener
        listener = (OnTimerAcceptListener) getTargetFragment();
        // Accept calls the listener taken just above. The fragment that opens the dialog must
        // therefore be set as target and implement OnTimerAcceptListener, or the cast throws.
        View view = inflater.inflate(R.layout.tabbed_dialog, container, false);
        // TabLayout و ViewPager
        tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager masterViewPager = view.findViewById(R.id.masterViewPager);
        labelContainer = view.findViewById(R.id.label_container);
        labelInput = view.findViewById(R.id.timer_label);
        labelInput.setText(name);
        bottomDialog = view.findViewById(R.id.bottom_dialog);
        labelInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears focus, hides the keyboard and consumes the action; other actions
                // return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getLabelInput().clearFocus();
                    if (getContext() != null) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && getView() != null) {
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }
                    }
                    return true;
                }
                return false;
            }
        });


        // دکمه‌های تایید و لغو
        Button acceptBtn = view.findViewById(R.id.accept);
        Button cancelBtn = view.findViewById(R.id.cancel);

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the values before dismissal, while the fields still hold the
                // last results from the tab callbacks.
                listener.onAccept(
                        String.valueOf(getLabelInput().getText()),
                        getDuration(),
                        getLoops(),
                        getColor(),
                        getVibrate(),
                        getToneUri(),
                        getDataId()
                );
                // ذخیره رنگ انتخاب‌شده در SharedPreferences
                if (getContext() != null) {
                    // The chosen color is also stored under the key selectedTimerColor in the
                    // private timerPrefs file.
                    SharedPreferences prefs = getContext().getSharedPreferences("timerPrefs", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("selectedTimerColor", getColor());
                    editor.apply();
                }
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(v -> {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });

        // تعریف کال‌بک رنگ
        TimerColorFragment.ColorListener colorListener = new TimerColorFragment.ColorListener() {
            @Override
            public void onColorSelected(int selectedColor) {
                // The field is set first so that accept and the later getColor calls see the new
                // color. The header is then recolored, and the three other tabs get the color
                // through their static apply methods, which act on their most recent views.
                setColor(selectedColor);

                getLabelContainer().getBackground().setTint(selectedColor);
                tabLayout.getBackground().setTint(selectedColor);
                refreshThemeColors();

                if (getDialog() instanceof BottomSheetDialog) {
                    applyWindowStyleFromDialog((BottomSheetDialog) getDialog(), selectedColor);
                }

                TimePickerFragment.applyColor(selectedColor);
                RepeatPickerFragment.setRepeatColor(selectedColor);
                ToneFragment.applyColor(selectedColor, getContext());
            }
        };

        // ListenerهایTimePicker/Repeat/Tone
        TimePickerFragment.OnTimeChangeListener timeChangeListener = new TimePickerFragment.OnTimeChangeListener() {
            @Override
            public void onValueChanged(Long totalSeconds) {
                // Each tab's callback only writes a field, so accept sends whatever was last
                // reported; tabs never touched keep their starting values.
                setDuration(totalSeconds);
            }
        };
        RepeatPickerFragment.RepeatListener repeatListener = new RepeatPickerFragment.RepeatListener() {
            @Override
            public void onRepeatChanged(long loop) {
                setLoops(loop);
            }
        };
        ToneFragment.ToneListener toneListener = new ToneFragment.ToneListener() {
            @Override
            public void onSelected(int vib, String uri) {
                setVibrate(vib);
                setToneUri(uri);
                ToneFragment.applyColor(getColor(), getContext()); // بعد از تغییر، رنگ دوباره اعمال شود
            }
        };

        // ایجاد آداپتور و افزودن تب‌ها
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // Titles are left empty because applyThemeColors later sets text and icons on the tabs
        // that setupWithViewPager creates. The page order here must match its icon and title
        // arrays.
        pagerAdapter.addFragment("", TimePickerFragment.newInstance(duration, timeChangeListener, color));
        pagerAdapter.addFragment("", RepeatPickerFragment.newInstance(loops, repeatListener, color));
        pagerAdapter.addFragment("",TimerColorFragment.newInstance(color, colorListener));
        pagerAdapter.addFragment("", ToneFragment.newInstance(vibrate, toneListener, color, toneUri));

        masterViewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page alive, so the static views updated by the
        // color callback stay attached.
        masterViewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(masterViewPager);

        // Must come after setupWithViewPager, since it looks up tabs by index.
        applyThemeColors();


        labelContainer.getBackground().setTint(color);
        tabLayout.getBackground().setTint(color);

        if (getDialog() != null) {
            // The dialog already exists at this point, so the title is removed and the sheet is
            // forced fully expanded and fixed in place.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if(getDialog().getWindow()!= null) {
                BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                dialog.getBehavior().setDraggable(false);

                // windowColor comes from StopwatchUtils, not the timer color. The pager, the
                // bottom_dialog view and the system bars keep this color, while the label
                // container and tabs follow the chosen color.
                windowColor = getDefaultColor();
                masterViewPager.setBackgroundColor(windowColor);
                bottomDialog.getBackground().setTint(windowColor);

                applyNavigationBarColor(getDialog().getWindow(), windowColor);
                applyWindowStyle(dialog, color);
                // تنظیم رنگ پشت‌زمینه سیستمی
                applyWindowBackgroundTint(getDialog().getWindow(), windowColor);
            }
        }

        return view;
    }


    /**
     * Called from the color callback; nothing changes unless the device is in landscape.
     */
    private void applyWindowStyleFromDialog(BottomSheetDialog dialog, int selectedColor) {
        applyWindowStyle(dialog, selectedColor);
    }

    private void applyNavigationBarColor(Window window, int color) {
        if (window == null) return;

        // Both the Window call and WindowColorUtils receive the color. The divider color needs API
        // 28 and disabling contrast enforcement needs API 29.
        window.setNavigationBarColor(color);
        WindowColorUtils.setNavBarColor(window, color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(color);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        // تنظیم رنگ آیکون‌های نوار ناوبری
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decorView = window.getDecorView();
            int navFlags = decorView.getSystemUiVisibility();
            // A dark color clears the light-navigation flag so the icons draw light; any other
            // color sets it.
            if (StopwatchUtils.isDarkColor(color)) {
                navFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                navFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decorView.setSystemUiVisibility(navFlags);
        }

        // In landscape the painted strip is removed and not redrawn.
        if (isLandscape()) {
            clearNavigationBackground(window);
            return;
        }

        applyNavigationBarBackground(window, color);
    }

    // اضافه کردن یک پس‌زمینه پشت نوار ناوبری
    private void applyNavigationBarBackground(Window window, int color) {
        // The strip is a plain View tagged inside the decor FrameLayout, so repeated calls find
        // and reuse it instead of adding another. A decor view that is not a FrameLayout gets no
        // strip.
        View decorView = window.getDecorView();
        if (!(decorView instanceof FrameLayout)) return;

        FrameLayout rootLayout = (FrameLayout) decorView;
        View navBackgroundView = rootLayout.findViewWithTag("timer_dialog_navigation_background");
        int navigationBarHeight = getNavigationBarHeight(rootLayout);

        // When no bottom height is found, any old strip is removed.
        if (navigationBarHeight <= 0) {
            if (navBackgroundView != null) {
                rootLayout.removeView(navBackgroundView);
            }
            return;
        }

        if (navBackgroundView == null) {
            navBackgroundView = new View(rootLayout.getContext());
            navBackgroundView.setTag("timer_dialog_navigation_background");
            navBackgroundView.setClickable(false);
            navBackgroundView.setFocusable(false);
            navBackgroundView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            rootLayout.addView(navBackgroundView);
        }

        // Layout params are created if the view lacks FrameLayout ones. They are then always reset
        // to full width, bottom gravity and the current bar height, so a changed height replaces
        // the old one.
        ViewGroup.LayoutParams layoutParams = navBackgroundView.getLayoutParams();
        FrameLayout.LayoutParams frameLayoutParams;
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            frameLayoutParams = (FrameLayout.LayoutParams) layoutParams;
        } else {
            frameLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    navigationBarHeight
            );
        }

        frameLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        frameLayoutParams.leftMargin = 0;
        frameLayoutParams.height = navigationBarHeight;
        frameLayoutParams.gravity = Gravity.BOTTOM;
        navBackgroundView.setLayoutParams(frameLayoutParams);
        navBackgroundView.setBackgroundColor(color);
        navBackgroundView.setVisibility(View.VISIBLE);
        // bringToFront draws the strip above the dialog content; being neither clickable nor
        // focusable, it does not take touches.
        navBackgroundView.bringToFront();
    }

    private void applyWindowBackgroundTint(Window window, int color) {
        if (window != null) {
            if (isLandscape()) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                return;
            }

            Drawable bg = window.getDecorView().getBackground();
            if (bg != null) {
                // The multiply color has zero red, green and blue, so the filter drops the
                // drawable's own color channels and adds color. Each pixel's RGB becomes that of
                // color while its alpha is kept.
                bg.setColorFilter(new LightingColorFilter(0xFF000000, color));
            }
        }
    }

    // النت اعمال رنگ روی کانتینر نام گذاری
    private void applyLabelBackground(int color) {
        // Landscape only. Gives the label container a background rounded 20dp at the top (55 px at
        // density 2.75) and adds the status bar height to its top padding, so the label sits below
        // the transparent bar.
        if (!isLandscape()) {
            return;
        }

        if (labelContainer == null || tabLayout == null) {
            return;
        }

        float radiusPx = 20 * getResources().getDisplayMetrics().density; // 20dp

        ShapeAppearanceModel shape = ShapeAppearanceModel.builder()
                .setTopLeftCorner(0, radiusPx)
                .setTopRightCorner(0, radiusPx)
                .setBottomLeftCornerSize(0)
                .setBottomRightCornerSize(0)
                .build();

        MaterialShapeDrawable background = new MaterialShapeDrawable(shape);
        background.setFillColor(ColorStateList.valueOf(color));

        // Padding is read once before the first change; reading it on each call would add the
        // status bar height again on every color change.
        cachePaddings();
        labelContainer.setBackground(background);
        int statusBarHeight = getStatusBarHeight(labelContainer);

        labelContainer.setPadding(
                paddingLeft,
                paddingTop + statusBarHeight,
                paddingRight,
                paddingBottom
        );

        tabLayout.setBackgroundColor(color);
    }
    // لندکیپ و پرترکیت
    private void applyWindowStyle(BottomSheetDialog dialog, int color) {
        if (!isLandscape()) {
            return;
        }

        if (dialog == null) return;

        Window window = dialog.getWindow();
        if (window == null) return;

        // Content draws under the system bars; the extra top padding from applyLabelBackground
        // keeps the label below the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        clearWindowBackground(window);
        styleBottomSheet(dialog, color);

        // تنظیم رنگ آیکون‌های نوار وضعیت
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();

        // The status bar icon flag follows the same isDarkColor rule as the navigation bar icons.
        if (StopwatchUtils.isDarkColor(color)) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(flags);
    }

    // استایل کردن از لایوت BottomSheet
    private void styleBottomSheet(BottomSheetDialog dialog, int color) {
        // design_bottom_sheet is the Material sheet container; without it, nothing here is styled.
        final FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) return;

        resetLayoutPadding(bottomSheet);
        clearLayoutBackground(bottomSheet);
        applyLabelBackground(color);

        // The posted Runnable repeats the three steps on a later main-thread turn, after the
        // sheet's pending layout.
        bottomSheet.post(new Runnable() {
            @Override
            public void run() {
                applyLayoutPadding(TimerSettingsDialog.this, bottomSheet);
                applyLayoutBackground(TimerSettingsDialog.this, bottomSheet);
                applyLabelStyle(TimerSettingsDialog.this, color);
            }
        });
    }

    // حذف پدینگ بالای BottomSheet
    private void resetLayoutPadding(FrameLayout bottomSheet) {
        // Turning off clipToPadding lets children draw into the padding area; only the top padding
        // is set to zero.
        bottomSheet.setClipToPadding(false);
        bottomSheet.setPadding(
                bottomSheet.getPaddingLeft(),
                0,
                bottomSheet.getPaddingRight(),
                bottomSheet.getPaddingBottom()
        );
    }
    // remove background, outline and elevation of the BottomSheet
    private void clearLayoutBackground(FrameLayout bottomSheet) {
        bottomSheet.setBackground(new ColorDrawable(Color.TRANSPARENT));
        ViewCompat.setBackgroundTintList(bottomSheet, null);
        bottomSheet.setClipToOutline(false);
        bottomSheet.setElevation(0);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read at the top of onCreateView; the label text is not
        // saved here.
        outState.putLong("duration", duration);
        outState.putInt("color", color);
        outState.putLong("loops", loops);
        outState.putInt("vibrate", vibrate);
        outState.putString("toneUri", toneUri);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Otherwise the static field would keep the destroyed view's tab strip.
        tabLayout = null;
    }

    private void clearWindowBackground(Window window) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowColorUtils.setStatusBarColor(window, Color.TRANSPARENT);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null){
                Window window = dialog.getWindow();
                // windowColor is 0 if onCreateView found no window, so the default is computed
                // here. Bar and landscape styles are reapplied on every start.
                int colorToApply = windowColor == 0 ? getDefaultColor() : windowColor;
                applyNavigationBarColor(window, colorToApply);
                if (dialog instanceof BottomSheetDialog) {
                    applyWindowStyle((BottomSheetDialog) dialog, color);
                }
            }
        }
    }

    // ذخیره پدینگ اولیه کانتینر نام گذاری
    private void cachePaddings() {
        // Only runs while labelContainer exists. The first successful call fixes the base padding
        // for as long as this instance lives.
        if (!paddingsCached && labelContainer != null) {
            paddingLeft = labelContainer.getPaddingLeft();
            paddingTop = labelContainer.getPaddingTop();
            paddingRight = labelContainer.getPaddingRight();
            paddingBottom = labelContainer.getPaddingBottom();
            paddingsCached = true;
        }
    }
    /**
     * These wrappers take the dialog explicitly so they can be called from inside the anonymous
     * Runnable.
     */
    private void applyLayoutPadding(TimerSettingsDialog timerSettingsDialog, FrameLayout bottomSheet) {timerSettingsDialog.resetLayoutPadding(bottomSheet);}

    // تغییر background از لایوت BottomSheet
    private void applyLayoutBackground(TimerSettingsDialog timerSettingsDialog, FrameLayout bottomSheet) {
        timerSettingsDialog.clearLayoutBackground(bottomSheet);
    }

    private void applyLabelStyle(TimerSettingsDialog timerSettingsDialog, int color) {timerSettingsDialog.applyLabelBackground(color);}

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
    // حذف پس‌زمینه نوار ناوبری
    private void clearNavigationBackground(Window window) {
        // Finds the strip by the same tag that applyNavigationBarBackground sets.
        View decorView = window.getDecorView();
        if (decorView instanceof FrameLayout) {
            FrameLayout rootLayout = (FrameLayout) decorView;
            View navBackgroundView = rootLayout.findViewWithTag("timer_dialog_navigation_background");
            if (navBackgroundView != null) {
                rootLayout.removeView(navBackgroundView);
            }
        }
    }

    // retrive default colors for dialog
    private int getDefaultColor() {
        // Uses colorBackground when StopwatchUtils.chooseTextColors returns true for it, otherwise
        // primaryTextColor.
        return StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground
                : StopwatchUtils.primaryTextColor;
    }


    private int getNavigationBarHeight(View view) {
        // Root insets exist once the view is attached. Before that, landscape reports 0 and
        // portrait falls back to the platform's navigation_bar_height dimension, or 0 if there is
        // none.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            return insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        }
        if (isLandscape()) {
            return 0;
        }
        int resourceId = view.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return view.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
    private int getStatusBarHeight(View view) {
        // Same lookup as getNavigationBarHeight but using the top of the status bar insets, with
        // no landscape shortcut.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            return insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        }
        int resourceId = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return view.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private void applyThemeColors() {
        // Text and icons are white on colors that StopwatchUtils.isNotVeryLight accepts, and black
        // otherwise.
        int textColor = StopwatchUtils.isNotVeryLight(color) ? Color.WHITE : Color.BLACK;

        // Load icon resources
        int[] iconResIds = {
                R.drawable.ic_av_timer_24dp,
                R.drawable.ic_repeat_24dp,
                R.drawable.ic_palette_24dp,
                R.drawable.baseline_notifications_24
        };

        // Icons and titles share one index in the pager's page order: time, repeat, color, tone.
        String[] tabTitles = {
                getString(R.string.time),
                getString(R.string.repeat),
                getString(R.string.color),
                getString(R.string.tone)
        };

        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                Drawable icon = ContextCompat.getDrawable(getContext(), iconResIds[i]);
                if (icon != null) {
                    // mutate gives this tab its own drawable state, so the filter does not change
                    // other users of the same resource.
                    icon = icon.mutate();
                    icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    tab.setIcon(icon);
                }
                tab.setText(tabTitles[i]);
            }
        }

        tabLayout.setTabTextColors(textColor, textColor);
        tabLayout.setSelectedTabIndicatorColor(textColor);

        Drawable iconDrawable = null;

        // Apply icon to label input
        if (getContext() != null) {
            iconDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_label_24dp);
            labelInput.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(getContext(), R.drawable.ic_label_24dp),
                    null,
                    null,
                    null
            );
        }
        // Replaces whatever the block above installed with iconDrawable, the instance tinted
        // below; with no context, the start icon is cleared.
        labelInput.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

        labelInput.setTextColor(textColor);
        // The text field's background drawable is tinted to match the text color.
        labelInput.getBackground().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        if (iconDrawable != null) {
            iconDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }


    // Getter و Setterها
    public long getDuration() {
        return duration;
    }

    /**
     * The setters are the targets of the tab callbacks; accept reads the fields back through the
     * getters.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLoops() {
        return loops;
    }

    public void setLoops(long loops) {
        this.loops = loops;
    }

    public String getToneUri() {
        return toneUri;
    }

    public void setToneUri(String toneUri) {
        this.toneUri = toneUri;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getVibrate() {
        return vibrate;
    }

    public void setVibrate(int vibrate) {
        this.vibrate = vibrate;
    }

    public long getDataId() {
        return dataId;
    }

    public TextInputEditText getLabelInput(){
        return labelInput;
    }

    public LinearLayout getLabelContainer() {
        return labelContainer;
    }

    private void refreshThemeColors() {
        applyThemeColors();
    }

    /**
     * The thumb uses themeColor when checked and a fixed constant otherwise. The empty state set
     * matches every state and the first matching entry wins, so it must stay after the checked
     * entry.
     */
    public static void applySwitchTint(MaterialSwitch s, int themeColor) {
        int[][] thumbStates = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };
        int[] thumbColors = new int[] {
                themeColor,
                0x80FFFFFF
        };
        ColorStateList thumbTint = new ColorStateList(thumbStates, thumbColors);
        // The track uses its own checked and fallback colors in the same order.
        int[][] trackStates = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };
        int[] trackColors = new int[] {
                0x1AFFFFFF,
                0x00000000
        };
        ColorStateList trackTint = new ColorStateList(trackStates, trackColors);
        s.setThumbTintList(thumbTint);
        s.setTrackTintList(trackTint);
    }

    public static void applySwitchTintWithFlag(MaterialSwitch s, boolean flag, int themeColor) {
        // Applies exactly the same tint as applySwitchTint.
        applySwitchTint(s, themeColor);
    }



}
