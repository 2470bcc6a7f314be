/*
 * Connects the "obbeTro" Flutter channel to an MListener tracker for page views. registerWith
 * builds a handler bound to the registrar's activity and context, and it must run before any call
 * arrives. "initialise" builds the shared MListener from customer and market ids with debug
 * logging and activity tracking, and "trackPage" parses two optional article dates and sends an
 * MPageView through that listener. Because mListener is lateinit companion state, a page view
 * before a successful initialise throws inside trackPageView and is only printed.
 */
package com.sollario.feedapp.analytics

import android.app.Activity
import android.content.Context
import com.obbetro.listener.tracker.MListener
import com.obbetro.listener.tracker.MLogger
import com.obbetro.listener.tracker.events.MPageView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * The constructor is private, so registerWith is the only place an instance is made.
 */
class ObbeTroPlugin private constructor(private val activity: Activity, private val context: Context) : MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "obbeTro"
        lateinit var channel: MethodChannel
        private var mRegistrar: Registrar? = null
        private lateinit var ctx: Context
        lateinit var mListener:MListener

        /**
         * The activity taken here is the one later handed to MListener.Builder when "initialise"
         * arrives.
         */
        fun registerWith(registrar: Registrar): Unit {
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            mRegistrar = registrar
            ctx = registrar.context()
            val instance = ObbeTroPlugin(registrar.activity(),registrar.context())
            channel.setMethodCallHandler(instance)
        }

        fun invokeFlutterMethod(method:String, arguments:Map<String,Any?>) {
            channel.invokeMethod(method,arguments)
        }
    }

    /**
     * Every path replies exactly once: notImplemented returns early, and everything else ends in
     * success(true), even after a caught exception.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "initialise" -> {
                    val customerId = call.argument<String>("customerId")
                    val cookieDomain = call.argument<String>("cookieDomain")
                    val marketId = call.argument<String>("marketId")

                    // All three values must be non-null; otherwise mListener stays as it was, or
                    // unassigned, and Dart still receives success(true). A repeated initialise
                    // replaces the listener.
                    if (cookieDomain != null && customerId != null && marketId != null) {
                        mListener = MListener.Builder(activity, customerId, marketId)
                                .logLevel(MLogger.LogLevel.DEBUG)
                                .appId("v1") // Send your app version to Mather here
                                .enableActivityTracking(true)
                                .build()
                    }
                }

                "trackEvent" -> {
                }

                "trackPage" -> {
                    // The whole argument object is cast to HashMap<String,String>; an argument
                    // that is not a HashMap throws ClassCastException, which the outer catch
                    // prints before replying success.
                    trackPageView(call.arguments as HashMap<String, String>)
                }

                else -> {
                    result.notImplemented()
                    return
                }
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }

        result.success(true)
    }

    /**
     * Both patterns default to "yyyy-MM-dd" when Dart supplies none.
     */
    private fun trackPageView(params:Map<String,String>) {
        // populate params and create page view
        val dateFormat = params["dateFormat"] ?: "yyyy-MM-dd"
        val lastUpdatedFormat = params["lastUpdatedFormat"] ?: "yyyy-MM-dd"

        val publishTime: String? = params["articlePublishTime"]
        val updateTime: String? = params["articleUpdateTime"]
        var pubTime: Date? = null
        var updaTime: Date? = null
        // Set when either parse with a supplied pattern throws; once the publish time fails, the
        // update time is not tried with its own pattern.
        var skipFormat = false
        try {
            if (null!=publishTime) {
                val sdf = SimpleDateFormat(dateFormat)
                pubTime = sdf.parse(publishTime);
            }
        } catch (e: Exception) {
            skipFormat = true
        }

        try {
            if (!skipFormat) {
                if (null != updateTime) {
                    val sdf = SimpleDateFormat(lastUpdatedFormat)
                    updaTime = sdf.parse(updateTime)
                }
            }
        } catch (e: java.lang.Exception) {
            skipFormat = true
        }

        // fall back to dd/MM/yyyy when the given formats could not be applied
        if (skipFormat) {
            // Both values are parsed again with dd/MM/yyyy, even one that already parsed, e.g.
            // publishTime "05/01/2020" fails under "yyyy-MM-dd" at the "/" and then parses here as
            // 5 January 2020. If the publish time throws here, the update time is not reparsed and
            // pubTime keeps whatever the first attempt left.
            try {
                val sdf = SimpleDateFormat("dd/MM/yyyy")
                if (null != publishTime) {
                    pubTime = sdf.parse(publishTime)
                }
                if (null != updateTime) {
                    updaTime = sdf.parse(updateTime)
                }
            } catch (e: java.lang.Exception) {
                val stackTrace: Array<StackTraceElement> = e.stackTrace
                System.out.print(stackTrace)
            }
        }

        try {
            // The four branches set the same string fields, each defaulting to "" when absent, and
            // differ only in which of the two time setters they call, depending on which dates
            // were parsed.
            val mPageView: MPageView
            if (pubTime != null && updaTime != null) {
                mPageView = MPageView.Builder().email(params["email"]?:"").userId(params["userId"]?:"")
                        .section(params["section"]?:"").pageType(params["pageType"]?:"")
                        .pageNumber(params["pageNumber"]?:"")
                        .pageTitle(params["documentTitle"]?:"").author(params["author"]?:"")
                        .articleId(params["articleId"]?:"")
                        .pageUrl(params["pageUrl"]?:"")
                        .articlePublishTime(pubTime)
                        .articleUpdateTime(updaTime)
                        .build()
            } else {
                mPageView = if (pubTime != null) {
                    MPageView.Builder().email(params["email"]?:"").userId(params["userId"]?:"")
                            .section(params["section"]?:"").pageType(params["pageType"]?:"")
                            .pageNumber(params["pageNumber"]?:"")
                            .pageTitle(params["documentTitle"]?:"").author(params["author"]?:"")
                            .articleId(params["articleId"]?:"")
                            .pageUrl(params["pageUrl"]?:"")
                            .articlePublishTime(pubTime)
                            .build()
                } else if (updaTime != null) {
                    MPageView.Builder().email(params["email"]?:"").userId(params["userId"]?:"")
                            .section(params["section"]?:"").pageType(params["pageType"]?:"")
                            .pageNumber(params["pageNumber"]?:"")
                            .pageTitle(params["documentTitle"]?:"").author(params["author"]?:"")
                            .articleId(params["articleId"]?:"")
                            .pageUrl(params["pageUrl"]?:"")
                            .articleUpdateTime(updaTime)
                            .build()
                } else {
                    MPageView.Builder().email(params["email"]?:"").userId(params["userId"]?:"")
                            .section(params["section"]?:"").pageType(params["pageType"]?:"")
                            .pageNumber(params["pageNumber"]?:"")
                            .pageTitle(params["documentTitle"]?:"").author(params["author"]?:"")
                            .articleId(params["articleId"]?:"")
                            .pageUrl(params["pageUrl"]?:"")
                            .build()
                }
            }

            // Throws UninitializedPropertyAccessException if initialise never succeeded; the catch
            // below prints it, so the page view is dropped while the reply is still success.
            mListener.track(mPageView)
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

}
