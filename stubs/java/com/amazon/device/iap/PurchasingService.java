// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): PurchasingService. The store is the catalogue
// file stubs/billing/catalogue.json (-Dbilling.catalogue) with its prices; the user owns nothing and a purchase fails.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchasingService {
    private static Context context;
    private static PurchasingListener listener;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        PurchasingService.context = context.getApplicationContext();
        PurchasingService.listener = listener;
    }

    private static void answer(Runnable runnable) {
        handler.post(() -> {
            if (listener != null) runnable.run();
        });
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        // The user ID is built here from the device's ANDROID_ID instead of being issued for the
        // signed-in Amazon account.
        final String userId = "amzn1.account." + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        answer(() -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(userId))));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        try {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("billing.catalogue", "stubs/billing/catalogue.json"))), "UTF-8"));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject json = catalogue.getJSONObject(i);
                String sku = json.getString("productId");
                if (skus.contains(sku)) {
                    products.put(sku, new Product(sku, "subs".equals(json.optString("type")) ? ProductType.SUBSCRIPTION : ProductType.ENTITLED,
                            json.optString("title"), json.optString("description"), json.optString("price")));
                }
            }
        } catch (Exception e) {
            answer(() -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.FAILED, null)));
            return id;
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products)));
        return id;
    }

    /** The purchase dialog is left without buying. */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        // The reset flag is ignored, and the response never holds any receipts.
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>())));
        return id;
    }

    /**
     * Does nothing here; the Amazon service reports the fulfillment result for the receipt to the
     * Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
