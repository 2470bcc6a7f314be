/*
 * Connects the Brightcove channel between Flutter and Android in both directions. registerWith
 * stores the channel, registrar, context and activity in companion fields and installs a fresh
 * handler. invokeFlutterMethod reuses that channel to push player events to Dart, so it only works
 * after registration. From Dart, the only method handled is play, which launches the player
 * activity with the video details as intent extras.
 */
package com.sollario.feedapp

import android.app.Activity
import android.content.Context
import android.content.Intent

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Brightcove Method Channel
 *
 */
class BrightcovePlugin : MethodChannel.MethodCallHandler {
    companion object {
        val CHANNEL_NAME = "Brightcove"
        val TAG = BrightcovePlugin::class.java.simpleName
        lateinit var channel: MethodChannel
        lateinit var mRegistrar: PluginRegistry.Registrar
        lateinit var ctx: Context
        lateinit var activity: Activity

        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            mRegistrar = registrar
            ctx = registrar.context()
            channel.setMethodCallHandler(BrightcovePlugin())
            activity = registrar.activity()
        }

        fun invokeFlutterMethod(method: String, arguments: Map<String, Any>) {
            channel.invokeMethod(method, arguments)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "play" -> {
                    val videoId = call.argument<String>("video_id")
                    val imageUrl = call.argument<String>("thumbnail")
                    val policyKey = call.argument<String>("policy_key")
                    val accountId = call.argument<String>("account_id")
                    // The video ID, policy key and account ID must be non-null and non-empty. The
                    // thumbnail is optional and is passed on even when null.
                    if (videoId != null && videoId != "" && policyKey != null && policyKey != "" && accountId != null && accountId != "") {
                        val intent = Intent(activity, BrightcovePlayerActivity::class.java)
                        intent.putExtra("video_id", videoId)
                        intent.putExtra("thumbnail", imageUrl)
                        intent.putExtra("policy_key", policyKey)
                        intent.putExtra("account_id", accountId)
                        activity.startActivity(intent)
                        // Success means the activity was launched, not that the video loaded.
                        result.success(true)
                    } else {
                        result.error("COULD NOT LOAD VIDEO", call.method, null)
                    }
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result.error("COULD NOT LOAD VIDEO", call.method, e.message)
        }
    }
}
