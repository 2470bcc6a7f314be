/*
 * Sets up the Flutter application process: at creation it hands itself to the Firebase messaging
 * service as the plugin registrant and starts the Foreground and Dotmetrics helpers, and it
 * installs MultiDex when the base context is attached. When a plugin registry comes back through
 * registerWith, it registers the generated plugins and then two custom ones under fixed names. A
 * private routine configures the Adobe Mobile SDK and passes the Firebase instance token to it as
 * the push identifier.
 */
package com.sollario.feedapp

import android.content.Context
import android.util.Log

import androidx.multidex.MultiDex

import com.adobe.marketing.mobile.Campaign
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.InvalidInitException
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.LoggingMode
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.Signal
import com.adobe.marketing.mobile.UserProfile
import com.adobe.marketing.mobile.WrapperType
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.sollario.feedapp.utils.Foreground

import dotmetrics.analytics.Dotmetrics

import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService

class Application : FlutterApplication(), PluginRegistry.PluginRegistrantCallback {
    /**
     * Method to get called on application creation
     *
     */
    override fun onCreate() {
        super.onCreate()
        try {
            // Registering this object lets the background messaging service call registerWith
            // later. A failure here or in either init below is only printed, and it skips the
            // steps after it.
            FlutterFirebaseMessagingService.setPluginRegistrant(this);
            Foreground.init(this)
            Dotmetrics.init(this)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    override fun registerWith(registry: PluginRegistry) {
        try {
            // Generated plugins come first. One catch covers all three calls, so if this one
            // throws, the two custom registrations below are skipped.
            GeneratedPluginRegistrant.registerWith(registry)
            AutoDownloadPluginLauncher.registerWith(registry.registrarFor("AutoDownload"))
            TestPlugin.registerWith(registry.registrarFor("TestPlugin"))
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    /**
     * Method for multi-dex support
     *
     * @param base
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs right after the base context is attached, so the extra dex files are loaded before
        // other application code needs their classes.
        MultiDex.install(this)
    }

    /**
     * Method to initialize Adobe Campaign
     */
    private fun initAdobeCampaign() {
        MobileCore.setApplication(this);
        MobileCore.setLogLevel(LoggingMode.DEBUG);
        MobileCore.setWrapperType(WrapperType.FLUTTER)
        val appId = "YOUR_ADOBE_LAUNCH_APP_ID"

        try {
            // Extensions are registered before start, and the app ID is applied only inside the
            // start callback. An InvalidInitException from any registration skips start and is
            // logged, but the token request below still runs.
            Campaign.registerExtension()
            Identity.registerExtension()
            Lifecycle.registerExtension()
            Signal.registerExtension()
            UserProfile.registerExtension()
            MobileCore.start() {
                MobileCore.configureWithAppID(appId);
            }
        } catch (e: InvalidInitException) {
            Log.e("MyApplication", String.format("Error while registering extensions %s", e.localizedMessage))
        }

        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        try {
                            // A failed token request is dropped without a message. Only a
                            // successful, non-null result reaches setPushIdentifier.
                            if (!task.isSuccessful()) {
                                return
                            }

                            // Get new Instance ID token
                            if (task.getResult() != null) {
                                val token = task.getResult()!!.getToken();

                                val msg = "Received new registration token: $token"
                                println(msg)
                                MobileCore.setPushIdentifier(token);
                            }
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                })
    }
}
