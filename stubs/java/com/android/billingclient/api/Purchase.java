// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): Purchase, read from the Play JSON.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** Play's JSON has purchaseState 0 purchased, 4 pending. */
    public int getPurchaseState() {
        // Any state but 4 counts as purchased here; the library gives UNSPECIFIED_STATE for every
        // code other than 0 and 4.
        return json.optInt("purchaseState", 0) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getSku() { return json.optString("productId"); }
    public String getOrderId() { return json.optString("orderId"); }
    public String getPurchaseToken() { return json.optString("purchaseToken", json.optString("token")); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public boolean isAcknowledged() { return json.optBoolean("acknowledged", true); }
    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() { return billingResult.getResponseCode(); }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
