/*
 * Shows a WebView as a Flutter platform view and loads the first HTML string from the JSON array
 * in the "articles" creation argument. Each instance registers itself on one channel stored in the
 * companion object, so the newest instance takes over that channel's calls. Every call on the
 * channel is answered as not implemented.
 */
package com.sollario.feedapp

import android.content.Context
import android.os.Build
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray

class ViewPagerViewer(context: Context, messenger: BinaryMessenger, id: Int, args: Any?, rootView: View) : PlatformView, MethodChannel.MethodCallHandler {
    private val webview: WebView = WebView(context)
    override fun getView(): View {
        return webview
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }

    override fun dispose() {}

    init {
        channel = MethodChannel(messenger, "PageViewController")
        channel.setMethodCallHandler(this)
        try {
            if (args is Map<*, *>) {
                val articlesJson = args["articles"]
                if (articlesJson is String) {
                    val feedLinksArray = JSONArray(articlesJson)
                    webview.loadDataWithBaseURL("file:///android_res/", feedLinksArray[0].toString(), "text/html", "utf-8", null)
                }
            }
            // These settings run after the load and inside the same try. A malformed or empty
            // array throws before this point, so the WebView keeps its default settings.
            webview.settings.javaScriptCanOpenWindowsAutomatically = true
            webview.settings.useWideViewPort = false
            webview.settings.loadsImagesAutomatically = true
            webview.settings.domStorageEnabled = true
            webview.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            webview.settings.allowFileAccess = true
            webview.settings.allowFileAccessFromFileURLs = false
            webview.settings.allowUniversalAccessFromFileURLs = false
            webview.settings.javaScriptEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                webview.settings.offscreenPreRaster = true
            }
            webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            else
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        } catch (e: Exception) {
            // Exceptions are only printed, which can leave the view blank or on default settings.
            e.printStackTrace()
        }
    }

    companion object {
        lateinit var channel: MethodChannel
    }
}
