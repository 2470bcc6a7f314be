/*
 * Bridges a Flutter method channel to the Google Analytics tracker: Dart first calls "initialise"
 * with a property code and then "trackEvent" with a name, a type and maps of params, custom
 * dimensions and custom metrics. registerWith creates the channel, installs a handler and fetches
 * the GoogleAnalytics instance, all kept in companion state that every handler instance shares.
 * initialise must come before any tracking, because the lateinit tracker is only assigned there;
 * hits sent earlier throw inside the tracking methods and are only printed. Each tracking call
 * picks a screen-view or event builder, copies dimensions and metrics onto it and sends the built
 * hit through the shared tracker.
 */
package com.sollario.feedapp.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.PluginRegistry.Registrar

class GA360Analytics: MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "GA360AnalyticsPlugin"
        /**
         * Public so invokeFlutterMethod can call into Dart; reading it before registerWith has run
         * throws UninitializedPropertyAccessException.
         */
        lateinit var channel: MethodChannel
        private var mRegistrar: PluginRegistry.Registrar? = null
        private lateinit var ctx: Context
        private lateinit var sAnalytics: GoogleAnalytics
        private lateinit var sTracker: Tracker

        /**
         * Must run once before any channel traffic, since it assigns the channel, context and
         * sAnalytics that the handler and invokeFlutterMethod read.
         */
        fun registerWith(registrar:Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            mRegistrar = registrar
            ctx = registrar.context()
            channel.setMethodCallHandler(GA360Analytics())
            sAnalytics = GoogleAnalytics.getInstance(ctx)
        }
        /**
         * Sends a native-to-Dart call on the same channel that this class listens on.
         */
        fun invokeFlutterMethod(method:String, arguments:Map<String,Any?>) {
            channel.invokeMethod(method,arguments)
        }
    }

    /**
     * Every path replies exactly once: error and notImplemented return early, and all other paths
     * reach success(true), even when an exception was caught and printed.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "initialise" -> {
                    // A missing or null uaCode produces an error reply and returns, so success is
                    // not also sent.
                    val uaCode = call.argument<String>("uaCode")
                    uaCode?.let{
                        initialise(it)
                    } ?: run {
                        result.error("","uaCode is null","")
                        return
                    }
                }

                "trackEvent" -> {
                    val trackingName = call.argument<String>("name")
                    val trackingType = call.argument<String>("type")
                    val trackingParams = call.argument<Map<String,String>>("params")
                    val trackingDimensions = call.argument<Map<Int,String>>("dimensions")
                    val trackingMetrics = call.argument<Map<Int,String>>("metrics")

                    // The five arguments are checked in this order and the first missing one is
                    // named, e.g. name present but type absent gives "trackingType is null"; empty
                    // maps pass the check.
                    if (trackingName == null) {
                        result.error("","trackingName is null","")
                        return
                    } else if (trackingType == null) {
                        result.error("","trackingType is null","")
                        return
                    } else if (trackingParams == null) {
                        result.error("","trackingParams is null","")
                        return
                    } else if (trackingDimensions == null) {
                        result.error("","trackingDimensions is null","")
                        return
                    } else if (trackingMetrics == null) {
                        result.error("","trackingMetrics is null","")
                        return
                    } else {
                        // Matching is exact and case-sensitive, so "pageView" or "screenview" fall
                        // to the else branch and are sent as events.
                        when(trackingType) {
                            "PageView","screenView","TRACKER_TRIGGER_SCREEN" -> {
                                // track page view
                                trackPageView(trackingName,trackingParams,trackingMetrics,trackingDimensions)
                            }
                            else -> {
                                // track event
                                trackEvent(trackingName,trackingParams,trackingMetrics,trackingDimensions)
                            }
                        }
                    }
                }

                else -> {
                    result.notImplemented()
                    return
                }
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }

        // Also reached after a caught exception, so Dart sees success even if the hit was not
        // sent.
        result.success(true)
    }

    /**
     * Each call replaces the shared tracker, so later hits go to the most recently supplied code.
     */
    private fun initialise(googleAccountId:String) {
        sTracker = sAnalytics.newTracker(googleAccountId)
    }

    /**
     * The screen name comes from params["screen_name"], or an empty string if absent; it is set on
     * the tracker, so it also stays attached to later hits from that tracker.
     */
    private fun trackPageView(pageName:String,
                              params:Map<String,String>,
                              metrics:Map<Int,String>,
                              dimensions:Map<Int,String>) {
        try {
            //set metrics and dimensions
            val builder = HitBuilders.ScreenViewBuilder()
            setDimensionsAndMetricsForNextTrackingSend(metrics, dimensions, builder)

            // create tracking
            sTracker.setScreenName(params["screen_name"]?:"")
            val eventToSend = builder.build()

            // send tracking
            sTracker.send(eventToSend)
        } catch (e:Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Category, action and label default to empty strings when absent, and the event value is
     * always 1; the title from params["pageTitle"] is set on the tracker rather than on the hit.
     */
    private fun trackEvent(pageName:String,
                              params:Map<String,String>,
                              metrics:Map<Int,String>,
                              dimensions:Map<Int,String>) {
        try {
            //set metrics and dimensions
            val builder = HitBuilders.EventBuilder()
            builder.setCategory(params["category"]?:"")
            builder.setAction(params["action"]?:"")
            builder.setLabel(params["label"]?:"")
            builder.setValue(1)
            setDimensionsAndMetricsForNextTrackingSend(metrics, dimensions, builder)

            // create tracking
            sTracker.setTitle(params["pageTitle"]?:"")
            val eventToSend = builder.build()

            // send tracking
            sTracker.send(eventToSend)
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each dimension becomes a custom dimension at its index; each metric key k becomes the raw
     * field "&cm" plus k, e.g. key 2 with value "15" sets "&cm2" to "15". An exception stops the
     * remaining entries but is caught here, so the hit is still built and sent.
     */
    private fun setDimensionsAndMetricsForNextTrackingSend(metrics:Map<Int,String>,
                                                           dimensions:Map<Int,String>,
                                                           builder:HitBuilders.EventBuilder) {
        try {
            for (dimItem in dimensions.entries) {
                builder.setCustomDimension(dimItem.key,dimItem.value)
            }
            for (metItem in metrics.entries) {
                builder.set("&cm${metItem.key}",metItem.value)
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same copying as the event overload, repeated because the screen-view builder is a separate
     * type with its own setters.
     */
    private fun setDimensionsAndMetricsForNextTrackingSend(metrics:Map<Int,String>,
                                                           dimensions:Map<Int,String>,
                                                           builder:HitBuilders.ScreenViewBuilder) {
        try {
            for (dimItem in dimensions.entries) {
                builder.setCustomDimension(dimItem.key,dimItem.value)
            }
            for (metItem in metrics.entries) {
                builder.set("&cm${metItem.key}",metItem.value)
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }
}
