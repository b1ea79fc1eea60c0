package app.result.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

/**
 * Requests a single runtime permission; the result tells whether it was granted.
 */
public final class RequestPermissionContract extends ActivityResultContract {

    @Override
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (String) input);
    }

    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        return checkPermission(context, (String) input);
    }

    public Intent buildIntent(Context context, String input) {
        // Wraps the single permission in a one-element array so both contracts share one request
        // format.
        String[] permissions = new String[]{input};
        return RequestMultiplePermissionsContract.Companion.buildRequestIntent(permissions);
    }

    public ActivityResultContract.SynchronousResult checkPermission(Context context, String input) {
        // Only a granted permission answers at once, with true. Anything else returns null.
        if (ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) {
            return new ActivityResultContract.SynchronousResult(Boolean.TRUE);
        }
        return null;
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        // Granted only with RESULT_OK, an intent and at least one PERMISSION_GRANTED entry. A
        // cancelled request reports false.
        if (intent != null && resultCode == Activity.RESULT_OK) {
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            boolean granted = false;
            if (grantResults != null) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
            }
            return granted;
        }
        return Boolean.FALSE;
    }
}
