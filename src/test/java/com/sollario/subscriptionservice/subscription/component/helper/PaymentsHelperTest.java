/*
 * Exercises PaymentsHelper against the billing client and licensing checker available to tests.
 * readyPayments builds a helper with a purchases URL and a products-unlock config for one free
 * edition, one sold singly and one unlocked by the reader subscription, then waits for
 * initializePayments to report ready. The tests check access, SKUs, purchases recorded in the
 * "currentUser" preferences, login through the subscription manager's login manager, and the
 * licence-based account id. ownNothing clears billing state after each test, so a product marked
 * bought does not carry into the next test.
 */
package com.sollario.subscriptionservice.subscription.component.helper;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.google.android.vending.licensing.Policy;
import com.sollario.googlelicensing.SimpleChecker;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_PurchaseReceipt;
import com.sollario.subscriptionservice.Wait;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.ProductUnlock;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_ProductsUnlock;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_Subscriptions;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments.Infinity_LoginManager;
import com.sollario.subscriptionservice.subscription.service.thirdparty.google.payments.PublicKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import servers.SubscriptionServer;

/** PaymentsHelper on the Play Billing and licensing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void ownNothing() {
        BillingClient.clearForTest();
    }

    /**
     * Returns a mutable one-element list holding a ProductUnlock for the given SKU and kind.
     */
    private static ArrayList<ProductUnlock> unlock(String sku, boolean subscription) {
        ProductUnlock unlock = new ProductUnlock();
        unlock.productSku = sku;
        unlock.isSubscription = subscription;
        return new ArrayList<>(Collections.singletonList(unlock));
    }

    /** Payments set up for three editions: one free, one sold singly, one by the reader's subscription. */
    private PaymentsHelper readyPayments() {
        PaymentsHelper payments = new PaymentsHelper(app);
        // The login URL carries credential placeholders in braces for email, password and an extra
        // value.
        payments.purchasesURL = SubscriptionServer.BASE + "/infinity/login?email={CREDENTIAL_1}&password={CREDENTIAL_2}&extra={CREDENTIAL_3}";
        payments.mProductsUnlock = new AppConfig_ProductsUnlock();
        payments.mProductsUnlock.mFreeEditions = Collections.singletonList("ed-free");
        payments.mProductsUnlock.mEditionProductList = new HashMap<>();
        payments.mProductsUnlock.mEditionProductList.put("ed-paid", unlock("edition_single", false));
        payments.mProductsUnlock.mEditionProductList.put("ed-subscribed", unlock("sub_monthly", true));
        // The reader itself is unlocked by the same subscription SKU as ed-subscribed.
        payments.mProductsUnlock.mReader = unlock("sub_monthly", true);
        // A one-element array lets the anonymous listener store its result.
        String[] state = new String[1];
        payments.initializePayments(app, new Listeners.PaymentsListener() {
            public void paymentsReady() {
                state[0] = "ready";
            }

            public void paymentsFailed() {
                state[0] = "failed";
            }
        });
        Wait.until(() -> state[0] != null);
        // Initialisation must end in paymentsReady, not paymentsFailed.
        assertEquals("ready", state[0]);
        return payments;
    }

    private Set<String> recorded() {
        // Recorded SKUs live as a string set in the private "currentUser" preferences; an empty
        // set is the default when none has been stored.
        return app.getSharedPreferences("currentUser", 0).getStringSet("recordedpayments", new HashSet<>());
    }

    @Test
    public void initializePaymentsBecomesReadyWithNothingPaid() {
        PaymentsHelper payments = readyPayments();
        assertTrue(recorded().isEmpty());
        // With nothing bought, only the free edition is open; ed-paid stays locked, and its SKU
        // comes from mEditionProductList.
        assertTrue(payments.isAccessAllowed("ed-free"));
        assertFalse(payments.isAccessAllowed("ed-paid"));
        assertTrue(payments.isItemLocked("ed-paid"));
        assertEquals("edition_single", payments.getProductSku("ed-paid"));
    }

    @Test
    public void onAmazonNothingBoughtAllowsNoAccess() {
        // With the device manufacturer changed, an account that owns nothing still has no access
        // to the subscribed edition.
        ShadowBuild.setManufacturer("Amazon");
        PaymentsHelper payments = readyPayments();
        assertTrue(recorded().isEmpty());
        assertFalse(payments.isAccessAllowed("ed-subscribed"));
    }

    @Test
    public void aSinglePurchaseEndsUnpaid() {
        PaymentsHelper payments = readyPayments();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] answer = new String[1];
        // A single purchase of edition_single at list position 3 ends in onFailure. No SKU is
        // recorded and ed-paid stays locked.
        payments.doSinglePurchase(activity, "edition_single", 3, false, new Listeners.Listener_PaymentResponse() {
            public void onSuccess(Object item, int position, PS_PurchaseReceipt receipt) {
                answer[0] = "paid";
            }

            public void onFailure() {
                answer[0] = "unpaid";
            }
        });
        Wait.until(() -> answer[0] != null);
        assertEquals("unpaid", answer[0]);
        assertTrue(recorded().isEmpty());
        assertFalse(payments.isAccessAllowed("ed-paid"));
    }

    @Test
    public void aProductMarkedBoughtIsRecordedAndUnlocksItsEdition() {
        // The product is marked bought before initialisation, so readyPayments finds it and
        // records exactly that SKU.
        BillingClient.markBoughtForTest("edition_single", System.currentTimeMillis());
        PaymentsHelper payments = readyPayments();
        assertEquals(Collections.singleton("edition_single"), recorded());

        AppConfig_Subscriptions config = new AppConfig_Subscriptions();
        // Access is decided by a SubscriptionsHelper built on these payments. ed-paid opens
        // through the recorded single purchase, while ed-subscribed does not, because sub_monthly
        // was never bought.
        config.mModules = new ArrayList<>(Arrays.asList(Wait.module(SubscriptionsHelper.SERVICE_SUBSCRIPTION, "reader")));
        SubscriptionsHelper helper = new SubscriptionsHelper(app, payments, null);
        helper.loadConfig(config);
        assertTrue(helper.canAccessEdition("ed-paid"));
        assertFalse(helper.canAccessEdition("ed-subscribed"));
    }

    @Test
    public void anInfinityLoginGrantsAccess() {
        PaymentsHelper payments = readyPayments();
        Infinity_LoginManager infinity = (Infinity_LoginManager) payments.mSubscriptionManager.getLoginManager();
        String[] answers = new String[2];
        // The first attempt uses a wrong password and the second the right one. After attempt 0,
        // access to ed-paid (with "code") must be refused; after attempt 1 it must be granted.
        for (int i = 0; i < 2; i++) {
            final int attempt = i;
            infinity.login(Wait.USER, i == 0 ? "wrong" : Wait.PASSWORD, new PS_LoginManager.LoginListener() {
                public void success() {
                    answers[attempt] = "success";
                }

                public void failure(String message) {
                    answers[attempt] = "failure " + message;
                }
            });
            Wait.until(() -> answers[attempt] != null);
            assertEquals(i == 0, !payments.isAccessAllowed("ed-paid", "code"));
        }
        // The failed attempt passes the server's message to failure.
        assertEquals(Arrays.asList("failure Login was unsuccessful.", "success"), Arrays.asList(answers));
        // After the successful login, the "psLogin" preferences hold only the email, with no
        // password stored.
        assertEquals(Collections.singletonMap("email", Wait.USER), app.getSharedPreferences("psLogin", 0).getAll());
    }

    @Test
    public void theLicenceCheckRefusesAndTheAccountIdStaysUnknown() {
        String[] answer = new String[1];
        // The licence check answers failed with NOT_LICENSED and a null user id.
        new SimpleChecker(app, PublicKey.GOOGLE_PUBLIC_KEY).doCheck(new com.sollario.googlelicensing.Listeners.LicenceListener() {
            public void developerError(int response, String userId) {
                answer[0] = "developerError";
            }

            public void failed(int response, String userId) {
                answer[0] = "failed " + response + " " + userId;
            }

            public void success(int response, String userId) {
                answer[0] = "success";
            }
        });
        Wait.until(() -> answer[0] != null);
        assertEquals("failed " + Policy.NOT_LICENSED + " null", answer[0]);

        PaymentsHelper payments = new PaymentsHelper(app);
        boolean[] found = new boolean[1];
        // setupAccountId still runs its callback. The account id stays null, and the uncoded id
        // falls back to DEFAULT_USER.
        payments.setupAccountId(app, () -> found[0] = true);
        Wait.until(() -> found[0]);
        assertTrue(found[0]);
        assertNull(payments.getAccountId());
        assertEquals(PaymentsHelper.DEFAULT_USER, payments.getUncodedAcountId());
    }
}
