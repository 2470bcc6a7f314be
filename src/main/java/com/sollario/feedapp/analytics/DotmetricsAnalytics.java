/*
 * Bridges a Flutter method channel to the Dotmetrics analytics library. registerWith must run
 * first: it keeps the registrar in a static field, creates the static channel and installs a new
 * instance as its handler. An "initialise" call takes the API key from the call arguments and
 * switches Dotmetrics to the configuration URL from app resources with the key appended. Any other
 * method is answered as not implemented.
 */
package com.sollario.feedapp.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sollario.feedapp.R;

import dotmetrics.analytics.Dotmetrics;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class DotmetricsAnalytics implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL_NAME = "DotmetricsAnalyticsPlugin";
    public static MethodChannel channel;
    private Activity activity;
    private Context context;
    private static PluginRegistry.Registrar registrar;

    private DotmetricsAnalytics(Context context) {
        this.context = context;
    }

    /**
     * The stored registrar is used later in onMethodCall to reach the activity's Application, so
     * calls only work after this registration.
     */
    public static void registerWith(PluginRegistry.Registrar mRegistrar) {
        registrar = mRegistrar;
        channel = new MethodChannel(mRegistrar.messenger(), CHANNEL_NAME);
        DotmetricsAnalytics plugin = new DotmetricsAnalytics(mRegistrar.context());
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "initialise":
                    HashMap<String, String> arguments = (HashMap<String, String>) call.arguments;
                    String dotmetricsApiKey = arguments.get("dotmetricsApiKey");
                    String dotmetricsRequestUrl = context.getString(R.string.analytics_config_url);
                    // An empty or missing key answers with error code "404" and does not touch
                    // Dotmetrics. A key "k" gives the endpoint <config url>?apiKey=k.
                    if (!TextUtils.isEmpty(dotmetricsApiKey)) {
                        Dotmetrics.switchToNewEndpointWithApiKey(dotmetricsRequestUrl + "?apiKey=" + dotmetricsApiKey, registrar.activity().getApplication());
                        result.success(true);
                    }else{
                        result.error("404","apiKey not found",null);
                    }
                    break;
                default:
                    result.notImplemented();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
