// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): PriceChangeFlowParams.
package com.android.billingclient.api;

public final class PriceChangeFlowParams {
    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final PriceChangeFlowParams params = new PriceChangeFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /**
         * Missing SkuDetails pass here, while the library's build() throws
         * IllegalArgumentException.
         */
        public PriceChangeFlowParams build() {
            return params;
        }
    }
}
