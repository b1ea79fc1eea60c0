/*
 * Wraps an IntentSenderRequest in an intent with a fixed action so the activity result machinery
 * can launch the sender, then returns the raw result code and data. createIntent casts the untyped
 * input and delegates to buildIntent, and parseResult does no interpretation.
 */
package app.result.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Launches an intent sender request and wraps the result code and data it returns.
 */
public final class StartIntentSenderForResultContract extends ActivityResultContract {

    public static final CompanionObject Companion = new CompanionObject(null);

    public Intent buildIntent(Context context, IntentSenderRequest input) {
        // The request travels as a Parcelable extra under the key that goes with this action; an
        // input of another type makes the cast in createIntent throw.
        Intent intent =
                (new Intent(
                        "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                ).putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // The result code and data are passed on unchanged, so a cancelled sender yields its code
        // with a possibly null intent.
        return new ActivityResult(resultCode, intent);
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (IntentSenderRequest) input);
    }

    public static final class CompanionObject {
        public CompanionObject(DefaultConstructorMarker marker) {
            this();
        }

        public CompanionObject() {
        }
    }
}
