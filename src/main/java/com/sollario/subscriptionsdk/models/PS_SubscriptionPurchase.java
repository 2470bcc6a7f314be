package com.sollario.subscriptionsdk.models;

import java.io.Serializable;

/** A subscription granted by a login: the publication it covers and when it ends. */
public class PS_SubscriptionPurchase implements Serializable {
    private static final long serialVersionUID = 1L;

    public String guid;
    public String endDate;

    public PS_SubscriptionPurchase(String guid, String endDate) {
        this.guid = guid;
        this.endDate = endDate;
    }
}
