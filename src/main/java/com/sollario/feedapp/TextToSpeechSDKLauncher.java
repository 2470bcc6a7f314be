/*
 * Creates the "TextToSpeechSDK" method channel on the registrar's messenger and keeps it in a
 * static field for other code to invoke; no call handler is installed here.
 */
package com.sollario.feedapp;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class TextToSpeechSDKLauncher {

    public static MethodChannel channel;
    private static final String CHANNEL_NAME = "TextToSpeechSDK";

    private static PluginRegistry.Registrar registrar;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        TextToSpeechSDKLauncher.registrar = registrar;
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
    }

}
