package com.lansabex.stopwatch;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import f.b_2;

public class DrawerListener extends b_2 {
    public final MainActivity mainActivity;

    public DrawerListener(MainActivity mainActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int drawerOpen, int drawerClose) {
        super(activity, drawerLayout, toolbar, drawerOpen, drawerClose);
        this.mainActivity = mainActivity;
    }

    @Override
    public void a(View view) {
        super.a(view);
        MainActivity.setInterstitialShown(mainActivity, true);
        MainActivity.setSystemBarsHiddenByFocus(mainActivity, true);
        MainActivity.applyNavInsetsForActivity(mainActivity, null);

        // Apply the insets once more after pending UI work
        MainActivity.getDrawerList(mainActivity).post(() -> MainActivity.applyNavInsetsForActivity(mainActivity, null));
    }

    @Override
    public void b(View view) {
        super.b(view);
        MainActivity.setInterstitialShown(mainActivity, false);
        MainActivity.setSystemBarsHiddenByFocus(mainActivity, false);
    }

    @Override
    public void c(int newState) {
        super.c(newState);

        if (newState != DrawerLayout.STATE_IDLE) {
            MainActivity.setSystemBarsHiddenByFocus(mainActivity, true);
        }

        if (newState == DrawerLayout.STATE_SETTLING) {
            MainActivity.applyNavInsetsForActivity(mainActivity, null);
            if (!MainActivity.isInterstitialShown(mainActivity))
                MainActivity.getDrawerAdapter(mainActivity).n();
        }
    }

    @Override
    public void d(View drawerView, float slideOffset) {
        super.d(drawerView, slideOffset);

        MainActivity.setSystemBarsHiddenByFocus(mainActivity, slideOffset > 0f);
    }
}
