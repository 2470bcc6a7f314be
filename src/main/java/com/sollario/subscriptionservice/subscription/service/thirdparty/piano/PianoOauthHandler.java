/*
 * Connects a generic OAuth flow to Piano: it builds the authorization and token request data, then
 * checks the resulting token against an access-check endpoint. handleAccessTokenResponse parses
 * the token reply and saves the tokens. It then calls checkAccessToken, which sends an
 * asynchronous GET whose reply goes to handleCheckAccessTokenResponse. Only a granted access check
 * reaches mExternalListener.successful(). Any other outcome ends in failedGettingAccessToken or
 * failedCheckingAccessToken, which come from OauthHandler. The saved tokens and
 * mSubscriptionGetter are state shared with the base class.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.piano;

import android.content.Context;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.subscription.service.thirdparty.oauth.OauthHandler;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Piano oauth handler - setting up endpoints for Piano to work with the Oauth model.
 */
public class PianoOauthHandler extends OauthHandler {

    public PianoOauthHandler(Context context) {
        super(context);
    }

    @Override
    protected void handleAccessTokenResponse(SimpleResponse response) {
        // Each rejected case throws on purpose, so that every failure, including a JSON parse
        // error, reaches the single catch that calls failedGettingAccessToken.
        try {
            if (response != null) {
                if ((response.mStatusCode == 200) && (!TextUtils.isEmpty(response.mContent))) {
                    JSONObject jObject = new JSONObject(response.mContent);
                    // optString gives an empty string for a missing key, and optLong falls back to
                    // 0, so a missing field fails the check below just as an empty one does.
                    String accessToken = jObject.optString("access_token");
                    String refreshToken = jObject.optString("refresh_token");
                    long expiresIn = jObject.optLong("expires_in", 0);
                    // All three values must be present. The expiry is multiplied by 1000 before
                    // saving, so expires_in 3600 is stored as 3600000. Tokens are saved before the
                    // access check runs, so they stay stored even if that check later fails.
                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken) && expiresIn != 0) {
                        //Save the tokens
                        saveTokens(accessToken, refreshToken, expiresIn * 1000L);

                        //Check the token is valid
                        checkAccessToken(accessToken);
                    } else {
                        throw new Exception("Error - Unexpected response: " + response);
                    }
                } else {
                    throw new Exception("Error - Unexpected response: " + response);
                }
            } else {
                throw new Exception("Error - Unexpected response: " + response);
            }
        } catch (Exception ex) {
            failedGettingAccessToken();
            ex.printStackTrace();
        }
    }

    /**
     * Each call replaces mSubscriptionGetter with a new getter that sends the token as a Bearer
     * header. If the endpoint URL is empty or null, no request is sent and no listener is called.
     */
    @Override
    protected void checkAccessToken(String accessToken) {
        try {
            String url = getAccessCheckEndpoint();
            if (!TextUtils.isEmpty(url)) {
                mSubscriptionGetter = new SimpleGetter();
                mSubscriptionGetter.mUrl = url;
                mSubscriptionGetter.mCustomHeaders = new HashMap<>();
                mSubscriptionGetter.mCustomHeaders.put("Authorization", "Bearer " + accessToken);
                mSubscriptionGetter.mCustomContentType = "application/x-www-form-urlencoded";
                mSubscriptionGetter.mListener = new SimpleHttp.HttpResponseListener() {
                    @Override
                    public void finished(SimpleResponse simpleResponse) {
                        // A null response is ignored, so neither success nor failure is reported
                        // for it.
                        if (simpleResponse != null) {
                            try {
                                handleCheckAccessTokenResponse(simpleResponse);
                            } catch (Exception ex) {
                                failedCheckingAccessToken();
                                ex.printStackTrace();
                            }
                        }
                    }

                    // A cancelled request counts as a failed check.
                    @Override
                    public void cancelled() {
                        try {
                            failedCheckingAccessToken();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                mSubscriptionGetter.execute();
            }
        } catch (Exception ex) {
            failedCheckingAccessToken();
            ex.printStackTrace();
        }
    }

    /**
     * Expects a 200 reply shaped like {"access":{"granted":true}}. If granted is false or missing,
     * the check fails. If there is no access object, the method throws and the catch reports the
     * failure.
     */
    @Override
    protected void handleCheckAccessTokenResponse(SimpleResponse response) {
        try {
            if (response != null) {
                if ((response.mStatusCode == 200) && (!TextUtils.isEmpty(response.mContent))) {
                    JSONObject jObject = new JSONObject(response.mContent);
                    jObject = jObject.optJSONObject("access");
                    if (jObject != null) {
                        if (jObject.optBoolean("granted")) {
                            if (mExternalListener != null) {
                                mExternalListener.successful();
                            }
                        } else {
                            failedCheckingAccessToken();
                        }
                    } else {
                        throw new Exception("Error - Unexpected response: " + response);
                    }
                } else {
                    throw new Exception("Error - Unexpected response: " + response);
                }
            } else {
                throw new Exception("Error - Unexpected response: " + response);
            }
        } catch (Exception ex) {
            failedCheckingAccessToken();
            ex.printStackTrace();
        }
    }

    /**
     * Builds the authorization URL from mCodeEndpoint. If the endpoint does not end with "?", a
     * "?" is added; if it does, "&" is added. So ".../auth" becomes
     * ".../auth?response_type=code&client_id=..." and ".../auth?" becomes
     * ".../auth?&response_type=...".
     */
    @Override
    public String getCodeEndpointUrl() {
        try {
            String redirectUrl = mRedirectScheme + "://" + mRedirectHost;
            StringBuilder url = new StringBuilder();
            url.append(mCodeEndpoint);
            if (!mCodeEndpoint.endsWith("?")) {
                url.append("?");
            } else {
                url.append("&");
            }
            url.append("response_type=code");
            url.append("&");
            url.append("client_id=").append(mClientId);
            url.append("&");
            url.append("redirect_uri=").append(redirectUrl);
            url.append("&");
            url.append("disable_sign_up=true");
            return url.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the token endpoint under ARGS_URL, plus the form fields for the request. A non-empty
     * code selects the authorization_code grant; otherwise the refresh_token grant uses
     * refreshToken.
     */
    @Override
    public HashMap<String, String> getTokenEndpoint(String code, String refreshToken) {
        try {
            String redirectUrl = mRedirectScheme + "://" + mRedirectHost;
            HashMap<String, String> data = new HashMap<>();
            data.put(ARGS_URL, mTokenEndpoint);
            data.put("client_id", mClientId);
            data.put("client_secret", mClientSecret);
            data.put("redirect_uri", redirectUrl);
            if (!TextUtils.isEmpty(code)) {
                data.put("grant_type", "authorization_code");
                data.put("code", code);
            } else {
                data.put("grant_type", "refresh_token");
                data.put("refresh_token", refreshToken);
            }
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same rule for adding "?" or "&" as getCodeEndpointUrl. The client ID is sent as aid
     * beside the resource ID rid. If this returns null on an exception, checkAccessToken sends
     * nothing.
     */
    @Override
    public String getAccessCheckEndpoint() {
        try {
            StringBuilder url = new StringBuilder();
            url.append(mAccessCheckEndpoint);
            if (!mAccessCheckEndpoint.endsWith("?")) {
                url.append("?");
            } else {
                url.append("&");
            }
            url.append("rid=").append(mResourceId);
            url.append("&");
            url.append("aid=").append(mClientId);
            return url.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
