// Stand-in for Auth0's WebAuthProvider (Universal Login in a browser). There is no browser here: the login asks the
// tenant's /authorize as the browser would (the sign-in stand-in's browser session is its test user's), takes the code
// from the redirect to <scheme>://<host>/android/<package>/callback, swaps it at /oauth/token and checks the ID
// token's issuer; the logout asks /v2/logout and expects the redirect back. Callbacks come on a background thread.
package com.auth0.android.provider;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class WebAuthProvider {
    public static Builder login(Auth0 account) {
        return new Builder(account);
    }

    public static LogoutBuilder logout(Auth0 account) {
        return new LogoutBuilder(account);
    }

    public static class Builder {
        private final Auth0 account;
        private String scheme = "https";
        private String scope = "openid profile email";
        private String audience;
        private String issuer;

        Builder(Auth0 account) {
            this.account = account;
        }

        public Builder withScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        public Builder withIdTokenVerificationIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public void start(Activity activity, AuthCallback callback) {
            String redirectUri = callbackUri(account, scheme, activity);
            new Thread(() -> {
                try {
                    String state = UUID.randomUUID().toString();
                    // This authorize request carries no PKCE code_challenge or nonce, so the token
                    // exchange below sends no code_verifier; Auth0's SDK uses PKCE for this code
                    // flow.
                    String location = redirect(account.getDomainUrl() + "/authorize?response_type=code&client_id="
                            + Uri.encode(account.getClientId()) + "&redirect_uri=" + Uri.encode(redirectUri) + "&scope=" + Uri.encode(scope)
                            + "&state=" + state + (audience == null ? "" : "&audience=" + Uri.encode(audience)));
                    if (location == null) {
                        throw new AuthenticationException("a0.authentication_canceled", "The user closed the browser app and the authentication was canceled.");
                    }
                    Uri back = Uri.parse(location);
                    if (back.getQueryParameter("error") != null) {
                        throw new AuthenticationException(back.getQueryParameter("error"), back.getQueryParameter("error_description"));
                    }
                    if (!back.toString().startsWith(redirectUri) || !state.equals(back.getQueryParameter("state"))) {
                        throw new AuthenticationException("access_denied", "The received state is invalid. Try again.");
                    }
                    HttpURLConnection token = (HttpURLConnection) new URL(account.getDomainUrl() + "/oauth/token").openConnection();
                    token.setDoOutput(true);
                    token.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = token.getOutputStream()) {
                        out.write(new JSONObject().put("grant_type", "authorization_code").put("client_id", account.getClientId())
                                .put("code", back.getQueryParameter("code")).put("redirect_uri", redirectUri).toString()
                                .getBytes(StandardCharsets.UTF_8));
                    }
                    boolean ok = token.getResponseCode() == 200;
                    JSONObject reply = new JSONObject(new String((ok ? token.getInputStream() : token.getErrorStream()).readAllBytes(),
                            StandardCharsets.UTF_8));
                    if (!ok) throw new AuthenticationException(reply.optString("error"), reply.optString("error_description"));
                    String idToken = reply.getString("id_token");
                    String expected = issuer != null ? issuer : account.getDomainUrl() + "/";
                    String found = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE),
                            StandardCharsets.UTF_8)).optString("iss");
                    // Only the issuer claim is checked here; Auth0's SDK also verifies the ID
                    // token's signature, audience and expiry before calling back.
                    if (!expected.equals(found)) {
                        throw new AuthenticationException("a0.sdk.internal_error.id_token", "Issuer (iss) claim mismatch in the ID token, expected \""
                                + expected + "\", found \"" + found + "\"");
                    }
                    callback.onSuccess(new Credentials(idToken, reply.getString("access_token"),
                            System.currentTimeMillis() + reply.optLong("expires_in") * 1000));
                } catch (AuthenticationException e) {
                    callback.onFailure(e);
                } catch (Exception e) {
                    callback.onFailure(new AuthenticationException("a0.network_error", "Failed to execute the network request: " + e));
                }
            }).start();
        }
    }

    public static class LogoutBuilder {
        private final Auth0 account;
        private String scheme = "https";

        LogoutBuilder(Auth0 account) {
            this.account = account;
        }

        public LogoutBuilder withScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public void start(Activity activity, VoidCallback callback) {
            String returnTo = callbackUri(account, scheme, activity);
            new Thread(() -> {
                try {
                    if (!returnTo.equals(redirect(account.getDomainUrl() + "/v2/logout?client_id=" + Uri.encode(account.getClientId())
                            + "&returnTo=" + Uri.encode(returnTo)))) {
                        throw new Auth0Exception("The user closed the browser app so the logout was cancelled.");
                    }
                    callback.onSuccess(null);
                } catch (Auth0Exception e) {
                    callback.onFailure(e);
                } catch (Exception e) {
                    callback.onFailure(new Auth0Exception("Failed to execute the network request: " + e));
                }
            }).start();
        }
    }

    private static String callbackUri(Auth0 account, String scheme, Activity activity) {
        return scheme + "://" + Uri.parse(account.getDomainUrl()).getHost() + "/android/" + activity.getPackageName() + "/callback";
    }

    /** Where the page sends the browser back to (its redirect), or null if it doesn't. */
    private static String redirect(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        return page.getResponseCode() / 100 == 3 ? page.getHeaderField("Location") : null;
    }
}
