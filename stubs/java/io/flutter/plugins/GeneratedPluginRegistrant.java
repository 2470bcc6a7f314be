// Stand-in for the registrant that Flutter's tool generates for the app's pub plugins. Those plugins are Dart
// packages outside this project, so there is nothing here to register.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
