/*
 * Serializable login response that carries one result string, set directly through its public
 * field.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty.webcirix;

import com.sollario.subscriptionservice.subscription.object.LoginResponse;

import java.io.Serializable;

public class LoginResult extends LoginResponse implements Serializable
{
	public String mResult;
}
