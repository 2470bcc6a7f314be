// Stand-in for Auth0's SecureCredentialsManager: the JVM has no Android KeyStore to encrypt with, so it keeps the
// credentials as CredentialsManager does.
package com.auth0.android.authentication.storage;

import android.content.Context;

import com.auth0.android.authentication.AuthenticationAPIClient;

public class SecureCredentialsManager extends CredentialsManager {
    public SecureCredentialsManager(Context context, AuthenticationAPIClient apiClient, Storage storage) {
        super(apiClient, storage);
    }
}
