/*
 * A drawer toggle that keeps MainActivity's flags and insets in step with the navigation drawer.
 * Any drag, settle or nonzero slide marks the system bars as hidden by focus. Opening also sets
 * the interstitial flag and reapplies navigation insets, and closing clears both flags.
 */
package com.lansabex.stopwatch;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerListener extends ActionBarDrawerToggle {
    public final MainActivity mainActivity;

    public DrawerListener(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int drawerOpen, int drawerClose) {
        super(activity, drawerLayout, toolbar, drawerOpen, drawerClose);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        // Staying true while the drawer is open is what makes onDrawerStateChanged skip the
        // adapter refresh.
        MainActivity.setInterstitialShown(mainActivity, true);
        MainActivity.setSystemBarsHiddenByFocus(mainActivity, true);
        MainActivity.applyNavInsetsForActivity(mainActivity, null);

        // Apply the insets once more after pending UI work
        MainActivity.getDrawerList(mainActivity).post(() -> MainActivity.applyNavInsetsForActivity(mainActivity, null));
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        MainActivity.setInterstitialShown(mainActivity, false);
        MainActivity.setSystemBarsHiddenByFocus(mainActivity, false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);

        // Dragging and settling both set the flag; only the open and close callbacks and
        // onDrawerSlide clear or confirm it.
        if (newState != DrawerLayout.STATE_IDLE) {
            MainActivity.setSystemBarsHiddenByFocus(mainActivity, true);
        }

        if (newState == DrawerLayout.STATE_SETTLING) {
            MainActivity.applyNavInsetsForActivity(mainActivity, null);
            // The adapter is refreshed only while the interstitial flag is false, meaning the
            // drawer has not finished opening.
            if (!MainActivity.isInterstitialShown(mainActivity))
                MainActivity.getDrawerAdapter(mainActivity).notifyDataSetChanged();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);

        // An offset of 0 means fully closed, so the flag is cleared, and any visible part of the
        // drawer sets it.
        MainActivity.setSystemBarsHiddenByFocus(mainActivity, slideOffset > 0f);
    }
}
