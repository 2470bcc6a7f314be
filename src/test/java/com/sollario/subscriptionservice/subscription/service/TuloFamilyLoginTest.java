/*
 * Checks password logins for the Payway and MergedFinns services, each blocking on a Login
 * listener until its answer string comes back. It also checks what each service keeps after a
 * successful login. For Payway that is the user, the comments token and the cookies. For
 * MergedFinns it is the publications, the unlocks and the publication list saved to the
 * FILE_USER_LOGIN preferences. Refused passwords must answer FAILED_BAD_USERPASS.
 */
package com.sollario.subscriptionservice.subscription.service;

import static com.sollario.subscriptionservice.Wait.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.sollario.subscriptionservice.subscription.object.thirdparty.PaywayUser;
import com.sollario.subscriptionservice.subscription.service.thirdparty.mergedfinns.Merged_Finns_Service;
import com.sollario.subscriptionservice.subscription.service.thirdparty.tulo.PaywayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Payway (Tulo) and MergedFinns against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TuloFamilyLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String login(SubscriptionService service, String password) {
        Login login = new Login();
        service.login(USER, password, login);
        return login.await();
    }

    /**
     * Builds a new Payway service with the same three client strings on each call, so no login
     * state carries over between uses.
     */
    private PaywayService payway() {
        return new PaywayService(context, module("PayWay", "reader"), "feedapp-android", "feedapp-android-client", "feedapp");
    }

    @Test
    public void paywayLogsInWithARequiredProduct() {
        PaywayService service = payway();
        assertEquals("successful", login(service, PASSWORD));
        // After login, getUser holds a PaywayUser with id "1001", a comments token is present and
        // exactly one custom cookie is set.
        assertEquals("1001", ((PaywayUser) service.getUser()).mUserId);
        assertTrue(service.hasCommentsToken);
        assertEquals(1, service.getCustomCookies().size());
    }

    @Test
    public void mergedFinnsLogsInWithTheUsersPublications() {
        Merged_Finns_Service service = new Merged_Finns_Service(context, module("tulo", "reader"), 42);
        assertEquals("successful", login(service, PASSWORD));
        // PUB must be accessible and "reader" unlocked, while "comments" stays locked.
        assertTrue(service.canAccess(PUB, true));
        assertTrue(service.hasUnlocks("reader"));
        assertFalse(service.hasUnlocks("comments"));
        // The login also persists the publications under "mergedFinnsPublications", and PUB must
        // be among them.
        assertTrue(context.getSharedPreferences(SubscriptionService.FILE_USER_LOGIN, 0).getString("mergedFinnsPublications", "").contains(PUB));
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertEquals("failed FAILED_BAD_USERPASS", login(payway(), "wrong"));
        Merged_Finns_Service mergedFinns = new Merged_Finns_Service(context, module("tulo", "reader"), 42);
        assertEquals("failed FAILED_BAD_USERPASS", login(mergedFinns, "wrong"));
        // A refused MergedFinns login leaves isLoggedIn false.
        assertFalse(mergedFinns.isLoggedIn);
    }
}
