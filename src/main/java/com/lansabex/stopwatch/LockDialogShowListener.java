package com.lansabex.stopwatch;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

/**
 * Stopwatch twin of timer.DialogShowListener: styles the lock dialog's buttons once it is shown and
 * takes over its OK button. OK stores the choices (lockSwArray_size, lockSwArray_0..3) and locks
 * the chosen stopwatch buttons; with nothing chosen the options blink and the dialog stays open.
 */
public class LockDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final SharedPreferences prefs;
    public final ShareDialogAdapter adapter;
    public boolean confirmAllowed = true;

    public LockDialogShowListener(AlertDialog dialog, SharedPreferences prefs, ShareDialogAdapter adapter) {
        this.dialog = dialog;
        this.prefs = prefs;
        this.adapter = adapter;
    }

    @Override
    public void onShow(DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> confirm());
    }

    public final void confirm() {
        if (!confirmAllowed) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lockSwArray_size", adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            editor.putBoolean("lockSwArray_" + i, adapter.getItem(i).isChecked());
        }
        // "Lock start" (the fourth row) alone locks no button.
        int checkedCount = adapter.getCheckedItems().size();
        if (adapter.getItem(3).isChecked()) {
            checkedCount--;
        }

        if (checkedCount > 0) {
            editor.apply();
            Fragment page = MainActivity.activeInstance == null ? null
                    : MainActivity.activeInstance.getSupportFragmentManager().findFragmentByTag(MainActivity.getFragmentTag(0));
            if (page instanceof StopwatchFragment) {
                // Unlock first, so buttons no longer chosen lose their lock icon.
                ((StopwatchFragment) page).showPausedState();
                ((StopwatchFragment) page).restoreLockState(prefs);
            }
            dialog.dismiss();
        } else {
            confirmAllowed = false;
            setHighlighted(true);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setHighlighted(false);
                confirmAllowed = true;
            }, 350);
        }
    }

    public final void setHighlighted(boolean highlighted) {
        for (int i = 0; i < 3; i++) {
            adapter.getItem(i).setHighlighted(highlighted);
        }
        adapter.notifyDataSetChanged();
    }
}
