package com.sollario.feedapp.payments;

import android.content.Context;

import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;

/**
 * The app's payments helper: the subscription module's Google Play / Amazon payments
 */
public class InAppPaymentsHelper extends PaymentsHelper {

    public InAppPaymentsHelper(Context application) {
        super(application);
    }
}
