/*
 * Plain public-field holder for a registration request: a string-to-string data map, extra
 * parameters and two registration listeners.
 */
package com.sollario.subscriptionservice.subscription.object;

import com.sollario.subscriptionservice.subscription.component.Listeners;

import java.util.HashMap;

public class RegisterAttempt {
    public HashMap<String, String> mRegisterData;
    public String[] mExtraParams;
    public Listeners.Listener_SubscriptionRegister mListener;
    public Listeners.Listener_SubscriptionRegister mAttemptListener;
}
