/*
 * Runs the shared OauthService flow with Piano's endpoints by supplying a new PianoOauthHandler,
 * built from the service context, each time the base class asks for one.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.piano;

import android.content.Context;

import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.thirdparty.oauth.OauthHandler;
import com.sollario.subscriptionservice.subscription.service.thirdparty.oauth.OauthService;

/**
 * Piano Service - interacting with Piano through the Oauth model.
 */
public class PianoService extends OauthService {

    public PianoService(Context context, AppConfig_SubscriptionModule subConfig, Listeners.Listener_Services externalListener) {
        super(context, subConfig, externalListener);
    }

    @Override
    protected OauthHandler getOauthHandler() {
        return new PianoOauthHandler(mContext);
    }

    /**
     * Exposes no login response object, unlike the SDK-based service.
     */
    @Override
    public LoginResponse getLoginResponse() {
        return null;
    }
}
