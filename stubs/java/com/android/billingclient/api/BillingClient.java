// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): BillingClient. The store is the
// catalogue file stubs/billing/catalogue.json (-Dbilling.catalogue); it lists products with their prices, the user
// owns nothing, and a purchase flow ends cancelled. Only a test may mark a product bought (markBoughtForTest); a flow
// for a product so marked ends with that purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    /** Bought products (sku -> Play purchase JSON): empty unless a test marks one. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();

    /** Test hook: the user owns sku, bought at purchaseTime (ms). */
    public static synchronized void markBoughtForTest(String sku, long purchaseTime) {
        try {
            owned.put(sku, new JSONObject().put("orderId", "GPA.TEST-" + sku).put("productId", sku)
                    .put("purchaseTime", purchaseTime).put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("acknowledged", false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the user owns nothing. */
    public static synchronized void clearForTest() {
        owned.clear();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here; Play Billing 3.x throws IllegalArgumentException from build
         * when no listener was set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static JSONArray catalogue() {
        try {
            return new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("billing.catalogue", "stubs/billing/catalogue.json"))), "UTF-8"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static String typeOf(String sku) {
        JSONArray products = catalogue();
        for (int i = 0; i < products.length(); i++) {
            if (sku.equals(products.optJSONObject(i).optString("productId"))) return products.optJSONObject(i).optString("type");
        }
        return null;
    }

    /**
     * Setup always succeeds here, posted to the main thread; the library binds to the Play Store
     * service and can report BILLING_UNAVAILABLE or a disconnection instead.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Only subscriptions give OK here; every other feature gives FEATURE_NOT_SUPPORTED, even those
     * the library supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            try {
                for (JSONObject json : owned.values()) {
                    if (skuType.equals(typeOf(json.getString("productId")))) purchases.add(new Purchase(json.toString(), ""));
                }
            } catch (Exception e) {
                return new Purchase.PurchasesResult(result(BillingResponseCode.ERROR), null);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        JSONArray products = catalogue();
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (product.optString("type").equals(params.getSkuType()) && params.getSkusList().contains(product.optString("productId"))) {
                    details.add(new SkuDetails(product.toString()));
                }
            }
        } catch (Exception e) {
            handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null));
            return;
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** The flow shows the product and the user leaves it: the purchase ends cancelled, unless a test marked it bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.getSkuDetails() == null) return result(BillingResponseCode.DEVELOPER_ERROR);
        final List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            try {
                JSONObject json = owned.get(params.getSkuDetails().getSku());
                if (json != null) bought.add(new Purchase(json.toString(), ""));
            } catch (Exception ignored) {
            }
        }
        handler.post(() -> {
            if (listener == null) return;
            if (bought.isEmpty()) listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            else listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        });
        // No billing screen is shown: OK comes back at once and the outcome is posted to the
        // listener on the main thread.
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (JSONObject json : owned.values()) {
                if (json.optString("purchaseToken").equals(params.getPurchaseToken())) {
                    try {
                        json.put("acknowledged", true);
                    } catch (Exception ignored) {
                    }
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int finalCode = code;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(finalCode)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        boolean removed;
        synchronized (BillingClient.class) {
            removed = owned.values().removeIf(json -> json.optString("purchaseToken").equals(params.getPurchaseToken()));
        }
        final int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        handler.post(() -> responseListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    /** Nothing was ever bought here beyond what the user owns now. */
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : queryPurchases(skuType).getPurchasesList()) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), ""));
            }
        } catch (Exception ignored) {
        }
        handler.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
    }

    /** No price changes happen here: the user is told nothing and nothing changes. */
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, final PriceChangeConfirmationListener confirmationListener) {
        handler.post(() -> confirmationListener.onPriceChangeConfirmationResult(result(BillingResponseCode.USER_CANCELED)));
    }
}
