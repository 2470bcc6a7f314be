/*
 * Logs users in to an account service over HTTP and records the result in the base-class state.
 * login posts the credentials; a 201 reply whose JSON gives a location is followed by a GET, and a
 * 200 JSON reply to that marks the user logged in, saves the credentials and notifies the
 * listener. loadUserCredentials restores saved credentials and first tries a GET on the login URL,
 * falling back to a full login on any status other than 200. resetUserPassword posts the user name
 * to a separate endpoint. Results go to mExternalListener, which each login or reset call
 * replaces.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.acs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.ArrayList;

import org.json.JSONObject;

public class ACS_Service extends SubscriptionService
{
    /**
     * Hides the base constant with a different file name; the credential methods used here read
     * and write SubscriptionService.FILE_USER_LOGIN, not this one.
     */
    protected final static String FILE_USER_LOGIN = "acsLogin";

    protected final static String FILE_USERNAME = "username";

    protected final static String FILE_PASSWORD = "password";

    /**
     * Endpoints and request content types read from string resources in the constructor; the two
     * URLs get their domain placeholder filled in there.
     */
    protected String mLoginUrl, mForgottenPasswordUrl, mCustomContentTypeLogin, mCustomContentTypeForgottenPassword, mLoginGoTo;
    /**
     * Passes a null services listener to the base. Each URL resource is a template whose
     * {yourdomain} marker is replaced by the domain resource, e.g. template {yourdomain}/login
     * with domain d gives d/login; a missing resource throws and leaves the fields after it null.
     */
    public ACS_Service(Context context, AppConfig_SubscriptionModule moduleConfig)
    {
        super(context, moduleConfig, null);
        try
        {
            String domain = context.getString(R.string.urls_acs_domain);
            mLoginUrl = context.getString(R.string.urls_acs_root_login);
            mLoginUrl = mLoginUrl.replace("{yourdomain}", domain);
            mForgottenPasswordUrl = context.getString(R.string.urls_acs_root_forgottenPassword);
            mForgottenPasswordUrl = mForgottenPasswordUrl.replace("{yourdomain}", domain);

            mCustomContentTypeLogin = context.getString(R.string.contentType_acs_request_login);
            mCustomContentTypeForgottenPassword = context.getString(R.string.contentType_acs_request_forgottenPassword);
            mLoginGoTo = context.getString(R.string.urls_acs_login_goto);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Logs in with the credentials already held, for instance after loadUserCredentials; empty
     * ones end in a failed callback from the main login.
     */
    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener)
    {
        try
        {
            login(mUser, mPassword, listener);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The params are passed on, but the main login does not read them.
     */
    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener, String... params)
    {
        login(mUser, mPassword, listener, params);
    }

    /**
     * Checks the inputs, stores credentials and listener, then posts the JSON login request; the
     * listener must be non-null when the user name or password is empty, since failed is called on
     * it directly.
     */
    @Override
    public void login(String user, String password, Listeners.Listener_SubscriptionLogin listener, String... params)
    {
        try
        {
            if(!TextUtils.isEmpty(user))
            {
                if(!TextUtils.isEmpty(password))
                {
                    // Held before the reply arrives so parseFollowLocationResponse can save them
                    // and a validation retry can reuse them.
                    mUser = user;
                    mPassword = password;

                    // Every later callback of this attempt reads this field, so a newer login or
                    // reset call redirects them to its own listener.
                    mExternalListener = listener;

                    // Setup a listener and the url/params for the login request
                    mSubscriptionPoster = new SimplePoster();
                    // The reply is handled by parseResponse; a cancelled request produces no
                    // callback at all.
                    mInternalListener = new SimpleHttp.HttpResponseListener()
                    {
                        @Override
                        public void finished(final SimpleResponse simpleResponse)
                        {
                            try
                            {
                                parseResponse(simpleResponse);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void cancelled()
                        {

                        }
                    };

                    // Body sent: {"rememberMe": true, "authCredentials": {"username": user,
                    // "password": password}}.
                    JSONObject jParams = new JSONObject();
                    jParams.put("rememberMe", true);

                    JSONObject authCredentials = new JSONObject();
                    authCredentials.put("username", user);
                    authCredentials.put("password", password);

                    jParams.put("authCredentials", authCredentials);

                    mSubscriptionPoster.mUrl = mLoginUrl;
                    mSubscriptionPoster.mListener = mInternalListener;
                    mSubscriptionPoster.mCustomContentType = mCustomContentTypeLogin;
                    mSubscriptionPoster.mJObject = jParams;
                    mSubscriptionPoster.execute();
                }
                else
                {
                    listener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD, null);
                }
            }
            else
            {
                listener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only a 201 whose body starts with { and holds a non-empty location string moves on to the
     * follow-up GET; a null response, any other status, body or a missing location reports
     * FAILED_BAD_USERPASS. A body starting with { that is not valid JSON throws, is logged, and
     * sends no callback.
     */
    @Override
    protected void parseResponse(SimpleResponse response)
    {
        try
        {
            if(response != null && response.mStatusCode == 201)
            {
                if(!TextUtils.isEmpty(response.mContent) && response.mContent.startsWith("{"))
                {
                    String location = new JSONObject(response.mContent).optString("location");
                    if(!TextUtils.isEmpty(location))
                    {
                        // Returning here keeps the failure callback below from firing after a
                        // successful first step.
                        followLocation(location);
                        return;
                    }
                }
            }
            if(mExternalListener != null)
            {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * GETs the location URL with the login content type and hands the reply to
     * parseFollowLocationResponse, replacing mSubscriptionGetter and mInternalListener.
     */
    protected void followLocation(String url)
    {
        try
        {
            mSubscriptionGetter = new SimpleGetter();
            mInternalListener = new  SimpleHttp.HttpResponseListener()
            {
                @Override
                public void finished(final SimpleResponse simpleResponse)
                {
                    try
                    {
                        parseFollowLocationResponse(simpleResponse);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void cancelled()
                {

                }
            };
            mSubscriptionGetter.mUrl = url;
            mSubscriptionGetter.mListener = mInternalListener;
            mSubscriptionGetter.mCustomContentType = mCustomContentTypeLogin;
            mSubscriptionGetter.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Login succeeds only on a 200 whose body starts with { and parses as JSON; a 302, a 200
     * without such a body, or a null response end without any callback, and any other status
     * reports FAILED_BAD_USERPASS.
     */
    protected void parseFollowLocationResponse(SimpleResponse response)
    {
        try
        {
            if(response != null)
            {
                if(response.mStatusCode == 200)
                {
                    if(!TextUtils.isEmpty(response.mContent) && response.mContent.startsWith("{"))
                    {
                        // Throws if the body is not valid JSON
                        new JSONObject(response.mContent);
                        // Set before saving and notifying so the listener already sees the
                        // logged-in state.
                        isLoggedIn = true;
                        saveUserCredentials();
                        if(mExternalListener != null)
                        {
                            mExternalListener.successful();
                        }
                    }
                }
                else if(response.mStatusCode != 302 && mExternalListener != null)
                {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Not supported here; the base verifyLogin() delegates to this method, so it throws as well.
     */
    @Override
    public void verifyLogin(String... params)
    {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * The base call fills mUser and mPassword only when both keys exist; validation then needs the
     * user key and two non-empty values, otherwise FAILED_NO_USERNAME goes to whatever listener an
     * earlier call left in mExternalListener, or nowhere if none.
     */
    @Override
    public void loadUserCredentials()
    {
        super.loadUserCredentials();
        try
        {
            // Reads the base file explicitly, the same one saveUserCredentials writes.
            SharedPreferences prefs = mContext.getSharedPreferences(SubscriptionService.FILE_USER_LOGIN, 0);
            boolean hasUserName = prefs.contains(SOLLARIO_USER);
            if(hasUserName && !TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mPassword))
            {
                // Verify user
                validateUserLogin();
            }
            else if(mExternalListener != null)
            {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET to the login URL with the login content type and passes the reply to
     * parseValidationResponse, replacing the shared getter and internal listener.
     */
    protected void validateUserLogin()
    {
        try
        {
            mSubscriptionGetter = new SimpleGetter();
            mInternalListener = new  SimpleHttp.HttpResponseListener()
            {
                @Override
                public void finished(final SimpleResponse simpleResponse)
                {
                    try
                    {
                        parseValidationResponse(simpleResponse);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void cancelled()
                {

                }
            };
            mSubscriptionGetter.mUrl = mLoginUrl;
            mSubscriptionGetter.mListener = mInternalListener;
            mSubscriptionGetter.mCustomContentType = mCustomContentTypeLogin;

            mSubscriptionGetter.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A 200 counts as still logged in and reports success without saving again; any other status,
     * a 401 for example, retries with a full login POST using the stored credentials and the same
     * listener; a null response reports FAILED_INVALID.
     */
    protected void parseValidationResponse(SimpleResponse response)
    {
        try
        {
            if(response != null)
            {
                if(response.mStatusCode == 200)
                {
                    isLoggedIn = true;
                    if(mExternalListener != null)
                    {
                        mExternalListener.successful();
                    }
                }
                else
                {
                    login(mUser, mPassword, mExternalListener);
                }
            }
            else
            {
                if(mExternalListener != null)
                {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID, null);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pass-through; credentials go to the base file.
     */
    @Override
    protected void saveUserCredentials()
    {
        super.saveUserCredentials();
    }

    /**
     * The base already clears the file and these fields; the reset is repeated here.
     */
    @Override
    public void logout()
    {
        super.logout();
        try
        {

            mUser = null;
            mPassword = null;
            isLoggedIn = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts {"username": user} to the forgotten-password endpoint with its own content type; an
     * empty user reports FAILED_NO_USERNAME to a non-null listener. It replaces mExternalListener,
     * so this reply, and callbacks from any earlier login still in flight, go to this listener.
     */
    @Override
    public void resetUserPassword(String user, Listeners.Listener_SubscriptionLogin listener)
    {
        try
        {
            if(!TextUtils.isEmpty(user))
            {
                mExternalListener = listener;

                mSubscriptionPoster = new SimplePoster();
                mInternalListener = new SimpleHttp.HttpResponseListener()
                {
                    @Override
                    public void finished(final SimpleResponse simpleResponse)
                    {
                        try
                        {
                            parsePasswordResetResponse(simpleResponse);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void cancelled()
                    {

                    }
                };

                JSONObject jParams = new JSONObject();
                jParams.put("username", user);

                mSubscriptionPoster.mUrl = mForgottenPasswordUrl;
                mSubscriptionPoster.mListener = mInternalListener;
                mSubscriptionPoster.mCustomContentType = mCustomContentTypeForgottenPassword;
                mSubscriptionPoster.mJObject = jParams;
                mSubscriptionPoster.execute();
            }
            else
            {
                if(listener != null)
                {
                    listener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A 200 reports success; any other status or a null response reports FAILED_INVALID.
     */
    protected void parsePasswordResetResponse(SimpleResponse response)
    {
        try
        {
            if(response != null)
            {
                if(response.mStatusCode == 200)
                {
                    if(mExternalListener != null)
                    {
                        mExternalListener.successful();
                    }
                }
                else
                {
                    if(mExternalListener != null)
                    {
                        mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID, null);
                    }
                }
            }
            else
            {
                if(mExternalListener != null)
                {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID, null);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delegates unchanged: true only when logged in and the lowercased SKU is a key in the
     * config's unlock map.
     */
    @Override
    public boolean hasUnlocks(String unlockSKU)
    {
        return super.hasUnlocks(unlockSKU);
    }

    /**
     * This service supplies no cookies, login data or user object; all three methods return null.
     */
    @Override
    public ArrayList<String> getCustomCookies()
    {
        return null;
    }

    @Override
    public LoginResponse getLoginResponse()
    {
        return null;
    }

    @Override
    public SubscriptionUser getUser()
    {
        return null;
    }
}
