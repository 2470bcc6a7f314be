/*
 * Keeps a Piano SDK login in memory and in the "sollaRioLogin" shared preferences, and decides
 * when it has expired. Login data comes in as a JSON string through parseWebResponse, or as an
 * HTTP reply to a refresh POST. Both paths go through parseResponse, which sets the login flags,
 * notifies mExternalListener and saves the data. loadUserCredentials restores the saved data and
 * calls verifyLogin. verifyLogin either reports success straight away or posts the stored JWT to
 * the refresh URL. Every failure path clears isLoggedIn and isVerifyingLogin before reporting a
 * LOGIN_FAILURE.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.pianosdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Piano SDK Service - stores the Piano SDK login (JWT) and refreshes it when it has expired.
 */
public class PianoSdkService extends SubscriptionService {

    /**
     * Preference keys shared by saveUserCredentials and loadUserCredentials; changing one makes
     * earlier saved logins unreadable.
     */
    public static final String PIANOSDK_EXPIRES_IN = "pianoSdkExpiresIn";
    public static final String PIANOSDK_JWT = "pianoSdkJWT";
    public static final String PIANOSDK_TIMESTAMP = "pianoSdkTimestamp";

    private final String mRefreshUrl;

    private PianoSdkLoginResponse mLoginResponse;

    /**
     * A single poster is created here and reused by every verifyLogin call, which overwrites its
     * URL, body and listener each time.
     */
    public PianoSdkService(Context context, AppConfig_SubscriptionModule subConfig, Listeners.Listener_Services externalListener) {
        super(context, subConfig, externalListener);
        mSubscriptionPoster = new SimplePoster();
        mRootUrl = context.getString(R.string.urls_subscriptions_piano_gateway_endpoint);
        // verifyLogin replaces the {{{PUBGUID}}} placeholder in this template.
        mRefreshUrl = context.getString(R.string.urls_subscriptions_piano_refresh_endpoint);
        isVerifyingLogin = false;
        isLoggedIn = false;
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin externalListener) {
        login(externalListener, new String[0]);
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin externalListener, String... params) {
        login(null, null, externalListener, params);
    }

    /**
     * The two shorter overloads also end here, so every login call throws; login data is accepted
     * through parseWebResponse instead.
     */
    @Override
    public void login(String username, String password, Listeners.Listener_SubscriptionLogin externalListener, String... params) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * The whole response body, not one field, is stored as the JWT, so verifyLogin can post it
     * back as a JSON object. A body that does not start with "{" asks for a new login, while a
     * parse exception is reported as invalid.
     */
    @Override
    protected void parseResponse(SimpleResponse response) {
        try {
            if (response != null) {
                if (response.mStatusCode == 200) {
                    if (!TextUtils.isEmpty(response.mContent)) {
                        if (response.mContent.startsWith("{")) {
                            JSONObject jRootObject = new JSONObject(response.mContent);
                            mLoginResponse = new PianoSdkLoginResponse();
                            // expires_in 3600 becomes 3600000 ms. A missing value gives -1, which
                            // becomes -1000.
                            mLoginResponse.expiresIn = TimeUnit.SECONDS.toMillis(jRootObject.optLong("expires_in", -1));
                            mLoginResponse.timestamp = jRootObject.optLong("ts", -1);
                            mLoginResponse.jwt = response.mContent;
                            //Activate the login
                            isLoggedIn = true;
                            isVerifyingLogin = false;
                            // The listener is told about success before the credentials are saved.
                            if (mExternalListener != null) {
                                mExternalListener.successful();
                            }
                            saveUserCredentials();
                        } else {
                            loginFailedRelogRequired();
                        }
                    } else {
                        loginFailedRelogRequired();
                    }
                } else {
                    loginFailedRelogRequired();
                }
            } else {
                loginFailedRelogRequired();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            loginFailedInvalid();
        }
    }

    private void loginFailedInvalid() {
        try {
            isLoggedIn = false;
            isVerifyingLogin = false;
            if (mExternalListener != null) {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loginFailedBadResponses() {
        try {
            isLoggedIn = false;
            isVerifyingLogin = false;
            if (mExternalListener != null) {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_RESPONSE, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loginFailedRelogRequired() {
        try {
            isLoggedIn = false;
            isVerifyingLogin = false;
            if (mExternalListener != null) {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_RELOG_REQUIRED, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps a body obtained outside this class in a 200 response, so the same checks as for an
     * HTTP reply apply. An empty result asks for a new login.
     */
    public void parseWebResponse(String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                SimpleResponse response = new SimpleResponse();
                response.mContent = result;
                response.mStatusCode = 200;
                parseResponse(response);
            } else {
                loginFailedRelogRequired();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * params[0] must be the publication GUID. When the login has expired, a call with no params,
     * as from loadUserCredentials, is reported as invalid. A null mLoginResponse makes the JWT
     * check throw, and the catch reports that as invalid too.
     */
    @Override
    public void verifyLogin(String... params) {
        try {
            isVerifyingLogin = true;
            if (hasAuthorisationExpired()) {
                if (!TextUtils.isEmpty(mLoginResponse.jwt) && (params != null) && (params.length > 0)) {
                    String pubGuid = params[0];
                    if (!TextUtils.isEmpty(pubGuid)) {
                        //Insert the publication GUID into the refresh url and post the stored JWT
                        String url = mRefreshUrl;
                        url = url.replace("{{{PUBGUID}}}", pubGuid);
                        mSubscriptionPoster.mUrl = url;
                        mSubscriptionPoster.mJObject = new JSONObject(mLoginResponse.jwt);
                        mSubscriptionPoster.mListener = new SimpleHttp.HttpResponseListener() {
                            @Override
                            public void finished(SimpleResponse simpleResponse) {
                                parseResponse(simpleResponse);
                            }

                            @Override
                            public void cancelled() {
                                loginFailedRelogRequired();
                            }
                        };
                        // The reply goes to parseResponse, which stores the new body and saves it;
                        // a cancelled request asks for a new login.
                        mSubscriptionPoster.execute();
                    } else {
                        loginFailedInvalid();
                    }
                } else {
                    loginFailedInvalid();
                }
            } else {
                // A login that has not expired is accepted without any network call.
                isVerifyingLogin = false;
                isLoggedIn = true;
                if (mExternalListener != null) {
                    mExternalListener.successful();
                }
            }
        } catch (Exception ex) {
            loginFailedInvalid();
            ex.printStackTrace();
        }
    }

    @Override
    public boolean hasAuthorisationExpired() {
        try {
            // The sum of expiresIn and timestamp is compared with System.currentTimeMillis(). If
            // that sum is earlier, or there is no response or no JWT, the login has expired.
            // Otherwise, or on an exception, the base class decides.
            if ((mLoginResponse == null) ||
                    ((mLoginResponse.expiresIn + mLoginResponse.timestamp) < System.currentTimeMillis()) ||
                    (TextUtils.isEmpty(mLoginResponse.jwt))) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.hasAuthorisationExpired();
    }

    @Override
    public ArrayList<String> getCustomCookies() {
        return null;
    }

    @Override
    public LoginResponse getLoginResponse() {
        return mLoginResponse;
    }

    /**
     * Marks a login as pending, then restores it only if both the expiry key and the JWT key
     * exist. A missing timestamp reads as -1.
     */
    @Override
    public void loadUserCredentials() {
        super.loadUserCredentials();
        try {
            //Set that there is a pending login
            isVerifyingLogin = true;
            //Check if there is some stored login info
            SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
            if ((prefs.contains(PIANOSDK_EXPIRES_IN)) &&
                    (prefs.contains(PIANOSDK_JWT))) {
                if (mLoginResponse == null) {
                    mLoginResponse = new PianoSdkLoginResponse();
                }
                mLoginResponse.expiresIn = prefs.getLong(PIANOSDK_EXPIRES_IN, -1);
                mLoginResponse.timestamp = prefs.getLong(PIANOSDK_TIMESTAMP, -1);
                mLoginResponse.jwt = prefs.getString(PIANOSDK_JWT, null);
                // A stored expiry of -1 or an empty JWT is reported as FAILED_NO_USERNAME, the
                // same as having nothing stored.
                if ((mLoginResponse.expiresIn > -1) && (!TextUtils.isEmpty(mLoginResponse.jwt))) {
                    verifyLogin();
                } else {
                    isLoggedIn = false;
                    isVerifyingLogin = false;
                    if (mExternalListener != null) {
                        mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
                    }
                }
            } else {
                isLoggedIn = false;
                isVerifyingLogin = false;
                if (mExternalListener != null) {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void saveUserCredentials() {
        super.saveUserCredentials();
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(PIANOSDK_EXPIRES_IN, mLoginResponse.expiresIn);
            edit.putLong(PIANOSDK_TIMESTAMP, mLoginResponse.timestamp);
            edit.putString(PIANOSDK_JWT, mLoginResponse.jwt);
            edit.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing mLoginResponse makes hasAuthorisationExpired return true from then on.
     */
    @Override
    public void logout() {
        super.logout();
        isVerifyingLogin = false;
        mLoginResponse = null;
    }
}
