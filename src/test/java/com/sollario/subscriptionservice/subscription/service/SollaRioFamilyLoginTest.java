/*
 * Exercises the SollaRio, SollaRioCustom and aMember Pro services' logins, password requests,
 * stored Play receipts and registration. Each of these goes through a listener whose answer the
 * test waits for. login blocks on a Login listener, and the other callbacks write into a one-slot
 * array that Wait.until polls. The aMember tests share the FILE_USER_LOGIN SharedPreferences with
 * the service. They use it to see that no password is kept, to force the saved login's expiry and
 * to follow the stored receipt list under "receiptpoductskus".
 */
package com.sollario.subscriptionservice.subscription.service;

import static com.sollario.subscriptionservice.Wait.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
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

    /**
     * The user is always USER here; only the password varies between tests.
     */
    private static String login(SubscriptionService service, String password) {
        Login login = new Login();
        service.login(USER, password, login);
        return login.await();
    }

    @Test
    public void sollaRioLogsInWithTheUsersEntitlement() {
        SollaRioService service = new SollaRioService(context, module("SollaRio", "reader"));
        assertEquals("successful", login(service, PASSWORD));
        // The logged-in user's entitlement must grant EDITION, and "1001" is the user id this
        // login yields.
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
        // A one-slot array lets the anonymous listener store its answer, since a plain local
        // captured by it would have to be effectively final.
        String[] answer = new String[1];
        Listeners.Listener_SubscriptionPassword listener = new Listeners.Listener_SubscriptionPassword() {
            public void successful(int action) {
                answer[0] = "successful " + action;
            }

            public void failed(int action, boolean showMessage, SollaRioCustomService.PASSWORD_FAILURE failReason) {
                answer[0] = "failed " + action + " " + failReason;
            }
        };
        // The action number comes back in the callback, so "successful 1" and then "successful 2"
        // show that each answer belongs to its own request.
        service.onRequestPassword(1, USER, PASSWORD, "Sunny-Day-43", null, listener);
        Wait.until(() -> answer[0] != null);
        assertEquals("successful 1", answer[0]);
        // Clearing the slot keeps the next Wait.until from returning on the first request's
        // answer.
        answer[0] = null;
        // The second request passes null for the password and the last three arguments and must
        // still succeed.
        service.onRequestPassword(2, USER, null, null, null, listener);
        Wait.until(() -> answer[0] != null);
        assertEquals("successful 2", answer[0]);
    }

    @Test
    public void amemberLogsInAndLoadsItsProducts() {
        AmemberProService service = new AmemberProService(context, module("Amember", "reader"), null);
        assertEquals("successful", login(service, PASSWORD));
        // After login, PUB must be accessible; the second login below runs once the products list
        // is already loaded.
        assertTrue(service.canAccess(PUB, true));
        // a later check after the products list was loaded still answers
        assertEquals("successful", login(service, PASSWORD));
    }

    @Test
    public void anAmemberLoginSurvivesARestartWithoutItsPassword() {
        assertEquals("successful", login(new AmemberProService(context, module("Amember", "reader"), null), PASSWORD));
        // Reads the same preferences file the service saves its login to; no value in it may equal
        // the password.
        SharedPreferences saved = context.getSharedPreferences(SubscriptionService.FILE_USER_LOGIN, 0);
        assertFalse(saved.getAll().containsValue(PASSWORD));
        // Back-dating expiryDate means the restarted service finds an expired session, so
        // loadUserCredentials has to renew it without the password, which the assertions below
        // confirm.
        saved.edit().putString("expiryDate", "2000-01-01T00:00:00").commit(); // its time to live has run out

        AmemberProService restarted = new AmemberProService(context, module("Amember", "reader"), null);
        Login login = new Login();
        // The listener is set directly because loadUserCredentials takes none, and its answer
        // reports the renewal.
        restarted.mExternalListener = login;
        restarted.loadUserCredentials();
        assertEquals("successful", login.await());
        assertFalse(restarted.hasAuthorisationExpired());
        assertTrue(restarted.canAccess(PUB, true));
    }

    /**
     * Builds a receipt with only productId and token set.
     */
    private static PS_PurchaseReceipt receipt(String productId, String token) {
        PS_PurchaseReceipt receipt = new PS_PurchaseReceipt();
        receipt.productId = productId;
        receipt.token = token;
        return receipt;
    }

    /** Play receipts stored before the login are charged once the products are known, each removed once charged;
     *  one whose invoice can't be made stays stored. */
    @Test
    public void amemberChargesEachStoredReceiptAndKeepsOneWithoutInvoice() {
        SharedPreferences saved = context.getSharedPreferences(SubscriptionService.FILE_USER_LOGIN, 0);
        AmemberProService service = new AmemberProService(context, module("Amember", "reader"), null);
        // Both receipts are handed in before login. Once the login succeeds they are charged and
        // removed, leaving the stored list as the empty JSON array "[]".
        service.handlePaymentReceipt(receipt("sub_monthly", "play-token-1"));
        service.handlePaymentReceipt(receipt("sub_yearly", "play-token-2"));
        assertEquals("successful", login(service, PASSWORD));
        // Charging continues after login has answered, so the test polls the preferences until the
        // list is empty.
        Wait.until(() -> "[]".equals(saved.getString("receiptpoductskus", null)));
        assertEquals("[]", saved.getString("receiptpoductskus", null));

        boolean[] queueDone = new boolean[1];
        // mReceiptUrl is derived from mProductsListUrl by turning "products" into "invoices", a
        // path where the invoice can't be made.
        AmemberProService noInvoice = new AmemberProService(context, module("Amember", "reader"), null) {
            { mReceiptUrl = mProductsListUrl.replace("products", "invoices"); } // answers 404

            @Override
            protected void checkPurchaseReciepts(boolean fetch) {
                // This latches true once checkPurchaseReciepts runs without fetch while toProcess
                // exists and is empty, meaning the queue has been worked through. Only after that
                // does checking that play-token-3 is still stored prove anything.
                queueDone[0] |= !fetch && toProcess != null && toProcess.empty();
                super.checkPurchaseReciepts(fetch);
            }
        };
        noInvoice.handlePaymentReceipt(receipt("sub_monthly", "play-token-3"));
        assertEquals("successful", login(noInvoice, PASSWORD));
        Wait.until(() -> queueDone[0]);
        assertTrue(queueDone[0]);
        assertTrue(saved.getString("receiptpoductskus", null).contains("play-token-3"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Each service of the family must report a wrong password as FAILED_BAD_USERPASS.
        assertEquals("failed FAILED_BAD_USERPASS", login(new SollaRioService(context, module("SollaRio", "reader")), "wrong"));
        assertEquals("failed FAILED_BAD_USERPASS", login(new SollaRioCustomService(context, module("SollaRio", "reader")), "wrong"));
        AmemberProService amember = new AmemberProService(context, module("Amember", "reader"), null);
        assertEquals("failed FAILED_BAD_USERPASS", login(amember, "wrong"));
        // A refused aMember login leaves isLoggedIn false, and an empty password is reported as
        // FAILED_NO_PASSWORD instead.
        assertFalse(amember.isLoggedIn);
        assertEquals("failed FAILED_NO_PASSWORD", login(amember, ""));
    }

    @Test
    public void amemberRegistersANewUserOnce() {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("email", "new.reader@example.com");
        fields.put("pass", "Rainy-Day-7");
        String[] answers = new String[2];
        // Registers the same e-mail twice with fresh services, waiting for each answer before the
        // next attempt. The second attempt therefore meets the first account and fails.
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
        // A failed answer is the reason and the server's message joined by a space.
        assertEquals("FAILED_ERRORMSG This e-mail or login is already registered", answers[1]);
    }
}
