/*
 * Implements the store contract for Google Play by delegating to GoogleBillingManager, which holds
 * the purchases and sku details this class reads. Owned skus come straight from the helper's
 * purchases map, and a sku counts as a subscription only when its cached details say SUBS. A
 * purchase launches from cached sku details, querying the store for them first when they are
 * missing, and reports success only for a completed purchase.
 */
package com.sollario.subscriptionsdk.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sollario.googlebilling.GoogleBillingManager;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** Google Play billing through GoogleBillingManager. */
public class PS_GoogleBillingManager extends PS_BillingManager {

    protected final GoogleBillingManager mPurchaseHelper = new GoogleBillingManager();

    public GoogleBillingManager getGooglePurchaseHelper() {
        return mPurchaseHelper;
    }

    @Override
    public void init(Context context, CompleteFailedListener listener) {
        mPurchaseHelper.init(context, listener);
    }

    @Override
    public void refresh(CompleteFailedListener listener) {
        mPurchaseHelper.updatePurchases(listener);
    }

    @Override
    public ArrayList<String> getOwnedSkus() {
        return new ArrayList<>(mPurchaseHelper.getPurchases().keySet());
    }

    @Override
    public ArrayList<String> getOwnedSubscriptions() {
        ArrayList<String> subscriptions = new ArrayList<>();
        for (String sku : getOwnedSkus()) {
            SkuDetails details = mPurchaseHelper.getSkuDetails(sku);
            // Owned skus whose details are not cached yet are left out of the subscription list.
            if (details != null && BillingClient.SkuType.SUBS.equals(details.getType())) {
                subscriptions.add(sku);
            }
        }
        return subscriptions;
    }

    @Override
    public void purchase(final Activity activity, final String sku, boolean subscription, final String payload, final PS_Misc.PurchaseListener listener) {
        // Cached details skip the query; the subscription flag only matters when querying.
        SkuDetails details = mPurchaseHelper.getSkuDetails(sku);
        if (details != null) {
            launch(activity, details, payload, listener);
            return;
        }
        String type = subscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        mPurchaseHelper.queryProducts(new ArrayList<>(Collections.singleton(sku)), type, (responseCode, skuDetails) -> {
            // The result is read back through getSkuDetails rather than from the callback's list.
            // If the details are still missing, the purchase fails without launching.
            SkuDetails found = mPurchaseHelper.getSkuDetails(sku);
            if (found != null) {
                launch(activity, found, payload, listener);
            } else if (listener != null) {
                listener.onPurchaseFail();
            }
        });
    }

    protected void launch(Activity activity, SkuDetails details, String payload, final PS_Misc.PurchaseListener listener) {
        mPurchaseHelper.purchaseItem(activity, details, (billingResult, purchase) -> {
            if (listener == null) {
                return;
            }
            // A pending purchase, a null purchase or any non-OK code all count as failure.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
                receipt.productId = purchase.getSku();
                receipt.token = purchase.getPurchaseToken();
                receipt.orderId = purchase.getOrderId();
                listener.onPurchaseSuccess(receipt);
            } else {
                listener.onPurchaseFail();
            }
        }, payload);
    }

    @Override
    public void consume(String sku) {
        HashMap<String, Purchase> purchases = mPurchaseHelper.getPurchases(sku);
        if (purchases != null) {
            // Iterates over a copy of the values, so the loop is unaffected if the helper changes
            // its map while consuming.
            for (Purchase purchase : new ArrayList<>(purchases.values())) {
                // No completion callback is passed, so consume results are not reported back.
                mPurchaseHelper.consumeAsync(purchase, null);
            }
        }
    }

    @Override
    public void destroy() {
    }
}
