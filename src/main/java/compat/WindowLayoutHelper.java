package compat;

import android.os.Build;
import android.view.WindowManager;

/**
 * Sets the display cutout mode of window params; before API 28 the params have no such field and
 * are left unchanged.
 */
public abstract class WindowLayoutHelper {
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            lp.layoutInDisplayCutoutMode = mode;
    }
}
