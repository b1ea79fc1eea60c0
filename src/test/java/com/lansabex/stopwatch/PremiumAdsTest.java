/*
 * Drives the real app under Robolectric through buying and restoring the "hybrid.remove.ads"
 * product, the premium gates, and the guard that hides ads after quick repeated banner opens. Each
 * test begins from AppRig.newProcess, and launch drops the first-launch Premium screen, so every
 * later getNextStartedActivity sees only what the test triggered. The "sda" flag in the
 * "MainActivity" preferences is read as "ads still shown": true before a purchase, false after
 * one. A buy or restore only finds the product once BillingClient.setTestPurchase has been called.
 * The banner tests move the shadow clock to put two opens inside or outside one minute, and a
 * later start inside or past one day.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.lansabex.stopwatch.AppRig.idle;
import static com.lansabex.stopwatch.AppRig.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying or restoring "remove ads" and the premium gates; ads with the invalid-click guard. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lansabex.stopwatch")
public class PremiumAdsTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void newProcess() {
        // Runs before every test; the banner test also calls it between launches so that each
        // later start begins like a new process.
        AppRig.newProcess();
    }

    private static MainActivity launch() {
        MainActivity activity = startApp(null).get();
        // Without this, tryTimerFocusMode and the gate asserts would read the Premium screen from
        // the launch instead of the one the tap opened.
        shadowOf(activity).clearNextStartedActivities(); // the first-launch Premium screen
        return activity;
    }

    private static AdView banner(MainActivity activity) {
        LinearLayout ads = activity.findViewById(R.id.adslinearlayout);
        // Counts as a banner only when the container holds a child, is visible and has a positive
        // height; any hidden state gives null, so callers test for null.
        return ads.getChildCount() > 0 && ads.getVisibility() == View.VISIBLE && ads.getLayoutParams().height > 0
                ? (AdView) ads.getChildAt(0) : null;
    }

    /** Menu → focus mode on the Timer page: a premium feature. Returns the screen it opened, if any. */
    private static Intent tryTimerFocusMode(MainActivity activity) {
        // Page index 2 is the Timer page, and focus mode is only gated there.
        MainActivity.viewPager.setCurrentItem(2);
        idle(1500);
        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.menu_focus_mode, 0);
        idle(1500);
        // Null when nothing was started, which is what the paid user should get.
        return shadowOf(activity).getNextStartedActivity();
    }

    private List<String> events() {
        return FirebaseAnalytics.getInstance(context).getLoggedEvents();
    }

    @Test
    public void unpaidGatesOpenPremiumAndBuyingRemovesAdsAndOpensThem() {
        MainActivity activity = launch();
        // The default is true, so this passes whether the key is unset or stored as true.
        assertTrue(context.getSharedPreferences("MainActivity", 0).getBoolean("sda", true));
        assertTrue(banner(activity) != null);
        Intent gate = tryTimerFocusMode(activity);
        assertEquals(PremiumActivity.class.getName(), gate.getComponent().getClassName());

        // the drawer's Premium row opens the same screen
        MainActivity.drawerLayout.openDrawer(Gravity.START);
        idle(1500);
        RecyclerView drawer = MainActivity.getDrawerList(activity);
        ((DrawerAdapter.DrawerViewHolder) drawer.findViewHolderForAdapterPosition(5)).rowContainer.performClick();
        idle(1500);
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, gate).setup().get();
        idle(1500);
        assertEquals(BillingClient.STAND_IN_PRICE, ((TextView) premium.findViewById(R.id.premium_price)).getText().toString());
        // the stand-in store sells nothing until the test itself makes the purchase
        premium.findViewById(R.id.premium_buy).performClick();
        idle(1500);
        // With no purchase set up, the buy leaves ads on.
        assertTrue(context.getSharedPreferences("MainActivity", 0).getBoolean("sda", true));

        BillingClient.setTestPurchase("hybrid.remove.ads");
        premium.findViewById(R.id.premium_buy).performClick();
        idle(1500);
        assertFalse(context.getSharedPreferences("MainActivity", 0).getBoolean("sda", true));
        assertEquals(context.getString(R.string.ads_removed), ShadowToast.getTextOfLatestToast());
        // After a purchase the screen it came from finishes and MainActivity is started again, so
        // that the new start reads the changed flag.
        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

        MainActivity paid = startApp(relaunch).get();
        shadowOf(paid).clearNextStartedActivities(); // the notification-permission request
        assertNull(banner(paid));
        // Six rows against seven unpaid: the Premium row is gone.
        assertEquals(6, MainActivity.getDrawerList(paid).getAdapter().getItemCount()); // no Premium row
        assertNull(tryTimerFocusMode(paid));
        // The paid user gets the feature itself: no screen opens and the setting is stored as on.
        assertTrue(paid.getPreferences(0).getBoolean("tm_focus_mode", false));
    }

    @Test
    public void restoreFindsOnlyAnOwnedPurchase() {
        MainActivity activity = launch();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle(1500);
        premium.findViewById(R.id.premium_restore).performClick();
        idle(1500);
        assertEquals(context.getString(R.string.premium_restore_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(context.getSharedPreferences("MainActivity", 0).getBoolean("sda", true));
        // hideInvalidVisible follows the paid state, true while unpaid and false once the restore
        // succeeds (line below).
        assertTrue(StopwatchUtils.hideInvalidVisible);

        BillingClient.setTestPurchase("hybrid.remove.ads");
        premium.findViewById(R.id.premium_restore).performClick();
        idle(1500);
        assertEquals(context.getString(R.string.premium_restore_success), ShadowToast.getTextOfLatestToast());
        assertFalse(context.getSharedPreferences("MainActivity", 0).getBoolean("sda", true));
        assertFalse(StopwatchUtils.hideInvalidVisible);
    }

    @Test
    public void twoBannerOpensWithinAMinuteHideAdsForADayButKeepGatesShut() {
        MainActivity activity = launch();
        AdView banner = banner(activity);
        banner.performClick();
        // 59 seconds keeps both opens inside one minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertTrue(banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        List<String> events = events();
        // Only the last three events are compared, because the launch logs events of its own
        // first.
        assertEquals(List.of("open_banner", "open_banner", "ads_hide"), events.subList(events.size() - 3, events.size()));
        assertTrue(context.getSharedPreferences("hide_invalid", 0).getBoolean("invalid", false));
        activity.finish();
        AppRig.newProcess();

        // next start, within the day: no ads, yet the purchase check still holds
        MainActivity next = launch();
        assertNull(banner(next));
        assertNull(MainActivity.interstitialAd);
        // Hiding the ads is not a purchase: the Premium row and the focus-mode gate both remain.
        assertEquals(7, MainActivity.getDrawerList(next).getAdapter().getItemCount()); // the Premium row stays
        assertEquals(PremiumActivity.class.getName(), tryTimerFocusMode(next).getComponent().getClassName());
        next.finish();
        AppRig.newProcess();

        // Once 24 hours have passed, the next start shows ads again and clears the stored
        // "invalid" flag.
        ShadowSystemClock.advanceBy(Duration.ofHours(24));
        MainActivity dayLater = launch();
        assertTrue(banner(dayLater) != null);
        assertFalse(context.getSharedPreferences("hide_invalid", 0).getBoolean("invalid", true));
    }

    @Test
    public void opensAMinuteApartDoNotHideAds() {
        MainActivity activity = launch();
        AdView banner = banner(activity);
        banner.performClick();
        // 61 seconds puts the second open past the minute, so the pair does not count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        banner.performClick();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(StopwatchUtils.hideInvalid);
    }
}
