/*
 * Plain holder of a store purchase: product id, purchase token and order id.
 */
package com.sollario.subscriptionsdk.models;

public class PS_PurchaseReceipt {
    public String productId;
    public String token;
    public String orderId;
}
