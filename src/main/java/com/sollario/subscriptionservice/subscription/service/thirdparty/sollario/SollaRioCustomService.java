/*
 * Sends form posts to one password endpoint, read from a string resource when the service is
 * built, and turns the JSON replies into listener callbacks. A login posts the username and
 * password with action 0. A reply whose action field equals "valid" (in any case) saves the
 * credentials, marks the service logged in and reports success; any other reply reports a bad
 * username or password. onRequestPassword posts to the same endpoint with an action code from the
 * caller and reports the outcome, tagged with that code, to a separate password listener. Each
 * request replaces the shared mSubscriptionPoster, and the listener fields are read when the reply
 * arrives, so only the latest caller hears back.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.sollario;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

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
import java.util.HashMap;

import org.json.JSONObject;

public class SollaRioCustomService extends SubscriptionService {
    /**
     * Holds the listener of the most recent onRequestPassword call. parseResponse(int,
     * SimpleResponse) reads it when the reply comes in, not when the request is sent.
     */
    protected Listeners.Listener_SubscriptionPassword subscriptionPasswordListener;

    /**
     * Endpoint for both login and password requests. It stays null if the resource lookup in the
     * constructor throws.
     */
    protected String mPasswordUrl;

    public SollaRioCustomService(Context context, AppConfig_SubscriptionModule moduleConfig){
        super(context,moduleConfig, null);
        try{
            // A failed lookup is only printed, so the object is still built, with mPasswordUrl
            // left null.
            mPasswordUrl = context.getString(R.string.urls_subscriptions_sollario_password);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener) {
        try{
            // Reuses the credentials kept from the previous call. The four-argument login accepts
            // guids but never adds them to the form.
            login(mUser, mPassword, listener);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener, String... guids) {
        login(mUser, mPassword, listener, guids);
    }

    @Override
    public void login(String username, String password, Listeners.Listener_SubscriptionLogin listener, String... guids) {
        try{
            mExternalListener = listener;
            mUser = username;
            mPassword = password;

            // The response listener is built once and kept in the base-class field, so later
            // logins reuse it. It reaches the current caller through mExternalListener, which is
            // reassigned above.
            if(mInternalListener == null){
                mInternalListener = new SimpleHttp.HttpResponseListener() {
                    @Override
                    public void cancelled() {
                    }

                    @Override
                    public void finished(SimpleResponse result) {
                        try{
                            parseResponse(result);
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                };
            }

            HashMap<String, String> formContent = new HashMap<>();
            formContent.put("username", username);
            formContent.put("password", password);
            // Action 0 is the login request. onRequestPassword with action 0 posts the same fields
            // plus newpassword.
            formContent.put("action", "0");

            // A new poster is made for each request; this method does nothing further with the
            // previous one.
            mSubscriptionPoster = new SimplePoster();
            mSubscriptionPoster.mUrl = mPasswordUrl;
            mSubscriptionPoster.mFormContent = formContent;
            mSubscriptionPoster.mListener = mInternalListener;
            mSubscriptionPoster.execute();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void parseResponse(SimpleResponse result) {
        try {
            // Starts as failed, so any path that neither throws nor reaches the "valid" branch
            // ends in one FAILED_BAD_USERPASS callback. That includes a non-200 status, an empty
            // body, a non-JSON body and a missing action field.
            boolean loginFailed = true;
            if (result != null) {
                if (result.mStatusCode == 200) {
                    // Only bodies starting with '{' are parsed. For example, a 200 reply with the
                    // plain text OK counts as a failure.
                    if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{")) {

                        JSONObject jObject = new JSONObject(result.mContent);
                        String action = jObject.optString("action");

                        if (!TextUtils.isEmpty(action)) {
                            if (action.equalsIgnoreCase("valid")) {
                                loginFailed = false;

                                // Credentials are stored before isLoggedIn is set and the listener
                                // is told, so a listener that reads the stored values sees them.
                                saveUserCredentials();

                                isLoggedIn = true;

                                if (mExternalListener != null) {
                                    mExternalListener.successful();
                                }
                            }
                        }
                    }
                }
            }

            if (loginFailed && mExternalListener != null) {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilt on each onRequestPassword call so that the closure holds that call's action code.
     */
    protected SimpleHttp.HttpResponseListener mForgottenPasswordListener;
    /**
     * Action 2 sends only an email, taken from the username argument. Action 3 sends email, key
     * and the password argument as newPassword. Actions 0, 1 and every other value send username,
     * password and newpassword. The action code itself is always added as the action field.
     */
    public void onRequestPassword(final int action, String username, String password, String newPassword, String key, Listeners.Listener_SubscriptionPassword listener){
        try{
            subscriptionPasswordListener = listener;

            //A listener for this call, so that its answer reports this action
            mForgottenPasswordListener = new SimpleHttp.HttpResponseListener() {
                @Override
                public void finished(SimpleResponse response) {
                    try{
                        parseResponse(action, response);
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void cancelled() {

                }
            };

            HashMap<String, String> formContent = new HashMap<>();
            switch(action){
                case 0:
                case 1:
                // Unknown codes also land here; for example, action 7 posts the login/change
                // fields with action 7.
                default:
                    //Login / Change
                    formContent.put("username", username);
                    formContent.put("password", password);
                    formContent.put("newpassword", newPassword);

                    break;
                case 2:
                    //Remind
                    formContent.put("email", username);
                    break;
                case 3:
                    //Reset
                    formContent.put("email", username);
                    formContent.put("key", key);
                    // Here the new password comes from the password argument, under the key
                    // newPassword with a capital P, which differs from the newpassword key above.
                    formContent.put("newPassword", password);
                    break;
            }

            formContent.put("action", String.valueOf(action));

            mSubscriptionPoster = new SimplePoster();
            mSubscriptionPoster.mUrl = mPasswordUrl;
            mSubscriptionPoster.mFormContent = formContent;
            mSubscriptionPoster.mListener = mForgottenPasswordListener;
            mSubscriptionPoster.execute();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same acceptance test as the login parser, but reports to the password listener and
     * echoes the action code. Unlike the login parser, a parse exception also reports
     * FAILED_INVALID.
     */
    protected void parseResponse(int action, SimpleResponse result) {
        boolean valid = false;
        try {
            if (result != null) {
                if (result.mStatusCode == 200) {
                    if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{")) {
                        JSONObject jObject = new JSONObject(result.mContent);
                        String actionValid = jObject.optString("action");

                        if (!TextUtils.isEmpty(actionValid)) {
                            if (actionValid.equalsIgnoreCase("valid")) {
                                valid = true;

                                if(subscriptionPasswordListener != null) {
                                    subscriptionPasswordListener.successful(action);
                                }
                            }
                        }
                    }
                }
            }

            if(!valid && subscriptionPasswordListener != null){
                subscriptionPasswordListener.failed(action, true, PASSWORD_FAILURE.FAILED_INVALID);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();

            if(subscriptionPasswordListener != null){
                subscriptionPasswordListener.failed(action, true, PASSWORD_FAILURE.FAILED_INVALID);
            }
        }
    }

    @Override
    public void loadUserCredentials() {
        try{
            // Only checks that both keys exist in FILE_USER_LOGIN. Their values are neither read
            // nor checked with the server.
            SharedPreferences sharedPref = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
            boolean loginFailed = true;
            if (sharedPref.contains(SOLLARIO_USER) && sharedPref.contains(SOLLARIO_PASS)) {
                loginFailed = false;

                isLoggedIn = true;

                if (mExternalListener != null) {
                    mExternalListener.successful();
                }
            }
            if (loginFailed && mExternalListener != null) {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void logout() {
        // The base-class logout runs first, and then the local flag is cleared.
        super.logout();
        try{
            isLoggedIn = false;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void verifyLogin(String... guids) {
        // Always throws, so callers must not ask this service to verify a login.
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public ArrayList<String> getCustomCookies() {
        // Returns null, not an empty list, as do getLoginResponse and getUser below.
        return null;
    }

    @Override
    public LoginResponse getLoginResponse() {
        return null;
    }

    @Override
    public SubscriptionUser getUser() {
        return null;
    }

    public enum PASSWORD_FAILURE{FAILED_NO_USERNAME, FAILED_NO_PASSWORD, FAILED_NO_CONFIRMPASSWORD, FAILED_NO_PASSWORDS_MATCH, FAILED_NO_SECURITY, FAILED_INVALID}
}
