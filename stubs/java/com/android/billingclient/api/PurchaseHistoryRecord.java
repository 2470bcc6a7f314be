// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): PurchaseHistoryRecord.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() { return json.optString("productId"); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
}
