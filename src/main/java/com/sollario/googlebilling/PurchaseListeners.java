/*
 * Callback contracts for billing flows. One receives a purchase result with its BillingResult, and
 * one receives a count with the SKU details found. The third reports a consume result, or a
 * separate failure with no arguments.
 */
package com.sollario.googlebilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Collection;

public class PurchaseListeners {

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult billingResult, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
            void onQueryInventoryFinished(int count, Collection<SkuDetails> skuDetailsSet);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchaseItem,BillingResult billingResult);

        void failed();
    }
}
