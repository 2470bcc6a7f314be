/*
 * Login data for the Piano SDK: the raw JWT and its timestamp, next to the inherited expiresIn.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.pianosdk;

import com.sollario.subscriptionservice.subscription.object.LoginResponse;

public class PianoSdkLoginResponse extends LoginResponse {
    public String jwt;
    public long timestamp;
}
