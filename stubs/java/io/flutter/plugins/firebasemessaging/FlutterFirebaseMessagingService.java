// Stand-in for the firebase_messaging plugin's service: a Firebase messaging service that keeps the callback
// that registers plugins for the background isolate that handles push messages.
package io.flutter.plugins.firebasemessaging;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.flutter.plugin.common.PluginRegistry;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
    private static PluginRegistry.PluginRegistrantCallback pluginRegistrantCallback;

    public static void setPluginRegistrant(PluginRegistry.PluginRegistrantCallback callback) {
        pluginRegistrantCallback = callback;
    }

    public static PluginRegistry.PluginRegistrantCallback getPluginRegistrant() {
        return pluginRegistrantCallback;
    }
}
