package com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments;

import android.app.Application;
import android.content.Context;

import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in by filling a server URL template with the credentials, then maps the JSON reply onto
 * subscription entries.
 */
public class Infinity_LoginManager extends PS_LoginManager 
{
	private static final long serialVersionUID = 5251099801791593363L;


	//Login Manager
	public String infinityURL;
	public String thirdCredential;
	
	protected Application application;
	
	public void initialise(Context context)
	{
		super.initialise(context);
		// mContext is set by super.initialise, so this must come after that call.
		application = (Application) mContext.getApplicationContext();
	}

	/************************************************************
	 * 
	 * App Login Functionality
	 * 
	 ***********************************************************/
	
	/**
	 * Performs a simple email username password login, no extra parameters required
	 * 
	 * @param email
	 * @param password
	 * @param loginListener
	 */
	public void login(final String infinityURL, final String email, final String password, final LoginListener loginListener)
	{
		// Kept on the instance: the three-argument login reuses the last URL given.
		this.infinityURL = infinityURL;
		login(email, password, loginListener);
	}
	
	/**
	 * Performs a login, with extra parameters required
	 * 
	 * @param email
	 * @param password
	 * @param loginListener
	 */
	public void login(final String infinityURL, final String email, final String password, final String thirdCredential, final LoginListener loginListener)
	{
		// Never reset by the other overloads, so a later login without a third credential still
		// sends this one.
		this.thirdCredential = thirdCredential;
		login(infinityURL, email, password, loginListener);
	}

	/**
	 * Performs a simple email username password login, no extra parameters required
	 * 
	 * @param email
	 * @param password
	 */
	public void login(final String email, final String password, final LoginListener loginListener) 
	{
		final String username = email;
		Infinity_LoginPoster retr = new Infinity_LoginPoster(infinityURL, email, password, thirdCredential, mApplicationPackage, "", 
				new PS_LoginPoster.HttpRetrieverListener() 
		{
			@Override
			public void finished(String resultsJson) 
			{
				try
				{
					// Exceptions here are only printed, so the listener may never be called.
					loginResult(username, password, resultsJson, loginListener);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			@Override
			public void cancelled() 
			{
				try
				{
					// A cancelled request reports failure with an empty message.
					if (loginListener != null)
						loginListener.failure("");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		retr.execute();
	}

	
	@Override
	protected void loginResult(String email, String password, String resultsJson, LoginListener loginListener)
	{
		try
		{
			// A destroyed manager skips parsing and only reports failure.
			if (!isDestroyed)
			{ 
				// Existing entries are dropped first, so any failure below leaves none stored.
				clear(); //Clear pervious logins

				try
				{
					JSONObject jResults = new JSONObject(resultsJson);
					//Try Universal
					JSONObject jsonApplication = jResults.optJSONObject("application");
					if (jsonApplication != null)
					{ //Is universal login, overrides publication logins
						// A missing "access" field counts as denied.
						Boolean access = jsonApplication.optBoolean("access", false);
						if (!access)
						{ //Access not given, fall out and display failed message
							logout();
							if (loginListener != null)
								loginListener.failure("Login was unsuccessful.");
							
							return; //Access isn't granted, don't do anything else
						}

						String endDate = jsonApplication.optString("enddate");
						// A non-empty end date grants the universal entry alone; publications are
						// then not read.
						if (!endDate.isEmpty())
						{
							PS_SubscriptionPurchase mainSub = new PS_SubscriptionPurchase(PS_LoginManager.UNIVERSAL_SUB, endDate);
							put(PS_LoginManager.UNIVERSAL_SUB, mainSub);

							saveLogin(email, password);
							if (loginListener != null)
								loginListener.success();
							
							return; //Found an expiry date, don't look for other subs
						}
	
						// Read from the top level, but only when an "application" object exists;
						// without it the login fails.
						JSONArray jsonSubscriptions = jResults.optJSONArray("publications");
						if (jsonSubscriptions != null)
						{
							int size = jsonSubscriptions.length();
							int validSubs = 0;
							for (int i = 0; i < size; i++) 
							{
								JSONObject jsonSub = jsonSubscriptions.optJSONObject(i);
								if (jsonSub != null)
								{
									boolean loggedIn = jsonSub.optBoolean("loggedin", false);
									if (loggedIn)
									{ 
										String subGuid = jsonSub.optString("publicationguid");
										if (subGuid.isEmpty())
										{
											// Entries without a guid share the universal key, so
											// several of them collapse into one stored entry.
											subGuid = PS_LoginManager.UNIVERSAL_SUB;
										}
										// endDate is always empty here, because a non-empty one
										// returned earlier.
										PS_SubscriptionPurchase sub = new PS_SubscriptionPurchase(subGuid, endDate);
										put(subGuid, sub);
										validSubs += 1;
									}
								}
							}
							
							if (validSubs > 0)
							{
								saveLogin(email, password);
								if (loginListener != null)
									loginListener.success();
								
								return; //Found a valid Publication
							}
						}
					}
				} 
				catch (JSONException ex)
				{
					// Unparseable JSON, including the empty string from a failed request, ends in
					// failure("").
					ex.printStackTrace();
				}
			}

			//Not a valid login, fall out and fail
			if (loginListener != null)
				loginListener.failure("");
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
