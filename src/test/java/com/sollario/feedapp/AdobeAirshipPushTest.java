/*
 * Tests the Adobe Campaign, Airship and push-notification handling through the Host harness.
 * Channel calls are made with host.call and pushes are delivered with host.push. The results are
 * read back from static fields on MobileCore, UAirship and AirshipFirebaseIntegration, and posted
 * notifications from Robolectric's shadow NotificationManager.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.adobe.marketing.mobile.MobileCore;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import flutter.host.Host;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdobeAirshipPushTest {
    private final Host host = new Host(null);

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void adobeCampaignStartsTracksAndCollectsPiiWithThePushToken() {
        // init stores adobeAppID as the MobileCore app id.
        assertEquals("success true", host.call("AdobeCampaign", "init", Map.of("adobeAppID", "launch-1"), 0).text());
        assertEquals("launch-1", MobileCore.getAppId());
        // trackEvent records the params map under the event name in MobileCore.states.
        assertEquals("success true", host.call("AdobeCampaign", "trackEvent", Map.of("name", "Home", "type", "TRACKER_TRIGGER_SCREEN",
                "params", Map.of("section", "news")), 0).text());
        assertEquals(Map.of("section", "news"), MobileCore.states.get("Home"));
        // collectPii sends the given fields plus a pushToken equal to MobileCore's push
        // identifier.
        assertEquals("success true", host.call("AdobeCampaign", "collectPii", Map.of("email", "a@b.c"), 0).text());
        assertEquals(Map.of("email", "a@b.c", "pushToken", MobileCore.getPushIdentifier()), MobileCore.pii);
        // The URL is passed as a plain string, and the reply is a map whose appendedURL here
        // equals the input.
        Host.Reply appended = host.call("AdobeCampaign", "appendVisitorInfoForURL", "https://x.com/a", 0);
        assertEquals(Map.of("appendedURL", "https://x.com/a"), appended.value);
    }

    @Test
    public void pushedNotificationOpensMainActivityWhoseDeepLinkDartFetches() throws Exception {
        Activity first = host.top();
        // Two pushes in a row. Notification id 0 holds the second one's text, so the later push
        // replaces the earlier under the same id.
        host.push(Map.of("title", "Hi", "body", "Yesterday's edition", "uri", "app://edition/6"));
        host.push(Map.of("title", "Hi", "body", "New edition", "uri", "app://edition/7"));
        Notification notification = shadowOf(first.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("New edition", notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent starts a new activity, and settle() lets that launch run
        // before top() is read.
        notification.contentIntent.send();
        host.settle();
        assertNotSame(first, host.top());
        // fetchDeepLinkUrl returns the uri of the last push the first time and "" the next time,
        // so reading the link consumes it.
        assertEquals("app://edition/7", host.call("AdobeCampaign", "fetchDeepLinkUrl", null, 0).value);
        assertEquals("", host.call("AdobeCampaign", "fetchDeepLinkUrl", null, 0).value);
    }

    @Test
    public void airshipTakesOffAndReceivesPushMessages() throws Exception {
        assertEquals("success true", host.call("Airship", "init", Map.of("airshipdevkey", "dk", "airshipdevsecret", "ds",
                "airshipprodkey", "pk", "airshipprodsecret", "ps"), 0).text());
        // The channel answers takeOff with notImplemented, yet the options checked below already
        // reflect init.
        assertEquals("notImplemented", host.call("Airship", "takeOff", null, 0).text());
        AirshipConfigOptions options = UAirship.shared().getAirshipConfigOptions();
        // The configuration uses the development key, the channel named customChannel and the
        // accent colour from the app's resources.
        assertEquals("dk customChannel", options.developmentAppKey + " " + options.notificationChannel);
        assertEquals(host.top().getColor(R.color.airship_pushColour), options.notificationAccentColor);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());

        // A push carrying the Airship alert key is passed on to AirshipFirebaseIntegration with
        // its data unchanged.
        host.push(Map.of("com.urbanairship.push.ALERT", "Hello"));
        List<RemoteMessage> messages = AirshipFirebaseIntegration.messages;
        assertEquals(Map.of("com.urbanairship.push.ALERT", "Hello"), messages.get(messages.size() - 1).getData());
        // the app's CustomNotificationFactory builds it: its icon
        NotificationManager manager = host.top().getSystemService(NotificationManager.class);
        // Picks the posted notification by its content text "Hello". get() throws if nothing was
        // posted.
        Notification posted = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Hello".equals(String.valueOf(shadowOf(n).getContentText()))).findFirst().get();
        assertEquals(R.drawable.ic_push_icon, posted.getSmallIcon().getResId());
    }
}
