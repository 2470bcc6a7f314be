/*
 * Serializable user record with alias, names and email, whose toString prints each field on its
 * own indented line for logging.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty.mergedfinns;

import com.sollario.subscriptionservice.subscription.object.SubscriptionUser;

import java.io.Serializable;

public class MergedFinnsUser extends SubscriptionUser implements Serializable
{
	public String alias;
	public String firstName;
	public String lastName;
	public String email;

	/**
	 * A null field prints as the text null through string concatenation; if building the text
	 * fails, the trace is logged and the superclass's toString is returned instead.
	 */
	@Override
	public String toString()
	{
		try
		{
			return 	"\n   alias: " + alias
					+ "\n   firstName: " + firstName
					+ "\n   lastName: " + lastName
					+ "\n   email: " + email;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return super.toString();
	}
}
