// Stand-in for Airship's NotificationArguments: the push message a notification is built for, and its channel.
package com.urbanairship.push.notifications;

import java.util.Map;

public class NotificationArguments {
    private final Map<String, String> message;
    private final String notificationChannelId;

    public NotificationArguments(Map<String, String> message, String notificationChannelId) {
        this.message = message;
        this.notificationChannelId = notificationChannelId;
    }

    public Map<String, String> getMessage() { return message; }

    public String getNotificationChannelId() { return notificationChannelId; }
}
