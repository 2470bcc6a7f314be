// Stand-in for Airship's PushManager: whether the user's notifications are enabled, and who builds them.
package com.urbanairship.push;

import com.urbanairship.push.notifications.AirshipNotificationProvider;

public class PushManager {
    private boolean userNotificationsEnabled;
    /**
     * Null until set, unlike Airship's default provider.
     */
    private AirshipNotificationProvider notificationProvider;

    public void setUserNotificationsEnabled(boolean enabled) { userNotificationsEnabled = enabled; }

    public boolean getUserNotificationsEnabled() { return userNotificationsEnabled; }

    public void setNotificationProvider(AirshipNotificationProvider provider) { notificationProvider = provider; }

    public AirshipNotificationProvider getNotificationProvider() { return notificationProvider; }
}
