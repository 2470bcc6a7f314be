/*
 * Plain holder of a subscription product, identified only by its id.
 */
package com.sollario.subscriptionsdk.models;

public class PS_SubscriptionProduct {
    public String productId;

    public PS_SubscriptionProduct(String productId) {
        this.productId = productId;
    }
}
