/*
 * Logs in to the IFJ service and records what level of access the account has. login fills the
 * user, the password and two fixed flags into a root URL taken from string resources, then runs a
 * SimpleGetter. Its reply goes through parseResponse, which reads fjapp.api[0].access into
 * setLoginState. NORMAL or EARLY marks the user as logged in and saves the credentials together
 * with the access level. Any other value reports a bad user name or password. loadUserCredentials
 * later reruns the same state logic using the stored access value.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.ifj;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.httputils.simple.SimpleGetter;
import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFJService extends SubscriptionService
{
	private static final String TAG = "IFJService";
	
	public static final String IFJ_ACCESS = "IFJaccess";
	
	public static final String IFJ_JSON_FJAPP = "fjapp";
	public static final String IFJ_JSON_API = "api";
	public static final String IFJ_JSON_ACCESS = "access";
	
	public enum LoginState
	{
		NONE, NORMAL, EARLY
	}
	
	/**
	 * Stays null until setLoginState or logout assigns it. saveUserCredentials reads it only after
	 * one of those calls.
	 */
	public LoginState access;
	
	public IFJService(Context context, AppConfig_SubscriptionModule configModule, Listeners.Listener_Services serviceIntf)
	{
		super(context, configModule, serviceIntf);
		mContext = context;
		mRootUrl = context.getString(R.string.urls_ifj_root_url);
	}

	@Override
	public void verifyLogin(String... extras)
	{
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public void login(Listeners.Listener_SubscriptionLogin listener)
	{
		// Passes a single empty extra parameter. The four-argument login does not read params.
		login(mUser, mPassword, listener, "");
	}

	@Override
	public void login(Listeners.Listener_SubscriptionLogin listener, String... params)
	{
		login(mUser, mPassword, listener, params);
	}

	@Override
	public void login(String user, String password,
			Listeners.Listener_SubscriptionLogin listener, String... params)
	{
		// The user name is checked before the password, so if both are empty only
		// FAILED_NO_USERNAME is reported.
		if (!TextUtils.isEmpty(user))
		{
			if (!TextUtils.isEmpty(password))
			{
				mUser = user;
				mPassword = password;
				
				// The placeholder tokens are string resources, and both the digital-subscription
				// flag and the account-prefix flag are set to 1.
				String loginUrl = mRootUrl.replace(mContext.getString(R.string.ifj_user), user).
						replace(mContext.getString(R.string.ifj_password), password).
						replace(mContext.getString(R.string.ifj_isdigitalsub), String.valueOf(1)).
						replace(mContext.getString(R.string.ifj_accprefix), String.valueOf(1));
						
				mSubscriptionGetter = new SimpleGetter();
				
				// The internal listener is created once and reused for every later login, and each
				// reply is parsed by this same instance.
				if (mInternalListener == null)
				{
					mInternalListener = new SimpleHttp.HttpResponseListener()
					{
						@Override
						public void finished(SimpleResponse simpleResponse)
						{
							try
							{
								parseResponse(simpleResponse);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void cancelled()
						{
						}
					};
				}
				
				// This is replaced on every call, so a reply to an earlier request is reported to
				// the most recent listener.
				mExternalListener = listener;
				
				mSubscriptionGetter.mListener = mInternalListener;
				mSubscriptionGetter.mUrl = loginUrl;
				mSubscriptionGetter.execute();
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

	@Override
	protected void parseResponse(SimpleResponse simpleResponse)
	{
		try
		{
			if (simpleResponse != null)
			{
				// A status other than 200 or an empty body skips parsing and falls through to the
				// NONE state below.
				if (simpleResponse.mStatusCode == HttpURLConnection.HTTP_OK && !simpleResponse.mContent.isEmpty())
				{
					simpleResponse.mContent = simpleResponse.mContent.trim();
					
					JSONObject jsonResponse = new JSONObject(simpleResponse.mContent);
					JSONObject jsonFjapp = jsonResponse.optJSONObject(IFJ_JSON_FJAPP);
					if (jsonFjapp != null)
					{
						JSONArray jsonApiArray = jsonFjapp.optJSONArray(IFJ_JSON_API);
						if (jsonApiArray != null && jsonApiArray.length() > 0)
						{
							JSONObject jsonApi = jsonApiArray.getJSONObject(0);
							if (jsonApi != null)
							{
								// Only the first element of the api array is read. A missing
								// access key defaults to NONE, which counts as a failure.
								setLoginState(jsonApi.optString(IFJ_JSON_ACCESS, LoginState.NONE.name()));
								
								return;
							}
						}
					}
				}
			}
			
			// This is reached for a null response, a status other than 200, or a missing fjapp
			// object or api array. A JSON parse error goes to the catch instead, where it is only
			// printed and neither listener is called.
			setLoginState(LoginState.NONE.name());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    private void loginSuccess()
    {
        isLoggedIn = true;
        saveUserCredentials();
        if (mExternalListener != null) mExternalListener.successful();
    }
    
    /**
     * The match ignores case, so "early" gives EARLY. Any other string, such as "none", sets NONE.
     */
    private void setLoginState(String loginState)
    {
    	if (loginState.equalsIgnoreCase(LoginState.NORMAL.name()))
		{
    		access = LoginState.NORMAL;
    		loginSuccess();
		}
    	else if (loginState.equalsIgnoreCase(LoginState.EARLY.name()))
		{
    		access = LoginState.EARLY;
    		loginSuccess();
		}
    	else
    	{
    		access = LoginState.NONE;
    		if (mExternalListener != null)
    			mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
    	}
    	
		Log.d(TAG, mUser + ": " + access);
    }

	@Override
	public ArrayList<String> getCustomCookies()
	{
		return null;
	}

	protected void saveUserCredentials()
	{
		super.saveUserCredentials();
		
		// Mode 0 is the private mode. commit writes synchronously, so the value is stored before
		// this method returns.
		SharedPreferences settings = mContext.getSharedPreferences(FILE_USER_LOGIN, 0);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putString(IFJ_ACCESS, access.name());
		settingsEditor.commit();
	}

	@Override
	public void loadUserCredentials()
	{
		super.loadUserCredentials();
		
		SharedPreferences settings = mContext.getSharedPreferences(FILE_USER_LOGIN, 0);
		// A stored NORMAL or EARLY calls loginSuccess again, which re-saves and notifies any
		// current listener. A stored NONE sends that listener a failure.
		setLoginState(settings.getString(IFJ_ACCESS, LoginState.NONE.name()));
	}

	@Override
	public void logout()
	{
		// Only the in-memory state is reset here. This method does not clear the stored IFJ_ACCESS
		// value.
		super.logout();
		access = LoginState.NONE;
	}

	@Override
	public LoginResponse getLoginResponse()
	{
		return null;
	}
}
