/*
 * Starts a purchase of SKU_PREMIUM through a BillingHelper, with this activity as the listener for
 * the answer. The helper is created in onCreate and disposed in onDestroy, so the buy button can
 * only start a purchase between those two calls. Only a successful result for SKU_PREMIUM marks
 * premium in AppSelectionStore and closes the screen. Any other result keeps the screen open and
 * shows the result's message in a toast.
 */
package com.prinevex.launcher;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.belvonex.controlcenter.util.AppSelectionStore;
import com.prinevex.launcher.util.billing.BillingHelper;
import com.prinevex.launcher.util.billing.BillingResult;

/**
 * The premium offer; its buy button goes through billing, and a completed purchase is stored.
 */
public class PremiumActivity extends AppCompatActivity implements BillingHelper.OnPurchaseFinishedListener {
    public static final String SKU_PREMIUM = "premium";

    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        billingHelper = new BillingHelper(this, getString(R.string.inapp));
        findViewById(R.id.premium_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.launchPurchaseFlow(PremiumActivity.this, SKU_PREMIUM, PremiumActivity.this);
            }
        });
    }

    @Override
    public void onPurchaseFinished(BillingResult result, String sku) {
        // A successful purchase of any other SKU also takes the toast branch.
        if (result.isSuccess() && SKU_PREMIUM.equals(sku)) {
            AppSelectionStore.setPremium(this, true);
            finish();
        } else {
            Toast.makeText(this, "Purchase not completed: " + result.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        billingHelper.dispose();
        super.onDestroy();
    }
}
