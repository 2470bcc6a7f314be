/*
 * Hosts a horizontally paged list of web pages as a Flutter platform view and links it to Dart
 * over two channels. Construction reads the page list, user settings and start index from the
 * creation params, hands them to the pager adapter and moves to the start page. Page changes go
 * out through PageViewControllerPlugin.channel as pageIndex and metering events. Navigation and
 * text-size commands come in through the companion channel, which onMethodCall handles. The index
 * field is the shared cursor: the page-change listener writes it and next and prev read it, while
 * link taps from the adapter come back through the UrlHandler built in init.
 */
package com.sollario.feedapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.models.WebViewPage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView
import org.json.JSONObject

class PageViewControllerView(context: Context, messenger: BinaryMessenger, id: Int, params: Any?, reg: PluginRegistry.Registrar) : PlatformView,
    MethodCallHandler {
    private val viewpager: ViewPager
    private val myPagerAdapter: MyPagerAdapter
    lateinit var webViewData: WebViewData
    /**
     * Position of the selected page. It is set from the index param at startup and by
     * onPageSelected afterwards, and it bounds next and prev.
     */
    var index : Int = 0
    var webViewPages = ArrayList<WebViewPage>()
    /**
     * Appended as the token query parameter to publisher links before they open.
     */
    var userToken = ""

    override fun getView(): View {
        return viewpager
    }

    /**
     * Counts one metered view when the reader is logged out and the page at index has access level
     * metered. The adapter's counter goes up by one and Flutter is told through incrementMetering.
     * An out-of-range index throws inside the try and is only printed, so nothing is counted.
     */
    fun checkMetering(index: Int) {
        try {
            if (myPagerAdapter.loginState == "loggedout" && myPagerAdapter.webViewPages.get(index).accessLevel == "metered") {
                myPagerAdapter.startMeteringCount = myPagerAdapter.startMeteringCount + 1
                PageViewControllerPlugin.channel?.invokeMethod("incrementMetering", true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * next and prev move relative to index and do nothing at the ends: with 5 pages and index 4,
     * next is ignored, and last jumps to 4. The new index is not set here; the page-change
     * listener sets it once the pager reports the selection.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        try {
            when (methodCall.method) {
                "updateTextSize" -> { updateTextSize(methodCall); result.success(null) }
                "last" -> { viewpager.setCurrentItem(myPagerAdapter.webViewPages.size - 1); result.success(null) }
                "next" -> { if (index  < myPagerAdapter.webViewPages.size - 1) viewpager.setCurrentItem(index + 1); result.success(null) }
                "prev" -> { if (index > 0) viewpager.setCurrentItem(index - 1); result.success(null) }
                "first" -> { viewpager.setCurrentItem(0); result.success(null) }
                "loadUrl" -> loadUrl(methodCall, result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadUrl(methodCall: MethodCall, result: MethodChannel.Result) {
        val url = methodCall.arguments as String
        result.success(null)
    }

    private fun updateTextSize(methodCall: MethodCall) {
        try {
            // The argument is taken as any type and turned into text, so 1.2 and "1.2" both give
            // 1.2. That text is parsed for the adapter and also spliced unchanged into the script.
            val textSize = methodCall.argument<Any>("textSize").toString()
            myPagerAdapter.textSizeMultipler = textSize.toFloat()
            // Walks the containers by position, using keyAt to reach each stored web view, and
            // runs for example multiplyFontSize(1.2) in each. Pages already built then take the
            // new size; pages built later read textSizeMultipler.
            for ( i in 0 until myPagerAdapter.containers.size()) {
                val wv = myPagerAdapter.containers.get(myPagerAdapter.containers.keyAt(i))
                wv.evaluateJavascript("multiplyFontSize(" +
                        "$textSize" +
                        ")"
                ) {  }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun dispose() {}

    /**
     * True only for https links to the fixed publisher host. Scheme and host compare without
     * regard to case, and a URL lacking either gives false.
     */
    private fun isPublisherUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return "https".equals(uri.scheme, ignoreCase = true) &&
                "my.publisher.example".equals(uri.host, ignoreCase = true)
    }

    /**
     * One channel shared by all instances. Each construction replaces it, so commands reach the
     * view built most recently.
     */
    companion object {
        lateinit var channel: MethodChannel
    }

    init {
        viewpager = ViewPager(context)
        myPagerAdapter = MyPagerAdapter()
        try {
            myPagerAdapter.handlerInterface = (object : UrlHandler {
                @SuppressLint("CheckResult")
                override fun loadUrl (url: String, index: Int) {
                    var aUrl = url
                    if (isPublisherUrl(aUrl)) aUrl = Uri.parse(aUrl).buildUpon().appendQueryParameter("token", userToken).build().toString()
                    if (aUrl.startsWith("app://")) {
                        val  action = aUrl.replace("app://", "")
                        when (action) {
                            "subscribe" -> PageViewControllerPlugin.channel?.invokeMethod("showSubscribe", index)
                            "login" -> PageViewControllerPlugin.channel?.invokeMethod("showLogin", index)
                            "gallery" -> PageViewControllerPlugin.channel?.invokeMethod("galleryRequested", index)
                        }
                    } else {
                        // Open a webview intent
                        val intent = Intent(context, webview::class.java)
                        // Needed to start an activity from a context that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("url", aUrl)
                        ContextCompat.startActivity(context, intent, null)
                    }
                }

            })

            Log.d("myTag", viewpager.getCurrentItem().toString())
            // Only a map of params configures the pager; anything else leaves it without an
            // adapter.
            if (params is Map<*, *>) {
                val webViewData = (params as Map<String, Any>)[WebViewData.tag]
                if (webViewData is String) {
                    // The string passes through JSONObject, which throws if it is not a JSON
                    // object, before Gson maps it to WebViewData.
                    this.webViewData = Gson().fromJson(JSONObject(webViewData).toString(), WebViewData::class.java)
                }
                // webViewData is lateinit, so if the tag entry was not a string this read throws.
                // The outer catch then skips the rest of init, including the listener and channel
                // setup.
                userToken = this.webViewData.webViewProperties.userToken
                myPagerAdapter.fontsData = this.webViewData.webViewProperties.fontsData
                myPagerAdapter.textSizeMultipler = this.webViewData.webViewProperties.textSizeMultiplier
                myPagerAdapter.startMeteringCount = this.webViewData.webViewProperties.meteringStartCount
                myPagerAdapter.maxMeteringPages = this.webViewData.webViewProperties.meteringMaxCount
                myPagerAdapter.loginState = this.webViewData.webViewProperties.loginState
                myPagerAdapter.webViewPages = this.webViewData.webViewPages
                // The adapter is attached before setCurrentItem below so that the pager has pages
                // to select.
                viewpager.setAdapter(myPagerAdapter)
                // Keeps one page built on each side of the current page.
                viewpager.setOffscreenPageLimit(1)
                val index = (params as Map<String, Any>)["index"]
                // The index applies only when sent as a string. A non-numeric string throws in
                // toInt and lands in the outer catch.
                if (index is String) {
                    this.index = index.toInt()
                    myPagerAdapter.startIndex = this.index
                    viewpager.setCurrentItem(this.index)
                    myPagerAdapter.notifyDataSetChanged()
                    // The listener is added only after this, so the start page fires no
                    // onPageSelected and is metered here instead.
                    checkMetering(index.toInt())
                }
            }

            viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener  {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                // Meters the new page, sends {index: position} to Flutter, and only then updates
                // index.
                override fun onPageSelected(position: Int) {
                    val pageIndex: HashMap<String, Any> = HashMap()
                    pageIndex["index"] = position
                    checkMetering(position)
                    PageViewControllerPlugin.channel?.invokeMethod("pageIndex", pageIndex)
                    index = position
                }
                override fun onPageScrollStateChanged(state: Int) {}
            })
            channel = MethodChannel(messenger, "PageViewController")
            channel.setMethodCallHandler(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
