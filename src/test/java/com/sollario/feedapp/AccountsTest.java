/*
 * Tests the account plugins through the Host harness: Amember registration and purchase reporting,
 * and Auth0 login, reauthentication and logout, called the way Dart calls them. Each test starts
 * the host in start(), sends a method call with host.call and checks the text of the reply. Calls
 * that Android makes back to Dart appear in host.dartLog as lines of the form "invoke <channel>
 * <method> <json>", which sent() polls for and last() parses. Auth0 calls point at DOMAIN, a local
 * address, and the reauth tests depend on the order init, login, reauth.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import flutter.host.Host;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Sent as publicationGuid with every registration made through register().
     */
    private static final String PUB = "5f1c7a2e-0000-4000-8000-000000000001";
    /**
     * Used as the Auth0 domain and, with a trailing slash, as the audience for login.
     */
    private static final String DOMAIN = "http://127.0.0.1:18561/auth0";
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets a fresh Host and a
     * fresh dartLog.
     */
    private final Host host = new Host(null);

    @Before
    public void start() {
        host.start();
    }

    /** Android's calls to Dart on this channel and method so far, after waiting up to 5 s for the count-th. */
    private long sent(String channelMethod, int count) {
        // Polls at most 250 times at 20 ms, so about 5 s, and stops as soon as count matching
        // lines exist. With count 0 the condition is false at once, so the call reads the log
        // without waiting.
        for (int i = 0; i < 250 && host.dartLog.stream().filter(l -> l.startsWith("invoke " + channelMethod + " ")).count() < count; i++) {
            host.waitFor(20);
        }
        // Returns the real count, which can be below count after a timeout or above it, so the
        // caller's assertEquals catches both cases.
        return host.dartLog.stream().filter(l -> l.startsWith("invoke " + channelMethod + " ")).count();
    }

    private JSONObject last(String channelMethod) throws Exception {
        // reduce keeps the last matching line, and get() throws if Dart was never called on that
        // channel and method.
        String line = host.dartLog.stream().filter(l -> l.startsWith("invoke " + channelMethod + " ")).reduce((a, b) -> b).get();
        // Parses only the payload after the prefix, so it fails on a "null" payload such as the
        // logout callback.
        return new JSONObject(line.substring(("invoke " + channelMethod + " ").length()));
    }

    private Host.Reply register(String form) {
        // Waits up to 5000 ms for the reply, where the other calls pass 0.
        return host.call("Amember", "userRegistration", Map.of("publicationGuid", PUB, "registrationData", form), 5000);
    }

    @Test
    public void amemberRegistersAFormOnceInitialized() {
        String form = "{\"login\":\"amember-test\",\"email\":\"amember.test@example.com\",\"pass\":\"Rainy-Day-7\",\"name_f\":\"\"}";
        // Before initializeAmember, registration answers with the localized register error from
        // resources instead of the server's message.
        String notReady = "error Error " + host.top().getString(R.string.aMember_error_register);
        assertEquals(notReady, register(form).text());

        assertEquals("success \"Success\"", host.call("Amember", "initializeAmember", null, 0).text());
        assertEquals("success \"Success\"", register(form).text());
    }

    @Test
    public void amemberPurchaseRegistrationReportsEachProductThatAmemberSells() throws Exception {
        host.call("Amember", "initializeAmember", null, 0);
        // Three purchases, only two of which aMember sells, so two success callbacks are expected.
        Map<String, String> purchases = new HashMap<>(Map.of("sub_monthly", "play-token-1", "not_on_amember", "play-token-2",
                "sub_yearly", "play-token-3"));
        assertEquals("success \"Success\"", host.call("Amember", "purchaseRegistration",
                Map.of("accessToken", "amember-api-reader-1001", "purchaseData", purchases), 0).text());

        assertEquals(2, sent("Amember aMemberPurchaseSuccess", 2));
        // Waits 300 ms more, then reads the count without waiting (count 0), which shows that no
        // third callback came for not_on_amember.
        host.waitFor(300);
        assertEquals(2, sent("Amember aMemberPurchaseSuccess", 0));
        // Compared as a set because the callbacks for the two products can arrive in either order.
        assertEquals(Set.of("{\"productID\":\"sub_monthly\"}", "{\"productID\":\"sub_yearly\"}"), host.dartLog.stream()
                .filter(l -> l.startsWith("invoke Amember aMemberPurchaseSuccess ")).map(l -> l.substring(l.indexOf('{'))).collect(Collectors.toSet()));
    }

    @Test
    public void amemberRefusesEmptyFormsTakenUsersAndEmptyPurchases() {
        host.call("Amember", "initializeAmember", null, 0);
        String empty = "error Error " + host.top().getString(R.string.aMember_error_register);
        // A form whose e-mail is empty gets the same error as an uninitialized plugin, and so does
        // a call with no registrationData at all.
        assertEquals(empty, register("{\"email\":\"\"}").text());
        assertEquals(empty, host.call("Amember", "userRegistration", Map.of("publicationGuid", PUB), 0).text());
        // This e-mail is already taken, so registration fails with the server's text.
        assertEquals("error Error This e-mail or login is already registered",
                register("{\"email\":\"reader@example.com\",\"pass\":\"x\"}").text());
        // An empty purchaseData map is refused rather than answered with success.
        assertEquals("error Error Unable to send Purchase reciept", host.call("Amember", "purchaseRegistration",
                Map.of("accessToken", "amember-api-reader-1001", "purchaseData", Map.of()), 0).text());
    }

    @Test
    public void auth0LogsTheTestUserInAndReauthenticatesFromSavedCredentials() throws Exception {
        assertEquals("success true", host.call("Auth0SDK", "init", Map.of("auth0clientid", "feedapp-client", "auth0domain", DOMAIN), 0).text());
        // The reply is kept, but its text is checked only once the Auth0LoginSuccess callback has
        // been seen.
        Host.Reply reply = host.call("Auth0SDK", "loginWithAuth0", Map.of("auth0audience", DOMAIN + "/", "auth0scheme", "feedapp"), 0);
        assertEquals(1, sent("Auth0SDK Auth0LoginSuccess", 1));
        assertEquals("success true", reply.text());
        JSONObject login = last("Auth0SDK Auth0LoginSuccess");
        // The token is a JWT. Its second dot-separated part, decoded as URL-safe Base64, is the
        // JSON claims object, whose aud must equal the client id given to init.
        JSONObject claims = new JSONObject(new String(Base64.decode(login.getString("token").split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("reader@example.com feedapp-client", claims.getString("email") + " " + claims.getString("aud"));

        // Reauth uses the credentials saved by the login above. It sends a second
        // Auth0LoginSuccess marked fromReauth "true" that carries the same accessToken.
        assertEquals("success true", host.call("Auth0SDK", "reauth", null, 0).text());
        assertEquals(2, sent("Auth0SDK Auth0LoginSuccess", 2));
        JSONObject reauth = last("Auth0SDK Auth0LoginSuccess");
        assertEquals("true", reauth.getString("fromReauth"));
        assertEquals(login.getString("accessToken"), reauth.getString("accessToken"));
    }

    @Test
    public void auth0LogsOut() {
        host.call("Auth0SDK", "logoutWithAuth0", Map.of("auth0clientid", "feedapp-client", "auth0domain", DOMAIN, "auth0scheme", "feedapp"), 0);
        assertEquals(1, sent("Auth0SDK Auth0LogoutSuccess", 1));
        // The logout payload is null, so the raw last log line is compared instead of parsing it
        // with last().
        assertEquals("invoke Auth0SDK Auth0LogoutSuccess null", host.dartLog.get(host.dartLog.size() - 1));
    }

    @Test
    public void auth0ReauthNeedsInitAndSavedCredentials() {
        // Before init, reauth answers with an IOException error.
        assertTrue(host.call("Auth0SDK", "reauth", null, 0).text().startsWith("error IOException encountered reauth"));
        host.call("Auth0SDK", "init", Map.of("auth0clientid", "feedapp-client", "auth0domain", DOMAIN), 0);
        // After init but with no login, there are no saved credentials to use.
        assertEquals("error Auth0SDK No Credentials were previously set.", host.call("Auth0SDK", "reauth", null, 0).text());
        // Waits 300 ms so that a late callback would show up, then confirms that no login success
        // was sent.
        host.waitFor(300);
        assertEquals(0, sent("Auth0SDK Auth0LoginSuccess", 0));
    }

    @Test
    public void auth0LoginThatFailsAnswersWithTheError() {
        // Port 1 on the local host, so the login's network request fails.
        host.call("Auth0SDK", "init", Map.of("auth0clientid", "feedapp-client", "auth0domain", "http://127.0.0.1:1/auth0"), 0);
        String login = host.call("Auth0SDK", "loginWithAuth0", Map.of("auth0audience", "", "auth0scheme", "feedapp"), 5000).text();
        // Passes the reply as the assertion message so a failure shows the actual error text.
        assertTrue(login, login.startsWith("error Auth0SDK Failed to execute the network request"));
    }
}
