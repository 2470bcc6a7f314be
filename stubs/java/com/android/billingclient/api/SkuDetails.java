// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): SkuDetails, read from the Play JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * This stub accepts JSON with an empty productId or type, whereas the library's constructor
     * throws IllegalArgumentException for either.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getTitle() { return json.optString("title"); }
    public String getDescription() { return json.optString("description"); }
    public String getPrice() { return json.optString("price"); }
    public String getSubscriptionPeriod() { return json.optString("subscriptionPeriod"); }
    public String getFreeTrialPeriod() { return json.optString("freeTrialPeriod"); }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
