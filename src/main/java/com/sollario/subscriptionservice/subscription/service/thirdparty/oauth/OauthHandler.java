/*
 * A base for an OAuth token flow that keeps the access token, refresh token and absolute expiry
 * time in a private preferences file. loadTokens reads them and then reports success, refreshes
 * with the saved refresh token, or reports failure through mExternalListener; getAccessToken
 * instead exchanges a fresh authorisation code. Both token paths go through
 * getOrRefreshAccessToken, which posts the form a subclass builds in getTokenEndpoint and passes
 * the reply to the subclass's handleAccessTokenResponse. The failure helpers report
 * FAILED_NO_SUBSCRIPTION with an OAUTH_ERROR name as the detail string.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.HashMap;

public abstract class OauthHandler {

    /**
     * Reasons an oauth login can fail
     */
    protected enum OAUTH_ERROR {
        NO_TOKEN,
        NO_REFRESH_TOKEN,
        ERROR_GETTING_REFRESH_TOKEN,
        ERROR_GETTING_ACCESS_TOKEN,
        ERROR_CHECKING_ACCESS_TOKEN,
        NOT_GRANTED
    }

    /**
     * Key in the map from getTokenEndpoint that holds the request URL rather than a form field.
     */
    public static final String ARGS_URL = "baseUrl";
    protected static final String FILE_OAUTH_TOKENS = "oauthTokens";
    protected static final String ARGS_OAUTH_TOKEN_ACCESS = "accessToken", ARGS_OAUTH_TOKEN_REFRESH = "refreshToken", ARGS_OAUTH_TOKEN_EXPIRES = "tokenExpires";

    protected Context mContext;
    protected String mTokenEndpoint, mClientId, mClientSecret, mResourceId, mCodeEndpoint, mAccessCheckEndpoint, mRedirectHost;
    public String mRedirectScheme;

    protected SimplePoster mSubscriptionPoster;
    protected SimpleGetter mSubscriptionGetter;
    /**
     * Must be set before loadTokens, which calls it without a null check. The other reporting
     * paths check for null first.
     */
    public Listeners.Listener_SubscriptionLogin mExternalListener;

    public OauthHandler(Context context) {
        mContext = context;
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Config values come from string resources. The first lookup that throws stops the rest,
     * leaving later fields null.
     */
    protected void init() {
        try {
            mClientId = mContext.getString(R.string.config_oauth_clientId);
            mClientSecret = mContext.getString(R.string.config_oauth_clientSecret);
            mResourceId = mContext.getString(R.string.config_oauth_resourceId);
            mRedirectScheme = mContext.getString(R.string.config_oauth_redirectScheme);
            mRedirectHost = mContext.getString(R.string.config_oauth_redirectHost);
            mCodeEndpoint = mContext.getString(R.string.config_oauth_endPoint_code);
            mTokenEndpoint = mContext.getString(R.string.config_oauth_endPoint_token);
            mAccessCheckEndpoint = mContext.getString(R.string.config_oauth_endPoint_checkAccess);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Checks for tokens and loads them
     */
    public void loadTokens() {
        try {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_OAUTH_TOKENS, Context.MODE_PRIVATE);
            //Check if tokens have been saved before
            if (sharedPrefs.contains(ARGS_OAUTH_TOKEN_ACCESS)) {
                // A missing expiry reads as 0, so a saved access token with no expiry is treated
                // as expired and a refresh is attempted.
                long expires = sharedPrefs.getLong(ARGS_OAUTH_TOKEN_EXPIRES, 0);
                if (System.currentTimeMillis() < expires) {//If not expired
                    // Success here is decided from the saved expiry alone. No request is made and
                    // the access token is not checked with the server.
                    mExternalListener.successful();
                } else { //Expired - need to get new access token
                    String refresh = sharedPrefs.getString(ARGS_OAUTH_TOKEN_REFRESH, null);
                    if (!TextUtils.isEmpty(refresh)) {
                        // The outcome arrives later, through handleAccessTokenResponse or
                        // failedGettingAccessToken.
                        getOrRefreshAccessToken(null, refresh);
                    } else {
                        mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, OAUTH_ERROR.NO_REFRESH_TOKEN.name());
                    }
                }
            }
            else {
                mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, OAUTH_ERROR.NO_TOKEN.name());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Saves the access and refresh tokens and the date at which the access token expires
     */
    protected void saveTokens(String accessToken, String refreshToken, long expiresLength) {
        try {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_OAUTH_TOKENS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString(ARGS_OAUTH_TOKEN_ACCESS, accessToken);
            edit.putString(ARGS_OAUTH_TOKEN_REFRESH, refreshToken);
            edit.putLong(ARGS_OAUTH_TOKEN_EXPIRES, System.currentTimeMillis() + expiresLength);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Gets an access token using a given code
     */
    public void getAccessToken(String codeExtra) {
        try {
            // The code is sent as a new grant, with no refresh token.
            getOrRefreshAccessToken(codeExtra, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Requests a new access token using the saved refresh token, if there is one
     */
    public void refreshAccessToken() {
        try {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_OAUTH_TOKENS, Context.MODE_PRIVATE);

            //Check if tokens have been saved before
            if (sharedPrefs.contains(ARGS_OAUTH_TOKEN_REFRESH)) {
                String refresh = sharedPrefs.getString(ARGS_OAUTH_TOKEN_REFRESH, null);
                if (!TextUtils.isEmpty(refresh)) {
                    getOrRefreshAccessToken(null, refresh);
                    return;
                }
            }
            if (mExternalListener != null) {
                mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, OAUTH_ERROR.NO_REFRESH_TOKEN.name());
            }
        } catch (Exception e) {
            // Any exception here is reported as ERROR_GETTING_ACCESS_TOKEN.
            failedGettingAccessToken();
            e.printStackTrace();
        }
    }

    /** Gets a new access token using either a new code or a refreshed code
     *
     * @param newCode
     * @param refreshCode
     */
    protected void getOrRefreshAccessToken(String newCode, String refreshCode) {
        try {
            // Exactly one of the two codes is non-null in the calls made here. The subclass
            // decides which grant to build from that.
            HashMap<String, String> formContent = getTokenEndpoint(newCode, refreshCode);
            // A null map means no request is sent and no listener callback is made.
            if(formContent != null) {
                mSubscriptionPoster = new SimplePoster();
                mSubscriptionPoster.mUrl = formContent.get(ARGS_URL);
                // Removed so the URL is not posted as a form field.
                formContent.remove(ARGS_URL);

                mSubscriptionPoster.mFormContent = formContent;
                mSubscriptionPoster.mListener = new SimpleHttp.HttpResponseListener() {

                    @Override
                    public void finished(SimpleResponse response) {
                        // A null response produces no callback. Exceptions thrown while a subclass
                        // handles the reply are reported as ERROR_GETTING_ACCESS_TOKEN.
                        if (response != null) {
                            try {
                                handleAccessTokenResponse(response);
                            } catch (Exception e) {
                                failedGettingAccessToken();
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void cancelled() {
                        try {
                            failedGettingAccessToken();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                mSubscriptionPoster.execute();
            }
        } catch (Exception e) {
            failedGettingAccessToken();
            e.printStackTrace();
        }
    }

    protected abstract void handleAccessTokenResponse(SimpleResponse response);

    /**
     * Reports the failure but leaves the saved tokens untouched.
     */
    protected void failedGettingAccessToken() {
        try {
            if (mExternalListener != null) {
                mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, OAUTH_ERROR.ERROR_GETTING_ACCESS_TOKEN.name());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void failedCheckingAccessToken() {
        try {
            expireTokens();//So that next time it'll be tried again
            if (mExternalListener != null) {
                mExternalListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, OAUTH_ERROR.ERROR_CHECKING_ACCESS_TOKEN.name());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Used by external functions to check access status - returns true only if a saved expiry time has passed
     */
    public boolean hasAccessExpired() {
        try {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_OAUTH_TOKENS, Context.MODE_PRIVATE);
            // Returns false when no expiry is saved, whether none was ever stored or it was
            // cleared by expireTokens or logoutOauth. An expiry equal to the current time is not
            // yet expired.
            if (sharedPrefs.contains(ARGS_OAUTH_TOKEN_EXPIRES)) {
                long expires = sharedPrefs.getLong(ARGS_OAUTH_TOKEN_EXPIRES, 0);
                if (System.currentTimeMillis() > expires) {//Expired
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Clears saved oauth tokens
     */
    public void logoutOauth() {
        try {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_OAUTH_TOKENS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.remove(ARGS_OAUTH_TOKEN_ACCESS);
            edit.remove(ARGS_OAUTH_TOKEN_REFRESH);
            edit.remove(ARGS_OAUTH_TOKEN_EXPIRES);
            // commit writes synchronously, so the cleared tokens are gone before any following
            // loadTokens reads them.
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Expires the token, so that next time the user comes to login, the token will be refreshed
     */
    public void expireTokens() {
        try {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(FILE_OAUTH_TOKENS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            // The access and refresh tokens are kept. loadTokens then reads an expiry of 0 and
            // takes the refresh path.
            edit.remove(ARGS_OAUTH_TOKEN_EXPIRES);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclass hooks for verifying an access token with the server. failedCheckingAccessToken is
     * available for their error path.
     */
    protected abstract void checkAccessToken(String accessToken);
    protected abstract void handleCheckAccessTokenResponse(SimpleResponse response);

    public abstract String getCodeEndpointUrl();
    public abstract String getAccessCheckEndpoint();
    /**
     * Must return the form fields for the token request, plus the target URL under ARGS_URL.
     * Returning null cancels the request silently.
     */
    public abstract HashMap<String, String> getTokenEndpoint(String newCode, String refreshCode);
}
