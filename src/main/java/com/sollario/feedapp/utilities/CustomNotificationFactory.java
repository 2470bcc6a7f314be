/*
 * Customizes each Airship push notification. The base provider fills in the builder first, and
 * only then are its small icon and accent color replaced with the app's own resources.
 */
package com.sollario.feedapp.utilities;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.sollario.feedapp.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

public class CustomNotificationFactory extends AirshipNotificationProvider {
    public CustomNotificationFactory(Context context, AirshipConfigOptions configOptions) {
        super(context, configOptions);
    }

    @Override
    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder, NotificationArguments arguments) {
        NotificationCompat.Builder notification = super.onExtendBuilder(context, builder, arguments);
        notification.setSmallIcon(R.drawable.ic_push_icon);
        // The color is looked up through the Airship application context rather than the context
        // passed in.
        notification.setColor(UAirship.getApplicationContext()
                .getResources()
                .getColor(R.color.airship_pushColour));

        return notification;
    }
}
