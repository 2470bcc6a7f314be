package com.sollario.subscriptionservice.subscription.service;

import static com.sollario.subscriptionservice.Wait.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.sollario.subscriptionservice.Wait;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.service.thirdparty.amember.AmemberProService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioCustomService;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioService;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SollaRio, SollaRioCustom and aMember against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SollaRioFamilyLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String login(SubscriptionService service, String password) {
        Login login = new Login();
        service.login(USER, password, login);
        return login.await();
    }

    @Test
    public void sollaRioLogsInWithTheUsersEntitlement() {
        SollaRioService service = new SollaRioService(context, module("SollaRio", "reader"));
        assertEquals("successful", login(service, PASSWORD));
        assertTrue(service.canAccess(EDITION, false));
        assertEquals("1001", service.getUser().userId);
        assertFalse(service.hasAuthorisationExpired());
    }

    @Test
    public void sollaRioCustomLogsIn() {
        SollaRioCustomService service = new SollaRioCustomService(context, module("SollaRio", "reader"));
        assertEquals("successful", login(service, PASSWORD));
        assertTrue(service.hasUnlocks("Reader"));
    }

    @Test
    public void sollaRioCustomAnswersEachPasswordRequestWithItsAction() {
        SollaRioCustomService service = new SollaRioCustomService(context, module("SollaRio", "reader"));
        String[] answer = new String[1];
        Listeners.Listener_SubscriptionPassword listener = new Listeners.Listener_SubscriptionPassword() {
            public void successful(int action) {
                answer[0] = "successful " + action;
            }

            public void failed(int action, boolean showMessage, SollaRioCustomService.PASSWORD_FAILURE failReason) {
                answer[0] = "failed " + action + " " + failReason;
            }
        };
        service.onRequestPassword(1, USER, PASSWORD, "Sunny-Day-43", null, listener);
        Wait.until(() -> answer[0] != null);
        assertEquals("successful 1", answer[0]);
        answer[0] = null;
        service.onRequestPassword(2, USER, null, null, null, listener);
        Wait.until(() -> answer[0] != null);
        assertEquals("successful 2", answer[0]);
    }

    @Test
    public void amemberLogsInAndLoadsItsProducts() {
        AmemberProService service = new AmemberProService(context, module("Amember", "reader"), null);
        assertEquals("successful", login(service, PASSWORD));
        assertTrue(service.canAccess(PUB, true));
        // a later check after the products list was loaded still answers
        assertEquals("successful", login(service, PASSWORD));
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertEquals("failed FAILED_BAD_USERPASS", login(new SollaRioService(context, module("SollaRio", "reader")), "wrong"));
        assertEquals("failed FAILED_BAD_USERPASS", login(new SollaRioCustomService(context, module("SollaRio", "reader")), "wrong"));
        AmemberProService amember = new AmemberProService(context, module("Amember", "reader"), null);
        assertEquals("failed FAILED_BAD_USERPASS", login(amember, "wrong"));
        assertFalse(amember.isLoggedIn);
        assertEquals("failed FAILED_NO_PASSWORD", login(amember, ""));
    }

    @Test
    public void amemberRegistersANewUserOnce() {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("email", "new.reader@example.com");
        fields.put("pass", "Rainy-Day-7");
        String[] answers = new String[2];
        for (int i = 0; i < 2; i++) {
            final int attempt = i;
            new AmemberProService(context, module("Amember", "reader"), null).registerUser(fields, new Listeners.Listener_SubscriptionRegister() {
                public void successful() {
                    answers[attempt] = "successful";
                }

                public void failed(SubscriptionService.REGISTER_FAILURE failReason, String failureMessage) {
                    answers[attempt] = failReason + " " + failureMessage;
                }
            }, PUB);
            Wait.until(() -> answers[attempt] != null);
        }
        assertEquals("successful", answers[0]);
        assertEquals("FAILED_ERRORMSG This e-mail or login is already registered", answers[1]);
    }
}
