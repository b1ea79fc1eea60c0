/*
 * Draws the settings row and the picker dialog in the colors that StopwatchUtils holds at the
 * moment of binding or clicking. onAttached and onBindViewHolder style the row. onClick builds a
 * MaterialAlertDialogBuilder dialog, and every branch commits a choice with callChangeListener
 * followed by setValueIndex. The theme dialog passes the entries, the values and a clamped
 * selected index to ThemePreviewAdapter. In that dialog a tap on flip while
 * StopwatchUtils.hideInvalidVisible is true opens PremiumActivity instead of storing the value.
 * After an accepted theme change, persistFocusViewMode writes the focus view mode into the
 * "MainActivity" shared preferences.
 */
package com.lansabex.stopwatch.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.lansabex.stopwatch.StopwatchUtils;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A ListPreference whose dialog and row styling depend on the string getKey() returns.
 * "themes_list_key" gets a dialog of preview cards and "tick_sound_key" gets a dialog with OK and
 * Cancel. Any other key gets a list where one tap commits and closes.
 */
public class CustomListPreference extends ListPreference {
    /**
     * All four constructors pass straight to ListPreference; per-key behaviour is chosen later
     * from getKey(), not at construction.
     */
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // The key is checked on attach, before the row is first bound, so the theme row is
        // inflated from its own layout; other keys keep the inherited layout.
        if ("themes_list_key".equals(getKey())) {
            // The theme list uses its own row layout with a preview image
            setLayoutResource(R.layout.preference_theme_selector_item);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Colors are read from StopwatchUtils on every bind, so a rebind picks up a changed color
        // scheme.
        int textDefaultColor = StopwatchUtils.primaryTextColor;
        // Each findViewById may return null when the current layout has no view with that id,
        // which is why every use below is guarded.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        android.widget.ImageView icon = (android.widget.ImageView) holder.findViewById(android.R.id.icon);
        boolean isTickPreference = "tick_sound_key".equals(getKey());
        // tick_sound_value is looked up only for the tick preference; for every other key the
        // variable stays null and is never read.
        TextView tickValueView = isTickPreference
                ? (TextView) holder.findViewById(R.id.tick_sound_value)
                : null;
        int titleColor;
        if (isEnabled()) {
            titleColor = textDefaultColor;
        } else {
            // setAlphaComponent replaces the alpha rather than scaling it, so 50 of 255 draws the
            // disabled title at about 20% opacity whatever the original alpha was.
            titleColor = ColorUtils.setAlphaComponent(textDefaultColor, 50);
        }
        if (title != null) title.setTextColor(titleColor);
        if (isTickPreference) {
            // The tick row hides the summary view and shows getEntry() in tick_sound_value
            // instead: primary color when enabled, the 20% text color when disabled.
            if (summary != null) summary.setVisibility(View.GONE);
            if (tickValueView != null) {
                int tickColor = isEnabled()
                        ? StopwatchUtils.colorPrimary
                        : ColorUtils.setAlphaComponent(textDefaultColor, 50);
                tickValueView.setTextColor(tickColor);
                tickValueView.setText(getEntry());
            }
        } else {
            // Enabled summaries use alpha 150 (about 59%) and disabled ones alpha 50, so the
            // summary stays dimmer than the title in both states.
            int summaryColor;
            if (isEnabled()) {
                summaryColor = ColorUtils.setAlphaComponent(textDefaultColor, 150); // Semi-transparent
            } else {
                summaryColor = ColorUtils.setAlphaComponent(textDefaultColor, 50);
            }
            if (summary != null) summary.setTextColor(summaryColor);
        }
        if ("themes_list_key".equals(getKey()) && icon != null) {
            // When getValue() is null the preview falls back to "modern". getThemePreviewRes also
            // maps any unrecognised value to the modern image.
            String currentTheme = getValue() != null ? getValue().toString() : "modern";
            int previewRes = getThemePreviewRes(currentTheme);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(previewRes);
            icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            // createSelectedBackground(true) always gives the row preview the primary-colored
            // border, because it shows the theme currently stored.
            icon.setBackground(createSelectedBackground(true));
            // dpToPx scales by display density, e.g. 6 dp at density 2.0 is 12 px; the padding
            // insets the cropped image inside the rounded card background.
            icon.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
            android.view.ViewGroup.LayoutParams params = icon.getLayoutParams();
            // getLayoutParams() is null when none have been set on the icon; the 72 dp square is
            // then skipped and the layout's own size applies.
            if (params != null) {
                params.width = dpToPx(72);
                params.height = dpToPx(72);
                icon.setLayoutParams(params);
            }
            if (summary != null) {
                if (getEntry() != null) {
                    summary.setText(getEntry());
                }
                summary.setVisibility(View.VISIBLE);
                // Compound drawables are cleared in both branches, so a reused row view carries no
                // drawable left over from an earlier binding.
                summary.setCompoundDrawablesRelative(null, null, null, null);
            }
        } else {
            if (summary != null) {
                summary.setCompoundDrawablesRelative(null, null, null, null);
            }
        }
    }

    @Override
    public void onClick() {
        if ("themes_list_key".equals(getKey())) {
            showThemeDialog();
            return;
        }
        if ("tick_sound_key".equals(getKey())) {
            // A one-element array lets the item lambda change the pending choice. Nothing is
            // stored until OK; a stored value that matches no entry gives -1 here, and no row
            // starts checked.
            final int[] checkedItem = {getSelectedIndex()};

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

            builder.setSingleChoiceItems(
                    getEntries(),
                    checkedItem[0],
                    (dialog, which) -> {
                        checkedItem[0] = which;
                        // Each tap plays the tapped entry's sound at once, while the stored
                        // preference stays unchanged until OK.
                        StopwatchUtils.playTickSound(getContext(), getEntryValues()[which].toString());
                        AlertDialog alert = (AlertDialog) dialog;
                        ListView lv = alert.getListView();
                        // getChildCount counts only the row views the ListView has laid out, so
                        // only those are restyled; e.g. 10 entries with 6 rows on screen recolors
                        // 6 rows.
                        int count = lv.getChildCount();
                        for (int i = 0; i < count; i++) {
                            // Every row must be an AppCompatCheckedTextView, or this cast throws ClassCastException.
                            AppCompatCheckedTextView child = (AppCompatCheckedTextView) lv.getChildAt(i);
                            // The checked row gets the primary color at full opacity and every
                            // other row the text color at half opacity; the left drawable below
                            // follows with alpha 255 or 127.
                            if (child.isChecked()) {
                                child.setTextColor(StopwatchUtils.colorPrimary);
                                child.setAlpha(1.0f);
                            } else {
                                child.setTextColor(StopwatchUtils.primaryTextColor);
                                child.setAlpha(0.5f);
                            }
                            // Index 0 of getCompoundDrawables() is the left drawable, which may be
                            // null; tinting is then skipped for that row.
                            Drawable icon = child.getCompoundDrawables()[0];
                            if (icon != null) {
                                if (child.isChecked()) {
                                    DrawableCompat.setTint(icon, StopwatchUtils.colorPrimary);
                                    icon.setAlpha(255);
                                } else {
                                    DrawableCompat.setTint(icon, StopwatchUtils.primaryTextColor);
                                    icon.setAlpha(127);
                                }
                            }
                        }
                    }
            );

            builder.setPositiveButton(R.string.ok_btn, (dialog, which) -> {
                // A negative index means no row is checked (e.g. the stored value matched no entry
                // and nothing was tapped), so OK stores nothing.
                if (checkedItem[0] < 0) return;
                String value = getEntryValues()[checkedItem[0]].toString();
                // setValueIndex runs only when callChangeListener(value) returns true, so a rejected value
                // leaves the index unchanged.
                if (callChangeListener(value)) {
                    setValueIndex(checkedItem[0]);
                }
            });
            // Cancel only dismisses; sounds previewed by taps leave the stored value untouched.
            builder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss());
            // The title is passed through Html.fromHtml so that a font tag carrying
            // StopwatchUtils.primaryTextColor colors it.
            builder.setTitle(Html.fromHtml("<font color='" + StopwatchUtils.primaryTextColor + "'>" + getTitle() + "</font>"));

            AlertDialog dialog = builder.create();
            // Tinting the decor view's background with StopwatchUtils.colorBackground recolors the
            // dialog surface; a null background is left as the theme draws it.
            Drawable bg =
                    dialog.getWindow().getDecorView().getBackground();
            if (bg != null) {
                bg.setTint(StopwatchUtils.colorBackground);
            }

            // The same row styling as the item listener runs once the dialog is shown, so the
            // starting selection is highlighted before any tap; both buttons get the text color.
            dialog.setOnShowListener(d -> {
                ListView lv = dialog.getListView();
                int count = lv.getChildCount();
                for (int i = 0; i < count; i++) {
                    AppCompatCheckedTextView child = (AppCompatCheckedTextView) lv.getChildAt(i);
                    if (child.isChecked()) {
                        child.setTextColor(StopwatchUtils.colorPrimary);
                        child.setAlpha(1.0f);
                    } else {
                        child.setTextColor(StopwatchUtils.primaryTextColor);
                        child.setAlpha(0.5f);
                    }
                    Drawable icon = child.getCompoundDrawables()[0];
                    if (icon != null) {
                        if (child.isChecked()) {
                            DrawableCompat.setTint(icon, StopwatchUtils.colorPrimary);
                            icon.setAlpha(255);
                        } else {
                            DrawableCompat.setTint(icon, StopwatchUtils.primaryTextColor);
                            icon.setAlpha(127);
                        }
                    }
                }
                // getButton returns null for a button that does not exist, hence the checks.
                TextView btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (btnNegative != null) btnNegative.setTextColor(StopwatchUtils.primaryTextColor);
                TextView btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btnPositive != null) btnPositive.setTextColor(StopwatchUtils.primaryTextColor);
            });
            dialog.show();
            return;
        }
        // Every other key gets a single-choice list with only a Cancel button; a tap is the
        // commit.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

        builder.setSingleChoiceItems(
                getEntries(),
                getSelectedIndex(),
                (dialog, which) -> {
                    // If callChangeListener returns false the value is not stored, but the dialog
                    // still closes.
                    String value = getEntryValues()[which].toString();
                    if (callChangeListener(value)) {
                        setValueIndex(which);
                    }
                    dialog.dismiss();
                }
        );
        builder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss());
        builder.setTitle(getTitle());

        builder.setTitle(Html.fromHtml("<font color='" + StopwatchUtils.primaryTextColor + "'>" + getTitle() + "</font>"));

        AlertDialog dialog = builder.create();
        Drawable bg =
                dialog.getWindow().getDecorView().getBackground();
        if (bg != null) {
            bg.setTint(StopwatchUtils.colorBackground);
        }
        // Restyles the laid-out rows and the Cancel button once shown, as in the tick dialog.
        dialog.setOnShowListener(d -> {
            ListView lv = dialog.getListView();
            int count = lv.getChildCount();
            for (int i = 0; i < count; i++) {
                AppCompatCheckedTextView child = (AppCompatCheckedTextView) lv.getChildAt(i);
                if (child.isChecked()) {
                    child.setTextColor(StopwatchUtils.colorPrimary);
                    child.setAlpha(1.0f);
                } else {
                    child.setTextColor(StopwatchUtils.primaryTextColor);
                    child.setAlpha(0.5f);
                }

                Drawable icon = child.getCompoundDrawables()[0];
                if (icon != null) {
                    if (child.isChecked()) {
                        DrawableCompat.setTint(icon, StopwatchUtils.colorPrimary);
                    } else {
                        DrawableCompat.setTint(icon, StopwatchUtils.primaryTextColor);
                        icon.setAlpha(127);
                    }
                }
            }
            TextView btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btnNegative != null) btnNegative.setTextColor(StopwatchUtils.primaryTextColor);
        });

        dialog.show();
    }

    /**
     * getValue() must not be null here, since toString() is called on it. A negative result is clamped
     * to 0 in showThemeDialog.
     */
    public final int getSelectedIndex() {
        // findIndexOfValue returns -1 when the value is not among getEntryValues().
        String currentValue = getValue().toString();
        return findIndexOfValue(currentValue);
    }

    /**
     * Adapter for the theme dialog. Each row is a card holding a preview image, a title (with a
     * crown for flip while hideInvalidVisible is true) and a radio button. Being static, it holds
     * its own Context and keeps its own copies of the preview, background and dp helpers.
     */
    public static class ThemePreviewAdapter extends BaseAdapter {
        public final Context context;
        public final CharSequence[] titles;
        public final CharSequence[] values;
        public final LayoutInflater inflater;
        /**
         * Fixed for the adapter's life; a tap closes the dialog, so the check mark never needs to
         * move.
         */
        public final int selectedIndex;
        public final ColorStateList tintList;

        public ThemePreviewAdapter(Context context, CharSequence[] titles,
                                   CharSequence[] values, int selectedIndex) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.titles = titles;
            this.values = values;
            this.selectedIndex = selectedIndex;
            // ColorStateList uses the first matching state set, so state_checked must come before
            // the empty set, which matches every state.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{}
            };
            int[] colors = new int[]{
                    StopwatchUtils.colorPrimary,
                    ColorUtils.setAlphaComponent(StopwatchUtils.primaryTextColor, 120)
            };
            this.tintList = new ColorStateList(states, colors);
        }

        @Override
        public int getCount() {
            // Uses the shorter array so getView never indexes past either one; e.g. 3 titles and 2
            // values show 2 rows.
            return Math.min(titles.length, values.length);
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused as is. Text, colors, alpha, radio state, image and
            // card background are all set on every call, so nothing carries over from an earlier
            // position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_theme_preview_option, parent, false);
            }

            android.widget.ImageView image = convertView.findViewById(R.id.theme_preview_image);
            FrameLayout card = convertView.findViewById(R.id.theme_preview_card);
            TextView title = convertView.findViewById(R.id.theme_preview_title);
            RadioButton radio = convertView.findViewById(R.id.theme_preview_radio);

            CharSequence titleText = titles[position];
            title.setText(appendPremiumIcon(titleText, values[position].toString()));

            boolean isChecked = position == selectedIndex;
            title.setTextColor(isChecked
                    ? StopwatchUtils.colorPrimary
                    : StopwatchUtils.primaryTextColor);
            // Unchecked titles are also dimmed to 75% view alpha, on top of the color change.
            title.setAlpha(isChecked ? 1.0f : 0.75f);
            CompoundButtonCompat.setButtonTintList(radio, tintList);
            radio.setChecked(isChecked);

            // retro and flip map to their own drawables, and any other value, including one not
            // listed, maps to modern.
            int previewRes = getPreviewRes(values[position].toString());
            image.setImageResource(previewRes);
            card.setBackground(createCardBackground(isChecked));
            return convertView;
        }

        /**
         * Same mapping as the outer getThemePreviewRes; the static adapter has no outer instance
         * to call it on.
         */
        public final int getPreviewRes(String theme) {
            if ("retro".equals(theme)) return R.drawable.retro;
            if ("flip".equals(theme)) return R.drawable.flip;
            return R.drawable.modern;
        }

        public final CharSequence appendPremiumIcon(CharSequence title, String theme) {
            // The crown is added only for flip and only while hideInvalidVisible is true, the same
            // condition under which a tap on flip opens the premium screen.
            if (!"flip".equals(theme) || !StopwatchUtils.hideInvalidVisible) {
                return title;
            }
            Drawable crown = AppCompatResources.getDrawable(context, R.drawable.crown_premium_24px);
            // When the drawable cannot be loaded, the plain title is shown.
            if (crown == null) return title;
            // ImageSpan draws the drawable inside its bounds, so they are set to a 14 dp square
            // first.
            int size = dpToPx(14);
            crown.setBounds(0, 0, size, size);
            // Three spaces are appended and the image replaces only the last one, leaving two as a
            // gap; e.g. a 4-character title gives length 7 and a span from 6 to 7.
            SpannableStringBuilder sb = new SpannableStringBuilder(title).append("   ");
            int start = sb.length() - 1;
            sb.setSpan(new ImageSpan(crown, ImageSpan.ALIGN_BOTTOM), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        /**
         * A new rounded rectangle on each call, filled with colorBrownBackground, with a 2 dp
         * border that is primary when selected and the 47% text color otherwise.
         */
        public final Drawable createCardBackground(boolean selected) {
            android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
            drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(dpToPx(14));
            drawable.setColor(context.getResources().getColor(R.color.colorBrownBackground));
            int [] borderColor = new int[] {
                    selected ? StopwatchUtils.colorPrimary : ColorUtils.setAlphaComponent(StopwatchUtils.primaryTextColor, 120)
            };
            drawable.setStroke(dpToPx(2), borderColor[0]);
            return drawable;
        }

        public final int dpToPx(int dp) {
            // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, which Math.round gives
            // as 39.
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Called from onBindViewHolder with "modern" substituted for a null value; unknown names also
     * fall through to the modern preview.
     */
    public final int getThemePreviewRes(String theme) {
        if ("retro".equals(theme)) return R.drawable.retro;
        if ("flip".equals(theme)) return R.drawable.flip;
        return R.drawable.modern;
    }

    /**
     * A new drawable is built on each call, so no two views share one background instance.
     */
    public final Drawable createSelectedBackground(boolean selected) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(14));
        drawable.setColor(getContext().getResources().getColor(R.color.colorBrownBackground));
        int borderColor = selected
                ? StopwatchUtils.colorPrimary
                : ColorUtils.setAlphaComponent(StopwatchUtils.primaryTextColor, 120);
        drawable.setStroke(dpToPx(2), borderColor);
        return drawable;
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * With no context it returns without doing anything; otherwise it starts PremiumActivity from
     * the preference's context.
     */
    public final void openPremium() {
        Context context = getContext();
        if (context == null) return;
        context.startActivity(new Intent(context, PremiumActivity.class));
    }

    /**
     * The same mode goes under both keys: 1 only for flip while hideInvalidVisible is false, 0 for
     * every other theme (e.g. retro gives 0). apply() writes asynchronously.
     */
    public final void persistFocusViewMode(String theme) {
        if (theme == null) return;
        int focusViewMode =
                ("flip".equals(theme) && !StopwatchUtils.hideInvalidVisible) ? 1 : 0;
        getContext().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit()
                .putInt("sw_focus_view_mode", focusViewMode)
                .putInt("tm_focus_view_mode", focusViewMode)
                .apply();
    }

    public final void showThemeDialog() {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // Without entries or values no dialog is shown, and the click does nothing.
        if (entries == null || entryValues == null) return;

        // getSelectedIndex() is -1 when the stored value matches no entry; clamping makes the
        // first card show as checked instead.
        int selectedIndex = Math.max(0, getSelectedIndex());
        ThemePreviewAdapter adapter = new ThemePreviewAdapter(getContext(), entries, entryValues, selectedIndex);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setAdapter(
                adapter,
                (dialog, which) -> {
                    // A position outside entryValues closes the dialog without storing anything.
                    if (which < 0 || which >= entryValues.length) {
                        dialog.dismiss();
                        return;
                    }
                    String value = entryValues[which].toString();
                    // Choosing flip while hideInvalidVisible is true opens the premium screen and
                    // leaves the stored theme and the focus modes unchanged.
                    if ("flip".equals(value) && StopwatchUtils.hideInvalidVisible) {
                        openPremium();
                        dialog.dismiss();
                        return;
                    }
                    if (callChangeListener(value)) {
                        setValueIndex(which);
                        // The focus view mode is written only after callChangeListener accepted the value
                        // and setValueIndex stored it.
                        persistFocusViewMode(value);
                    }
                    dialog.dismiss();
                }
        );
        builder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss());
        builder.setTitle(Html.fromHtml("<font color='" + StopwatchUtils.primaryTextColor + "'>" + getTitle() + "</font>"));

        AlertDialog dialog = builder.create();
        // Unlike the other dialogs, this one checks getWindow() for null before tinting the
        // background.
        if (dialog.getWindow() != null) {
            Drawable bg = dialog.getWindow().getDecorView().getBackground();
            if (bg != null) bg.setTint(StopwatchUtils.colorBackground);
        }
        // This dialog has only a negative button, so only that button is recolored.
        dialog.setOnShowListener(d -> {
            TextView btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btnNegative != null) btnNegative.setTextColor(StopwatchUtils.primaryTextColor);
        });
        dialog.show();
    }
}
