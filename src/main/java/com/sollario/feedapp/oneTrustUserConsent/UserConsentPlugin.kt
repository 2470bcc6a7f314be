/*
 * Handles Flutter calls on the consent method channel. registerWith creates the static channel and
 * attaches a handler bound to the registrar's activity and context. Each call then opens the SDK
 * preference center with startActivityForResult. OneTrustUserConsentHelper's receivers push
 * consent changes back to Flutter through the same static channel, so registerWith must run before
 * those callbacks can reach Flutter.
 */
package com.sollario.feedapp.oneTrustUserConsent

import android.app.Activity
import android.content.Context
import com.lansano.otpublisherssdk.OTPublishersSDK
import com.sollario.feedapp.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class UserConsentPlugin private constructor(
    private val activity: Activity,
    private val context: Context
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The result goes to MainActivity first, because this method replies to it directly only
        // on error.
        MainActivity.setResult(result)
        val consentDataMap: HashMap<String, String>? =
            call.arguments as HashMap<String, String>
        val domainUrl = consentDataMap?.get(KEY_DOMAIN_URL)
        val domainId = consentDataMap?.get(KEY_DOMAIN_ID)
        val otPublishersSDK = OTPublishersSDK(context)
        // If either domainUrl or domainId is missing, no branch runs and this method sends no
        // reply.
        if (domainUrl != null && domainId != null) {
            try {
                when (call.method) {
                    METHOD_INITIALISE_AND_SHOW -> {
                        // initialiseAndShow initializes the SDK with the domain values before
                        // opening the center with false. privacySettings skips initialization and
                        // passes true.
                        otPublishersSDK.initializeOneTrustPublishersSDK(domainUrl, domainId)
                        activity.startActivityForResult(
                            otPublishersSDK.loadPreferenceCenter(false),
                            ONE_TRUST_BANNER_ACTIVITY_REQUEST_CODE
                        )
                    }
                    METHOD_PRIVACY_SETINGS -> activity.startActivityForResult(
                        OTPublishersSDK(context).loadPreferenceCenter(true),
                        ONE_TRUST_BANNER_ACTIVITY_REQUEST_CODE
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                result.error("UserConsentPlugin", call.method, e.message)
            }
        }
    }

    companion object {
        private const val CHANNEL_NAME = CHANNEL_NAME_USER_CONSENT_PLUGIN
        private var registrar: PluginRegistry.Registrar? = null
        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar) {
            this.registrar = registrar
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            channel!!.setMethodCallHandler(UserConsentPlugin(registrar.activity(), registrar.context()))
        }
    }
}
