/*
 * Binds a list of timer snapshots to expandable RecyclerView rows and wires each row's controls to
 * the TimerListFragment passed in. setItems fills the backing list, and bindRow (reached through
 * onBindViewHolder) attaches or rebinds a TimerController kept as the row view's tag. bindRow also
 * colors the row from the timer color and installs click handlers that read the current timer back
 * from that controller. Expanding a row by its button collapses the row expanded before, which
 * selectedPosition and the selected holder, layout and expandable fields record. The vibrator and
 * recyclerView stored by onAttachedToRecyclerView are used by the tap handlers and the expansion
 * callback.
 */
package com.lansabex.stopwatch.timer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.PremiumActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.StopwatchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class TimerAdapter extends RecyclerView.Adapter
        implements ExpandableLayout.OnExpansionUpdateListener {

    public final Context context;
    public final TimerListFragment actionListener;
    /**
     * Backing list for the adapter; getItems hands out this same list, so edits made through it
     * are not announced to the RecyclerView.
     */
    public final List<TimerModel.TimerSnapshot> items = new ArrayList<>();
    /**
     * Adapter position of the expanded row, or -1 when none is; bindRow compares each holder's
     * position with it to restore the expanded state when a row is rebound.
     */
    public int selectedPosition = -1;
    /**
     * Button, holder and expandable layout of the row last expanded by a tap, kept so a tap on
     * another row can collapse it and reset its button background; cleared when that row is
     * collapsed by its own button.
     */
    public RelativeLayout selectedLayout;
    public TimerViewHolder selectedHolder;
    public ExpandableLayout expandableLayout;
    public RecyclerView recyclerView;
    /**
     * Position the expansion callback scrolls to, set when a row is expanded.
     */
    public int scrollPosition;
    /**
     * vibrator and recyclerView are assigned only in onAttachedToRecyclerView(). The tap handlers and the expansion
     * callback use them.
     */
    public Vibrator vibrator;



    /* Public API */

    public TimerAdapter(Context context, TimerListFragment actionListener) {
        this.context = context;
        this.actionListener = actionListener;
        // Stable ids come from getItemId, which returns the timer id, so ids must be unique within
        // the list for RecyclerView to track rows across updates and moves.
        setHasStableIds(true);
    }



    // Alarm icon color (white or black when the timer color matches the background)
    public final void applyIconColor(TimerViewHolder holder,
                                TimerModel.TimerSnapshot item,
                                boolean isDue) {

        // Rows whose layout has no alarm indicator are left untouched.
        if (holder.alarmIndicator == null) {
            return;
        }

        // hide the icon
        if (!isDue) {
            holder.alarmIndicator.setVisibility(View.GONE);
            // The filter is cleared so a reused holder does not keep the previous timer's tint.
            holder.alarmIndicator.clearColorFilter();
            return;
        }

        // When the timer color matches the background, use white or black instead
        int alarmColor = (StopwatchUtils.colorBackground == item.color) ? (StopwatchUtils.isNotVeryLight(item.color)
                ? Color.WHITE
                : Color.BLACK) : item.color;

        // For example, a timer whose color equals the background gets a white badge when that
        // color is not very light and a black one otherwise; any other color is used as is.
        holder.alarmIndicator.setColorFilter(alarmColor);
        holder.alarmIndicator.setVisibility(View.VISIBLE);
    }



    // Alarm blinking logic
    public final void updateBlink(TimerViewHolder holder, boolean shouldBlink) {
        // Clearing the animation and restoring alpha first is needed because holders are reused:
        // without it a row rebound to a non-ringing timer would keep blinking or stay faded.
        holder.durationText.clearAnimation();
        holder.durationText.setAlpha(1f);

        if (!shouldBlink) {
            return;
        }

        // Slow fade between 1.0 and 0.2
        Animation blink = new AlphaAnimation(1f, 0.2f);
        // Each fade takes 450 ms and REVERSE plays it back to full, so one dim-and-return cycle
        // lasts 900 ms and repeats until cleared.
        blink.setDuration(450);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        holder.durationText.startAnimation(blink);
    }



    public void moveItem(int fromPosition, int toPosition) {
        // Swaps the two entries and reports a move; for adjacent positions a swap and a move give
        // the same order. Positions outside the list make Collections.swap throw
        // IndexOutOfBoundsException.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }



    public List<TimerModel.TimerSnapshot> getItems() {
        return items;
    }



    public void setItems(List<TimerModel.TimerSnapshot> newItems) {
        // The entries are copied rather than keeping newItems, and a null argument just empties
        // the list.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Every row is rebound, which also refreshes the delete button state that depends on the
        // item count.
        notifyDataSetChanged();
    }



    public final void bindStatusIcons(
            TimerViewHolder holder,
            TimerModel.TimerSnapshot item
    ) {
        // Ringing comes from AlarmReceiver by timer id, while running and paused come from the
        // snapshot.
        boolean ringing = AlarmReceiver.isTimerActive(item.id);
        boolean running = item.isRunning();
        boolean paused = item.isPausing();

        // Blinking needs a ringing timer that is neither running nor paused, while isDue needs one
        // that is running or paused, so the blink and the alarm badge never show together.
        boolean shouldBlink = ringing && !running && !paused;
        boolean isDue = isDue(item, ringing, running || paused);

        // clear animations
        holder.timerToMainButton.clearAnimation();

        // ringing state on the arc
        holder.arcWidget.setRinging(ringing);

        // alarm badge color
        applyIconColor(holder, item, isDue);
        updateBlink(holder, shouldBlink);


        // main screen indicator
        long selectedId = TimerFragment.timerData != null
                ? TimerFragment.timerData.id
                : -1;

        // The row of the timer shown on the main screen gets the swap icon in the timer color, or
        // white or black when that color equals the background; every other row gets a faint arrow
        // in the primary text color.
        if (item.id == selectedId) {
            holder.timerToMainButton.setImageResource(R.drawable.ic_swap_horiz_24dp);

            if (StopwatchUtils.colorBackground == item.color) {
                if (StopwatchUtils.isNotVeryLight(item.color)) {
                    holder.timerToMainButton.setColorFilter(Color.WHITE);
                } else {
                    holder.timerToMainButton.setColorFilter(Color.BLACK);
                }
            } else {
                holder.timerToMainButton.setColorFilter(item.color);
            }
            holder.timerToMainButton.setAlpha(1f);
        } else {
            holder.timerToMainButton.setImageResource(R.drawable.ic_keyboard_arrow_left_24dp);
            holder.timerToMainButton.setColorFilter(StopwatchUtils.primaryTextColor);
            holder.timerToMainButton.setAlpha(0.2f);
        }
    }



    public final boolean isDue(TimerModel.TimerSnapshot item,
                          boolean ringing,
                          boolean activeRun) {
        // Only a ringing timer that is running or paused can be due.
        if (!ringing || !activeRun) {
            return false;
        }

        long planned = item.loopTotal;

        // A loopTotal of 0 counts as due at once, a negative one never, and a positive one once
        // loopCount reaches it: with loopTotal 3, loopCount 2 gives false and 3 gives true.
        if (planned == 0L) {
            return true;
        }

        if (planned < 0L) {
            return false;
        }

        return item.loopCount >= planned;
    }



    /* RecyclerView row bind */

    public void bindRow(final TimerViewHolder holder, final int position) {

        // bind data
        final TimerModel.TimerSnapshot item = items.get(position);
        // The controller is cached as the tag of holder.itemView and rebound to the new item when the row
        // is reused.
        TimerController controller = (TimerController) holder.itemView.getTag();

        // A reused row keeps its controller and only rebinds it; a fresh row creates one and
        // stores it, so the click handlers below can always fetch it from the tag.
        if (controller != null) {
            controller.bind(item);
        } else {
            controller = new TimerController(holder.itemView, item);
            holder.itemView.setTag(controller);
        }

        // White or black chosen for contrast against the timer color, used for the switch, the
        // icons and the divider on the colored panel.
        int primaryColor = StopwatchUtils.isNotVeryLight(item.color)
                ? Color.WHITE
                : Color.BLACK;

        // floating window toggle switch
        holder.floatingSwitch.setOnCheckedChangeListener(null);

        boolean isActive = TimerFloatingService.activeIds.contains(item.id);
        // The old listener is removed just above before setChecked; otherwise restoring the
        // checked state of a reused row would fire the previous item's listener and start or hide
        // a floating window.
        holder.floatingSwitch.setChecked(isActive);
        setOverlayIcon(holder, isActive, StopwatchUtils.primaryTextColor);

        holder.floatingSwitch.setOnCheckedChangeListener((v, isChecked) -> {

            Intent i = new Intent(context, TimerFloatingService.class);
            // The service learns which timer to show or hide from the dataId extra.
            i.putExtra("dataId", item.id);

            if (isChecked) {
                // open the premium screen instead
                if ((StopwatchUtils.hideInvalidVisible)) {
                    // Unchecking here re-enters this listener with isChecked false, so the hide
                    // branch also runs before the premium screen opens.
                    v.setChecked(false);
                    Intent premiumIntent = new Intent(context, PremiumActivity.class);
                    context.startActivity(premiumIntent);
                } else {
                    // permission check
                    if (!Settings.canDrawOverlays(context)) {
                        // Without overlay permission the switch is turned back off, which again
                        // runs the hide branch, and a dialog offers the system overlay settings
                        // page for this package instead of starting the service.
                        v.setChecked(false);

                        int triggerColor = StopwatchUtils.colorPrimary;
                        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(context);
                        b.setTitle(R.string.overlay_permission);

                        Drawable d = AppCompatResources.getDrawable(context, R.drawable.baseline_layers_24);
                        if (d != null) {
                            d = DrawableCompat.wrap(d);
                            DrawableCompat.setTint(d, triggerColor);
                            b.setIcon(d);
                        }

                        b.setMessage(R.string.overlay_permission_explain)
                                .setPositiveButton(R.string.open_settings,
                                        (dialogInterface, which) -> {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:" + context.getPackageName())
                                            );
                                            // NEW_TASK lets the settings screen start even when
                                            // context is not an activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                        })
                                .setNegativeButton(R.string.cancel_btn, null);

                        // The dialog background takes the background color when chooseTextColors
                        // accepts it, otherwise the primary text color.
                        int textColor = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                                ? StopwatchUtils.colorBackground
                                : StopwatchUtils.primaryTextColor;

                        AlertDialog alertDialog = b.create();

                        if (b.getBackground() != null) {
                            b.getBackground().setTint(textColor);
                        }

                        // Buttons are colored in the show listener because AlertDialog.getButton
                        // returns null until the dialog has been shown.
                        alertDialog.setOnShowListener(dialog -> {
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                        });
                        alertDialog.show();
                    } else {
                        // Only with the permission granted does the service receive the show
                        // intent.
                        context.startService(i);
                    }

                    // update background for expand button (opacity 10%)
                    if (v.isChecked()) {
                        // Reached also after the switch was turned back off for missing
                        // permission, so the highlight is set only when the window was really
                        // requested.
                        holder.expandButton.setBackgroundColor(452984831);
                    }
                }
            } else {
                // Turning the switch off sends ACTION_HIDE for the same timer id.
                i.setAction("ACTION_HIDE");
                context.startService(i);

                // The expanded row keeps its highlighted button; other rows lose it.
                if (holder.getBindingAdapterPosition() != selectedPosition) {
                    holder.expandButton.setBackgroundColor(0);
                }
            }

            // The name icon follows the final switch state, which can differ from isChecked when a
            // branch above unchecked it.
            setOverlayIcon(holder, v.isChecked(), StopwatchUtils.primaryTextColor);
        });

        // floatingSwitch styling
        int disabledColor = (primaryColor & 0x00_FF_FF_FF) | 0x80_00_00_00; // opacity 50%
        // Masking with 0x00FFFFFF keeps the RGB of primaryColor and the OR sets the alpha: for
        // white, disabled becomes 0x80FFFFFF, enabled 0xFFFFFFFF and track 0x50FFFFFF.
        int enabledColor = (primaryColor & 0x00_FF_FF_FF) | 0xFF_00_00_00; // opaque 100%
        int trackColor = (primaryColor & 0x00_FF_FF_FF) | 0x50_00_00_00; // opacity 30%

        // A ColorStateList uses the first spec that matches, so the checked state must come before
        // the empty default entry.
        ColorStateList thumb = new ColorStateList(
                new int[][]{
                        { android.R.attr.state_checked},
                        {}
                },
                new int[]{
                        primaryColor,
                        disabledColor
                }
        );

        // Both track entries are 0, so the track is tinted fully transparent in either state.
        ColorStateList track = new ColorStateList(
                new int[][]{
                        {android.R.attr.state_checked},
                        {}
                },
                new int[]{
                        0,
                        0
                }
        );

        ColorStateList dec = new ColorStateList(
                new int[][]{
                        { android.R.attr.state_checked},
                        {}
                },
                new int[]{
                        enabledColor,
                        disabledColor
                }
        );

        holder.floatingSwitch.setThumbTintList(thumb);
        holder.floatingSwitch.setTrackTintList(track);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holder.floatingSwitch.setTrackDecorationTintList(dec);
        }

        // Index 0 of the relative compound drawables is the start drawable.
        Drawable start = holder.floatingSwitch.getCompoundDrawablesRelative()[0];

        if (start != null) {
            // wrap and mutate give this row its own drawable state, so tinting it does not change
            // the same icon in other rows.
            start = DrawableCompat.wrap(start).mutate();
            DrawableCompat.setTint(start, primaryColor);
            holder.floatingSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds(start, null, null, null);
        }

        // status icons
        bindStatusIcons(holder, item);

        // The stop button is shown and made opaque while the alarm for this timer is active.
        if (AlarmReceiver.isTimerActive(item.id)) {
            holder.timerStopButton.setVisibility(View.VISIBLE);
            holder.timerStopButton.setAlpha(1f);
        }

        // disable delete button for last remaining item
        if (getItemCount() <= 1) {
            // Disabling delete when one or no timer is left keeps the list from being emptied
            // through this button.
            holder.timerDeleteButton.setEnabled(false);
            holder.timerDeleteButton.setAlpha(0.4f);
        } else {
            holder.timerDeleteButton.setEnabled(true);
            holder.timerDeleteButton.setAlpha(1f);
        }

        holder.timerEditButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap handler passes the row view or the controller's timer to
                        // actionListener and vibrates for 40 ms when vibrateOnTapEnabled is set.
                        actionListener.editTimerView(holder.itemView);
                        if (MainActivity.vibrateOnTapEnabled) {
                            vibrator.vibrate(40);
                        }
                    }
                }
        );

        holder.timerDuplicateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Duplicates the controller's current timer rather than the snapshot bound
                        // here, then collapses the row and clears the selection.
                        actionListener.reAddTimer(((TimerController) holder.itemView.getTag()).getTimer());
                        Snackbar snackbar = Snackbar.make(v, context.getResources().getString(R.string.new_copy)
                                + ": " + item.name, Snackbar.LENGTH_LONG);
                        View view2 = snackbar.getView();
                        TextView textView = view2.findViewById(R.id.snackbar_text);
                        // The snackbar takes the timer color, with white or black text chosen by
                        // that color's lightness.
                        view2.getBackground().setTint(item.color);

                        if (StopwatchUtils.isNotVeryLight(item.color)) {
                            textView.setTextColor(Color.WHITE);
                        } else {
                            textView.setTextColor(Color.BLACK);
                        }

                        snackbar.show();
                        holder.expandableLayout.collapse();
                        holder.expandButton.setBackgroundColor(0);
                        selectedPosition = -1;

                        if (MainActivity.vibrateOnTapEnabled) {
                            vibrator.vibrate(40);
                        }
                    }
                }
        );

        // icon colors in “expanded” panel
        Drawable deleteIcon = holder.timerDeleteButton.getDrawable();
        // Same wrap-and-mutate tinting as the switch icon, applied to each of the three panel
        // buttons.
        if (deleteIcon != null) {
            deleteIcon = DrawableCompat.wrap(deleteIcon).mutate();
            DrawableCompat.setTint(deleteIcon, primaryColor);
            holder.timerDeleteButton.setImageDrawable(deleteIcon);
        }

        Drawable editIcon = holder.timerEditButton.getDrawable();
        if (editIcon != null) {
            editIcon = DrawableCompat.wrap(editIcon).mutate();
            DrawableCompat.setTint(editIcon, primaryColor);
            holder.timerEditButton.setImageDrawable(editIcon);
        }

        Drawable dupIcon = holder.timerDuplicateButton.getDrawable();
        if (dupIcon != null) {
            dupIcon = DrawableCompat.wrap(dupIcon).mutate();
            DrawableCompat.setTint(dupIcon, primaryColor);
            holder.timerDuplicateButton.setImageDrawable(dupIcon);
        }

        holder.deleteDivider.setBackgroundColor(trackColor);

        holder.timerDeleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the controller's current timer and clears selectedPosition so no
                        // row is restored as expanded on the next bind.
                        actionListener.deleteTimer(((TimerController) holder.itemView.getTag()).getTimer());
                        selectedPosition = -1;

                        if (MainActivity.vibrateOnTapEnabled) {
                            vibrator.vibrate(40);
                        }
                    }
                }
        );

        // expandable layout setup
        boolean expanded = holder.getBindingAdapterPosition() == selectedPosition;
        // setExpanded without animation snaps a reused row to the right state instead of animating
        // from the previous item's state.
        holder.expandButton.setSelected(expanded);
        holder.expandableLayout.setExpanded(expanded, false);

        // icon-button background (opacity 10%)
        holder.expandButton.setBackgroundColor(0);
        // The button background is reset first and then highlighted while the floating window
        // switch is on, so a reused row does not keep the old highlight.
        if (holder.floatingSwitch.isChecked()) {
            holder.expandButton.setBackgroundColor(452984831);
        }

        // Every row reports to this adapter, whose callback scrolls to the row expanded last.
        holder.expandableLayout.setOnExpansionUpdateListener(this);

        // buttons container in the timer color
        holder.buttonsContainer.setBackgroundColor(item.color);

        // click listeners
        holder.expandButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, since the position at bind can be
                        // stale after moves, inserts or deletes.
                        int clickedPosition = holder.getBindingAdapterPosition();

                        // Tapping the expanded row again collapses it and forgets it.
                        if (clickedPosition == selectedPosition) {
                            selectedPosition = -1;
                            holder.expandableLayout.collapse();

                            // update background for expand button
                            if (holder.floatingSwitch.isChecked()) {
                                holder.expandButton.setBackgroundColor(452984831); // icon-button background (opacity 10%)
                            } else {
                                holder.expandButton.setBackgroundColor(0);
                            }

                            selectedHolder = null;
                            selectedLayout = null;
                            expandableLayout = null;
                        } else {
                            holder.expandableLayout.expand();

                            // update background for expand button
                            holder.expandButton.setBackgroundColor(452984831); // icon-button background (opacity 10%)
                            // scrollPosition is set here so the expansion callback scrolls to this
                            // row.
                            selectedPosition = clickedPosition;
                            scrollPosition = clickedPosition;

                            // Collapse previous expandable layout
                            if ((expandableLayout != null) && (expandableLayout != holder.expandableLayout)) {
                                // Only a layout from a different row is collapsed; that row's
                                // button stays highlighted when its floating switch is on.
                                expandableLayout.collapse();

                                // Update icon background
                                if ((selectedHolder != null) && selectedHolder.floatingSwitch.isChecked()) {
                                    // icon-button background (opacity 10%)
                                    selectedLayout.setBackgroundColor(452984831);
                                } else {
                                    selectedLayout.setBackgroundColor(0);
                                }
                            }

                            selectedLayout = holder.expandButton;
                            expandableLayout = holder.expandableLayout;
                            selectedHolder = holder;
                        }

                        if (MainActivity.vibrateOnTapEnabled) {
                            vibrator.vibrate(40);
                        }
                    }
                }
        );

        holder.timerToMainButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands this timer to the main screen through static fields, switches the
                        // pager to page 2, and saves the id and color in the timerPrefs file.
                        MainActivity.lapCountText = item.name;
                        TimerFragment.timerData = ((TimerController) holder.itemView.getTag()).getTimer();
                        MainActivity.viewPager.setCurrentItem(2);

                        // Remember the selected timer
                        SharedPreferences sharedPreferences = holder.itemView.getContext().getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("selectedTimerId", TimerFragment.timerData.id);
                        editor.putInt("selectedTimerColor", TimerFragment.timerData.color);
                        editor.apply();

                        // The main screen is then brought in line with the timer's state: running
                        // resumes, paused pauses, anything else resets it.
                        if (((TimerController) holder.itemView.getTag()).getTimer().isRunning()) {
                            actionListener.resumeTimer(TimerFragment.timerData);
                        } else if (((TimerController) holder.itemView.getTag()).getTimer().isPausing()) {
                            actionListener.pauseTimer(TimerFragment.timerData);
                        } else {
                            actionListener.resetTimer(TimerFragment.timerData, true);
                        }

                        if (MainActivity.vibrateOnTapEnabled) {
                            vibrator.vibrate(40);
                        }
                    }
                }
        );

        holder.arcWidget.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // State is read from the controller's timer, which can be newer than the
                        // snapshot bound with this row.
                        TimerModel.TimerSnapshot timerData = ((TimerController) holder.itemView.getTag()).getTimer();

                        // The ringing check must come first. Otherwise an idle ringing timer would
                        // fall through to startTimerView.
                        if (AlarmReceiver.isTimerActive(timerData.id) && !timerData.isRunning() && !timerData.isPausing()) {
                            actionListener.resetTimerView(holder.itemView);
                        } else if (timerData.isRunning()) {
                            actionListener.pauseTimerView(holder.itemView);
                        } else if (timerData.isPausing()) {
                            actionListener.resumeTimerView(holder.itemView);
                        } else{
                            actionListener.startTimerView(holder.itemView);
                        }

                        if (MainActivity.vibrateOnTapEnabled) {
                            vibrator.vibrate(40);
                        }
                    }
                }
        );

        holder.timerStopButton.setColorFilter(StopwatchUtils.primaryTextColor);
        holder.timerStopButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stopping the alarm goes through a reset of the row's timer.
                        actionListener.resetTimerView(holder.itemView);

                        if (MainActivity.vibrateOnTapEnabled) {
                            vibrator.vibrate(40);
                        }
                    }
                }
        );
    }

    // Overlay icon logic
    public final void setOverlayIcon(TimerViewHolder holder, boolean isVisible, int primaryColor) {
        if (isVisible) {
            // Load the overlay icon
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.baseline_layers_24);
            // setCompoundDrawablesRelative draws nothing without bounds, so the icon is sized to
            // floating_icon_size; if loading fails, the null icon clears the start drawable.
            if (icon != null) {
                icon = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTint(icon, primaryColor);
                int iconSize = context.getResources().getDimensionPixelSize(R.dimen.floating_icon_size);
                icon.setBounds(0, 0, iconSize, iconSize);
            }

            // Set the icon as the start compound drawable
            holder.nameText.setCompoundDrawablesRelative(icon, null, null, null);
            // 4 dp converted to pixels: at density 2.0 this gives 8 px, and the int cast drops any
            // fraction.
            int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
            holder.nameText.setCompoundDrawablePadding(padding);
        } else {
            // Remove the icon
            holder.nameText.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    /* ExpandableLayout callback */

    @Override
    public void onExpansionUpdate(float expansionFraction, int state) {
        // keep the expanding row in view
        if (state == 2) {
            // scrollPosition holds the row last expanded by its button.
            recyclerView.smoothScrollToPosition(scrollPosition);
        }
    }

    /* RecyclerView overrides */

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The timer id serves as the stable id enabled in the constructor.
        return items.get(position).id;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        recyclerView = rv;
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout params from the XML apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.timer_row, parent, false);
        return new TimerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The adapter is declared raw, so the holder is cast to TimerViewHolder, which
        // onCreateViewHolder always returns.
        bindRow((TimerViewHolder) holder, position);
    }
}
