/*
 * Serializable login result carrying the user, a list of product identifiers, an id, access and
 * refresh tokens and a user id.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty.mergedfinns;

import com.sollario.subscriptionservice.subscription.object.LoginResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class MergedFinnsResponse extends LoginResponse implements Serializable
{
	/**
	 * Fixed value so deserialization still accepts stored instances after the class is recompiled.
	 */
	private static final long serialVersionUID = -5842407592981825769L;
	public ArrayList<String> products;
    public MergedFinnsUser user;
    public String paywayId;
    public String accessToken;
    public String refreshToken;
    public String userId;
}
