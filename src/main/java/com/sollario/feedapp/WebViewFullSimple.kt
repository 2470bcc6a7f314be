/*
 * Reads the WebViewData JSON stored under "data" in ExtendedDataHolder, wires up the toolbar, the
 * text size seek bar and the page buttons, then shows the start page in a single WebContentView.
 * Page changes, metering, bookmarks, sharing and text-to-speech events go to the Flutter side
 * through ArticleSDKLauncher.channel, and yes/no answers come back through reply. The nested
 * listener classes share the current index, the saved flag and the two panel flags, which they
 * read and flip through the public accessors. The toolbar buttons for the two slide-in panels
 * close the other panel before toggling their own.
 */
package com.sollario.feedapp

import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.widget.ImageViewCompat

import com.google.gson.Gson
import com.sollario.feedapp.custom_views.TextToSpeechView
import com.sollario.feedapp.gallery.GalleryActivity
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.utilities.IconHandler

import io.flutter.plugin.common.MethodChannel

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * WebViewFull for low-memory devices: one WebContentView shows the current article instead of a pager of WebViews.
 */
class WebViewFullSimple : AppCompatActivity(), TextToSpeechView.ITextToSpeechCallback {
    /**
     * Set only when the holder has "data"; everything that reads it is wired up after that
     * assignment, so without data nothing reads it.
     */
    lateinit var webViewData: WebViewData
    var iconFolder: String = ""
    /**
     * The page on screen, sent with every text-to-speech event.
     */
    private var index = 0
    /**
     * Mirrors the isBookmarked answer for the current page and flips on each bookmark click, where
     * it decides between save and remove.
     */
    private var currentItemSaved = false
    private var textSizePanelOpen = false
    private var textToSpeechPanelOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during setup is only printed and the screen stays as far as it got; for
        // example, a colour that Color.parseColor rejects stops the remaining setup.
        try {
            setContentView(R.layout.activity_web_view_full_simple)
            findViewById<TextToSpeechView>(R.id.textToSpeechView).setTextToSpeechCallback(this)
            val dataHolder = ExtendedDataHolder.getInstance()
            if (dataHolder.hasExtra("data")) {
                val data = dataHolder.getExtra("data") as HashMap<String, String>
                // The value under WebViewData.tag is JSON text; JSONObject parses it and writes it
                // back out before Gson maps it onto WebViewData.
                webViewData = Gson().fromJson(JSONObject(data[WebViewData.tag]).toString(), WebViewData::class.java)
                iconFolder = webViewData.webViewProperties.iconFolder
                // Links tapped in the content come back with their page index and go to openUrl.
                contentView().initialise(webViewData.webViewProperties, object : UrlHandler {
                    override fun loadUrl(url: String, index: Int) = openUrl(url, index)
                })
                setupToolbar()
                setupSeekbar()
                setupPageControl()
                // showPage ignores an out-of-range startIndex, so no page is loaded.
                showPage(webViewData.webViewProperties.startIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Reports the panel as closed, with the current index, even when it was never opened.
        send("ttsPanelVisibility", hashMapOf("isOpen" to false, "index" to index))
        super.onDestroy()
    }

    /**
     * Looked up on every call rather than kept in a field.
     */
    private fun contentView() = findViewById<WebContentView>(R.id.webContentView)

    /**
     * When channel is null the call is skipped and the result callback never fires.
     */
    private fun send(method: String, arguments: Any?, result: MethodChannel.Result? = null) =
        ArticleSDKLauncher.channel?.invokeMethod(method, arguments, result)

    private fun setupToolbar() {
        val props = webViewData.webViewProperties
        // Icons are tinted and the bar coloured only when both colours are set; colours are hex
        // without the leading #, so "1A2B3C" becomes "#1A2B3C".
        if (props.toolbarColor != null && props.toolbarIconColor != null) {
            listOf(R.id.back, R.id.share, R.id.bookmark, R.id.textsize, R.id.textToSpeech).forEach {
                setDrawableTint(props.toolbarIconColor, findViewById(it))
            }
            findViewById<View>(R.id.toolbar2).setBackgroundColor(Color.parseColor("#" + props.toolbarColor))
        }
        findViewById<ImageView>(R.id.back).setImageDrawable(getDrawableCompat(R.drawable.back_arrow))
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        // The save button only toggles the text size panel; unlike the toolbar button, it leaves
        // the text-to-speech panel as it is.
        findViewById<TextView>(R.id.btnsave).setOnClickListener(WebViewFullSimpleTextSizeTextListener(findViewById(R.id.btnsave), this))
    }

    private fun setupSeekbar() {
        val minValue = 0.25
        val stepSize = 0.25
        val seekBar = findViewById<CustomSeekBar>(R.id.seekBar)
        // Progress is the step count from 0.25: a multiplier of 1.0 gives (1.0 - 0.25) / 0.25 = 3,
        // and 1.1 also truncates to 3. Progress is set before the listener is attached, so the
        // initial value sends no updateFontSize.
        seekBar.progress = ((webViewData.webViewProperties.textSizeMultiplier - minValue) / stepSize).toInt()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                contentView().setTextSize((minValue + value * stepSize).toFloat())
                // Flutter receives the step count, not the multiplier.
                send("updateFontSize", value)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun setupPageControl() {
        // showPage drops indexes outside the page list, so stepping past either end does nothing.
        findViewById<View>(R.id.next_button).setOnClickListener { showPage(index + 1) }
        findViewById<View>(R.id.previous_button).setOnClickListener { showPage(index - 1) }
    }

    private fun showPage(pageIndex: Int) {
        // An out-of-range index returns before any state changes or messages go out.
        if (pageIndex < 0 || pageIndex >= webViewData.webViewPages.size) return
        index = pageIndex
        val status = hashMapOf<String, Any>("index" to pageIndex)
        send("articleViewed", status)
        // Runs before the page is loaded. finish() does not return early, so the rest of this
        // method still runs after showLogin.
        checkMetering(pageIndex)
        contentView().update(pageIndex, webViewData.webViewPages[pageIndex])
        // Reapplies the text size after each page load with the same 0.25 + progress × 0.25
        // formula, so progress 3 gives 1.0.
        contentView().setTextSize((0.25 + findViewById<CustomSeekBar>(R.id.seekBar).progress * 0.25).toFloat())
        send("pageIndex", status)
        updateItemActions(pageIndex)
        // INVISIBLE keeps the buttons' space; with three pages, index 2 hides next and index 0
        // hides previous.
        findViewById<View>(R.id.next_button).visibility = if (pageIndex < webViewData.webViewPages.size - 1) View.VISIBLE else View.INVISIBLE
        findViewById<View>(R.id.previous_button).visibility = if (pageIndex > 0) View.VISIBLE else View.INVISIBLE
        // The text-to-speech bookmark state arrives asynchronously and is applied only when
        // Flutter answers with a Boolean.
        send("isTTSBookmarked", pageIndex, reply { findViewById<TextToSpeechView>(R.id.textToSpeechView).setBookMarked(it) })
    }

    private fun checkMetering(pageIndex: Int) {
        val props = webViewData.webViewProperties
        val page = webViewData.webViewPages[pageIndex]
        // Only logged-out readers are metered: on metered pages, and also on free pages when
        // meterFreeArticles is set.
        if (props.loginState == "loggedout" && (page.accessLevel == "metered" || (props.meterFreeArticles && page.accessLevel == "free"))) {
            // With meteringMaxCount 3, views made while the count is below 4 increment it, and the
            // next one sends showLogin and closes. Without jumpToLoginOnMeteringExceded the count
            // just keeps rising.
            if (props.jumpToLoginOnMeteringExceded && contentView().startMeteringCount >= props.meteringMaxCount + 1) {
                send("showLogin", true)
                finish()
            } else {
                contentView().startMeteringCount++
                send("incrementMetering", true)
            }
        }
    }

    private fun updateItemActions(pageIndex: Int) {
        val props = webViewData.webViewProperties
        val actions = webViewData.webViewPages[pageIndex].actions
        // Each action shows only when the page lists it and is GONE otherwise; the panel icons
        // follow the current open state.
        val textSize = showIf(R.id.textsize, actions.contains("textSize"), if (textSizePanelOpen) "text_size_active" else "textsize")
        textSize.setOnClickListener(WebViewFullSimpleTextSizeOpenListener(textSize, this))
        // Listeners are rebound on every page change, so share and bookmark act on the page now
        // shown.
        showIf(R.id.share, actions.contains("share"), "share").setOnClickListener { send("shareArticle", pageIndex.toString()) }
        val textToSpeech = showIf(R.id.textToSpeech, actions.contains("textToSpeech"),
            if (textToSpeechPanelOpen) "text_to_speech_active" else "text_to_speech_inactive")
        textToSpeech.setOnClickListener(WebViewFullSimpleTextSizeToggleListener(textToSpeech, this))
        // The bookmark icon waits for the isBookmarked answer below; without a Boolean answer,
        // both the icon and currentItemSaved keep their previous values.
        val bookmark = showIf(R.id.bookmark, actions.contains("bookmark"), null)
        bookmark.setOnClickListener(WebViewFullSimpleBookmarkClickListener(bookmark, this, pageIndex, props.toolbarColor, props.toolbarIconColor))
        send("isBookmarked", pageIndex.toString(), reply {
            currentItemSaved = it
            setIcon(bookmark, if (it) "bookmarkactive" else "bookmarkinactive")
        })
    }

    private fun showIf(id: Int, shown: Boolean, icon: String?): ImageView {
        val view = findViewById<ImageView>(id)
        view.visibility = if (shown) View.VISIBLE else View.GONE
        // A null icon leaves the view's current drawable in place.
        if (icon != null) setIcon(view, icon)
        return view
    }

    private fun setIcon(view: ImageView, icon: String) {
        try {
            // A null result from IconHandler clears the drawable; an exception is printed and
            // leaves the old icon.
            view.setImageDrawable(IconHandler.getIcon(icon, iconFolder, packageName, resources)?.let { getDrawableCompat(it) })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun reply(onBoolean: (Boolean) -> Unit) = object : MethodChannel.Result {
        override fun success(result: Any?) {
            // Non-Boolean results, errors and notImplemented are all ignored.
            if (result is Boolean) onBoolean(result)
        }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    private fun openUrl(url: String, pageIndex: Int) {
        var myurl = url
        val parsedUrl = android.net.Uri.parse(url)
        if ("https".equals(parsedUrl.scheme, ignoreCase = true) && "my.newsdesk.example".equals(parsedUrl.host, ignoreCase = true)) {
            myurl = parsedUrl.buildUpon().appendQueryParameter("token", webViewData.webViewProperties.userToken).build().toString()
        }
        when (myurl) {
            "app://login" -> { send("showLogin", pageIndex); finish() }
            "app://subscribe" -> { send("showSubscribe", pageIndex); finish() }
            "app://gallery" -> startActivity(Intent(this, GalleryActivity::class.java)
                .putExtra("galleryItems", webViewData.webViewPages[pageIndex].gallery))
            else -> if (!myurl.startsWith("app://") && !myurl.startsWith("file://trinitymedia.ai")) {
                startActivity(Intent(this, webview::class.java).putExtra("url", myurl))
            }
        }
    }

    fun isCurrentItemSaved(): Boolean = currentItemSaved

    fun setCurrentItemSaved(saved: Boolean) {
        currentItemSaved = saved
    }

    fun isTextSizePanelOpen(): Boolean = textSizePanelOpen

    fun isTextToSpeechPanelOpen(): Boolean = textToSpeechPanelOpen

    /** Opens or closes the text size panel. */
    fun slide(view: View) {
        // The current state is passed before it flips: an open panel shrinks from full height to
        // 0, and a closed one grows from 0.
        animateHeight(textSizePanelOpen, WebViewFullSimpleSlideAnimatorListener(view))
        textSizePanelOpen = !textSizePanelOpen
        setIcon(findViewById(R.id.textsize), if (textSizePanelOpen) "text_size_active" else "textsize")
    }

    fun toggleTextToSpeechPanel() {
        animateHeight(textToSpeechPanelOpen, WebViewFullSimpleTextToSpeechSlideAnimatorListener(findViewById<TextToSpeechView>(R.id.textToSpeechView)))
        textToSpeechPanelOpen = !textToSpeechPanelOpen
        setIcon(findViewById(R.id.textToSpeech), if (textToSpeechPanelOpen) "text_to_speech_active" else "text_to_speech_inactive")
        // Flutter learns the new panel state together with the current page.
        send("ttsPanelVisibility", hashMapOf("isOpen" to textToSpeechPanelOpen, "index" to index))
    }

    private fun animateHeight(open: Boolean, listener: ValueAnimator.AnimatorUpdateListener) {
        // 250 dp in pixels (density 2.0 gives 500), animated over 400 ms.
        val height = (250 * resources.displayMetrics.density).roundToInt()
        val anim = if (open) ValueAnimator.ofInt(height, 0) else ValueAnimator.ofInt(0, height)
        anim.duration = 400
        anim.addUpdateListener(listener)
        anim.start()
    }

    internal fun setDrawableTint(color: String, view: ImageView) {
        // An empty colour leaves the tint unchanged.
        if (TextUtils.isEmpty(color)) return
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(Color.parseColor("#$color")))
    }

    internal fun getDrawableCompat(resId: Int): Drawable {
        // !! throws NullPointerException when the resource cannot be loaded.
        return AppCompatResources.getDrawable(applicationContext, resId)!!
    }

    /**
     * onClose toggles rather than closes, so it would open a closed panel.
     */
    override fun onClose() = toggleTextToSpeechPanel()

    override fun onSeekBarChanged(seekBarValue: Int) {
        send("ttsSeekBarChanged", hashMapOf("index" to index, "seekBarValue" to seekBarValue))
    }

    override fun togglePlayback(isPlaying: Boolean) {
        send("ttsTogglePlayback", hashMapOf("index" to index, "play" to isPlaying))
    }

    override fun onBookmarkClicked() {
        send("ttsToggleBookmark", hashMapOf("index" to index))
        // After the toggle, the state is asked for again rather than flipped locally.
        send("isTTSBookmarked", index, reply { findViewById<TextToSpeechView>(R.id.textToSpeechView).setBookMarked(it) })
    }

    /**
     * The click decides from the saved flag before flipping it: unsaved sends saveArticle and
     * shows the active icon, while saved sends removeArticle and the inactive icon. index is the
     * page index bound in updateItemActions.
     */
    internal class WebViewFullSimpleBookmarkClickListener(private var imageView: ImageView, private var activity: WebViewFullSimple, private var index: Int, var toolBarColor: String?, var toolBarIconColor: String?):View.OnClickListener {
        override fun onClick(v: View?) {
            var iconName = "bookmarkinactive"
            var icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)
            // Save Bookmark is Selected
            val callbackMethod: String
            if (!activity.isCurrentItemSaved()) {
                iconName = "bookmarkactive"
                icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)

                callbackMethod = "saveArticle"
            } else {
                // Remove Bookmark from stack Selected
                callbackMethod = "removeArticle"
            }
            ArticleSDKLauncher.channel?.invokeMethod(callbackMethod, index.toString())

            imageView.setImageDrawable((if (icon != null) activity.getDrawableCompat(icon) else null))
            if (toolBarColor != null && toolBarIconColor != null) {
                // imageView carries the bookmark id, so findViewById returns the view itself.
                activity.setDrawableTint(toolBarIconColor!!, imageView.findViewById(R.id.bookmark))
            }

            activity.setCurrentItemSaved(!activity.isCurrentItemSaved())
        }
    }

    internal class WebViewFullSimpleSlideAnimatorListener(val view:View): ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            // Update Height
            val value = animation.animatedValue as Int

            // Each frame writes the animated pixel height into the layout params, and
            // requestLayout makes the change take effect.
            val layoutParams: ViewGroup.LayoutParams = view.layoutParams
            layoutParams.height = value

            view.requestLayout()
        }
    }

    internal class WebViewFullSimpleTextToSpeechSlideAnimatorListener(val view:View): ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            // Update Height
            val value = animation.animatedValue as Int

            // The same per-frame height update, for the text-to-speech panel.
            val layoutParams: ViewGroup.LayoutParams = view.layoutParams
            layoutParams.height = value

            view.requestLayout()
        }}

    internal class WebViewFullSimpleTextSizeOpenListener(val imageView: ImageView, val webViewFullSimple: WebViewFullSimple):View.OnClickListener {
        override fun onClick(v: View?) {
            // Toggle TTS if Opened
            if (webViewFullSimple.isTextToSpeechPanelOpen()) {
                webViewFullSimple.toggleTextToSpeechPanel()
            }
            webViewFullSimple.slide(imageView.rootView.findViewById<LinearLayout>(R.id.view_textsize))
        }
    }

    internal class WebViewFullSimpleTextSizeTextListener(val textView: TextView, val webViewFullSimple: WebViewFullSimple):View.OnClickListener {
        override fun onClick(v: View?) {
            webViewFullSimple.slide(textView.rootView.findViewById<LinearLayout>(R.id.view_textsize))
        }
    }

    /**
     * Bound to the text-to-speech toolbar button in updateItemActions: it closes the text size
     * panel if open, then toggles text-to-speech.
     */
    internal class WebViewFullSimpleTextSizeToggleListener(val imageView: ImageView, val webViewFullSimple: WebViewFullSimple):View.OnClickListener {
        override fun onClick(v: View?) {
            // Toggle TextSize if Opened
            if (webViewFullSimple.isTextSizePanelOpen()) {
                webViewFullSimple.slide(imageView.rootView.findViewById<LinearLayout>(R.id.view_textsize))
            }
            webViewFullSimple.toggleTextToSpeechPanel()
        }
    }
}
