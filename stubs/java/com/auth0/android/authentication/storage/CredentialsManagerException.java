// Stand-in for Auth0's CredentialsManagerException (unchecked). Every JVM here can keep credentials, so no device is
// incompatible.
package com.auth0.android.authentication.storage;

import com.auth0.android.Auth0Exception;

public class CredentialsManagerException extends Auth0Exception {
    public CredentialsManagerException(String message) {
        super(message);
    }

    public boolean isDeviceIncompatible() {
        return false;
    }
}
