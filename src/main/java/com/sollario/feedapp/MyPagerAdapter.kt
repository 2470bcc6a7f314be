/*
 * Supplies a ViewPager with one WebView per page, each rendering an HTML template taken from
 * webViewPages. When a page is created, its HTML goes through three substitution steps in order:
 * the metering token, the text size multiplier, then font family, weight and colour placeholders
 * built from fontsData. Link navigation inside each WebView is intercepted and handed to
 * handlerInterface together with the page position. Created WebViews are kept in containers keyed
 * by position and removed when the pager destroys the page. Settings such as loginState,
 * entitlements, textSizeMultipler and fontsData are read only when a page is instantiated.
 */
package com.sollario.feedapp

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.sollario.feedapp.models.ContentFontStyles
import com.sollario.feedapp.models.FontStyle
import com.sollario.feedapp.models.WebViewPage

import java.util.ArrayList

class MyPagerAdapter() : PagerAdapter() {
    /**
     * Page models, read by position in instantiateItem and hasMeteringExceeded; their count is the
     * pager's page count.
     */
    var webViewPages: List<WebViewPage> = ArrayList()
    /**
     * Compared with the exact text "loggedout" in hasMeteringExceeded.
     */
    var loginState = ""
    /**
     * A page counts as over the limit only when the computed count goes strictly above this value.
     */
    var maxMeteringPages = 10
    /**
     * Compared with the exact text "meteredentitlement" in hasMeteringExceeded.
     */
    var entitlements = ""
    /**
     * Receives every URL a page tries to open; while this is null, link clicks are dropped because
     * navigation is still cancelled.
     */
    var handlerInterface : UrlHandler? = null
    /**
     * Written into the {{{fontMultiplier}}} token with Float.toString, so 1.0f becomes "1.0" and
     * 1.25f becomes "1.25".
     */
    var textSizeMultipler =1.0f
    var startIndex = 0
    /**
     * When null, applyFontsToContent returns the HTML with its font placeholders untouched.
     */
    var fontsData:ContentFontStyles? = null
    /**
     * Holds the WebViews currently attached to the pager, keyed by page position; filled in
     * instantiateItem and cleared in destroyItem.
     */
    var containers = SparseArray<WebView>()
    /**
     * Starting count for metering; hasMeteringExceeded adds one for a metered page but never
     * writes this field back.
     */
    var startMeteringCount = 0
    var meteringExceded = false
    var jumpToLoginOnMeteringExceded = false
    var meterFreeArticles = false

    override fun getCount(): Int {
        return webViewPages.size
    }

    /**
     * Returning POSITION_UNCHANGED makes notifyDataSetChanged keep the existing page views, so
     * changed templates or font settings appear only in pages instantiated afterwards.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_UNCHANGED
    }

    /**
     * Walks up through every View ancestor of v and tells each ViewPager it finds whether to stop
     * intercepting touches; a null disallowIntercept throws at the !! unwrap.
     */
    private fun requestDisallowParentInterceptTouchEvent(v: View, disallowIntercept: Boolean?) {
        var v = v
        while (v.parent != null && v.parent is View) {
            if (v.getParent() is ViewPager) {
                v.getParent().requestDisallowInterceptTouchEvent(disallowIntercept!!)
            }
            v = v.parent as View
        }
    }

    /**
     * Builds a new WebView for every instantiated position, loads the processed HTML into it, and
     * returns that same WebView as the page key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var webView = WebView(container.context)
        try {
            val flp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
             // Order matters: the metering token is resolved first, then the size multiplier, then
             // fonts; each step replaces only its own placeholders and passes the rest through.
             var htmlString = checkMeteringString(position, webViewPages.get(position).htmlContent.toString())
             htmlString = setTextSizeMultipler(htmlString ?: "")
             htmlString = applyFontsToContent(htmlString ?: "")
            if(htmlString is String) {
                webView.layoutParams = flp
                webView.loadDataWithBaseURL("file:///android_res/",htmlString, "text/html", "utf-8", null);
            }

            webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
            webView.settings.useWideViewPort = false
            webView.settings.loadsImagesAutomatically = true
            webView.settings.setDomStorageEnabled(true)
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            // These three settings turn off page access to local files through file: URLs.
            webView.settings.allowFileAccess = false
            webView.settings.allowFileAccessFromFileURLs = false
            webView.settings.allowUniversalAccessFromFileURLs = false
            webView.settings.javaScriptEnabled = true
            // offscreenPreRaster only exists from API 23 (M), hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                webView.settings.offscreenPreRaster = true
            }
            // LOAD_NO_CACHE skips the HTTP cache, so resources are fetched from the network on
            // each load.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // Makes a VideoInterface instance visible to page scripts as window.VideoListener;
            // only its @JavascriptInterface methods can be called.
            webView.addJavascriptInterface(VideoInterface(), "VideoListener")

            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon);
                    // Exposes the JS interface under the iOS-style message handler path
                    webView.evaluateJavascript(
                      "window.webkit = { messageHandlers: { video: window.VideoListener} }",
                       ValueCallback<String> { }
                    )
                }

                // Called on API 24 and above; returning true stops this WebView from navigating
                // and hands the URL and this page's position to handlerInterface.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()


                    handlerInterface?.loadUrl(url ,position)
                    return true
                }

                // Older string-based overload used below API 24, routed the same way as the
                // request-based one.
                override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                   handlerInterface?.loadUrl(url, position)
                   return true
                }
            }

            // Overwrites any earlier entry for the same position.
            containers.put(position,webView)

            container.addView(webView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If a step above throws, the stack trace is printed and this WebView is still returned.
        return webView
    }



    /**
     * Page scripts reach postMessage on a WebView-owned thread rather than the main thread, which
     * is why its work is posted through a main-looper Handler.
     */
    inner class VideoInterface {

        @JavascriptInterface
        fun postMessage(value: String) {
            Handler(Looper.getMainLooper()).post { }
        }
    }

    /**
     * Metering applies only to logged-out users or to the metered entitlement. For example, with
     * startMeteringCount 10 and maxMeteringPages 10, a metered page gives 11 > 10 and returns
     * true, while a page with any other access level stays at 10 and returns false.
     */
    fun hasMeteringExceeded(index: Int) : Boolean{
        try {
            if(loginState == "loggedout" || entitlements == "meteredentitlement") {
                var meteringCount = startMeteringCount
                if(webViewPages.get(index).accessLevel == "metered") {
                    meteringCount ++
                }
                if(meteringCount > maxMeteringPages) {
                    return true
                }

            }
        } catch (e: Exception) {
            // An index outside webViewPages lands here, and the page is treated as not exceeded.
            e.printStackTrace()
        }
        return false
    }

    /**
     * Fills the {{{User.MeteringExceded}}} token with "exceded" when the limit is passed and with
     * an empty string otherwise, so the template can switch on that text.
     */
    fun checkMeteringString(index: Int, input: String) : String {
        var string = input
        try {
            if(hasMeteringExceeded(index)) {
                string = string.replace("{{{User.MeteringExceded}}}", "exceded")
            } else {
                string = string.replace("{{{User.MeteringExceded}}}", "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return string
    }

    /**
     * Replaces every {{{fontMultiplier}}} token; a template without the token is returned
     * unchanged.
     */
    fun setTextSizeMultipler(input:String) : String {
        var string = input
        try {
            string = string.replace("{{{fontMultiplier}}}", textSizeMultipler.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return string
    }
    private fun applyFontsToContent(inputContent:String) : String{
        try {
            if(fontsData == null)
            {
                return inputContent
            }
            var returnContent = inputContent
            // Headline, body, author, subheadline and image caption must be present; if any is
            // null, the !! throws, the outer catch runs, and the input is returned unchanged.
            val headline = fontsData?.headline!!
            val body = fontsData?.body!!
            val author = fontsData?.author!!
            // Author email, category and timestamp fall back to the body style when absent.
            val authoremail = fontsData?.authoremail ?: body
            val subheadline = fontsData?.subheadline!!
            val imagecaption = fontsData?.imagecaption!!
            val category = fontsData?.category ?: body
            val timestamp = fontsData?.timestamp ?: body

            // importFontUris keeps unique "Family:weight" entries for fonts that are not embedded;
            // embeddedFontImports collects one @font-face rule per embedded role.
            val importFontUris = ArrayList<String>()
            var embeddedFontImports = ""

            if(isEmbeddedFont(headline.name))
            {
                val embeddedFontName = mapEmbedFontName(headline)
                embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                        "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                // For a headline named "LyonText-Bold" with colour "0,0,0", this writes
                // "lyontextbold; color: rgb(0,0,0)", a family name followed by a colour
                // declaration.
                returnContent = returnContent.replace("StyleFont1Name",embeddedFontName+mapEmbedFontColor(headline))

                try
                {
                    returnContent = returnContent.replace("StyleFont3Name",embeddedFontName+mapEmbedFontColor(headline))
                }
                catch (e:Exception){
                    e.printStackTrace()
                    // Returning here skips every later role and leaves {{{GoogleFonts}}} and
                    // {{{Fonts}}} unfilled.
                    return returnContent
                }
            }
            else
            {
                val fontName = mapFontAndStyle(headline.name)
                if(!importFontUris.contains(fontName))
                {
                    importFontUris.add(fontName)
                }
            }

            // If a later step throws, this catch keeps the content as replaced so far and returns
            // it.
            try
            {
                if(isEmbeddedFont(body.name))
                {
                    val embeddedFontName = mapEmbedFontName(body)
                    embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                            "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                    returnContent = returnContent.replace("StyleFont2Name",embeddedFontName+mapEmbedFontColor(body))
                    returnContent = returnContent.replace("StyleFont4Name",embeddedFontName+mapEmbedFontColor(body))
                }
                else
                {
                    val fontName = mapFontAndStyle(body.name)
                    if(!importFontUris.contains(fontName))
                    {
                        importFontUris.add(fontName)
                    }
                }

                if(isEmbeddedFont(author.name))
                {
                    val embeddedFontName = mapEmbedFontName(author)
                    embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                            "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                    returnContent = returnContent.replace("StyleFont5Name",embeddedFontName+mapEmbedFontColor(author))
                    returnContent = returnContent.replace("StyleFont8Name",embeddedFontName+mapEmbedFontColor(author))
                }
                else
                {
                    val fontName = mapFontAndStyle(author.name)
                    if(!importFontUris.contains(fontName))
                    {
                        importFontUris.add(fontName)
                    }
                }

                if(isEmbeddedFont(authoremail.name))
                {
                    val embeddedFontName = mapEmbedFontName(authoremail)
                    embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                            "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                    returnContent = returnContent.replace("StyleFont15Name",embeddedFontName+mapEmbedFontColor(authoremail))
                    returnContent = returnContent.replace("StyleFont16Name",embeddedFontName+mapEmbedFontColor(authoremail))
                }
                else
                {
                    val fontName = mapFontAndStyle(authoremail.name)
                    if(!importFontUris.contains(fontName))
                    {
                        importFontUris.add(fontName)
                    }
                }

                if(isEmbeddedFont(subheadline.name))
                {
                    val embeddedFontName = mapEmbedFontName(subheadline)
                    embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                            "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                    returnContent = returnContent.replace("StyleFont6Name",embeddedFontName+mapEmbedFontColor(subheadline))
                    returnContent = returnContent.replace("StyleFont9Name",embeddedFontName+mapEmbedFontColor(subheadline))
                }
                else
                {
                    val fontName = mapFontAndStyle(subheadline.name)
                    if(!importFontUris.contains(fontName))
                    {
                        importFontUris.add(fontName)
                    }
                }

                if(isEmbeddedFont(imagecaption.name))
                {
                    val embeddedFontName = mapEmbedFontName(imagecaption)
                    embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                            "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                    returnContent = returnContent.replace("StyleFont7Name",embeddedFontName+mapEmbedFontColor(imagecaption))
                    returnContent = returnContent.replace("StyleFont10Name",embeddedFontName+mapEmbedFontColor(imagecaption))
                    returnContent = returnContent.replace("StyleFont20Name",embeddedFontName+mapEmbedFontColor(imagecaption))
                }
                else
                {
                    val fontName = mapFontAndStyle(imagecaption.name)
                    if(!importFontUris.contains(fontName))
                    {
                        importFontUris.add(fontName)
                    }
                }

                if(isEmbeddedFont(category.name))
                {
                    val embeddedFontName = mapEmbedFontName(category)
                    embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                            "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                    returnContent = returnContent.replace("StyleFont11Name",embeddedFontName+mapEmbedFontColor(category))
                    returnContent = returnContent.replace("StyleFont12Name",embeddedFontName+mapEmbedFontColor(category))
                }
                else
                {
                    val fontName = mapFontAndStyle(category.name)
                    if(!importFontUris.contains(fontName))
                    {
                        importFontUris.add(fontName)
                    }
                }

                if(isEmbeddedFont(timestamp.name))
                {
                    val embeddedFontName = mapEmbedFontName(timestamp)
                    embeddedFontImports += "@font-face {font-family: '$embeddedFontName';"+
                            "src: url('file:///android_asset/fonts/$embeddedFontName.ttf')} "

                    returnContent = returnContent.replace("StyleFont13Name",embeddedFontName+mapEmbedFontColor(timestamp))
                    returnContent = returnContent.replace("StyleFont14Name",embeddedFontName+mapEmbedFontColor(timestamp))
                }
                else
                {
                    val fontName = mapFontAndStyle(timestamp.name)
                    if(!importFontUris.contains(fontName))
                    {
                        importFontUris.add(fontName)
                    }
                }

                // Entries are joined with "|", then OpenSans is respaced and Georgia swapped for
                // Merriweather, so ["OpenSans:700","Georgia:400"] becomes "Open
                // Sans:700|Merriweather:400".
                returnContent = returnContent.replace("{{{GoogleFonts}}}",importFontUris.joinToString("|").
                replace("OpenSans","Open Sans").
                replace("Georgia","Merriweather"))

                returnContent = returnContent.replace("{{{Fonts}}}",embeddedFontImports)


                // By now the placeholders of embedded roles are already gone, so this pass only
                // fills roles whose fonts were not embedded.
                returnContent = returnContent.replace("StyleFont1Name",mapFontName(headline) )
                returnContent = returnContent.replace("StyleFont3Name",mapFontName(headline) )


                returnContent = returnContent.replace("StyleFont2Name",mapFontName(body) )
                returnContent = returnContent.replace("StyleFont4Name",mapFontName(body) )

                returnContent = returnContent.replace("StyleFont5Name",mapFontName(author) )
                returnContent = returnContent.replace("StyleFont8Name",mapFontName(author) )

                returnContent = returnContent.replace("StyleFont15Name",mapFontName(authoremail) )
                returnContent = returnContent.replace("StyleFont16Name",mapFontName(authoremail) )

                returnContent = returnContent.replace("StyleFont6Name",mapFontName(subheadline) )
                returnContent = returnContent.replace("StyleFont9Name",mapFontName(subheadline) )

                returnContent = returnContent.replace("StyleFont7Name",mapFontName(imagecaption) )
                returnContent = returnContent.replace("StyleFont10Name",mapFontName(imagecaption) )
                returnContent = returnContent.replace("StyleFont20Name",mapFontName(imagecaption) )

                returnContent = returnContent.replace("StyleFont11Name",mapFontName(category) )
                returnContent = returnContent.replace("StyleFont12Name",mapFontName(category) )

                returnContent = returnContent.replace("StyleFont13Name",mapFontName(timestamp) )
                returnContent = returnContent.replace("StyleFont14Name",mapFontName(timestamp) )


            }
            catch (e:Exception){
                e.printStackTrace()
            }

            return returnContent
        } catch (e:Exception){
            e.printStackTrace()
        }
        return inputContent
    }

    /**
     * Checks only the part before the first hyphen against a fixed list of six family names, so
     * "LyonText-Bold" and "LyonText" give the same answer.
     */
    private fun isEmbeddedFont(jsonName:String) : Boolean{
        try {

            val splitString = jsonName.split("-")

            return when (splitString[0]) {
                "McClatchySansText" -> true
                "TheSun" -> true
                "LyonText" -> true
                "LyonTextItalic" -> true
                "McClatchySans" -> true
                "McClatchySerif" -> true
                else -> false
            }
        }
        catch (e:Exception){
            e.printStackTrace()
        }
        return false
    }
    /**
     * Turns "Name-Weight" into "Name:numeric weight", for example "OpenSans-SemiBold" becomes
     * "OpenSans:600". Unknown weights map to 400.
     */
    private fun mapFontAndStyle(jsonName:String) : String{
        try {

            val splitString = jsonName.split("-")

            var returnString = splitString[0]
            // Names with no hyphen, or with more than one, get 400 and keep only the part before
            // the first hyphen.
            if(splitString.size == 2)
            {
                returnString += when (splitString[1]) {
                    "Regular" -> ":400"

                    "Bold" -> ":700"

                    "Light" -> ":300"

                    "Black" -> ":900"

                    "Thin" -> ":100"

                    "Medium" -> ":500"

                    "SemiBold" -> ":600"

                    "ExtraBold" -> ":800"

                    "ExtraLight" -> ":200"
                    else -> ":400"
                }
            }
            else{
                returnString += ":400"
            }

            return returnString

        }
        catch (e:Exception){
            e.printStackTrace()
        }
        return jsonName
    }
    /**
     * Builds the asset file stem: "LyonText" becomes "LyonText-Regular" and then
     * "lyontextregular", while "TheSun-Bold" becomes "thesunbold". The result is used both as the
     * CSS family and as the .ttf file name.
     */
    private fun mapEmbedFontName(fontObj:FontStyle) : String{
        var fontName = fontObj.name
        return try {
            if(!fontName.contains("-"))
            {
                fontName += "-Regular"
            }
            fontName.replace("-","").lowercase()

        } catch (e: Exception) {
            e.printStackTrace()
            fontName
        }
    }

    /**
     * fontObj.color is placed inside rgb( ) exactly as given, so it must already hold
     * comma-separated channel values.
     */
    private fun mapEmbedFontColor(fontObj:FontStyle) : String{
        return "; color: rgb("+fontObj.color+")"
    }
    /**
     * Builds a CSS fragment. For example, "OpenSans-Bold" with colour "10,20,30" gives "Open Sans;
     * font-weight:700; color: rgb(10,20,30)". Weights map as in mapFontAndStyle, and names without
     * exactly one hyphen get 400.
     */
    private fun mapFontName(fontObj:FontStyle?) : String{
        try {

            val splitString = (fontObj?.name)?.split("-")

            var returnString = splitString!![0].replace("OpenSans","Open Sans").replace("Georgia","Merriweather")
            if(splitString.size == 2)
            {
                returnString += when (splitString[1]) {
                    "Regular" -> "; font-weight:400"

                    "Bold" -> "; font-weight:700"

                    "Light" -> "; font-weight:300"

                    "Black" -> "; font-weight:900"

                    "Thin" -> "; font-weight:100"

                    "Medium" -> "; font-weight:500"

                    "SemiBold" -> "; font-weight:600"

                    "ExtraBold" -> "; font-weight:800"

                    "ExtraLight" -> "; font-weight:200"
                    else -> "; font-weight:400"
                }
            }
            else{
                returnString += "; font-weight:400"
            }

            returnString += "; color: rgb("+fontObj!!.color+")"

            return returnString

        }
        catch (e:Exception){
            e.printStackTrace()
        }
        // A null fontObj fails at the !! above and ends here, so the placeholder is replaced with
        // an empty string.
        return ""
    }
    /**
     * Detaches the page's WebView and forgets it in containers; a non-WebView object makes the
     * cast throw and is only logged.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        try {
            container.removeView(`object` as WebView)
            containers.remove(position)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Works because instantiateItem returns the WebView itself as the page object.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return o === view
    }
}
