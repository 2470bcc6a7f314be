/*
 * Drives the sign-ins that go through a web page. The test fetches that page with webLogin and
 * hands its string result to the service. For Piano OAuth, the code from the redirect goes to the
 * OAuth handler's getAccessToken. For Piano SDK, the returned JSON goes to parseWebResponse, and
 * for MG2 the text goes to parseToken. Each service reports through its mExternalListener, set to
 * a Login the test waits on, and clearing Login.answer before reuse makes await wait for the next
 * answer.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.oauth;

import static com.sollario.subscriptionservice.Wait.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.sollario.subscriptionservice.R;
import com.sollario.subscriptionservice.subscription.service.thirdparty.mg2.MG2_Service;
import com.sollario.subscriptionservice.subscription.service.thirdparty.piano.PianoService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.pianosdk.PianoSdkService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The services whose sign-in happens on a web page: Piano OAuth, Piano SDK and MG2. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pianoOauthExchangesTheWebLoginsCodeAndChecksAccess() throws Exception {
        PianoService piano = new PianoService(context, module("Oauth", "reader"), null);
        Login login = new Login();
        piano.login(login);
        // Before any web login there is no token, so a plain login fails with NO_TOKEN.
        assertEquals("failed FAILED_NO_SUBSCRIPTION NO_TOKEN", login.await());

        String redirect = webLogin(piano.mOauthHandler.getCodeEndpointUrl(), USER, PASSWORD);
        assertTrue(redirect, redirect.startsWith("feedapp://oauth?code="));
        login.answer = null;
        piano.mOauthHandler.getAccessToken(redirect.substring(redirect.indexOf("code=") + 5));
        assertEquals("successful", login.await());
        assertFalse(piano.hasAuthorisationExpired());
        Login again = new Login();
        // A second login reuses the stored token and succeeds without another web login.
        piano.login(again);
        assertEquals("successful", again.await());
    }

    @Test
    public void pianoOauthFailures() throws Exception {
        PianoService piano = new PianoService(context, module("Oauth", "reader"), null);
        assertTrue(webLogin(piano.mOauthHandler.getCodeEndpointUrl(), USER, "wrong").contains("Wrong e-mail or password"));
        Login login = new Login();
        piano.mOauthHandler.mExternalListener = login;
        // A code the server doesn't know fails with ERROR_GETTING_ACCESS_TOKEN. With no refresh
        // token stored, verifyLogin then reports NO_REFRESH_TOKEN.
        piano.mOauthHandler.getAccessToken("not-a-code");
        assertEquals("failed FAILED_NO_SUBSCRIPTION ERROR_GETTING_ACCESS_TOKEN", login.await());
        Login verify = new Login();
        piano.mExternalListener = verify;
        piano.verifyLogin();
        assertEquals("failed FAILED_NO_SUBSCRIPTION NO_REFRESH_TOKEN", verify.await());
    }

    @Test
    public void pianoOauthEndpointsMayEndWithAQuestionMark() throws Exception {
        PianoService piano = new PianoService(context, module("Oauth", "reader"), null);
        // Appending "?" to both endpoints checks that the handler joins its query without
        // producing "??" and still completes the code exchange.
        piano.mOauthHandler.mCodeEndpoint += "?";
        piano.mOauthHandler.mAccessCheckEndpoint += "?";
        String codeUrl = piano.mOauthHandler.getCodeEndpointUrl();
        assertFalse(codeUrl, codeUrl.contains("??"));
        String redirect = webLogin(codeUrl, USER, PASSWORD);
        Login login = new Login();
        piano.mOauthHandler.mExternalListener = login;
        piano.mOauthHandler.getAccessToken(redirect.substring(redirect.indexOf("code=") + 5));
        assertEquals("successful", login.await());
    }

    @Test
    public void pianoSdkTakesTheWebResponseAndRefreshesIt() throws Exception {
        PianoSdkService sdk = new PianoSdkService(context, module("PianoSDK", "reader"), null);
        Login login = new Login();
        sdk.mExternalListener = login;
        String web = webLogin(context.getString(R.string.urls_subscriptions_piano_gateway_endpoint), USER, PASSWORD);
        // Setting ts to 0 dates the login at the epoch, so it is accepted but already expired. The
        // answer is read without await because parseWebResponse has answered by the time it
        // returns.
        sdk.parseWebResponse(new JSONObject(web).put("ts", 0).toString()); // a login from long ago
        assertEquals("successful", login.answer);
        assertTrue(sdk.hasAuthorisationExpired());

        login.answer = null;
        // Verifying for PUB refreshes the session and clears the expiry. For a publication the
        // user lacks, the service demands a new login and logs the user out.
        sdk.verifyLogin(PUB);
        assertEquals("successful", login.await());
        assertFalse(sdk.hasAuthorisationExpired());

        sdk.parseWebResponse(new JSONObject(web).put("ts", 0).toString());
        login.answer = null;
        sdk.verifyLogin("some-other-publication");
        assertEquals("failed FAILED_RELOG_REQUIRED", login.await());
        assertFalse(sdk.isLoggedIn);
    }

    @Test
    public void mg2HandshakesTheWebLoginsToken() throws Exception {
        MG2_Service mg2 = new MG2_Service(context, module("MG2", "reader"));
        Login login = new Login();
        mg2.mExternalListener = login;
        String loginPage = context.getString(R.string.urls_mg2_root_url) + context.getString(R.string.urls_mg2_endpoint_login_access);
        // The page a wrong password leads to yields no token, so parseToken returns false. With
        // the right password it returns true and the handshake reports success through the
        // listener.
        assertFalse(mg2.parseToken(webLogin(loginPage, USER, "wrong")));

        assertTrue(mg2.parseToken(webLogin(loginPage, USER, PASSWORD)));
        assertEquals("successful", login.await());
        assertTrue(mg2.hasUnlocks("reader"));

        login.answer = null;
        // A URL on the intercept root is recognised (true) even with an unknown token. The
        // handshake then rejects it with FAILED_INVALID and withdraws the reader unlock.
        assertTrue(mg2.parseToken(context.getString(R.string.urls_mg2_intercept_token_root) + "?token=forged"));
        assertEquals("failed FAILED_INVALID", login.await());
        assertFalse(mg2.hasUnlocks("reader"));

        String intercept = context.getString(R.string.urls_mg2_intercept_token_root);
        // The root URL points at port 1 on the loopback address, which the test expects not to
        // answer, so the token request fails with FAILED_BAD_RESPONSE.
        MG2_Service unreachable = new MG2_Service(context, module("MG2", "reader"), "http://127.0.0.1:1", "/login", "/token/{TOKEN}", intercept);
        Login offline = new Login();
        unreachable.mExternalListener = offline;
        assertTrue(unreachable.parseToken(intercept + "?token=some-token"));
        assertEquals("failed FAILED_BAD_RESPONSE", offline.await());
    }
}
