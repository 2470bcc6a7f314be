// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a push service): the service that push messages
// and new tokens are delivered to; by itself it does nothing with them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
