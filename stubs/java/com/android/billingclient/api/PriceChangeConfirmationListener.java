// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api): PriceChangeConfirmationListener.
package com.android.billingclient.api;

public interface PriceChangeConfirmationListener {
    void onPriceChangeConfirmationResult(BillingResult billingResult);
}
