/*
 * Login result extended with a numeric user id, a token and a paid-content flag.
 */
package com.sollario.subscriptionservice.subscription.object.thirdparty.webcirix;

public class WebCirixLoginResult extends LoginResult
{
    public int mUserId;
    public String mToken;
    public boolean mAllowedPaidContent;
}
