/*
 * Holds the subscriptions from a login as map entries and keeps the logged-in email in the psLogin
 * preferences; logout empties both. initialise must run before saveLogin or logout, which use
 * mContext.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.HashMap;

/** The subscriptions a login grants, keyed by publication guid (UNIVERSAL_SUB for all). */
public abstract class PS_LoginManager extends HashMap<String, PS_SubscriptionPurchase> {
    private static final long serialVersionUID = 1L;

    public static final String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";
    protected static final String FILE_LOGIN = "psLogin";

    public interface LoginListener {
        void success();
        void failure(String message);
    }

    /**
     * Transient, so a deserialized manager has no context until initialise is called again.
     */
    protected transient Context mContext;
    protected String mApplicationPackage;
    public boolean isDestroyed;

    public void initialise(Context context) {
        mContext = context;
        mApplicationPackage = context.getPackageName();
    }

    public abstract void login(String email, String password, LoginListener loginListener);

    protected abstract void loginResult(String email, String password, String resultsJson, LoginListener loginListener);

    /** Keeps who logged in; the password is not stored. */
    public void saveLogin(String email, String password) {
        mContext.getSharedPreferences(FILE_LOGIN, Context.MODE_PRIVATE).edit()
                .putString("email", email).apply();
    }

    public void logout() {
        // Clearing the map drops every granted subscription in memory, and clearing the file
        // removes the saved email.
        clear();
        mContext.getSharedPreferences(FILE_LOGIN, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
