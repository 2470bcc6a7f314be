/*
 * Shows the page from the "url" extra in a WebView under a toolbar. The "customNavBar" extra
 * chooses between close, previous and next buttons or a single back button. onCreate sets the
 * layout before setupActionBar and setupViews, because both look up views in it, and then
 * configures the WebView and loads the URL. All button taps go through one listener into
 * onBtnClicked. The back key and the Up action both step back through WebView history before
 * leaving. A TLS certificate error cancels the load and shows a warning dialog.
 */
package com.sollario.feedapp

import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.sollario.utilities.NetworkUtils

class webview : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val url = intent.extras?.getString("url")
            // Missing extras or keys default both flags to false.
            val customNavBar = intent.extras?.getBoolean("customNavBar", false) ?: false
            val webBrowser = intent.extras?.getBoolean("webBrowser", false) ?: false

            // Must precede setupActionBar and setupViews, which find the toolbar and buttons in
            // this layout.
            setContentView(R.layout.activity_webview)

            setupActionBar()
            setupViews(customNavBar)

            // Certificate errors go to handleSslError; page start and finish are only logged with
            // their URL.
            findViewById<WebView>(R.id.webview2).webViewClient = object : WebViewClient() {

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    handleSslError(view, handler, error)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
                {
                    super.onPageStarted(view, url, favicon)
                    Log.d("Robin", "Page Loading " + url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d("Robin", "Page done " + url)
                }

            }

            findViewById<WebView>(R.id.webview2).settings.javaScriptCanOpenWindowsAutomatically =
                true
            findViewById<WebView>(R.id.webview2).settings.useWideViewPort = false
            findViewById<WebView>(R.id.webview2).settings.loadsImagesAutomatically = true
            findViewById<WebView>(R.id.webview2).settings.domStorageEnabled = true
            findViewById<WebView>(R.id.webview2).settings.allowFileAccess = true
            findViewById<WebView>(R.id.webview2).settings.javaScriptEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<WebView>(R.id.webview2).settings.offscreenPreRaster = true
            }
            // In browser mode, online loading uses normal caching. Otherwise the page is laid out
            // in a single column and, when online, the cache is bypassed so content is always
            // fetched fresh. Offline, both modes fall back to cached copies even when stale.
            if (webBrowser!!) {
                findViewById<WebView>(R.id.webview2).settings.cacheMode =
                    if (NetworkUtils.isConnected(this)) {
                        WebSettings.LOAD_DEFAULT
                    } else {
                        WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }
            } else {
                findViewById<WebView>(R.id.webview2).settings.layoutAlgorithm =
                    WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                findViewById<WebView>(R.id.webview2).settings.cacheMode =
                    if (NetworkUtils.isConnected(this)) {
                        WebSettings.LOAD_NO_CACHE
                    } else {
                        WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }
            }

            findViewById<WebView>(R.id.webview2).loadUrl(url.toString())

            // Lets HTTPS pages load some insecure subresources; applied only on Lollipop and
            // later, where the setting exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<WebView>(R.id.webview2).settings.mixedContentMode =
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Installs the layout's Toolbar as the action bar with no Up arrow and no title, leaving
     * navigation to the custom buttons. If no action bar results, the !! throws and the catch
     * leaves the bar unconfigured.
     */
    private fun setupActionBar() {
        try {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            val actionBar: ActionBar = supportActionBar!!
            actionBar.setHomeButtonEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setTitle("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The two modes are exclusive. When true, close, previous and next are shown and back is
     * hidden; when false, only back is shown. Hidden buttons get a null listener, so they cannot
     * fire.
     */
    private fun setupViews(customNavBar: Boolean?) {
        try {
            // A single listener serves every button; onBtnClicked dispatches on the view id.
            val listener = View.OnClickListener { view -> onBtnClicked(view) }
            if (customNavBar!!) {
                findViewById<AppCompatTextView>(R.id.close_btn).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.close_btn).setOnClickListener(listener)
                findViewById<AppCompatImageView>(R.id.toolbar_prevpage).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.toolbar_prevpage).setOnClickListener(listener)
                findViewById<AppCompatImageView>(R.id.toolbar_nextpage).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.toolbar_nextpage).setOnClickListener(listener)
                findViewById<AppCompatImageView>(R.id.toolbar_backBtn).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.toolbar_backBtn).setOnClickListener(null)
            } else {
                findViewById<AppCompatTextView>(R.id.close_btn).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.close_btn).setOnClickListener(null)
                findViewById<AppCompatImageView>(R.id.toolbar_prevpage).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.toolbar_prevpage).setOnClickListener(null)
                findViewById<AppCompatImageView>(R.id.toolbar_nextpage).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.toolbar_nextpage).setOnClickListener(null)
                findViewById<AppCompatImageView>(R.id.toolbar_backBtn).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.toolbar_backBtn).setOnClickListener(listener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancelling the handler stops the page with the invalid certificate from loading, and the
     * dialog offers no way to proceed. Its Cancel button runs onBackPressed, which returns to the
     * previous page or closes the activity.
     */
    private fun handleSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        try {

            handler?.cancel()

            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.Warning)
            builder.setMessage(R.string.notification_error_ssl_cert_invalid)
            builder.setNegativeButton(R.string.Cancel) { di, which ->
                try {
                    onBackPressed()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Back behaves like the back key. Previous and next move through history only when possible,
     * so a tap at either end does nothing. Close finishes the activity regardless of history.
     */
    private fun onBtnClicked(view: View) {
        try {
            when (view.id) {
                R.id.toolbar_backBtn -> {
                    onBackPressed()
                }
                R.id.toolbar_prevpage -> {
                    if (findViewById<WebView>(R.id.webview2) != null &&
                        findViewById<WebView>(R.id.webview2).canGoBack()
                        ) {
                            findViewById<WebView>(R.id.webview2).goBack()
                    }
                }
                R.id.toolbar_nextpage -> {
                    if (findViewById<WebView>(R.id.webview2) != null &&
                        findViewById<WebView>(R.id.webview2).canGoForward()
                    ) {
                        findViewById<WebView>(R.id.webview2).goForward()
                    }
                }
                R.id.close_btn -> {
                    finish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Up is handled exactly as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Example: after loading A and then B, the first back returns to A, and the second finds no
     * history and finishes the activity.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webview2) != null &&
            findViewById<WebView>(R.id.webview2).canGoBack()
        ) {
            findViewById<WebView>(R.id.webview2).goBack()
        } else {
            super.onBackPressed()
        }
    }
}
