/*
 * Checks how GoogleBillingManager dates subscription expiry. Each test marks product ids as bought
 * at a past time through BillingClient's test hooks, gets a manager from started(), and compares
 * getExpiryDate with values rebuilt here by Calendar arithmetic. Purchases are cleared after every
 * test, so a mark made in one test is never owned in another.
 */
package com.sollario.googlebilling;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.sollario.subscriptionservice.Wait;
import com.sollario.utilities.Listeners;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** getExpiryDate on the Play Billing stand-in, for subscriptions a test marked bought. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingManagerTest {
    /**
     * Both are in milliseconds, so DAY is 86,400,000.
     */
    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;

    @After
    public void ownNothing() {
        // Without this, a purchase marked in one test would still count as bought in the next.
        BillingClient.clearForTest();
    }

    /**
     * init answers through a listener, so the one-slot array lets the anonymous class record the
     * outcome. The helper waits until that slot is set and fails unless it reads complete, so
     * callers always get a manager whose init has finished.
     */
    private static GoogleBillingManager started() {
        GoogleBillingManager billing = new GoogleBillingManager();
        String[] state = new String[1];
        billing.init(RuntimeEnvironment.getApplication(), new Listeners.CompleteFailedListener() {
            public void complete() {
                state[0] = "complete";
            }

            public void failed() {
                state[0] = "failed";
            }
        });
        Wait.until(() -> state[0] != null);
        assertEquals("complete", state[0]);
        return billing;
    }

    /**
     * Uses Calendar instead of fixed day counts, so month and year lengths follow the calendar
     * when the expected expiry is rebuilt.
     */
    private static long plus(long time, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(field, amount);
        return calendar.getTimeInMillis();
    }

    @Test
    public void aBoughtSubscriptionExpiresAfterNow() {
        // Bought 40 days back, one month on is still in the past and two months on lies about 20
        // days ahead, which is the expiry the assertion below rebuilds.
        long bought = System.currentTimeMillis() - 40 * DAY;
        BillingClient.markBoughtForTest("sub_monthly", bought);
        long expiry = started().getExpiryDate("sub_monthly");
        assertTrue(expiry > System.currentTimeMillis());
        assertEquals(plus(plus(bought, Calendar.MONTH, 1), Calendar.MONTH, 1), expiry); // one period at a time
    }

    @Test
    public void expiryPeriodRules() {
        long now = System.currentTimeMillis();
        BillingClient.markBoughtForTest("sub_weekly", now - 20 * DAY);
        BillingClient.markBoughtForTest("sub_yearly", now - 400 * DAY);
        BillingClient.markBoughtForTest("edition_single", now - DAY);
        GoogleBillingManager billing = started();
        // rolled on to the first period end after now, plus one period when that end is within a day
        assertEquals(now - 20 * DAY + 28 * DAY, billing.getExpiryDate("sub_weekly"));
        // Bought 400 days back, one year on is about 35 days ago and two years on is about 330
        // days ahead.
        assertEquals(plus(plus(now - 400 * DAY, Calendar.YEAR, 1), Calendar.YEAR, 1), billing.getExpiryDate("sub_yearly"));
        // edition_single is marked as bought but still gives 0. sub_monthly is not marked in this
        // test and also gives 0.
        assertEquals(0, billing.getExpiryDate("edition_single"));
        assertEquals(0, billing.getExpiryDate("sub_monthly"));
        // test mode: every period lasts minutes
        billing.isTestMode = true;
        // Only the time left is checked: in test mode it must fall between five and ten minutes.
        long left = billing.getExpiryDate("sub_weekly") - System.currentTimeMillis();
        assertTrue(left > 5 * MINUTE && left <= 10 * MINUTE);
    }
}
