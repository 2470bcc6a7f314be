/*
 * Signs a user in to a remote membership server, keeps the publication and edition ids it grants,
 * and sends stored in-app purchase receipts to that server so they are attached to the account.
 * login posts a JSON body carrying either the saved refresh token or the username and password,
 * plus device and app fields. parseResponse then stores the access lists and tokens, sets a local
 * expiry from the returned ttl, persists everything through saveUserCredentials and requests the
 * product list. A product list that parses into a non-null result starts checkPurchaseReciepts,
 * which stacks stored receipts and handles them one per network round trip: postReceiptId creates
 * an invoice, receiptHandlerResult charges it, and onReceiptHandlerSuccess drops the receipt
 * before the next pop. Registration also takes two requests, first a token request and then a form
 * post carrying that token as a bearer header, and all flows share the inherited poster, listener
 * and login-flag fields and one preferences file.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.ServiceStaticUtils;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.thirdparty.amember.AmemberProProduct;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.utilities.DeviceUtils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** 
 * This class is a implementation of our Subscription Service for AmemberPro
 * 
 */

public class AmemberProService extends SubscriptionService {

    //URL constants
    protected String mProductsChargeUrl;
    /**
     * GET endpoint for the server's product list, built in the constructor from the base URL;
     * obtainAmemberProductsList calls it with the access token.
     */
    protected String mProductsListUrl;
    /**
     * Token request URL for registration; registerUser replaces its {PUBGUID} placeholder with a
     * publication id before posting.
     */
    protected String mRegisterAccessUrl;

    /**
     * Server products as parsed by handleProductsLists; it is null until a list arrives and again
     * after logout, and while null getAmemberProductId matches nothing.
     */
    protected ArrayList<AmemberProProduct> mProductsList;

    //Amember Pro Settings
    public ArrayList<String> mPublications;
    /**
     * Edition ids granted by the last successful login or restored session; canAccess looks ids up
     * here when isPubId is false.
     */
    public ArrayList<String> mEditions;
    /**
     * Raw JSON forms of the publication and edition lists, kept beside the string lists because
     * saveUserCredentials persists them as JSON text.
     */
    protected JSONArray publicationsObj;
    protected JSONArray editionsObj;
    /**
     * Customer id from the login reply; an empty value in a later reply keeps the earlier id, and
     * a restored session without the key gets "-1".
     */
    public String mCustomerID;
    /**
     * Access token sent as the bearer header on product, invoice and charge requests;
     * obtainAmemberProductsList sends nothing while it is empty.
     */
    protected String mAccessT;
    /**
     * Refresh token; while it is non-empty, login sends it instead of the username and password
     * and does not require a password.
     */
    protected String mRefreshT;
    /**
     * Expiry as text in yyyy-MM-dd'T'HH:mm:ss local time; it is both the persisted form and the
     * value hasAuthorisationExpired parses.
     */
    protected String mRawExpiryDate;
    /**
     * Parsed form of mRawExpiryDate, rebuilt on each call to hasAuthorisationExpired.
     */
    protected Calendar mExpiryDate;
    /**
     * Token lifetime in minutes from the login reply; logout sets it to -1.
     */
    protected int mTimeToLive;
    protected boolean access;
    /**
     * When true, parseResponse reads the earlyAccess flag from the login reply; otherwise
     * earlyAccess keeps whatever value it already had.
     */
    public boolean mOverrideUrl;
    public enum LoginState {NONE, NORMAL, EARLY}
    /**
     * Early-access level of the current session, persisted by its enum name and restored through
     * setLoginState(String).
     */
    public LoginState earlyAccess;


    //Constants
    public static final String AMEMBER_ERRORMSG = "errorMessage";
    /**
     * JSON keys of the login reply; AMEMBER_EDITIONS, AMEMBER_CUSTOMERID and AMEMBER_EARLYACCESS
     * double as preference keys in saveUserCredentials and loadUserCredentials.
     */
    protected static final String AMEMBER_PUBS = "publications";
    protected static final String AMEMBER_EDITIONS = "editions";
    /**
     * Also sent as an empty field in every login request body.
     */
    public static final String AMEMBER_CUSTOMERID = "userID";
    protected static final String AMEMBER_ACCESS = "access";
    protected static final String AMEMBER_EXPIRES = "expiryDate";
    protected static final String AMEMBER_TOKEN = "token";
    protected static final String AMEMBER_REFRESH = "refreshToken";
    protected static final String AMEMBER_TTL = "ttl";
    public static final String AMEMBER_EARLYACCESS = "earlyAccess";
    /**
     * Receipts waiting for the invoice and charge steps; as a stack it is last in, first out, so
     * the last stored receipt is handled first.
     */
    protected Stack<PS_PurchaseReceipt> toProcess;

    /**
     * Constructor
     *
     * @param iListener This is any implementing Class that wants to listen for responses
     */
    public AmemberProService(Context context, AppConfig_SubscriptionModule moduleConfig,
                             Listeners.Listener_Services iListener){
        // The parent constructor runs first, so mContext is available for the resource lookups
        // below.
        super(context, moduleConfig, iListener);

        try{

            // The login URL is used as it stands, while the receipt, register and products URLs
            // are built by joining the base URL and a path.
            mRootUrl = context.getString(R.string.urls_subscriptions_amember_login);
            mRegisterAccessUrl = context.getString(R.string.urls_subscriptions_amember_access);
            String subscriptionURL = context.getString(R.string.urls_subscriptions_amember_base);
            // A dev build swaps only the base URL, so the login and access URLs stay the same in
            // both builds.
            if(mContext.getResources().getBoolean(R.bool.build_isDev)){
                subscriptionURL = context.getString(R.string.urls_subscriptions_amember_base_dev);
            }
            mReceiptUrl = subscriptionURL + context.getString(R.string.urls_subscriptions_amember_receipt);
            mRegisterUrl = subscriptionURL + context.getString(R.string.urls_subscriptions_amember_register);
            mProductsListUrl = subscriptionURL + context.getString(R.string.urls_subscriptions_amember_productslist);
            // The [invoice_id] placeholder is replaced with the invoice number in
            // receiptHandlerResult, e.g. invoice 512 gives .../invoice/512/charge.
            mProductsChargeUrl = subscriptionURL + "amember/api2/user/invoice/[invoice_id]/charge";

            // Both lists start empty rather than null because logout calls clear() on them and
            // canAccess reads them.
            mPublications = new ArrayList<>();
            mEditions = new ArrayList<>();

        } catch(Exception e) {
            // Any failure here is only printed, and URLs after the failing lookup stay null.
            e.printStackTrace();
        }

    }

    //Amember has no additional requirements for custom cookies
    @Override
    public ArrayList<String> getCustomCookies() {
        return null;
    }

    /**
     * Logs in again with the stored user and password; once a refresh token is held, the refresh
     * token is what gets sent.
     */
    @Override
    public void login(Listeners.Listener_SubscriptionLogin loginListener) {
        login(mUser, mPassword, loginListener);
    }

    /**
     * Same as above, but also sends the given publication ids for the server to check.
     */
    @Override
    public void login(Listeners.Listener_SubscriptionLogin loginListener, String... idsToCheck) {
        login(mUser, mPassword, loginListener, idsToCheck);
    }

    /**
     * Validates the input, builds the request body and posts it; the result arrives asynchronously
     * in parseResponse through mInternalListener.
     */
    @Override
    public void login(String iUserName, String iUserPassword, Listeners.Listener_SubscriptionLogin loginListener, String... idsToCheck){
        //Save Login Credentials
        try{
            // An empty username fails at once with FAILED_NO_USERNAME, and no request is made.
            if(!TextUtils.isEmpty(iUserName)){
                // A missing password fails only when the config enables passwords and no refresh
                // token is held; with a refresh token the login goes ahead without one.
                if(TextUtils.isEmpty(iUserPassword) && mModuleConfig.mPasswordEnabled && TextUtils.isEmpty(mRefreshT)){
                    loginListener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD, null);
                } else{
                    // Stays true until parseResponse or cancelled() finishes the attempt; the
                    // early-fail branches above never set it.
                    isVerifyingLogin = true;

                    // Saved in a field so the asynchronous response handler can report the outcome
                    // to the caller.
                    mExternalListener = loginListener;
                    mUser = iUserName;
                    mPassword = iUserPassword;

                    /*
                        1) App Identifer (From config)
                        2) UDID based on the device + User
                        3) User
                        4) Password
                        5) Bundle Identifer (Package name)
                      */

                    int appId = Integer.parseInt(mContext.getString(R.string.config_applicationId));

                    // Body fields are the app id from config, a device id derived from the device
                    // and username, the username, the password and the package name, plus the
                    // extras below.
                    JSONObject obj = new JSONObject();

                    // A held refresh token replaces the username and password in the body.
                    if(!TextUtils.isEmpty(mRefreshT)){
                        obj.put("token", mRefreshT);
                    } else{
                        obj.put(mContext.getString(R.string.subscriptions_login_node_username), iUserName);
                        obj.put(mContext.getString(R.string.subscriptions_login_node_password), iUserPassword);
                    }

                    // Gives "android-phone" or "android-tablet", depending on DeviceUtils.isPhone.
                    String deviceType = "android-";
                    if(DeviceUtils.isPhone(mContext)){
                        deviceType += "phone";
                    } else{
                        deviceType += "tablet";
                    }

                    obj.put(mContext.getString(R.string.subscriptions_login_node_bundle), mContext.getPackageName());
                    obj.put(mContext.getString(R.string.subscriptions_login_node_appid), appId);
                    // The device id is derived from the username, so the same device gives a
                    // different id for each user.
                    obj.put(mContext.getString(R.string.subscriptions_login_node_udid), DeviceUtils.generateUdid(mContext, iUserName));
                    obj.put(mContext.getString(R.string.subscriptions_login_node_deviceType), deviceType);

                    // The environment field is sent only when the config sets one.
                    if(!TextUtils.isEmpty(mModuleConfig.mEnvironment)) {
                        obj.put("environment", mModuleConfig.mEnvironment);
                    }

                    //If pubGuids are provided add them
                    if(idsToCheck != null && idsToCheck.length > 0){
                        // Each id to check is added as a string to a JSON array under the
                        // configured node name.
                        JSONArray pubGuids = new JSONArray();
                        for(String pubGuid : idsToCheck){
                            pubGuids.put(pubGuid);
                        }

                        obj.put(mContext.getString(R.string.subscriptions_login_node_pubguids), pubGuids);
                    }

                    //Required nodes for amember pro service
                    obj.put(AMEMBER_CUSTOMERID, "");
                    // getPackageInfo can throw; the outer catch then prints the error, so no
                    // request is sent and the listener gets no callback.
                    obj.put("version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);

                    // A new poster is made for every request, since the field is reused by the
                    // registration and receipt flows.
                    mSubscriptionPoster = new SimplePoster();

                    // The internal listener is built once and reused by later logins; it reads
                    // mExternalListener when a response arrives, not when the listener was
                    // created.
                    if(mInternalListener == null){
                        mInternalListener = new SimpleHttp.HttpResponseListener() {
                            @Override
                            public void finished(SimpleResponse aResponse) {
                                try{
                                    // Exceptions from parsing are printed here, so a crash inside
                                    // parseResponse can leave isVerifyingLogin set.
                                    parseResponse(aResponse);
                                } catch(Exception e){
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void cancelled() {
                                // A cancelled request counts as FAILED_NO_SUBSCRIPTION and ends
                                // the attempt.
                                if(mExternalListener != null){
                                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, null);
                                }

                                isVerifyingLogin = false;
                            }
                        };
                    }

                    // Only the URL, listener and JSON body are set; this request sends no custom
                    // headers.
                    mSubscriptionPoster.mUrl = mRootUrl;
                    mSubscriptionPoster.mListener = mInternalListener;
                    mSubscriptionPoster.mJObject = obj;
                    mSubscriptionPoster.execute();
                }
            } else{
                loginListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns the login reply into a session or a failure; every path ends by clearing
     * isVerifyingLogin, unless an exception is thrown first.
     */
    @Override
    protected void parseResponse(SimpleResponse iResponse){
        try{
            if(iResponse != null){
                // Only a 200 reply with a body is examined; a null response, any other status or
                // an empty body drops to the default failure at the end.
                if(iResponse.mStatusCode == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(iResponse.mContent)) {
                    //If not an object then it's a error
                    if (!iResponse.mContent.startsWith("{")) {
                        //We need to clear all our cached variables up to this point
                        logout();

                        if(mExternalListener != null){
                            mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                        }

                        isVerifyingLogin = false;
                        return;
                    }

                    // A body that starts with "{" but is not valid JSON throws here, and the catch
                    // ends the attempt with no callback.
                    JSONObject jObject = new JSONObject(iResponse.mContent);

                    //Check If we have access
                    if(jObject.optBoolean(AMEMBER_ACCESS)){
                        //Save our needed variables for accessing our content
                        //If publications are null create an empty array
                        publicationsObj = jObject.optJSONArray(AMEMBER_PUBS);
                        // A missing array becomes an empty one so that saveUserCredentials stores
                        // "[]" rather than "null", which loadUserCredentials can parse back.
                        if(publicationsObj == null) {
                            publicationsObj = new JSONArray();
                        }
                        editionsObj = jObject.optJSONArray(AMEMBER_EDITIONS);
                        if(editionsObj == null) {
                            editionsObj = new JSONArray();
                        }

                        // The casts need jsonArrayToStringList to return an ArrayList.
                        ArrayList<String> tmpPubsList = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(publicationsObj);
                        ArrayList<String> tmpEditionList = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(editionsObj);

                        //Set Publications List
                        mPublications = tmpPubsList;
                        //Set Editions List
                        mEditions = tmpEditionList;

                        //Check for optional nodes
                        //Save if not null
                        String customerId = jObject.optString(AMEMBER_CUSTOMERID);
                        // An empty or missing customer id leaves the earlier value in place.
                        if(!TextUtils.isEmpty(customerId)){
                            mCustomerID = customerId;
                        }

                        //Tokens don't need to be null checked, they can be saved at anytime.
                        mAccessT = jObject.optString(AMEMBER_TOKEN);
                        // optString gives "" for a missing key, so both tokens may end up empty;
                        // login and saveUserCredentials treat empty the same as absent.
                        mRefreshT = jObject.optString(AMEMBER_REFRESH);

                        //TTL is in minutes; a missing or zero value falls back to 1 minute
                        int tmpTTL = jObject.optInt(AMEMBER_TTL);
                        // Only zero is replaced; a negative ttl is kept and gives an expiry that
                        // has already passed.
                        if(tmpTTL == 0){
                            tmpTTL = 1;

                        }
                        // The expiry is computed on this device from the ttl; no absolute date is
                        // read from the reply.
                        mTimeToLive = tmpTTL;

                        //Set Expiry in format used to persist and global format for consistency
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                        // Example: a ttl of 30 adds 30 * 60000 = 1,800,000 ms to the current time;
                        // the long literal keeps large ttl values from overflowing int.
                        long future = System.currentTimeMillis() + (mTimeToLive * 60000L);
                        String expires = formatter.format(new Date(future));
                        // Formatting to text and parsing back below drops the milliseconds, so the
                        // stored and in-memory expiry agree.
                        mRawExpiryDate = expires;

                        //Verify that the epub has rights
                        if(mRawExpiryDate != null && !mRawExpiryDate.isEmpty() &&
                                ((mPublications != null && mPublications.size() > 0) ||
                                        ((mEditions != null && mEditions.size() > 0) ||
                                                isAppLevelLock()))){

                            // Access needs at least one publication, at least one edition, or an
                            // app-level unlock in the config; the expiry check always passes
                            // because it was just set.
                            mExpiryDate = Calendar.getInstance();
                            mExpiryDate.setTime(formatter.parse(mRawExpiryDate));

                            //Check If they have access to the early access content
                            if(mOverrideUrl){
                                // A missing flag counts as false, giving NORMAL.
                                setLoginState(jObject.optBoolean(AMEMBER_EARLYACCESS,false));
                            }

                            // Credentials are saved before isLoggedIn is set, and isLoggedIn must
                            // be true before the next call because obtainAmemberProductsList
                            // checks it.
                            saveUserCredentials();

                            isLoggedIn = true;

                            //If we have been logged in with success obtain amember product list
                            obtainAmemberProductsList();

                            // Success is reported after the products request has only been
                            // started, so the product list may still be null in the callback.
                            if(mExternalListener != null){
                                mExternalListener.successful();
                            }

                            isVerifyingLogin = false;
                            return;
                        } else{
                            // Access was granted, but with no publications, no editions and no
                            // app-level unlock this counts as bad credentials, and the session is
                            // cleared.
                            logout();

                            if(mExternalListener != null){
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                            }

                            isVerifyingLogin = false;
                            return;
                        }

                    } else{
                        // access false or missing: the session is cleared and the reason is taken
                        // from errorMessage.
                        logout();

                        if(mExternalListener != null){
                            String customMsg = jObject.optString(AMEMBER_ERRORMSG);

                           // The match ignores case and looks for a substring, so any message
                           // containing "device limit exceeded" maps to FAILED_LIMIT_EXCEEDED.
                           if(!TextUtils.isEmpty(customMsg) && customMsg.toLowerCase().contains("device limit exceeded")){
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_LIMIT_EXCEEDED, null);
                            } else if(!TextUtils.isEmpty(customMsg)){
                                mExternalListener.failed(LOGIN_FAILURE.FAILED_CUSTOM, customMsg);
                           } else {
                               // With no external listener this branch is skipped and control
                               // falls to the default block below, which logs out again and clears
                               // isVerifyingLogin.
                               mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                           }

                            isVerifyingLogin = false;
                            return;
                        }
                    }
                }
            }

            //Default result is a failure
            logout();

            // The default for a null response, a status other than 200 or an empty body.
            if(mExternalListener != null) {
                mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION, null);
            }

            isVerifyingLogin = false;

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Callers get null and must use the fields of this class instead.
     */
    @Override
    public LoginResponse getLoginResponse() {
        //No Login response object for AmemberPro. So return null.
        return null;
    }

    /**
     * Restores a saved session from preferences and then hands over to verifyLogin, which either
     * reports success or logs in again if the expiry has passed.
     */
    @Override
    public void loadUserCredentials() {

        try{
            SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", 0);

            // A session is restored only when all four keys are present; otherwise
            // FAILED_NO_USERNAME is reported.
            if(prefs.contains("expiryDate") && prefs.contains("user") &&
                    prefs.contains("publications") && prefs.contains(AMEMBER_EDITIONS)) {
                mAccessT = prefs.getString("token", null);
                mRefreshT = prefs.getString("refreshToken", null);
                mUser = prefs.getString("user", null);
                mPassword = prefs.getString("password", null);
                // Stored arrays are JSON text from saveUserCredentials, e.g. "[]" when nothing was
                // granted.
                publicationsObj = new JSONArray(prefs.getString("publications", null));
                editionsObj = new JSONArray(prefs.getString(AMEMBER_EDITIONS, null));

                ArrayList<String> tmpPubsList = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(publicationsObj);
                mPublications = tmpPubsList;

                // The same rights rule as parseResponse; with no rights the method returns
                // silently, sends no callback and leaves isLoggedIn unchanged.
                if((publicationsObj != null && publicationsObj.length() > 0) ||
                        ((editionsObj != null && editionsObj.length() > 0) || isAppLevelLock())) {
                    mRawExpiryDate = prefs.getString("expiryDate", null);

                    //Setup Array list
                    ArrayList<String> tmpEditionList = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(editionsObj);
                    mEditions = tmpEditionList;
                    // "-1" marks a customer id that was never saved.
                    mCustomerID = prefs.getString(AMEMBER_CUSTOMERID, "-1");
                    //Check If they have access to the early access content
                    setLoginState(prefs.getString(AMEMBER_EARLYACCESS, LoginState.NONE.name()));

                    //Set Logged in
                    isLoggedIn = true;

                    // This runs only after isLoggedIn is set, so a re-login that follows from an
                    // expired session can fetch products.
                    verifyLogin();
                }
            } else{
                // Only a missing key leads here; a restored session with no rights gets no
                // callback.
                if (mExternalListener != null) {
                    mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
                }
            }
        }catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the session to the same preferences file that loadUserCredentials reads; apply()
     * writes asynchronously.
     */
    @Override
    protected void saveUserCredentials() {
        try{
            SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", 0);
            SharedPreferences.Editor editor = prefs.edit();
            //No password: a later login sends the refresh token
            editor.putString("user", mUser);

            // Tokens are written only when non-empty, so an empty reply value leaves any earlier
            // saved token in the file.
            if(!TextUtils.isEmpty(mAccessT)){
                editor.putString("token", mAccessT);
            }

            if(!TextUtils.isEmpty(mRefreshT)){
                editor.putString("refreshToken", mRefreshT);
            }

            // The expiry text from parseResponse is what hasAuthorisationExpired checks after a
            // restore.
            editor.putString("expiryDate", mRawExpiryDate);
            // String.valueOf writes "null" for a null array; parseResponse always sets both arrays
            // before calling this.
            editor.putString("publications", String.valueOf(publicationsObj));
            editor.putString(AMEMBER_EDITIONS, String.valueOf(editionsObj));

            editor.putString(AMEMBER_CUSTOMERID, mCustomerID);

            // earlyAccess is null only before the first logout or state change, and in that case
            // no key is written.
            if(earlyAccess != null){
                editor.putString(AMEMBER_EARLYACCESS, earlyAccess.name());
            }

            editor.apply();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the parent state first and then this class's tokens, expiry, access lists and
     * products, which stops receipt processing from finding product matches.
     */
    @Override
    public void logout() {
        super.logout();
        try{
            mRawExpiryDate = null;
            mExpiryDate = null;
            mAccessT = null;
            mRefreshT = null;
            mTimeToLive = -1;

            //Reset our content related variables
            mPublications.clear();
            // The lists are cleared in place, so callers holding a reference to mPublications or
            // mEditions see them empty too.
            mEditions.clear();
            publicationsObj = null;
            editionsObj = null;
            mCustomerID = null;
            // Reset to NONE rather than null, so a later save writes the key.
            earlyAccess = LoginState.NONE;

            //Clear amember products list
            mProductsList = null;

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks one id against the granted publications when isPubId is true, and against the
     * editions otherwise; the match is exact and case-sensitive, so "Pub1" does not match "pub1".
     */
    public boolean canAccess(String iPubOrEditionId, boolean isPubId){
        ArrayList<String> tmpList;
        if(isPubId){
            tmpList = mPublications;
        } else{
            tmpList = mEditions;
        }

        return tmpList != null && tmpList.contains(iPubOrEditionId);
    }

    /**
     * Uses only the stored expiry; with no expiry text nothing happens and no callback is made.
     */
    @Override
    public void verifyLogin(String... idsToCheck) {
        try{
            if(!TextUtils.isEmpty(mRawExpiryDate)){
                //Confirm if expired
                //If expired retrigger a login process
                if(hasAuthorisationExpired()){
                    // An expired session starts a full login with the granted publications as ids
                    // to check, and the result arrives through parseResponse.
                    login(mUser, mPassword, mExternalListener, mPublications.toArray(new String[mPublications.size()]));
                } else{
                    // Still within its ttl: success is reported without a network call.
                    if(mExternalListener != null){
                        mExternalListener.successful();
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts from true, so an empty expiry or a parse failure counts as expired.
     */
    @Override
    public boolean hasAuthorisationExpired() {
        boolean hasAuthTimedOut = true;
        try{
            if(!TextUtils.isEmpty(mRawExpiryDate)){
                // Also refreshes mExpiryDate as a side effect.
                mExpiryDate = Calendar.getInstance();
                SimpleDateFormat expiryFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date expiryDate = expiryFormat.parse(mRawExpiryDate);
                mExpiryDate.setTime(expiryDate);

                //Check against current time
                if(Calendar.getInstance().getTimeInMillis() < mExpiryDate.getTimeInMillis()){
                    // Example: expiry 12:30:00 and now 12:29:59 gives not expired; at 12:30:00 or
                    // later it is expired.
                    hasAuthTimedOut = false;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return hasAuthTimedOut;
    }

    /**
     * Check if the current app config has a app level access enabled
     * @return true if app has access granted at app level in this config
     */
    protected boolean isAppLevelLock(){

        // Only an unlocks map that holds the key "app" counts; a null or empty map returns false.
        boolean hasLock = false;

        try {
            if(mModuleConfig != null && mModuleConfig.mUnlocks != null && mModuleConfig.mUnlocks.size() > 0){
                //Check for app level lock
                return mModuleConfig.mUnlocks.containsKey("app");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return hasLock;
    }


    /**
     * Set the loginstate based on a boolean
     * @param isEarlyAccess true if is early access
     */
    private void setLoginState(boolean isEarlyAccess){
        // Maps true to EARLY and false to NORMAL, then stores through the string overload.
        String state;
        if(isEarlyAccess){
            state = LoginState.EARLY.name();
        }
        else{
            state = LoginState.NORMAL.name();
        }
        setLoginState(state);
    }

    /**
     * Sets the login state based on a String representation of said state (non case-sensitive)
     * @param state
     */
    private void setLoginState(String state){
        // Compares names without regard to case, e.g. "early" gives EARLY; any other string gives
        // NONE, and a null string throws.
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

    /**
     * Specific register external listener for processing register result
     * @param regData
     * @param regListener
     * @param pubsToUnlock Ids of publications to unlock with this purchase
     */
    @Override
    public void registerUser(final HashMap<String, String> regData, Listeners.Listener_SubscriptionRegister regListener, String... pubsToUnlock) {
        // Step one of two: asks for a registration token for one publication, and
        // registerUserWithTooken sends the form data.
        try {
            if(regData != null){
                // Stored in a field so the later asynchronous steps can report to this listener.
                mExternalRegisterListener = regListener;
                mSubscriptionPoster = new SimplePoster();

                //If custom pub code has been passed in use that
                String pubGuid = "50f08b01-57fe-41f5-b9c5-4cc38a883fef";
                // Only the first id is used; a fixed publication id applies when none is passed.
                if(pubsToUnlock != null && pubsToUnlock.length > 0){
                    pubGuid = pubsToUnlock[0];
                }

                //This request generates a token to submit to the second part of the integration.
                String registerTokenUrl = mRegisterAccessUrl.replace("{PUBGUID}", pubGuid);

                // The token request sets only the URL and the listener, so it carries no form data
                // and no headers.
                mSubscriptionPoster.mUrl = registerTokenUrl;
                mSubscriptionPoster.mListener = new SimpleHttp.HttpResponseListener() {
                    @Override
                    public void finished(SimpleResponse aResponse) {
                        // regData is captured by the listener and passed on to the second step.
                        registerUserWithTooken(regData, aResponse);
                    }

                    @Override
                    public void cancelled() {
                        // A cancelled token request is reported as FAILED_BAD_RESPONSE through
                        // registerUserResult.
                        registerUserResult(null);
                    }
                };
                mSubscriptionPoster.execute();
            } else{
                // Null registration data goes to the parent class.
                super.registerUser(regData, regListener, pubsToUnlock);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Register user method that consumes the response of the first part of the integration
     * and uses it to process the second
     * @param regData register fields
     * @param aResponse response from first part of integration register token request
     */
    protected void registerUserWithTooken(final HashMap<String, String> regData, SimpleResponse aResponse) {
        // Step two: reads AccessToken from the token reply and posts the registration fields with
        // it as a bearer header.
        try {
            // A null response, a status other than 200 or an empty body falls to
            // FAILED_BAD_RESPONSE below.
            if(aResponse != null && aResponse.mStatusCode == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(aResponse.mContent)){

                String accessToken = "";

                //Parse response and see if we have a access token
                JSONTokener parser = new JSONTokener(aResponse.mContent);
                // nextValue may yield a string, an array or a number; only an object is searched
                // for the token.
                Object obj = parser.nextValue();

                if(obj instanceof JSONObject){
                    JSONObject jObject = (JSONObject)obj;

                    accessToken = jObject.optString("AccessToken");
                }

                // A missing or empty token also ends in FAILED_BAD_RESPONSE.
                if(!TextUtils.isEmpty(accessToken)){
                    // A copy of regData, so the caller's map is not tied to the request.
                    final HashMap<String, String> pubsFormContent = new HashMap<>();
                    pubsFormContent.putAll(regData);

                    mSubscriptionPoster = new SimplePoster();

                    // Built once and reused by later registrations; both outcomes go to
                    // registerUserResult.
                    if(mRegisterListener == null){
                        mRegisterListener = new SimpleHttp.HttpResponseListener() {
                            @Override
                            public void finished(SimpleResponse aResponse) {
                                registerUserResult(aResponse);
                            }

                            @Override
                            public void cancelled() {
                                registerUserResult(null);
                            }
                        };
                    }

                    mSubscriptionPoster.mUrl = mRegisterUrl;

                    HashMap<String, String> headers = new HashMap<>();
                    // Example: a token "abc" is sent as "Authorization: Bearer abc".
                    headers.put("Authorization", "Bearer " + accessToken);
                    mSubscriptionPoster.mCustomHeaders = headers;

                    mSubscriptionPoster.mListener = mRegisterListener;
                    // Sent as form fields, unlike the JSON body of the login request.
                    mSubscriptionPoster.mFormContent = pubsFormContent;
                    mSubscriptionPoster.execute();
                    // Returns so that the failure callback below runs only when no request was
                    // sent.
                    return;
                }
            }

            // Reached when there is no usable token.
            if(mExternalRegisterListener != null){
                mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_BAD_RESPONSE, null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * End result of the private register process processes errors/success to craft
     * a response to the public facing class listener
     * @param aResponse response received from second part of integration
     */
    protected void registerUserResult(SimpleResponse aResponse){
        // Final step of registration: a 200 or 201 reply counts as success, and otherwise the
        // error JSON is turned into a message.
        try {
            //If response isn't null and successful then process the response
            if(aResponse != null){
                //If OK or CREATED
                if(aResponse.mStatusCode == HttpURLConnection.HTTP_OK || aResponse.mStatusCode == HttpURLConnection.HTTP_CREATED){
                    // An empty success body is accepted without parsing.
                    if(!TextUtils.isEmpty(aResponse.mContent)){
                        //The body is only parsed; an invalid body ends here without a callback
                        JSONTokener parser = new JSONTokener(aResponse.mContent);
                        parser.nextValue();
                    }

                    // Success carries no data from the body.
                    if(mExternalRegisterListener != null){
                        mExternalRegisterListener.successful();
                    }

                    return;
                } else if(!TextUtils.isEmpty(aResponse.mContent)){
                    // Error bodies are parsed only for statuses other than 200 and 201.
                    JSONTokener parser = new JSONTokener(aResponse.mContent);
                    // A body that is not valid JSON throws, and the catch ends the flow with no
                    // callback.
                    Object obj = parser.nextValue();

                    //Object returned error JSON message
                    if(obj instanceof JSONObject){
                        JSONObject jObject = (JSONObject)obj;

                        // optString gives "" when message is missing.
                        String message = jObject.optString("message");
                        String errorMsg = "";

                        // hint maps field names to messages and takes priority over message.
                        JSONObject hintObj = jObject.optJSONObject("hint");

                        if(hintObj != null){
                            // Keys come in whatever order JSONObject iterates them.
                            Iterator<String> keys = hintObj.keys();
                            int count = 0;
                            while(keys.hasNext()){
                                // Values that are not strings are skipped but still counted.
                                Object hint = hintObj.get(keys.next());
                                if(hint instanceof String){
                                    // Example: hints {a:"x", b:"y"} give "x</br>y".
                                    if(count == 0){
                                        errorMsg = (String)hint;
                                    } else {
                                        //Add new line for next message
                                        errorMsg += "</br>" + hint;
                                    }
                                }

                                // The count moves on for every key, whether or not its value was
                                // used.
                                count++;
                            }
                        }

                        // Joined hints are reported first, and the message is used only when no
                        // hint text was found.
                        if(!TextUtils.isEmpty(errorMsg)){
                            if(mExternalRegisterListener != null){
                                mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_ERRORMSG, errorMsg);
                            }

                            return;
                        } else if(!TextUtils.isEmpty(message)){
                            if(mExternalRegisterListener != null){
                                mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_ERRORMSG, message);
                            }

                            return;
                        }
                    }
                }
            }

            // Reached for a null response, an error with an empty body, or an error JSON with
            // neither a message nor string hints.
            if(mExternalRegisterListener != null){
                mExternalRegisterListener.failed(REGISTER_FAILURE.FAILED_BAD_RESPONSE, null);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Store a new google iap receipt
     */
    @Override
    public void handlePaymentReceipt(PS_PurchaseReceipt iReciept){

        //If we have a receipt
        if (iReciept != null) {
            // Stores the receipt in preferences by product id, replacing any earlier entry for the
            // same id, so a receipt survives until the server confirms it.
            try{
                String productId = iReciept.productId;
                // A null token is stored as an empty string.
                String purchaseToken = iReciept.token != null ? iReciept.token : "";
                JSONArray mProductSKUs;

                //Store skus to prefs
                SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", 0);

                // Stored value: a JSON array of {productId, token} objects.
                if (prefs.contains("receiptpoductskus")) {
                    String jsonString = prefs.getString("receiptpoductskus", "");
                    mProductSKUs = new JSONArray(jsonString);
                } else {
                    mProductSKUs = new JSONArray();
                }

                //Check if the SKU has been added already, if it has remove it
                int skuIndex = -1;
                // When several entries match, the loop keeps the last index, and only that one is
                // removed.
                int length = mProductSKUs.length();
                for (int i = 0; i < length; i++) {
                    JSONObject o = mProductSKUs.optJSONObject(i);
                    String tmpProductId = o.optString("productId");

                    // The match here is case-sensitive, while onReceiptHandlerSuccess ignores
                    // case.
                    if (!TextUtils.isEmpty(tmpProductId) && tmpProductId.equals(productId)) {
                        skuIndex = i;
                    }
                }

                if (skuIndex != -1) {
                    mProductSKUs.remove(skuIndex);
                }

                JSONObject jObj = new JSONObject();
                jObj.put("productId", productId);
                jObj.put("token", purchaseToken);
                // The new entry goes to the end, so with the stack order it is handled first in
                // the next pass.
                mProductSKUs.put(jObj);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("receiptpoductskus", mProductSKUs.toString());
                // commit() writes synchronously, so the entry is on disk before the products
                // request reads it back.
                editor.commit();

                //If we are logged in refresh the products list
                if (isLoggedIn) {
                    // When logged out, the receipt waits until the next successful login fetches
                    // products and starts a pass.
                    obtainAmemberProductsList();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Obtain a list of AmemberProProducts from their api
     * Run a Get
     * Send the access token as a Bearer Authorization header
     */
    protected void obtainAmemberProductsList(){
        // Starts the products request; handleProductsLists takes both outcomes and a successful
        // parse leads to receipt processing.
        try{
            // Needs both the login flag and an access token; parseResponse sets the flag just
            // before calling this.
            if(isLoggedIn && !TextUtils.isEmpty(mAccessT)){

                mSubscriptionGetter = new SimpleGetter();
                SimpleHttp.HttpResponseListener productsListener = new SimpleHttp.HttpResponseListener() {
                    @Override
                    public void finished(SimpleResponse aResponse) {
                        handleProductsLists(aResponse);
                    }

                    @Override
                    public void cancelled() {
                        // A cancelled request is passed on as null, which handleProductsLists
                        // ignores.
                        handleProductsLists(null);
                    }
                };

                mSubscriptionGetter.mUrl = mProductsListUrl;
                mSubscriptionGetter.mListener = productsListener;

                HashMap<String, String> headers = new HashMap<>();
                // The access token is sent as a bearer header; the request has no body.
                headers.put("Authorization", "Bearer " + mAccessT);
                mSubscriptionGetter.mCustomHeaders = headers;

                mSubscriptionGetter.execute();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Process the handling of a Amember Productlist get response
     * @param aResponse
     */
    protected void handleProductsLists(SimpleResponse aResponse){
        // Accepts 200 or 201 with a body; the products sit under the data array of an object
        // reply.
        try{
            if(aResponse != null && (aResponse.mStatusCode == HttpURLConnection.HTTP_OK || aResponse.mStatusCode == HttpURLConnection.HTTP_CREATED) && !TextUtils.isEmpty(aResponse.mContent)) {

                //Parse response and read the products list
                JSONTokener parser = new JSONTokener(aResponse.mContent);
                Object obj = parser.nextValue();

                if (obj instanceof JSONObject) {
                    JSONObject jObject = (JSONObject) obj;
                    JSONArray products = jObject.optJSONArray("data");

                    if (products != null) {
                        // The parsed list replaces any earlier one.
                        mProductsList = new AmemberProParser().parseAmemberProductsList(products);

                        // Any non-null list starts a pass; with an empty list no receipt matches,
                        // so nothing is queued.
                        if (mProductsList != null) {
                            //If we have products but haven't done a check for outstanding purchases lets do it
                            checkPurchaseReciepts(true);
                        }
                    }

                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queue a batch of GooglePlay purchases to check
     * Run a post for each to check for confirmation
     */
    protected void checkPurchaseReciepts(boolean fetch){
        // With fetch true it builds the stack from stored receipts and starts the first; with
        // fetch false it handles the next item or ends the pass.
        try{
            if(fetch){
                //Read stored skus from prefs
                SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", 0);
                // A missing key gives an empty array, so no pass starts.
                JSONArray mProductSKUs = new JSONArray();

                if(prefs.contains("receiptpoductskus")){
                    String jsonString = prefs.getString("receiptpoductskus", "");
                    mProductSKUs = new JSONArray(jsonString);
                }

                int length = mProductSKUs.length();
                if(length > 0){

                    // A new pass replaces any stack already in use, so receipts left in an older
                    // pass are dropped from it but remain in storage.
                    toProcess = new Stack<>();

                    for(int i = 0; i < length; i++){
                        JSONObject o = mProductSKUs.optJSONObject(i);

                        String playskuproductid = o.optString("productId");
                        String token = o.optString("token");

                        // Maps the store product id to a server product id through the product
                        // list; an empty result means no match.
                        String amemberId = getAmemberProductId(playskuproductid);

                        // Receipts without a match are skipped but stay stored for a later pass.
                        if(!TextUtils.isEmpty(amemberId)){
                            PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
                            receipt.productId = playskuproductid;
                            // orderId is reused here to carry the server product id that
                            // postReceiptId reads.
                            receipt.orderId = amemberId;
                            receipt.token = token;
                            toProcess.add(receipt);
                        }
                    }

                    // Only the first item is started here; each later one is popped from a
                    // response callback.
                    if(!toProcess.empty()){
                        checkPurchaseReciepts(false);
                    }

                }
            } else {
                if(toProcess != null){
                    // An empty stack ends the pass by setting it to null, so later calls with
                    // fetch false do nothing.
                    if(toProcess.empty()){
                        toProcess = null;
                    } else{
                        // Pops the last pushed receipt, so stored receipts run in reverse order.
                        postReceiptId(toProcess.pop());
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Check local AmemberPro products list if we can find a match for the productId
     * @param playStoreId
     * @return String amemberId else an empty string
     */
    protected String getAmemberProductId(String playStoreId){
        // Looks for a product whose title equals the store id, ignoring case, and returns its
        // numeric id as a string, e.g. title "sku_month" with id 7 gives "7".
        try{
            // An empty id or an empty or null product list gives "".
            if(!TextUtils.isEmpty(playStoreId) && mProductsList != null && mProductsList.size() > 0){
                for(AmemberProProduct product : mProductsList){
                    if(product.title.equalsIgnoreCase(playStoreId)){
                        return Integer.toString(product.productid);
                    }
                }

                // In dev builds, an id with no match falls back to the product titled with the
                // configured default id.
                if(mContext.getResources().getBoolean(R.bool.build_isDev)){
                    for(AmemberProProduct product : mProductsList){
                        if(product.title.equalsIgnoreCase(mContext.getResources().getString(R.string.productid_default_id))){
                            return Integer.toString(product.productid);
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // "" means no match, and checkPurchaseReciepts skips the receipt.
        return "";
    }

    /**
     * Run a POST on the AmemberPro Server with the matching amember product id to create an invoice
     * @param iPurchaseReceipt
     */
    protected void postReceiptId(final PS_PurchaseReceipt iPurchaseReceipt){
        // Creates an invoice for one receipt by posting the server product id;
        // receiptHandlerResult gets the reply.
        try{
            // Holds the server product id placed here by checkPurchaseReciepts, not a store order
            // id.
            String amemberProductId = iPurchaseReceipt.orderId;

            HashMap<String, String> pubsFormContent = new HashMap<>();
            // One product, posted as the form field products[0][product_id], with its id trimmed.
            pubsFormContent.put("products[0][product_id]", amemberProductId.trim());
            // Fixed payment system id sent with every invoice.
            pubsFormContent.put("paysys_id", "google-iap");
            mSubscriptionPoster = new SimplePoster();

            //A listener for this receipt
            mReceiptListener = new SimpleHttp.HttpResponseListener() {
                @Override
                public void finished(SimpleResponse aResponse) {
                    // The receipt is captured so the charge step can send its purchase token.
                    receiptHandlerResult(iPurchaseReceipt, aResponse);
                }

                @Override
                public void cancelled() {
                    // A cancelled request is handled as a failed one: the receipt stays and the
                    // pass moves on.
                    receiptHandlerResult(iPurchaseReceipt, null);
                }
            };

            mSubscriptionPoster.mUrl = mReceiptUrl;

            HashMap<String, String> headers = new HashMap<>();
            // Bearer header from the current access token.
            headers.put("Authorization", "Bearer " + mAccessT);
            mSubscriptionPoster.mCustomHeaders = headers;

            mSubscriptionPoster.mListener = mReceiptListener;
            mSubscriptionPoster.mFormContent = pubsFormContent;
            mSubscriptionPoster.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Process result of a processed receipt
     * @param iPurchaseReceipt
     * @param aResponse
     */
    protected void receiptHandlerResult(final PS_PurchaseReceipt iPurchaseReceipt, SimpleResponse aResponse){
        // Charges the invoice from the invoice reply with the purchase token, then hands the
        // result to onReceiptHandlerSuccess.
        try{
            if(aResponse == null || (aResponse.mStatusCode != HttpURLConnection.HTTP_OK && aResponse.mStatusCode != HttpURLConnection.HTTP_CREATED)){
                //No invoice: the receipt stays stored, move to the next one
                checkPurchaseReciepts(false);
                return;
            }

            //Charge the returned invoice on the amember account using the purchase token
            HashMap<String, String> pubsFormContent = new HashMap<>();
            // An empty or invalid body throws here, and the catch below ends the pass without
            // moving to the next receipt.
            JSONTokener parser = new JSONTokener(aResponse.mContent);
            Object obj = parser.nextValue();
            String token = iPurchaseReceipt.token;
            // Stays -1 only when the reply is not an object or has no data; a data object without
            // invoice_id gives 0 from optInt.
            int transId = -1;
            String chargeAmemberUrl = mProductsChargeUrl;

            if(obj instanceof JSONObject){
                JSONObject jObject = (JSONObject)obj;
                JSONObject data = jObject.optJSONObject("data");
                if(data != null){
                    transId = data.optInt("invoice_id");
                }
            }

            // Example: invoice_id 512 turns .../invoice/[invoice_id]/charge into
            // .../invoice/512/charge.
            chargeAmemberUrl = chargeAmemberUrl.replace("[invoice_id]", transId + "");

            // The purchase token stored with the receipt is the only form field of the charge.
            pubsFormContent.put("token", token);
            mSubscriptionPoster = new SimplePoster();

            //A listener for this receipt
            mChargeListener = new SimpleHttp.HttpResponseListener() {
                @Override
                public void finished(SimpleResponse aResponse) {
                    // Every finished response goes to onReceiptHandlerSuccess whatever its status
                    // code, so the receipt is removed once the charge request completes.
                    onReceiptHandlerSuccess(iPurchaseReceipt, aResponse);
                }

                @Override
                public void cancelled() {
                    //Not charged: the receipt stays stored, move to the next one
                    checkPurchaseReciepts(false);
                }
            };

            //Move to a charge listener
            HashMap<String, String> headers = new HashMap<>();
            // The same bearer header as the invoice request.
            headers.put("Authorization", "Bearer " + mAccessT);
            mSubscriptionPoster.mCustomHeaders = headers;

            mSubscriptionPoster.mUrl = chargeAmemberUrl;
            mSubscriptionPoster.mListener = mChargeListener;
            mSubscriptionPoster.mFormContent = pubsFormContent;
            mSubscriptionPoster.execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Google Play Receipt was successfully sent to amember Pro
     * To prevent error loop remove from stored sku's and move to the next item to process
     * @param iPurchaseReceipt
     * @param aResponse
     */
    protected void onReceiptHandlerSuccess(PS_PurchaseReceipt iPurchaseReceipt, SimpleResponse aResponse){

        // Removes the charged receipt from storage so it is not sent again, then continues the
        // pass.
        try{
            String productId = iPurchaseReceipt.productId;

            //Retrieve previous Product Sku's
            SharedPreferences prefs = mContext.getSharedPreferences("sollaRioLogin", 0);

            // Starts empty, so a missing key or unreadable JSON leaves nothing to remove.
            JSONArray mProductSKUs = new JSONArray();

            if(prefs.contains("receiptpoductskus")){
                String jsonString = prefs.getString("receiptpoductskus", "");

                // Bad stored JSON is only printed here so that the pass still moves on to the next
                // receipt.
                try {
                    mProductSKUs = new JSONArray(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The file is rewritten only when there were entries; in both cases the next receipt
            // is handled afterwards.
            if(mProductSKUs.length() > 0){
                int length = mProductSKUs.length();
                int skuIndex = -1;
                for(int i = 0; i < length; i++){
                    String tmpProductId = mProductSKUs.optJSONObject(i).optString("productId");
                    // The match ignores case, and as in handlePaymentReceipt only the last
                    // matching entry is removed.
                    if(!TextUtils.isEmpty(tmpProductId) && tmpProductId.equalsIgnoreCase(productId)){
                        skuIndex = i;
                    }
                }

                if(skuIndex != -1){
                    mProductSKUs.remove(skuIndex);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("receiptpoductskus", mProductSKUs.toString());
                // commit() writes synchronously, so the removal is on disk before the next receipt
                // starts.
                editor.commit();

            }

            //Run next item to process
            checkPurchaseReciepts(false);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * NULL for Amember Pro as it doesn't use a user class
     * @return
     */
    @Override
    public SubscriptionUser getUser() {
        // Callers get null and read the user through the fields of this class instead.
        return null;
    }

}
