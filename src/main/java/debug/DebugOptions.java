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

    public static boolean isAvailable(Context context) {
        return MainActivity.isDebuggable(context);
    }

    /**
     * Shows the switch; OK stores it and marks the settings as changed, so MainActivity is
     * restarted with it when the settings are left.
     */
    public static void open(SettingsActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        CharSequence[] titles = {activity.getString(R.string.debug_use_test_ads)};
        boolean[] checked = {prefs.getBoolean("debug_use_test_ads", false)};
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.debug_title)
                .setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok_btn, (dialog, which) -> {
                    prefs.edit().putBoolean("debug_use_test_ads", checked[0]).apply();
                    SettingsActivity.setSettingsChanged(true);
                })
                .setNegativeButton(R.string.cancel_btn, null)
                .show();
    }
}
