// Stand-in for Auth0's account (com.auth0.android:auth0 1.x): the client ID and the tenant's URL. As in the SDK, a
// domain without a scheme means https://<domain>; the scripts give the sign-in stand-in's URL instead.
package com.auth0.android;

public class Auth0 {
    private final String clientId;
    private final String domainUrl;

    public Auth0(String clientId, String domain) {
        if (domain == null) throw new IllegalArgumentException("Invalid domain url: 'null'");
        this.clientId = clientId;
        this.domainUrl = (domain.startsWith("http") ? domain : "https://" + domain).replaceAll("/+$", "");
    }

    /** The stand-in speaks only the OIDC-conformant endpoints and logs nothing. */
    public void setOIDCConformant(boolean oidcConformant) {
    }

    public void setLoggingEnabled(boolean enabled) {
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomainUrl() {
        return domainUrl;
    }
}
