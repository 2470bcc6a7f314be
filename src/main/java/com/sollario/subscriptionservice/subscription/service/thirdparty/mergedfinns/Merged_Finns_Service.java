/*
 * Logs a user into a subscription backend by posting JSON to a root URL read from a string
 * resource, then keeps the parsed reply as the cached login response. Both credential login and
 * token refresh go through loginWithJSON, whose poster calls back into parseResponse. That
 * callback fills the response, saves or clears cookies, persists credentials, sets the logged-in
 * flag and notifies the external listener. loadUserCredentials restores a session from the saved
 * file or from preferences, then accepts it, refreshes it or logs in again, depending on login
 * type, token expiry and connectivity. File writes and deletes run on AsyncTask's background
 * executor, so they may finish after the calling method returns.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.mergedfinns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.httputils.simple.SimpleHttp;
import com.sollario.httputils.simple.SimplePoster;
import com.sollario.httputils.simple.SimpleResponse;
import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.ServiceStaticUtils;
import com.sollario.subscriptionservice.subscription.object.LoginResponse;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.thirdparty.mergedfinns.MergedFinnsResponse;
import com.sollario.subscriptionservice.subscription.object.thirdparty.mergedfinns.MergedFinnsUser;
import com.sollario.subscriptionservice.subscription.object.thirdparty.webcirix.LoginResult;
import com.sollario.subscriptionservice.subscription.service.SubscriptionService;
import com.sollario.utilities.Consts;
import com.sollario.utilities.FileManipUtils;
import com.sollario.utilities.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class Merged_Finns_Service extends SubscriptionService {
	/**
	 * Preference keys holding the publication and edition lists as JSON array strings;
	 * loadUserCredentials reads them back from the "paywayLogin" preferences.
	 */
	protected static final String MERGEDFINNS_PUBS = "mergedFinnsPublications";
	protected static final String MERGEDFINNS_EDITIONS = "mergedFinnsEditions";

	/**
	 * File names for the serialized login response and the cookie list, both read and written
	 * through FileManipUtils.
	 */
	private static final String FILE_LOGIN = "mergedFinnsLogin";
	private static final String FILE_COOKIES = "mergedFinnsCookies";

	/**
	 * Null until a reply is parsed or a session is restored, and set back to null by logout, so
	 * every reader must check for null.
	 */
	private MergedFinnsResponse mLoginResponse;
	/**
	 * Sent as "appID" in both the credential login body and the refresh body.
	 */
	private final int mAppID;
	
	
	public Merged_Finns_Service(Context ssoContext, AppConfig_SubscriptionModule subscriptionConfig, int mergedFinnsAppID) {
		super(ssoContext, subscriptionConfig, null);
		mAppID = mergedFinnsAppID;
		mRootUrl = ssoContext.getString(R.string.urls_subscriptions_merged_finns);
	}
	
	@Override
	public void login(Listeners.Listener_SubscriptionLogin listener) {
		// Relies on mUser and mPassword set by an earlier login or credential load; if they are
		// empty the full overload reports a missing username or password.
		login(mUser, mPassword, listener);
	}

	@Override
	public void login(Listeners.Listener_SubscriptionLogin listener, String... params) {
		login(mUser, mPassword, listener, params);
	}

	@Override
	public void login(String user, String password, Listeners.Listener_SubscriptionLogin listener, String... params) {
		try {
			// The username is checked first, so when both values are empty the listener gets
			// FAILED_NO_USERNAME. The fields are stored only once both checks pass.
			if(!TextUtils.isEmpty(user)){
				if(!TextUtils.isEmpty(password)){
					this.mUser = user;
					this.mPassword = password;
					this.mExternalListener = listener;
					
					//Request our details from the server...
					JSONObject json = new JSONObject();
					json.put("username", user);
					json.put("password", password);
					json.put("appID", mAppID);
					
					if(params != null && params.length > 0){
						JSONArray jArray = new JSONArray();
						for(int i = 0; i < 1; i++){
							jArray.put(params[i]);
						}
					}
					
					// The reply arrives asynchronously in parseResponse, which uses the
					// mExternalListener stored above.
					loginWithJSON(json);
				}else{
					if(listener != null){
						listener.failed(LOGIN_FAILURE.FAILED_NO_PASSWORD, null);
					}
				}
			}else{
				if(listener != null){
					listener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Creates a new poster on each call but builds the response listener only once and reuses it.
	 * A thrown exception is only printed, and no listener is notified.
	 */
	private void loginWithJSON(JSONObject toPost){
		try {
			mSubscriptionPoster = new SimplePoster();
			
			if(mInternalListener == null){
				mInternalListener = new SimpleHttp.HttpResponseListener() {
					@Override
	                public void cancelled() {}

	                @Override
	                public void finished(SimpleResponse response) {
						parseResponse(response);
	                }
	            };
			}
			
			mSubscriptionPoster.mUrl = mRootUrl;
			mSubscriptionPoster.mListener = mInternalListener;
			mSubscriptionPoster.mJObject = toPost;
			
		     mSubscriptionPoster.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void parseResponse(SimpleResponse response) {
		try {
			if(response != null){
				// Success needs status 200 and a body starting with "{". A 200 with any other
				// body, or a null response, leaves the listener uncalled.
				if(response.mStatusCode == 200){
					if(!TextUtils.isEmpty(response.mContent) && response.mContent.startsWith("{")){
						JSONObject responseJson = new JSONObject(response.mContent);
						if(mLoginResponse == null){
							mLoginResponse = new MergedFinnsResponse();
							mLoginResponse.mPublications = new ArrayList<String>();
							mLoginResponse.mEditions = new ArrayList<String>();
						}
						
						// A response saved on file replaces the object built above. Fields not
						// reassigned below therefore keep their saved values.
						Object savedResponse = FileManipUtils.loadFile(mContext, FILE_LOGIN);
						if(savedResponse instanceof MergedFinnsResponse){
							mLoginResponse = (MergedFinnsResponse) savedResponse;
						}
						
						mLoginResponse.user = parseUser(responseJson);
						mLoginResponse.accessToken = responseJson.optString("accessToken");
						mLoginResponse.refreshToken = responseJson.optString("refreshToken");
						// The reply gives seconds until expiry, which become an absolute
						// millisecond deadline. For example, 3600 at a current time of 1,000,000
						// ms gives 4,600,000. A missing or non-positive value keeps the previous
						// deadline.
						int exp = responseJson.optInt("expiresIn");
						if(exp > 0){
							mLoginResponse.expiresIn = System.currentTimeMillis() + (exp * 1000L);
						}
						
						mLoginResponse.loginType = responseJson.optString("loginType");
						mLoginResponse.error = responseJson.optString("error");
						mLoginResponse.unlocks = parseUnlocks(responseJson);
						mLoginResponse.mPublications = parsePublications(responseJson);
						mLoginResponse.mEditions = parseEditions(responseJson);
						mLoginResponse.userId = responseJson.optString("userId");
						mLoginResponse.paywayId = responseJson.optString("paywayId");
						mLoginResponse.products = parseProducts(responseJson);
						
			            //Re save our cookies 
						if(response.mHeaders != null && response.mHeaders.size() > 0) {
							ArrayList<String> tmpCookies = new ArrayList<String>();
							
							for(Pair<String,String> header : response.mHeaders)
							{
								if(header.getFirst().equalsIgnoreCase("Set-Cookie")){
									tmpCookies.add(header.getSecond());
								}
							}
			                
			                if(tmpCookies.size() > 0){
			                	tmpCookies.trimToSize();
			                	hasCommentsToken = true;
				    			saveCustomCookies(tmpCookies);
							}else{
								clearCustomCookies();
								hasCommentsToken = false;
							}
						}
			                    	
			            // Credentials are saved before isLoggedIn is set and the listener is told,
			            // so a listener that reads state sees the final values.
			            saveUserCredentials();
						this.isLoggedIn = true;
						
						if(mExternalListener != null){
							mExternalListener.successful();
						}
					}
				}else{
					//Handle Errors
					if(Consts.isDebug){
						Log.e("Robin", "An error occurred: " + response.mStatusCode);
					}
					
					// Only a 400 whose JSON error equals "Invalid Credentials", ignoring case,
					// clears cookies and reports FAILED_BAD_USERPASS. Every other failure calls
					// failed with two nulls.
					if(response.mStatusCode == 400 && !TextUtils.isEmpty(response.mContent) && response.mContent.startsWith("{")){
						JSONObject responseObj = new JSONObject(response.mContent);
						if(responseObj.optString("error").equalsIgnoreCase("Invalid Credentials")){
							
							clearCustomCookies();
							
							if(mExternalListener != null){
								mExternalListener.failed(LOGIN_FAILURE.FAILED_BAD_USERPASS, null);
							}
							return;
						}
					}
					
					if(mExternalListener != null){
						mExternalListener.failed(null, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Never returns null. A missing key, a non-array value or an empty array gives an empty list,
	 * and an exception partway through keeps the items already added.
	 */
	protected ArrayList<String> parsePublications(JSONObject jObj){
		ArrayList<String> allPubs = new ArrayList<String>();
		
		try{
			JSONArray tmpArray = jObj.optJSONArray("publications");
			if(tmpArray != null){
				int tmpArraySize = tmpArray.length();
				if(tmpArraySize > 0){
					if(Consts.isDebug){
						Log.w("Kelly", "Publications: " + tmpArray.toString());
					}
					
					for(int i = 0 ; i < tmpArraySize ; i++){
						allPubs.add(tmpArray.getString(i));
					}
					allPubs.trimToSize();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return allPubs;
	}

	/**
	 * Same contract as parsePublications, but reads the "editions" key.
	 */
	protected ArrayList<String> parseEditions(JSONObject jObj){
		ArrayList<String> allEditions = new ArrayList<String>();
		
		try{
			JSONArray tmpArray = jObj.optJSONArray("editions");
			if(tmpArray != null){
				int tmpArraySize = tmpArray.length();
				if(tmpArraySize > 0){
					if(Consts.isDebug){
						Log.w("Kelly", "Publications: " + tmpArray.toString());
					}
					
					for(int i = 0 ; i < tmpArraySize ; i++){
						allEditions.add(tmpArray.getString(i));
					}
					allEditions.trimToSize();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return allEditions;
	}

	/**
	 * Returns null when "user" is absent, because optJSONObject yields null and the following call
	 * throws into the catch. Missing fields inside "user" become empty strings through optString.
	 */
	protected MergedFinnsUser parseUser(JSONObject jObj){
		MergedFinnsUser userObj = null;
		
		try {
			userObj = new MergedFinnsUser();
			
			JSONObject tmpJObj = jObj.optJSONObject("user");
			userObj.alias = tmpJObj.optString("alias");
			userObj.email = tmpJObj.optString("email");		
			userObj.firstName = tmpJObj.optString("firstName");
			userObj.lastName = tmpJObj.optString("lastName");
			
		} catch (Exception e) {
			e.printStackTrace();
			userObj = null;
		}
		
		return userObj;
	}		
	
	/**
	 * Reads "unlocks" with the same empty-list and partial-list behaviour as parsePublications.
	 */
	protected ArrayList<String> parseUnlocks(JSONObject jObj){
		ArrayList<String> allUnlocks = new ArrayList<String>();
		
		try{
			JSONArray tmpArray = jObj.optJSONArray("unlocks");
			if(tmpArray != null){
				int tmpArraySize = tmpArray.length();
				if(tmpArraySize > 0){
					if(Consts.isDebug){
						Log.w("Robin", "Products: " + tmpArray.toString());
					}
					
					for(int i = 0 ; i < tmpArraySize ; i++){
						allUnlocks.add(tmpArray.getString(i));
					}
					allUnlocks.trimToSize();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return allUnlocks;
	}
	
	/**
	 * Unlike the other parsers it has no size check, but an absent array still yields an empty
	 * list.
	 */
	public ArrayList<String> parseProducts(JSONObject jObj){
		ArrayList<String> allProducts = new ArrayList<String>();
				
		try {
			JSONArray tmpJArray = jObj.optJSONArray("products");
			if(tmpJArray != null){
				int tmpLength = tmpJArray.length();
				for(int i = 0; i < tmpLength; i++){
					allProducts.add(tmpJArray.getString(i));
				}
			}
			allProducts.trimToSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return allProducts;
	}
		
	/**
	 * Saves the Array of cookies to file, will _NOT_ overwrite alluser credentials
	 * @param allTokens the cookies to save
	 */
	protected void saveCustomCookies(final ArrayList<String> allTokens){
		try {
			if(allTokens != null && allTokens.size() > 0){
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						FileManipUtils.saveToFile(mContext, allTokens, FILE_COOKIES);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the Array of cookies from file, will _NOT_ overwrite alluser credentials
	 */
	protected void clearCustomCookies(){
		try {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					FileManipUtils.deleteFile(mContext, FILE_COOKIES);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the file synchronously and returns null when it is missing or not an ArrayList.
	 * Element types go unchecked, and a save started just before may not be written yet.
	 */
	@Override
	public ArrayList<String> getCustomCookies(){
		ArrayList<String> allCookies = null;
		try {
			Object tmpCookies = FileManipUtils.loadFile(mContext, FILE_COOKIES);
			if(tmpCookies instanceof ArrayList<?>){
				allCookies = (ArrayList<String>) tmpCookies;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return allCookies;
	}
	
	@Override
	protected void saveUserCredentials() {
		try {
			if(mLoginResponse != null){
				super.saveUserCredentials();
				
				SharedPreferences prefs = mContext.getSharedPreferences(FILE_USER_LOGIN, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(MERGEDFINNS_PUBS, String.valueOf(new JSONArray(mLoginResponse.mPublications)));
				editor.putString(MERGEDFINNS_EDITIONS, String.valueOf(new JSONArray(mLoginResponse.mEditions)));
				editor.apply();
				
				AsyncTask.execute(new Runnable() {
					@Override
	            	public void run() {
						FileManipUtils.saveToFile(mContext, mLoginResponse, FILE_LOGIN);
	                }
	            });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void loadUserCredentials() {
		try {
			super.loadUserCredentials();

			Object objLoginResponse = FileManipUtils.loadFile(mContext, FILE_LOGIN);
			
			if(objLoginResponse instanceof MergedFinnsResponse){
				mLoginResponse = (MergedFinnsResponse) objLoginResponse;
			}else{
				//It's not MF login so log out to clean up
				logout();
				
				// The logout above set the cached response to null, so a fresh one is created
				// before the fallback fields are filled.
				mLoginResponse = new MergedFinnsResponse();

				//check if it's ci login
				Object objloginResult = FileManipUtils.loadFile(mContext, "webCirixLogin");
				// A file stored under that other login name marks the session as that type, which
				// later routes it to the credential re-login branch.
				if(objloginResult instanceof LoginResult){
					mLoginResponse.loginType = "webcirix";
				}else{
					//It's not CI lets try and look for MF again?
					
					AsyncTask.execute(new Runnable() {
			            @Override
			            public void run() {
			    			FileManipUtils.deleteFile(mContext, "webCirixLogin");
			            }
					});
					
					SharedPreferences prefs = mContext.getSharedPreferences("paywayLogin", Context.MODE_PRIVATE);
					if(prefs.contains(MERGEDFINNS_PUBS)){
						mLoginResponse.publicationsObj = new JSONArray(prefs.getString(MERGEDFINNS_PUBS, null));
						mLoginResponse.mPublications = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(mLoginResponse.publicationsObj);

						mLoginResponse.editionsObj = new JSONArray(prefs.getString(MERGEDFINNS_EDITIONS, null));
						mLoginResponse.mEditions = (ArrayList<String>) ServiceStaticUtils.jsonArrayToStringList(mLoginResponse.editionsObj);
						
					}
					
					String aToken = prefs.getString("accessToken", null);
					// An access token in preferences restores a token session of type "tulo".
					// Without one the listener gets FAILED_NO_USERNAME, and loginType stays empty,
					// so the decision block below is skipped.
					if(!TextUtils.isEmpty(aToken)){

						long experiesAt = prefs.getLong("expiresIn", 0);
						String rToken = prefs.getString("refreshToken", null);
					
						mLoginResponse.loginType = "tulo";
					
						mLoginResponse.accessToken = aToken;
						mLoginResponse.refreshToken = rToken;
						mLoginResponse.expiresIn = experiesAt;
					}else{
						if(mExternalListener != null){
							mExternalListener.failed(LOGIN_FAILURE.FAILED_NO_USERNAME, null);
						}
					}
				}
			}
			
			if(mLoginResponse != null && !TextUtils.isEmpty(mLoginResponse.loginType)){
				if(mLoginResponse.loginType.equalsIgnoreCase("tulo")){
					// A token session that has not expired is accepted without any network call.
					// Offline, an expired token is also accepted.
					if(!hasAccessTokenExpired()){
						isLoggedIn = true;
						hasCommentsToken = true;
						if(mExternalListener != null){
							mExternalListener.successful();
						}
					}else{
						if(NetworkUtils.isConnected(mContext)){
							//Consult the server with the refresh token...
							JSONObject json = new JSONObject();
							// The refresh body carries both tokens instead of credentials, and its
							// reply goes through the same parseResponse path.
							json.put("accessToken", mLoginResponse.accessToken);
							json.put("refreshToken", mLoginResponse.refreshToken);
							json.put("appID", mAppID);
							loginWithJSON(json);
						}else{
							isLoggedIn = true;
							hasCommentsToken = true;
							if(mExternalListener != null){
								mExternalListener.successful();
							}			
						}
					}
				}else{
					// Non-token types log in again with the stored credentials when online. When
					// offline the session is trusted as restored.
					if(NetworkUtils.isConnected(mContext)){
						login(mUser, mPassword, mExternalListener);
					}else{
						isLoggedIn = true;
						hasCommentsToken = true;
						if(mExternalListener != null){
							mExternalListener.successful();
						}			
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns true when the current time is at or past expiresIn, or when any exception occurs,
	 * such as a null cached response. A deadline of 0 therefore always counts as expired.
	 */
	private boolean hasAccessTokenExpired(){
		try {
			if (System.currentTimeMillis() < mLoginResponse.expiresIn){
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public void verifyLogin(String... params) {

	}
	
	@Override
	public boolean hasUnlocks(String productID) {
		
		if(mLoginResponse == null || mLoginResponse.unlocks == null){
			return super.hasUnlocks(productID);
		}else if(mLoginResponse.unlocks.contains("*")){
			return super.hasUnlocks(productID);//TODO: FIX
		}
	
		return mLoginResponse.unlocks.contains(productID);
	}

	@Override
	public LoginResponse getLoginResponse() {
		return mLoginResponse;
	}
	
	@Override
	public void logout() {
		super.logout();

		try {
			AsyncTask.execute(new Runnable() {
	            @Override
	            public void run() {
	    			FileManipUtils.deleteFile(mContext, FILE_LOGIN);
	            }
			});
			
			mLoginResponse = null;
			
			hasCommentsToken = false;
			isLoggedIn = false;
			
			clearCustomCookies();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a response exists and pubCode appears in the list the flag selects:
	 * publications when isEMEdition is true, editions when it is false.
	 */
	public boolean canAccess(String pubCode, boolean isEMEdition) {
		
		if(mLoginResponse != null){
			List<String> tmpList;
			if(isEMEdition){
				tmpList = mLoginResponse.mPublications;
			}else{
				tmpList = mLoginResponse.mEditions;
			}
			
			if(tmpList != null){
				if(tmpList.contains(pubCode)){
					return true;
				}
			}
		}
		
		return false;
	}

}
