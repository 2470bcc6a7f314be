/*
 * Plain user record holding identity fields and a list of product identifiers, all public and
 * filled in directly by callers.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty;

import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;

import java.util.ArrayList;

public class PaywayUser extends SubscriptionUser
{
	public String mUserId;
	public String mAlias;
	public String mFirstName;
	public String mLastName;
	public String mEmail;
	public ArrayList<String> mProducts;
}
