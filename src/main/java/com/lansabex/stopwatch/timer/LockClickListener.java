/*
 * Handles the lock dialog's confirm button. It saves each option's checked state, then either
 * applies the lock to the timer screen and closes the dialog, or blinks the first three options
 * when no lockable part is chosen. The shared confirmFlag gates clicks: it goes false when a blink
 * starts, BlinkRunnable clears the highlight after 200 ms, and ResetFlagRunnable sets the flag
 * back 150 ms after that.
 */
package com.lansabex.stopwatch.timer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;

public class LockClickListener implements View.OnClickListener {
    public final DialogShowListener dialogListener;
    public final boolean[] confirmFlag;

    public LockClickListener(DialogShowListener dialogListener, boolean[] confirmFlag) {
        this.dialogListener = dialogListener;
        this.confirmFlag = confirmFlag;
    }

    @Override
    public void onClick(View v) {
        // Clicks during a blink are dropped, so repeated taps cannot stack delayed runnables.
        if (!confirmFlag[0]) {
            return;
        }

        SharedPreferences.Editor editor = dialogListener.prefs.edit();
        // Stores the count next to one boolean per index; four items give lockTmArray_0 to
        // lockTmArray_3.
        editor.putInt("lockTmArray_size", dialogListener.adapter.getCount());
        for (int i = 0; i < dialogListener.adapter.getCount(); i++) {
            editor.putBoolean("lockTmArray_" + i, dialogListener.adapter.getItem(i).isChecked());
        }

        // the fourth entry alone does not count as a locked part
        int checkedCount = dialogListener.adapter.getCheckedItems().size();
        if (dialogListener.adapter.getItem(3).isChecked()) {
            checkedCount--;
        }

        // With only item 3 checked the count is 1 - 1 = 0, which takes the blink branch; items 0
        // and 3 give 1 and lock.
        if (checkedCount > 0) {
            TimerFragment.setLockedStatic(dialogListener.fragment, true);

            if (dialogListener.adapter.getItem(0).isChecked()) {
                TimerFragment.getIconView(dialogListener.fragment).setAlpha(.5F);
                TimerFragment.getIconView(dialogListener.fragment).setImageResource(R.drawable.baseline_lock_24);
            }

            if (dialogListener.adapter.getItem(1).isChecked()) {
                TimerFragment.getResetButton(dialogListener.fragment).setImageResource(R.drawable.outline_lock_24);
            }

            if (dialogListener.adapter.getItem(2).isChecked()) {
                TimerFragment.getBottomButton(dialogListener.fragment).setImageResource(R.drawable.outline_lock_24);
            }

            TimerFragment.refreshFocusMode(dialogListener.fragment);
            // The edits are applied only on this branch; the blink branch never applies the
            // editor.
            editor.apply();
            MainActivity.activeInstance.invalidateOptionsMenu();

            TimerFragment.finishTimerUi(dialogListener.fragment);
            // apply updates the in-memory preferences at once, so restoreLockState already sees
            // the states saved above.
            dialogListener.fragment.restoreLockState(dialogListener.prefs);
            dialogListener.dialog.dismiss();
        } else {
            // nothing selected: briefly highlight the options and ignore clicks meanwhile
            confirmFlag[0] = false;

            dialogListener.adapter.getItem(0).setHighlighted(true);
            dialogListener.adapter.getItem(1).setHighlighted(true);
            dialogListener.adapter.getItem(2).setHighlighted(true);
            dialogListener.adapter.notifyDataSetChanged();

            // The highlight stays for 200 ms before BlinkRunnable clears it.
            new Handler(Looper.getMainLooper()).postDelayed(new BlinkRunnable(this), 200);
        }
    }
}
