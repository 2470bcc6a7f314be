// Stand-in for Airship's AirshipFirebaseIntegration (a push service): keeps the push messages handed to Airship and,
// once Airship has taken off with user notifications on, posts an Airship message (one with an alert) as a notification.
package com.urbanairship.push.fcm;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

import java.util.ArrayList;
import java.util.List;

public class AirshipFirebaseIntegration {
    public static final List<RemoteMessage> messages = new ArrayList<>();

    public static void processMessageSync(Context context, RemoteMessage message) {
        messages.add(message);
        if (!UAirship.isFlying() || !message.getData().containsKey(AirshipNotificationProvider.ALERT)) return;
        PushManager push = UAirship.shared().getPushManager();
        if (!push.getUserNotificationsEnabled()) return;
        AirshipNotificationProvider provider = push.getNotificationProvider() != null ? push.getNotificationProvider()
                : new AirshipNotificationProvider(context, UAirship.shared().getAirshipConfigOptions());
        NotificationArguments arguments = new NotificationArguments(message.getData(),
                UAirship.shared().getAirshipConfigOptions().notificationChannel);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(messages.size(), provider.onCreateNotification(context, arguments));
    }

    public static void processNewToken(Context context) {
    }
}
