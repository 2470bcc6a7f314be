/*
 * Exposes an "init" call on the "Airship" Flutter method channel that configures and starts the
 * Airship push SDK from four credential arguments sent by Dart. registerWith must run first: it
 * stores the registrar that the constructor reads to find the Application passed to takeOff. After
 * takeoff, user notifications are switched on and a CustomNotificationFactory built from the same
 * options renders incoming pushes.
 */
package com.sollario.feedapp;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.sollario.feedapp.utilities.CustomNotificationFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AirshipPlugin implements MethodChannel.MethodCallHandler {
    private static final String CHANNEL_NAME = "Airship";
    private static final String TAG = AirshipPlugin.class.getSimpleName();

    /**
     * Static, so each registerWith call replaces the channel that any other code sees.
     */
    public static MethodChannel channel;

    protected Context ctx;

    private static PluginRegistry.Registrar mRegistrar;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        // The registrar has to be stored before the instance is built, because the constructor
        // reads it to reach the activity.
        mRegistrar = registrar;
        AirshipPlugin instance = new AirshipPlugin(registrar.context());
        channel.setMethodCallHandler(instance);
    }

    protected Application application;
    protected Handler mHandler;

    /**
     * Constructor
     */
    private AirshipPlugin(Context ctx) {
        this.ctx = ctx;

        // With no attached activity this throws; the exception is only printed and application
        // stays null.
        try {
            this.application = mRegistrar.activity().getApplication();
        } catch (Exception e){
            e.printStackTrace();
        }
        mHandler = new Handler();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "init":
                    String appKey = call.argument("airshipdevkey");
                    String appSecret = call.argument("airshipdevsecret");
                    String prodKey = call.argument("airshipprodkey");
                    String prodSecret = call.argument("airshipprodsecret");
                    // All four arguments must be present and non-empty. If any one is missing, the
                    // reply is an error whose code is the fixed text and whose message is the
                    // method name.
                    if(appKey != null && appSecret != null && prodKey != null && prodSecret != null  && !appKey.equals("") && !appSecret.equals("")&& !prodKey.equals("") && !prodSecret.equals("")){
                        AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                                .setDevelopmentAppKey(appKey)
                                .setDevelopmentAppSecret(appSecret)
                                .setProductionAppKey(prodKey)
                                .setProductionAppSecret(prodSecret)
                                .setInProduction(false)
                                .setNotificationAccentColor(ctx.getResources().getColor(R.color.airship_pushColour))
                                .setNotificationChannel("customChannel")
                                .build();

                        UAirship.takeOff(application, options);

                        // Enable the user notifications
                        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                        // UAirship.shared() is only usable after takeOff, so these settings must
                        // follow it. The factory gets the same options, including the accent
                        // colour and the channel name "customChannel".
                        UAirship.shared().getPushManager().setNotificationProvider(new CustomNotificationFactory(ctx, options));
                        result.success(true);
                    } else {
                        result.error("Airship could not initialise!", call.method, null);
                    }
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown while handling a call is replied as the same error code, with
            // the exception message as details.
            result.error("Airship could not initialise!", call.method, e.getMessage());
        }
    }
}
