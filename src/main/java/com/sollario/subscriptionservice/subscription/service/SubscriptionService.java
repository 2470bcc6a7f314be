/*
 * Base for subscription back ends: it owns the shared login state and keeps the user name and
 * password in one private preferences file, while subclasses supply the login calls, verification,
 * response parsing, cookies and login data. A subclass fills mUser and mPassword when it logs in,
 * sets isLoggedIn and calls saveUserCredentials on success; hasUnlocks then checks isLoggedIn
 * against the module config. logout wipes the whole preferences file and resets that state.
 * Password reset, registration, single purchases, receipts and getUser have defaults here that do
 * nothing, log a warning or answer at once.
 */
package com.sollario.subscriptionservice.subscription.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class SubscriptionService
{
	/**
	 * Preferences file used by this class for the stored user name and password; logout clears
	 * every key in it, not only these two.
	 */
	public final static String FILE_USER_LOGIN = "sollaRioLogin";
	/**
	 * Keys inside that file; loadUserCredentials reads them only when both are present.
	 */
	protected final static String SOLLARIO_USER = "user";
	protected final static String SOLLARIO_PASS = "password";

    /**
     * Reasons passed to a login listener's failed callback; ACS_Service reports NO_USERNAME,
     * NO_PASSWORD, BAD_USERPASS and INVALID.
     */
    public enum LOGIN_FAILURE
    {
        FAILED_NO_USERNAME,
        FAILED_NO_PASSWORD,
        FAILED_BAD_USERPASS,
        FAILED_NO_SUBSCRIPTION,
        FAILED_INVALID,
        FAILED_BAD_RESPONSE,
        FAILED_LIMIT_EXCEEDED,
        FAILED_CUSTOM,
        FAILED_RELOG_REQUIRED
    }

	/**
	 * Reasons passed to a registration listener's failed callback; the default registerUser
	 * reports FAILED_NA.
	 */
	public enum REGISTER_FAILURE
	{
		FAILED_NA,
		FAILED_ERRORMSG,
		FAILED_BAD_USERPASS,
		FAILED_INVALID,
		FAILED_BAD_RESPONSE,
		FAILED_LIMIT_EXCEEDED
	}

	/**
	 * isLoggedIn is set by subclasses after a successful login, cleared by logout, and gates
	 * hasUnlocks.
	 */
	public boolean hasCommentsToken, isLoggedIn;
	/**
	 * Current credentials: filled by loadUserCredentials or a login call, written out by
	 * saveUserCredentials and set to null by logout.
	 */
	public String mUser, mPassword;
    public boolean mHasAltRefresh = false;
    public boolean isVerifyingLogin;

    protected Context mContext;
    protected AppConfig_SubscriptionModule mModuleConfig;
    protected Listeners.Listener_Services mServicesListener;

    /**
     * Only stores its arguments; a null context is not checked here, so later preference calls
     * throw and their catch blocks log it.
     */
    public SubscriptionService(Context context, AppConfig_SubscriptionModule moduleConfig, Listeners.Listener_Services servicesListener)
    {
        try
        {
            this.mModuleConfig = moduleConfig;
            mContext = context;
            mServicesListener = servicesListener;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Copies the stored values into mUser and mPassword only if both keys exist, so a half-written
	 * file leaves the current fields untouched; mode 0 is the private mode.
	 */
	public void loadUserCredentials()
	{
		try
		{
			SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER_LOGIN, 0);
			if (prefs.contains(SOLLARIO_USER) && prefs.contains(SOLLARIO_PASS))
			{
				mUser = prefs.getString(SOLLARIO_USER, null);
				mPassword = prefs.getString(SOLLARIO_PASS, null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current fields into the shared file, where a null field removes its key; apply
	 * updates the in-memory preferences at once and writes to disk in the background.
	 */
	protected void saveUserCredentials()
	{
		try
		{
			SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER_LOGIN, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SOLLARIO_USER, mUser);
			editor.putString(SOLLARIO_PASS, mPassword);
			editor.apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears every key in the file, using commit so the wipe is written before the method returns,
	 * then resets the in-memory login state.
	 */
	public void logout()
	{
		try
		{
			SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER_LOGIN, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();

			isLoggedIn = false;
			mUser = null;
			mPassword = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * True only when logged in and the config has a non-empty unlock map whose keys include the
     * SKU lowercased with a fixed English locale, so casing does not depend on the device locale;
     * for example PREMIUM looks up the key premium. A null SKU throws inside the try and yields
     * false.
     */
    public boolean hasUnlocks(String unlockSKU)
    {
        try
        {
            if(isLoggedIn && mModuleConfig != null && mModuleConfig.mUnlocks != null && mModuleConfig.mUnlocks.size() > 0)
            {
                return mModuleConfig.mUnlocks.containsKey(unlockSKU.toLowerCase(Locale.ENGLISH));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Default answer: no SKU is locked.
     */
    public boolean hasLocks(String lockSKU)
    {
        return false;
    }

    /**
     * Subclass contract: three login overloads, login verification, custom cookies, the parsed
     * login data and handling of a raw HTTP response.
     */
    public abstract void login(Listeners.Listener_SubscriptionLogin login);
    public abstract void login(Listeners.Listener_SubscriptionLogin login, String... params);
    public abstract void login(String user, String password, Listeners.Listener_SubscriptionLogin login, String... params);
    public abstract void verifyLogin(String... params);
	public abstract ArrayList<String> getCustomCookies();
    public abstract LoginResponse getLoginResponse();
    protected abstract void parseResponse(SimpleResponse response);

    /**
     * Logs a warning and never calls the listener back, so callers that need a reply depend on an
     * override.
     */
    public void resetUserPassword(String user, Listeners.Listener_SubscriptionLogin login)
	{
		Log.w(getClass().getSimpleName(), "Error - resetUserPassword not impleemented");
	}

    /**
     * Default: authorisation is treated as never expiring.
     */
    public boolean hasAuthorisationExpired()
    {
        return false;
    }

	/**
	 * Reports success at once for the given option, with -1 and null as the remaining arguments
	 * and no purchase flow; a null listener is skipped.
	 */
	public void checkSinglePurchaseOption(Activity activity, String purchaseOption, Listeners.Listener_PaymentResponse paymentResponseListener)
	{
        try
        {
            if(paymentResponseListener != null)
            {
                paymentResponseListener.onSuccess(purchaseOption, -1, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

    /**
     * Default ignores receipts.
     */
    public void handlePaymentReceipt(PS_PurchaseReceipt receipt){}

	public SubscriptionUser getUser()
	{
		Log.w(getClass().getSimpleName(), "Error - getUser not impleemented");
		return null;
	}

	/**
	 * Listener that receives the outcome of a login; subclass callbacks read it when a response
	 * arrives, so it points at the most recent caller that set it.
	 */
	public Listeners.Listener_SubscriptionLogin mExternalListener;
	/**
	 * The cast makes the varargs call pass a one-element array holding null rather than a null
	 * array.
	 */
	public void verifyLogin()
	{
		verifyLogin((String)null);
	}

	/**
	 * Shared request state for subclasses: each new request replaces the poster or getter and the
	 * internal listener, and the URL fields hold endpoints.
	 */
	public Listeners.Listener_SubscriptionRegister mExternalRegisterListener;
	protected SimplePoster mSubscriptionPoster;
	protected SimpleGetter mSubscriptionGetter;
	protected SimpleHttp.HttpResponseListener mInternalListener, mReceiptListener, mChargeListener, mRegisterListener;
	protected String mRootUrl, mReceiptUrl, mRegisterUrl;
	/**
	 * Registration is unavailable by default: it reports FAILED_NA with an empty message, or does
	 * nothing when the listener is null.
	 */
	public void registerUser(HashMap<String, String> registerFields, Listeners.Listener_SubscriptionRegister listener_SubscriptionRegister, String... customFormat)
	{
		if(listener_SubscriptionRegister != null)
		{
			listener_SubscriptionRegister.failed(REGISTER_FAILURE.FAILED_NA, "");
		}
	}
}
