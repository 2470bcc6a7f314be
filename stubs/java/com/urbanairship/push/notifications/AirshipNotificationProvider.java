// Stand-in for Airship's AirshipNotificationProvider: builds the notification of a push message (its alert and title,
// the options' accent colour); subclasses extend the builder in onExtendBuilder.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

public class AirshipNotificationProvider {
    public static final String ALERT = "com.urbanairship.push.ALERT";
    public static final String TITLE = "com.urbanairship.title";
    private final AirshipConfigOptions configOptions;

    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
        this.configOptions = configOptions;
    }

    public Notification onCreateNotification(Context context, NotificationArguments arguments) {
        // Unlike Airship's provider, this stub sets no small icon. It takes only the title, the
        // alert and the accent colour.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, arguments.getNotificationChannelId())
                .setContentTitle(arguments.getMessage().get(TITLE))
                .setContentText(arguments.getMessage().get(ALERT))
                .setColor(configOptions.notificationAccentColor)
                .setAutoCancel(true);
        return onExtendBuilder(context, builder, arguments).build();
    }

    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        return builder;
    }
}
