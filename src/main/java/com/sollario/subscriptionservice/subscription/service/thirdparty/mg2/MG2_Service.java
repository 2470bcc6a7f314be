/*
 * Authenticates against an MG2 backend with a single token: parseToken pulls the token out of an
 * intercepted URL, doHandshake sends it to the token endpoint, and the shared handshake listener
 * either marks the user logged in and restamps the token on a 200 reply or logs out. The token and
 * its stamp live in static fields, so every instance shares them. saveUserCredentials and
 * loadUserCredentials persist them to a private preferences file. A token counts as valid for one
 * day after its stamp, and hasUnlocks defers to the base class only while it is valid.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.mg2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.utilities.Consts;

import java.util.ArrayList;

public class MG2_Service extends SubscriptionService {

    /** The Constant FILE_USER. */
    public static final String FILE_USER = "MG2User";

    /** The Constant MG2_TOKEN. */
    public static final String MG2_TOKEN = "token";

    /** The Constant MG2_TIMESTAMP. */
    public static final String MG2_TIMESTAMP = "timestamp";

    protected SimpleHttp.HttpResponseListener mHandshakeListener;
	protected String mLoginEndPoint, mTokenEndPoint;
    protected String mInterceptTokenRoot;
	
	/** The m token timestamp. */
	public static long mTokenTimestamp = -1;
	
	/** The m token. */
	public static String mToken = "";

	//One day in ms: 86400000 //Minute in ms: 60000
	private static final long ONE_DAY_MS = 86400000, TEST_MS = 60000;

    /**
     * Endpoints come from string resources. If any lookup throws, init is skipped and
     * mHandshakeListener stays null, so handshakes get no callbacks.
     */
    public MG2_Service(Context context, final AppConfig_SubscriptionModule appConfig) {
		super(context, appConfig, null);
		try {
			mRootUrl = context.getString(R.string.urls_mg2_root_url);
			mLoginEndPoint = context.getString(R.string.urls_mg2_endpoint_login_access);
			mTokenEndPoint = context.getString(R.string.urls_mg2_endpoint_login_token);
            mInterceptTokenRoot = context.getString(R.string.urls_mg2_intercept_token_root);
			init();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public MG2_Service(Context context, final AppConfig_SubscriptionModule appConfig, String rootUrl, String loginEndPoint, String tokenEndPoint, String interceptTokenRoot) {
		super(context, appConfig, null);
		try {
			mRootUrl = rootUrl;
			mLoginEndPoint = loginEndPoint;
			mTokenEndPoint =tokenEndPoint;
			mInterceptTokenRoot = interceptTokenRoot;
			init();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks if is token valid.
	 *
	 * @return true, if is token valid
	 */
	public static boolean isTokenValid() {
		// Example: a stamp of 1000 gives a life of 1000 + 86400000 = 86401000, so the token is
		// valid only while the clock reads below 86401000.
		long lngTokenLife = mTokenTimestamp + ONE_DAY_MS;
		long lngNow = System.currentTimeMillis();
		if (tokenExists() && mTokenTimestamp > -1 && lngNow < lngTokenLife) {
			return true;
		}
		return false;
	}
	
	/**
	 * Token exists.
	 *
	 * @return true, if successful
	 */
	public static boolean tokenExists() {
		if(mToken != null && mToken.length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sets up the handshake response listener.
	 */
	private void init() {
		// Built once and reused by every doHandshake, so all handshake replies go to whichever
		// mExternalListener is set when they arrive.
		mHandshakeListener = new SimpleHttp.HttpResponseListener() {
			
			@Override
			public void finished(SimpleResponse response) {
				// When the response or its headers are null, neither listener callback is made.
				if (response != null && response.mHeaders != null) {
					if(response.mStatusCode == 200) {
						// Restamps the current token with the current time, so it counts as valid
						// for another full day.
						updateTokenAndTimestamp(mToken);
						isLoggedIn = true;
						if(mExternalListener != null) {
							mExternalListener.successful();
						}
					}
					else {
						// Clears and persists the token and stamp before reporting, so a rejected
						// token is not reused on the next load.
						logout();
						if(mExternalListener != null) {
							mExternalListener.failed(LOGIN_FAILURE.FAILED_INVALID, null);
						}
					}
				}
			}
			
			@Override
			public void cancelled() {
				if(mExternalListener != null) {
					mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_RESPONSE, null);
				}
			}
		};
	}

    /** Checks, and populates token variables if found in URL
     */
    public boolean parseToken(String url) {
        boolean success = false;
        // Example: "<intercept root>...?token=abc&x=1" yields "abc". With no "&" after it, the
        // rest of the URL is taken as the token.
        if(url.startsWith(mInterceptTokenRoot) && url.contains("token=")) {
            String token = url.substring(url.indexOf("token=") + "token=".length());
            if(token.contains("&")) {
                token = token.substring(0, token.indexOf('&'));
            }
            success = updateToken(token);
            if(success) {
                // Resets the stamp so the new token is not treated as valid until the handshake
                // confirms it and restamps it.
                mTokenTimestamp = -1;
                doHandshake();
            }
            if(Consts.isDebug) Log.d("MG2Debug", "token parsed from url: " + success);
        }
        return success;
    }

    /** Updates both the token and its timestamp
     */
    public boolean updateTokenAndTimestamp(String newToken) {
        boolean tokenSaved = updateToken(newToken);
        // Order matters: updateTokenTimestamp only stamps a token equal to mToken, so the token
        // must be stored first. A null or empty token leaves both fields unchanged and returns
        // false.
        boolean timestampSaved = updateTokenTimestamp(newToken);
        return tokenSaved && timestampSaved;
    }

    /** Stores the token in the session - don't use outside of updateTokenAndTimestamp or you'll leave it in an inconsistent state
     */
    public boolean updateToken(String newToken) {
        if(newToken != null && newToken.length() > 0) {
            mToken = newToken;
            return true;
        }
        return false;
    }

    /** ONLY updates the timestamp - should not really be used by itself, only with updateToken
     */
    public boolean updateTokenTimestamp(String newToken) {
        if(newToken != null && newToken.length() > 0 && newToken.equals(mToken)) {//Only for the current token
            mTokenTimestamp = System.currentTimeMillis();
            return true;
        }
        return false;
    }

	/**
	 * Do handshake.
	 */
	public void doHandshake() {
		try {
			// A new getter is created for each handshake, and the field keeps a reference to the
			// latest request.
			mSubscriptionGetter = new SimpleGetter();
			// The endpoint contains a "{TOKEN}" placeholder. For example, "/check/{TOKEN}" with
			// token "abc" becomes "/check/abc" appended to the root URL.
			mSubscriptionGetter.mUrl = mRootUrl + mTokenEndPoint.replace("{TOKEN}", mToken);
			mSubscriptionGetter.mListener = mHandshakeListener;
			mSubscriptionGetter.execute();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadUserCredentials() {
		try {
			SharedPreferences sharedPrefs =  mContext.getSharedPreferences(FILE_USER, Context.MODE_PRIVATE);		
			// Both keys must be present. If the stored token is empty, neither the listener nor a
			// handshake is triggered.
			if (sharedPrefs.contains(MG2_TOKEN) && sharedPrefs.contains(MG2_TIMESTAMP)) {				
				mToken = sharedPrefs.getString(MG2_TOKEN, null);
				if (tokenExists()) {
					// A missing stamp reads as -1, so isTokenValid fails and the token is re-sent
					// for a handshake.
					mTokenTimestamp = sharedPrefs.getLong(MG2_TIMESTAMP, -1);
					if (isTokenValid()) {
						isLoggedIn = true;
						if(mExternalListener != null) {
							mExternalListener.successful();
						}
					} else {
						// The stale token is re-confirmed, and the result reaches
						// mExternalListener through the handshake listener.
						doHandshake();
					}
				}
			}
			else if(mExternalListener != null) {
				mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void verifyLogin(String... args) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	protected void parseResponse(SimpleResponse response) {
		
	}

	@Override
	public void saveUserCredentials() {
		super.saveUserCredentials();
		try {
			SharedPreferences sharedPrefs = mContext.getSharedPreferences(
					FILE_USER, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPrefs.edit();
			// After logout mToken is null. SharedPreferences treats a null string as removing the
			// key, so the next loadUserCredentials takes the FAILED_NO_USERNAME branch.
			edit.putString(MG2_TOKEN, mToken);
			edit.putLong(MG2_TIMESTAMP, mTokenTimestamp);
			edit.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logout() {
		// The base logout runs first, then the token state is cleared and written back through
		// saveUserCredentials.
		super.logout();
		try {
			mToken = null;
			mTokenTimestamp = -1;
			saveUserCredentials();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean hasUnlocks(String issueCode) {
		boolean unlocks = false;
		try {
			// An expired or unconfirmed token yields false without consulting the base class.
			if(isTokenValid()) {
				unlocks = super.hasUnlocks(issueCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unlocks;
	}

	/**
	 * Does nothing. isLoggedIn is set only by the handshake listener and loadUserCredentials.
	 */
	@Override
	public void login(Listeners.Listener_SubscriptionLogin listener) {
		
	}

	@Override
	public void login(Listeners.Listener_SubscriptionLogin listener,
			String... args) {
		
	}

	@Override
	public void login(String user, String password,
			Listeners.Listener_SubscriptionLogin listener, String... args) {
		
	}

	@Override
	public SubscriptionUser getUser() {
		return null;
	}

	@Override
	public LoginResponse getLoginResponse() {
		return null;
	}

	@Override
	public ArrayList<String> getCustomCookies() {
		return null;
	}
}
