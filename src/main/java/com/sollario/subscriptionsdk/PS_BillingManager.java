package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.content.Context;

import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.util.ArrayList;

/** The store behind PS_SubscriptionManager: Google Play or Amazon. */
public abstract class PS_BillingManager {

    /** Told when the store reports a purchase as cancelled (refunded). */
    public PS_Misc.ItemRevokedListener mItemRevokedListener;

    /** Connects to the store and loads what the user owns. */
    public abstract void init(Context context, CompleteFailedListener listener);

    /** Reloads what the user owns. */
    public abstract void refresh(CompleteFailedListener listener);

    /** The products the user owns now. */
    public abstract ArrayList<String> getOwnedSkus();

    /** The owned products that are subscriptions. */
    public abstract ArrayList<String> getOwnedSubscriptions();

    public abstract void purchase(Activity activity, String sku, boolean subscription, String payload, PS_Misc.PurchaseListener listener);

    public abstract void consume(String sku);

    public abstract void destroy();
}
