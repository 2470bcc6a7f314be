/*
 * Lets Flutter initialise the comScore analytics library and report view events over its own
 * channel. registerWith builds the static channel and a handler holding the registrar's context.
 * "initialise" adds a partner client and a publisher client to the library configuration, then
 * starts it, and "trackEvent" forwards the call's argument map as a view event.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;

import com.comscore.Analytics;
import com.comscore.PartnerConfiguration;
import com.comscore.PublisherConfiguration;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class ComscoreAnalytics implements MethodChannel.MethodCallHandler  {

    private Context context;
    private Activity activity;
    private static final String CHANNEL_NAME = "ComscoreAnalyticsPlugin";


    public static MethodChannel channel;
    private static PluginRegistry.Registrar registrar;


    public static void registerWith(PluginRegistry.Registrar registrar) {
        ComscoreAnalytics.registrar = registrar;
        channel =
                new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        ComscoreAnalytics instance = new ComscoreAnalytics(registrar.context());
        channel.setMethodCallHandler(instance);
    }

    private ComscoreAnalytics(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        try {
            switch (methodCall.method) {
                case "trackEvent": {
                    // The whole argument map is passed as the event's labels.
                    HashMap params = (HashMap) methodCall.arguments;
                    Analytics.notifyViewEvent(params);
                    result.success(true);
                }
                break;
                case "initialise": {

                    HashMap params = (HashMap) methodCall.arguments;
                    String pubID = (String) params.get("publisherId");
                    String pubSecret = (String) params.get("publisherSecret");


                    PartnerConfiguration partnerConfig = new PartnerConfiguration.Builder()
                            .partnerId(pubSecret)
                            .build();

                    // Both clients are added before Analytics.start, so the library starts with
                    // both configured.
                    Analytics.getConfiguration().addClient(partnerConfig);

                    PublisherConfiguration.Builder pubConfigBuilder = new PublisherConfiguration.Builder();
                    pubConfigBuilder.publisherId(pubID);
                    // Transmission is secured and vce is switched on for the publisher client.
                    pubConfigBuilder.secureTransmission(true);
                    pubConfigBuilder.vce(true);


                    PublisherConfiguration publisherConfig = pubConfigBuilder.build();
                    Analytics.getConfiguration().addClient(publisherConfig);

                    Analytics.start(context);

                    result.success(true);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
