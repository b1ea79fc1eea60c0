package debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lansabex.stopwatch.MainActivity;
import com.lansabex.stopwatch.R;
import com.lansabex.stopwatch.settings.SettingsActivity;

/**
 * The developer options behind the "Debug" row of the settings headers: the test ad units, stored
 * in the "MainActivity" preferences, where MainActivity reads them and honours them only on a
 * debuggable build; the row is offered only there. No switch here passes the purchase check.
 */
public class DebugOptions {

    private static final String[] KEYS = {"debug_use_test_ads"};

    public static boolean isAvailable(Context context) {
        return MainActivity.isDebuggable(context);
    }

    /**
     * Shows the switches; OK stores them and marks the settings as changed, so MainActivity is
     * restarted with them when the settings are left.
     */
    public static void open(SettingsActivity activity) {
        if (!isAvailable(activity)) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        CharSequence[] titles = {activity.getString(R.string.debug_use_test_ads)};
        boolean[] checked = new boolean[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            checked[i] = prefs.getBoolean(KEYS[i], false);
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.debug_title)
                .setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok_btn, (dialog, which) -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (int i = 0; i < KEYS.length; i++) {
                        editor.putBoolean(KEYS[i], checked[i]);
                    }
                    editor.apply();
                    SettingsActivity.setSettingsChanged(true);
                })
                .setNegativeButton(R.string.cancel_btn, null)
                .show();
    }
}
