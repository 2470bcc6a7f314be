// Stand-in for Auth0's Credentials: the ID token, the access token and when they expire (ms since the epoch).
package com.auth0.android.result;

public class Credentials {
    private final String idToken;
    private final String accessToken;
    private final long expiresAt;

    public Credentials(String idToken, String accessToken, long expiresAt) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
