package app.result.contracts;

import android.content.Context;
import android.content.Intent;

import ia.l_2;
import ia.q_2;

import ja.f0_2;
import ja.g0_2;
import ja.w_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ya.h_2;

/**
 * Requests several runtime permissions; the result maps each permission to whether it was granted.
 */
public final class RequestMultiplePermissionsContract extends d.a_2 {
    public static final CompanionObject Companion = new CompanionObject(null);

    @Override
    public Intent a(Context context, Object input) {
        return buildIntent(context, (String[]) input);
    }

    @Override
    public d.a_2.a_3 b(Context context, Object input) {
        return checkPermissions(context, (String[]) input);
    }

    public Intent buildIntent(Context context, String[] input) {
        return Companion.buildRequestIntent(input);
    }

    // answers at once when nothing is asked or everything is already granted
    public d.a_2.a_3 checkPermissions(Context context, String[] input) {
        // An empty request returns here without checking or launching anything.
        if (input.length == 0) {
            return new d.a_2.a_3(g0_2.g());
        }
        for (String permission : input) {
            // One permission failing this check returns null, and no map is built.
            if (i0.a_2.a(context, permission) != 0) {
                return null;
            }
        }
        int capacity = cb.e_2.b(f0_2.d(input.length), 16);
        Map granted = new LinkedHashMap<>(capacity);
        for (String permission : input) {
            l_2 pair = q_2.a(permission, Boolean.TRUE);
            // Duplicate names collapse into one key. The map keeps input order.
            granted.put(pair.c(), pair.d());
        }
        return new d.a_2.a_3(granted);
    }

    @Override
    public Map c(int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK. Any other code, a missing intent or missing extras all return
        // early without reading grants.
        if (resultCode != -1) {
            return g0_2.g();
        } else if (intent == null) {
            return g0_2.g();
        } else {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");

            if (grantResults == null || permissions == null) {
                return g0_2.g();
            }

            Collection results = new ArrayList<>(grantResults.length);
            for (int grantResult : grantResults) {
                // 0 is PackageManager.PERMISSION_GRANTED; every other code counts as denied.
                results.add(grantResult == 0);
            }

            return g0_2.n(w_2.U(ja.l_2.u(permissions), results));
        }
    }

    public static final class CompanionObject {
        /**
         * The marker argument is ignored and only chains to the no-arg constructor.
         */
        public CompanionObject(h_2 marker) {
            this();
        }

        /**
         * Uses the same permissions extra key that c reads from the result intent.
         */
        public final Intent buildRequestIntent(String[] permissions) {
            Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
            return intent;
        }

        public CompanionObject() {
        }
    }
}
