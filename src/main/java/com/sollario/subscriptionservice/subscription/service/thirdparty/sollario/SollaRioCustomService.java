package com.sollario.subscriptionservice.subscription.service.thirdparty.sollario;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SollaRioCustomService extends SubscriptionService {
    protected Listeners.Listener_SubscriptionPassword subscriptionPasswordListener;

    protected String mPasswordUrl;

    public SollaRioCustomService(Context context, AppConfig_SubscriptionModule moduleConfig){
        super(context,moduleConfig, null);
        try{
            mPasswordUrl = context.getString(R.string.urls_subscriptions_sollario_password);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener) {
        try{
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

            String url = mPasswordUrl + "?username=" + encodeParam(username) + "&password=" + encodeParam(password) + "&action=" + 0;

            mSubscriptionGetter = new SimpleGetter();
            mSubscriptionGetter.mUrl = url;
            mSubscriptionGetter.mListener = mInternalListener;
            mSubscriptionGetter.execute();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    // URL-encodes a query parameter value; null stays null
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    @Override
    protected void parseResponse(SimpleResponse result) {
        try {
            boolean loginFailed = true;
            if (result != null) {
                if (result.mStatusCode == 200) {
                    if (!TextUtils.isEmpty(result.mContent) && result.mContent.startsWith("{")) {

                        JSONObject jObject = new JSONObject(result.mContent);
                        String action = jObject.optString("action");

                        if (!TextUtils.isEmpty(action)) {
                            if (action.equalsIgnoreCase("valid")) {
                                loginFailed = false;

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

    protected SimpleHttp.HttpResponseListener mForgottenPasswordListener;
    public void onRequestPassword(final int action, String username, String password, String newPassword, String key, Listeners.Listener_SubscriptionPassword listener){
        try{
            subscriptionPasswordListener = listener;

            if(mForgottenPasswordListener == null){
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
            }

            StringBuilder sbUrl = new StringBuilder(mPasswordUrl);
            switch(action){
                case 0:
                case 1:
                default:
                    //Login / Change
                    sbUrl.append("?username=")
                            .append(encodeParam(username))
                    .append("&password=")
                            .append(encodeParam(password))
                            .append("&newpassword=")
                            .append(encodeParam(newPassword));

                    break;
                case 2:
                    //Remind
                    sbUrl.append("?email=")
                            .append(encodeParam(username));
                    break;
                case 3:
                    //Reset
                    sbUrl.append("?email=")
                            .append(encodeParam(username))
                            .append("&key=")
                            .append(encodeParam(key))
                            .append("&newPassword=")
                            .append(encodeParam(password));
                    break;
            }

            sbUrl.append("&action=").append(action);

            mSubscriptionGetter = new SimpleGetter();
            mSubscriptionGetter.mUrl = sbUrl.toString();
            mSubscriptionGetter.mListener = mForgottenPasswordListener;
            mSubscriptionGetter.execute();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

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
            SharedPreferences sharedPref = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
            boolean loginFailed = true;
            if (sharedPref.contains("user") && sharedPref.contains("password")) {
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
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public ArrayList<String> getCustomCookies() {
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
