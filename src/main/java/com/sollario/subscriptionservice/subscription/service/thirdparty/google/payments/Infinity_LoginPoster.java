/*
 * Builds a login URL by filling credential placeholders in infinityURL, then sends it as a
 * blocking OkHttp GET inside doInBackground. The URL and third credential come in through the
 * constructor; the user name and password are held by the base class. The method returns the
 * response body as a string, or an empty string when the URL cannot be built or the request fails.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments;

import android.text.TextUtils;

import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;
import com.sollario.subscriptionservice.subscription.component.ServiceStaticUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Infinity_LoginPoster extends PS_LoginPoster
{
	protected String infinityURL;
	protected String thirdCredential;
	
	public Infinity_LoginPoster(final String infinityURL, final String userName, final String password, final String thirdCredential, final String applicationurl, final String publicationGuid, final HttpRetrieverListener listener) 
	{
		super(userName, password, applicationurl, publicationGuid, listener);
		
		this.infinityURL = infinityURL;
		this.thirdCredential = thirdCredential;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		String response = "";
		Thread.currentThread().setName(getClass().getSimpleName());
		String loginUrl = null;
		Request.Builder requestBuilder = null;
		try
		{
			// A null infinityURL throws here and lands in the catch below, which returns the empty
			// response without making any request.
			loginUrl = infinityURL.replace("{CREDENTIAL_1}", ServiceStaticUtils.urlEncode(userName));
			
			// A null password fills {CREDENTIAL_2} with nothing, so that slot in the URL is left
			// empty.
			if (password != null)
				loginUrl = loginUrl.replace("{CREDENTIAL_2}", ServiceStaticUtils.urlEncode(password)); //Replace password if we have
			else
				loginUrl = loginUrl.replace("{CREDENTIAL_2}", ""); //No password
			
			if (TextUtils.isEmpty(thirdCredential))
			{ //No third field
				loginUrl = loginUrl.replace("{CREDENTIAL_3}", "");
			}
			else
			{ //Replace third field
				loginUrl = loginUrl.replace("{CREDENTIAL_3}", thirdCredential);
			}
			
			requestBuilder = new Request.Builder().url(loginUrl);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return response;
		}
		
		try
		{
			// GET request to retrieve data
			OkHttpClient client = new OkHttpClient();
			// The call blocks this thread. Any failure, including a missing body, leaves response
			// as the empty string.
			Response resp = client.newCall(requestBuilder.build()).execute();
			response = resp.body().string();
		}
		catch (Exception ex)
		{
			//Request failures leave the response empty
		}
		
		return response;
	}
}
