// Stand-in for Auth0's base exception (unchecked, as in the SDK).
package com.auth0.android;

public class Auth0Exception extends RuntimeException {
    public Auth0Exception(String message) {
        super(message);
    }
}
