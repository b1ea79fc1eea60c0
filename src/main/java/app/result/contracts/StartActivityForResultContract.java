/*
 * Passes the caller's intent through unchanged as the launch intent, then hands back the result
 * code and data intent uninterpreted in an ActivityResult. getSynchronousResult is not overridden
 * here, so every input is launched.
 */
package app.result.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Starts the given intent as is and wraps the result code and data it returns.
 */
public final class StartActivityForResultContract extends ActivityResultContract {

    public static final CompanionObject Companion = new CompanionObject(null);

    @Override
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (Intent) input);
    }

    public Intent buildIntent(Context context, Intent input) {
        // The same Intent object is returned, so the action and extras the caller set reach the
        // started activity.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // Any result code, including a cancellation, is wrapped as is, and the intent may be null.
        return new ActivityResult(resultCode, intent);
    }

    public static final class CompanionObject {
        public CompanionObject(DefaultConstructorMarker marker) {
            this();
        }

        public CompanionObject() {
        }
    }
}
