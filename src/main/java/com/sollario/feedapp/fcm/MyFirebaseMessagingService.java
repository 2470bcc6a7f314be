/*
 * Receives Firebase Cloud Messaging callbacks and, after the base class handling and a log line,
 * hands each incoming message and each token refresh to the Airship Firebase integration using the
 * application context.
 */
package com.sollario.feedapp.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("Niv", "onMessageReceived "+remoteMessage);
        AirshipFirebaseIntegration.processMessageSync(getApplicationContext(), remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("Niv", "onNewToken  "+token);
        // Only the context is passed here, so the token string itself is logged but not handed
        // over.
        AirshipFirebaseIntegration.processNewToken(getApplicationContext());
    }

}
