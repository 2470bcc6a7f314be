// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): model.FulfillmentResult.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
