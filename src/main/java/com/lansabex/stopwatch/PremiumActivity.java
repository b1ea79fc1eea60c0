package com.lansabex.stopwatch;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Premium screen: the price of "remove ads", a button to buy it and one to restore an earlier
 * purchase. All of it goes through MainActivity.billingManager.
 */
public class PremiumActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        TextView priceText = findViewById(R.id.premium_price);
        ProgressBar priceProgress = findViewById(R.id.premium_price_progress);

        // The screen shown on first launch opens before MainActivity's delayed ad load has
        // created the billing manager.
        if (MainActivity.billingManager == null && MainActivity.activeInstance instanceof MainActivity) {
            ((MainActivity) MainActivity.activeInstance).createBillingManager();
        }

        findViewById(R.id.premium_buy).setOnClickListener(v -> {
            if (MainActivity.billingManager != null) {
                MainActivity.billingManager.launchPurchaseFlow();
            }
        });
        findViewById(R.id.premium_restore).setOnClickListener(v -> {
            if (MainActivity.billingManager != null) {
                MainActivity.billingManager.onRestoreRequested();
            }
        });
        findViewById(R.id.premium_close).setOnClickListener(v -> finish());

        if (MainActivity.billingManager != null) {
            MainActivity.billingManager.loadPrice(priceText, priceProgress);
        } else {
            priceProgress.setVisibility(View.GONE);
        }
    }
}
