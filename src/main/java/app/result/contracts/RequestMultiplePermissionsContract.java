/*
 * Launches one system request for several runtime permissions and turns the reply into a map from
 * each permission to whether it was granted. createIntent and getSynchronousResult cast the
 * untyped input to a String array and delegate to buildIntent and checkPermissions. buildIntent
 * puts the array into a request intent through the companion, and parseResult later pairs that
 * permissions extra with the grant-result extra. When checkPermissions returns a result instead of
 * null, the activity result machinery delivers it without launching the request.
 */
package app.result.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests several runtime permissions; the result maps each permission to whether it was granted.
 */
public final class RequestMultiplePermissionsContract extends ActivityResultContract {
    /**
     * Shared companion that builds the request intent; the null argument only selects the marker
     * constructor, which forwards to the no-argument one.
     */
    public static final CompanionObject Companion = new CompanionObject(null);

    @Override
    public Intent createIntent(Context context, Object input) {
        // A non-array input fails this cast with a ClassCastException before any intent is built.
        return buildIntent(context, (String[]) input);
    }

    @Override
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        return checkPermissions(context, (String[]) input);
    }

    public Intent buildIntent(Context context, String[] input) {
        // The intent carries only the permissions array, stored under the same key that
        // parseResult reads back.
        return Companion.buildRequestIntent(input);
    }

    // answers at once when nothing is asked or everything is already granted
    public ActivityResultContract.SynchronousResult checkPermissions(Context context, String[] input) {
        if (input.length == 0) {
            return new ActivityResultContract.SynchronousResult(MapsKt.emptyMap());
        }
        // The first permission not granted returns null so the request is launched; with CAMERA
        // granted and RECORD_AUDIO denied, the loop stops at the second.
        for (String permission : input) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        // Sizes the map for the input without rehashing and never below 16; 3 permissions give
        // mapCapacity 5, raised to 16, while 20 give 27.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
        // A LinkedHashMap keeps the input order, and a permission listed twice collapses into one
        // key.
        Map granted = new LinkedHashMap<>(capacity);
        for (String permission : input) {
            Pair pair = TuplesKt.to(permission, Boolean.TRUE);
            granted.put(pair.getFirst(), pair.getSecond());
        }
        return new ActivityResultContract.SynchronousResult(granted);
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // Any code but RESULT_OK, a missing intent or missing extras all return early without
        // reading grants.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        } else if (intent == null) {
            return MapsKt.emptyMap();
        } else {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

            if (grantResults == null || permissions == null) {
                return MapsKt.emptyMap();
            }

            Collection results = new ArrayList<>(grantResults.length);
            for (int grantResult : grantResults) {
                // Every code but PERMISSION_GRANTED counts as denied.
                results.add(grantResult == PackageManager.PERMISSION_GRANTED);
            }

            // Null names are dropped before zipping, and zip stops at the shorter list;
            // permissions [A, null, B] with grants [0, -1] give A=true and B=false, and a later
            // duplicate key overwrites an earlier one.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), results));
        }
    }

    public static final class CompanionObject {
        public CompanionObject(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Uses the same permissions extra key that parseResult reads from the result intent.
         */
        public final Intent buildRequestIntent(String[] permissions) {
            return (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
        }

        public CompanionObject() {
        }
    }
}
