/*
 * Holds type, SKU, title, description and price copied from a Google SkuDetails or an Amazon
 * Product, so callers read one shape whichever store is active.
 */
package com.sollario.feedapp.payments;

import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.SkuDetails;

public class SKUHolder {

    public String type;
    public String sku;
    public String title;
    public String description;
    public String price;

    public SKUHolder(SkuDetails details) {
        type = details.getType();
        sku = details.getSku();
        title = details.getTitle();
        description = details.getDescription();
        price = details.getPrice();
    }

    public SKUHolder(Product product) {
        // The Amazon type is the enum constant's name, such as SUBSCRIPTION, unlike the Google
        // type string.
        type = product.getProductType().name();
        sku = product.getSku();
        title = product.getTitle();
        description = product.getDescription();
        price = product.getPrice();
    }

}
