// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): BillingResult.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        /**
         * Later setters change this same result, while the library builds a new one on each call.
         */
        public BillingResult build() {
            return result;
        }
    }
}
