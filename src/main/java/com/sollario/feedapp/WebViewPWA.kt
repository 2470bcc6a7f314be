/*
 * Hosts a web app in a full-screen WebView. onCreate reads the "url" and "webBrowser" extras,
 * configures the WebView, and loads either the base URL saved in private preferences or, if none
 * is saved, the home URL. Every resource request passes through checkWebUrl. That method uses
 * isKnownUrl to compare the request case-insensitively against urlList and, on a match, stores it
 * as the new base URL for later launches. onBackPressed uses the same isKnownUrl check to decide
 * between stepping back in WebView history and leaving the activity.
 */
package com.sollario.feedapp

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.sollario.utilities.NetworkUtils
import java.util.ArrayList

class WebViewPWA : AppCompatActivity() {

    /**
     * URL from the launching intent; loaded when no base URL has been saved, and compared against
     * request URLs in checkWebUrl.
     */
    private var homeUrl: String? = ""
    /**
     * URLs treated as entry points; matched ignoring case by isKnownUrl, which drives both
     * base-URL saving and back handling.
     */
    private var urlList: ArrayList<String> = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            homeUrl = intent.extras?.getString("url")
            // A missing extras bundle or a missing key both yield false.
            val webBrowser = intent.extras?.getBoolean("webBrowser", false) ?: false

            urlList = ArrayList<String>()

            setContentView(R.layout.activity_webview_noactionbar)

            // Observes each request without replacing any response: both overrides return the
            // superclass result, so loading proceeds normally.
            findViewById<WebView>(R.id.webview2).webViewClient = object : WebViewClient() {

                // Runs off the main thread for every resource request on Lollipop and later;
                // exceptions are caught so a failed check cannot disturb loading.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    try {
                        val url: Uri? = request?.url
                        checkWebUrl(url.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                // The SDK check limits this older string callback to pre-Lollipop devices, so on
                // newer devices a URL is checked only once, by the WebResourceRequest overload
                // above.
                @Suppress("DEPRECATION")
                override fun shouldInterceptRequest(
                    view: WebView?,
                    url: String?
                ): WebResourceResponse? {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            checkWebUrl(url)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return super.shouldInterceptRequest(view, url)
                }
            }

            findViewById<WebView>(R.id.webview2).webChromeClient = object : WebChromeClient() {

            }

            findViewById<WebView>(R.id.webview2).settings.javaScriptCanOpenWindowsAutomatically = true
            findViewById<WebView>(R.id.webview2).settings.useWideViewPort = false
            findViewById<WebView>(R.id.webview2).settings.loadsImagesAutomatically = true
            findViewById<WebView>(R.id.webview2).settings.domStorageEnabled = true
            findViewById<WebView>(R.id.webview2).settings.allowFileAccess = true
            findViewById<WebView>(R.id.webview2).settings.javaScriptEnabled = true
            // Pages receive this fixed user agent instead of the WebView default.
            findViewById<WebView>(R.id.webview2).settings.userAgentString =
                "Mozilla/5.0 (X11; CrOS x86_64 13310.93.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.133 Safari/537.36"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<WebView>(R.id.webview2).settings.offscreenPreRaster = true
            }
            // Online uses normal caching; offline prefers cached copies even when expired, so
            // previously visited pages can still render.
            if (webBrowser!!) {
                findViewById<WebView>(R.id.webview2).settings.cacheMode =
                    if (NetworkUtils.isConnected(this)) {
                        WebSettings.LOAD_DEFAULT
                    } else {
                        WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }
            } else {
                findViewById<WebView>(R.id.webview2).settings.cacheMode =
                    if (NetworkUtils.isConnected(this)) {
                        WebSettings.LOAD_DEFAULT
                    } else {
                        WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }
            }

            // A saved base URL takes priority over the intent URL, so the app reopens at the last
            // recorded entry point; with nothing saved, homeUrl is used.
            var baseUrl = getPWABaseUrl()
            if (TextUtils.isEmpty(baseUrl)) {
                baseUrl = homeUrl.toString()
            }
            if (baseUrl != null) {
                findViewById<WebView>(R.id.webview2)
                    .loadUrl(baseUrl)
            }

            // Allows some insecure subresources on HTTPS pages; the setting exists only from
            // Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<WebView>(R.id.webview2).settings.mixedContentMode =
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves url as the base URL only when isKnownUrl matches; any other URL leaves the stored
     * value unchanged.
     */
    fun checkWebUrl(url: String?) {
        try {
            if (isKnownUrl(url)) {
                setPWABaseUrl(url)
            } else if (url == homeUrl) {
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isKnownUrl(url: String?): Boolean {
        var exists = false
        try {
            if (!TextUtils.isEmpty(url) && urlList != null) {
                if (urlList.size > 0) {
                    for (itemUrl in urlList) {
                        if (url.equals(itemUrl, true)) {
                            exists = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return exists
    }

    /**
     * Writes "pwaBaseUrl" into the private "PWAPrefs" file; a null or empty url clears the whole
     * file instead. commit writes synchronously, so the value is stored before the call returns.
     */
    fun setPWABaseUrl(url: String?) {
        try {
            val pwaPrefs: SharedPreferences = getSharedPreferences("PWAPrefs", MODE_PRIVATE)
            if (TextUtils.isEmpty(url)) {
                pwaPrefs.edit().clear().commit()
            } else {
                pwaPrefs.edit().putString("pwaBaseUrl", url).commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when nothing was saved; onCreate then falls back to homeUrl.
     */
    fun getPWABaseUrl(): String? {
        val pwaPrefs: SharedPreferences = getSharedPreferences("PWAPrefs", MODE_PRIVATE)
        return pwaPrefs.getString("pwaBaseUrl", null)
    }

    /**
     * The toolbar Up action behaves exactly like the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        try {
            // An empty current URL, or a WebView with no history, falls through to the default
            // back, which finishes the activity.
            if (findViewById<WebView>(R.id.webview2) != null &&
                findViewById<WebView>(R.id.webview2).canGoBack()
            ) {
                val url: String? = findViewById<WebView>(R.id.webview2).url
                // Known URLs are entry points, so back leaves the activity from there
                if (!TextUtils.isEmpty(url) && !isKnownUrl(url)) {
                    findViewById<WebView>(R.id.webview2).goBack()
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onBackPressed()
    }
}
