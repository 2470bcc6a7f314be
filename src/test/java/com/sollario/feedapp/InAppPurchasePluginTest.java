/*
 * Exercises the "IAP" channel against a BillingClient that a test can mark as having sold a
 * product. It covers init, product lookups, failed and successful purchases, restore and the
 * platform type. Most calls go through call(), which waits 3000 and returns the reply text.
 * productInfo() always inits first. BillingClient.clearForTest() runs after each test, so a
 * product marked bought in one test is not owned in the next.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import flutter.host.Host;

import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "IAP" channel on the Play Billing stand-in, which sells nothing unless a test marks a product bought. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchasePluginTest {
    private final Host host = new Host(null);

    @Before
    public void start() {
        host.start();
    }

    @After
    public void ownNothing() {
        // The bought state is held by BillingClient itself rather than by this test object, so it
        // is cleared to keep the tests independent of their order.
        BillingClient.clearForTest();
    }

    private String call(String method, String key, Object value) {
        // A null key sends null arguments rather than an empty map; otherwise the arguments are a
        // one-entry map.
        return host.call("IAP", method, key == null ? null : Collections.singletonMap(key, value), 3000).text();
    }

    private String productInfo(String products) {
        // Init is asserted as a precondition, so a broken init fails here rather than in the
        // product checks that follow.
        assertEquals("success []", call("init", null, null));
        return call("productInfo", "products", products);
    }

    @Test
    public void initReplies() {
        assertEquals("success []", call("init", null, null));
    }

    @Test
    public void productInfoListsTheProductsFound() {
        // The products argument is a JSON array held in a string, not a Java list.
        String reply = productInfo("[\"sub_monthly\",\"edition_single\"]");
        assertTrue(reply, reply.contains("\"productIdentifier\":\"sub_monthly\"") && reply.contains("\"localizedTitle\":\"Monthly\"")
                && reply.contains("\"price\":\"£9.99\"") && reply.contains("\"productType\":\"subs\""));
        assertTrue(reply, reply.contains("\"localizedTitle\":\"Single edition\"") && reply.contains("\"price\":\"£1.99\""));
    }

    @Test
    public void productInfoWithNoneFound() {
        // A lookup that finds none of the given ids answers with the same error text as one given
        // no ids.
        assertEquals("error Error No products supplied", productInfo("[\"sub_unknown\"]"));
    }

    @Test
    public void purchaseProductEndsUnpaid() {
        productInfo("[\"sub_monthly\"]");
        // With nothing marked bought, the purchase fails. Dart then gets exactly one invoke,
        // "failed", carrying the product id.
        assertEquals("error Error Purchase Failed", call("purchaseProduct", "productID", "sub_monthly"));
        assertEquals(Collections.singletonList("invoke IAP failed {\"productID\":\"sub_monthly\"}"), host.dartLog);
    }

    @Test
    public void returnAllPurchasesWithNone() {
        productInfo("[\"sub_monthly\"]");
        // With no purchases, returnAllPurchases answers with the same "No products supplied"
        // error.
        assertEquals("error Error No products supplied", call("returnAllPurchases", null, null));
    }

    @Test
    public void restorePurchasesOpensPlaySubscriptionsAndBackReportsRestoreComplete() {
        call("init", null, null);
        // Restore gives no reply and puts no app screen on top, so the host's top is null.
        // Pressing back returns to MainActivity, and only then does Dart get restoreComplete with
        // null arguments.
        assertEquals("no reply", host.call("IAP", "restorePurchases", null, 0).text());
        assertEquals(null, host.top());
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(Collections.singletonList("invoke IAP restoreComplete null"), host.dartLog);
    }

    @Test
    public void androidPlatformType() {
        assertEquals("success \"android\"", call("getAndroidPlatformType", null, null));
    }

    @Test
    public void aProductBoughtIsReportedWithItsExpiryAndReturnedAlone() {
        productInfo("[\"sub_monthly\",\"edition_single\"]");
        long bought = System.currentTimeMillis();
        BillingClient.markBoughtForTest("sub_monthly", bought);
        // The expected expiry is the purchase time plus one calendar month; Calendar.add clamps
        // the day, so a purchase on 31 January expires on the last day of February. It is sent as
        // a millisecond count in a string.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(bought);
        expiry.add(Calendar.MONTH, 1);

        // A marked product makes purchaseProduct answer "success null", and the "purchased" invoke
        // is the first Dart log line.
        assertEquals("success null", call("purchaseProduct", "productID", "sub_monthly"));
        String purchased = host.dartLog.get(0);
        assertTrue(purchased, purchased.startsWith("invoke IAP purchased {") && purchased.contains("\"productID\":\"sub_monthly\"")
                && purchased.contains("\"expiryDate\":\"" + expiry.getTimeInMillis() + "\"") && purchased.contains("GPA.TEST-sub_monthly"));
        String all = call("returnAllPurchases", null, null);
        // Only the marked product is returned, even though edition_single was looked up too.
        assertTrue(all, all.startsWith("success [{") && all.contains("\"productIdentifier\":\"sub_monthly\"")
                && all.contains("\"expiryDate\":\"" + expiry.getTimeInMillis() + "\"") && !all.contains("edition_single"));
    }
}
