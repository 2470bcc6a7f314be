// Stand-in for Auth0's AuthCallback (web login results).
package com.auth0.android.provider;

import android.app.Dialog;

import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;

public interface AuthCallback {
    void onFailure(Dialog dialog);

    void onFailure(AuthenticationException exception);

    void onSuccess(Credentials credentials);
}
