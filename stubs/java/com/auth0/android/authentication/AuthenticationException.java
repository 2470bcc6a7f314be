// Stand-in for Auth0's AuthenticationException: an error code and its description from the server (or the SDK).
package com.auth0.android.authentication;

import com.auth0.android.Auth0Exception;

public class AuthenticationException extends Auth0Exception {
    private final String description;

    public AuthenticationException(String code, String description) {
        super("An error occurred when trying to authenticate with the server: " + code);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
