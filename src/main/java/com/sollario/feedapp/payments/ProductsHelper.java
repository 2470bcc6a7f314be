/*
 * Loads store product details for a list of SKUs and keeps them in mProductMap keyed by SKU, for
 * either an Amazon or a Google billing manager. The public verifyProducts splits long lists into
 * batches of up to 20 held on mProcessStack; the protected overload queries one batch, records
 * matching products, then pops and queries the next batch from inside the store callback, so
 * batches run one after another and complete() follows the last. mCurrentProcessList holds the
 * batch being queried and is shared by the callbacks and removeBrokenSkus. verifyPurchases
 * re-checks existing Google subscriptions.
 */
package com.sollario.feedapp.payments;

import android.content.Context;

import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.utilities.Listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A simple single point of call helper for handling the Amazon/Google Payments Managers
 * Checks for existing Purchases and Gets Product Details
 */
@SuppressWarnings("ALL")
public class ProductsHelper {

    /**
     * Set once in the constructor; an Amazon manager takes the Amazon path in every query and
     * anything else is cast to the Google manager.
     */
    protected PS_BillingManager mBillingManager;

    //Batches of product ids still waiting to be queried
    protected Stack<ArrayList<String>> mProcessStack;
    /**
     * The batch being queried now; store callbacks filter results against it, so it is set before
     * each query starts.
     */
    protected ArrayList<String> mCurrentProcessList;
    /**
     * Kept in a field because completion is reported from a later store callback rather than from
     * verifyProducts itself.
     */
    protected Listeners.CompleteFailedListener mProductsListener;

    /**
     * Keyed by the SKU string as the store returns it; a later result for the same SKU replaces
     * the earlier holder.
     */
    public HashMap<String, SKUHolder> mProductMap = new HashMap<>();

    public ProductsHelper(PS_BillingManager billingManager) {
        mBillingManager = billingManager;
    }

    /**
     * Splits the products into batches and queries their details one batch at a time
     */
    public void verifyProducts(ArrayList<String> products, final Listeners.CompleteFailedListener listener) {
        // With 20 or more products they are popped off a stack into lists of 20, so batches fill
        // in reverse order. For example, 45 products give batches of 20, 20 and 5; the partial
        // batch of 5 is popped at once and queried first while the two full batches wait on
        // mProcessStack. With 19 or fewer the list is queried as one batch and mProcessStack is
        // left as it was.
        try {
            mProductsListener = listener;

            if (products.size() > 19) {
                mProcessStack = new Stack<ArrayList<String>>();
                ArrayList<String> arrayList = new ArrayList<String>();
                //Split the products into batches of at most 20
                Stack<String> productStack = new Stack<String>();
                productStack.addAll(products);
                while (!productStack.empty()) {
                    arrayList.add(productStack.pop());

                    if (arrayList.size() > 19) {
                        arrayList.trimToSize();
                        //add the small product list to the main stack and reset arraylist
                        mProcessStack.add(arrayList);
                        arrayList = new ArrayList<String>();
                    }
                }

                arrayList.trimToSize();
                //add the small product list to the main stack
                mProcessStack.add(arrayList);
                //call to get details of next batch of products
                arrayList = mProcessStack.pop();
                verifyProducts(arrayList);

            } else {
                verifyProducts(products);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addToProductMap(SKUHolder products) {
        try {
            mProductMap.put(products.sku, products);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries one batch, keeps only returned products whose SKU matches an entry of the current
     * batch ignoring case, then starts the next batch or reports completion. An error while
     * starting the query reports complete(), not failed().
     */
    protected void verifyProducts(final ArrayList<String> products) {
        try {
            mCurrentProcessList = products;
            if (mBillingManager instanceof PS_AmazonBillingManager) {
                PS_AmazonBillingManager amazonMgr = (PS_AmazonBillingManager) mBillingManager;

                amazonMgr.getSkuProductList(products, productsList -> {
                    try {
                        boolean found;
                        // Matches are checked against a copy of the current batch taken when the
                        // callback runs.
                        ArrayList<String> localProducts = new ArrayList<>(mCurrentProcessList);
                        Product product;
                        for (Map.Entry<String, Product> pair : productsList.entrySet()) {
                            product = pair.getValue();
                            found = false;
                            for (String product2 : localProducts) {
                                if (product.getSku().equalsIgnoreCase(product2)) {
                                    found = true;
                                }
                            }

                            if (found) {
                                addToProductMap(new SKUHolder(product));
                            }

                        }

                        // Popping and querying the next batch inside the callback is what chains
                        // the batches in sequence.
                        if (mProcessStack != null && !mProcessStack.empty()) {
                            //call to get details of next batch of products
                            ArrayList<String> list = mProcessStack.pop();
                            verifyProducts(list);

                        } else {
                            if (mProductsListener != null) {
                                mProductsListener.complete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            } else {
                PS_GoogleBillingManager googleMgr = (PS_GoogleBillingManager) mBillingManager;

                googleMgr.getGooglePurchaseHelper().queryProducts(products, (billingResult, skuDetailsList) -> {
                    try {
                        // On a non-OK result nothing from this batch is stored, but the chain
                        // still moves on to the next batch.
                        if (billingResult == BillingClient.BillingResponseCode.OK) {
                            int google = skuDetailsList.size();
                            int token = products.size();
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                boolean found;
                                ArrayList<String> localProducts = new ArrayList<>(mCurrentProcessList);
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    found = false;
                                    for (String product : localProducts) {
                                        if (skuDetails.getSku().equalsIgnoreCase(product)) {
                                            found = true;
                                        }
                                    }

                                    if (found) {
                                        addToProductMap(new SKUHolder(skuDetails));
                                    }
                                }
                            }
                        }

                        if (mProcessStack != null && !mProcessStack.empty()) {
                            //call to get details of next batch of products
                            ArrayList<String> arrayList = mProcessStack.pop();
                            verifyProducts(arrayList);

                        } else {
                            if (mProductsListener != null) {
                                mProductsListener.complete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (mProductsListener != null) {
                mProductsListener.complete();
            }
        }
    }

    /**
     * Drops the given SKUs from the current batch by case-insensitive match and from mProductMap
     * by exact key. For example, broken ["abc"] removes "ABC" from the batch but leaves an "ABC"
     * entry in the map.
     */
    protected void removeBrokenSkus(ArrayList<String> brokenSkus) {
        try {
            if (mCurrentProcessList != null && mCurrentProcessList.size() > 0) {
                ArrayList<String> toRemove = new ArrayList<String>();
                for (String currentSku : brokenSkus) {
                    for (String broken : mCurrentProcessList) {
                        if (broken.equalsIgnoreCase(currentSku)) {
                            toRemove.add(broken);
                        }
                    }
                }

                mCurrentProcessList.removeAll(toRemove);
            }

            for (String remove : brokenSkus) {
                mProductMap.remove(remove);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Amazon managers are refused by throwing, which lands in the catch and reports failed(); for
     * Google the listener is handed to the purchase helper's updateSubscriptions.
     */
    protected void verifyPurchases(Context context, final Listeners.CompleteFailedListener listener) {

        try {
            if (mBillingManager instanceof PS_AmazonBillingManager) {
                throw new Exception("Checking existing Amazon purchases is not supported");
            } else {
                PS_GoogleBillingManager googleMgr = (PS_GoogleBillingManager) mBillingManager;
                googleMgr.getGooglePurchaseHelper().updateSubscriptions(listener);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.failed();
            }
        }
    }

}
