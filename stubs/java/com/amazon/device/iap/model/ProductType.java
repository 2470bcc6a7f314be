// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): model.ProductType.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
