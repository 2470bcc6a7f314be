package com.sollario.feedapp.oneTrustUserConsent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import io.flutter.Log

/**
 * All state lives in the companion, so one set of receivers and one context are shared
 * process-wide.
 */
class OneTrustUserConsentHelper {

    companion object {

        /**
         * Set by initialiseConsentBroadCastReceivers. While it is null, registration does nothing
         * because of the safe calls.
         */
        private var context: Context? = null

        private var necessaryCookiesBroadcastReceiver: BroadcastReceiver? = null

        private var performanceCookiesBroadcastReceiver: BroadcastReceiver? = null

        private var functionalCookiesBroadcastReceiver: BroadcastReceiver? = null

        private var targetingCookiesBroadcastReceiver: BroadcastReceiver? = null

        private var socialMediaCookiesBroadcastReceiver: BroadcastReceiver? = null

        /**
         * The same map is reused for every callback. Each message to Flutter holds exactly one
         * group id mapped to its status string, e.g. {"C0002": "1"}.
         */
        var consentGroups: HashMap<String, String> = HashMap()


        /**
         *  The function which register the broadcast receiver with the context to listen to the user consent event
         */
        fun initialiseConsentBroadCastReceivers(context: Context) {
            // This must be assigned before the init calls, because registerSDKEventBroadcast reads
            // it.
            this.context = context
            try {
                // Each init catches its own exceptions, so one failing group does not stop the
                // later groups from registering. Nothing here unregisters earlier receivers, so
                // calling this again adds a further set.
                initNecessaryCookiesBroadcastReceiver()
                initPerformanceCookiesBroadcastReceiver()
                initFunctionalCookiesBroadcastReceiver()
                initTargetingCookiesBroadcastReceiver()
                initSocialMediaCookiesBroadcastReceiver()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         *  The function is used to listen to the user consent event in the broadcast and
         *  Send it to the flutter to update the respected flag.
         */
        private fun initNecessaryCookiesBroadcastReceiver() {
            try {
                necessaryCookiesBroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context,
                        intent: Intent
                    ) {
                        // A missing "eventStatus" extra is forwarded as -1 and arrives in Flutter
                        // as "-1".
                        callbackToFlutter(NECCESSARY_COOKIES_ID, intent.getIntExtra("eventStatus", -1))
                        Log.i(
                            "necessaryCookiesBroadcastReceiver",
                            "Intent name: " + intent.action + " status = " + intent.getIntExtra(
                                "eventStatus",
                                -1
                            )
                        )
                    }
                }
                // The !! relies on the field having been assigned on the line above.
                registerSDKEventBroadCast(NECCESSARY_COOKIES_ID, necessaryCookiesBroadcastReceiver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         *  The function is used to listen to the user consent event in the broadcast and
         *  Send it to the flutter to update the respected flag.
         */
        private fun initPerformanceCookiesBroadcastReceiver() {
            try {
                // This follows the same pattern as the necessary group; only the id and log tag
                // differ.
                performanceCookiesBroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context,
                        intent: Intent
                    ) {
                        callbackToFlutter(
                            PERFORMANCE_COOKIES_ID,
                            intent.getIntExtra("eventStatus", -1)
                        )
                        Log.i(
                            "performanceCookiesBroadcastReceiver",
                            "Intent name: " + intent.action + " status = " + intent.getIntExtra(
                                "eventStatus",
                                -1
                            )
                        )
                    }
                }
                registerSDKEventBroadCast(PERFORMANCE_COOKIES_ID, performanceCookiesBroadcastReceiver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         *  The function is used to listen to the user consent event in the broadcast and
         *  Send it to the flutter to update the respected flag.
         */
        private fun initFunctionalCookiesBroadcastReceiver() {
            try {
                // This follows the same pattern as the necessary group; only the id and log tag
                // differ.
                functionalCookiesBroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context,
                        intent: Intent
                    ) {
                        callbackToFlutter(
                            FUNCTIONAL_COOKIES_ID,
                            intent.getIntExtra("eventStatus", -1)
                        )
                        Log.i(
                            "functionalCookiesBroadcastReceiver",
                            "Intent name: " + intent.action + " status = " + intent.getIntExtra(
                                "eventStatus",
                                -1
                            )
                        )
                    }
                }
                registerSDKEventBroadCast(FUNCTIONAL_COOKIES_ID, functionalCookiesBroadcastReceiver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         *  The function is used to listen to the user consent event in the broadcast and
         *  Send it to the flutter to update the respected flag.
         */
        private fun initTargetingCookiesBroadcastReceiver() {
            try {
                // This follows the same pattern as the necessary group; only the id and log tag
                // differ.
                targetingCookiesBroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context,
                        intent: Intent
                    ) {
                        callbackToFlutter(
                            TARGETING_COOKIES_ID,
                            intent.getIntExtra("eventStatus", -1)
                        )
                        Log.i(
                            "targetingCookiesBroadcastReceiver",
                            "Intent name: " + intent.action + " status = " + intent.getIntExtra(
                                "eventStatus",
                                -1
                            )
                        )
                    }
                }
                registerSDKEventBroadCast(TARGETING_COOKIES_ID, targetingCookiesBroadcastReceiver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         *  The function is used to listen to the user consent event in the broadcast and
         *  Send it to the flutter to update the respected flag.
         */
        private fun initSocialMediaCookiesBroadcastReceiver() {
            try {
                // This follows the same pattern as the necessary group; only the id and log tag
                // differ.
                socialMediaCookiesBroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(
                        context: Context,
                        intent: Intent
                    ) {
                        callbackToFlutter(SOCIAL_COOKIES_ID, intent.getIntExtra("eventStatus", -1))
                        Log.i(
                            "socialMediaCookiesBroadcastReceiver",
                            "Intent name: " + intent.action + " status = " + intent.getIntExtra(
                                "eventStatus",
                                -1
                            )
                        )
                    }
                }
                registerSDKEventBroadCast(SOCIAL_COOKIES_ID, socialMediaCookiesBroadcastReceiver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * Used to send the user consent status values to the flutter
         *
         * @param cookiesID cookies group
         * @param consentStatus user consent for cookies
         */
        private fun callbackToFlutter(
            cookiesID: String,
            consentStatus: Int
        ) {
            try {
                // Clearing first means an earlier group's status is never resent. Flutter receives
                // one group per call and must keep any combined state itself.
                consentGroups.clear()
                consentGroups[cookiesID] = consentStatus.toString()
                // Consent updates go out under the initialiseAndShow method name. If registerWith
                // has not run, the channel is null and the update is dropped without error.
                UserConsentPlugin.channel?.invokeMethod(METHOD_INITIALISE_AND_SHOW, consentGroups)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * The function is used to register the broadcast with the given context to listen to
         * the user consent event for the particular cookies
         *
         * @param eventName cookies group name
         * @param receiver broadcast receiver object
         */
        private fun registerSDKEventBroadCast(
            eventName: String,
            receiver: BroadcastReceiver
        ) {
            try {
                // For example, "C0003" becomes the action "c0003".
                val filter = IntentFilter(eventName.lowercase()) // EventBroadcaster sends lower-cased ids
                // The export flag parameter exists only from API 33. RECEIVER_NOT_EXPORTED
                // restricts delivery to broadcasts sent from within this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context?.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context?.registerReceiver(receiver, filter)
                }

                Log.i("Broadcast receiver register", "name :$eventName$receiver")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
