package compat;

import android.view.WindowManager;

/**
 * Sets the display cutout mode of window params (API 28+; WindowColorUtils.applyCutoutMode checks
 * the level before it calls this).
 */
public abstract class WindowLayoutHelper {
    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
