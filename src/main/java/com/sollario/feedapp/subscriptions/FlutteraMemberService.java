/*
 * Registers a batch of purchase receipts against aMember products one receipt at a time, and
 * reports each registered product id to a listener. obtainPurchasesToRegister stores the listener,
 * access token and receipts, marks the service logged in, and starts the base class's product-list
 * fetch. checkPurchaseReciepts, with firstRun true, queues the receipts that map to a product.
 * Each successful post re-enters it with false to pop and post the next receipt, until the stack
 * is empty.
 */
package com.sollario.feedapp.subscriptions;

import android.content.Context;
import android.text.TextUtils;

import com.sollario.feedapp.utilities.Listeners;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.thirdparty.amember.AmemberProService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class FlutteraMemberService extends AmemberProService {

    protected Listeners.aMemberPurchaseRegListener mAmemberPurchaseRegListener;
    protected ArrayList<PS_PurchaseReceipt> mPurchases;

    public FlutteraMemberService(Context context, AppConfig_SubscriptionModule mAppConfig, com.sollario.subscriptionservice.subscription.component.Listeners.Listener_Services listener) {
        super(context, mAppConfig, listener);
    }


    /**
     * The map's keys are dropped; only the receipt values are kept, in the map's iteration order.
     */
    public void obtainPurchasesToRegister(String accToken, HashMap<String,PS_PurchaseReceipt> purchaseObj, Listeners.aMemberPurchaseRegListener listener){
        try{
            this.mAmemberPurchaseRegListener = listener;
            this.mAccessT = accToken;
            isLoggedIn = true;
            mPurchases = new ArrayList<>();
            for (Map.Entry<String, PS_PurchaseReceipt> entry : purchaseObj.entrySet()) {
                mPurchases.add(entry.getValue());
            }
            obtainAmemberProductsList();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void checkPurchaseReciepts(boolean firstRun) {
        try {
            // Only receipts whose productId maps to a non-empty aMember id are queued, and that id
            // is written into orderId. mPurchases is nulled once anything is queued, so a later
            // first run queues nothing. If no receipt matches, nothing is posted.
            if (firstRun) {
                if (mPurchases != null && mPurchases.size() > 0) {
                    toProcess = new Stack<>();
                    for (PS_PurchaseReceipt purchase : mPurchases) {
                        String albumId = getAmemberProductId(purchase.productId);
                        if (!TextUtils.isEmpty(albumId)) {
                            purchase.orderId = albumId;
                            toProcess.add(purchase);
                        }
                    }
                    if (!toProcess.empty()) {
                        mPurchases = null;
                        checkPurchaseReciepts(false);
                    }
                }
            } else {

                if (toProcess != null) {
                    if (toProcess.empty()) {
                        toProcess = null;
                    } else {
                        // The stack pops the last receipt added first, so receipts are posted in
                        // reverse queue order.
                        PS_PurchaseReceipt purchase = toProcess.pop();
                        postReceiptId(purchase);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onReceiptHandlerSuccess(PS_PurchaseReceipt receipt, SimpleResponse response) {

        try{
            // Reports the store productId rather than the aMember id held in orderId, then
            // continues with the next queued receipt.
            String purchase = receipt.productId;
            if(mAmemberPurchaseRegListener != null){
                mAmemberPurchaseRegListener.onPurchaseRegistered(purchase);
            }
            checkPurchaseReciepts(false);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
