/*
 * Runs the IFJ and ACS subscription services' password logins under Robolectric with the
 * application context. Each test builds a service from a module(...) setting and blocks on a Login
 * listener until its answer string arrives, either "successful" or "failed" followed by the
 * reason. The tests also check the state each service keeps afterwards: IFJ's access level and
 * ACS's unlock for "reader".
 */
package com.sollario.subscriptionservice.subscription.service;

import static com.sollario.subscriptionservice.Wait.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.sollario.subscriptionservice.subscription.service.thirdparty.acs.ACS_Service;
import com.sollario.subscriptionservice.subscription.service.thirdparty.ifj.IFJService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IFJ and ACS against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class IfjAndAcsLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Turns the callback-based login into a returned string by handing the service a fresh Login
     * listener and blocking in await until it answers.
     */
    private static String login(SubscriptionService service, String user, String password) {
        Login login = new Login();
        service.login(user, password, login);
        return login.await();
    }

    @Test
    public void ifjLogsInWithNormalAccess() {
        IFJService service = new IFJService(context, module("IFJModule", "reader"), null);
        assertEquals("successful", login(service, USER, PASSWORD));
        assertEquals(IFJService.LoginState.NORMAL, service.access);
    }

    @Test
    public void acsLogsInThroughItsSession() {
        ACS_Service service = new ACS_Service(context, module("ACS", "reader"));
        assertEquals("successful", login(service, USER, PASSWORD));
        assertTrue(service.hasUnlocks("reader"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        IFJService ifj = new IFJService(context, module("IFJModule", "reader"), null);
        assertEquals("failed FAILED_BAD_USERPASS", login(ifj, USER, "wrong"));
        // A refused IFJ login must leave access at NONE, not NORMAL.
        assertEquals(IFJService.LoginState.NONE, ifj.access);
        assertEquals("failed FAILED_BAD_USERPASS", login(new ACS_Service(context, module("ACS", "reader")), USER, "wrong"));
        // An empty user name is reported as FAILED_NO_USERNAME, ahead of any password check.
        assertEquals("failed FAILED_NO_USERNAME", login(new ACS_Service(context, module("ACS", "reader")), "", "wrong"));
        // The instance initializer runs after the superclass constructor has set mLoginUrl, so the
        // rewritten path is the one the login request uses; that refusal must also come back as
        // FAILED_BAD_USERPASS.
        ACS_Service refusing = new ACS_Service(context, module("ACS", "reader")) {
            { mLoginUrl = mLoginUrl.replace("/login", "/refused-login"); } // answers 401, not 201 with a session
        };
        assertEquals("failed FAILED_BAD_USERPASS", login(refusing, USER, "wrong"));
    }
}
