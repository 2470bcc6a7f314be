/*
 * Wraps the Play Billing client so that it connects, tracks what the user owns and works out when
 * subscriptions end. init connects and checks subscription support, then updatePurchases loads
 * owned in-app items and then subscriptions. Product details are cached in mSkuDetails and owned
 * purchases in mPurchases, grouped by SKU and then by order id. purchaseItem starts a purchase,
 * and the client's update listener stores and acknowledges the result before it notifies the
 * caller. getExpiryDate turns a subscription's period string into a calendar step and rolls the
 * newest purchase time forward until it lies in the future. Test mode shrinks every period to a
 * few minutes.
 */
package com.sollario.googlebilling;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollario.googlebilling.PurchaseListeners.OnConsumeFinishedListener;
import com.sollario.googlebilling.PurchaseListeners.OnIabPurchaseFinishedListener;
import com.sollario.googlebilling.PurchaseListeners.QueryInventoryFinishedListener;
import com.sollario.googlebilling.models.ExpiryDateDataM;
import com.sollario.googlebillingv3sdk.R;
import com.sollario.utilities.Listeners.CompleteFailedListener;
import com.sollario.utilities.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Callers must run init and wait for its listener before anything else, because most public
 * methods check isReady first and report failure or an error code while the client is not
 * connected.
 */
public class GoogleBillingManager {

    private static final String TAG = GoogleBillingManager.class.getSimpleName();

    /**
     * Set only by checkForBillingSupport after a successful connection; queries, consumes and
     * purchase flows are refused while this is false.
     */
    protected boolean isReady = false;
    /**
     * Read from a resource flag in init; when true, the period parsers swap real years, months,
     * weeks and days for short minute intervals so that renewals can be watched quickly.
     */
    protected boolean isTestMode = false;
    /**
     * Read from a resource flag in init; it only switches on the extra diagnostic log lines.
     */
    protected boolean isDevelopMode = false;
    /**
     * Switched to true once the client reports that subscriptions are supported, and nothing here
     * resets it; it decides whether SUBS queries run at all.
     */
    protected boolean isSubscriptionsSupported = false;

    /**
     * Built and connected in init; every other method that touches it assumes init has already
     * run.
     */
    protected BillingClient mBillingClient;
    /**
     * Cache of product details keyed by SKU, filled by the three-argument queryProducts; a later
     * response for the same SKU replaces the earlier entry.
     */
    protected HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();
    /**
     * Owned purchases keyed first by SKU and then by order id; handlePurchase is the only writer,
     * so a repeated order id replaces the stored purchase rather than adding another.
     */
    protected HashMap<String, HashMap<String, Purchase>> mPurchases = new HashMap<>();

    /**
     * Created before the client is built because the builder registers it, so it receives every
     * result of a purchase flow.
     */
    protected PurchasesUpdatedListener mPurchasesUpdatedListener;
    /**
     * Holds only the listener from the latest purchaseItem call; purchase updates that arrive
     * later are reported to whichever listener was stored last.
     */
    protected OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Shared by every acknowledge call made in handlePurchase; it only logs whether the
     * acknowledgement worked.
     */
    protected AcknowledgePurchaseResponseListener mAcknowledgePurchaseListener;
    /**
     * Holds the extra data passed to the latest purchaseItem call.
     */
    protected String mPurchaseExtras;

    /**
     * First step in process to setup the service. We set a listener, which will allow us to handle
     * any purchase events. After that, we connect, wait for some sort of response,
     * and continue with the rest of the methods
     *
     * @param context
     * @param listener
     */
    public void init(final Context context, final CompleteFailedListener listener) {
        try {
            // Both listeners must exist before the client is built, because the builder takes the
            // purchases listener and handlePurchase uses the acknowledge listener.
            mPurchasesUpdatedListener = getPurchasesUpdatedListener();

            //To acknowledge purchases:
            // Call BillingClient#acknowledgePurchase: You should call this as soon as possible after your app delivers the electronic goods to the user.
            mAcknowledgePurchaseListener = getAcknowledgePurchaseListener();

            // Both mode flags are read before the connection starts, so any purchase handled
            // during setup already uses the right period scaling and logging.
            isTestMode = context.getResources().getBoolean(R.bool.payment_testmode);
            isDevelopMode = context.getResources().getBoolean(R.bool.payment_devmode);
            // enablePendingPurchases lets the client return purchases still in the PENDING state,
            // which handlePurchase logs but does not store.
            mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(mPurchasesUpdatedListener).build();
            // The connection is asynchronous, so init returns at once and the caller's listener
            // fires later from onBillingSetupFinished.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult billingResult) {
                    try {
                        // Any setup code other than OK reports failure straight away, without any
                        // purchase query.
                        if(billingResult.getResponseCode()==BillingResponseCode.OK) {
                            // Sets isReady and the subscription flag, and it must run before
                            // updatePurchases because queryPurchases does nothing unless isReady
                            // is true.
                            checkForBillingSupport();
                            if(isReady)
                            {
                                //Query previous purchases
                                Log.i(TAG,"[Init] Checking purchases...");
                                // A failed purchase refresh still ends in complete below, so init
                                // succeeds whenever the connection itself succeeded, even if the
                                // owned-item state may be partial.
                                updatePurchases(new CompleteFailedListener() {
                                    @Override
                                    public void complete() {
                                        try {
                                            Log.i(TAG,"[Init] Purchase check complete");
                                            if (listener != null)
                                                listener.complete();
                                        }catch(Exception ex){ex.printStackTrace();}
                                    }

                                    @Override
                                    public void failed() {
                                        try{
                                            if (listener != null)
                                                listener.complete();
                                        }catch(Exception ex){ex.printStackTrace();}
                                    }
                                });
                            }
                            else
                            {
                                // Reached when setup reported OK but the client still says it is
                                // not ready.
                                if (listener != null)
                                    listener.failed();
                            }
                        }
                        else{
                            if (listener != null)
                                listener.failed();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        if(listener!=null)
                            listener.failed();
                    }
                }

                // A dropped connection is not handled here, so isReady keeps its last value.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }catch(Exception ex){
            ex.printStackTrace();
            if(listener!=null)
                listener.failed();
        }
    }

    /**
     * Update items and subscriptions
     * @param listener
     */
    public void updatePurchases(final CompleteFailedListener listener){
        // Refreshes in-app items first and subscriptions second; the subscription step runs
        // whether the in-app query completed or failed, so the caller only sees the outcome of the
        // last step.
        try{
            // Runs the INAPP query with a chained listener so that the two queries never overlap.
            queryPurchases(BillingClient.SkuType.INAPP,new CompleteFailedListener() {
                @Override
                public void complete() {
                    try{
                        updateSubscriptions(listener);
                    }
                    catch (Exception ex){ex.printStackTrace();}
                }

                // An in-app failure is not passed on; the chain moves on to subscriptions just as
                // it does on success.
                @Override
                public void failed() {
                    try{
                        updateSubscriptions(listener);
                    }
                    catch (Exception ex){ex.printStackTrace();}
                }
            });
        }catch (Exception ex){ex.printStackTrace();
            if(listener!=null)
                listener.failed();}
    }

    /**
     * Update only subscriptions
     * @param listener
     */
    public void updateSubscriptions(final CompleteFailedListener listener)
    {
        try{
            // When subscriptions are unsupported there is nothing to query, so the caller gets
            // complete rather than failed.
            if(isSubscriptionsSupported)
                queryPurchases(BillingClient.SkuType.SUBS,listener);
            else
            if(listener!=null)
                listener.complete();
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Check if billing is supported, and if subscriptions are
     */
    private void checkForBillingSupport() {
        try{
            // The ready flag mirrors the client's own state at this moment; later disconnections
            // are not reflected.
            isReady = mBillingClient.isReady();
            if(isReady) {
                // The feature check is skipped when the client is not ready, so the subscription
                // flag stays false in that case.
                int subscriptionSupport = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
                if(subscriptionSupport==BillingResponseCode.OK)
                    isSubscriptionsSupported=true;
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Protected so that a subclass can supply its own acknowledgement handling; the returned
     * listener is stored once in init and reused for every acknowledgement.
     */
    protected AcknowledgePurchaseResponseListener getAcknowledgePurchaseListener()
    {
        return new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                try {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK)
                        Log.w(TAG, "Successfully acknowledged");
                    else
                        Log.e(TAG, "Failed to acknowledge");
                }catch(Exception ex){ex.printStackTrace();}
            }
        };
    }

    /**
     * Protected factory for the listener that the client calls after each purchase flow; init
     * stores it once and passes it to the builder.
     */
    protected PurchasesUpdatedListener getPurchasesUpdatedListener()
    {
        return new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                //Send custom message back
                try {
                    // Only an OK result with a non-null list stores purchases, and each purchase
                    // is handled before the caller hears about it, so the caller can already read
                    // it through getPurchases.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases!=null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                            if (mPurchaseListener != null)
                                mPurchaseListener.onIabPurchaseFinished(billingResult, purchase);
                        }
                    }
                    else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                        // Cancellations and every other non-OK code are reported the same way,
                        // with a null purchase, so callers tell them apart by the response code.
                        if (mPurchaseListener != null)
                            mPurchaseListener.onIabPurchaseFinished(billingResult,null);
                    } else {
                        if (mPurchaseListener != null)
                            mPurchaseListener.onIabPurchaseFinished(billingResult,null);
                    }
                }catch(Exception ex){ex.printStackTrace();}
            }
        };
    }

    /**
     * Consumes the given purchase.
     * @param purchase
     * @param completeFailedListener
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener completeFailedListener){
        // Consuming needs a connected client and a purchase; if either is missing the listener
        // gets failed instead of a consume result.
        try{
            if(isReady && purchase!=null) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // The callback passes back the original Purchase object, not only the token, so
                // the caller knows which item was consumed; the consume outcome itself sits in the
                // BillingResult.
                ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult,String purchaseToken) {
                        try {
                            if (completeFailedListener != null)
                                completeFailedListener.onConsumeFinished(purchase,billingResult);
                        }catch(Exception ex){ex.printStackTrace();}
                    }
                };

                // Consuming does not remove the purchase from mPurchases; that map is only ever
                // added to.
                mBillingClient.consumeAsync(consumeParams, consumeListener);
            }
            else
            if(completeFailedListener!=null)
                completeFailedListener.failed();
        }catch(Exception ex){ex.printStackTrace();
            if(completeFailedListener!=null)
                completeFailedListener.failed();
        }
    }

    /**
     * Acknowledges and records a purchase once it is in the PURCHASED state; pending purchases are
     * only logged, and purchases in any other state are ignored.
     */
    protected void handlePurchase(Purchase purchase)
    {
        try {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Only unacknowledged purchases are sent for acknowledgement, so running this
                // again for the same purchase, as queryPurchases and queryOldPurchases may do,
                // sends no second request.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseListener);
                } else {
                    if(isDevelopMode)
                        Log.d(TAG, "Already acknowledged: " + purchase);
                }

                // Reuses the existing inner map for this SKU when there is one, so several orders
                // of the same SKU pile up side by side.
                HashMap<String,Purchase> purchases = getPurchases(purchase.getSku());
                if(purchases==null)
                    purchases = new HashMap<>();

                // Keyed by order id, so a renewal with a new order id adds an entry while a repeat
                // of the same order replaces it.
                purchases.put(purchase.getOrderId(),purchase);

                // The map is put back even when it already existed, which also covers the first
                // purchase of a SKU.
                mPurchases.put(purchase.getSku(),purchases);

                if(isDevelopMode)
                    Log.w(TAG,"["+purchase.getSku()+"] Expires: "+getExpiryDate(purchase.getSku()));
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // Here you can confirm to the user that they've started the pending
                // purchase, and to complete it, they should follow instructions that are
                // given to them. You can also choose to remind the user in the
                // future to complete the purchase if you detect that it is still
                // pending.
                if(isDevelopMode)
                    Log.w(TAG, "[" + purchase.getSku() + "] Pending: " + purchase);
            }
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Loads the purchases that the client already knows for one item type and handles them, but
     * only once their SKU details are cached; if the details are missing it fetches them first.
     * The listener gets complete on success, with no purchases, or after the details lookup; it
     * gets failed when the client is not ready or the query itself is not OK.
     */
    public void queryPurchases(String itemType,final CompleteFailedListener listener)
    {
        try{
            if(isReady){
                // This is the synchronous form of the query, so the result is already here and
                // only the details lookup below is asynchronous.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(itemType);

                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> purchases = result.getPurchasesList();
                    // An empty or null purchase list counts as success, so the caller gets
                    // complete.
                    if(purchases!=null && purchases.size()>0) {
                        ArrayList<String> missingSkuDetails = new ArrayList<>();
                        final ArrayList<Purchase> unhandledPurchases = new ArrayList<Purchase>();
                        // Purchases are split so that those whose SKU is already cached are
                        // handled now, while the rest wait for the details query below.
                        for (Purchase purchase : purchases) {
                            if (mSkuDetails.containsKey(purchase.getSku()))
                                handlePurchase(purchase);
                            else {
                                missingSkuDetails.add(purchase.getSku());
                                unhandledPurchases.add(purchase);
                            }
                        }
                        missingSkuDetails.trimToSize();
                        unhandledPurchases.trimToSize();

                        //Retrieve unknown products
                        if (missingSkuDetails.size() > 0) {
                            // Each unknown SKU is added once for every purchase that uses it, so
                            // the same SKU may appear more than once in the request.
                            if(isDevelopMode) Log.i(TAG, "Missing SKUs: " + missingSkuDetails.size());

                            // Uses the same item type as the purchase query, so in-app and
                            // subscription details are fetched separately.
                            queryProducts(missingSkuDetails, itemType, new QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(int responseCode, Collection<SkuDetails> skuDetails) {
                                    try {
                                        // If the lookup returns at least one detail, every
                                        // deferred purchase is handled, including any whose SKU
                                        // was not among the returned details. If it returns none
                                        // or fails, the deferred purchases are dropped for this
                                        // round.
                                        if (responseCode == BillingResponseCode.OK && skuDetails != null && skuDetails.size() > 0) {
                                            //Verified successful query, handle previous purchases
                                            for (Purchase purchase : unhandledPurchases)
                                                handlePurchase(purchase);
                                        }
                                        // complete is reported whether or not the details lookup
                                        // worked, so a caller cannot tell that deferred purchases
                                        // were skipped.
                                        if (listener != null)
                                            listener.complete();
                                    }catch(Exception ex){ex.printStackTrace();
                                        if (listener != null)
                                            listener.failed();
                                    }
                                }
                            });
                        }
                        else
                        {
                            if (listener != null)
                                listener.complete();
                        }
                    }
                    else
                    if (listener != null)
                        listener.complete();
                }
                else {
                    if (listener != null)
                        listener.failed();
                }
            }
            else
            if (listener != null)
                listener.failed();
        }
        catch(Exception ex){ex.printStackTrace();
            if (listener != null)
                listener.failed();
        }
    }

    /**
     * Queries the purchase history for the given item type and handles each record
     * whose SKU details are known or can be retrieved.
     *
     * @param context
     * @param itemType
     * @param listener
     */
    public void queryOldPurchases(final Context context,final String itemType,final CompleteFailedListener listener){
        // Needs a network connection because the history comes from the server; without one the
        // listener gets failed at once.
        try {
            if (NetworkUtils.isConnected(context)) {
                PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> historyRecords) {
                        try {
                            if (billingResult.getResponseCode() == BillingResponseCode.OK && historyRecords!=null) {
                                for(PurchaseHistoryRecord purchaseHistoryRecord : historyRecords) {
                                    if(isDevelopMode)
                                        Log.i(TAG, "Old Purchase: " + purchaseHistoryRecord);

                                    final SkuDetails prod = getSkuDetails(purchaseHistoryRecord.getSku());
                                    if(prod!=null){
                                        // A history record is turned back into a Purchase from its
                                        // JSON and signature so that it can go through the same
                                        // handlePurchase path as a live purchase.
                                        Purchase purchase = new Purchase(purchaseHistoryRecord.getOriginalJson(),purchaseHistoryRecord.getSignature());
                                        handlePurchase(purchase);
                                    }
                                    else
                                    {
                                        // For an unknown SKU the two-argument queryProducts runs,
                                        // which looks in both in-app and subscription catalogues;
                                        // the record is handled only if the SKU is in the cache
                                        // afterwards.
                                        queryProducts(new ArrayList<String>(Collections.singleton(purchaseHistoryRecord.getSku())), new QueryInventoryFinishedListener() {
                                            @Override
                                            public void onQueryInventoryFinished(int responseCode, Collection<SkuDetails> skuDetails) {
                                                try{
                                                    if(skuDetails!=null &&skuDetails.size()>0){
                                                        final SkuDetails prod = getSkuDetails(purchaseHistoryRecord.getSku());
                                                        if(prod!=null){
                                                            Purchase purchase = new Purchase(purchaseHistoryRecord.getOriginalJson(),purchaseHistoryRecord.getSignature());
                                                            handlePurchase(purchase);
                                                        }
                                                    }
                                                }catch(Exception ex){ex.printStackTrace();}
                                            }
                                        });
                                    }
                                }
                                // complete is reported as soon as the loop ends, before any
                                // details lookup started inside the loop has returned, so some
                                // records may be handled after the caller was told the work is
                                // done.
                                if(listener!=null)
                                    listener.complete();
                            }
                            else{
                                if(listener!=null)
                                    listener.failed();
                            }
                        }catch(Exception ex){ex.printStackTrace();
                            if(listener!=null)
                                listener.failed();
                        }
                    }
                };

                // Asks for the server-side history of the given type; the results arrive in the
                // listener above.
                mBillingClient.queryPurchaseHistoryAsync(itemType,purchaseHistoryResponseListener);
            }
            else
                if (listener != null)
                    listener.failed();
        } catch (Exception ex){ex.printStackTrace();
            if (listener != null)
                listener.failed();
        }
    }

    /**
     * Query SKU Information
     * @param skuList
     * @param listener
     */
    public void queryProducts(final ArrayList<String> skuList, final QueryInventoryFinishedListener listener){
        try {
            // Looks the SKUs up as in-app products first and then, if supported, as subscriptions,
            // because a SKU list may mix both types and each request covers only one type.
            queryProducts(skuList, BillingClient.SkuType.INAPP, new QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(final int responseCode, Collection<SkuDetails> skuDetails) {
                    try {
                        // The in-app response code is ignored; the subscription query runs, or the
                        // result is reported, in every case.
                        if (subscriptionsSupported())
                            queryProducts(skuList, BillingClient.SkuType.SUBS, new QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(int responseCode, Collection<SkuDetails> skuDetails) {
                                    try {
                                        // Reports OK with the whole details cache, not just the
                                        // SKUs requested, and ignores the subscription response
                                        // code. Callers should look up the SKUs they need in the
                                        // returned values or with getSkuDetails.
                                        if (listener != null)
                                            listener.onQueryInventoryFinished(BillingResponseCode.OK, mSkuDetails.values());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        else
                        if (listener != null)
                            listener.onQueryInventoryFinished(BillingResponseCode.OK, mSkuDetails.values());
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        // An exception while chaining gives ERROR with a null collection, as the
                        // three-argument query does.
                        if(listener!=null)
                            listener.onQueryInventoryFinished(BillingResponseCode.ERROR, null);
                    }
                }
            });
        } catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Fetches details for one item type, stores each returned entry in mSkuDetails and hands the
     * raw list to the listener. A client that is not ready, or an exception, gives ERROR with a
     * null list.
     */
    public void queryProducts(final ArrayList<String> skuList, String itemType, final QueryInventoryFinishedListener listener){
        try {
            if(isReady) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                // The same SKU list serves for both types; SKUs that do not belong to this type
                // are simply left out of the response.
                builder.setSkusList(skuList).setType(itemType);
                final String finalItemType = itemType;
                mBillingClient.querySkuDetailsAsync(builder.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            try {
                                // A non-OK code or a null list passes the library's code on with a
                                // null list, so callers must check both.
                                if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
                                    int totalProducts = skuDetailsList.size();
                                    if(isDevelopMode)
                                        Log.w(TAG, "[" + finalItemType + "] Available Products: "+totalProducts);
                                    if(totalProducts>0)
                                    {
                                        for(SkuDetails details:skuDetailsList)
                                        {
                                            if(isDevelopMode)
                                                Log.w(TAG, "[" + finalItemType + "] Sku: "+details);
                                            // Keyed by the SKU string, so getSkuDetails and
                                            // handlePurchase's callers can later find the entry; a
                                            // repeat response overwrites the older details.
                                            mSkuDetails.put(details.getSku(),details);
                                        }
                                    }
                                    // An OK response with an empty list still reaches the listener
                                    // with OK and an empty list; queryPurchases treats that as no
                                    // details found.
                                    if(listener!=null)
                                        listener.onQueryInventoryFinished(billingResult.getResponseCode(), skuDetailsList);
                                }
                                else
                                {
                                    if(listener!=null)
                                        listener.onQueryInventoryFinished(billingResult.getResponseCode(),null);
                                }
                            }catch(Exception ex){ex.printStackTrace();
                                if(listener!=null)
                                    listener.onQueryInventoryFinished(billingResult.getResponseCode(),null);
                            }
                        }
                    });
            }
            else
            if(listener!=null)
                listener.onQueryInventoryFinished(BillingResponseCode.ERROR, null);
        }
        catch(Exception ex){ex.printStackTrace();
            if(listener!=null)
                listener.onQueryInventoryFinished(BillingResponseCode.ERROR,null);
        }
    }

    /**
     * Start Purchase Flow.
     * @param act
     */
    public void purchaseItem(Activity act,SkuDetails skuDetails,OnIabPurchaseFinishedListener listener,String extraData) {
        try {
            // The purchase flow needs a connected client; if it is not connected, the listener
            // gets BILLING_UNAVAILABLE with no purchase.
            if(isReady) {
                // The listener is stored before the flow starts because the outcome comes later
                // through the purchases-updated listener, not from this method.
                mPurchaseListener = listener;
                mPurchaseExtras = extraData;

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                // The result only says whether the flow could be shown; the purchase itself
                // arrives later through onPurchasesUpdated.
                final BillingResult result = mBillingClient.launchBillingFlow(act, params);
                // If the flow could not be shown, the listener is told at once with a null
                // purchase, since no update will follow.
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    if (listener != null)
                        listener.onIabPurchaseFinished(result,null);
                }
            }
            else
            if (listener != null) {
                // A result is built by hand here so that callers get the same callback shape as
                // when the library itself fails.
                listener.onIabPurchaseFinished(BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).build(), null);
            }
        }
        catch(Exception ex){ex.printStackTrace();
            // An exception gives a hand-built ERROR result, again with no purchase.
            if(listener!=null)
                listener.onIabPurchaseFinished(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(),null);
        }
    }

    /**
     * Shows the price change confirmation flow for the given subscription.
     * @param act
     * @param subscriptionSku
     */
    public void promptUserToAcceptPriceChange(Activity act,SkuDetails subscriptionSku){

        try{
            // The confirmation flow is built from the subscription's details, and isReady is not
            // checked first, so this relies on init having connected the client.
            PriceChangeFlowParams params = PriceChangeFlowParams.newBuilder().setSkuDetails(subscriptionSku).build();
            mBillingClient.launchPriceChangeConfirmationFlow(act, params, new PriceChangeConfirmationListener() {
                @Override
                public void onPriceChangeConfirmationResult(BillingResult billingResult) {
                    try{
                        // Every response code falls through to a branch with no action, so the
                        // result does not change any state here.
                        switch (billingResult.getResponseCode()) {
                            case BillingResponseCode.OK:
                                // Price change accepted.
                                break;
                            case BillingResponseCode.SERVICE_DISCONNECTED:
                            case BillingResponseCode.SERVICE_TIMEOUT:
                            case BillingResponseCode.USER_CANCELED:
                            case BillingResponseCode.ERROR:
                            default:
                                // Handle unexpected behavior.
                        }
                    }catch(Exception ex){ex.printStackTrace();}
                }
            });
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Returns the cached details, or null for an empty SKU or one that no query has returned yet.
     */
    public SkuDetails getSkuDetails(String sku){
        try {
            if (!TextUtils.isEmpty(sku) && mSkuDetails.containsKey(sku))
                return mSkuDetails.get(sku);
        }catch(Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Returns the live inner map of order id to purchase, so changes the caller makes show up in
     * the manager's state. An empty SKU, or a SKU with no stored purchase, gives null.
     */
    public HashMap<String,Purchase> getPurchases(String sku){
        try {
            if (!TextUtils.isEmpty(sku) && mPurchases.containsKey(sku))
                return mPurchases.get(sku);
        }catch(Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Returns the manager's own map, not a copy, so callers see later updates and can change the
     * stored state.
     */
    public HashMap<String,HashMap<String,Purchase>> getPurchases(){
        return mPurchases;
    }

    /**
     * Whether this billing supports subscriptions
     * @return
     */
    public boolean subscriptionsSupported() {
        // Stays false until a successful connection reports subscription support.
        return isSubscriptionsSupported;
    }

    /**
     * Works out when the subscription for the SKU will next expire, in milliseconds since the
     * epoch. It returns 0 when the SKU has no cached details, is not a subscription, has no stored
     * purchases, or has a period that cannot be parsed, so callers must treat 0 as unknown.
     */
    public long getExpiryDate(String sku) {
        try {
            SkuDetails skuDetails = getSkuDetails(sku);
            if (skuDetails != null) {
                // Expiry only makes sense for subscriptions, so in-app SKUs skip straight to the
                // return of 0.
                if(BillingClient.SkuType.SUBS.equalsIgnoreCase(skuDetails.getType())) {
                    String subscriptionPeriodRaw = skuDetails.getSubscriptionPeriod();
                    if(isDevelopMode)
                        Log.w(TAG,"Subscription Period: "+subscriptionPeriodRaw);
                    String freeTrialPeriodRaw = skuDetails.getFreeTrialPeriod();
                    if(!TextUtils.isEmpty(freeTrialPeriodRaw) && isDevelopMode)
                        Log.w(TAG,"Free Trial Period: "+freeTrialPeriodRaw);

                    HashMap<String,Purchase> purchases = getPurchases(sku);
                    // Purchases come only from mPurchases, so the answer depends on the owned
                    // items that queryPurchases or the purchase flow have loaded.
                    if(purchases!=null) {
                        Date latestDate = null;
                        Calendar calendar = null, calTemp = null;
                        Purchase tmpPurchase = null;
                        ExpiryDateDataM expiryDateDataM = null,tmpExpiryDateDataM = null;

                        // Each stored order gives a candidate expiry: its purchase time plus one
                        // period. The latest candidate wins, so a renewal with a later order beats
                        // the first order.
                        for (Map.Entry<String, Purchase> purchaseEntry : purchases.entrySet()) {
                            tmpPurchase = purchaseEntry.getValue();
                            // latestDate ends up as the time of the last entry the loop visits,
                            // and HashMap order decides which one that is; it is only used in a
                            // log line.
                            Date dateTemp = new Date(tmpPurchase.getPurchaseTime());
                            latestDate = dateTemp;
                            //Each purchase add to purchaseTime
                            tmpExpiryDateDataM = obtainExpiryDateData(subscriptionPeriodRaw);
                            // A period that will not parse gives null and adds no candidate, so a
                            // SKU with a bad period string returns 0.
                            if(tmpExpiryDateDataM!=null){
                                calTemp = Calendar.getInstance();
                                calTemp.setTime(dateTemp);
                                calTemp.add(tmpExpiryDateDataM.dateField,tmpExpiryDateDataM.dateInterval);

                                //Has a verified date been defined, and if so is the calTemp > calendar
                                if (calendar == null || calTemp.getTimeInMillis() > calendar.getTimeInMillis()) {
                                    // The step kept here is the one used for rolling forward
                                    // below; every purchase of a SKU shares the same period, so
                                    // any candidate's step gives the same value.
                                    expiryDateDataM = tmpExpiryDateDataM;
                                    calendar = calTemp;
                                }
                            }
                        }
                        if(calendar!=null){
                            // The newest candidate may already be in the past, so it is rolled
                            // forward by whole periods before it is returned.
                            long timeDate = obtainValidExpiryDate(calendar,expiryDateDataM);
                            if (isDevelopMode)
                                Log.w(TAG, "[" + latestDate + "] ExpiryDate: " + timeDate);
                            return timeDate;
                        }
                    }
                    else
                        Log.e(TAG,"No purchases for: "+sku);
                }
                else if(isDevelopMode)
                    Log.d(TAG, "Sku [" + sku + "] is not a subscription");
            }
            else
                Log.e(TAG, "No SkuDetails for: " + sku);
        }
        catch (Exception ex){ex.printStackTrace();}
        // Reached on every path that found no candidate, and after any exception.
        return 0;
    }

    /**
     * Moves the candidate expiry forward one period at a time until it is after now, then adds one
     * more period if it is less than a day away. For example, a purchase at day 0 with P30D gives
     * a step of 720 hours. With now at day 65 the date goes 30, 60, 90; with now at day 89.5 it
     * stops at 90, which is only 12 hours ahead, so it moves on to 120.
     */
    protected long obtainValidExpiryDate(Calendar calendar,ExpiryDateDataM expiryDateDataM)
    {
        if(expiryDateDataM!=null) {
            try {
                // The current time is read once, so the loop and the one-day check compare against
                // the same moment.
                long systemTime = System.currentTimeMillis();
                //if systemTime is not before expiration date, add some more time
                while (systemTime > calendar.getTimeInMillis()) {
                    // The Calendar passed in is changed in place; getExpiryDate passes its own
                    // copy, so the stored purchases are not touched.
                    calendar.add(expiryDateDataM.dateField, expiryDateDataM.dateInterval);
                }
                if (isDevelopMode) {
                    Log.w(TAG, "ModDate: " + calendar.getTime().toString());
                }

                //expiring within a day, move on one more period
                if(calendar.getTimeInMillis() - systemTime < 86400000L)
                {
                    // 86400000 milliseconds is 24 hours; an expiry closer than that is treated as
                    // already renewed and moved on one period.
                    calendar.add(expiryDateDataM.dateField, expiryDateDataM.dateInterval);
                    if (isDevelopMode) {
                        Log.w(TAG, "ModDate+1: " + calendar.getTime().toString());
                    }
                }

                return calendar.getTimeInMillis();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // With no step, or after an exception, the date is returned as it stands, even if it is in
        // the past.
        return calendar.getTimeInMillis();
    }

    /**
     * Helper method for adding a subscription period to a date
     * @param date
     * @param period
     * @return
     */
    protected Calendar addPeriodToDate(Date date,String period){
        // Adds the whole period string to a date, applying each year, month, week and day part in
        // turn, so P1Y6M adds one year and then six months. It returns null for a null,
        // unparseable or empty period. In test mode each part that is present adds a fixed number
        // of minutes instead.
        try{
            // Period strings take the ISO 8601 form that starts with P; the uppercase check
            // accepts a lowercase p, and a null period throws and ends in the catch, which returns
            // null.
            if(period.toUpperCase().startsWith("P")) {
                // The groups are, in order, an overall sign, then optional years, months, weeks
                // and days, each with its own optional sign and digits. Time-of-day parts are not
                // matched, so a string such as PT1H fails and gives null.
                Pattern pattern = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE);

                Matcher matcher = pattern.matcher(period);

                // matches needs the whole string to fit, so trailing text makes the period
                // invalid.
                if (matcher.matches()) {
                    int sign;
                    String negate = matcher.group(1);
                    // Only an overall leading minus flips the sign; a minus on a single part is
                    // kept by parseInt for that part alone.
                    if ("-".equals(negate)) {
                        sign = -1;
                    } else {
                        sign = 1;
                    }
                    String yearGroup = matcher.group(2);
                    String monthGroup = matcher.group(3);
                    String weekGroup = matcher.group(4);
                    String dayGroup = matcher.group(5);
                    // A bare P matches the pattern with every group empty, so this check sends it
                    // to the invalid-period log and a null result.
                    if (yearGroup != null || monthGroup != null || weekGroup != null || dayGroup != null) {
                        final Calendar today = Calendar.getInstance();
                        today.setTime(date);

                        if (!TextUtils.isEmpty(yearGroup)) {
                            // In test mode a year becomes 30 minutes, whatever the number of
                            // years.
                            if(isTestMode)
                                today.add(Calendar.MINUTE,30); //30 minutes
                            else
                                today.add(Calendar.YEAR, Integer.parseInt(yearGroup) * sign);
                        }

                        if (!TextUtils.isEmpty(monthGroup)) {
                            if(isTestMode){
                                // Test-mode months map six to 15 minutes and three to 10 minutes;
                                // every other count, including 12, becomes 5 minutes.
                                switch (Integer.parseInt(monthGroup)){
                                    case 6:
                                        today.add(Calendar.MINUTE,15); //15 minutes for six months
                                        break;
                                    case 3:
                                        today.add(Calendar.MINUTE,10); //10 minutes for three months
                                        break;
                                    default:
                                        today.add(Calendar.MINUTE,5); //5 minutes for one month
                                        break;
                                }
                            }
                            else
                                today.add(Calendar.MONTH, Integer.parseInt(monthGroup) * sign);
                        }

                        if (!TextUtils.isEmpty(weekGroup)) {
                            // Weeks are added as hours, 168 per week, and in test mode any number
                            // of weeks becomes 5 minutes.
                            if(isTestMode)
                                today.add(Calendar.MINUTE,5); //5 minutes
                            else
                                today.add(Calendar.HOUR, 7 * 24 * Integer.parseInt(weekGroup) * sign); //weeks -> hours
                        }

                        if (!TextUtils.isEmpty(dayGroup)){
                            // Days are added as 24 hours each, and in test mode any number of days
                            // becomes 5 minutes.
                            if(isTestMode)
                                today.add(Calendar.MINUTE,5); //5 minutes
                            else
                                today.add(Calendar.HOUR, 24 * Integer.parseInt(dayGroup) * sign); //days -> hours
                        }

                        // The returned Calendar is new and starts from the given date, so the
                        // caller's Date is not changed.
                        return today;
                    }
                }
            }
            // Reached when the string does not start with P, does not match, or has no parts.
            Log.w(TAG,"Invalid period: ["+period+"]");
        }catch(Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Helper method for obtaining subscription period data
     * @param period
     * @return
     */
    protected ExpiryDateDataM obtainExpiryDateData(String period){
        try{
            // Turns a period string into a single Calendar field and amount for rolling dates
            // forward: P1M gives MONTH 1, P1W gives HOUR 168, and P3D gives HOUR 72. A null,
            // unparseable or empty period gives null after the invalid-period log, or straight
            // from the catch when the period is null.
            if(period.toUpperCase().startsWith("P")) {
                // This is the same pattern as in addPeriodToDate, so both methods accept the same
                // strings.
                Pattern pattern = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE);

                Matcher matcher = pattern.matcher(period);

                if (matcher.matches()) {
                    int sign;
                    String negate = matcher.group(1);
                    if ("-".equals(negate)) {
                        sign = -1;
                    } else {
                        sign = 1;
                    }
                    String yearGroup = matcher.group(2);
                    String monthGroup = matcher.group(3);
                    String weekGroup = matcher.group(4);
                    String dayGroup = matcher.group(5);
                    // A bare P matches with no parts present, so it falls through to the
                    // invalid-period log and null.
                    if (yearGroup != null || monthGroup != null || weekGroup != null || dayGroup != null) {
                        // Unlike addPeriodToDate, each part that is present replaces the field and
                        // amount set by the one before, so only the last part counts. P1Y6M gives
                        // MONTH 6, and P1M2D gives HOUR 48.
                        ExpiryDateDataM expiryDateDataM = new ExpiryDateDataM();

                        // In test mode a year becomes a 30-minute step, matching addPeriodToDate.
                        if (!TextUtils.isEmpty(yearGroup)) {
                            if(isTestMode){
                                expiryDateDataM.dateField = Calendar.MINUTE;
                                expiryDateDataM.dateInterval = 30; //30 minutes
                            }
                            else {
                                expiryDateDataM.dateField = Calendar.YEAR;
                                expiryDateDataM.dateInterval = Integer.parseInt(yearGroup) * sign;
                            }
                        }
                        // Test-mode month steps mirror addPeriodToDate: six months is 15 minutes,
                        // three is 10, and any other count is 5.
                        if (!TextUtils.isEmpty(monthGroup)) {
                            if(isTestMode){
                                switch (Integer.parseInt(monthGroup)){
                                    case 6:
                                        expiryDateDataM.dateField = Calendar.MINUTE;
                                        expiryDateDataM.dateInterval = 15; //15 minutes for six months
                                        break;
                                    case 3:
                                        expiryDateDataM.dateField = Calendar.MINUTE;
                                        expiryDateDataM.dateInterval = 10; //10 minutes for three months
                                        break;
                                    default:
                                        expiryDateDataM.dateField = Calendar.MINUTE;
                                        expiryDateDataM.dateInterval = 5; //5 minutes for one month
                                        break;
                                }
                            }
                            else {
                                expiryDateDataM.dateField = Calendar.MONTH;
                                expiryDateDataM.dateInterval = Integer.parseInt(monthGroup) * sign;
                            }
                        }
                        if (!TextUtils.isEmpty(weekGroup)){
                            if(isTestMode) {
                                expiryDateDataM.dateField = Calendar.MINUTE;
                                expiryDateDataM.dateInterval = 5; //5 minutes
                            }
                            else {
                                expiryDateDataM.dateField = Calendar.HOUR;
                                // Weeks use HOUR rather than a week field, 168 hours per week,
                                // times the overall sign.
                                expiryDateDataM.dateInterval = Integer.parseInt(weekGroup) * 7 * 24 * sign;
                            }
                        }
                        if (!TextUtils.isEmpty(dayGroup)) {
                            if(isTestMode) {
                                expiryDateDataM.dateField = Calendar.MINUTE;
                                expiryDateDataM.dateInterval = 5; //5 minutes
                            }
                            else {
                                expiryDateDataM.dateField = Calendar.HOUR;
                                // Days use 24 hours each times the overall sign; in test mode any
                                // number of days becomes a 5-minute step.
                                expiryDateDataM.dateInterval = Integer.parseInt(dayGroup) * 24 * sign; //days -> hours
                            }
                        }
                        // An amount of zero can come out here, as with P0D; obtainValidExpiryDate
                        // adds this amount over and over, so it needs an amount that moves the
                        // date forward.
                        return expiryDateDataM;
                    }
                }
            }
            Log.w(TAG,"Invalid period: ["+period+"]");
        }catch(Exception ex){ex.printStackTrace();}
        // A null result makes getExpiryDate skip that purchase, so a SKU whose period never parses
        // returns 0.
        return null;
    }

}
