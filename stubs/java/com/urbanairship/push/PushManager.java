// Stand-in for Airship's PushManager: whether the user's notifications are enabled.
package com.urbanairship.push;

public class PushManager {
    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) { userNotificationsEnabled = enabled; }

    public boolean getUserNotificationsEnabled() { return userNotificationsEnabled; }
}
