/*
 * Logs a user in by posting a JSON body to a login URL taken from resources, then caches the
 * entitlements in the reply. The body holds the credentials, package name, application id, a
 * generated device id, a phone or tablet device type, an optional environment and optional
 * publication guids. A reply with access true that also has at least one publication or edition,
 * or an app-level unlock, yields lists of permitted publication and edition ids, a customer id and
 * an expiry ttl minutes from now. These are saved to the "sollaRioLogin" preferences and the
 * listener is told of success; every other reply logs out and reports a failure reason.
 * loadUserCredentials restores the saved state and calls verifyLogin, which logs in again once the
 * expiry has passed, and canAccess answers from the cached lists.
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
import com.sollario.subscriptionservice.subscription.component.ServiceStaticUtils;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.utilities.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SollaRioService extends SubscriptionService {

    /**
     * Keys in the login reply or the saved preferences. Access and ttl are read only from the
     * reply, expiryDate only from preferences, and publications and editions from both. The token
     * key is sent empty in the request and stored only when a token is set.
     */
    protected static final String SOLLARIO_ACCESS = "access";
    protected static final String SOLLARIO_PUBS = "publications";
    protected static final String SOLLARIO_EDITIONS = "editions";
    protected static final String SOLLARIO_TTL = "ttl";
    protected static final String SOLLARIO_EXPIRES = "expiryDate";
    protected static final String SOLLARIO_TOKEN = "token";

    /**
     * userID is sent empty in the request, read from the reply and stored in preferences.
     * errorMessage is read from a refused reply, and earlyAccess is read from the reply and
     * stored.
     */
    public static final String SOLLARIO_CUSTOMERID = "userID";
    public static final String SOLLARIO_ERRORMSG = "errorMessage";
    public static final String SOLLARIO_EARLYACCESS = "earlyAccess";

    /**
     * Null until logout, a restore, or a successful login with mOverrideUrl set gives it a value.
     * saveUserCredentials skips it while it is null.
     */
    public LoginState earlyAccess;
    public enum LoginState {NONE, NORMAL, EARLY};

    /**
     * Raw arrays from the last reply or from preferences, which saveUserCredentials writes out.
     * mPublications and mEditions are the string lists built from them for canAccess.
     */
    private JSONArray publicationsObj;
    private JSONArray editionsObj;

    public String mCustomerID;

    protected String mToken;

    protected String mRawExpiryDate;
    protected Calendar mExpiryDate;
    /**
     * Counted in minutes. A reply value of 0 becomes 1, and logout sets it to -1.
     */
    protected int mTimeToLive;

    public ArrayList<String> mPublications;
    public ArrayList<String> mEditions;
    /**
     * A reply's earlyAccess flag changes the login state only while this is true.
     */
    public boolean mOverrideUrl;

    public SollaRioService(Context context, AppConfig_SubscriptionModule moduleConfig){
        super(context,moduleConfig, null);
        try{
            // The lists are created after the URL lookup, so they exist before any reply unless
            // that lookup throws.
            mRootUrl = context.getString(R.string.urls_subscriptions_sollario_login);

            mPublications = new ArrayList<>();
            mEditions = new ArrayList<>();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener) {
        login(mUser, mPassword, listener);
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener, String... guids) {
        login(mUser, mPassword, listener, guids);
    }

    @Override
    public void login(final String username, String password, Listeners.Listener_SubscriptionLogin listener, String... guids) {
        try{
            if(!TextUtils.isEmpty(username)){
                // An empty password is allowed only when the module config turns passwords off;
                // the empty value is then still sent.
                if(!TextUtils.isEmpty(password) || !mModuleConfig.mPasswordEnabled) {
                    // Set before the request and cleared by each outcome the parser reaches, and
                    // by a cancel.
                    isVerifyingLogin = true;

                    mExternalListener = listener;
                    mUser = username;
                    mPassword = password;

                    // Throws NumberFormatException if the resource is not an integer. The catch
                    // below then ends the call with no callback.
                    int applicationId = Integer.parseInt(mContext.getString(R.string.config_applicationId));

                    JSONObject mainObject = new JSONObject();
                    mainObject.put(mContext.getString(R.string.subscriptions_login_node_username),username);
                    mainObject.put(mContext.getString(R.string.subscriptions_login_node_password),password);

                    // For example, a phone yields "android-phone" and any other device yields
                    // "android-tablet".
                    String platform = "android-";
                    if(DeviceUtils.isPhone(mContext)){
                        platform = platform + "phone";
                    }
                    else{
                        platform = platform + "tablet";
                    }

                    mainObject.put(mContext.getString(R.string.subscriptions_login_node_bundle),mContext.getPackageName());
                    mainObject.put(mContext.getString(R.string.subscriptions_login_node_appid),applicationId);
                    mainObject.put(mContext.getString(R.string.subscriptions_login_node_udid),DeviceUtils.generateUdid(mContext, username));
                    mainObject.put(mContext.getString(R.string.subscriptions_login_node_deviceType),platform);

                    if(!TextUtils.isEmpty(mModuleConfig.mEnvironment)){
                        mainObject.put("environment", mModuleConfig.mEnvironment);
                    }

                    // The guid array is added only when guids are given; login(listener) passes
                    // none.
                    if(guids!=null && guids.length>0) {
                        JSONArray jArray = new JSONArray();

                        for (String guid : guids) {
                            jArray.put(guid);
                        }

                        mainObject.put(mContext.getString(R.string.subscriptions_login_node_pubguids), jArray);
                    }

                    // Token and customer id are always sent as empty strings.
                    mainObject.put(SOLLARIO_TOKEN, "");
                    mainObject.put(SOLLARIO_CUSTOMERID, "");

                    mSubscriptionPoster = new SimplePoster();

                    // Built once and reused across logins. It reaches the current caller through
                    // mExternalListener, which is reassigned above.
                    if(mInternalListener == null) {
                        mInternalListener = new SimpleHttp.HttpResponseListener() {
                            @Override
                            public void cancelled() {
                                if(mExternalListener != null) {
                                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, null);
                                }

                                isVerifyingLogin = false;
                            }

                            @Override
                            public void finished(SimpleResponse result) {
                                try {
                                    parseResponse(result);
                                }
                                catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        };
                    }

                    mSubscriptionPoster.mUrl = mRootUrl;
                    mSubscriptionPoster.mListener = mInternalListener;
                    mSubscriptionPoster.mJObject = mainObject;
                    mSubscriptionPoster.execute();
                }
                else{
                    // These early failures go straight to the passed listener, which is not stored
                    // in mExternalListener.
                    listener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD, null);
                }
            }
            else{
                listener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void parseResponse(SimpleResponse result) {
        try {
            // Stays false for a null result, a non-200 status or an empty body, which sends those
            // cases to the FAILED_NO_SUBSCRIPTION branch at the end. It also stays false when
            // access is false and no listener is set, so logout runs a second time.
            boolean gotResponse = false;

            if (result != null) {
                if (result.mStatusCode == 200) {
                    if (!TextUtils.isEmpty(result.mContent)) {
                        if (result.mContent.startsWith("{")) {
                            JSONObject jObject = new JSONObject(result.mContent);

                            // A missing access field reads as false.
                            boolean hasSubscription = jObject.optBoolean(SOLLARIO_ACCESS);

                            if (hasSubscription) {
                                gotResponse = true;

                                // Missing arrays become empty ones, so the conversions below and
                                // the later save are given an array rather than null.
                                publicationsObj = jObject.optJSONArray(SOLLARIO_PUBS);
                                if (publicationsObj == null) {
                                    publicationsObj = new JSONArray();
                                }

                                editionsObj = jObject.optJSONArray(SOLLARIO_EDITIONS);
                                if (editionsObj == null) {
                                    editionsObj = new JSONArray();
                                }

                                mPublications = (ArrayList) ServiceStaticUtils.jsonArrayToStringList(publicationsObj);
                                mEditions = (ArrayList) ServiceStaticUtils.jsonArrayToStringList(editionsObj);

                                String customerId = jObject.optString(SOLLARIO_CUSTOMERID);
                                // An empty customer id keeps the previous value instead of
                                // clearing it.
                                if (!TextUtils.isEmpty(customerId)) {
                                    mCustomerID = customerId;
                                }

                                // ttl is in minutes. For example, ttl 30 gives an expiry
                                // 30*60*1000 = 1,800,000 ms after now, and a missing or zero ttl
                                // gives 60,000 ms.
                                mTimeToLive = jObject.optInt(SOLLARIO_TTL);
                                if (mTimeToLive == 0) { //Default to 1 Minute
                                    mTimeToLive = 1;
                                }

                                // No time zone is set, so formatting and parsing both use the
                                // device's default zone. The pattern keeps whole seconds and drops
                                // milliseconds.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                                long expiryTimeInMillis = (Calendar.getInstance().getTimeInMillis() + ((long) mTimeToLive * 60 * 1000));

                                // The expiry is kept as text because that text is what gets stored
                                // and what hasAuthorisationExpired parses.
                                String expiryDate = simpleDateFormat.format(new Date(expiryTimeInMillis));

                                mRawExpiryDate = expiryDate;

                                // Access alone is not enough: at least one publication or edition,
                                // or an "app" unlock, is needed. For example, access true with
                                // both lists empty and no app unlock fails as FAILED_BAD_USERPASS.
                                if (!TextUtils.isEmpty(mRawExpiryDate) && (((mPublications != null) && (mPublications.size() > 0)) || ((mEditions != null) && (mEditions.size() > 0)) || isAppLevelLock())) {
                                    mExpiryDate = Calendar.getInstance();

                                    mExpiryDate.setTime(simpleDateFormat.parse(mRawExpiryDate));

                                    if (mOverrideUrl) {
                                        // A reply without earlyAccess maps to NORMAL, and true
                                        // maps to EARLY.
                                        setLoginState(jObject.optBoolean(SOLLARIO_EARLYACCESS, false));
                                    }

                                    // Saving happens before isLoggedIn is set and success is
                                    // reported, so stored data is current when the listener runs.
                                    saveUserCredentials();

                                    isLoggedIn = true;

                                    if (mExternalListener != null) {
                                        mExternalListener.successful();
                                    }

                                    isVerifyingLogin = false;
                                } else { //Login passed but no subscription found
                                    logout();

                                    if (mExternalListener != null) {
                                        mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                                    }

                                    isVerifyingLogin = false;
                                }
                            } else { //No Subscription or failed to detect
                                // Logout runs before the error is mapped, so the listener sees
                                // state that is already cleared.
                                logout();

                                if (mExternalListener != null) {
                                    gotResponse = true;

                                    String errorMessage = jObject.optString(SOLLARIO_ERRORMSG);
                                    // The match is a case-insensitive substring test; for example,
                                    // "Device Limit Exceeded for account" maps to
                                    // FAILED_LIMIT_EXCEEDED. Any other non-empty message is passed
                                    // on as FAILED_CUSTOM.
                                    if (!TextUtils.isEmpty(errorMessage) && errorMessage.toLowerCase().contains("device limit exceeded")) {
                                        mExternalListener.failed(LOGIN_FAILURE.FAILED_LIMIT_EXCEEDED, null);
                                    } else if (!TextUtils.isEmpty(errorMessage)) {
                                        mExternalListener.failed(LOGIN_FAILURE.FAILED_CUSTOM, errorMessage);
                                    } else {
                                        mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                                    }

                                    isVerifyingLogin = false;
                                }
                            }
                        } else {
                            // A 200 reply that is not a JSON object counts as a real answer and is
                            // reported as bad credentials, not as a server issue.
                            gotResponse = true;

                            logout();
                            if (mExternalListener != null) {
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                            }

                            isVerifyingLogin = false;
                        }
                    }
                }
            }

            // A JSON parse exception never reaches this check; it ends in the catch below with no
            // callback.
            if (!gotResponse) { //Assume No Subscription for Server Issues
                logout();
                if (mExternalListener != null) {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, null);
                }

                isVerifyingLogin = false;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * True only when the module unlocks contain the key "app"; any exception gives false.
     */
    protected boolean isAppLevelLock(){
        boolean isLock = false;

        try{
            if((mModuleConfig != null) && (mModuleConfig.mUnlocks != null) && (mModuleConfig.mUnlocks.size() > 0)){
                isLock = mModuleConfig.mUnlocks.containsKey("app");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return isLock;
    }

    private void setLoginState(boolean state){
        setLoginState((state ? LoginState.EARLY.name() : LoginState.NORMAL.name()));
    }

    /**
     * Matches stored names without regard to case. Any other text, including "NONE", gives NONE.
     */
    private void setLoginState(String state){
        if(state.equalsIgnoreCase(LoginState.NORMAL.name())){
            earlyAccess = LoginState.NORMAL;
        }
        else if(state.equalsIgnoreCase(LoginState.EARLY.name())){
            earlyAccess = LoginState.EARLY;
        }
        else{
            earlyAccess = LoginState.NONE;
        }
    }

    @Override
    public void loadUserCredentials() {
        try{
            // Reads the "sollaRioLogin" file written by saveUserCredentials, not FILE_USER_LOGIN,
            // which getUser reads.
            SharedPreferences sharedPref = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);

            // The user and password keys are required even though a save made with a token does
            // not write them.
            if (sharedPref.contains(SOLLARIO_EXPIRES) &&
                    (sharedPref.contains("user") && sharedPref.contains("password")) &&
                    sharedPref.contains(SOLLARIO_PUBS) && sharedPref.contains(SOLLARIO_EDITIONS)) {
                mToken= sharedPref.getString(SOLLARIO_TOKEN, null);

                String publications = sharedPref.getString(SOLLARIO_PUBS, null);
                // Parses back the text that String.valueOf wrote in saveUserCredentials, for
                // example ["a","b"].
                publicationsObj = new JSONArray(publications);

                String editions = sharedPref.getString(SOLLARIO_EDITIONS, null);
                editionsObj = new JSONArray(editions);

                mPublications = (ArrayList) ServiceStaticUtils.jsonArrayToStringList(publicationsObj);

                // The stored user and password are loaded only when no token was stored. With a
                // token, mUser and mPassword keep their current values.
                if(TextUtils.isEmpty(mToken)){
                    mUser = sharedPref.getString("user", null);
                    mPassword = sharedPref.getString("password", null);
                }

                // With empty arrays and no app unlock, nothing more is restored and no listener is
                // told.
                if (((publicationsObj != null) && publicationsObj.length() > 0) || ((editionsObj != null) && editionsObj.length() > 0) || isAppLevelLock()) {
                    mRawExpiryDate = sharedPref.getString(SOLLARIO_EXPIRES, null);

                    mEditions = (ArrayList) ServiceStaticUtils.jsonArrayToStringList(editionsObj);

                    mCustomerID = sharedPref.getString(SOLLARIO_CUSTOMERID, "-1");

                    setLoginState(sharedPref.getString(SOLLARIO_EARLYACCESS, LoginState.NONE.name()));

                    isLoggedIn = true;

                    // Logs in again if the stored expiry has passed; otherwise it reports success.
                    verifyLogin();
                }
            } else {
                if (mExternalListener != null) {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void saveUserCredentials() {
        // The base class saves its own data first, and the keys below go to a separate file.
        super.saveUserCredentials();

        try{
            SharedPreferences sharedPref = mContext.getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // A token and a user/password pair are alternatives: when a token is set, user and
            // password are not rewritten.
            if(!TextUtils.isEmpty(mToken)){
                editor.putString(SOLLARIO_TOKEN,mToken);
            }
            else {
                editor.putString("user",mUser);
                editor.putString("password",mPassword);
            }

            editor.putString(SOLLARIO_EXPIRES, mRawExpiryDate);
            editor.putString(SOLLARIO_PUBS, String.valueOf(publicationsObj));
            editor.putString(SOLLARIO_EDITIONS, String.valueOf(editionsObj));
            editor.putString(SOLLARIO_CUSTOMERID, mCustomerID);

            if(earlyAccess != null)
                editor.putString(SOLLARIO_EARLYACCESS, earlyAccess.name());

            // commit writes synchronously, so the data is stored before the success callback that
            // follows the save.
            editor.commit();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void logout() {
        super.logout();

        try{
            mRawExpiryDate = null;
            mExpiryDate = null;

            mToken = null;

            mTimeToLive = -1;

            // The lists are cleared in place, so any code holding a reference to them sees them
            // empty.
            mPublications.clear();

            mEditions.clear();

            publicationsObj = null;
            editionsObj = null;

            mCustomerID = null;

            earlyAccess = LoginState.NONE;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public SubscriptionUser getUser() {
        try {
            // Falls back to FILE_USER_LOGIN preferences when the fields are empty. It returns null
            // unless a user id is found, so a username alone gives null.
            String userId = (!TextUtils.isEmpty(mCustomerID)) ? mCustomerID : "";

            if(TextUtils.isEmpty(userId)){
                userId = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE).getString(SOLLARIO_CUSTOMERID, "");
            }

            String usernameVal = (!TextUtils.isEmpty(mUser)) ? mUser : "";

            if(TextUtils.isEmpty(usernameVal)){
                usernameVal = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE).getString(SOLLARIO_USER, "");
            }

            if (!TextUtils.isEmpty(userId)) {
                SubscriptionUser user = new SubscriptionUser();

                user.userId = userId;
                user.email = usernameVal;

                return user;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public boolean canAccess(String id, boolean isPublication){

        // Uses an exact, case-sensitive match. For example, canAccess("123", true) checks
        // mPublications only.
        ArrayList<String> list = (isPublication ? mPublications : mEditions);
        if (list.contains(id)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void verifyLogin(String... guids) {
        try {
            // With no expiry text, nothing happens and no listener is told. The guids argument is
            // ignored, and the cached publications are sent instead.
            if (!TextUtils.isEmpty(mRawExpiryDate)) {
                if (hasAuthorisationExpired()) {
                    login(mUser, mPassword, mExternalListener, mPublications.toArray(new String[mPublications.size()]));
                } else {
                    if (mExternalListener != null) {
                        mExternalListener.successful();
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean hasAuthorisationExpired(){
        boolean isExpired = true;
        try{
            if(!TextUtils.isEmpty(mRawExpiryDate)) {
                mExpiryDate = Calendar.getInstance();
                Date expireDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(mRawExpiryDate);

                mExpiryDate.setTime(expireDate);

                if (Calendar.getInstance().getTimeInMillis() < mExpiryDate.getTimeInMillis()) {
                    isExpired = false;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return isExpired;
    }

    @Override
    public ArrayList<String> getCustomCookies() {
        return null;
    }

    @Override
    public LoginResponse getLoginResponse() {
        return null;
    }
}
