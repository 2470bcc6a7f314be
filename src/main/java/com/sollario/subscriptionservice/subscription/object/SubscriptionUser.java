/*
 * Serializable holder of a user's id and email, with no logic of its own.
 */
package com.sollario.subscriptionservice.subscription.object;

import java.io.Serializable;

public class SubscriptionUser implements Serializable {
    private static final long serialVersionUID = 1L;

    public String userId;
    public String email;
}
