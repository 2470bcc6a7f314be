// Stand-in for the firebase_messaging plugin's service: keeps the callback that registers plugins for the
// background isolate that handles push messages.
package io.flutter.plugins.firebasemessaging;

import io.flutter.plugin.common.PluginRegistry;

public class FlutterFirebaseMessagingService {
    private static PluginRegistry.PluginRegistrantCallback pluginRegistrantCallback;

    public static void setPluginRegistrant(PluginRegistry.PluginRegistrantCallback callback) {
        pluginRegistrantCallback = callback;
    }

    public static PluginRegistry.PluginRegistrantCallback getPluginRegistrant() {
        return pluginRegistrantCallback;
    }
}
