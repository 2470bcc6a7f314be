// Stand-in for Auth0's CredentialsManager: keeps the credentials in the Storage under the SDK's keys and hands them
// back while they are valid. No renewal with a refresh token here: expired credentials fail as having none.
package com.auth0.android.authentication.storage;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;

public class CredentialsManager {
    private final Storage storage;

    public CredentialsManager(AuthenticationAPIClient apiClient, Storage storage) {
        this.storage = storage;
    }

    /**
     * Stores any tokens; the SDK throws when both tokens are empty.
     */
    public void saveCredentials(Credentials credentials) {
        storage.store("com.auth0.id_token", credentials.getIdToken());
        storage.store("com.auth0.access_token", credentials.getAccessToken());
        storage.store("com.auth0.expires_at", String.valueOf(credentials.getExpiresAt()));
    }

    public void getCredentials(BaseCallback<Credentials, CredentialsManagerException> callback) {
        String accessToken = storage.retrieveString("com.auth0.access_token");
        String expiresAt = storage.retrieveString("com.auth0.expires_at");
        if (accessToken == null || expiresAt == null) {
            callback.onFailure(new CredentialsManagerException("No Credentials were previously set."));
        } else if (Long.parseLong(expiresAt) <= System.currentTimeMillis()) {
            callback.onFailure(new CredentialsManagerException("Credentials have expired and no Refresh Token was available to renew them."));
        } else {
            callback.onSuccess(new Credentials(storage.retrieveString("com.auth0.id_token"), accessToken, Long.parseLong(expiresAt)));
        }
    }
}
