/*
 * Keeps a map, keyed by product id, of the subscriptions the store lists as owned. verifyProducts
 * reloads the store and then keeps only those given products that are owned. update rebuilds the
 * map from the owned list alone. Both start by clearing the map, so nothing stale survives a
 * rebuild.
 */
package com.sollario.subscriptionsdk;

import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.util.ArrayList;
import java.util.HashMap;

/** The subscriptions the user holds in the store. */
public class PS_SubsManager {

    protected final PS_BillingManager mBillingManager;
    protected final HashMap<String, PS_SubscriptionProduct> mActive = new HashMap<>();

    public PS_SubsManager(PS_BillingManager billingManager) {
        mBillingManager = billingManager;
    }

    public boolean isEmpty() {
        return mActive.isEmpty();
    }

    /** Keeps those of the products that the store lists as owned subscriptions now. */
    public void verifyProducts(final PS_Misc.SubscriptionsVerifiedListener listener, String accountId, final ArrayList<PS_SubscriptionProduct> products) {
        // On failure, mActive keeps its previous contents and the listener gets error code -1.
        mBillingManager.refresh(new CompleteFailedListener() {
            @Override
            public void complete() {
                ArrayList<String> owned = mBillingManager.getOwnedSubscriptions();
                mActive.clear();
                for (PS_SubscriptionProduct product : products) {
                    // Products that share an id collapse to the last one in the list.
                    if (owned.contains(product.productId)) {
                        mActive.put(product.productId, product);
                    }
                }
                listener.onSubscriptionsVerified();
            }

            @Override
            public void failed() {
                listener.onSubcriptionsFailed(-1);
            }
        });
    }

    /**
     * Called after a store load or a purchase; the products built here carry only their id.
     */
    void update() {
        mActive.clear();
        for (String sku : mBillingManager.getOwnedSubscriptions()) {
            mActive.put(sku, new PS_SubscriptionProduct(sku));
        }
    }
}
