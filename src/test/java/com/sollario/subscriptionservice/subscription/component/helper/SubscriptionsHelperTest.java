/*
 * Checks SubscriptionsHelper against the subscription server used in tests. Small helpers build a
 * config whose modules each unlock the reader, load it, and optionally record the
 * Listener_Services calls through a dynamic proxy. Tests log in with the shared Wait credentials
 * and check hasLogin along with access to editions, publications and the reader. They also check
 * that an SERVICE_ACS login is still reported by a new helper, and that helpers with no login
 * still become ready.
 */
package com.sollario.subscriptionservice.subscription.component.helper;

import static com.sollario.subscriptionservice.Wait.*;
import static org.junit.Assert.*;

import com.sollario.subscriptionservice.Wait;
import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_Subscriptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsHelperTest {

    /** README's example: a config with SollaRio and aMember; log in, check access, log out. */
    @Test
    public void logsInChecksAccessAndLogsOut() {
        List<String> told = new ArrayList<>();
        Listeners.Listener_Services services = services(told);
        AppConfig_Subscriptions config = new AppConfig_Subscriptions();
        // The config holds two modules, SERVICE_SOLLARIO and SERVICE_AMEMBER, each unlocking
        // "reader".
        config.mModules = new ArrayList<>(Arrays.asList(module(SubscriptionsHelper.SERVICE_SOLLARIO, "reader"),
                module(SubscriptionsHelper.SERVICE_AMEMBER, "reader")));
        SubscriptionsHelper helper = new SubscriptionsHelper(RuntimeEnvironment.getApplication(), null, services);
        helper.loadConfig(config);
        Wait.until(() -> told.contains("ready"));
        // The exact sequence is five calls: usesSubscriptions and readerRequiresLogin, ready once,
        // then usesSubscriptions and readerRequiresLogin again.
        assertEquals(Arrays.asList("usesSubscriptions", "readerRequiresLogin", "ready", "usesSubscriptions", "readerRequiresLogin"), told);
        // Before any login, the publication is closed.
        assertFalse(helper.canAccessPublication(PUB));

        Login login = new Login();
        helper.login(SubscriptionsHelper.SERVICE_SOLLARIO, USER, PASSWORD, login);
        assertEquals("successful", login.await());
        assertEquals(SubscriptionsHelper.SERVICE_SOLLARIO, helper.hasLogin());
        assertTrue(helper.canAccessEdition(EDITION));
        // Even after login, an edition other than EDITION is refused.
        assertFalse(helper.canAccessEdition("ed-1999-01-01"));
        assertTrue(helper.canAccessPublication(PUB));
        assertTrue(helper.canAccessReader());

        // Logging out resets hasLogin to SERVICE_NONE and closes both the edition and the
        // publication again.
        helper.logout();
        assertEquals(SubscriptionsHelper.SERVICE_NONE, helper.hasLogin());
        assertFalse(helper.canAccessEdition(EDITION));
        assertFalse(helper.canAccessPublication(PUB));
    }

    /** A services listener that records the names of the calls it gets. */
    private static Listeners.Listener_Services services(List<String> told) {
        // Each call's method name is appended; the Boolean returned by add is dropped for void
        // listener methods.
        return (Listeners.Listener_Services) Proxy.newProxyInstance(SubscriptionsHelperTest.class.getClassLoader(),
                new Class<?>[]{Listeners.Listener_Services.class}, (proxy, method, args) -> told.add(method.getName()));
    }

    private static SubscriptionsHelper helper(String type) {
        return helper(type, null);
    }

    /**
     * Builds and loads a config with a single module of the given type that unlocks "reader".
     */
    private static SubscriptionsHelper helper(String type, Listeners.Listener_Services services) {
        AppConfig_Subscriptions config = new AppConfig_Subscriptions();
        config.mModules = new ArrayList<>(Arrays.asList(module(type, "reader")));
        SubscriptionsHelper helper = new SubscriptionsHelper(RuntimeEnvironment.getApplication(), null, services);
        helper.loadConfig(config);
        return helper;
    }

    @Test
    public void aPaywayModuleLogsInThroughMergedFinns() {
        SubscriptionsHelper helper = helper(SubscriptionsHelper.SERVICE_PAYWAY);
        Login login = new Login();
        // The module is SERVICE_PAYWAY, but the login is made with type SERVICE_MERGED_FINNS, and
        // it still succeeds and opens the publication.
        helper.login(SubscriptionsHelper.SERVICE_MERGED_FINNS, USER, PASSWORD, login);
        assertEquals("successful", login.await());
        assertTrue(helper.canAccessPublication(PUB));
    }

    @Test
    public void anAcsLoginSurvivesANewHelper() {
        Login login = new Login();
        // The first helper logs in and is then dropped. A second helper of the same type, once
        // ready, must still report SERVICE_ACS as its login.
        helper(SubscriptionsHelper.SERVICE_ACS).login(SubscriptionsHelper.SERVICE_ACS, USER, PASSWORD, login);
        assertEquals("successful", login.await());
        List<String> told = new ArrayList<>();
        SubscriptionsHelper restarted = helper(SubscriptionsHelper.SERVICE_ACS, services(told));
        Wait.until(() -> told.contains("ready"));
        assertTrue(told.contains("ready"));
        assertEquals(SubscriptionsHelper.SERVICE_ACS, restarted.hasLogin());
    }

    @Test
    public void acsAndMg2ModulesWithoutALoginGetReady() {
        // Each type gets a fresh recording list. Without a login, the helper must still send ready
        // and report SERVICE_NONE.
        for (String type : Arrays.asList(SubscriptionsHelper.SERVICE_ACS, SubscriptionsHelper.SERVICE_MG2)) {
            List<String> told = new ArrayList<>();
            SubscriptionsHelper helper = helper(type, services(told));
            Wait.until(() -> told.contains("ready"));
            assertTrue(type + " " + told, told.contains("ready"));
            assertEquals(SubscriptionsHelper.SERVICE_NONE, helper.hasLogin());
        }
    }
}
