/*
 * Styles the lock dialog's two buttons once it is shown and takes over the positive button's
 * clicks. LockClickListener and the runnables it schedules read the fragment, dialog, preferences
 * and adapter back through this listener.
 */
package com.lansabex.stopwatch.timer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.lansabex.stopwatch.ShareDialogAdapter;

public class DialogShowListener implements DialogInterface.OnShowListener {
    public final TimerFragment fragment;
    public final AlertDialog dialog;
    public final SharedPreferences prefs;
    public final ShareDialogAdapter adapter;

    public DialogShowListener(TimerFragment fragment, AlertDialog dialog, SharedPreferences prefs, ShareDialogAdapter adapter) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.prefs = prefs;
        this.adapter = adapter;
    }

    @Override
    public void onShow(DialogInterface di) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);

        // A one-element array lets the click listener and the delayed runnables flip one shared
        // flag; it starts true, so the first click is accepted.
        boolean[] confirmFlag = {true};
        // Buttons exist only after show, and a listener set on the button itself replaces the
        // dialog's default handling, so the dialog stays open until onClick dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new LockClickListener(this, confirmFlag));
    }
}
