/*
 * Signs a user in against an OAuth-style token endpoint with a password grant, then fetches the
 * account's products with the bearer token, and treats the user as logged in only when one of
 * those products matches a configured required product. A login posts a form, parseResponse stores
 * the tokens with an absolute expiry and persists them, and then getAccountInfo runs; its reply
 * goes to parseAccountResponse, which builds a PaywayUser, saves any Set-Cookie headers and ends
 * in verifyLogin. A 401 on the account request sends a refresh-token post, which re-enters the
 * same parseResponse path. loadUserCredentials restores the saved tokens and user at start-up, and
 * logout wipes them; outcomes reach mExternalListener.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.tulo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.thirdparty.PaywayUser;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.utilities.Consts;
import com.sollario.utilities.FileManipUtils;
import com.sollario.utilities.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaywayService extends SubscriptionService {

    /**
     * Copied from the payway_defaultProducts resource array and left null when that array is
     * empty; verifyLogin needs at least one entry here, or every check ends in
     * FAILED_NO_SUBSCRIPTION.
     */
    public ArrayList<String> mRequiredProducts;
    /**
     * The token requests post to mRootUrl + mUserAccessTokenUrl, and the account request reads
     * mRootUrl + mAccountInfoUrl + mAccountProductsUrl, joined with nothing between the parts.
     */
    protected String mUserAccessToken, mUserRefreshToken, mClientId, mSecret, mOid, mUserAccessTokenUrl, mAccountInfoUrl, mAccountProductsUrl;
    protected PaywayUser mPayWayUser;
    /**
     * Absolute expiry in epoch milliseconds, not a duration; 0 means no known expiry, and
     * hasAccessTokenExpired then reports the token as expired.
     */
    protected long mUserAccessTokenExpires;
    /**
     * mCurrentAction holds ACCESS_TOKEN or REFRESH_TOKEN so parseResponse can tell which request
     * produced a 400 invalid_grant reply.
     */
    protected String mCurrentAction, mScope;

    /**
     * The token constants serve both as SharedPreferences keys and as the values stored in
     * mCurrentAction.
     */
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String EXPIRES = "expiresIn";
    /**
     * FILE_USER names the serialized PaywayUser file, FILE_USER_LOGIN the preferences that hold
     * the tokens, and FILE_COOKIES both a cookie file and a preferences set, which
     * clearCustomCookies clears together.
     */
    public static final String FILE_USER = "paywayUser";
    public static final String FILE_USER_LOGIN = "paywayLogin";
    public static final String FILE_COOKIES = "payWayCookies";

    /**
     * Every resource lookup sits in one try block, so if one lookup throws, the fields after it
     * stay null and the exception is only printed.
     */
    public PaywayService(Context context, AppConfig_SubscriptionModule config, String clientId, String secret, String oid) {
        super(context, config, null);
        try {
            mClientId = clientId;
            mSecret = secret;
            mOid = oid;
            mRootUrl = context.getString(R.string.urls_subscriptions_payway_apiRoot);
            mUserAccessTokenUrl = context.getString(R.string.urls_subscriptions_payway_accessToken);
            mScope = context.getString(R.string.payway_sso_scope);
            mAccountInfoUrl = context.getString(R.string.payway_account_infoRoot);
            mAccountProductsUrl = context.getString(R.string.payway_account_infoProducts);
            // The array is copied into a list and trimmed, so mRequiredProducts holds exactly the
            // configured products in resource order.
            String[] defaultProducts = context.getResources().getStringArray(R.array.payway_defaultProducts);
            if(defaultProducts != null && defaultProducts.length > 0){
                mRequiredProducts = new ArrayList<>();
                for(String product : defaultProducts){
                    mRequiredProducts.add(product);
                }
                mRequiredProducts.trimToSize();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener) {
        try {
            login(mUser, mPassword, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener, String... extraParams) {
        login(mUser, mPassword, listener, extraParams);
    }

    @Override
    public void login(String user, String password, Listeners.Listener_SubscriptionLogin listener, String... extraParams) {
        try {
            if (!TextUtils.isEmpty(user)) {
                if (!TextUtils.isEmpty(password)) {
                    mUser = user;
                    mPassword = password;
                    mExternalListener = listener;

                    // The token endpoint receives these as form fields; for example, oid "7" and
                    // user "anna" send the username "7^anna".
                    HashMap<String, String> formContent = new HashMap<>();
                    formContent.put("grant_type", "password");
                    formContent.put("client_id", mClientId);
                    formContent.put("client_secret", mSecret);
                    // username is sent prefixed with the organisation id
                    formContent.put("username", mOid + "^" + user);
                    formContent.put("password", password);
                    formContent.put("scope", mScope);

                    // Each request gets a new poster, but the internal listener is built only once
                    // and is then shared by login, refresh and client-token requests, all of which
                    // end in parseResponse.
                    mSubscriptionPoster = new SimplePoster();
                    if (mInternalListener == null) {
                        mInternalListener = new SimpleHttp.HttpResponseListener() {
                            @Override
                            public void finished(SimpleResponse response) {
                                try {
                                    parseResponse(response);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void cancelled() {

                            }
                        };
                    }
                    mSubscriptionPoster.mUrl = mRootUrl + mUserAccessTokenUrl;
                    mSubscriptionPoster.mListener = mInternalListener;
                    mSubscriptionPoster.mFormContent = formContent;

                    // Set before execute so that the response handler sees which grant this reply
                    // belongs to.
                    mCurrentAction = ACCESS_TOKEN;

                    mSubscriptionPoster.execute();
                } else {
                    listener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD, null);
                }
            } else {
                listener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void parseResponse(SimpleResponse response) {
        if (response != null) {
            try {
                if (response.mStatusCode == 200) {
                    if (!TextUtils.isEmpty(response.mContent) && response.mContent.startsWith("{")) {
                        JSONObject json = new JSONObject(response.mContent);
                        String accessToken = json.optString("access_token");
                        if (!TextUtils.isEmpty(accessToken)) {
                            mUserAccessToken = accessToken;
                        }
                        String refreshToken = json.optString("refresh_token");
                        if (!TextUtils.isEmpty(refreshToken)) {
                            mUserRefreshToken = refreshToken;
                        }
                        // optInt returns 0 when expires_in is missing, which leaves the previous
                        // expiry in place. For example, 3600 received at time T gives T +
                        // 3,600,000 ms; the 1000L keeps the multiplication in long arithmetic.
                        int expires = json.optInt("expires_in");
                        if (expires > 0) {
                            mUserAccessTokenExpires = System.currentTimeMillis() + (expires * 1000L);
                        }
                        // Tokens are saved before the account request, so a restart keeps them
                        // even if the account fetch fails.
                        saveUserCredentials();
                        getAccountInfo(mUserAccessToken);
                    }
                } else {
                    if(Consts.isDebug){
                        Log.e("Morgan", "An error occurred: " + response.mStatusCode);
                    }
                    // A 400 invalid_grant reply to a password login means wrong credentials: saved
                    // cookies are cleared, the listener gets FAILED_BAD_USERPASS, and the return
                    // skips the generic failure below. Every other error, including invalid_grant
                    // after a refresh, ends in failed(null, null).
                    if (response.mStatusCode == 400) {
                        if (!TextUtils.isEmpty(response.mContent) && response.mContent.startsWith("{")) {
                            JSONObject json = new JSONObject(response.mContent);
                            if (json.optString("error").equalsIgnoreCase("invalid_grant")) {
                                // This compares references, which matches because this class
                                // assigns mCurrentAction only from the constants themselves.
                                if (mCurrentAction == ACCESS_TOKEN) {
                                    clearCustomCookies();
                                    if (mExternalListener != null) {
                                        mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                    if (mExternalListener != null) {
                        mExternalListener.failed(null, null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Exchanges the stored refresh token for new tokens through the shared listener; when no
     * refresh token exists it only logs, and no listener is called.
     */
    public void requestAccessTokenByRefreshToken() {
        try {
            if (!TextUtils.isEmpty(mUserRefreshToken)) {
                HashMap<String, String> formContent = new HashMap<>();
                formContent.put("grant_type", "refresh_token");
                formContent.put("refresh_token", mUserRefreshToken);
                formContent.put("client_id", mClientId);
                formContent.put("client_secret", mSecret);

                mSubscriptionPoster = new SimplePoster();
                if (mInternalListener == null) {
                    mInternalListener = new SimpleHttp.HttpResponseListener() {
                        @Override
                        public void finished(SimpleResponse response) {
                            try {
                                parseResponse(response);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void cancelled() {

                        }
                    };
                }
                mSubscriptionPoster.mUrl = mRootUrl + mUserAccessTokenUrl;
                mSubscriptionPoster.mListener = mInternalListener;
                mSubscriptionPoster.mFormContent = formContent;

                mCurrentAction = REFRESH_TOKEN;
                mSubscriptionPoster.execute();
            } else {
                Log.e(getClass().getSimpleName(), "Failed to get new access token; refresh token is null / empty");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false only when a token exists and the current time is before the stored expiry; an
     * empty token, an expiry of 0 or a thrown exception all give true.
     */
    public boolean hasAccessTokenExpired() {
        try {
            if (!TextUtils.isEmpty(mUserAccessToken)) {
                if (System.currentTimeMillis() < mUserAccessTokenExpires) {
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Asks the same endpoint for a token using only the client id and secret; the reply goes
     * through parseResponse, so a successful reply is stored as the user's tokens and an account
     * fetch follows.
     */
    public void requestClientAccessToken() {
        try {
            HashMap<String, String> formContent = new HashMap<>();
            formContent.put("grant_type", "none");
            formContent.put("client_id", mClientId);
            formContent.put("client_secret", mSecret);
            formContent.put("scope", mScope);

            mSubscriptionPoster = new SimplePoster();
            if (mInternalListener == null) {
                mInternalListener = new SimpleHttp.HttpResponseListener() {
                    @Override
                    public void finished(SimpleResponse response) {
                        try {
                            parseResponse(response);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelled() {

                    }
                };
            }
            mSubscriptionPoster.mUrl = mRootUrl + mUserAccessTokenUrl;
            mSubscriptionPoster.mListener = mInternalListener;
            mSubscriptionPoster.mFormContent = formContent;

            mSubscriptionPoster.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the token as a bearer Authorization header; each call builds its own listener, so the
     * reply always goes to parseAccountResponse rather than to the shared token listener.
     */
    public void getAccountInfo(String accessToken) {

        try {
            mSubscriptionGetter = new SimpleGetter();
            SimpleHttp.HttpResponseListener listener = new SimpleHttp.HttpResponseListener() {
                @Override
                public void finished(SimpleResponse response) {
                    try {
                        parseAccountResponse(response);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void cancelled() {

                }
            };

            mSubscriptionGetter.mCustomHeaders = new HashMap<>();
            mSubscriptionGetter.mCustomHeaders.put("Authorization", "Bearer " + accessToken);
            mSubscriptionGetter.mUrl = mRootUrl + mAccountInfoUrl + mAccountProductsUrl;
            mSubscriptionGetter.mListener = listener;
            mSubscriptionGetter.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On a 200 reply whose body has status "ok" and a result object, it builds the user, keeps the
     * cookies and verifies the products. A 200 reply without those notifies no one, a 401 tries a
     * token refresh that leads back here through getAccountInfo, and any other status reports
     * FAILED_BAD_RESPONSE.
     */
    protected void parseAccountResponse(SimpleResponse response) {
        try {
            if (response.mStatusCode == 200) {
                if (!TextUtils.isEmpty(response.mContent) && response.mContent.startsWith("{")) {
                    JSONObject json = new JSONObject(response.mContent);
                    if (json.optString("status").equalsIgnoreCase("ok")) {
                        json = json.optJSONObject("result");
                        if (json != null) {
                            parseUser(json);
                            // The headers form a list of pairs, so several Set-Cookie headers are
                            // each kept; the name comparison ignores case.
                            if (response.mHeaders != null && response.mHeaders.size() > 0) {
                                ArrayList<String> cookies = new ArrayList<>();
                                for (Pair<String, String> header : response.mHeaders) {
                                    if ("Set-Cookie".equalsIgnoreCase(header.getFirst())) {
                                        cookies.add(header.getSecond());
                                    }
                                }
                                if (cookies.size() > 0) {
                                    cookies.trimToSize();
                                    // Receiving cookies sets hasCommentsToken before verifyLogin
                                    // runs, whatever the product check later decides.
                                    hasCommentsToken = true;
                                    saveCustomCookies(cookies);
                                }
                            }
                            verifyLogin();
                        }
                    }
                }
            } else if (response.mStatusCode == 401) {
                if (!TextUtils.isEmpty(mUserRefreshToken)) {
                    requestAccessTokenByRefreshToken();
                }
            } else if (mExternalListener != null) {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_RESPONSE, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs a non-empty id, and then replaces mPayWayUser entirely. The user is written to disk
     * only when active_products has at least one entry, so a user without products stays in memory
     * while any earlier saved file remains on disk.
     */
    protected void parseUser(JSONObject json) {
        try {
            String userId = json.optString("id");
            if (!TextUtils.isEmpty(userId)) {
                mPayWayUser = new PaywayUser();
                mPayWayUser.mUserId = userId;
                mPayWayUser.mAlias = json.optString("alias");
                mPayWayUser.mEmail = json.optString("email");
                mPayWayUser.mFirstName = json.optString("first_name");
                mPayWayUser.mLastName = json.optString("last_name");
                JSONArray products = json.optJSONArray("active_products");
                if (products != null) {
                    int productCount = products.length();
                    if (productCount > 0) {
                        if (Consts.isDebug) {
                            Log.w("Morgan", "Products: " + products.toString());
                        }
                        mPayWayUser.mProducts = new ArrayList<>();
                        for (int i = 0; i < productCount; i++) {
                            mPayWayUser.mProducts.add(products.getString(i));
                        }
                        mPayWayUser.mProducts.trimToSize();
                        saveUser();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadUserCredentials() {
        super.loadUserCredentials();
        try {
            SharedPreferences preferences = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            mUserAccessToken = preferences.getString(ACCESS_TOKEN, null);
            if (!TextUtils.isEmpty(mUserAccessToken)) {
                // Marks a verification in progress; verifyLogin resets the flag when it runs.
                isVerifyingLogin = true;
                mUserAccessTokenExpires = preferences.getLong(EXPIRES, 0);
                mUserRefreshToken = preferences.getString(REFRESH_TOKEN, null);
                Object object = FileManipUtils.loadFile(mContext, FILE_USER);
                if (object instanceof PaywayUser) {
                    mPayWayUser = (PaywayUser) object;
                    if (!hasAccessTokenExpired()) {
                        verifyLogin();
                    } else {
                    	 if(NetworkUtils.isConnected(mContext)){
                         	requestAccessTokenByRefreshToken();
                         } else {
                         	// offline: check the stored user's products
                         	verifyLogin();
                         }
                    }
                }
            } else if (mExternalListener != null) {
                // No saved token means no earlier login, which is reported as a missing user name.
                mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void saveUserCredentials() {
        super.saveUserCredentials();
        try {
            SharedPreferences preferences = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(ACCESS_TOKEN, mUserAccessToken);
            editor.putLong(EXPIRES, mUserAccessTokenExpires);
            editor.putString(REFRESH_TOKEN, mUserRefreshToken);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serializes the whole user, products included, so loadUserCredentials can check them offline.
     */
    protected void saveUser() {
        try {
            FileManipUtils.saveToFile(mContext, mPayWayUser, FILE_USER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void verifyLogin(String... extraParams) {
        try {
            isVerifyingLogin = false;
            // Expected products from user
            loop:
            if (mRequiredProducts != null && mRequiredProducts.size() > 0) {
                if (mPayWayUser != null && mPayWayUser.mProducts != null && mPayWayUser.mProducts.size() > 0) {
                    for (String requiredProduct : mRequiredProducts) {
                        for (String verifyProduct : mPayWayUser.mProducts) {
                            if (verifyProduct.equalsIgnoreCase(requiredProduct)) {
                                if (Consts.isDebug) {
                                    Log.i("Morgan", "Logged in successfully");
                                }
                                isLoggedIn = true;
                                hasCommentsToken = true;
                                if (mExternalListener != null) {
                                    mExternalListener.successful();
                                }
                                break loop;
                            }
                        }
                    }
                }
            }
            // A failure is reported only when isLoggedIn is still false after the scan, which
            // covers no user, no products and no match.
            if(!isLoggedIn) {
                if (mExternalListener != null) {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void logout() {
        super.logout();
        try {
            FileManipUtils.deleteFile(mContext, FILE_USER);
            SharedPreferences preferences = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
            mUserAccessToken = null;
            mUserRefreshToken = null;
            mUser = null;
            isLoggedIn = false;
            mUserAccessTokenExpires = 0;
            clearCustomCookies();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public ArrayList<String> getCustomCookies() {
        try {
            Object object = FileManipUtils.loadFile(mContext, FILE_COOKIES);
            if (object instanceof ArrayList) {
                return (ArrayList<String>) object;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Removes both the cookie file and the preferences set under the same name.
     */
    protected void clearCustomCookies() {
        try {
            FileManipUtils.deleteFile(mContext, FILE_COOKIES);
            SharedPreferences preferences = mContext.getSharedPreferences(FILE_COOKIES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty or null list writes nothing, so any earlier saved cookies stay on disk.
     */
    protected void saveCustomCookies(ArrayList<String> cookies) {
        try {
            if (cookies != null && cookies.size() > 0) {
                FileManipUtils.saveToFile(mContext, cookies, FILE_COOKIES);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public SubscriptionUser getUser() {
        return mPayWayUser;
    }

    @Override
    public LoginResponse getLoginResponse() {
        return null;
    }

}
