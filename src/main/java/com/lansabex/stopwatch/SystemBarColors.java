/*
 * Paints coloured strips behind the status bar and navigation bar by adding tagged plain views to
 * the activity's decor FrameLayout. tintSystemBars reads the window insets, or the root insets
 * when none are passed. It turns them into status and navigation sizes through getStatusBarInsets
 * and getNavBarInsets, which fall back to platform dimen resources when insets are absent.
 * updateBarView then places each strip at the top, bottom, left or right edge. The four tag
 * strings are shared with clearBarViews, which hides the same views later, so they must match in
 * both places.
 */
package com.lansabex.stopwatch;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class SystemBarColors {

	/**
	 * Returns a platform dimension in pixels by resource name from the android package. It returns
	 * 0 when the activity is null or the name does not resolve, since getIdentifier gives 0 for a
	 * missing resource.
	 */
	public static int getSystemDimen(Activity activity, String name) {
		if(activity == null) {
			return(0);
		}
		int identifier = activity.getResources().getIdentifier(name, "dimen", "android");
		if(identifier > 0) {
			return(activity.getResources().getDimensionPixelSize(identifier));
		}
		return(0);
	}

	/**
	 * The decor view's display can be null before the view is attached, so the window manager's
	 * default display is tried next, then ROTATION_0.
	 */
	public static int getDisplayRotation(Activity activity) {
		if(activity == null) {
			return(android.view.Surface.ROTATION_0);
		}
		android.view.Display display = null;
		if(activity.getWindow() != null) {
			display = activity.getWindow().getDecorView().getDisplay();
		}
		if(display == null) {
			display = activity.getWindowManager().getDefaultDisplay();
		}
		if(display != null) {
			return(display.getRotation());
		}
		return(android.view.Surface.ROTATION_0);
	}

	public static boolean isLandscape(Activity activity) {
		return(activity != null && activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Combines system bar and display cutout insets and clamps negatives to 0. Example in portrait
	 * with null insets, a status_bar_height of 63 and a navigation_bar_height of 126: the result
	 * is (0, 63, 0, 126).
	 */
	public static Insets getStatusBarInsets(Activity activity, WindowInsetsCompat insets) {
		Insets insetValues = Insets.NONE;
		if(insets != null) {
			insetValues = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		}
		int left = Math.max(0, insetValues.left);
		int top = Math.max(0, insetValues.top);
		int right = Math.max(0, insetValues.right);
		int bottom = Math.max(0, insetValues.bottom);
		int statusBarHeight = getSystemDimen(activity, "status_bar_height");
		int navBarHeight = getSystemDimen(activity, "navigation_bar_height");
		int navBarWidth = getSystemDimen(activity, "navigation_bar_width");
		if(isLandscape(activity)) {
			// A zero top is replaced by the status bar dimen even when insets were given.
			if(top <= 0) {
				top = statusBarHeight;
			}
			// Without insets, guess the side of the navigation bar from the rotation
			if(insets == null && left <= 0 && right <= 0 && bottom <= 0 && navBarWidth > 0) {
				int rotation = getDisplayRotation(activity);
				// ROTATION_270 puts the bar on the left; ROTATION_90 and any other rotation put it
				// on the right.
				if(rotation == android.view.Surface.ROTATION_270) {
					left = navBarWidth;
				} else {
					right = navBarWidth;
				}
			}
		} else {
			if(top <= 0) {
				top = statusBarHeight;
			}
			if(insets == null && bottom <= 0) {
				bottom = navBarHeight;
			}
			// Portrait always drops side insets, cutout ones included.
			left = 0;
			right = 0;
		}
		return(Insets.of(left, top, right, bottom));
	}

	/**
	 * Uses the same fallbacks as getStatusBarInsets, but reads navigation bar insets only and
	 * always returns a top of 0; in landscape a bottom value comes only from the insets.
	 */
	public static Insets getNavBarInsets(Activity activity, WindowInsetsCompat insets) {
		Insets insetValues = Insets.NONE;
		if(insets != null) {
			insetValues = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
		}
		int left = Math.max(0, insetValues.left);
		int top = 0;
		int right = Math.max(0, insetValues.right);
		int bottom = Math.max(0, insetValues.bottom);
		if(isLandscape(activity)) {
			// Without insets, guess the side of the navigation bar from the rotation
			if(insets == null && left <= 0 && right <= 0 && bottom <= 0) {
				int navBarWidth = getSystemDimen(activity, "navigation_bar_width");
				if(navBarWidth > 0) {
					int rotation = getDisplayRotation(activity);
					if(rotation == android.view.Surface.ROTATION_270) {
						left = navBarWidth;
					} else {
						right = navBarWidth;
					}
				}
			}
		} else {
			if(insets == null && bottom <= 0) {
				bottom = getSystemDimen(activity, "navigation_bar_height");
			}
			left = 0;
			right = 0;
		}
		return(Insets.of(left, top, right, bottom));
	}

	public static void hideBarView(android.widget.FrameLayout rootLayout, String tag) {
		android.view.View barView = rootLayout.findViewWithTag(tag);
		if(barView != null) {
			barView.setVisibility(View.GONE);
		}
	}

	// Adds or updates a colored view behind a system bar; hides it when it has no size or gravity
	public static void updateBarView(android.widget.FrameLayout rootLayout, String tag, int bgColor, int barWidth, int barHeight, int barGravity) {
		android.view.View barView = rootLayout.findViewWithTag(tag);
		// The view is created and added before the size check, so even a hidden strip stays in the
		// layout and is found again by tag on later calls.
		if(barView == null) {
			barView = new android.view.View(rootLayout.getContext());
			barView.setTag(tag);
			barView.setClickable(false);
			barView.setFocusable(false);
			barView.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			rootLayout.addView(barView);
		}
		// MATCH_PARENT is -1, not 0, so full-length strips pass this check; only a computed
		// thickness of 0 hides one.
		if(barGravity == android.view.Gravity.NO_GRAVITY || barWidth == 0 || barHeight == 0) {
			barView.setVisibility(View.GONE);
			return;
		}
		android.view.ViewGroup.LayoutParams layoutParams = barView.getLayoutParams();
		android.widget.FrameLayout.LayoutParams frameLayoutParams;
		// After addView, the FrameLayout gives the child default FrameLayout params, so these are
		// normally reused; new ones are built only otherwise.
		if(layoutParams instanceof android.widget.FrameLayout.LayoutParams) {
			frameLayoutParams = (android.widget.FrameLayout.LayoutParams)layoutParams;
		} else {
			frameLayoutParams = new android.widget.FrameLayout.LayoutParams(barWidth, barHeight);
		}
		frameLayoutParams.width = barWidth;
		frameLayoutParams.height = barHeight;
		frameLayoutParams.gravity = barGravity;
		barView.setLayoutParams(frameLayoutParams);
		barView.setBackgroundColor(bgColor);
		barView.setVisibility(View.VISIBLE);
		// Moves the strip to the end of the child list so it draws over the content views in the
		// decor.
		barView.bringToFront();
	}

	public static void tintSystemBars(Activity activity, WindowInsetsCompat windowInsets, int statusBarBgColor, int navBarBgColor) {
		if(activity == null || activity.getWindow() == null) {
			return;
		}
		android.view.View rootView = activity.getWindow().getDecorView();
		// Without a FrameLayout decor no strips can be placed, so only the background colour is
		// set.
		if(!(rootView instanceof android.widget.FrameLayout)) {
			rootView.setBackgroundColor(statusBarBgColor);
			return;
		}
		android.widget.FrameLayout rootLayout = (android.widget.FrameLayout)rootView;
		// The decor background also takes the status colour, which shows wherever no child covers
		// it.
		rootLayout.setBackgroundColor(statusBarBgColor);
		WindowInsetsCompat insets = windowInsets;
		// Root insets can be null before the decor is attached; the helpers then use the dimen
		// fallbacks.
		if(insets == null) {
			insets = ViewCompat.getRootWindowInsets(rootView);
		}
		Insets statusInsets = getStatusBarInsets(activity, insets);
		Insets navInsets = getNavBarInsets(activity, insets);
		boolean isLandscape = isLandscape(activity);
		int statusTop = Math.max(0, statusInsets.top);
		// Takes the larger bottom, since status insets include all system bars. Example: a nav
		// bottom of 0 and a status bottom of 48 gives 48.
		int navBottom = Math.max(navInsets.bottom, statusInsets.bottom);
		int navLeft = 0;
		int navRight = 0;
		// In portrait both side widths stay 0, so updateBarView hides the left and right strips.
		if(isLandscape) {
			navLeft = Math.max(navInsets.left, statusInsets.left);
			navRight = Math.max(navInsets.right, statusInsets.right);
		}
		updateBarView(rootLayout, "hybrid_status_bar_background",
			statusBarBgColor,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			statusTop,
			android.view.Gravity.TOP);
		updateBarView(rootLayout, "hybrid_nav_bar_bottom_background",
			navBarBgColor,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			navBottom,
			android.view.Gravity.BOTTOM);
		updateBarView(rootLayout, "hybrid_nav_bar_left_background",
			navBarBgColor,
			navLeft,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.Gravity.LEFT);
		updateBarView(rootLayout, "hybrid_nav_bar_right_background",
			navBarBgColor,
			navRight,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.Gravity.RIGHT);
	}

	/**
	 * Hides the strips rather than removing them, so the next tintSystemBars call finds and reuses
	 * them by tag.
	 */
	public static void clearBarViews(Activity activity) {
		if(activity == null || activity.getWindow() == null) {
			return;
		}
		android.view.View rootView = activity.getWindow().getDecorView();
		if(!(rootView instanceof android.widget.FrameLayout)) {
			return;
		}
		android.widget.FrameLayout rootLayout = (android.widget.FrameLayout)rootView;
		hideBarView(rootLayout, "hybrid_status_bar_background");
		hideBarView(rootLayout, "hybrid_nav_bar_bottom_background");
		hideBarView(rootLayout, "hybrid_nav_bar_left_background");
		hideBarView(rootLayout, "hybrid_nav_bar_right_background");
	}
}
