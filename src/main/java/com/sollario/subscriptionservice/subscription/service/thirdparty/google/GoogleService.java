/*
 * Provides a SubscriptionService whose state comes from a PaymentsHelper instead of a server
 * login. The constructor reads the helper's unlock configuration once into three flags.
 * startPayments makes sure the helper has an account id, initializes payments, then sets the
 * inherited isLoggedIn from hasSubscription and fires mGoogleListener.ready(). login succeeds only
 * when the helper's subscriptions manager is non-empty after its products are verified against the
 * account id. Lock checks and single purchases are passed to the helper.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.ProductUnlock;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.util.ArrayList;

public class GoogleService extends SubscriptionService {

    /**
     * Name of the SharedPreferences file that logout clears.
     */
    public static final String FILE_USER = "currentUser";
    /**
     * Set once in the constructor; the flags, login, locks and purchases all read it.
     */
    protected PaymentsHelper mPaymentsHelper;
    /**
     * These three flags are computed only in the constructor and are not changed again by this
     * class.
     */
    public boolean hasAppSubscriptions = false;
    public boolean hasReaderSubscriptions = false;
    public boolean hasSinglePurchase = false;
    /**
     * Notified from loadSubscriptionsManager once payment setup ends, whether it succeeded or
     * failed.
     */
    public Listeners.Listener_GoogleService mGoogleListener;

    /**
     * If paymentsHelper is null, the first dereference throws, the exception is caught, and all
     * three flags stay false.
     */
    public GoogleService(Context context, AppConfig_SubscriptionModule moduleConfig, PaymentsHelper paymentsHelper) {
        super(context, moduleConfig, null);

        try {
            mPaymentsHelper = paymentsHelper;

            if (mPaymentsHelper.mProductsUnlock != null) {
                //Check if we have a subscription on app
                if (mPaymentsHelper.mProductsUnlock.mApp != null && mPaymentsHelper.mProductsUnlock.mApp.size() > 0) {
                    ArrayList<ProductUnlock> app = mPaymentsHelper.mProductsUnlock.mApp;
                    for (ProductUnlock unlock : app) {
                        // The loop stops at the first subscription unlock, since one is enough to
                        // set the flag.
                        if (unlock.isSubscription) {
                            hasAppSubscriptions = true;
                            break;
                        }
                    }
                }

                //Check if we have a subscription on reader
                if (mPaymentsHelper.mProductsUnlock.mReader != null && mPaymentsHelper.mProductsUnlock.mReader.size() > 0) {
                    ArrayList<ProductUnlock> reader = mPaymentsHelper.mProductsUnlock.mReader;
                    for (ProductUnlock unlock : reader) {
                        if (unlock.isSubscription) {
                            hasReaderSubscriptions = true;
                            break;
                        }
                    }
                }

                // hasSinglePurchase becomes true if either the edition product list or the
                // blacklist's edition product list is non-empty.
                if(mPaymentsHelper.mProductsUnlock.mEditionProductList != null && mPaymentsHelper.mProductsUnlock.mEditionProductList.size() > 0) {
                    hasSinglePurchase = true;
                }

                if(mPaymentsHelper.mProductsUnlock.mBlackListList != null && mPaymentsHelper.mProductsUnlock.mBlackListList.mEditionProductList != null && mPaymentsHelper.mProductsUnlock.mBlackListList.mEditionProductList.size() > 0) {
                    hasSinglePurchase = true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener) {
        try {
            login(mUser, mPassword, listener);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(Listeners.Listener_SubscriptionLogin listener, String... params) {
        login(mUser, mPassword, listener, params);
    }

    @Override
    public void login(String user, String pass, final Listeners.Listener_SubscriptionLogin listener, String... params) {
        try {
            // This check runs before any product lookup, so without a subscription no verification
            // or fetch is started.
            if(hasSubscription()) {
                ArrayList<PS_SubscriptionProduct> subscriptions = mPaymentsHelper.mSubscriptionManager.getSubscriptionList();

                //Check if there is an existing subscriptions list
                if(subscriptions != null && subscriptions.size() > 0) {
                    //Validate Subscriptions
                    mPaymentsHelper.mSubscriptionManager.getSubsManager().verifyProducts(new PS_Misc.SubscriptionsVerifiedListener() {
                        @Override
                        public void onSubscriptionsVerified() {
                            try {
                                // hasSubscription is read again after verification rather than
                                // reusing the earlier result, so success depends on the state
                                // after verification.
                                if(hasSubscription()) {
                                    //Verification was a success and we have a subscription.
                                    if (listener != null) {
                                        listener.successful();
                                    }
                                }else{
                                    //If there is no subs this means we have failed to verify.
                                    if (listener != null) {
                                        listener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                                    }
                                }
                            }catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSubcriptionsFailed(int errorCode) {
                            if (listener != null) {
                                listener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                            }
                        }
                    }, mPaymentsHelper.accountId, subscriptions);
                }else{
                    //Pull product list again
                    mPaymentsHelper.mSubscriptionManager.getProducts(new PS_Misc.GetProductsListener() {
                        @Override
                        public void onSuccess(ArrayList<PS_SubscriptionProduct> subscriptions) {
                            try {
                                // A fetch that returns an empty or null list counts as a login
                                // failure.
                                if (subscriptions != null && subscriptions.size() > 0) {
                                    mPaymentsHelper.mSubscriptionManager.getSubsManager().verifyProducts(new PS_Misc.SubscriptionsVerifiedListener() {
                                        @Override
                                        public void onSubscriptionsVerified() {
                                            try {
                                                if (hasSubscription()) {
                                                    //Verification was a success and we have a subscription.
                                                    if (listener != null) {
                                                        listener.successful();
                                                    }
                                                } else {
                                                    //If there is no subs this means we have failed to verify.
                                                    if (listener != null) {
                                                        listener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                                                    }
                                                }
                                            }catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onSubcriptionsFailed(int errorCode) {
                                            if (listener != null) {
                                                listener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                                            }
                                        }
                                    }, mPaymentsHelper.accountId, subscriptions);
                                } else {
                                    if (listener != null) {
                                        listener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                                    }
                                }
                            }catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail() {
                            if (listener != null) {
                                listener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                            }
                        }
                    });
                }
            }else{
                //If there is no subs this means we have failed to verify
                if(listener != null) {
                    listener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadUserCredentials() {
        try {
            if (mExternalListener != null) {
                mExternalListener.successful();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verifyLogin(final String... params) {
        // Always throws, so callers must not use this path for this service.
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public void logout() {
        // The parent's logout runs first, then the FILE_USER preferences are wiped with commit,
        // which writes synchronously before isLoggedIn is cleared.
        super.logout();
        try {
            SharedPreferences settings = mContext.getSharedPreferences(FILE_USER, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();
            isLoggedIn = false;
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<String> getCustomCookies() {
        return null;
    }

    @Override
    protected void saveUserCredentials() {

    }

    @Override
    public SubscriptionUser getUser() {
        return null;
    }

    @Override
    protected void parseResponse(SimpleResponse response) {

    }

    @Override
    public LoginResponse getLoginResponse() {
        return null;
    }

    /**
     * Only stores the flag; no subscription state is checked.
     */
    public void savePaymentsSuccess(boolean isLoggedIn) {
        try {
            this.isLoggedIn = isLoggedIn;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the helper has no account id yet, it sets one up and continues from the accountIdFound
     * callback; otherwise it goes straight to loading the subscriptions manager.
     */
    public void startPayments(final Activity activity) {
        try {
            if(TextUtils.isEmpty(mPaymentsHelper.getAccountId())) {
                mPaymentsHelper.setupAccountId(activity, new Listeners.AccountListener() {
                    @Override
                    public void accountIdFound() {
                        try {
                            if(mPaymentsHelper != null) {
                                loadSubscriptionsManager(activity);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                loadSubscriptionsManager(activity);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * paymentsReady sets isLoggedIn from hasSubscription, while paymentsFailed leaves isLoggedIn
     * as it was; both still fire ready, so the listener cannot tell the outcome from that call.
     */
    protected void loadSubscriptionsManager(Activity activity) {
        try {
            mPaymentsHelper.initializePayments(activity, new Listeners.PaymentsListener() {
                @Override
                public void paymentsReady() {
                    try {
                        if (mPaymentsHelper != null) {
                            isLoggedIn = hasSubscription();
                        }

                        if(mGoogleListener != null) {
                            mGoogleListener.ready();
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void paymentsFailed() {
                    try {
                        //Fire ready regardless
                        if(mGoogleListener != null) {
                            mGoogleListener.ready();
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the helper, its subscription manager and the subs manager all exist and the
     * subs manager is not empty; any exception counts as false.
     */
    protected boolean hasSubscription() {
        try {
            if(mPaymentsHelper != null && mPaymentsHelper.mSubscriptionManager != null && mPaymentsHelper.mSubscriptionManager.getSubsManager() != null
                    && !mPaymentsHelper.mSubscriptionManager.getSubsManager().isEmpty()) {
                return true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the helper's own list, not a copy, so changes made by callers affect the helper;
     * returns null when the list is absent or empty.
     */
    public ArrayList<ProductUnlock> getInAppPurchases() {
        try {
            if(mPaymentsHelper.mProductsUnlock != null && mPaymentsHelper.mProductsUnlock.mApp != null && mPaymentsHelper.mProductsUnlock.mApp.size() > 0) {
                return mPaymentsHelper.mProductsUnlock.mApp;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean hasLocks(String sku) {
        try {
            if(mPaymentsHelper != null) {
                return mPaymentsHelper.isItemLocked(sku);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.hasLocks(sku);
    }

    @Override
    public void checkSinglePurchaseOption(Activity activity, String sku, final Listeners.Listener_PaymentResponse response) {
        try {
            //Check if the item is purchased, if not -- pull the ArticleSKU
            if (mPaymentsHelper.isAccessAllowed(sku)) {
                //Return with a success that purchase has been completed
                if (response != null) {
                    response.onSuccess(sku, -1, null);
                }
            }else {
                String articleSku = mPaymentsHelper.getProductSku(sku);
                mPaymentsHelper.doSinglePurchase(activity, articleSku, -1, false, new Listeners.Listener_PaymentResponse() {
                    @Override
                    public void onSuccess(Object object, int responseCode, PS_PurchaseReceipt receipt) {
                        try {
                            if (response != null) {
                                // The response code passed to the caller is always -1, whatever
                                // code the helper gave.
                                response.onSuccess(object, -1, receipt);
                            }
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        try {
                            if (response != null) {
                                response.onFailure();
                            }
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
