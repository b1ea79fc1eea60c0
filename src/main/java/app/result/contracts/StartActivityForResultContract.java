package app.result.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import ya.h_2;

/**
 * Starts the given intent as is and wraps the result code and data it returns.
 */
public final class StartActivityForResultContract extends d.a_2 {

    public static final CompanionObject Companion = new CompanionObject(null);

    @Override
    public Intent a(Context context, Object input) {
        return buildIntent(context, (Intent) input);
    }

    public Intent buildIntent(Context context, Intent input) {
        // The input intent is launched unchanged, with no action or extras added.
        return input;
    }

    @Override
    public ActivityResult c(int resultCode, Intent intent) {
        // Result code and data pass through as they are, including a null intent on cancel.
        return new ActivityResult(resultCode, intent);
    }

    public static final class CompanionObject {
        /**
         * The marker argument is ignored and only chains to the no-arg constructor.
         */
        public CompanionObject(h_2 marker) {
            this();
        }

        public CompanionObject() {
        }
    }
}
