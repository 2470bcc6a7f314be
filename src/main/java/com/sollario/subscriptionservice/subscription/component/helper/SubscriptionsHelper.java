/*
 * Manages the configured subscription and login back ends as one unit. loadConfig turns each
 * configured module that has an unlock map into one SubscriptionService, stores it in mServices
 * under a service-type key, and tells the listener which features need a login. Each service then
 * loads its stored credentials and reports to the shared mLoginListener, which counts both
 * outcomes in mServicesChecked. When that count reaches the module total, it detaches itself from
 * the services and signals ready. Login and registration copy the map into mServiceStack and try
 * one service at a time, moving on after certain failures. The access, expiry and login queries
 * scan mServices, so the first match follows HashMap iteration order.
 */
package com.sollario.subscriptionservice.subscription.component.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginAttempt;
import com.sollario.subscriptionservice.subscription.object.RegisterAttempt;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_Subscriptions;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.acs.ACS_Service;
import com.sollario.subscriptionservice.subscription.service.thirdparty.amember.AmemberProService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.GoogleService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.ifj.IFJService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.mergedfinns.Merged_Finns_Service;
import com.sollario.subscriptionservice.subscription.service.thirdparty.mg2.MG2_Service;
import com.sollario.subscriptionservice.subscription.service.thirdparty.oauth.OauthService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioCustomService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.piano.PianoService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.pianosdk.PianoSdkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class SubscriptionsHelper {
    //-- Strings
    public static final String PUB_PREFIX = "pub:";
    public static final String UNLOCKS_APP = "app";
    public static final String UNLOCKS_READER = "reader";
    public static final String UNLOCKS_READER2 = "edition";
    public static final String UNLOCKS_COMMENTS = "comments";
    public static final String UNLOCKS_ARTICLE = "selectedArticle";
    /**
     * hasLogin returns this exact constant when no service is logged in, and both logout methods
     * skip it.
     */
    public static final String SERVICE_NONE = "noLogin";
    public static final String COMMENT_AUTH_NONE = "notAuthed";
    public static final String COMMENT_AUTH_COOKIE = "authViaCookies";
    public static final String SERVICE_SOLLARIO = "SollaRio";
    public static final String SERVICE_SUBSCRIPTION = "Payments";
    public static final String SERVICE_SUBSCRIPTION_EXT = "PaymentsExternal";
    public static final String SERVICE_WEBCIRIX = "WebCirix";
    public static final String SERVICE_PAYWAY = "PayWay";
    public static final String SERVICE_ACS = "ACS";
    public static final String SERVICE_MG2 = "MG2";
    public static final String SERVICE_TULO = "tulo";
    public static final String SERVICE_IFJ = "IFJModule";
    /**
     * The module type "Oauth" is what creates the PianoService, and that service is stored under
     * this same key.
     */
    public static final String SERVICE_PIANO = "Oauth";
    public static final String SERVICE_AMEMBER = "Amember";
    /**
     * Only a map key. The config type stays SERVICE_SOLLARIO, and mUsesSollaRioCustom decides
     * whether the custom service is created and stored here.
     */
    public static final String SERVICE_PAGESUITECUSTOM = "SollaRioCustom";
    public static final String SERVICE_PIANOSDK = "PianoSDK";
    /**
     * Only a map key. WebCirix, PayWay and tulo modules are all stored under it, and no module
     * type is compared against it in loadConfig.
     */
    public static final String SERVICE_MERGED_FINNS = "Merged_Finns";
    //-- Objects
    public HashMap<String, SubscriptionService> mServices;
    public AppConfig_Subscriptions mSubscriptionsConfig;
    /**
     * Given to the Google-backed service and consulted directly by canAccessEdition.
     */
    public PaymentsHelper mPaymentsHelper;
    //-- Variables / Internal
    public boolean mUsesSollaRioCustom = false;
    protected Listeners.Listener_Services mServicesListener;
    protected Listeners.Listener_SubscriptionLogin mLoginListener;
    /**
     * Holds only the latest attempt. A new login call replaces it, and the shared attempt listener
     * and attemptLogin read whatever is stored here at callback time.
     */
    protected LoginAttempt mLoginAttempt;
    protected RegisterAttempt mRegisterAttempt;
    /**
     * Shared by login and registerUser. Starting one of them rebuilds the stack, so whichever call
     * came last owns the remaining services.
     */
    protected Stack<SubscriptionService> mServiceStack;
    /**
     * Counts modules that have finished start-up, whether they succeeded or failed. Only
     * mLoginListener increments it and compares it with the module total.
     */
    protected int mServicesChecked = 0;
    //-- Variables / Calling
    protected Context mContext;


    /**
     * Builds no services itself; loadConfig must follow for mServices to hold anything. Any
     * exception is printed and swallowed, so a half-built helper is possible.
     */
    public SubscriptionsHelper(Application appContext, PaymentsHelper paymentsHelper, Listeners.Listener_Services servicesListener) {
        try {
            mContext = appContext;

            mServices = new HashMap<>();
            mPaymentsHelper = paymentsHelper;
            mServicesListener = servicesListener;
            // The same listener instance is handed to every service loadConfig creates, except
            // Piano, which wraps it. Modules without unlocks and PaymentsExternal modules call it
            // directly so that they still count.
            mLoginListener = new Listeners.Listener_SubscriptionLogin() {
                @Override
                public void successful() {
                    try {
                        mServicesChecked++;
                        // Falls back to 1 when there is no module list. With a list of three
                        // modules, ready fires on the third callback, whatever mix of successes
                        // and failures the three were.
                        int size = 1;
                        if (mSubscriptionsConfig.mModules != null) {
                            size = mSubscriptionsConfig.mModules.size();
                        }
                        if (mServicesChecked == size) {
                            // Detaches every service before signalling ready, so later callbacks
                            // from those services no longer reach this counter.
                            removeListenerFromService();

                            if (mServicesListener != null) {
                                mServicesListener.ready();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A failure counts exactly like a success, so a module whose stored credentials
                // are missing or rejected still lets start-up complete.
                @Override
                public void failed(SubscriptionService.LOGIN_FAILURE failReason, String failMessage) {
                    try {
                        mServicesChecked++;
                        int size = 1;
                        if (mSubscriptionsConfig.mModules != null) {
                            size = mSubscriptionsConfig.mModules.size();
                        }
                        if (mServicesChecked == size) {
                            removeListenerFromService();

                            if (mServicesListener != null) {
                                mServicesListener.ready();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each module with a non-null unlock map creates its service, reports capabilities such as
     * hasPayments or usesWebLogin, and then reports which areas need a login. A null config or an
     * empty module list signals ready immediately. Any exception stops the loop and is only
     * printed.
     */
    public void loadConfig(AppConfig_Subscriptions subscriptionsConfig) {
        try {
            if (subscriptionsConfig != null) {

                mSubscriptionsConfig = subscriptionsConfig;

                // Stays true only when no module carries an unlock map.
                boolean done = true;
                if (mSubscriptionsConfig.mModules != null && mSubscriptionsConfig.mModules.size() > 0) {
                    for (AppConfig_SubscriptionModule module : mSubscriptionsConfig.mModules) {
                        // A module without an unlock map creates no service; it is counted
                        // straight away in the else branch.
                        if (module.mUnlocks != null) {
                            done = false;

                            //-- create service for the module specified in config
                            if (module.mType.equalsIgnoreCase(SERVICE_WEBCIRIX)) { // WebCirix is handled by the Merged_Finns service
                                createMergedFinnsService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_PAYWAY) || module.mType.equalsIgnoreCase(SERVICE_TULO)) { // PayWay/Tulo exists as 'Merged_Finns' service.
                                createMergedFinnsService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_SOLLARIO)) {
                                // Both variants are configured through the same SollaRio type but
                                // are stored under different keys.
                                if (mUsesSollaRioCustom) {
                                    createSollaRioCustomService(module);
                                } else {
                                    createSollaRioService(module);
                                }
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_SUBSCRIPTION)) {
                                // The Payments type creates the Google-backed service and reports
                                // payments rather than subscriptions.
                                createSubscriptionService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.hasPayments();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_SUBSCRIPTION_EXT)) {
                                // Creates no service and adds nothing to mServices, yet it still
                                // counts toward the readiness total through the direct successful
                                // call.
                                if (mServicesListener != null) {
                                    mServicesListener.hasPayments();
                                }
                                if (mLoginListener != null)
                                    mLoginListener.successful(); //-- nothing needs to happen to prep PS External -- so count it as a successful login
                            } else if (module.mType.equalsIgnoreCase(SERVICE_ACS)) {
                                createACSService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_MG2)) {
                                // Along with usesSubscriptions, MG2 also reports usesWebLogin.
                                createMG2Service(module);
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                    mServicesListener.usesWebLogin();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_IFJ)) {
                                createIFJService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_PIANO)) {
                                // The Oauth type reports hasPayments, not usesSubscriptions.
                                createPianoOauthService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.hasPayments();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_AMEMBER)) {
                                createAmemberProService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                }
                            } else if (module.mType.equalsIgnoreCase(SERVICE_PIANOSDK)) {
                                // PianoSDK, like MG2, reports both subscriptions and web login.
                                createPianoSdkService(module);
                                if (mServicesListener != null) {
                                    mServicesListener.usesSubscriptions();
                                    mServicesListener.usesWebLogin();
                                }
                            }

                            //-- Update UI by telling the listener especially which unlocks this service requires
                            if (mServicesListener != null) {
                                // Keys are looked up in lower-case form. For example,
                                // UNLOCKS_ARTICLE becomes "selectedarticle", so a config key
                                // spelled "selectedArticle" would not match.
                                if (module.mUnlocks != null && module.mUnlocks.size() > 0) {
                                    // Either the reader key or the edition key marks the reader as
                                    // needing a login.
                                    if (module.mUnlocks.containsKey((UNLOCKS_READER.toLowerCase())) || module.mUnlocks.containsKey(UNLOCKS_READER2.toLowerCase())) {
                                        if (mServicesListener != null)
                                            mServicesListener.readerRequiresLogin();
                                    }
                                    if (module.mUnlocks.containsKey((UNLOCKS_ARTICLE.toLowerCase()))) {
                                        if (mServicesListener != null)
                                            mServicesListener.articlesRequireLogin();
                                    }
                                    if (module.mUnlocks.containsKey((UNLOCKS_APP.toLowerCase()))) {
                                        if (mServicesListener != null)
                                            mServicesListener.appRequiresLogin();
                                    }
                                    if (module.mUnlocks.containsKey((UNLOCKS_COMMENTS.toLowerCase()))) {
                                        if (mServicesListener != null)
                                            mServicesListener.commentsRequiresLogin();
                                    }

                                    // Each "pub:" key is reported separately. The boolean tells
                                    // whether this module is the Payments type. "pub:abc" reports
                                    // "abc"; a bare "pub:" splits to a single element and is
                                    // skipped.
                                    for (String key : module.mUnlocks.keySet()) {
                                        if (key.startsWith(PUB_PREFIX)) {
                                            String[] keys = key.split(":");
                                            if (keys.length > 1) {
                                                mServicesListener.specificPublicationRequiresLogin(keys[1], module.mType.equalsIgnoreCase(SERVICE_SUBSCRIPTION));
                                            }
                                        }
                                    }
                                }
                            }
                        } else { //-- dont listen for login if we dont need any credentials for this service type (E.g 3rd party external)
                            if (mLoginListener != null)
                                mLoginListener.successful();
                        }
                    }
                    // This path is reached when every module in a non-empty list lacked an unlock
                    // map.
                    if (done) { //-- Tell interface this service is ready if theres no modules to use
                        if (mServicesListener != null) {
                            mServicesListener.ready();
                        }
                    }
                } else { //-- Tell interface this service is ready if theres no modules to use
                    if (mServicesListener != null) {
                        mServicesListener.ready();
                    }
                }
            } else { //-- Tell interface this service is ready if theres no config loaded
                if (mServicesListener != null) {
                    mServicesListener.ready();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The listener is attached before loadUserCredentials runs, so any result from that load
     * reaches the readiness counter.
     */
    protected void createSollaRioCustomService(AppConfig_SubscriptionModule module) {
        try {

            SollaRioCustomService service = new SollaRioCustomService(mContext, module);
            service.mExternalListener = mLoginListener;
            mServices.put(SERVICE_PAGESUITECUSTOM, service);
            service.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A second SollaRio module reuses the first module's service and its config, and only reloads
     * credentials.
     */
    protected void createSollaRioService(AppConfig_SubscriptionModule module) {
        try {
            //-- Reuse an existing SollaRio Service instead of opening a second one
            SollaRioService service = (SollaRioService) mServices.get(SERVICE_SOLLARIO);
            if (service == null) {
                service = new SollaRioService(mContext, module);
                service.mExternalListener = mLoginListener;
                mServices.put(SERVICE_SOLLARIO, service);
            }
            service.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void createMergedFinnsService(AppConfig_SubscriptionModule module) {
        try {
            // The application id comes from a string resource parsed as an int. A non-numeric
            // value throws NumberFormatException before the service exists, so nothing is stored
            // and that module is never counted.
            Merged_Finns_Service service = new Merged_Finns_Service(mContext, module, Integer.parseInt(mContext.getString(R.string.config_applicationId)));
            service.mExternalListener = mLoginListener;
            mServices.put(SERVICE_MERGED_FINNS, service);
            service.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared PaymentsHelper is passed in so that the Google service and canAccessEdition see
     * the same purchase state.
     */
    protected void createSubscriptionService(AppConfig_SubscriptionModule module) {
        try {
            GoogleService service = new GoogleService(mContext, module, mPaymentsHelper);
            service.mExternalListener = mLoginListener;

            mServices.put(SERVICE_SUBSCRIPTION, service);
            service.loadUserCredentials();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void createACSService(AppConfig_SubscriptionModule module) {
        try {
            ACS_Service service = new ACS_Service(mContext, module);
            // The service is stored before its listener is set, but both happen before
            // loadUserCredentials, so that ordering does not affect the callback.
            mServices.put(SERVICE_ACS, service);
            service.mExternalListener = mLoginListener;
            service.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createMG2Service(AppConfig_SubscriptionModule module) {
        try {
            MG2_Service service = new MG2_Service(mContext, module);
            mServices.put(SERVICE_MG2, service);
            service.mExternalListener = mLoginListener;
            service.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createIFJService(AppConfig_SubscriptionModule module) {
        try {
            // IFJ, Piano, Amember and PianoSDK also receive the services listener, which lets them
            // report UI-level events of their own.
            IFJService service = new IFJService(mContext, module, mServicesListener);
            mServices.put(SERVICE_IFJ, service);
            service.mExternalListener = mLoginListener;
            service.loadUserCredentials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createPianoOauthService(AppConfig_SubscriptionModule module) {
        try {
            PianoService service = new PianoService(mContext, module, mServicesListener);
            mServices.put(SERVICE_PIANO, service);
            // Wraps the counter listener. A success first marks whichever service is currently
            // stored under SERVICE_PIANO as logged in, then counts it. A failure is forwarded
            // unchanged.
            service.mExternalListener = new Listeners.Listener_SubscriptionLogin() {

                @Override
                public void successful() {
                    try {
                        //update status and call
                        mServices.get(SERVICE_PIANO).isLoggedIn = true;
                        if (mLoginListener != null) {
                            mLoginListener.successful();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(SubscriptionService.LOGIN_FAILURE failReason, String failureMessage) {
                    try {
                        // pass the failure on to the login listener
                        if (mLoginListener != null) {
                            mLoginListener.failed(failReason, failureMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Runs after the wrapper is attached, so the credential load reports through it.
            service.loadUserCredentials();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createAmemberProService(AppConfig_SubscriptionModule module) {
        try {
            AmemberProService service = new AmemberProService(mContext, module, mServicesListener);
            mServices.put(SERVICE_AMEMBER, service);
            service.mExternalListener = mLoginListener;
            service.loadUserCredentials();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createPianoSdkService(AppConfig_SubscriptionModule module) {
        try {
            PianoSdkService service = new PianoSdkService(mContext, module, mServicesListener);

            service.mExternalListener = mLoginListener;
            mServices.put(SERVICE_PIANOSDK, service);
            service.loadUserCredentials();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Targets one service by its map key. An unknown key throws inside the try and is only
     * printed, so the listener is never called in that case.
     */
    public void login(String service, String userName, String userPassword, Listeners.Listener_SubscriptionLogin listener, String... extraParams) {
        try {
            SubscriptionService subService = mServices.get(service);
            if (subService != null) {
                subService.login(userName, userPassword, listener, extraParams);
            } else {
                throw new Exception("Attempting to use Service that has not been created: " + service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-- Tries each service in turn until one accepts the credentials
    public void login(String userName, String userPassword, final Listeners.Listener_SubscriptionLogin listener, String... extraParams) {
        try {
            // Replaces any earlier attempt, so the callbacks of an attempt still in flight will
            // then read this new attempt's data.
            mLoginAttempt = new LoginAttempt();
            mLoginAttempt.mUserName = userName;
            mLoginAttempt.mPassword = userPassword;
            mLoginAttempt.mListener = listener;
            mLoginAttempt.extraParams = extraParams;


            // A success is forwarded straight to the caller. A failure for no subscription, limit
            // exceeded or a custom reason ends the attempt; only the custom reason keeps its
            // message. Any other reason, such as bad credentials from one back end, makes
            // attemptLogin try the next service.
            mLoginAttempt.mAttemptListener = new Listeners.Listener_SubscriptionLogin() {
                @Override
                public void successful() {
                    try {
                        mLoginAttempt.mListener.successful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(SubscriptionService.LOGIN_FAILURE failReason,String failureMessage) {
                    try {
                        if (failReason == SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION) {
                            mLoginAttempt.mListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_NO_SUBSCRIPTION,"");
                        } else if (failReason == SubscriptionService.LOGIN_FAILURE.FAILED_LIMIT_EXCEEDED) {
                            mLoginAttempt.mListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_LIMIT_EXCEEDED,"");
                        } else if (failReason == SubscriptionService.LOGIN_FAILURE.FAILED_CUSTOM) {
                            mLoginAttempt.mListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_CUSTOM,failureMessage);
                        } else {
                            attemptLogin();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The stack is filled in map iteration order, and pop takes the last value added.
            // Services are therefore tried in reverse iteration order, not in config order.
            mServiceStack = new Stack<>();
            for (Map.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                mServiceStack.add(entry.getValue());
            }
            attemptLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one service per call and relies on the attempt listener to call back here. For
     * example, with two services that both fail with bad credentials, the third call finds the
     * stack empty and reports FAILED_BAD_USERPASS.
     */
    protected void attemptLogin() {
        try {
            if (mServiceStack.size() > 0) {
                SubscriptionService service = mServiceStack.pop();
                service.login(mLoginAttempt.mUserName, mLoginAttempt.mPassword, mLoginAttempt.mAttemptListener, mLoginAttempt.extraParams);
            } else {
                // With no services at all, the very first call lands here.
                mLoginAttempt.mListener.failed(SubscriptionService.LOGIN_FAILURE.FAILED_BAD_USERPASS,"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //-- Calls verifyLogin method for all logged in Services that aren't already verifying
    public void verifyLogin(Listeners.Listener_SubscriptionLogin listener, String... extraParams) {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = entry.getValue();
                if (service.isLoggedIn) {
                    if (!service.isVerifyingLogin) {
                        // Replaces the service's listener, including the counter listener, with
                        // the caller's. Services that are already verifying keep their current
                        // listener and are skipped.
                        service.mExternalListener = listener;
                        service.verifyLogin(extraParams);
                    }
                } else { //-- notify listener if the service isn't logged in
                    if (listener != null) {
                        // Called once for each service that is not logged in, with null reason and
                        // message. For example, three services with one logged in give two
                        // immediate failures here, plus whatever the verifying service later
                        // reports.
                        listener.failed(null,null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void verifyLogin(Listeners.Listener_SubscriptionLogin listener) {
        try {
            // Passes one null extra parameter, so services receive an array of length one holding
            // null, not an empty array.
            verifyLogin(listener, (String) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-- Just logs out of first confirmed logged in service
    public void logout() {
        try {
            // When nothing is logged in, hasLogin returns the SERVICE_NONE constant itself, so
            // this reference comparison catches that case.
            String serviceToLogOut = hasLogin();
            if (serviceToLogOut != SERVICE_NONE) {
                logout(serviceToLogOut);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-- Logs out of specified service
    public void logout(String service) {
        try {
            // The same reference check as above, then the service key is looked up; an unknown key
            // does nothing.
            if (service != SERVICE_NONE) {
                SubscriptionService subService = mServices.get(service);
                if (subService != null) {
                    subService.logout();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //-- Remove Listeners From Every Service, otherwise their callbacks will continue to be called.
    protected void removeListenerFromService() {
        try {
            if (mServices != null && mServices.size() > 0) {
                Iterator<Map.Entry<String, SubscriptionService>> it = mServices.entrySet().iterator();
                while (it.hasNext()) {
                    HashMap.Entry<String, SubscriptionService> pairs = it.next();
                    SubscriptionService service = pairs.getValue();

                    // Sets the listener to null but keeps the service in the map, so queries and
                    // later logins still reach it.
                    service.mExternalListener = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the multi-service login, but only FAILED_NA moves on to the next service. Any
     * other failure reason goes straight to the caller together with its message.
     */
    public void registerUser(HashMap<String, String> registerData, final Listeners.Listener_SubscriptionRegister listener, String... extraParams) {
        try {
            mRegisterAttempt = new RegisterAttempt();
            mRegisterAttempt.mRegisterData = registerData;
            mRegisterAttempt.mExtraParams = extraParams;
            mRegisterAttempt.mListener = listener;
            mRegisterAttempt.mAttemptListener = new Listeners.Listener_SubscriptionRegister() {
                @Override
                public void successful() {
                    // Guarded against a missing attempt, but it reads the current field, so a
                    // newer registerUser call receives this callback.
                    if (mRegisterAttempt != null) {
                        mRegisterAttempt.mListener.successful();
                    }
                }

                @Override
                public void failed(SubscriptionService.REGISTER_FAILURE failReason, String failureMessage) {
                    try {
                        if (failReason == SubscriptionService.REGISTER_FAILURE.FAILED_NA) {
                            attemptRegister();
                        } else {
                            mRegisterAttempt.mListener.failed(failReason, failureMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Overwrites the stack that login uses, so a login still in flight would continue
            // through these services.
            mServiceStack = new Stack<>();
            for (Map.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                mServiceStack.add(entry.getValue());
            }
            attemptRegister();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the stack is empty, it reports FAILED_BAD_USERPASS from the registration enum. This
     * also happens at once when there are no services.
     */
    protected void attemptRegister() {
        try {
            if (mServiceStack.size() > 0) {
                SubscriptionService service = mServiceStack.pop();
                service.registerUser(mRegisterAttempt.mRegisterData, mRegisterAttempt.mAttemptListener, mRegisterAttempt.mExtraParams);
            } else {
                mRegisterAttempt.mListener.failed(SubscriptionService.REGISTER_FAILURE.FAILED_BAD_USERPASS,"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //-- Passes the receipt on to every service
    public void handlePaymentReceipt(PS_PurchaseReceipt receipt) {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = (SubscriptionService) entry.getValue();

                // Every service gets the same receipt, including services that are not logged in.
                if (service != null) {
                    service.handlePaymentReceipt(receipt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //-- Returns Confirmed Logged In Service
    public String hasLogin() {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = entry.getValue();
                if (service.isLoggedIn) {
                    // Returns the map key, not the service. With several logged-in services, which
                    // key is returned depends on HashMap order.
                    return entry.getKey();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SERVICE_NONE;
    }

    //-- Returns all Confirmed Logged In Service
    public ArrayList<String> hasLogins() {
        // Returns null when there are no services and an empty list when services exist but none
        // is logged in, so callers must check for both.
        ArrayList<String> res = null;
        try {
            if (mServices != null && mServices.size() > 0) {
                res = new ArrayList<>();
                for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                    SubscriptionService service = entry.getValue();
                    if (service.isLoggedIn) {
                        res.add(entry.getKey());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public String canComment(String serviceId) {
        try {
            // An unknown id gives null here. Reading the flag then throws, the exception is
            // printed, and the method falls through to COMMENT_AUTH_NONE.
            SubscriptionService service = mServices.get(serviceId);
            if (service.hasCommentsToken) {
                return COMMENT_AUTH_COOKIE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return COMMENT_AUTH_NONE;
    }


    //-- returns true if not locked at all
    public boolean canAccessReader() {
        try {
            // With services present, the answer is true only if some service reports a reader or
            // edition unlock. With a null or empty map, the method falls through to true.
            if (mServices != null && mServices.size() > 0) {
                for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                    SubscriptionService service = (SubscriptionService) entry.getValue();
                    if (service.hasUnlocks(UNLOCKS_READER) || service.hasUnlocks(UNLOCKS_READER2)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A SollaRio or Amember service whose authorisation is still valid decides the answer and
     * returns at once. A Google service's answer is kept only if no later service returns first.
     * With a null or empty map the result is true; an exception leaves it false.
     */
    public boolean canAccessEdition(String editionId) {
        boolean res = false;
        try {
            if (mServices != null && mServices.size() > 0) {
                for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                    SubscriptionService service = (SubscriptionService) entry.getValue();
                    // The edition is checked through PaymentsHelper rather than through the
                    // service, and the loop stops early only on a grant.
                    if (service instanceof GoogleService) {
                        res = mPaymentsHelper.isAccessAllowed(editionId);
                        if (res)
                            break;
                    } else if (service instanceof SollaRioService) {
                        SollaRioService pService = (SollaRioService) service;
                        // An expired SollaRio authorisation skips this service instead of denying
                        // access, so later services can still grant it.
                        if (!pService.hasAuthorisationExpired()) {
                            return pService.canAccess(editionId, false);
                        }
                    } else if (service instanceof AmemberProService) {
                        AmemberProService amemberService = (AmemberProService) service;
                        if (!amemberService.hasAuthorisationExpired()) {
                            return amemberService.canAccess(editionId, false);
                        }
                    } else if (service instanceof OauthService || service instanceof PianoSdkService) {
                        // These types grant any edition whenever they are logged in and not
                        // expired, without looking at the edition id.
                        if (service.isLoggedIn && !service.hasAuthorisationExpired()) {
                            return true;
                        }
                    }
                }
                return res;
            }
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Only logged-in services are considered. For example, id "42" lets the Google service grant
     * access through "pub:42" or the reader unlock, and only when it has reader subscriptions.
     * With no services the answer is true; if no service grants access, or an exception occurs, it
     * is false.
     */
    public boolean canAccessPublication(String publicationId) {
        try {
            if (mServices != null && mServices.size() > 0) {
                for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                    SubscriptionService service = (SubscriptionService) entry.getValue();
                    if (service.isLoggedIn) {
                        if (service instanceof GoogleService) {
                            GoogleService service2 = (GoogleService) service;
                            if (service2.hasReaderSubscriptions && (service2.hasUnlocks(PUB_PREFIX + publicationId) || service2.hasUnlocks(UNLOCKS_READER)))
                                return true;
                        } else if (service instanceof SollaRioService) {
                            SollaRioService service2 = (SollaRioService) service;
                            if (service2.canAccess(publicationId, true)) {
                                return true;
                            }
                        } else if (service instanceof AmemberProService) {
                            AmemberProService service2 = (AmemberProService) service;
                            if (service2.canAccess(publicationId, true)) {
                                return true;
                            }
                        } else if (service instanceof Merged_Finns_Service) {
                            Merged_Finns_Service service2 = (Merged_Finns_Service) service;
                            if (service2.canAccess(publicationId, true))
                                return true;
                        } else if (service instanceof PianoSdkService) {
                            // PianoSDK grants every publication while its authorisation holds,
                            // ignoring the id.
                            if (!service.hasAuthorisationExpired())
                                return true;
                        }
                    }
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike canAccessReader, an empty map gives false here, and a null map throws and is caught,
     * also giving false.
     */
    public boolean canAccessArticles() {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = (SubscriptionService) entry.getValue();
                if (service.hasUnlocks(UNLOCKS_ARTICLE)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean canAccessApp() {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = (SubscriptionService) entry.getValue();
                if (service.hasUnlocks(UNLOCKS_APP)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean canAccessComments() {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = (SubscriptionService) entry.getValue();
                // Both the comments unlock and a comments token are needed on the same service.
                if (service.hasUnlocks(UNLOCKS_COMMENTS) && service.hasCommentsToken) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The logic is reversed from the other checks. Access is allowed unless some service reports a
     * lock on the item, so an empty map, or an exception caught before any lock is found, gives
     * true.
     */
    public boolean canAccessItem(String itemID) {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = (SubscriptionService) entry.getValue();
                if (service.hasLocks(itemID)) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //-- Loop through services and if we have a confirmedLogin .. pass on the verificationState
    //-- Only the first confirmed login is checked
    public boolean hasAccessExpired() {
        try {
            if (mServices != null && mServices.size() > 0) {
                for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                    SubscriptionService service = (SubscriptionService) entry.getValue();
                    if (service.isLoggedIn) {
                        // Only the first logged-in service in map order is asked. With no
                        // logged-in service the answer is false, meaning "not expired".
                        return service.hasAuthorisationExpired();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void checkSinglePurchaseOption(Activity activityRef, String productId, Listeners.Listener_PaymentResponse purchaseListener) {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = (SubscriptionService) entry.getValue();
                // Every service is asked, so the purchase listener may hear back from more than
                // one of them.
                service.checkSinglePurchaseOption(activityRef, productId, purchaseListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-- Loops through services and if they are updating verification, returns true
    public boolean isVerifyingLogin() {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = entry.getValue();
                if (service.isVerifyingLogin) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void resetUserPassword(String serviceId, String email, Listeners.Listener_SubscriptionLogin listener) {
        try {
            if (mServices != null && mServices.size() > 0 && mServices.containsKey(serviceId)) {
                // Only the named service is asked. An unknown id does nothing, and the listener is
                // not called.
                SubscriptionService service = mServices.get(serviceId);
                if (service != null) {
                    service.resetUserPassword(email, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void resetUserPassword(String email, Listeners.Listener_SubscriptionLogin listener) {
        try {
            for (HashMap.Entry<String, SubscriptionService> entry : mServices.entrySet()) {
                SubscriptionService service = entry.getValue();
                // All services receive the same email and listener, so the caller may get several
                // callbacks, one per service that answers.
                service.resetUserPassword(email, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SubscriptionUser getUserForService(String serviceId) {
        try {
            // Returns null for an unknown id or when mServices is null.
            if (mServices != null && mServices.containsKey(serviceId)) {
                SubscriptionService service = mServices.get(serviceId);
                if (service != null) {
                    return service.getUser();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<String> getCustomCookies(String serviceId) {
        try {
            // Returns null when the id is unknown, as well as whatever the service itself returns.
            SubscriptionService service = mServices.get(serviceId);
            if (service != null) {
                return service.getCustomCookies();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public enum LOGIN_STATUS {
        VERIFIED, NOT_LOGGED_IN, ACCESS_EXPIRED
    }
}
