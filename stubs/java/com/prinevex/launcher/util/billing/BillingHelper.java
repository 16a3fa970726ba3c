// Stand-in for the Play in-app billing helper (a billing service, not rebuilt). It answers unpaid:
// nothing is owned and no purchase completes, unless a test's own call to completeNextPurchaseForTest
// lets one go through.
package com.prinevex.launcher.util.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    private static final Set<String> OWNED = new HashSet<>();
    private static final Set<String> PAYABLE = new HashSet<>();

    public BillingHelper(Context context, String base64PublicKey) {
    }

    // For tests only: the next purchase of this product completes as if it had been paid.
    public static synchronized void completeNextPurchaseForTest(String sku) {
        PAYABLE.add(sku);
    }

    // For tests only: forgets every purchase.
    public static synchronized void resetForTest() {
        PAYABLE.clear();
        OWNED.clear();
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws BillingException {
        synchronized (BillingHelper.class) {
            listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refreshed."),
                    new Purchases(OWNED));
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, OnPurchaseFinishedListener listener) {
        boolean paid;
        synchronized (BillingHelper.class) {
            paid = PAYABLE.remove(sku);
            if (paid) OWNED.add(sku);
        }
        if (paid) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Purchase completed."), sku);
        } else {
            listener.onPurchaseFinished(new BillingResult(BillingResult.ITEM_UNAVAILABLE,
                    "Billing is not available."), null);
        }
    }

    public void dispose() {
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Purchases inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, String sku);
    }

    public static class BillingException extends Exception {
    }
}
