// Stand-in for Auth0's AuthenticationAPIClient: only the type that the credentials managers take (they renew
// nothing here).
package com.auth0.android.authentication;

import com.auth0.android.Auth0;

public class AuthenticationAPIClient {
    public AuthenticationAPIClient(Auth0 auth0) {
    }
}
