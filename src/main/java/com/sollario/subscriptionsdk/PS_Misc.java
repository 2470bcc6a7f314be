/*
 * Groups the callback interfaces that the subscription SDK hands to its billing managers and
 * callers: billing readiness, subscription verification, product lists, revoked items, purchase
 * results and transaction restores. Each interface pairs a success path with a failure path, and
 * the readiness and verification failures carry the billing type or an error code.
 */
package com.sollario.subscriptionsdk;

import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public class PS_Misc {

    public interface BillingReadyListener {
        void onBillingReady(String message);
        /** billingType: 0 Google Play, 1 Amazon. */
        void onBillingNotSupported(int billingType);
    }

    public interface SubscriptionsVerifiedListener {
        void onSubscriptionsVerified();
        void onSubcriptionsFailed(int errorCode);
    }

    public interface GetProductsListener {
        void onSuccess(ArrayList<PS_SubscriptionProduct> products);
        void onFail();
    }

    public interface ItemRevokedListener {
        void onItemRevoked(String sku);
    }

    public interface PurchaseListener {
        void onPurchaseSuccess(PS_PurchaseReceipt receipt);
        void onPurchaseFail();
    }

    public interface TransactionRestoreListener {
        void onTransactionsRestored();
        void onTransactionsRestoreFailed();
    }
}
