/*
 * Bridges a Flutter method channel named AdobeCampaign to the Adobe mobile SDK and to Firebase
 * token retrieval. registerWith must run first, because it stores the channel, registrar, context
 * and application in companion fields that onMethodCall and invokeFlutterMethod read later. Any
 * call made before it hits an uninitialized lateinit property. The init call configures the SDK
 * and answers Dart only once a Firebase instance token arrives. It also keeps that token in
 * firebaseToken for collectPii. deepLinkUrl is a shared slot that fetchDeepLinkUrl returns once
 * and then resets to empty.
 */
package com.sollario.feedapp.adobeCampaignStandard

import android.app.Application
import android.content.Context
import android.util.Log
import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.Analytics
import com.adobe.marketing.mobile.Campaign
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.InvalidInitException
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.LoggingMode
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import com.adobe.marketing.mobile.Signal
import com.adobe.marketing.mobile.UserProfile
import com.google.firebase.iid.FirebaseInstanceId
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

/** AdobeCampaignPlugin */
class AdobeCampaignPlugin : MethodCallHandler {
    /**
     * Process-wide state shared by the static functions and the handler instance; reading any
     * lateinit field here before registerWith throws.
     */
    companion object {

        // Internal variables
        val data = HashMap<String, String>()
        lateinit var application: Application
        lateinit var mRegistrar: Registrar
        lateinit var ctx: Context
        /**
         * Pending deep link, where empty means none; fetchDeepLinkUrl clears it after replying, so
         * each link reaches Dart once.
         */
        var deepLinkUrl = ""
        /**
         * Set only by the init call's Firebase listener; until that succeeds, collectPii sends an
         * empty pushToken.
         */
        var firebaseToken: String = ""

        //   Call Channel identifiers
        val CHANNEL_NAME: String = "AdobeCampaign"
        lateinit var channel: MethodChannel

        // Adding the Flutter plugin with it's registrar properties
        fun registerWith(registrar: Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            mRegistrar = registrar
            ctx = registrar.context()
            // The handler instance holds no state of its own and works only through the companion
            // fields.
            channel.setMethodCallHandler(AdobeCampaignPlugin())
            // The application is taken from the registering activity and later passed to
            // MobileCore.setApplication during init.
            application = registrar.activity().application
        }

        /*called after receiving deep link through
        *  campaign notification.
        *   This function invocation from firebase
        *   method channel and invoke deep link method
        *   channel plugin.
        * */
        fun invokeFlutterMethod(method: String, arguments: Map<String, Any>) {
            // Calls from native code into Dart over the same channel, so registerWith must already
            // have set channel.
            channel.invokeMethod(method, arguments)
        }
    }


    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            // A null method name ends the call without answering the result.
            var methodName = call.method ?: return
            when (methodName) {
                "init" -> {
                    // Init function called from the Flutter plugin.
                    // We need to pass App identifier as a AdobeAppID variable.
                    // registering required extensions.
                    var adobeCampaignAppID = call.argument<String>("adobeAppID")
                    // The application must be set before the extensions register and the core
                    // starts.
                    MobileCore.setApplication(application)
                    // Debug logging is enabled.
                    MobileCore.setLogLevel(LoggingMode.DEBUG)
                    try {
                        Analytics.registerExtension()
                        Campaign.registerExtension()
                        Identity.registerExtension()
                        Lifecycle.registerExtension()
                        Signal.registerExtension()
                        UserProfile.registerExtension()
                        MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN)
                        // The app ID is applied inside the start callback, so configuration
                        // happens only after the core has started.
                        MobileCore.start(
                            AdobeCallback<Any?> {
                                MobileCore.configureWithAppID(
                                    adobeCampaignAppID
                                )
                            }
                        )
                    } catch (e: InvalidInitException) {
                        Log.e(
                            "AdobeCampaignPlugin",
                            String.format(
                                "Error while registering AdobeCampaign extensions %s",
                                e.localizedMessage
                            )
                        )
                        // After this error the Firebase step is skipped, so the result is answered
                        // only once.
                        result.error("AdobeCampaign could not initialise!", call.method, e.message)
                        return
                    }

                    // Getting the token from Firebase and
                    // registering it to the Adobe Campaign
                    try {
                        val firebaseInstanceId = FirebaseInstanceId.getInstance()
                        // The reply to init is sent later from this listener, not when
                        // onMethodCall returns.
                        firebaseInstanceId.instanceId.addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                result.error(
                                    "AdobeCampaign could not able to receive Firebase token!",
                                    call.method,
                                    task.exception?.message
                                )
                                return@addOnCompleteListener
                            }
                            // If the task succeeds but carries no result, neither success nor
                            // error is sent.
                            if (task.result != null) {
                                // Get new Instance ID token
                                val token = task.result!!.token

                                // Log
                                println("Received new registration token: $token")
                                MobileCore.setPushIdentifier(token)
                                // Kept so that collectPii can attach it as pushToken.
                                firebaseToken = token
                                result.success(true)
                            }
                        }
                    } catch (e: Exception) {
                        result.error("AdobeCampaign could not able to receive Firebase token!", call.method, e.message)
                    }
                }
                "trackEvent" -> {
                    var eventName = call.argument<String>("name")
                    var type = call.argument<String>("type")
                    var params = call.argument<Map<String, String>>("params")
                    // For example, type TRACKER_TRIGGER_SCREEN with name home records a state
                    // through trackState. Any other type, including null, returns without
                    // answering the result.
                    when (type) {
                        "TRACKER_TRIGGER_EVENT" -> {
                            MobileCore.trackAction(eventName, params)
                        }
                        "TRACKER_TRIGGER_SCREEN" -> {
                            MobileCore.trackState(eventName, params)
                        }
                        else -> {
                            return
                        }
                    }
                    result.success(true)
                }
                // Collecting PII together with the push token
                "collectPii" -> {
                    // The arguments must be a string map; anything else throws a cast exception
                    // that the outer catch only prints.
                    var pii = call.arguments as HashMap<String, String>
                    // Replaces any pushToken sent from Dart with the stored Firebase token, which
                    // is empty if init has not received one.
                    pii["pushToken"] = firebaseToken
                    MobileCore.collectPii(pii)
                    result.success(true)
                }
                "appendVisitorInfoForURL" ->
                    Identity.appendVisitorInfoForURL(call.arguments as String, object : AdobeCallback<String> {
                        override fun call(appendedUrl: String?) { // completion handler logic
                            val resultData = HashMap<String, String>()
                            // Null and empty both become an empty appendedURL, so Dart always
                            // receives a map with that key.
                            if (appendedUrl == null || appendedUrl == "") {
                                resultData["appendedURL"] = ""
                            } else {
                                resultData["appendedURL"] = appendedUrl
                            }
                            // The reply is posted to the UI thread through the registrar's
                            // activity rather than sent from the callback's thread.
                            mRegistrar.activity().runOnUiThread {
                                result.success(resultData)
                            }
                        }
                    })

                "fetchDeepLinkUrl" -> {
                    // Return the deeplink received from the campaign notification to FrontEnd
                    try {
                        result.success(deepLinkUrl)
                        // Clearing after the reply makes a second fetch return empty until a new
                        // link is stored.
                        deepLinkUrl = ""
                    } catch (e: Exception) {
                        try {
                            result.error("Could not able to fetch deeplink received from AdobeCampaign ", call.method, e.message)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            // Exceptions are only printed here, so a call that fails before replying gets no
            // answer.
            e.printStackTrace()
        }
    }
}
