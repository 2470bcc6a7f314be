/*
 * Plain holder pairing a product SKU with whether it is a subscription.
 */
package com.sollario.subscriptionservice.subscription.object;

public class ProductUnlock {
    public boolean isSubscription;
    public String productSku;
}
