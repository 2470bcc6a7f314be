// Stand-in for Airship's AirshipFirebaseIntegration (a push service): keeps the push messages handed to Airship.
package com.urbanairship.push.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class AirshipFirebaseIntegration {
    public static final List<RemoteMessage> messages = new ArrayList<>();

    public static void processMessageSync(Context context, RemoteMessage message) {
        messages.add(message);
    }

    public static void processNewToken(Context context) {
    }
}
