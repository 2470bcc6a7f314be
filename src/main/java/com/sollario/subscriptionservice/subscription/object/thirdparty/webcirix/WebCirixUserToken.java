/*
 * Serializable token record holding session id, expiry, user and subscriptions, each kept as a raw
 * string.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty.webcirix;

import java.io.Serializable;

public class WebCirixUserToken implements Serializable
{
	public String mSessionId;
	public String mExpires;
	
	public String mUser;
	
	public String mUserSubscriptions;
}
