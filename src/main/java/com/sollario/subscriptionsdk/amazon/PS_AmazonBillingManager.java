/*
 * Implements the store contract on the Amazon Appstore purchasing service, which answers every
 * request asynchronously through this class's PurchasingListener callbacks. Each request stores
 * its caller's callback in mPending under the returned RequestId. The matching response removes
 * that callback and casts it to the type that request used, so each callback fires at most once.
 * Owned items live in mPurchaseReceipts, keyed by sku; it is filled from purchase-update and
 * purchase responses and emptied at the start of every refresh.
 */
package com.sollario.subscriptionsdk.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Amazon Appstore billing: each request's answer goes to the callback stored under its request id. */
public class PS_AmazonBillingManager extends PS_BillingManager implements PurchasingListener {

    public interface ProductsGetter {
        void getProducts(Map<String, Product> products);
    }

    /**
     * Each list present here holds at least one receipt, because addReceipt creates a list only
     * when adding to it; getOwnedSubscriptions relies on that for get(0).
     */
    protected final HashMap<String, ArrayList<Receipt>> mPurchaseReceipts = new HashMap<>();
    /**
     * Values are a CompleteFailedListener, a ProductsGetter or a PurchaseListener, depending on
     * which request produced the key.
     */
    protected final HashMap<RequestId, Object> mPending = new HashMap<>();

    @Override
    public void init(Context context, CompleteFailedListener listener) {
        // Registration comes before the first request so that responses reach this object.
        PurchasingService.registerListener(context, this);
        refresh(listener);
    }

    @Override
    public void refresh(CompleteFailedListener listener) {
        // The owned lists read as empty from here until the purchase-updates response arrives.
        // Passing true asks for the full purchase history rather than only the changes since the
        // last call.
        mPurchaseReceipts.clear();
        mPending.put(PurchasingService.getPurchaseUpdates(true), listener);
    }

    public void getSkuProductList(ArrayList<String> skus, ProductsGetter getter) {
        // Duplicate skus collapse in the set.
        mPending.put(PurchasingService.getProductData(new HashSet<>(skus)), getter);
    }

    public HashMap<String, ArrayList<Receipt>> getmPurchaseReceipts() {
        return mPurchaseReceipts;
    }

    public void restoreTransactions(final PS_Misc.TransactionRestoreListener listener) {
        refresh(new CompleteFailedListener() {
            @Override
            public void complete() {
                listener.onTransactionsRestored();
            }

            @Override
            public void failed() {
                listener.onTransactionsRestoreFailed();
            }
        });
    }

    @Override
    public ArrayList<String> getOwnedSkus() {
        return new ArrayList<>(mPurchaseReceipts.keySet());
    }

    @Override
    public ArrayList<String> getOwnedSubscriptions() {
        ArrayList<String> subscriptions = new ArrayList<>();
        for (Map.Entry<String, ArrayList<Receipt>> entry : mPurchaseReceipts.entrySet()) {
            // A sku's type is taken from its first receipt.
            if (entry.getValue().get(0).getProductType() == ProductType.SUBSCRIPTION) {
                subscriptions.add(entry.getKey());
            }
        }
        return subscriptions;
    }

    @Override
    public void purchase(Activity activity, String sku, boolean subscription, String payload, PS_Misc.PurchaseListener listener) {
        mPending.put(PurchasingService.purchase(sku), listener);
    }

    @Override
    public void consume(String sku) {
        // Removing the entry drops the sku from the owned lists at once, and every receipt held
        // for it is reported as fulfilled.
        ArrayList<Receipt> receipts = mPurchaseReceipts.remove(sku);
        if (receipts != null) {
            for (Receipt receipt : receipts) {
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
        }
    }

    @Override
    public void destroy() {
        // Only forgets pending callbacks. A late purchase response is then dropped entirely, while
        // a late purchase-updates response still records its receipts.
        mPending.clear();
    }

    protected void addReceipt(Receipt receipt) {
        ArrayList<Receipt> receipts = mPurchaseReceipts.get(receipt.getSku());
        if (receipts == null) {
            receipts = new ArrayList<>();
            mPurchaseReceipts.put(receipt.getSku(), receipts);
        }
        receipts.add(receipt);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        ProductsGetter getter = (ProductsGetter) mPending.remove(response.getRequestId());
        if (getter != null) {
            // A failed product query reaches the getter as an empty map.
            getter.getProducts(response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL
                    ? response.getProductData() : new HashMap<String, Product>());
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        PS_Misc.PurchaseListener listener = (PS_Misc.PurchaseListener) mPending.remove(response.getRequestId());
        // Without a pending listener the response is ignored, including its receipt.
        if (listener == null) {
            return;
        }
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            addReceipt(receipt);
            PS_PurchaseReceipt purchaseReceipt = new PS_PurchaseReceipt();
            purchaseReceipt.productId = receipt.getSku();
            // The receipt id fills both token and orderId.
            purchaseReceipt.token = receipt.getReceiptId();
            purchaseReceipt.orderId = receipt.getReceiptId();
            listener.onPurchaseSuccess(purchaseReceipt);
        } else {
            listener.onPurchaseFail();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        CompleteFailedListener listener = (CompleteFailedListener) mPending.remove(response.getRequestId());
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (Receipt receipt : response.getReceipts()) {
                // Cancelled receipts are not recorded as owned; they are reported to the revoked
                // listener by sku instead.
                if (!receipt.isCanceled()) {
                    addReceipt(receipt);
                } else if (mItemRevokedListener != null) {
                    mItemRevokedListener.onItemRevoked(receipt.getSku());
                }
            }
            if (listener != null) {
                listener.complete();
            }
        } else if (listener != null) {
            listener.failed();
        }
    }
}
