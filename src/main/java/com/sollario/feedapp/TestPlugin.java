/*
 * Bridges a Flutter method channel named "TestPlugin" to a native toast. registerWith builds the
 * channel from the registrar's messenger, creates the handler with the registrar's activity and
 * active context, and installs it. After that, each "trigger" call shows its "data" argument as a
 * short toast and replies true. The channel and registrar live in static fields, so a second
 * registerWith replaces both.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class TestPlugin implements MethodChannel.MethodCallHandler {

    public static MethodChannel channel;
    private static final String CHANNEL_NAME = "TestPlugin";

    private static PluginRegistry.Registrar registrar;
    private Context context;
    private Activity activity;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        TestPlugin.registrar = registrar;
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
         TestPlugin instance = new TestPlugin(registrar.activity(), registrar.activeContext());
        channel.setMethodCallHandler(instance);
    }

    private TestPlugin(Activity mActivity, Context context) {
        this.activity = mActivity;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "trigger": {
                // The arguments are cast to a string-keyed map, so the Dart side must send a map
                // whose "data" entry is a CharSequence.
                HashMap<String, Object> params = (HashMap<String, Object>) methodCall.arguments;
                Toast.makeText(this.context, (CharSequence)params.get("data"), Toast.LENGTH_SHORT).show();
                result.success(true);
                break;
            }
        }
    }
}
