/*
 * Plain public-field holder for a login request's user name, password, extra parameters and two
 * login listeners.
 */
package com.sollario.subscriptionservice.subscription.object;

import com.sollario.subscriptionservice.subscription.component.Listeners;

public class LoginAttempt {
    public String mUserName;
    public String mPassword;
    public String[] extraParams;
    public Listeners.Listener_SubscriptionLogin mListener;
    public Listeners.Listener_SubscriptionLogin mAttemptListener;
}
