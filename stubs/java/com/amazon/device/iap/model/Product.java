// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): model.Product.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku, title, description, price;
    private final ProductType productType;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() { return sku; }
    public ProductType getProductType() { return productType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
}
