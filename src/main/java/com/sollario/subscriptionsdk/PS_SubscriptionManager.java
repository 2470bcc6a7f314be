/*
 * Ties a store billing manager, a subscription map and an optional login manager into one entry
 * point for purchases and access checks. The constructor builds the login manager and picks Google
 * Play for billingType 0 and Amazon for any other value. It then starts the store load, whose
 * completion fills the subscription map and reports billing as ready. Later reloads go through
 * initialize or getProducts, and purchases go through requestSinglePurchase or
 * requestSubscriptionPurchase. requestPermission answers access from the login first and the store
 * second.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.content.Context;

import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Purchases and subscriptions through the store (billingType 0 Google Play, 1 Amazon) and the subscriptions
 * granted by a login (the login manager).
 */
public class PS_SubscriptionManager {

    protected final PS_BillingManager mBillingManager;
    protected final PS_SubsManager mSubsManager;
    protected PS_LoginManager mLoginManager;
    /**
     * Skus marked by checkIfConsumeable, to be consumed right after their next successful single
     * purchase.
     */
    protected final HashSet<String> mConsumables = new HashSet<>();

    public PS_SubscriptionManager(Context context, final int billingType, String packageName, boolean skipLegacy,
                                  Class<? extends PS_LoginManager> loginManagerClass,
                                  final PS_Misc.BillingReadyListener billingReadyListener, String base64PublicKey,
                                  PS_Misc.ItemRevokedListener itemRevokedListener) {
        try {
            // Needs an accessible no-argument constructor. If construction fails, or the class is
            // null, mLoginManager stays null; an instance whose initialise throws is still kept.
            mLoginManager = loginManagerClass.getDeclaredConstructor().newInstance();
            mLoginManager.initialise(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBillingManager = billingType == 0 ? new PS_GoogleBillingManager() : new PS_AmazonBillingManager();
        // Set before init so that revocations reported by the first store load already reach the
        // listener.
        mBillingManager.mItemRevokedListener = itemRevokedListener;
        // Created before init because the init callback calls mSubsManager.update.
        mSubsManager = new PS_SubsManager(mBillingManager);
        mBillingManager.init(context, new CompleteFailedListener() {
            @Override
            public void complete() {
                mSubsManager.update();
                if (billingReadyListener != null) {
                    billingReadyListener.onBillingReady("Billing ready");
                }
            }

            @Override
            public void failed() {
                if (billingReadyListener != null) {
                    billingReadyListener.onBillingNotSupported(billingType);
                }
            }
        });
    }

    public PS_LoginManager getLoginManager() {
        return mLoginManager;
    }

    public PS_BillingManager getBillingManager() {
        return mBillingManager;
    }

    public PS_SubsManager getSubsManager() {
        return mSubsManager;
    }

    /** Reloads what the user owns from the store. */
    public void initialize(final PS_Misc.SubscriptionsVerifiedListener listener) {
        mBillingManager.refresh(new CompleteFailedListener() {
            @Override
            public void complete() {
                mSubsManager.update();
                listener.onSubscriptionsVerified();
            }

            @Override
            public void failed() {
                listener.onSubcriptionsFailed(-1);
            }
        });
    }

    /** The subscriptions the store lists as owned. */
    public ArrayList<PS_SubscriptionProduct> getSubscriptionList() {
        // Builds fresh id-only product objects from the store's current owned list on each call;
        // no reload happens here.
        ArrayList<PS_SubscriptionProduct> list = new ArrayList<>();
        for (String sku : mBillingManager.getOwnedSubscriptions()) {
            list.add(new PS_SubscriptionProduct(sku));
        }
        return list;
    }

    /**
     * Reports the owned subscriptions after a store reload, not a store catalogue.
     */
    public void getProducts(final PS_Misc.GetProductsListener listener) {
        mBillingManager.refresh(new CompleteFailedListener() {
            @Override
            public void complete() {
                listener.onSuccess(getSubscriptionList());
            }

            @Override
            public void failed() {
                listener.onFail();
            }
        });
    }

    /**
     * Marking and unmarking are idempotent, since the set holds each sku once.
     */
    public void checkIfConsumeable(boolean consumable, String sku) {
        if (consumable) {
            mConsumables.add(sku);
        } else {
            mConsumables.remove(sku);
        }
    }

    public void requestSinglePurchase(Activity activity, final String sku, String payload, final PS_Misc.PurchaseListener listener) {
        mBillingManager.purchase(activity, sku, false, payload, new PS_Misc.PurchaseListener() {
            @Override
            public void onPurchaseSuccess(PS_PurchaseReceipt receipt) {
                // remove returns true only if the sku was marked, so each marking leads to one
                // consume and is then cleared.
                if (mConsumables.remove(sku)) {
                    mBillingManager.consume(sku);
                }
                listener.onPurchaseSuccess(receipt);
            }

            @Override
            public void onPurchaseFail() {
                listener.onPurchaseFail();
            }
        });
    }

    public void requestSubscriptionPurchase(Activity activity, String sku, String subscriptionType, final PS_Misc.PurchaseListener listener) {
        mBillingManager.purchase(activity, sku, true, null, new PS_Misc.PurchaseListener() {
            @Override
            public void onPurchaseSuccess(PS_PurchaseReceipt receipt) {
                // Rebuilds the subscription map from the billing manager's owned list before
                // telling the caller, so getSubsManager reflects the purchase as far as that list
                // already does.
                mSubsManager.update();
                listener.onPurchaseSuccess(receipt);
            }

            @Override
            public void onPurchaseFail() {
                listener.onPurchaseFail();
            }
        });
    }

    /** True if a login grants the publication (or all of them), or the store lists the product as owned. */
    public boolean requestPermission(String productSku, String publicationGuid) {
        // A login entry for the publication, or the UNIVERSAL_SUB key, grants access without
        // asking the store. Otherwise any owned sku counts, whether or not it is a subscription.
        if (mLoginManager != null && (mLoginManager.containsKey(publicationGuid) || mLoginManager.containsKey(PS_LoginManager.UNIVERSAL_SUB))) {
            return true;
        }
        return mBillingManager.getOwnedSkus().contains(productSku);
    }

    public void destroy() {
        mBillingManager.destroy();
        if (mLoginManager != null) {
            // Only flags the login manager as destroyed.
            mLoginManager.isDestroyed = true;
        }
    }
}
