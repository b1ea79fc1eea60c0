/*
 * Runs the app's main screen: a four-page pager (stopwatch, laps, timer, timer list) under a
 * toolbar and side drawer, plus a banner and interstitial ad, a Google Play Billing purchase that
 * removes ads, a rating dialog shown on exit and the notification-permission prompt. onCreate
 * wires the window, drawer, pager and consent request; onStart restores the last page from the
 * "mode_state" preference and onStop saves it, while every page change runs applyMode, which
 * leaves the other page's focus mode, shows or hides the ad strip and lays the screen out again.
 * Window insets reach applyNavigationInsets, applyAppBarInsets and applySystemNavBar through
 * listeners on the drawer layout, app bar and drawer list, with fallbacks to framework dimension
 * resources when no insets exist yet. applyPreferences copies settings into public static fields
 * on every resume, and activeInstance, viewPager, toolbar and drawerLayout are static fields that
 * each onCreate overwrites.
 */
package com.lansabex.stopwatch;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansabex.stopwatch.timer.TimerFragment;
import com.lansabex.stopwatch.timer.TimerListFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.result.contracts.RequestPermissionContract;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdConsentHelper.ConsentListener {

    /**
     * Set to the activity in onCreate; being static, it keeps pointing at the most recently
     * created instance after that one is gone.
     */
    public static AppCompatActivity activeInstance;
    /**
     * Shown as the pager title for page 2 and as the third drawer entry; it starts empty, so both
     * show an empty label until something assigns it.
     */
    public static String lapCountText = "";
    /**
     * openCount and lastOpenTimeMillis are static, so recordAdOpen counts banner and interstitial
     * opens together across every activity instance in the process.
     */
    public static int openCount;
    public static long lastOpenTimeMillis;
    /**
     * Main-looper handler used only to post and cancel the delayed notification-permission
     * request.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one fixed Runnable so cancelPermissionRequest can remove it with removeCallbacks; a
     * new lambda per post would not match the pending one.
     */
    public final Runnable permissionRunnable = this::requestNotificationPermission;
    /**
     * Integer.MIN_VALUE is not a value orientationFromPref returns, so the first call to
     * setRequestedOrientationCached always passes its equality check.
     */
    public int lastRequestedOrientation = Integer.MIN_VALUE;

    // The permission result is not used
    public ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new RequestPermissionContract(), granted -> {
            });

    /**
     * Reads the current configuration each call, so it follows rotation without any cached state;
     * the inset code uses it to decide between a bottom and a side navigation bar.
     */
    public final boolean isLandscape() {
        return getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Gate for vibrateOnce: cleared when a vibration starts and set again 40 ms later by a posted
     * runnable.
     */
    public static boolean vibrateAllowed = true;

    /**
     * Does nothing unless vibration-on-tap is enabled, applyPreferences has fetched the vibrator,
     * and the gate is open. Example: taps at 0 ms, 20 ms and 50 ms give vibrations at 0 and 50 ms
     * only, because the 20 ms tap finds the gate still closed.
     */
    public static void vibrateOnce() {
        if (!vibrateOnTapEnabled || vibrator == null || !vibrateAllowed) return;

        vibrator.vibrate(40L);           // vibre 40 ms
        vibrateAllowed = false;

        // Réarmer automatiquement la vibration après 40 ms
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> vibrateAllowed = true, 40L);
    }

    // Proximity
    public static boolean proximityStopwatchEnabled;
    /**
     * These action strings are read in applyPreferences only while their group's switch is on, so
     * with the switch off they keep whatever was last loaded, and stay null if the switch was
     * never on. Defaults are "start_pause" for moves and "restart" for holds.
     */
    public static String proximityMoveStopwatchAction;
    public static String proximityHoldStopwatchAction;
    public static boolean proximityTimerEnabled;
    public static String proximityMoveTimerAction;
    public static String proximityHoldTimerAction;

    // Volume button
    public static boolean volumeStopwatchEnabled;
    /**
     * Same rule as the proximity actions: loaded only while volumeStopwatchEnabled or
     * volumeTimerEnabled is true. Defaults are "start_pause" for volume up, and "lap_restart"
     * (stopwatch) or "restart" (timer) for volume down.
     */
    public static String volumeUpStopwatchAction;
    public static String volumeDownStopwatchAction;
    public static boolean volumeTimerEnabled;
    public static String volumeUpTimerAction;
    public static String volumeDownTimerAction;

    // Sounds
    public static boolean startBeepEnabled;
    /**
     * Each beep flag defaults to false and is reread from the default preferences on every resume.
     */
    public static boolean pauseBeepEnabled;
    public static boolean resumeBeepEnabled;
    public static boolean resetBeepEnabled;
    public static boolean lapBeepEnabled;
    public static boolean tickBeepEnabled;

    /**
     * Read from the "vibrate_on_tap" preference; vibrateOnce checks it first.
     */
    public static boolean vibrateOnTapEnabled;
    /**
     * Fetched from the system service on every applyPreferences call, so it is null until the
     * first resume.
     */
    public static Vibrator vibrator;

    // Extra
    public static boolean lapOnPauseEnabled;

    // The {@link ViewPager} that will host the section contents.
    public static CustomViewPager viewPager;
    /**
     * The pager's view id, captured in onCreate; getFragmentTag needs it to rebuild the tags the
     * pager adapter gives its fragments, and it is 0 before that.
     */
    public static int pagerId;
    /**
     * Assigned in setupDrawer; handleBackPressed checks for null before using it.
     */
    public static DrawerLayout drawerLayout;
    /**
     * True between onResume and onPause.
     */
    public static boolean resumed;
    /**
     * Created once by loadAdsIfNeeded and never replaced, so later activity instances reuse the
     * BillingManager (and its activity reference) made by the first one.
     */
    public static BillingManager billingManager;
    /**
     * Filled by the interstitial load callback and cleared when showing fails, when it is
     * dismissed, when loading fails or when recordAdOpen trips the guard.
     */
    public static InterstitialAd interstitialAd;
    public static Toolbar toolbar;
    /**
     * Two separate reasons for hiding the system bars; areSystemBarsHidden ORs them, so the bars
     * return only when both flags are false.
     */
    public boolean systemBarsHiddenByUser;
    public boolean systemBarsHiddenByFocus;
    /**
     * True on a launch where ads are on and the premium screen has not yet been shown; onResume
     * consumes it to skip the permission prompt that one time.
     */
    public boolean showPremiumOnLaunch;
    public SectionsPagerAdapter pagerAdapter;
    /**
     * Kept in a field so onStart can call its onPageSelected directly, which sets the title and
     * mode even when the page did not change.
     */
    public ViewPager.OnPageChangeListener pageTitleListener;
    public RecyclerView drawerList;
    public View navigationView;
    /**
     * Padding the app bar had in the layout, saved once by saveAppBarPadding; applyAppBarInsets
     * adds the insets on top of it every time instead of stacking them.
     */
    public int appBarPaddingLeft, appBarPaddingTop, appBarPaddingRight, appBarPaddingBottom;
    /**
     * cachedDrawerWidth, widthPending and widthApplied belong to applyDrawerWidth: the first
     * measured drawer width, whether a retry is queued, and whether the width has been captured.
     */
    public int cachedDrawerWidth;
    public boolean widthPending;
    public boolean widthApplied;
    /**
     * drawerPaddingSaved guards the one-time capture of the drawer list's original padding below.
     */
    public boolean drawerPaddingSaved;

    public int drawerPaddingLeft, drawerPaddingTop, drawerPaddingRight, drawerPaddingBottom;
    public DrawerAdapter drawerAdapter;
    /**
     * Shows the share and pin items on the laps page; it only takes effect the next time the
     * options menu is built.
     */
    public boolean shareEnabled;
    public boolean interstitialShown;
    public AdView bannerAd;
    /**
     * Preferences file "mode_state", holding the last shown page under the key "mode_state".
     */
    public SharedPreferences modePrefs;
    public FirebaseAnalytics analytics;
    public LinearLayout adContainer;
    public Dialog ratingDialog;
    public TextView feedbackText;
    /**
     * "bad" or "average" once an emoji is chosen and "" before; it goes into the feedback email
     * subject.
     */
    public String selectedRating;
    /**
     * Restored in onRestoreInstanceState and used to prefill the feedback box when the rating
     * dialog is built.
     */
    public String savedRatingFeedback;
    /**
     * Editor on the "MainActivity" preferences, created in onCreate; the rating dialog and loadAds
     * write through it. BillingManager has its own field of the same name.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Looked up lazily by hideNavBar and applySystemNavBar and then cached.
     */
    public View systemNavBarBackground;
    public OnBackPressedCallback backCallback;
    public AdConsentHelper adConsentHelper;

    /**
     * Only starts the ad consent request; the billing manager is created later by loadAdsIfNeeded,
     * reached either from onConsentComplete or from the one-second post in onCreate.
     */
    public final void initBillingManager() {
        adConsentHelper = new AdConsentHelper(this, this);
        adConsentHelper.requestConsentInfo();
    }

    /**
     * Called by AdConsentHelper once consent information is settled; loadAdsIfNeeded then checks
     * whether ads may be requested.
     */
    @Override
    public void onConsentComplete() {
        loadAdsIfNeeded();
    }

    /**
     * Pins the drawer to the width it had on its first laid-out pass. On the first call the width
     * is read and cached; if the view has not been laid out (width 0) a single retry is posted,
     * and widthPending keeps several calls from stacking retries. Example: first call sees 0 and
     * posts; the retry sees 304 px and caches it; any later call that finds a different lp.width
     * sets it back to 304. navInsets does not enter the result.
     */
    public final void applyDrawerWidth(View drawerView, Insets navInsets) {
        ViewGroup.LayoutParams lp = drawerView.getLayoutParams();
        if (lp == null) return;

        int target;

        if (!widthApplied) {
            int w = drawerView.getWidth();
            // Not measured yet; the posted runnable clears the pending flag and re-enters through
            // applyNavigationInsets(null), which reads the root insets itself.
            if (w <= 0) {
                if (!widthPending) {
                    widthPending = true;
                    drawerView.post(() -> {
                        widthPending = false;
                        applyNavigationInsets(null);
                    });
                }
                return;
            }

            // From here on the cached width is used, even after rotation changes the measured
            // width.
            cachedDrawerWidth = w;
            widthApplied = true;
        }

        target = cachedDrawerWidth;
        // Setting layout params requests a new layout, so it is done only when the width actually
        // differs.
        if (lp.width != target) {
            lp.width = target;
            drawerView.setLayoutParams(lp);
        }
    }

    /**
     * The options menu reads shareEnabled when it is next built.
     */
    public void setShareEnabled(boolean enabled) {
        shareEnabled = enabled;
    }

    // Hides the system bars and the custom navigation bar background
    public final void hideNavBar() {
        SystemBarColors.clearBarViews(this);
        // Lazy lookup; the view stays null if the layout has no system_nav_bar_background, and
        // then only the bar views are cleared.
        if (systemNavBarBackground == null) {
            systemNavBarBackground = findViewById(R.id.system_nav_bar_background);
        }
        if (systemNavBarBackground != null) {
            systemNavBarBackground.setVisibility(View.GONE);
        }
    }

    /**
     * True when either the user (setFocusHidden) or focus mode (setSystemBarsHiddenByFocus) hid
     * the bars.
     */
    public final boolean areSystemBarsHidden() {
        return systemBarsHiddenByUser || systemBarsHiddenByFocus;
    }

    /**
     * No-op when the flag is unchanged. Clearing it runs applyInsetsToViews, which ends in
     * applySystemNavBar, and that still hides the bar if systemBarsHiddenByUser is set.
     */
    public final void setSystemBarsHiddenByFocus(boolean hidden) {
        if (systemBarsHiddenByFocus == hidden) {
            return;
        }
        systemBarsHiddenByFocus = hidden;
        if (hidden) {
            hideNavBar();
            return;
        }
        applyInsetsToViews();
    }

    /**
     * The static helpers below forward to the given activity's instance members.
     */
    public static void setSystemBarsHiddenByFocus(MainActivity activity, boolean hidden) {
        activity.setSystemBarsHiddenByFocus(hidden);
    }

    public static void setInterstitialShown(MainActivity activity, boolean shown) {
        activity.interstitialShown = shown;
    }

    public static boolean isInterstitialShown(MainActivity activity) {
        return activity.interstitialShown;
    }

    public static void applyNavInsetsForActivity(MainActivity activity, WindowInsetsCompat windowInsets) {
        activity.applyNavigationInsets(windowInsets);
    }

    public static RecyclerView getDrawerList(MainActivity activity) {
        return activity.drawerList;
    }

    public static DrawerAdapter getDrawerAdapter(MainActivity activity) {
        return activity.drawerAdapter;
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives a page fragment, "android:switcher:" + container
     * id + ":" + item id, where the item id equals the position by default. Example: pagerId 2131
     * and position 2 give "android:switcher:2131:2". Before onCreate sets pagerId the tag uses 0
     * and finds nothing.
     */
    public static String getFragmentTag(int position){
        return "android:switcher:" + pagerId + ":" + position;
    }

    /**
     * Creates the billing manager on the first call only. A banner is loaded only when none
     * exists, ads are on (hideInvalidVisible, set from shouldShowAds), the invalid-click guard has
     * not tripped and consent allows ad requests; adConsentHelper must already exist, which
     * initBillingManager ensures in onCreate before the delayed call.
     */
    public final void loadAdsIfNeeded() {
        if (billingManager == null) {
            createBillingManager();
        }

        if (bannerAd == null && StopwatchUtils.hideInvalidVisible && !StopwatchUtils.hideInvalid && adConsentHelper.canRequestAds()) {
            loadAds();
        }
    }

    /**
     * Pads the app bar by the saved layout padding plus the system insets on the left, top and
     * right; the bottom keeps only the saved padding. Example: saved padding 0 on all sides and
     * insets left 0, top 63, right 0 give padding (0, 63, 0, 0).
     */
    public final void applyAppBarInsets(View appBar, WindowInsetsCompat windowInsets) {
        if (appBar == null) return;

        Insets sys = computeSystemInsets(appBar, windowInsets);
        int top = Math.max(0, sys.top), topFinal;

        // computeSystemInsets already substitutes status_bar_height for a zero top, so this
        // portrait fallback matters only if that lookup also gave 0.
        if (top <= 0 && !isLandscape()) {
            topFinal = getSystemDimen("status_bar_height");
        } else {
            topFinal = top;
        }

        appBar.setPadding(
                appBarPaddingLeft + sys.left,
                appBarPaddingTop + topFinal,
                appBarPaddingRight + sys.right,
                appBarPaddingBottom
        );
    }

    /**
     * Defaults to true; it becomes false once feedback is sent or the "great" choice opens the
     * store listing.
     */
    public final boolean shouldAskRating() {
        return getSharedPreferences("MainActivity", MODE_PRIVATE).getBoolean("ask_rating", true);
    }

    /**
     * Builds the exit rating dialog. Choosing "bad" or "average" turns it into a feedback form
     * with a send button; choosing the third emoji opens the store listing. "Later", a send and
     * the store choice all dismiss the dialog and finish the passed activity, so it works as the
     * last step of leaving the app.
     */
    public void showRatingDialog(Activity activity, String title) {
        ratingDialog = new Dialog(activity);
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ratingDialog.setCancelable(true);
        ratingDialog.setContentView(R.layout.rating_layout);

        TextView text = ratingDialog.findViewById(R.id.text_dialog);
        text.setText(title);

        Button laterButton = ratingDialog.findViewById(R.id.bottom_btn_later);
        Button sendButton = ratingDialog.findViewById(R.id.bottom_btn_send);


        LinearLayout ratingGrp = ratingDialog.findViewById(R.id.rating_emojis);
        // Reset for each new dialog, so an email sent before any emoji is chosen would carry an
        // empty rating word.
        selectedRating = "";
        feedbackText = ratingDialog.findViewById(R.id.rating_feedback);
        // Restores text typed before a configuration change; setText with null shows an empty box.
        feedbackText.setText(savedRatingFeedback);

        laterButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "ask_rating" is left untouched here, so the dialog appears again on the
                        // next exit.
                        ratingDialog.dismiss();
                        activity.finish();
                    }
                }
        );

        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty box does not send; it only swaps the hint to prompt for text
                        // and keeps the dialog open.
                        if (!feedbackText.getText().toString().isEmpty()) {
                            String versionName = null;
                            try {
                                // If the package lookup fails, versionName stays null and the body
                                // reads "App version: null".
                                versionName = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            // SENDTO with mailto: data limits the chooser to apps that handle mail
                            // links; the rating word and device details go into the subject and
                            // body.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Hybrid Stopwatch: " + selectedRating + " rating feedback");
                            emailIntent.putExtra(Intent.EXTRA_TEXT,
                                    "App version: " + versionName + "\n Android version: " + Build.VERSION.RELEASE +
                                            "\n Model: " + Build.MODEL + "\n\n" + feedbackText.getText().toString());
                            emailIntent.setData(Uri.parse("mailto:"));
                            try {
                                startActivity(Intent.createChooser(emailIntent, getString(R.string.rating_send_mail_chooser)));
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(MainActivity.this, getString(R.string.rating_no_email_clients), Toast.LENGTH_SHORT).show();
                            }
                            // prefsEditor writes the "MainActivity" file, the same file
                            // shouldAskRating reads.
                            prefsEditor.putBoolean("ask_rating", false);
                            prefsEditor.apply();
                            ratingDialog.dismiss();
                            activity.finish();
                        } else {
                            feedbackText.setHint(getString(R.string.rating_tap_to_write));
                        }
                    }
                }
        );

        ((ImageButton) ratingDialog.findViewById(R.id.btn1)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "bad" and "average" run the same steps: hide the emoji row, show the
                        // feedback box and send button, replace the title text and log an
                        // analytics event named after the rating.
                        selectedRating = "bad";
                        feedbackText.setVisibility(View.VISIBLE);
                        ratingGrp.setVisibility(View.GONE);
                        text.setText(getString(R.string.rating_feedback_important));
                        feedbackText.setActivated(true);
                        feedbackText.setPressed(true);
                        sendButton.setVisibility(View.VISIBLE);
                        analytics.logEvent("ratingSelected_bad", null);
                    }
                }
        );

        ((ImageButton) ratingDialog.findViewById(R.id.btn2)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedRating = "average";
                        feedbackText.setVisibility(View.VISIBLE);
                        ratingGrp.setVisibility(View.GONE);
                        text.setText(getString(R.string.rating_feedback_important));
                        feedbackText.setActivated(true);
                        feedbackText.setPressed(true);
                        sendButton.setVisibility(View.VISIBLE);
                        analytics.logEvent("ratingSelected_average", null);
                    }
                }
        );

        ((ImageButton) ratingDialog.findViewById(R.id.btn3)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The third choice skips feedback: it logs the event, opens the store
                        // listing, clears "ask_rating" and finishes.
                        analytics.logEvent("ratingSelected_great", null);
                        Intent openPlay = new Intent(Intent.ACTION_VIEW);

                        openPlay.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lansabex.stopwatch"));
                        // setPackage limits the view intent to the store app instead of any
                        // browser.
                        openPlay.setPackage("com.android.vending");
                        startActivity(openPlay);
                        prefsEditor.putBoolean("ask_rating", false);
                        prefsEditor.apply();
                        ratingDialog.dismiss();
                        activity.finish();
                    }
                }
        );

        // The dialog's window exists once it is shown; its background is made transparent so only
        // the layout's own background is drawn.
        ratingDialog.show();
        if (ratingDialog.getWindow() != null) {
            ratingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Called only when billingManager is null, so one BillingManager serves the whole process.
     */
    public final void createBillingManager() {
        billingManager = new BillingManager(this);
    }

    /**
     * Wraps a BillingClient for the single in-app product "hybrid.remove.ads". The constructor
     * connects at once; work that needs a connection goes through runWhenConnected, which queues
     * it until onBillingSetupFinished. The result is stored as the "sda" flag in the
     * "MainActivity" preferences, true meaning ads are shown, and shouldShowAds reads it.
     */
    public class BillingManager implements PurchasesUpdatedListener {

        /**
         * Guards startConnection so two connection attempts never overlap; cleared on setup finish
         * and on disconnect.
         */
        public boolean setupInProgress = false;
        /**
         * Tasks queued while disconnected; they run once on a successful setup and are dropped on
         * a failed one.
         */
        public final List<Runnable> pendingTasks = new ArrayList<>();
        public SharedPreferences prefs;
        /**
         * The assignment to prefs happens inside this initializer, and field initializers run in
         * order, so prefs is set before acknowledgeListener or any method uses it.
         */
        public SharedPreferences.Editor prefsEditor =
                (prefs = MainActivity.this.getSharedPreferences("MainActivity", MODE_PRIVATE)).edit();

        /**
         * Runs after acknowledgePurchase. Only a response code of 0 counts as success; then "sda"
         * is set to false, a toast confirms it and the activity is finished and started again with
         * CLEAR_TOP so onCreate rereads the ad state.
         */
        public AcknowledgePurchaseResponseListener acknowledgeListener =
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // On failure "sda" is left as it was; restorePurchases on the next
                        // connection still finds the owned product and clears it.
                        if (billingResult.getResponseCode() != 0) {
                            Log.w("BillingManager", "acknowledgePurchase() error code: " + billingResult.getResponseCode());
                            return;
                        }
                        prefsEditor.putBoolean("sda", false);
                        prefsEditor.apply();
                        // The listener may run off the main thread, so the toast and restart are
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), R.string.ads_removed, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                finish();
                                startActivity(intent);
                            }
                        });
                    }
                };

        public final Activity activity;
        public final BillingClient billingClient;

        public BillingManager(final Activity activity) {
            this.activity = activity;

            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();

            startConnection();
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("BillingManager", "onPurchasesUpdated() response: " + billingResult.getDebugMessage());
            if (billingResult.getResponseCode() == 0 && purchases != null) {
                // Acknowledge the first purchase
                AcknowledgePurchaseParams ackParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchases.get(0).getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(ackParams, acknowledgeListener);
            } else if (billingResult.getResponseCode() == 1) {
                // Handle user cancellation.
                Log.d("BillingManager", "onPurchasesUpdated() response: User cancelled" + billingResult.getResponseCode());
            }
        }

        /**
         * Asks for the owned in-app purchases and sets "sda" to the opposite of whether any
         * purchase lists "hybrid.remove.ads", then refreshes hideInvalidVisible. Example: one
         * purchase with products ["hybrid.remove.ads"] gives removeAdsOwned true, "sda" false and
         * no ads. With showResult a toast reports the outcome, and an owned product also brings
         * MainActivity back to the front.
         */
        public final void restorePurchases(final boolean showResult) {
            QueryPurchasesParams params = QueryPurchasesParams
                    .newBuilder()
                    .setProductType("inapp")
                    .build();
            billingClient.queryPurchasesAsync(
                    params,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            if (billingResult.getResponseCode() == 0) {
                                boolean removeAdsOwned = false;
                                // A null list is treated like an empty one, so "sda" becomes true
                                // and ads are shown.
                                if (purchases != null) {
                                    for (Purchase p : purchases) {

                                        List<String> products = p.getProducts();
                                        // Purchases without a product list are skipped rather than
                                        // ending the scan.
                                        if (products == null) continue;

                                        if (products.contains("hybrid.remove.ads")) {
                                            removeAdsOwned = true;
                                            break;
                                        }
                                    }
                                }

                                // Written on every successful query, so a refunded or missing
                                // purchase turns ads back on.
                                prefsEditor.putBoolean("sda", !removeAdsOwned);
                                prefsEditor.apply();
                                // shouldShowAds also applies the debug force-premium switch, so
                                // the flag can stay false even when "sda" is true.
                                StopwatchUtils.hideInvalidVisible = shouldShowAds(activity, prefs);

                                if (showResult) {
                                    final boolean finalRemoveAdsOwned = removeAdsOwned;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    activity,
                                                    finalRemoveAdsOwned ? R.string.premium_restore_success : R.string.premium_restore_not_found,
                                                    Toast.LENGTH_LONG
                                            ).show();

                                            if (finalRemoveAdsOwned) {
                                                Intent i = new Intent(activity, MainActivity.class);
                                                // With CLEAR_TOP plus SINGLE_TOP an existing
                                                // MainActivity on top receives onNewIntent instead
                                                // of being recreated.
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                activity.startActivity(i);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // On a failed query "sda" is left unchanged; the user sees a toast
                                // only when the restore was requested.
                                if (showResult) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    activity,
                                                    R.string.premium_restore_failed,
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
            );
        }

        /**
         * User-triggered restore; queued until the client is connected, and it reports the outcome
         * with a toast.
         */
        public void onRestoreRequested() {
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    restorePurchases(true);
                }
            });
        }

        /**
         * Looks up the product details first, because the billing flow needs a ProductDetails
         * object, then launches the purchase screen; the result arrives in onPurchasesUpdated.
         */
        public void launchPurchaseFlow() {
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("hybrid.remove.ads")
                                    .setProductType("inapp")
                                    .build()
                    );

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

                                    // Any failure, including an empty list, ends in the toast
                                    // below instead of a purchase screen.
                                    if (billingResult.getResponseCode() == 0
                                            && productDetailsList != null
                                            && !productDetailsList.isEmpty()) {

                                        // Only one product was requested, so the first entry is
                                        // that product.
                                        ProductDetails productDetails = productDetailsList.get(0);

                                        BillingFlowParams.ProductDetailsParams modeParams =
                                                BillingFlowParams.ProductDetailsParams
                                                        .newBuilder()
                                                        .setProductDetails(productDetails)
                                                        .build();

                                        List<BillingFlowParams.ProductDetailsParams> listOfModeParams = Collections.singletonList(modeParams);

                                        BillingFlowParams billingFlowParams = BillingFlowParams
                                                .newBuilder()
                                                .setProductDetailsParamsList(listOfModeParams)
                                                .build();

                                        billingClient.launchBillingFlow(activity, billingFlowParams);
                                    } else {
                                        Toast.makeText(getBaseContext(), "Can\u00b4t get purchase details", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    );
                }
            });
        }

        /**
         * Returns early when a connection is ready or being set up, so repeated calls do not open
         * parallel connections.
         */
        public final void startConnection() {
            if (setupInProgress || billingClient.isReady()) return;

            setupInProgress = true;

            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            setupInProgress = false;

                            // On success owned purchases are checked silently first, then queued
                            // tasks run; the list is copied so a task that adds to the queue does
                            // not disturb the loop, and then cleared.
                            if (billingResult.getResponseCode() == 0) {
                                Log.i("BillingManager", "onBillingSetupFinished() response: " + billingResult.getResponseCode());

                                restorePurchases(false);

                                for (Runnable r : new ArrayList<>(pendingTasks)) {
                                    r.run();
                                }
                                pendingTasks.clear();
                            } else {
                                Log.w("BillingManager", "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                                pendingTasks.clear();
                            }
                        }

                        // The flag is reset but no reconnect is started here; the next
                        // runWhenConnected call starts one.
                        @Override
                        public void onBillingServiceDisconnected() {
                            Log.w("BillingManager", "onBillingServiceDisconnected()");
                            setupInProgress = false;
                        }
                    });
        }

        /**
         * Runs the task at once on the calling thread when the client is ready; otherwise queues
         * it and starts a connection if none is under way. Example: launchPurchaseFlow before
         * setup finishes is queued and runs inside onBillingSetupFinished.
         */
        public final void runWhenConnected(Runnable task) {
            if (billingClient == null) return;

            if (billingClient.isReady()) {
                if (task != null) task.run();
            } else {
                if (task != null) pendingTasks.add(task);
                if (!setupInProgress) startConnection();
            }
        }

        /**
         * Shows the product's formatted one-time price in priceText and hides the progress bar; on
         * failure only the progress bar is hidden and priceText keeps its earlier state.
         */
        public void loadPrice(final TextView priceText, final ProgressBar progress) {

            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("hybrid.remove.ads")
                                    .setProductType("inapp")
                                    .build()
                    );

                    QueryProductDetailsParams params =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    billingClient.queryProductDetailsAsync(
                            params,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                                    List<ProductDetails> details = productDetailsResult.getProductDetailsList();
                                    // Code 0 with a non-empty list is the only path that shows a
                                    // price.
                                    if (billingResult.getResponseCode() == 0 && details != null && !details.isEmpty()) {

                                        final String formattedPrice =
                                                details.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice();

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                priceText.setText(formattedPrice);
                                                priceText.setVisibility(View.VISIBLE);
                                                progress.setVisibility(View.GONE);
                                            }
                                        });
                                    } else {
                                        // The failure is logged with the billing debug message
                                        // before the progress bar is hidden.
                                        Log.w("BillingManager", "Unable to load price: " + billingResult.getDebugMessage());
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progress.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            }
                    );
                }
            });
        }
    }

    /**
     * Draws a coloured strip behind the navigation bar. With a bottom inset it is a full-width
     * strip at the bottom; in landscape a left or right inset makes a full-height strip at the
     * start or end; with none it is hidden. Example: portrait with bottom 48 gives height 48,
     * MATCH_PARENT width and gravity BOTTOM; landscape with left 0 and right 126 gives width 126
     * at END.
     */
    public final void applySystemNavBar(WindowInsetsCompat windowInsets) {
        // While either hide flag is set the strip is removed instead of sized.
        if (areSystemBarsHidden()) {
            hideNavBar();
            return;
        }
        // Tints the system bars through SystemBarColors using the background and divider colours.
        SystemBarColors.tintSystemBars(this, windowInsets, StopwatchUtils.colorBackground, StopwatchUtils.getDividerColor());
        if (systemNavBarBackground == null) {
            systemNavBarBackground = findViewById(R.id.system_nav_bar_background);
        }

        View navBarBackground = systemNavBarBackground;
        if (navBarBackground == null) {
            return;
        }

        // computeNavInsets fills in missing insets from system dimensions, so the strip can be
        // placed even before real insets arrive.
        Insets navInsets = computeNavInsets(navBarBackground, windowInsets);

        int barHeight = 0;
        int barWidth = 0;
        int barGravity = 0;

        if (navInsets.bottom > 0) {
            barHeight = navInsets.bottom;
            barWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            barGravity = Gravity.BOTTOM;
        } else if (isLandscape()) {
            // In landscape the left side is checked first; a bottom inset takes priority over both
            // sides in any orientation.
            if (navInsets.left > 0) {
                barWidth = navInsets.left;
                barHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                barGravity = Gravity.START;
            } else if (navInsets.right > 0) {
                barWidth = navInsets.right;
                barHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                barGravity = Gravity.END;
            }
        }

        // Zero gravity means no branch matched, so there is no nav bar inset to cover.
        if (barGravity == 0) {
            navBarBackground.setVisibility(View.GONE);
            return;
        }

        navBarBackground.setBackgroundColor(StopwatchUtils.getDividerColor());

        // Only CoordinatorLayout params carry gravity; any other params get just the size.
        ViewGroup.LayoutParams lp = systemNavBarBackground.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams coordLp = (CoordinatorLayout.LayoutParams) lp;
            coordLp.width = barWidth;
            coordLp.height = barHeight;
            coordLp.gravity = barGravity;
            systemNavBarBackground.setLayoutParams(coordLp);
        } else if (lp != null) {
            // Without CoordinatorLayout params the strip keeps whatever position the layout gave
            // it.
            lp.width = barWidth;
            lp.height = barHeight;
            systemNavBarBackground.setLayoutParams(lp);
        }

        // Brought to front so it draws above the pager content that runs edge to edge.
        systemNavBarBackground.setVisibility(View.VISIBLE);
        systemNavBarBackground.bringToFront();
    }

    /**
     * Looks up a framework dimension by name; getIdentifier returns 0 when the resource does not
     * exist, and then the result is 0 px.
     */
    public final int getSystemDimen(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        if (id > 0) {
            return getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Prefers the view's display and falls back to the window manager's default display;
     * ROTATION_0 if neither is available.
     */
    public final int getDisplayRotation(View view) {
        Display display = null;
        if (view != null) {
            display = view.getDisplay();
        }
        if (display == null) {
            //noinspection deprecation
            display = getWindowManager().getDefaultDisplay();
        }
        if (display != null) {
            return display.getRotation();
        }
        return Surface.ROTATION_0;
    }

    /**
     * Returns the navigation bar's size as left, right and bottom insets with top always 0.
     * Portrait keeps only the bottom and uses navigation_bar_height only when no insets exist at
     * all. Landscape merges in the system insets and, if every side is still 0, guesses the side
     * from rotation. Example: landscape, null insets, rotation 90, navigation_bar_width 126 give
     * (0, 0, 126, 0); rotation 270 puts 126 on the left.
     */
    public final Insets computeNavInsets(View anchor, WindowInsetsCompat windowInsets) {
        Insets navInsets = Insets.NONE;

        if (windowInsets != null) {
            navInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        }

        // Negative insets are clamped to 0 so later max() comparisons and sums stay non-negative.
        int left = Math.max(0, navInsets.left);
        int bottom = Math.max(0, navInsets.bottom);
        int right = Math.max(0, navInsets.right);

        // In landscape the system and cutout insets are merged in, so a cutout on a side also
        // counts as width here.
        if (isLandscape()) {
            Insets sysInsets = computeSystemInsets(anchor, windowInsets);
            left = Math.max(left, sysInsets.left);
            right = Math.max(right, sysInsets.right);
            bottom = Math.max(bottom, sysInsets.bottom);

            if (left <= 0 && right <= 0 && bottom <= 0) {
                int navWidth = getSystemDimen("navigation_bar_width");
                int rotation = getDisplayRotation(anchor);
                if (rotation == Surface.ROTATION_270) {
                    left = navWidth;
                } else {
                    right = navWidth;
                }
            }
        } else {
            // With real insets a zero bottom is accepted as is, so a gesture-navigation device
            // with no bar gets no fallback height.
            if (windowInsets == null && bottom <= 0) {
                bottom = getSystemDimen("navigation_bar_height");
            }
            // A portrait navigation bar is only ever at the bottom here.
            left = 0;
            right = 0;
        }

        return Insets.of(left, 0, right, bottom);
    }

    /**
     * Combines system bar and display cutout insets, taking the larger of the inset and the cutout
     * safe inset on each side. A zero top becomes status_bar_height in both orientations; with no
     * insets at all the navigation bar size is guessed from dimensions. Example: portrait, null
     * insets, status 63 px, navigation 126 px give (0, 63, 0, 126).
     */
    public Insets computeSystemInsets(View anchor, WindowInsetsCompat windowInsets) {
        Insets sysInsets = Insets.NONE;

        if (windowInsets != null) {
            sysInsets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            // Cutout safe insets can exceed the reported insets on some sides, so each side keeps
            // the larger value.
            DisplayCutoutCompat cutout = windowInsets.getDisplayCutout();
            if (cutout != null) {
                sysInsets = Insets.of(
                        Math.max(sysInsets.left, cutout.getSafeInsetLeft()),
                        Math.max(sysInsets.top, cutout.getSafeInsetTop()),
                        Math.max(sysInsets.right, cutout.getSafeInsetRight()),
                        Math.max(sysInsets.bottom, cutout.getSafeInsetBottom())
                );
            }
        }

        int left = Math.max(0, sysInsets.left);
        int top = Math.max(0, sysInsets.top);
        int right = Math.max(0, sysInsets.right);
        int bottom = Math.max(0, sysInsets.bottom);

        // Read on every call; any name missing from the framework yields 0, which turns the
        // matching fallback into no change.
        int statusHeight = getSystemDimen("status_bar_height");
        int navHeight = getSystemDimen("navigation_bar_height");
        int navWidth = getSystemDimen("navigation_bar_width");

        if (isLandscape()) {
            if (top <= 0) {
                top = statusHeight;
            }
            // The side guess is made only when no insets were passed, so a landscape device that
            // really reports no side inset stays at 0.
            if (windowInsets == null && left <= 0 && right <= 0 && navWidth > 0) {
                int rotation = getDisplayRotation(anchor);
                if (rotation == Surface.ROTATION_270) {
                    left = navWidth;
                } else {
                    right = navWidth;
                }
            }
        } else {
            if (top <= 0) {
                top = statusHeight;
            }
            if (windowInsets == null && bottom <= 0) {
                bottom = navHeight;
            }
        }

        return Insets.of(left, top, right, bottom);
    }

    /**
     * Entry point for drawer insets: finds the navigation view, reads the decor view's root insets
     * when none are given, merges system and navigation insets, then sets the drawer width and the
     * drawer list padding. Without a navigation view in the layout it does nothing.
     */
    public final void applyNavigationInsets(WindowInsetsCompat windowInsets) {
        if (navigationView == null) {
            navigationView = findViewById(R.id.navigation_view);
        }
        if (navigationView == null) {
            return;
        }

        // The posted retries and setupDrawer pass null, so the current insets come from the decor
        // view; before attachment they are also null and the dimension fallbacks apply.
        if (windowInsets == null && getWindow() != null && getWindow().getDecorView() != null) {
            windowInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        }

        Insets sysInsets = computeSystemInsets(navigationView, windowInsets);
        Insets navInsets = computeNavInsets(navigationView, windowInsets);

        // The top comes only from the system insets, since computeNavInsets always returns top 0.
        Insets combinedInsets = Insets.of(
                Math.max(sysInsets.left, navInsets.left),
                sysInsets.top,
                Math.max(sysInsets.right, navInsets.right),
                Math.max(sysInsets.bottom, navInsets.bottom)
        );

        applyDrawerWidth(navigationView, combinedInsets);
        applyRecyclerPadding(combinedInsets, windowInsets);
    }

    /**
     * Splits the combined insets between the drawer adapter and the list's padding. The start-side
     * inset goes to the adapter as left or right depending on layout direction, along with the
     * top; the bottom is added to the list's saved bottom padding. Example: LTR, insets (0, 63, 0,
     * 48) and saved bottom 8 give adapter insets (0, 63, 0) and bottom padding 56.
     */
    public final void applyRecyclerPadding(Insets systemInsets, WindowInsetsCompat windowInsets) {
        if (drawerList == null) return;

        int layoutDirection = ViewCompat.getLayoutDirection(drawerList);
        boolean isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;

        // In RTL the drawer opens from the right, so the right inset is the one handed to the
        // adapter as its right value.
        int systemInset = isRtl ? systemInsets.right : systemInsets.left;
        int leftAdapter = isRtl ? 0 : Math.max(0, systemInset);
        int rightAdapter = isRtl ? Math.max(0, systemInset) : 0;
        int topAdapter = Math.max(0, systemInsets.top);

        if (drawerAdapter != null) {
            drawerAdapter.setInsets(leftAdapter, topAdapter, rightAdapter);
        }

        // Takes the larger of the combined bottom and the raw navigation-bar bottom when real
        // insets exist.
        int bottom = Math.max(0, systemInsets.bottom);
        if (windowInsets != null) {
            bottom = Math.max(bottom, Math.max(0, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom));
        }

        // In landscape a bottom still at 0 becomes navigation_bar_height.
        if (bottom <= 0 && isLandscape()) {
            bottom = Math.max(0, getSystemDimen("navigation_bar_height"));
        }

        // Always built from the saved base padding, so repeated calls replace the inset part
        // instead of adding to it.
        drawerList.setPadding(
                drawerPaddingLeft,
                drawerPaddingTop,
                drawerPaddingRight,
                drawerPaddingBottom + bottom
        );
    }

    /**
     * Paints the navigation view's shape background in the app's background colour and turns off
     * the four inset scrims, so no scrim is drawn over the insets this class pads itself. Views
     * are looked up lazily and any missing one is skipped.
     */
    public final void configureNavigationView() {
        if (navigationView == null) {
            navigationView = findViewById(R.id.navigation_view);
        }
        if (drawerList == null) {
            drawerList = findViewById(R.id.left_drawer);
        }

        if (navigationView != null) {
            // Only a MaterialShapeDrawable background gets the fill colour; any other drawable is
            // left as it is.
            Drawable navBackground = navigationView.getBackground();
            if (navBackground instanceof MaterialShapeDrawable) {
                ((MaterialShapeDrawable) navBackground).setFillColor(
                        ColorStateList.valueOf(StopwatchUtils.colorBackground));
            }

            // Children may draw into the padding area because clipToPadding is off, while
            // clipChildren stays on.
            if (navigationView instanceof ViewGroup) {
                ViewGroup ng = (ViewGroup) navigationView;
                ng.setClipToPadding(false);
                ng.setClipChildren(true);
            }

            if (navigationView instanceof NavigationView) {
                NavigationView nav = (NavigationView) navigationView;
                nav.setTopInsetScrimEnabled(false);
                nav.setBottomInsetScrimEnabled(false);
                nav.setStartInsetScrimEnabled(false);
                nav.setEndInsetScrimEnabled(false);
                nav.setForceCompatClippingEnabled(true);
            }
        }

        // The list is transparent so the navigation view's filled background shows behind it.
        if (drawerList != null) {
            drawerList.setBackgroundColor(Color.TRANSPARENT);
            drawerList.setClipToPadding(false);
        }
    }

    /**
     * Maps the settings string to an orientation constant; any value other than "auto", "portrait"
     * or "landscape", including the default "device", gives SCREEN_ORIENTATION_USER.
     */
    public static int orientationFromPref(String pref) {
        switch (pref) {
            case "auto":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            case "portrait":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            case "landscape":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_USER;
        }
    }

    /**
     * Only in landscape: finds the current page's fragment by its pager tag and asks it to rebuild
     * its landscape layout; pages other than stopwatch and timer are left alone.
     */
    public final void refreshCurrentFragment() {
        if (!isLandscape()) return;

        if (viewPager != null) {
            int current = viewPager.getCurrentItem();
            // The fragment may not exist yet, in which case the instanceof checks fail and nothing
            // happens.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag(current));
            if (fragment instanceof StopwatchFragment) {
                ((StopwatchFragment) fragment).refreshLandscapeLayout();
            } else if (fragment instanceof TimerFragment) {
                ((TimerFragment) fragment).refreshLandscapeLayout();
            }
        }
    }

    /**
     * Skips the call when both the cached value and the window's actual requested orientation
     * already match; checking the actual value too means a change made elsewhere is still
     * overridden.
     */
    public final void setRequestedOrientationCached(int orientation) {
        if (lastRequestedOrientation == orientation && getRequestedOrientation() == orientation) {
            return;
        }
        lastRequestedOrientation = orientation;
        setRequestedOrientation(orientation);
    }

    /**
     * Keeps 1 page on each side of the current one on low-RAM devices and 2 otherwise; with 4
     * pages and a limit of 2, page 0 keeps pages 0 to 2 alive and page 1 keeps all 4.
     */
    public final int computeOffscreenPageLimit() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.isLowRamDevice()) {
            return 1;
        }
        return 2;
    }

    /**
     * Reads the settings from the default shared preferences and copies them into the static
     * fields, then applies brightness, keep-screen-on and orientation to the window. Called on
     * every resume, so settings changes take effect on return to this activity.
     */
    public void applyPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String brightness = prefs.getString("screen_brightness_list_key", "device");
        boolean keepScreenOn = prefs.getBoolean("keep_screen_on_key", true);
        String orientation = prefs.getString("screen_orientation_list_key", "device");


        // Proximity stopwatch
        proximityStopwatchEnabled = prefs.getBoolean("proximity_stopwatch_switch_key", false);
        // Action strings are reloaded only while the switch is on; see the note at the proximity
        // fields.
        if (proximityStopwatchEnabled) {
            proximityMoveStopwatchAction = prefs.getString("proximity_move_stopwatch_list_key", "start_pause");
            proximityHoldStopwatchAction = prefs.getString("proximity_hold_stopwatch_list_key", "restart");
        }
        proximityTimerEnabled = prefs.getBoolean("proximity_switch_timer_key", false);
        if (proximityTimerEnabled) {
            proximityMoveTimerAction = prefs.getString("proximity_move_timer_list_key", "start_pause");
            proximityHoldTimerAction = prefs.getString("proximity_hold_timer_list_key", "restart");
        }

        // Volume keys stopwatch
        volumeStopwatchEnabled = prefs.getBoolean("volume_stopwatch_switch_key", false);
        if (volumeStopwatchEnabled) {
            volumeUpStopwatchAction = prefs.getString("volume_up_stopwatch_key", "start_pause");
            volumeDownStopwatchAction = prefs.getString("volume_down_stopwatch_key", "lap_restart");
        }
        volumeTimerEnabled = prefs.getBoolean("volume_switch_key_timer", false);
        if (volumeTimerEnabled) {
            volumeUpTimerAction = prefs.getString("volume_up_timer_key", "start_pause");
            volumeDownTimerAction = prefs.getString("volume_down_timer_key", "restart");
        }

        // Sounds
        startBeepEnabled = prefs.getBoolean("start_beep_key", false);
        pauseBeepEnabled = prefs.getBoolean("pause_beep_key", false);
        resumeBeepEnabled = prefs.getBoolean("resume_beep_key", false);
        resetBeepEnabled = prefs.getBoolean("reset_beep_key", false);
        lapBeepEnabled = prefs.getBoolean("Lap_beep_key", false);
        tickBeepEnabled = prefs.getBoolean("tick_beep_key", false);

        // Vibrate
        vibrateOnTapEnabled = prefs.getBoolean("vibrate_on_tap", false);

        // Fetched unconditionally; vibrateOnce checks the enable flag separately.
        vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Extra
        lapOnPauseEnabled = prefs.getBoolean("lap_on_pause_key", false);

        // "bright" sets full brightness, "dim" 0.01 and "device" -1 (follow the system); any other
        // value leaves the window brightness as it was.
        switch (brightness) {
            case "bright":
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = 1F;
                getWindow().setAttributes(layout);
                break;

            case "dim":
                layout = getWindow().getAttributes();
                layout.screenBrightness = 0.01F;
                getWindow().setAttributes(layout);
                break;

            case "device":
                layout = getWindow().getAttributes();
                layout.screenBrightness = -1F; // use system
                getWindow().setAttributes(layout);
                break;
        }

        // Keep screen on option
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The default "device" falls through orientationFromPref to SCREEN_ORIENTATION_USER.
        setRequestedOrientationCached(orientationFromPref(orientation));
    }

    /**
     * A detached view cannot get insets dispatched, so the request is deferred through a one-shot
     * attach listener that removes itself after firing once.
     */
    public final void applyInsetsWhenAttached(View v) {
        if (v == null) return;

        if (v.isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(v);
        } else {
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v2) {
                    v2.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(v2);
                }

                @Override
                public void onViewDetachedFromWindow(View v2) {
                }
            });
        }
    }

    /**
     * Captures the drawer list's layout padding once, so applyRecyclerPadding always adds insets
     * to the original values. Example: base bottom 8 and inset 48 give 56 on every pass, not 56
     * then 104.
     */
    public final void setupDrawerInsets(RecyclerView rv) {
        if (rv == null) return;

        rv.setClipToPadding(false);

        if (!drawerPaddingSaved) {
            drawerPaddingLeft = rv.getPaddingLeft();
            drawerPaddingTop = rv.getPaddingTop();
            drawerPaddingRight = rv.getPaddingRight();
            drawerPaddingBottom = rv.getPaddingBottom();
            drawerPaddingSaved = true;
        }

        // The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rv, (v, insets) -> {
            applyNavigationInsets(insets);
            return insets;
        });

        applyInsetsWhenAttached(rv);
    }

    /**
     * "sda" defaults to true, so ads show until a purchase check says otherwise; a debuggable
     * build with "debug_force_premium" set always returns false.
     */
    public static boolean shouldShowAds(Context context, SharedPreferences prefs) {
        boolean show = prefs.getBoolean("sda", true);
        if (isDebugForcePremium(context, prefs)) return false;
        return show;
    }

    /**
     * Both debug switches need a debuggable build; in a release build they read as false whatever
     * the preferences hold.
     */
    public static boolean isDebugTestAds(Context context, SharedPreferences prefs) {
        return isDebuggable(context) && prefs.getBoolean("debug_use_test_ads", false);
    }

    public static boolean isDebugForcePremium(Context context, SharedPreferences prefs) {
        return isDebuggable(context) && prefs.getBoolean("debug_force_premium", false);
    }

    /**
     * Tests FLAG_DEBUGGABLE in the application info, which follows the build's debuggable setting.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns the first ID only when debug test ads are on; otherwise the second string.
     */
    public final String getBannerAdUnitId(SharedPreferences prefs) {
        if (isDebugTestAds(this, prefs)) {
            return "ca-app-pub-3940256099942544/6300978111";
        }
        return "YOUR_BANNER_AD_UNIT_ID";
    }

    public final String getInterstitialAdUnitId(SharedPreferences prefs) {
        if (isDebugTestAds(this, prefs)) {
            return "ca-app-pub-3940256099942544/1033173712";
        }
        return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }

    /**
     * Counts ad opens and trips the invalid-click guard when an open follows the previous one
     * within 60 seconds. Tripping sets hideInvalid, logs "ads_hide", drops the interstitial and
     * stores the time under "HA" and "invalid" true in the "hide_invalid" file so the guard
     * survives restarts. Example: opens at 0 s and 45 s trip it; opens at 0 s and 90 s do not, but
     * a third at 120 s does. Returns whether the guard is set.
     */
    public boolean recordAdOpen(String adType) {
        // The very first open starts the clock at now, so its measured gap is 0 but openCount is
        // still 1 and the guard cannot trip.
        if (openCount == 0) {
            lastOpenTimeMillis = System.currentTimeMillis();
        }

        openCount++;

        // Gap in whole seconds since the previous open, because lastOpenTimeMillis is moved to now
        // after every call.
        int secondsSinceFirstOpen = (int) (System.currentTimeMillis() - lastOpenTimeMillis) / 1000;

        analytics.logEvent("open_" + adType, null);

        // Needs at least two opens in the process and a gap of at most 60 s.
        if (secondsSinceFirstOpen <= 60 && openCount >= 2) {
            StopwatchUtils.hideInvalid = true;
            analytics.logEvent("ads_hide", null);
            interstitialAd = null;
            SharedPreferences.Editor editor =
                    getSharedPreferences("hide_invalid", Context.MODE_PRIVATE).edit();
            editor.putLong("HA", System.currentTimeMillis());
            editor.putBoolean("invalid", true);
            editor.apply();
        }

        // Updated on every open, so each check measures the time since the most recent open.
        lastOpenTimeMillis = System.currentTimeMillis();
        return StopwatchUtils.hideInvalid;
    }

    /**
     * Converts the display width from pixels to dp for the adaptive banner. Example: 1080 px at
     * density 2.625 gives 411 dp, and the SDK picks a banner height for that width in the current
     * orientation.
     */
    public final AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Hiding collapses the container to height 0. Showing restores the height saved by loadAds, or
     * 0 if none was saved. While the invalid-click guard holds (hideInvalid), ads stay hidden.
     */
    public final void setAdVisibility(boolean hideAds) {
        hideAds |= StopwatchUtils.hideInvalid;
        // Nothing changes while ads are off (premium), so the container keeps its layout state in
        // that case.
        if (StopwatchUtils.hideInvalidVisible) {
            if (adContainer == null) {
                adContainer = findViewById(R.id.adslinearlayout);
            }
            if (adContainer != null) {
                ViewGroup.LayoutParams lp = adContainer.getLayoutParams();
                if (lp == null) return;

                if (hideAds) {
                    lp.height = 0;
                    adContainer.setLayoutParams(lp);
                    adContainer.setVisibility(View.GONE);
                } else {
                    // getPreferences opens the file named after the activity's local class name,
                    // "MainActivity", the same file loadAds writes "adHeight" to; before any
                    // banner load the height is 0.
                    int savedH = Math.max(0, getPreferences(Context.MODE_PRIVATE).getInt("adHeight", 0));
                    lp.height = savedH;
                    adContainer.setLayoutParams(lp);
                    adContainer.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Called on each resume. Skips when ads are off or consent does not allow requests; with no
     * banner yet it tries a first load; when the unit ID no longer matches the one the banner was
     * built with (the debug test-ads switch flipped), the old banner is destroyed and a new one
     * loaded.
     */
    public final void refreshBannerAd(SharedPreferences prefs) {
        if (!StopwatchUtils.hideInvalidVisible || adConsentHelper == null || !adConsentHelper.canRequestAds()) {
            return;
        }

        String targetAdUnitId = getBannerAdUnitId(prefs);

        if (bannerAd == null) {
            loadAdsIfNeeded();
            return;
        }

        // getBannerAdUnitId depends only on the debug test-ads switch, so this branch runs only
        // when that switch changed.
        if (!targetAdUnitId.equals(bannerAd.getAdUnitId())) {
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            try {
                bannerAd.destroy();
            } catch (Exception ignored) {
            }
            bannerAd = null;
            loadAdsIfNeeded();
        }
    }

    /**
     * Applies the change only when the target page is the current one (or there is no pager yet),
     * so a late call for another page does not change the ads of the visible page.
     */
    public void setAdVisibilityForPage(boolean hideAds, int targetPosition) {

        if (StopwatchUtils.hideInvalidVisible && (viewPager == null || viewPager.getCurrentItem() == targetPosition)) {
            setAdVisibility(hideAds);
        }
    }

    /**
     * Loads the banner and the interstitial. The container must exist; its height is set to the
     * banner's adaptive height and saved as "adHeight" so onCreate can reserve that space on the
     * next launch. Banner opens go through recordAdOpen, and a click on the interstitial that
     * trips the guard closes the app.
     */
    public void loadAds() {

        if(adContainer == null){
            adContainer = findViewById(R.id.adslinearlayout);
        }
        if (adContainer == null) {
            return;
        }

        // Load Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Ad audio is muted for the whole app through the Mobile Ads SDK.
        MobileAds.setAppMuted(true);
        // Only one banner is kept: the container is cleared before the new one is added.
        bannerAd = new AdView(this);
        bannerAd.setAdSize(getAdSize());
        SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
        bannerAd.setAdUnitId(getBannerAdUnitId(sharedPreferences));

        adContainer.removeAllViews();
        adContainer.addView(bannerAd);
        // The adaptive size is in dp; getHeightInPixels converts it for the layout params.
        adContainer.getLayoutParams().height = bannerAd.getAdSize().getHeightInPixels(this);
        prefsEditor.putInt("adHeight", adContainer.getLayoutParams().height);
        prefsEditor.apply();

        AdRequest adRequest = new AdRequest
                .Builder()
                .build();
        bannerAd.loadAd(adRequest);

        // An open that trips the guard hides the banner view; a failed load hides it too, while
        // the container keeps its reserved height.
        bannerAd.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {
                if(recordAdOpen("banner")){
                    bannerAd.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                bannerAd.setVisibility(View.GONE);
            }
        });

        // Uses the same request object; the loaded ad is stored in interstitialAd for later
        // display.
        InterstitialAd.load(
                this,
                getInterstitialAdUnitId(sharedPreferences),
                adRequest,

                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitial) {
                        interstitialAd = interstitial;
                        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdImpression() {
                            }

                            @Override
                            public void onAdClicked() {
                                // When the guard trips on a click, every activity in the task is
                                // finished and the process exits.
                                if (recordAdOpen("interstitial")) {
                                    finishAffinity();
                                    System.exit(0);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Cleared after a failed show or a dismissal, so each loaded
                                // interstitial is used at most once.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                            }


                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                }
        );
    }

    /**
     * Creates the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pages are 0 stopwatch, 1 laps, 2 timer and 3 timer list, matching SectionsPagerAdapter.
        // Each branch hides the items its page does not use. Icons are tinted only when
        // StopwatchUtils.chooseTextColors returns false. viewPager must already be set.
        getMenuInflater().inflate(R.menu.menu_global, menu);
        // Makes icons visible in the overflow list, which menus hide by default.
        enableOptionalIcons(menu);
        tintOverflowIcon();

        // Focus items stay hidden unless the page shows them
        menu.findItem(R.id.menu_focus_mode).setVisible(false);
        // Both focus items start hidden and only the stopwatch and timer branches turn them back
        // on.
        menu.findItem(R.id.menu_focus_layout).setVisible(false);

        // Stopwatch page: the lock icon shows the "swUiLocked" state (locked tinted with
        // colorPrimary), the delay icon takes colorPrimary while the delay-start state is anything
        // other than INACTIVE, and the focus items are set up.
        if (viewPager.getCurrentItem() == 0) {

            menu.findItem(R.id.menu_add_timer).setVisible(false);
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_pin).setVisible(false);
            menu.findItem(R.id.menu_sort_list).setVisible(false);

            menu.findItem(R.id.menu_focus_mode).setVisible(true);

            menu.findItem(R.id.menu_focus_layout).setVisible(!StopwatchUtils.isFlipTheme);

            // getPreferences is the "MainActivity" file, where the stopwatch page stores its lock
            // state.
            SharedPreferences swPrefs = this.getPreferences(Context.MODE_PRIVATE);
            boolean locked = swPrefs.getBoolean("swUiLocked", false);

            if (locked) {
                final int lockColor = StopwatchUtils.colorPrimary;
                MenuItem lock = menu.findItem(R.id.menu_lock_ui);
                lock.setIcon(R.drawable.outline_lock_24);
                Drawable d = lock.getIcon();
                if (d != null) {
                    d.mutate().setColorFilter(lockColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                final int unlockedRed = StopwatchUtils.primaryTextColor;
                MenuItem unlock = menu.findItem(R.id.menu_lock_ui);
                unlock.setIcon(R.drawable.baseline_lock_open_24);

                if (!StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
                    Drawable d = unlock.getIcon();
                    if (d != null) {
                        d.mutate().setColorFilter(unlockedRed, android.graphics.PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // valueOf requires the stored string to name a DelayStartState constant; the default
            // is INACTIVE's name.
            String state = DelayStartState.valueOf(sp.getString("DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))).toString();
            final int delayColor = !state.equals(DelayStartState.INACTIVE.toString()) ? StopwatchUtils.colorPrimary : StopwatchUtils.primaryTextColor;

            MenuItem delay = menu.findItem(R.id.menu_delay_start)
                    .setIcon(R.drawable.baseline_timelapse_24);
            Drawable icon = delay.getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(delayColor, PorterDuff.Mode.SRC_ATOP);
            }

            MenuItem focus = menu.findItem(R.id.menu_focus_mode)
                    .setIcon(R.drawable.crop_free_24px);
            // The crown appears in the focus title only while ads are on, through
            // buildPremiumTitle.
            focus.setTitle(buildPremiumTitle(getString(R.string.focus_mode)));
            // The flip theme puts focus mode on the toolbar and hides the layout item; other
            // themes keep focus in the overflow and show the layout item.
            focus.setShowAsAction(StopwatchUtils.isFlipTheme
                    ? MenuItem.SHOW_AS_ACTION_ALWAYS
                    : MenuItem.SHOW_AS_ACTION_NEVER);
            // Built without the crown layer, tinted by the same contrast rule as the other icons.
            focus.setIcon(createIconDrawable(R.drawable.crop_free_24px, false));

            if (!StopwatchUtils.isFlipTheme) {
                MenuItem layout = menu.findItem(R.id.menu_focus_layout)
                        .setIcon(R.drawable.visibility_24px);
                layout.setTitle(R.string.layout_btn);
                layout.setIcon(createIconDrawable(R.drawable.visibility_24px, false));
            }

        } else if (viewPager.getCurrentItem() == 1) {

            // Laps page: lock, delay and focus items are hidden, and share and pin depend on
            // shareEnabled and the chart setting.
            menu.findItem(R.id.menu_add_timer).setVisible(false);
            menu.findItem(R.id.menu_sort_list).setVisible(false);
            menu.findItem(R.id.menu_lock_ui).setVisible(false);
            menu.findItem(R.id.menu_delay_start).setVisible(false);
            menu.findItem(R.id.menu_focus_mode).setVisible(false);
            menu.findItem(R.id.menu_focus_layout).setVisible(false);

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            // "ChartFixed" chooses between the pinned timeline icon, tinted colorLap, and the
            // movable one.
            boolean pinned = prefs.getBoolean("ChartFixed", false);

            if (shareEnabled) {
                menu.findItem(R.id.menu_share).setVisible(true);
                if (!StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
                    Drawable d = menu.findItem(R.id.menu_share).getIcon();
                    if (d != null) {
                        d.mutate().setColorFilter(StopwatchUtils.primaryTextColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                    }
                }

                menu.findItem(R.id.menu_pin).setVisible(true);
                // The pin item shows only while the laps chart is shown.
                if (StopwatchUtils.showLapsChart) {
                    if (pinned) {
                        menu.findItem(R.id.menu_pin).setIcon(R.drawable.ic_timeline_24dp);
                        Drawable d = menu.findItem(R.id.menu_pin).getIcon();
                        if (d != null) {
                            d.mutate().setColorFilter(StopwatchUtils.colorLap, android.graphics.PorterDuff.Mode.SRC_ATOP);
                        }
                    } else {
                        menu.findItem(R.id.menu_pin).setIcon(R.drawable.ic_timeline_move_24);
                        if (!StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
                            Drawable d = menu.findItem(R.id.menu_pin).getIcon();
                            if (d != null) {
                                d.mutate().setColorFilter(StopwatchUtils.primaryTextColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }
                } else {
                    menu.findItem(R.id.menu_pin).setVisible(false);
                }

            } else {
                menu.findItem(R.id.menu_share).setVisible(false);
                menu.findItem(R.id.menu_pin).setVisible(false);
            }

        } else if (viewPager.getCurrentItem() == 2) {
            // Timer page: the same items as the stopwatch page, but with "tmUiLocked",
            // "TIMER_DELAY_START_STATE" and the chosen timer colour as accent.
            menu.findItem(R.id.menu_add_timer).setVisible(false);
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_pin).setVisible(false);
            menu.findItem(R.id.menu_sort_list).setVisible(false);

            menu.findItem(R.id.menu_focus_mode).setVisible(true);

            menu.findItem(R.id.menu_focus_layout).setVisible(!StopwatchUtils.isFlipTheme);

            SharedPreferences tmPrefs = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences timerPrefs = getSharedPreferences("timerPrefs", Context.MODE_PRIVATE);
            // Defaults to transparent; a transparent colour under SRC_ATOP leaves the icon drawn
            // as it is, so with no saved colour the locked and delay icons appear untinted.
            final int timerAccent = timerPrefs.getInt("selectedTimerColor", Color.TRANSPARENT);
            boolean locked = tmPrefs.getBoolean("tmUiLocked", false);

            if (locked) {
                MenuItem lock = menu.findItem(R.id.menu_lock_ui);
                lock.setIcon(R.drawable.outline_lock_24);
                final int lockColor = timerAccent;
                Drawable d = lock.getIcon();
                if (d != null) {
                    d.mutate().setColorFilter(lockColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                final int unlockedRed = StopwatchUtils.primaryTextColor;
                MenuItem unlock = menu.findItem(R.id.menu_lock_ui);
                unlock.setIcon(R.drawable.baseline_lock_open_24);

                if (!StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
                    Drawable d = unlock.getIcon();
                    if (d != null) {
                        d.mutate().setColorFilter(unlockedRed, android.graphics.PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            SharedPreferences sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            String state = DelayStartState.valueOf(sp.getString("TIMER_DELAY_START_STATE", String.valueOf(DelayStartState.INACTIVE))).toString();
            final int delayColor = !state.equals(DelayStartState.INACTIVE.toString()) ? timerAccent : StopwatchUtils.primaryTextColor;

            MenuItem delay = menu.findItem(R.id.menu_delay_start)
                    .setIcon(R.drawable.baseline_timelapse_24);
            Drawable icon = delay.getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(delayColor, PorterDuff.Mode.SRC_ATOP);
            }

            MenuItem focus = menu.findItem(R.id.menu_focus_mode)
                    .setIcon(R.drawable.crop_free_24px);
            focus.setTitle(buildPremiumTitle(getString(R.string.focus_mode)));
            focus.setShowAsAction(StopwatchUtils.isFlipTheme
                    ? MenuItem.SHOW_AS_ACTION_ALWAYS
                    : MenuItem.SHOW_AS_ACTION_NEVER);
            focus.setIcon(createIconDrawable(R.drawable.crop_free_24px, false));

            if (!StopwatchUtils.isFlipTheme) {
                MenuItem layout = menu.findItem(R.id.menu_focus_layout)
                        .setIcon(R.drawable.visibility_24px);
                layout.setTitle(R.string.layout_btn);
                layout.setIcon(createIconDrawable(R.drawable.visibility_24px, false));
            }

        } else if (viewPager.getCurrentItem() == 3) {

            // Timer list page: only add timer and sort stay, since sort's visibility is not
            // changed here; both are tinted when the contrast check fails.
            menu.findItem(R.id.menu_add_timer).setVisible(true);
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_pin).setVisible(false);
            menu.findItem(R.id.menu_lock_ui).setVisible(false);
            menu.findItem(R.id.menu_delay_start).setVisible(false);
            menu.findItem(R.id.menu_focus_mode).setVisible(false);
            menu.findItem(R.id.menu_focus_layout).setVisible(false);

            if (!StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
                Drawable add = menu.findItem(R.id.menu_add_timer).getIcon();
                if (add != null) {
                    add.mutate().setColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_ATOP);
                }

                Drawable sort = menu.findItem(R.id.menu_sort_list).getIcon();
                if (sort != null) {
                    sort.mutate().setColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * AppCompat's MenuBuilder has the method publicly; any other menu class is tried through
     * reflection. Failures are ignored, leaving overflow icons hidden.
     */
    public final void enableOptionalIcons(Menu menu) {
        if (menu == null) return;
        try {
            if (menu instanceof MenuBuilder) {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            Method m = menu.getClass()
                    .getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Tints the toolbar's three-dot icon with getMenuIconColor; a null colour clears any earlier
     * filter so the theme's colour returns.
     */
    public final void tintOverflowIcon() {
        if (toolbar == null) return;
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            overflow.mutate();

            Integer color = getMenuIconColor();
            if (color != null) {
                overflow.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
            } else {
                overflow.clearColorFilter();
            }
        }
    }

    /**
     * tintPopupMenu returns quietly while any link in its reflection chain is still null, so it is
     * posted for the next frame and retried at 32 and 96 ms while the popup is being built.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        enableOptionalIcons(menu);
        tintOverflowIcon();
        toolbar.post(this::tintPopupMenu);
        toolbar.postDelayed(this::tintPopupMenu, 32);
        toolbar.postDelayed(this::tintPopupMenu, 96);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Walks up the superclass chain, because getDeclaredField only sees fields declared by that
     * exact class; null when no class in the chain declares the field.
     */
    public final Field findFieldInHierarchy(Class<?> startClass, String fieldName) {
        Class<?> current = startClass;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Reads the "mPopup" field reflectively; any failure, including a missing field, yields null.
     */
    public final Object getPopupFromMenu(Object menuPopupHelper) {
        if (menuPopupHelper == null) {
            return null;
        }
        try {
            Field popupField = findFieldInHierarchy(menuPopupHelper.getClass(), "mPopup");
            if (popupField != null) {
                popupField.setAccessible(true);
                return popupField.get(menuPopupHelper);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The popup background takes the app background when its contrast check passes, and the
     * primary text colour otherwise.
     */
    public final int getThemeColor() {
        return StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)
                ? StopwatchUtils.colorBackground
                : StopwatchUtils.primaryTextColor;
    }

    /**
     * Picks white or black text for a background. Example: black (luminance 0) gives white, white
     * (1.0) gives black, and mid grey 0x808080 (about 0.22) gives white.
     */
    public final int getContrastColor(int color) {
        double luminance = ColorUtils.calculateLuminance(color);
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Colours the overflow menu popup by reaching into AppCompat internals: the toolbar's menu
     * view, its presenter, the overflow popup, its list popup and list view, and the PopupWindow
     * behind it. The window gets a tinted rounded background, the list becomes transparent, and
     * rows take the contrast colour. Any missing link or reflection error ends the method without
     * changes.
     */
    public final void tintPopupMenu() {
        if (toolbar == null) {
            return;
        }

        final int themeColor = getThemeColor();
        final int contrastColor = getContrastColor(themeColor);

        // Mutated so tinting this copy does not change the shared drawable used elsewhere.
        Drawable basePopupBg = AppCompatResources.getDrawable(this, R.drawable.menu_popup_rounded_bg);
        if (basePopupBg == null) {
            return;
        }
        basePopupBg = basePopupBg.mutate();
        DrawableCompat.setTint(basePopupBg, themeColor);

        try {
            // Reaches the overflow popup through the toolbar's menu view and its presenter
            Field menuViewField = Toolbar.class.getDeclaredField("mMenuView");
            menuViewField.setAccessible(true);
            Object menuView = menuViewField.get(toolbar);
            if (menuView == null) {
                return;
            }

            // These later lookups use getDeclaredField on the runtime class only, so a field
            // declared in a superclass is not found and the catch ends the method.
            Field presenterField = menuView.getClass().getDeclaredField("mPresenter");
            presenterField.setAccessible(true);
            Object presenter = presenterField.get(menuView);
            if (presenter == null) {
                return;
            }

            Field popupField = presenter.getClass().getDeclaredField("mOverflowPopup");
            popupField.setAccessible(true);
            Object overflowPopup = popupField.get(presenter);
            if (overflowPopup == null) {
                return;
            }

            Method getMenuPopupMethod = overflowPopup.getClass().getMethod("getPopup");
            Object menuPopup = getMenuPopupMethod.invoke(overflowPopup);
            if (menuPopup == null) {
                return;
            }

            Method getListViewMethod = menuPopup.getClass().getMethod("getListView");
            Object listViewObject = getListViewMethod.invoke(menuPopup);
            ListView listView = (listViewObject instanceof ListView) ? (ListView) listViewObject : null;

            // If the PopupWindow is reachable it gets the background; otherwise the list view
            // carries it.
            Object popupWindowObject = getPopupFromMenu(menuPopup);
            boolean popupWindowStyled = false;
            if (popupWindowObject instanceof PopupWindow) {
                PopupWindow popupWindow = (PopupWindow) popupWindowObject;
                Drawable menuBg = basePopupBg;
                if (basePopupBg.getConstantState() != null) {
                    // A separate instance from the constant state, so the window does not share
                    // the drawable with any other view.
                    menuBg = basePopupBg.getConstantState().newDrawable().mutate();
                    DrawableCompat.setTint(menuBg, themeColor);
                }
                popupWindow.setBackgroundDrawable(menuBg);
                popupWindowStyled = true;
            }

            // With the window styled the list stays transparent so the rounded background is not
            // covered.
            if (listView != null) {
                if (popupWindowStyled) {
                    listView.setBackground(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    listView.setBackground(basePopupBg);
                }
                styleDropdown(listView, contrastColor);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the row dividers and tints every row now and again after the next layout pass, because
     * rows can be created after this first call.
     */
    public final void styleDropdown(ListView listView, int textColor) {
        if (listView == null) {
            return;
        }
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(0);

        tintViewRecursive(listView, textColor);
        listView.post(() -> tintViewRecursive(listView, textColor));
    }

    /**
     * Sets text colour and tints compound drawables on TextViews and colour filters on image
     * views, then recurses into any ViewGroup's children.
     */
    public final void tintViewRecursive(View root, int textColor) {
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            textView.setTextColor(textColor);
            for (Drawable drawable : textView.getCompoundDrawablesRelative()) {
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
            // Both relative and absolute compound drawables are tinted, since a row can set either
            // kind.
            for (Drawable drawable : textView.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        } else if (root instanceof ImageButton) {
            ((ImageButton) root).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        } else if (root instanceof ImageView) {
            ((ImageView) root).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }

        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                tintViewRecursive(viewGroup.getChildAt(i), textColor);
            }
        }
    }

    /**
     * Explains why notifications are needed; OK opens the app's notification settings on Android O
     * and later and only closes the dialog below that.
     */
    public final void showNotificationRationale() {
        final int accent = StopwatchUtils.colorPrimary;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.notifications_permission);

        Drawable icon = AppCompatResources.getDrawable(getBaseContext(), R.drawable.baseline_notifications_24);
        if (icon != null) {
            DrawableCompat.setTint(DrawableCompat.wrap(icon), accent);
        }

        builder.setIcon(icon);
        builder.setMessage(R.string.notifications_permission_explain);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, (d, which) -> {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.content.Intent intent = new android.content.Intent();
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
            d.dismiss();
        });
        AlertDialog dialog = builder.create();

        dialog.show();
        // getButton returns the button only after show, so the accent colour is applied here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accent);
    }

    /**
     * Requests POST_NOTIFICATIONS only on Android 13 and later, only while the activity is alive
     * and at least started, and only when the permission is not already granted.
     */
    public final void requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // The runnable is posted 100 ms ahead, so the activity may have stopped by the time it
        // runs; in that case the request is skipped.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            // launch can throw IllegalStateException outside a suitable lifecycle state; that is
            // logged and the request dropped.
            try {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } catch (IllegalStateException e) {
                Log.w("MainActivity", "Notification permission launcher is not available in current lifecycle state", e);
            }
        }
    }

    /**
     * Cancels first, so repeated calls leave exactly one request pending.
     */
    public final void postPermissionRequest() {
        cancelPermissionRequest();
        handler.postDelayed(permissionRunnable, 100);
    }

    /**
     * Called from onPause and onDestroy so a posted request never runs on a paused or destroyed
     * activity.
     */
    public final void cancelPermissionRequest() {
        handler.removeCallbacks(permissionRunnable);
    }

    /**
     * Clears the user's hide flag, then reapplies insets, window colours and the landscape
     * fragment layout.
     */
    public final void refreshLayout() {
        systemBarsHiddenByUser = false;
        applyInsetsToAll();
        configureWindow();
        refreshCurrentFragment();
    }

    /**
     * Runs refreshLayout now, after the next frame and again at 120 ms and 260 ms, using the pager
     * or the content view to post; with neither present only the first run happens.
     */
    public void refreshMenuAndLayout() {
        refreshLayout();

        View target = (viewPager != null) ? viewPager : findViewById(android.R.id.content);
        if (target == null) {
            return;
        }

        target.post(this::refreshLayout);
        target.postDelayed(this::refreshLayout, 120);
        target.postDelayed(this::refreshLayout, 260);
    }

    /**
     * Colour for the overflow icon. On the stopwatch page a locked UI gives colorPrimary; on the
     * timer page a locked UI gives the saved timer colour, defaulting to colorPrimary. Otherwise
     * null when the contrast check passes, so the icon keeps its theme colour, else the primary
     * text colour.
     */
    public final Integer getMenuIconColor() {
        boolean contrastOk = StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
        int page = (viewPager != null) ? viewPager.getCurrentItem() : 0;

        if (page == 0) {
            SharedPreferences sw = getPreferences(Context.MODE_PRIVATE);
            if (sw.getBoolean("swUiLocked", false)) {
                return StopwatchUtils.colorPrimary;
            }
            return contrastOk ? null : StopwatchUtils.primaryTextColor;
        } else if (page == 2) {
            SharedPreferences tm = getPreferences(Context.MODE_PRIVATE);
            if (tm.getBoolean("tmUiLocked", false)) {
                return getSharedPreferences("timerPrefs", Context.MODE_PRIVATE)
                        .getInt("selectedTimerColor", StopwatchUtils.colorPrimary);
            }
            return contrastOk ? null : StopwatchUtils.primaryTextColor;
        }

        return contrastOk ? null : StopwatchUtils.primaryTextColor;
    }

    /**
     * mode is the pager position. On the stopwatch (0) or timer (2) page the other page's focus
     * mode is turned off, ads hide when that page's focus view mode is 1, and the layout is
     * refreshed only when the page is not in focus mode. Other pages show ads, leave both focus
     * modes and refresh.
     */
    public final void applyMode(int mode) {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

        if (mode == 0) {
            disableTimerFocus();

            boolean focus = sp.getBoolean("sw_focus_mode", false);
            int layout = sp.getInt("sw_focus_view_mode", 0);

            // A view mode of 1 hides the ad strip for that page; any other value shows it.
            setAdVisibilityForPage(layout == 1, 0);

            // In focus mode the layout is not refreshed, since refreshLayout clears the user's
            // bar-hide flag and shows the system bars again.
            if (!focus) {
                refreshMenuAndLayout();
            }
        } else if (mode == 2) {
            disableFocusMode();

            boolean focus = sp.getBoolean("tm_focus_mode", false);
            int layout = sp.getInt("tm_focus_view_mode", 0);

            setAdVisibilityForPage(layout == 1, 2);

            if (!focus) {
                refreshMenuAndLayout();
            }
        } else {
            // Ads are shown again before both focus modes are turned off.
            setAdVisibilityForPage(false, mode);
            disableFocusMode();
            disableTimerFocus();
            refreshMenuAndLayout();
        }
    }

    /**
     * Does nothing unless the stopwatch focus flag is set; the fragment is told to exit if it
     * exists, and the flag is cleared either way.
     */
    public final void disableFocusMode() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (!sp.getBoolean("sw_focus_mode", false))
            return;

        Fragment f = getSupportFragmentManager().findFragmentByTag(getFragmentTag(0));
        if (f instanceof StopwatchFragment) {
            ((StopwatchFragment) f).exitFocusMode();
        }
        sp.edit().putBoolean("sw_focus_mode", false).apply();
    }

    public final void disableTimerFocus() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (!sp.getBoolean("tm_focus_mode", false))
            return;

        Fragment f = getSupportFragmentManager().findFragmentByTag(getFragmentTag(2));
        if (f instanceof TimerFragment) {
            ((TimerFragment) f).exitFocusMode();
        }
        sp.edit().putBoolean("tm_focus_mode", false).apply();
    }

    /**
     * Returns a mutated copy of the icon, tinted with the primary text colour when the contrast
     * check fails. With showPremium a crown is layered over it, inset 14 dp from the left and
     * bottom. Example: a 24 dp icon at density 3 is 72 px; a 42 px inset leaves the crown a 30 by
     * 30 px area in the top-right corner.
     */
    public final Drawable createIconDrawable(int resId, boolean showPremium) {
        Drawable base = AppCompatResources.getDrawable(this, resId);
        if (base == null) {
            return null;
        }
        // Mutated so the tint does not spread to other users of the same drawable resource.
        base = base.mutate();

        if (!StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground)) {
            base.setColorFilter(StopwatchUtils.primaryTextColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            base.clearColorFilter();
        }

        if (!showPremium) {
            return base;
        }

        Drawable crown = AppCompatResources.getDrawable(this, R.drawable.crown_24px);
        if (crown == null) {
            return base;
        }
        crown = crown.mutate();
        crown.setColorFilter(
                ContextCompat.getColor(this, R.color.premium_gold),
                PorterDuff.Mode.SRC_ATOP
        );

        Drawable[] layers = new Drawable[]{base, crown};
        LayerDrawable layered = new LayerDrawable(layers);

        // The inset is applied on the left and bottom only, which pushes the crown toward the top
        // right.
        final int topRightInset = (int) (14 * getResources().getDisplayMetrics().density);
        layered.setLayerInset(1, topRightInset, 0, 0, topRightInset);
        return layered;
    }

    /**
     * While ads are on, appends three spaces and draws a 14 dp crown over the last one; otherwise
     * returns the text as given. Example: "Focus mode" (10 characters) becomes 13 characters, with
     * the crown spanning index 12 to 13.
     */
    public final CharSequence buildPremiumTitle(String text) {
        boolean showPremium = StopwatchUtils.hideInvalidVisible;
        if (!showPremium) {
            return text;
        }

        Drawable crown = AppCompatResources.getDrawable(this, R.drawable.crown_premium_24px);
        if (crown == null) {
            return text;
        }

        final int sz = (int) (14 * getResources().getDisplayMetrics().density);
        crown.setBounds(0, 0, sz, sz);

        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
        sb.append("   ");
        // Only the last of the three spaces carries the image, so the first two give a gap before
        // the crown.
        int start = sb.length() - 1;

        sb.setSpan(
                new CenteredImageSpan(crown),
                start,
                sb.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return sb;
    }

    /**
     * Setup order matters here: toolbar padding is saved before insets touch it, the consent
     * request starts early, preferences load before colours are used, the ad state is set before
     * setupDrawer picks the drawer entries, and the pager is created last because its listeners
     * read toolbar and the drawer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback handles every back press through handleBackPressed; handleBackPressed
        // disables it briefly to reach the default behaviour.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        setContentView(R.layout.activity_main);
        // Captured before any inset padding is applied, so applyInsetsToAll can restore the
        // layout's own padding and height.
        saveToolbarPadding(findViewById(R.id.toolbar));
        initBillingManager();
        StopwatchUtils.loadPreferences(this);
        configureWindow();
        analytics = FirebaseAnalytics.getInstance(this);
        // toolbar is static and is set here; tintOverflowIcon, setupDrawer and the page title
        // listener all need it.
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitleTextColor(StopwatchUtils.primaryTextColor);
        modePrefs = getSharedPreferences("mode_state", MODE_PRIVATE);
        // Overwrites any earlier instance's reference.
        activeInstance = this;
        drawerList = findViewById(R.id.left_drawer);
        navigationView = findViewById(R.id.navigation_view);
        drawerList.setHasFixedSize(true);
        // The drawer list's base padding is saved here, before any inset padding is applied.
        setupDrawerInsets(drawerList);
        configureNavigationView();
        drawerList.setBackgroundColor(Color.TRANSPARENT);
        // The timer-finish channel has to exist on Android O and later before notifications can be
        // posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
        StopwatchUtils.hideInvalidVisible = shouldShowAds(this, sharedPreferences);
        boolean premiumShown = sharedPreferences.getBoolean("premium_shown_launch", false);
        showPremiumOnLaunch = StopwatchUtils.hideInvalidVisible && !premiumShown;
        prefsEditor = sharedPreferences.edit();
        // hideInvalid is reloaded from the "hide_invalid" file only while ads are on; with ads off
        // it keeps its current static value. updateInvalidFlag runs only when the stored flag is
        // true.
        if (StopwatchUtils.hideInvalidVisible
                && (StopwatchUtils.hideInvalid = getSharedPreferences("hide_invalid", MODE_PRIVATE).getBoolean("invalid", false))) {
            StopwatchUtils.updateInvalidFlag(getBaseContext());
        }
        ((AppBarLayout) findViewById(R.id.appbar)).setBackgroundColor(StopwatchUtils.colorBackground);
        LinearLayout adsLayout = findViewById(R.id.adslinearlayout);
        adContainer = adsLayout;
        // Reserves the saved banner height before any banner loads, so the strip already has its
        // final size.
        if (StopwatchUtils.hideInvalidVisible && adsLayout != null) {
            adsLayout.getLayoutParams().height = sharedPreferences.getInt("adHeight", 0);
        }

        // Loads ads one second after creation unless consent finished sooner; the null checks in
        // loadAdsIfNeeded and loadAds keep a second call from creating another billing manager or
        // banner.
        new Handler().postDelayed(this::loadAdsIfNeeded, 1000L);

        // Builds the drawer with the current ad state, so the premium entry shows only while ads
        // are on.
        setupDrawer();

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        (viewPager = findViewById(R.id.pager)).setAdapter(pagerAdapter);
        // Sets the toolbar title and applies the page mode on each selection.
        viewPager.addOnPageChangeListener(pageTitleListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Indexed by position, so the array order must match the page order; page 2 takes
                // lapCountText.
                String[] titles = {
                        getString(R.string.mode_stopwatch),
                        getString(R.string.laps),
                        lapCountText,
                        getString(R.string.timer_list)
                };
                toolbar.setTitle(titles[position]);
                applyMode(position);
            }
        });
        // Needed by getFragmentTag; valid only from this point on.
        pagerId = viewPager.getId();
        viewPager.setOffscreenPageLimit(computeOffscreenPageLimit());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Rebuilds the menu on every scroll callback, so the items follow the page during
                // a swipe.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // The premium screen is shown once per install; the flag is written right away so a later
        // launch does not show it again.
        if (showPremiumOnLaunch) {
            startActivity(new Intent(this, PremiumActivity.class));
            prefsEditor.putBoolean("premium_shown_launch", true);
            prefsEditor.apply();
        }
    }

    /**
     * Cancels a pending permission request and destroys the banner.
     */
    @Override
    public void onDestroy() {
        cancelPermissionRequest();
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    /**
     * On the stopwatch and timer pages, volume keys are consumed while their setting is on, so the
     * system volume does not change. Only the first key-down goes to the fragment; auto-repeats
     * from holding the key are swallowed. Other pages and keys fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isVolumeKey =
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                        keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;

        // getCurrentItem needs viewPager, which onCreate sets before any key event can arrive.
        if (viewPager.getCurrentItem() == 0) {          // Stopwatch page
            if (volumeStopwatchEnabled && isVolumeKey) {
                if (event.getRepeatCount() == 0) {
                    StopwatchFragment f = (StopwatchFragment) getSupportFragmentManager()
                            .findFragmentByTag(getFragmentTag(0));
                    if (f != null) {
                        f.handleVolumeKey(keyCode);
                    }
                }
                // Returning true for repeats as well keeps a held key from changing the volume.
                return true;
            }
        } else if (viewPager.getCurrentItem() == 2) {   // Timer page
            if (volumeTimerEnabled && isVolumeKey) {
                if (event.getRepeatCount() == 0) {
                    TimerFragment f = (TimerFragment) getSupportFragmentManager()
                            .findFragmentByTag(getFragmentTag(2));
                    if (f != null)
                        f.handleVolumeKey(keyCode);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the last StopwatchFragment created by getItem(0); after a restore the adapter
         * reuses existing fragments without calling getItem, so this can stay null.
         */
        public StopwatchFragment firstFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            // Positions 0 to 3 give stopwatch, laps, timer and timer list, matching getCount; any
            // other position gives a stopwatch fragment.
            switch (position) {
                case 0:
                    firstFragment = new StopwatchFragment();
                    fragment = firstFragment;
                    break;
                case 1:
                    fragment = new LapsFragment();
                    break;
                case 2:
                    fragment = new TimerFragment();
                    break;
                case 3:
                    fragment = new TimerListFragment();
                    break;
                default:
                    fragment = new StopwatchFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns "Section 1" to "Section 4"; the toolbar titles come from pageTitleListener.
            return "Section " + (position + 1);
        }
    }

    /**
     * Draws its drawable centred vertically between the line's top and bottom instead of sitting
     * on the baseline.
     */
    public static class CenteredImageSpan  extends ImageSpan {
        public CenteredImageSpan(Drawable d) { super(d, ALIGN_BASELINE); }
        @Override public void draw(android.graphics.Canvas canvas, CharSequence text,
                                   int start, int end, float x,
                                   int top, int y, int bottom,
                                   android.graphics.Paint paint) {
            Drawable d = getDrawable();
            int iconH = d.getBounds().height();
            // Example: a line from top 0 to bottom 60 and a 42 px icon gives an offset of 9,
            // leaving 9 px above and below.
            int transY = top + (bottom - top - iconH) / 2;
            canvas.save();
            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Cancels any posted permission request so it never runs while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelPermissionRequest();
        resumed = false;
    }

    /**
     * Restores typed feedback; it is used the next time the rating dialog is built.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedRatingFeedback = savedInstanceState.getString("rating_feedback");
    }

    /**
     * Refreshes the ad state and banner first, then reloads settings into statics and window,
     * reapplies the current page's mode, and finally prompts for notifications except on a launch
     * that showed the premium screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        // Recomputed each resume so a purchase or debug change made elsewhere takes effect on
        // return.
        StopwatchUtils.hideInvalidVisible = shouldShowAds(this, prefs);
        refreshBannerAd(prefs);
        resumed = true;
        applyPreferences();
        StopwatchUtils.loadPreferences(this);
        // Without a pager only the inset and window setup are reapplied.
        if (viewPager != null) {
            applyMode(viewPager.getCurrentItem());
        } else {
            applyInsetsToAll();
            configureWindow();
        }

        // The flag is cleared here, so only the first resume after the premium screen skips the
        // prompt.
        if (showPremiumOnLaunch) {
            showPremiumOnLaunch = false;
            return;
        }
        requestPermissionIfNeeded();
    }

    /**
     * Acts only on Android 13 and later when the permission is missing.
     */
    public void requestPermissionIfNeeded() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {

            // When shouldShowRequestPermissionRationale returns true, the explanatory dialog is shown instead of the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
            )
            ) {
                showNotificationRationale();
            } else {
                postPermissionRequest();
            }
        }
    }

    /**
     * Direct calls to onBackPressed also go through handleBackPressed, so they get the same drawer
     * and rating handling.
     */
    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /**
     * Back closes an open drawer first. Otherwise, while a rating is still wanted, it shows the
     * rating dialog, which finishes the activity itself. Only when no rating is wanted does it run
     * the default back behaviour.
     */
    public final void handleBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (shouldAskRating()) {
                // The dialog is built once and shown again on later presses with its earlier
                // state.
                if (ratingDialog == null) {
                    showRatingDialog(this, getString(R.string.rating_prompt_title));
                } else {
                    ratingDialog.show();
                }
            } else {
                // The callback is disabled so the dispatcher's default action runs instead of
                // calling this method again.
                if (backCallback != null) {
                    backCallback.setEnabled(false);
                }
                try {
                    super.onBackPressed();
                } finally {
                    // Re-enabled only if the activity is still alive, for example when the default
                    // action did not finish it.
                    if (backCallback != null && !isFinishing() && !isDestroyed()) {
                        backCallback.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Saves typed feedback once the rating dialog has been built.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feedbackText != null) {
            outState.putString("rating_feedback", feedbackText.getText().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the last page. Its title and applyMode are set even when the page is unchanged
        // (the pager reports no selection then), and an intent extra can then override it.
        int lastMode = modePrefs.getInt("mode_state", 0);
        if (viewPager.getCurrentItem() != lastMode)
            viewPager.setCurrentItem(lastMode);
        pageTitleListener.onPageSelected(viewPager.getCurrentItem());

        // Intent extras can then override the restored page; handleOpenModeIntent removes them
        // after use, so a later onStart does not apply them again.
        handleOpenModeIntent(getIntent());
    }

    /**
     * Saves the current page so onStart restores it next time.
     */
    @Override
    public void onStop() {
        super.onStop();
        modePrefs = getSharedPreferences("mode_state", MODE_PRIVATE);
        SharedPreferences.Editor ed = modePrefs.edit();
        ed.putInt("mode_state", viewPager.getCurrentItem());
        ed.apply();

    }

    /**
     * setIntent makes the new intent the one onStart reads later; its extras are removed once
     * handled, so they are not applied twice.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleOpenModeIntent(intent);
    }

    /**
     * "open_timer_list" selects page 3. Otherwise the OPEN_MODE extra selects a page if it is
     * between 0 and the page count minus 1. Example: 2 opens the timer page and saves it; 5 or -1
     * is ignored. Either extra is removed after it is read.
     */
    public final void handleOpenModeIntent(Intent intent) {
        if (intent == null || viewPager == null) return;

        if (intent.getBooleanExtra("open_timer_list", false)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            viewPager.setCurrentItem(3);
            // Removed so that a later call with the same intent does nothing.
            intent.removeExtra("open_timer_list");
            modePrefs.edit().putInt("mode_state", 3).apply();
            applyMode(3);
            return;
        }

        if (!intent.hasExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE")) return;

        int openMode = intent.getIntExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE", -1);
        // Out-of-range values leave the current page unchanged.
        if (openMode >= 0 && openMode < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(openMode);
            modePrefs.edit().putInt("mode_state", openMode).apply();
            applyMode(openMode);
        }

        intent.removeExtra("com.lansabex.stopwatch.intent.extra.OPEN_MODE");
    }

    /**
     * Sets the user's hide flag. Showing goes through applyInsetsToViews, which still hides the
     * strip while focus mode keeps its own flag set.
     */
    public void setFocusHidden(boolean hide) {
        systemBarsHiddenByUser = hide;
        if (hide) {
            hideNavBar();
        } else {
            applyInsetsToViews();
        }
    }

    /**
     * Sets up an edge-to-edge window: content draws under the system bars, the status bar is
     * transparent, the navigation bar uses the divider colour, and bar icon colours follow the
     * background. It also shows the system bars, so any hiding is undone here, then reapplies
     * insets.
     */
    public final void configureWindow() {
        final Window window = getWindow();
        if (window == null) return;

        final int bg = StopwatchUtils.getDividerColor();

        // Content draws under the system bars, so every inset is applied by this class's padding
        // code.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        WindowColorUtils.setStatusBarColor(window, Color.TRANSPARENT);
        WindowColorUtils.setNavBarColor(window, bg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowColorUtils.setNavBarDividerColor(window, bg);
            WindowColorUtils.applyCutoutMode(window, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        View deco = window.getDecorView();
        deco.setBackgroundColor(bg);

        // The light-bars appearance gives dark icons; it is used when the contrast check on the
        // background fails.
        final boolean statusBarDark  = !StopwatchUtils.chooseTextColors(StopwatchUtils.colorBackground);
        // Dark navigation icons are requested only on Android O and later, and only when the
        // divider colour is light.
        final boolean navBarDark     = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !StopwatchUtils.isDarkColor(bg);

        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, deco);
        if (c != null) {
            c.show(WindowInsetsCompat.Type.systemBars());
            c.setSystemBarsBehavior(1);

            c.setAppearanceLightStatusBars(statusBarDark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                c.setAppearanceLightNavigationBars(navBarDark);
            }
        }

        // Insets are requested again after the window changes so the padding matches the new bar
        // state.
        applyInsetsToViews();
    }

    /**
     * Asks each main view to receive insets now or once attached, then applies the drawer and
     * navigation strip directly from the drawer layout's (or app bar's) root insets; those may be
     * null before attachment, and then the dimension fallbacks apply.
     */
    public final void applyInsetsToViews() {
        View toolbarRoot = findViewById(R.id.toolbar);
        View appBarRoot  = findViewById(R.id.appbar);
        View dlRoot      = findViewById(R.id.drawer_layout);
        View contentRoot = findViewById(R.id.main_content);
        View pagerRoot   = findViewById(R.id.pager);

        if (toolbarRoot != null) {
            applyInsetsWhenAttached(toolbarRoot);
        }
        if (appBarRoot != null) {
            applyInsetsWhenAttached(appBarRoot);
        }
        if (dlRoot != null) {
            applyInsetsWhenAttached(dlRoot);
        }
        if (contentRoot != null) {
            applyInsetsWhenAttached(contentRoot);
        }
        if (pagerRoot != null) {
            applyInsetsWhenAttached(pagerRoot);
        }

        if (drawerList != null) {
            applyInsetsWhenAttached(drawerList);
        }

        // The drawer layout is preferred as the anchor; the app bar is used only when the drawer
        // layout is missing.
        WindowInsetsCompat rootInsets = null;
        View anchor = (dlRoot != null) ? dlRoot : appBarRoot;
        if (anchor != null) {
            rootInsets = ViewCompat.getRootWindowInsets(anchor);
        }
        applyNavigationInsets(rootInsets);
        applySystemNavBar(rootInsets);
    }

    /**
     * Saves the app bar's layout padding once; later calls keep the first saved values.
     */
    public final void saveAppBarPadding(View appBar) {
        if (appBar != null && !appBarPaddingSaved) {
            appBarPaddingLeft = appBar.getPaddingLeft();
            appBarPaddingTop = appBar.getPaddingTop();
            appBarPaddingRight = appBar.getPaddingRight();
            appBarPaddingBottom = appBar.getPaddingBottom();
            appBarPaddingSaved = true;
        }
    }

    /**
     * The toolbar values are captured once in onCreate and restored by applyInsetsToAll.
     */
    public boolean toolbarPaddingSaved;
    public int toolbarPaddingLeft, toolbarPaddingTop, toolbarPaddingRight, toolbarPaddingBottom;
    public int toolbarHeight;
    public boolean appBarPaddingSaved;

    public final void saveToolbarPadding(View toolbar) {
        if (toolbar != null && !toolbarPaddingSaved) {
            toolbarPaddingLeft = toolbar.getPaddingLeft();
            toolbarPaddingTop = toolbar.getPaddingTop();
            toolbarPaddingRight = toolbar.getPaddingRight();
            toolbarPaddingBottom = toolbar.getPaddingBottom();
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            // The layout height may be a negative constant such as wrap_content; applyHeightFixed
            // then skips it.
            toolbarHeight = (lp != null) ? lp.height : 0;
            toolbarPaddingSaved = true;
        }
    }

    /**
     * Sets a fixed height only for a positive value that differs from the current one, so
     * wrap_content and match_parent values are never written.
     */
    public final void applyHeightFixed(View v, int heightPx) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null && heightPx > 0 && lp.height != heightPx) {
            lp.height = heightPx;
            v.setLayoutParams(lp);
        }
    }

    /**
     * Rebuilds the whole inset setup: the app bar pads itself from the insets, the toolbar goes
     * back to its saved padding and height, the drawer layout's listener drives the drawer and
     * navigation strip, and the content and pager lose any padding. The pager gets a scrolling
     * behaviour so it lays out below the app bar. Ends with applyInsetsToViews.
     */
    public final void applyInsetsToAll() {
        View rootLayout = findViewById(R.id.drawer_layout);
        View contentRoot = findViewById(R.id.main_content);
        View pagerRoot = findViewById(R.id.pager);
        View appBar = findViewById(R.id.appbar);
        View tb = findViewById(R.id.toolbar);

        // The app bar is forced visible here, so this call also undoes any earlier hiding of the
        // app bar.
        if (appBar != null) {
            appBar.setVisibility(View.VISIBLE);
            saveAppBarPadding(appBar);
            appBar.setFitsSystemWindows(false);
            appBar.setBackgroundColor(StopwatchUtils.colorBackground);
            applyAppBarInsets(appBar, ViewCompat.getRootWindowInsets(appBar));
            // Each call replaces the previous listener, so listeners never pile up.
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
                applyAppBarInsets(v, insets);
                return insets;
            });
        }
        if (tb != null) {
            saveToolbarPadding(tb);
            tb.setFitsSystemWindows(false);
            // The toolbar's listener is removed so only the app bar adds top padding; otherwise
            // the status bar height would be added twice.
            ViewCompat.setOnApplyWindowInsetsListener(tb, null);
            applyHeightFixed(tb, toolbarHeight);
            tb.setPadding(toolbarPaddingLeft, toolbarPaddingTop, toolbarPaddingRight, toolbarPaddingBottom);
        }

        if (rootLayout != null) {
            rootLayout.setFitsSystemWindows(false);
            rootLayout.setBackgroundColor(StopwatchUtils.colorBackground);
            // The insets are returned unconsumed so children still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                applyNavigationInsets(insets);
                applySystemNavBar(insets);
                return insets;
            });
            rootLayout.requestApplyInsets();
        }

        configureNavigationView();
        // Padding is zeroed because the pager's scrolling behaviour and the app bar now handle the
        // offsets.
        if (contentRoot != null) {
            contentRoot.setFitsSystemWindows(false);
            contentRoot.setBackgroundColor(StopwatchUtils.colorBackground);
            contentRoot.setPadding(0, 0, 0, 0);
            contentRoot.requestApplyInsets();
        }
        if (pagerRoot != null) {
            pagerRoot.setPadding(0, 0, 0, 0);
            pagerRoot.setBackgroundColor(StopwatchUtils.colorBackground);
            pagerRoot.setFitsSystemWindows(false);

            // Only CoordinatorLayout params can take a behaviour; with any other params the pager
            // keeps its layout.
            ViewGroup.LayoutParams lp = pagerRoot.getLayoutParams();
            if (lp instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) lp).setBehavior(new AppBarLayout.ScrollingViewBehavior());
                pagerRoot.setLayoutParams(lp);
            }

            pagerRoot.requestApplyInsets();
            pagerRoot.requestLayout();
        }

        applyInsetsToViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Creates the "timer_finish_channel" channel at high importance with no sound and no
     * vibration. Creating a channel whose ID already exists only updates its name and description,
     * so the user's own settings are kept.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "timer_finish_channel",
                    "Timer finish",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setSound(null, null);
            channel.enableVibration(false);

            NotificationManager nm = (NotificationManager)
                    getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Builds the drawer entries as parallel title and icon arrays that must have equal length: six
     * entries with a premium item while ads are on, five otherwise, with settings last. The first
     * four titles are the same as the pager titles. The third title is the value of lapCountText
     * at the time this runs.
     */
    public void setupDrawer() {
        String[] titles;
        int[] iconRes;

        if (StopwatchUtils.hideInvalidVisible) {
            titles = new String[]{
                    getString(R.string.mode_stopwatch),
                    getString(R.string.laps),
                    String.valueOf(lapCountText),
                    getString(R.string.timer_list),
                    getString(R.string.premium_title),
                    getString(R.string.title_activity_settings)
            };
            iconRes = new int[]{
                    R.drawable.ic_timer_24dp,
                    R.drawable.ic_flag_drawer_24dp,
                    R.drawable.ic_av_timer_24dp,
                    R.drawable.ic_format_list_bulleted_24dp,
                    R.drawable.crown_24px,
                    R.drawable.ic_settings_24dp
            };
        } else {
            titles = new String[]{
                    getString(R.string.mode_stopwatch),
                    getString(R.string.laps),
                    String.valueOf(lapCountText),
                    getString(R.string.timer_list),
                    getString(R.string.title_activity_settings)
            };
            iconRes = new int[]{
                    R.drawable.ic_timer_24dp,
                    R.drawable.ic_flag_drawer_24dp,
                    R.drawable.ic_av_timer_24dp,
                    R.drawable.ic_format_list_bulleted_24dp,
                    R.drawable.ic_settings_24dp
            };
        }

        // Replaces any earlier adapter, so applyRecyclerPadding then writes its insets to this
        // one.
        drawerAdapter = new DrawerAdapter(titles, iconRes);
        drawerList.setAdapter(drawerAdapter);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        drawerList.setLayoutManager(lm);


        // Applies drawer insets after the list's first layout, when the drawer width can be
        // measured.
        drawerList.post(() -> applyNavigationInsets(null));

        // drawerLayout is static and set here; handleBackPressed relies on it.
        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle =
                new DrawerListener(this, this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle's arrow is tinted with the primary text colour so it matches the toolbar
        // title.
        actionBarDrawerToggle.getDrawerArrowDrawable().setColor(StopwatchUtils.primaryTextColor);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState is called now and again after the toolbar's next layout.
        actionBarDrawerToggle.syncState();
        toolbar.post(actionBarDrawerToggle::syncState);
    }
}
