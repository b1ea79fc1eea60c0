package com.lansabex.stopwatch;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers for the display cutout mode and the system bar colors,
 * the colors being set through reflection.
 */
public abstract class WindowColorUtils {

    /**
     * A null window or null params leaves things unchanged. Mode 3 is requested only with
     * useCutoutArea from API 30; every other case passes 0.
     */
    public static void applyCutoutMode(Window window, boolean useCutoutArea) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return; // notch support begins with Android 9.0
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp == null)
            return;
        if (!useCutoutArea)
            compat.WindowLayoutHelper.setCutoutMode(lp, 0);
        else if (Build.VERSION.SDK_INT >= 30)
            compat.WindowLayoutHelper.setCutoutMode(lp, 3);
        else
            compat.WindowLayoutHelper.setCutoutMode(lp, 0);
        // The changed params take effect only once set back on the window.
        window.setAttributes(lp);
    }

    /**
     * Reflection lets the call run where the setter is missing; every Throwable, including one
     * thrown by the setter itself, is ignored.
     */
    public static void invokeIntSetter(Window w, String methodName, int value) {
        try {
            Window.class.getMethod(methodName, int.class).invoke(w, value);
        } catch (Throwable ignored) {
            // Method missing on this SDK version or failing — silently ignore.
        }
    }

    /**
     * Sets the navigation bar color below API 35.
     *
     * @param window The current Window of the Android Activity
     * @param color The color to set
     */
    public static void setNavBarColor(Window window, int color) {
        // Skipped from API 35 and for a null window.
        if (window != null && Build.VERSION.SDK_INT < 35)
            invokeIntSetter(window, "setNavigationBarColor", color);
    }

    public static void setStatusBarColor(Window window, int color) {
        if (window != null && Build.VERSION.SDK_INT < 35)
            invokeIntSetter(window, "setStatusBarColor", color);
    }

    public static void setNavBarDividerColor(Window window, int color) {
        // Divider color is set only on API 28 through 34.
        if (window != null && Build.VERSION.SDK_INT < 35 && Build.VERSION.SDK_INT >= 28)
            invokeIntSetter(window, "setNavigationBarDividerColor", color);
    }
}
