/*
 * Adapts OauthHandler to the SubscriptionService interface, with the subclass supplying the
 * handler. loadUserCredentials and the login variants hand the handler a listener and this
 * service's context, then call loadTokens, so their outcome arrives through that listener.
 * verifyLogin forces a token refresh. logout clears the saved OAuth tokens after the base logout,
 * and the expiry check reads the handler's saved expiry time.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.oauth;

import android.content.Context;

import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.ArrayList;

public abstract class OauthService extends SubscriptionService {

    protected OauthHandler mOauthHandler;

    public OauthService(Context context, AppConfig_SubscriptionModule moduleConfig, Listeners.Listener_Services listener) {
        super(context, moduleConfig, listener);
        // Called after the base constructor but before this subclass's own field initializers run,
        // so an implementation cannot rely on its own instance fields.
        mOauthHandler = getOauthHandler();
    }

    protected abstract OauthHandler getOauthHandler();

    @Override
    public void loadUserCredentials() {
        try {
            // The listener and context are copied on every call so the handler reports to the
            // listener current at that moment.
            mOauthHandler.mExternalListener = mExternalListener;
            mOauthHandler.mContext = mContext;
            mOauthHandler.loadTokens();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasAuthorisationExpired() {
        boolean expired = false;
        try {
            expired = mOauthHandler.hasAccessExpired();
        } catch (Exception e) {
            e.printStackTrace();
            // The handler catches its own exceptions, so this fallback is reached only when, for
            // example, mOauthHandler is null.
            expired = super.hasAuthorisationExpired();
        }
        return expired;
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener) {
        try {
            mOauthHandler.mExternalListener = listener;
            mOauthHandler.mContext = mContext;
            mOauthHandler.loadTokens();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener, String... args) {
        // The stored credentials and args are passed on but ignored: the four-argument version
        // only loads saved tokens.
        login(mUser, mPassword, listener, args);
    }

    @Override
    public void login(String user, String password, Listeners.Listener_SubscriptionLogin listener,
                      String... args) {
        try {
            mOauthHandler.mExternalListener = listener;
            mOauthHandler.mContext = mContext;
            mOauthHandler.loadTokens();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verifyLogin(String... args) {
        try {
            mOauthHandler.mExternalListener = mExternalListener;
            // The handler's context is not reassigned here. It keeps the one set by its
            // constructor or an earlier login.
            mOauthHandler.refreshAccessToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseResponse(SimpleResponse response) {

    }

    @Override
    public void logout() {
        super.logout();
        try {
            // The null check covers a getOauthHandler that returned null, so the base logout still
            // completes.
            if(mOauthHandler != null) {
                mOauthHandler.logoutOauth();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<String> getCustomCookies() {
        return null;
    }
}
