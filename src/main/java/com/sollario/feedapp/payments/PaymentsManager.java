/*
 * Wraps a payments helper whose subscription manager holds either a Google Play or an Amazon
 * billing manager, and routes purchases, product lookups, receipts and restores to whichever store
 * is active. init must run first: it builds the payments helper, and only when that reports ready
 * does it build the ProductsHelper that verifyInAppPurchases, restorePurchases and getProducts
 * depend on. The store-specific methods pick their path from the billing manager's runtime type
 * and read cached purchases from the Google purchase helper or the Amazon receipt map. Errors are
 * caught and printed, then turned into a failed listener call, a null, empty or zero result, or
 * nothing at all.
 */
package com.sollario.feedapp.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sollario.feedapp.utilities.FlutterConsts;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.utilities.Listeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class PaymentsManager {

    /**
     * Static, so it is shared by every PaymentsManager and each init call replaces it; every store
     * lookup reaches the billing manager through its mSubscriptionManager.
     */
    private static PaymentsHelper mPaymentsHelper;
    /**
     * Set only once payments report ready; until then it is null, so getProducts returns null,
     * verifyInAppPurchases reports failure through its catch, and restorePurchases returns without
     * calling the listener.
     */
    private ProductsHelper mProductsHelper;

    /**
     * Creates the payments helper and, once payments are ready, the products helper
     */
    public void init(final Context context, final Listeners.CompleteFailedListener listener) {
        try {
            // Readiness is reported through the listener passed below, so callers must wait for
            // complete() before using the product methods.
            mPaymentsHelper = new InAppPaymentsHelper(context);
            mPaymentsHelper.initializePayments(context, new com.sollario.subscriptionservice.subscription.component.Listeners.PaymentsListener() {

                @Override
                public void paymentsReady() {
                    try {
                        // Built here rather than up front because it needs the billing manager
                        // from the payments helper; complete() is called only if this construction
                        // succeeds.
                        mProductsHelper = new ProductsHelper(mPaymentsHelper.mSubscriptionManager.getBillingManager());

                        if (listener != null) {
                            listener.complete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void paymentsFailed() {
                    try {
                        if (listener != null) {
                            listener.failed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Asks the products helper to load store details for these SKUs into its product map; the
     * listener hears complete() after the last batch has been queried.
     */
    public void verifyInAppPurchases(ArrayList<String> mProductSKUS, Listeners.CompleteFailedListener listener) {
        try {
            mProductsHelper.verifyProducts(mProductSKUS, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Decides whether a SKU is a subscription and hands it to the matching purchase path. On
     * Google the type comes from SKU details already cached by the purchase helper, so a SKU it
     * has no details for fails at once; on Amazon the product is looked up from the store and the
     * decision is made inside that lookup's callback.
     */
    public void purchaseItem(final Activity mActivity, final String skuName, final PS_Misc.PurchaseListener listener) {
        try {
            if (!TextUtils.isEmpty(skuName)) {
                // Amazon's product lookup takes a list, so the single SKU is wrapped in one.
                final ArrayList<String> productsList = new ArrayList<String>(Collections.singleton(skuName));

                PS_BillingManager billingManager = mPaymentsHelper.mSubscriptionManager.getBillingManager();
                if (billingManager instanceof PS_GoogleBillingManager) {
                    PS_GoogleBillingManager googleManager = (PS_GoogleBillingManager) billingManager;
                    SkuDetails skuChosen = googleManager.getGooglePurchaseHelper().getSkuDetails(skuName);
                    if (skuChosen != null) {
                        // Google marks subscription SKUs with the type "subs"; the check ignores
                        // case, and any other type goes down the single-purchase path.
                        if ("subs".equalsIgnoreCase(skuChosen.getType())) {
                            purchaseSubscription(mActivity, skuName, listener);
                        } else {
                            purchaseNonSubscription(mActivity, skuName, listener);
                        }
                    } else {
                        listener.onPurchaseFail();
                    }
                } else {
                    // Any billing manager that is not Google's is treated as Amazon's here.
                    PS_AmazonBillingManager amazonManager = (PS_AmazonBillingManager) billingManager;
                    amazonManager.getSkuProductList(productsList, products -> {
                        try {
                            Iterator productIter = products.values().iterator();
                            Product selected;
                            while (productIter.hasNext()) {
                                selected = (Product) productIter.next();
                                // The SKU is matched ignoring case and the first matching product
                                // decides the path; the return stops the scan so only one purchase
                                // is started.
                                if (skuName.equalsIgnoreCase(selected.getSku())) {
                                    if (selected.getProductType() == ProductType.SUBSCRIPTION) {
                                        purchaseSubscription(mActivity, skuName, listener);
                                    } else {
                                        purchaseNonSubscription(mActivity, skuName, listener);
                                    }

                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            } else {
                // A null or empty SKU fails without reaching the store.
                listener.onPurchaseFail();
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPurchaseFail();
        }
    }

    /**
     * Starts a subscription purchase and forwards the success receipt or the failure to the
     * caller's listener unchanged.
     */
    private void purchaseSubscription(Activity mActivity, String skuName, final PS_Misc.PurchaseListener listener) {
        try {
            mPaymentsHelper.doSubscriptionPurchase(mActivity, skuName, "", new PS_Misc.PurchaseListener() {
                @Override
                public void onPurchaseSuccess(PS_PurchaseReceipt ps_PurchaseReceipt) {
                    listener.onPurchaseSuccess(ps_PurchaseReceipt);
                }

                @Override
                public void onPurchaseFail() {
                    listener.onPurchaseFail();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPurchaseFail();
        }
    }

    /**
     * Starts a one-off purchase and adapts the payment-response callbacks to the caller's PS_Misc
     * purchase listener.
     */
    private void purchaseNonSubscription(Activity mActivity, String skuName, final PS_Misc.PurchaseListener listener) {
        try {
            mPaymentsHelper.doSinglePurchase(mActivity, skuName, -1, false, new com.sollario.subscriptionservice.subscription.component.Listeners.Listener_PaymentResponse() {
                @Override
                public void onSuccess(Object response, int responseCode, PS_PurchaseReceipt receipt) {
                    listener.onPurchaseSuccess(receipt);
                }

                @Override
                public void onFailure() {
                    listener.onPurchaseFail();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPurchaseFail();
        }
    }

    /**
     * Re-checks existing purchases through the products helper, which supports only the Google
     * store and reports failed() for Amazon.
     */
    public void restorePurchases(Activity activity, Listeners.CompleteFailedListener listener) {
        try {
            if (mProductsHelper != null) {
                mProductsHelper.verifyPurchases(activity, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Returns the current products, either Google or Amazon
     */
    public Collection<SKUHolder> getProducts() {
        Collection<SKUHolder> products = null;
        try {
            // values() is a live view of the helper's HashMap, so later product queries change
            // what the caller sees rather than a snapshot.
            products = mProductsHelper.mProductMap.values();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Returns 0 when nothing is known or on any error. The Google value comes from the purchase
     * helper; for Amazon only the first receipt stored for the SKU is checked, and a subscription
     * yields the fixed value -9999 instead of a value from the store.
     */
    public long getExpiryDate(String skuName) {
        long expiry = 0;

        try {
            PS_BillingManager billingManager = mPaymentsHelper.mSubscriptionManager.getBillingManager();
            if (billingManager instanceof PS_GoogleBillingManager) {

                PS_GoogleBillingManager googleManager = (PS_GoogleBillingManager) billingManager;

                expiry = googleManager.getGooglePurchaseHelper().getExpiryDate(skuName);

            } else if (billingManager instanceof PS_AmazonBillingManager) {

                PS_AmazonBillingManager mManager = (PS_AmazonBillingManager) billingManager;
                // The Amazon receipt map is keyed by SKU with a list of receipts per key; a
                // missing key or an empty list leaves expiry at 0.
                ArrayList<Receipt> receipts = (ArrayList<Receipt>) mManager.getmPurchaseReceipts().get(skuName);
                if (receipts != null && receipts.size() > 0 && receipts.get(0).getProductType() == ProductType.SUBSCRIPTION) {
                    expiry = -9999;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return expiry;
    }

    /**
     * Scans every cached Google purchase for one whose order id equals the given id and returns
     * the original JSON of the first match; with no match, on Amazon, or on error it returns an
     * empty string.
     */
    public String getOriginalJson(String currentPurchaseId) {
        String originalJson = "";

        try {

            PS_BillingManager billingManager = mPaymentsHelper.mSubscriptionManager.getBillingManager();
            if (billingManager instanceof PS_GoogleBillingManager) {
                PS_GoogleBillingManager googleManager = (PS_GoogleBillingManager) billingManager;

                HashMap<String, HashMap<String, Purchase>> TypeToPurchaseMap = googleManager.getGooglePurchaseHelper().getPurchases();
                if (TypeToPurchaseMap != null) {
                    ArrayList<String> items = new ArrayList(TypeToPurchaseMap.keySet());

                    HashMap<String, Purchase> purchases;
                    for (String type : items) {
                        purchases = TypeToPurchaseMap.get(type);
                        if (purchases != null) {
                            for (String key : purchases.keySet()) {
                                // Null entries are skipped before the order id is compared, and
                                // the comparison is case-sensitive.
                                if (purchases.get(key) != null && purchases.get(key).getOrderId().equals(currentPurchaseId)) {
                                    originalJson = purchases.get(key).getOriginalJson();
                                    return originalJson;
                                }
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return originalJson;
    }


    /**
     * Builds one receipt of product id and token per cached purchase, passing each through canAdd
     * so tokenless duplicates are dropped. Returns null rather than an empty list when nothing
     * qualifies, the store type is unknown, or an error occurs.
     */
    public ArrayList<PS_PurchaseReceipt> getPurchases() {
        try {
            PS_BillingManager billingManager = mPaymentsHelper.mSubscriptionManager.getBillingManager();
            if (billingManager instanceof PS_GoogleBillingManager) {
                PS_GoogleBillingManager googleManager = (PS_GoogleBillingManager) billingManager;

                HashMap<String, HashMap<String, Purchase>> TypeToPurchaseMap = googleManager.getGooglePurchaseHelper().getPurchases();
                if (TypeToPurchaseMap != null) {
                    ArrayList<String> items = new ArrayList(TypeToPurchaseMap.keySet());

                    HashMap<String, Purchase> purchases;
                    PS_PurchaseReceipt purchaseReceipt;

                    ArrayList<PS_PurchaseReceipt> list = new ArrayList<>();

                    for (String type : items) {
                        purchases = TypeToPurchaseMap.get(type);
                        if (purchases != null) {
                            for (String key : purchases.keySet()) {
                                // Purchases lacking either a token or a SKU are left out, so every
                                // Google receipt added here carries a token.
                                if (!TextUtils.isEmpty(purchases.get(key).getPurchaseToken()) && !TextUtils.isEmpty(purchases.get(key).getSku())) {
                                    purchaseReceipt = new PS_PurchaseReceipt();
                                    purchaseReceipt.productId = purchases.get(key).getSku();
                                    purchaseReceipt.token = purchases.get(key).getPurchaseToken();

                                    if (canAdd(purchaseReceipt, list)) {
                                        list.add(purchaseReceipt);
                                    }
                                }
                            }
                        }
                    }

                    if (list.size() > 0) {
                        return list;
                    }
                }

            } else if (billingManager instanceof PS_AmazonBillingManager) {
                PS_AmazonBillingManager amazonManager = (PS_AmazonBillingManager) billingManager;

                HashMap<String, ArrayList<Receipt>> receiptMap = amazonManager.getmPurchaseReceipts();
                ArrayList<String> items = new ArrayList(receiptMap.keySet());

                PS_PurchaseReceipt purchaseReceipt;
                ArrayList<PS_PurchaseReceipt> list = new ArrayList<>();

                // The Amazon receipt map gives only SKU keys, so these receipts have a product id
                // and no token.
                for (String skuName : items) {
                    purchaseReceipt = new PS_PurchaseReceipt();
                    purchaseReceipt.productId = skuName;
                    if (canAdd(purchaseReceipt, list)) {
                        list.add(purchaseReceipt);
                    }
                }

                if (list.size() > 0) {
                    return list;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles duplicate purchases where a purchase comes back twice with and without a token, so we need to remove the one without a token
     */
    protected boolean canAdd(PS_PurchaseReceipt purchaseReceipt, ArrayList<PS_PurchaseReceipt> list) {
        // The incoming receipt is always accepted; the effect is to drop an earlier tokenless
        // entry with the same product id. For example, with [A without token, B] and a new A with
        // token t, index 0 is removed and the caller appends, giving [B, A(t)]. If several
        // tokenless entries match, only the last one found is removed, and a new tokenless receipt
        // never removes an entry that has a token.
        try {
            if (list.size() > 0) {
                int pos;
                int listSize = list.size();
                PS_PurchaseReceipt compareReceipt;
                int replacePosition = -1;
                for (pos = 0; pos<listSize; pos++) {
                    compareReceipt = list.get(pos);
                    if (compareReceipt.productId.equals(purchaseReceipt.productId)) {
                        if (TextUtils.isEmpty(compareReceipt.token)) {//No Token, So remove
                            replacePosition = pos;
                        }
                    }
                }

                if (replacePosition != -1) {
                    list.remove(replacePosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the outer keys of the cached purchases: for Google the keys of the purchase helper's
     * purchase map, for Amazon the SKU keys of the receipt map. An empty Amazon map, an unknown
     * store or an error gives null, while an empty Google map gives an empty list.
     */
    public ArrayList<String> getPurchaseIDs() {
        try {
            PS_BillingManager billingManager = mPaymentsHelper.mSubscriptionManager.getBillingManager();
            if (billingManager instanceof PS_GoogleBillingManager) {
                PS_GoogleBillingManager googleManager = (PS_GoogleBillingManager) billingManager;

                HashMap<String, HashMap<String, Purchase>> TypeToPurchaseMap = googleManager.getGooglePurchaseHelper().getPurchases();
                if (TypeToPurchaseMap != null) {
                    return new ArrayList(TypeToPurchaseMap.keySet());
                }
            } else if (billingManager instanceof PS_AmazonBillingManager) {
                PS_AmazonBillingManager amazonManager = (PS_AmazonBillingManager) billingManager;

                HashMap<String, ArrayList<Receipt>> amazonTypeToReceiptMap = amazonManager.getmPurchaseReceipts();
                if (amazonTypeToReceiptMap != null && amazonTypeToReceiptMap.size() > 0) {
                    return new ArrayList(amazonTypeToReceiptMap.keySet());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For Google, opens the Play Store subscriptions page; for Amazon, restores the transactions
     * and reports the result to the listener
     */
    public void onRestorePurchases(Activity activity, final Listeners.CompleteFailedListener listener) {
        try {
            PS_BillingManager billingManager = mPaymentsHelper.mSubscriptionManager.getBillingManager();
            if (billingManager instanceof PS_GoogleBillingManager) {
                // On the Google path the listener is never called; any result comes back to the
                // activity's onActivityResult under the SUBSCRIPTION_RESTORE request code.
                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions")),
                        FlutterConsts.InAppPurchase.SUBSCRIPTION_RESTORE);

            } else if (billingManager instanceof PS_AmazonBillingManager) {
                final PS_AmazonBillingManager amazonBillingManager = (PS_AmazonBillingManager) billingManager;
                amazonBillingManager.restoreTransactions(new PS_Misc.TransactionRestoreListener() {
                    @Override
                    public void onTransactionsRestored() {
                        if (amazonBillingManager != null) {
                            // The Amazon billing manager is destroyed on both outcomes before the
                            // listener is told.
                            amazonBillingManager.destroy();
                        }
                        if (listener != null) {
                            listener.complete();
                        }
                    }

                    @Override
                    public void onTransactionsRestoreFailed() {
                        if (amazonBillingManager != null) {
                            amazonBillingManager.destroy();
                        }
                        if (listener != null) {
                            listener.failed();
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Errors here are only printed; the listener is not notified.
            e.printStackTrace();
        }
    }
}
