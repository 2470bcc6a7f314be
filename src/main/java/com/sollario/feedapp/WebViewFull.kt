/*
 * Shows a swipeable pager of article pages described by a WebViewData JSON string handed over
 * through ExtendedDataHolder, and relays reading actions to the Flutter host through
 * ArticleSDKLauncher.channel. onCreate parses the data, then builds the pager adapter first,
 * because later steps read it, and then styles the toolbar, seek bar and bottom page bar. Every
 * page selection goes through updateCurrentSelectedPage, which notifies the host, applies
 * metering, refreshes the toolbar actions and asks the host for bookmark states. The text size and
 * text-to-speech panels share the toolbar, and the isTextSizePanelOpen and isTextToSpeechPanelOpen
 * flags keep at most one of them open.
 */
package com.sollario.feedapp

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.sollario.feedapp.custom_views.TextToSpeechView
import com.sollario.feedapp.gallery.GalleryActivity
import com.sollario.feedapp.models.WebViewData
import com.sollario.feedapp.models.WebViewPage
import com.sollario.feedapp.pageBrowser.PageBrowserFragment
import com.sollario.feedapp.utilities.IconHandler
import com.sollario.feedapp.utils.Utils

import io.flutter.plugin.common.MethodChannel

import kotlin.math.pow
import kotlin.jvm.internal.MutablePropertyReference0Impl
import kotlin.math.roundToInt

import org.json.JSONObject

class WebViewFull : AppCompatActivity(), TextToSpeechView.ITextToSpeechCallback, PageBrowserFragment.PageBrowserCallback {
    /**
     * Parsed in onCreate and read by nearly every method; if parsing is skipped or fails it stays
     * unset, so each later read throws into the surrounding catch block.
     */
    lateinit var webViewData:WebViewData
    /**
     * Created by setupViewPager; updateTextSize, stopMedia and updatePageControl read it, and
     * checkMetering checks isInitialized before using it.
     */
    private lateinit var myPagerAdapter: MyPagerAdapter
    /**
     * Position last set by updateCurrentSelectedPage, or startIndex before that; the toolbar
     * bookmark button queries the host with this value.
     */
    private var index = 0
    private var isTextSizePanelOpen = false
    private var isTextToSpeechPanelOpen = false
    /**
     * Bookmark state of the current article as last answered by the host's isBookmarked call or
     * flipped by a bookmark click.
     */
    private var isSaved = false
    /**
     * Icon set name passed to IconHandler.getIcon for every toolbar icon lookup.
     */
    private var iconFolder:String = ""
    /**
     * Text-to-speech bookmark state from the host, pushed into TextToSpeechView by
     * checkIsTTSBookMarked.
     */
    var isCurrentAudioSaved = false
    /**
     * Page whose actions the toolbar currently shows; sent as index with every text-to-speech
     * message to the host.
     */
    var mCurrentPageIndex = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Devices measuring 7 inches or more diagonally follow the sensor orientation; on
            // smaller ones requestedOrientation is left unchanged.
            if(isTablet()){
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            setContentView(R.layout.activity_web_view_full)
            // Registers this activity so the speech panel's close, seek, play and bookmark events
            // arrive in onClose, onSeekBarChanged, togglePlayback and onBookmarkClicked.
            findViewById<TextToSpeechView>(R.id.textToSpeechView).setTextToSpeechCallback(this)
            val dataHolder = ExtendedDataHolder.getInstance()
            if (dataHolder.hasExtra("data")) {
                // The extra is cast without a check; a value of another type throws
                // ClassCastException, which the catch below absorbs, and no pages are set up.
                val data = dataHolder.getExtra("data") as HashMap<String, String>
                val webViewDataStringValue = data[WebViewData.tag]
                if (webViewDataStringValue != null) {
                    // Passing the string through JSONObject first makes a malformed value fail
                    // with JSONException before Gson runs; if the entry is absent, webViewData
                    // stays unset and the next line throws into the catch.
                    webViewData =
                        Gson().fromJson(JSONObject(webViewDataStringValue).toString(),
                            WebViewData::class.java)
                }
                iconFolder = webViewData.webViewProperties.iconFolder
                index = webViewData.webViewProperties.startIndex
                // setupViewPager runs first because the page listener, toolbar actions and later
                // steps read myPagerAdapter.
                setupViewPager()
                setupToolbar()
                setupSeekbar()
                setupPageBrowser()
                updateCurrentSelectedPage(webViewData.webViewProperties.startIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        try {
            val status = HashMap<String, Any>()
            status["isOpen"] = false
            status["index"] = mCurrentPageIndex
            // Tells the host the speech panel is closed for the last shown page, whatever the
            // panel's current state, before the activity is torn down.
            ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility", status)
        }catch (e: Exception){
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private fun setupToolbar(){
        try {
            val toolbarColor = webViewData.webViewProperties.toolbarColor
            val toolbarIconColor = webViewData.webViewProperties.toolbarIconColor
            // Colors are hex strings without a leading '#'. Both must be present; otherwise the
            // icons and the toolbar keep their default drawables.
            if(toolbarColor !=null && toolbarIconColor !=null){
                setDrawableTint(toolbarIconColor, findViewById(R.id.back))
                setDrawableTint(toolbarIconColor, findViewById(R.id.share))
                setDrawableTint(toolbarIconColor, findViewById(R.id.bookmark))
                setDrawableTint(toolbarIconColor, findViewById(R.id.textsize))
                setDrawableTint(toolbarIconColor, findViewById(R.id.textToSpeech))
                setBackgroundDrawableColor(findViewById<Toolbar>(R.id.toolbar2),R.drawable.toolbar, toolbarColor)
            }
            setSupportActionBar(findViewById(R.id.toolbar2))
            val mActionBar = supportActionBar
            if (mActionBar != null){
                // Reuses the toolbar's current background, which is the tinted drawable when
                // colors were applied, and falls back to the untinted toolbar drawable otherwise.
                mActionBar.setBackgroundDrawable(findViewById<Toolbar>(R.id.toolbar2).background ?: getDrawableCompat(R.drawable.toolbar))
                mActionBar.setDisplayShowHomeEnabled(false)
                mActionBar.title = ""
            }
            findViewById<ImageView>(R.id.back).setImageDrawable(getDrawableCompat( R.drawable.back_arrow))
            // Finishing leads to onDestroy, which reports the speech panel as closed.
            findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Set actions for toolbar icon click.
     */
    private fun updateItemActions( pageIndex: Int) {
        // Called from setupViewPager and twice per page change. It reads the page's actions list
        // and shows and wires, or hides, each of the four toolbar buttons to match, so no button
        // from the previous page stays visible.
        try {
            val toolbarColor = webViewData.webViewProperties.toolbarColor
            val toolbarIconColor = webViewData.webViewProperties.toolbarIconColor
            mCurrentPageIndex = pageIndex
            // An out-of-range pageIndex throws here and the catch leaves the toolbar as it was,
            // although mCurrentPageIndex has already been updated.
            val actions = webViewData.webViewPages[pageIndex].actions
            if(actions.contains("textSize")){
                findViewById<ImageView>(R.id.textsize).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.textsize).contentDescription = "Open Text Size Picker"
                findViewById<ImageView>(R.id.textsize).setImageDrawable(
                    IconHandler.getIcon("textsize",iconFolder,packageName,resources)?.let {iconId ->
                        getDrawableCompat(
                            iconId)})
                findViewById<ImageView>(R.id.textsize).setOnClickListener {
                    // Opening the text size panel first closes the speech panel, so at most one
                    // panel is open at a time.
                    if(isTextToSpeechPanelOpen){
                        toggleTextToSpeechPanel()
                    }
                    toggleTextSizePanel()
                }
            }else{
                findViewById<ImageView>(R.id.textsize).visibility = View.GONE
            }

            if(actions.contains("share")){
                findViewById<ImageView>(R.id.share).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.share).setImageDrawable(IconHandler.getIcon("share",iconFolder,packageName,resources)?.let {
                    getDrawableCompat(
                        it
                    )
                })
                findViewById<ImageView>(R.id.share).setOnClickListener {
                    // Only the page index, as a string, goes to the host; nothing else happens on
                    // this side.
                    ArticleSDKLauncher.channel?.invokeMethod("shareArticle",pageIndex.toString())
                }
            }else{
                findViewById<ImageView>(R.id.share).visibility = View.GONE
            }

            if(actions.contains("textToSpeech")){
                findViewById<ImageView>(R.id.textToSpeech).visibility = View.VISIBLE
                // The icon and description reflect the panel state when the page is shown; the
                // close step at the end of this method changes them again if the panel was open.
                if(isTextToSpeechPanelOpen){
                    findViewById<ImageView>(R.id.textToSpeech).setImageDrawable(IconHandler.getIcon("text_to_speech_active",iconFolder,packageName,resources)?.let {
                        getDrawableCompat(
                            it
                        )
                    })
                    findViewById<ImageView>(R.id.textToSpeech).contentDescription = "Close Text To Speech  Dialog"

                }else{
                    findViewById<ImageView>(R.id.textToSpeech).setImageDrawable(IconHandler.getIcon("text_to_speech_inactive",iconFolder,packageName,resources)?.let {
                        getDrawableCompat(
                            it
                        )
                    })
                    findViewById<ImageView>(R.id.textToSpeech).contentDescription = "Open Text To Speech Dialog"
                }
                findViewById<ImageView>(R.id.textToSpeech).setOnClickListener {
                    if(isTextSizePanelOpen){
                        toggleTextSizePanel()
                    }
                    toggleTextToSpeechPanel()
                }
            }else{
                findViewById<ImageView>(R.id.textToSpeech).visibility = View.GONE
            }

            // Toggles the panel. Sizes are already applied live by updateTextSize on every seek
            // bar change, so there is nothing else to save.
            findViewById<TextView>(R.id.btnsave).setOnClickListener { toggleTextSizePanel() }


            if(actions.contains("bookmark")) {
                findViewById<ImageView>(R.id.bookmark).visibility = View.VISIBLE
                // Only the description is set here; the bookmark icon comes from the isBookmarked
                // reply in updateCurrentSelectedPage.
                val desc = if(isSaved){"Remove Bookmark Button"}else{"Add Bookmark Button"}
                findViewById<ImageView>(R.id.bookmark).contentDescription = desc
                findViewById<ImageView>(R.id.bookmark).setOnClickListener {
                    // Asks the host for the state of the article at index. Only on a Boolean reply
                    // does it send bookmark for pageIndex and set isSaved to the opposite of that
                    // reply. Example: a reply of false sends bookmark, sets isSaved to true and
                    // shows the active icon.
                    ArticleSDKLauncher.channel?.invokeMethod("isBookmarked", index.toString(), object: MethodChannel.Result {
                        override fun success(boolean: Any?) {
                            try {
                                if(boolean is Boolean){
                                    ArticleSDKLauncher.channel?.invokeMethod("bookmark", pageIndex.toString())
                                    isSaved = !boolean
                                    if (isSaved) {
                                        it.contentDescription = "Remove Bookmark Button"
                                        (it as ImageView).setImageDrawable(IconHandler.getIcon("bookmarkactive",iconFolder,packageName,resources)?.let { iconId ->
                                            getDrawableCompat(
                                                iconId
                                            )
                                        })
                                    } else {
                                        it.contentDescription = "Add Bookmark Button"
                                        (it as ImageView).setImageDrawable(IconHandler.getIcon("bookmarkinactive",iconFolder,packageName,resources)?.let { iconId ->
                                            getDrawableCompat(
                                                iconId
                                            )
                                        })
                                    }
                                }

                            }catch (e:Exception){
                                e.printStackTrace()
                            }

                        }

                        // Error and missing-handler replies are ignored, so neither the bookmark
                        // nor isSaved changes in those cases.
                        override fun error( errorCode: String, errorMessage: String?, errorDetails: Any?) {

                        }

                        override fun notImplemented() {

                        }
                    })
                    // Runs right after the request is sent and before the asynchronous reply, so
                    // it repaints from the old isSaved; the success handler repaints again once
                    // the host answers.
                    if (isSaved) {
                        it.contentDescription = "Remove Bookmark Button"
                        (it as ImageView).setImageDrawable(IconHandler.getIcon("bookmarkactive",iconFolder,packageName,resources)?.let { iconId ->
                            getDrawableCompat(
                                iconId
                            )
                        })
                    } else {
                        it.contentDescription = "Add Bookmark Button"
                        (it as ImageView).setImageDrawable(IconHandler.getIcon("bookmarkinactive",iconFolder,packageName,resources)?.let { iconId ->
                            getDrawableCompat(
                                iconId
                            )
                        })
                    }
                }
            }else{
                findViewById<ImageView>(R.id.bookmark).visibility = View.GONE
            }

            // Any call made while the speech panel is open closes it, so every page change shuts
            // the panel. toggleTextToSpeechPanel also swaps the icon back and reports the closed
            // state to the host.
            if(isTextToSpeechPanelOpen){
                toggleTextToSpeechPanel()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Computes the physical diagonal from pixel size and dots per inch. Example: 1080×1920 at 420
     * dpi gives 2.57 × 4.57 inches, about 5.2 diagonal, so false; 1200×1920 at 240 dpi gives 5 ×
     * 8, about 9.4, so true.
     */
    private fun isTablet(): Boolean {

        val displayMetrics = applicationContext.resources.displayMetrics
        val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi
        val diagonalInches = Math.sqrt(widthInches.toDouble().pow(2.0) +  heightInches.toDouble().pow(2.0))

        return diagonalInches >= 7.0
    }

    /**
     * Copies the page list and the metering, login, font and text size settings into a new
     * adapter, installs the link handler, attaches the adapter and selects the start page.
     */
    private fun setupViewPager(){
        try {
            myPagerAdapter = MyPagerAdapter()
            myPagerAdapter.webViewPages = webViewData.webViewPages
            myPagerAdapter.loginState = webViewData.webViewProperties.loginState
            myPagerAdapter.fontsData = webViewData.webViewProperties.fontsData
            myPagerAdapter.maxMeteringPages = webViewData.webViewProperties.meteringMaxCount
            myPagerAdapter.startMeteringCount = webViewData.webViewProperties.meteringStartCount
            myPagerAdapter.textSizeMultipler = webViewData.webViewProperties.textSizeMultiplier.toFloat()
            myPagerAdapter.meterFreeArticles = webViewData.webViewProperties.meterFreeArticles
            myPagerAdapter.jumpToLoginOnMeteringExceded = webViewData.webViewProperties.jumpToLoginOnMeteringExceded
            myPagerAdapter.entitlements = webViewData.webViewProperties.entitlements

            // app:// links are handled here, everything else opens in the webview activity;
            // file://trinitymedia.ai URLs are ignored
            myPagerAdapter.handlerInterface =object : UrlHandler{
                override fun loadUrl(url: String, pageIndex: Int) {


                    if (url.startsWith("file://trinitymedia.ai")) {
                        Log.w(TAG, "Strange URL detected: $url")
                        return
                    }
                    // links to this host get the user token appended

                    var myurl:String = url
                    val parsedUrl = Uri.parse(url)
                    if ("https".equals(parsedUrl.scheme, ignoreCase = true) &&
                        "my.newsdesk.example".equals(parsedUrl.host, ignoreCase = true)){
                        myurl = parsedUrl.buildUpon().appendQueryParameter("token", webViewData.webViewProperties.userToken).build().toString()
                    }
                    if (myurl.startsWith("app://")) {
                        val value = myurl.replace("app://", "")
                        if (value == "login") {
                            // Login and subscribe screens are requested from the host, and this
                            // reader closes right after asking for them.
                            ArticleSDKLauncher.channel?.invokeMethod("showLogin",pageIndex)
                            finish()
                        } else if (value == "subscribe") {
                            ArticleSDKLauncher.channel?.invokeMethod("showSubscribe",pageIndex)
                            finish()
                        }else if (value == "gallery"){
                            launchGallery(webViewData.webViewPages[pageIndex])
                        }
                    }else{

                        ContextCompat.startActivity(applicationContext,
                            Intent(applicationContext, webview::class.java).apply {
                                // The intent is started from applicationContext rather than from
                                // the activity, which Android only allows with
                                // FLAG_ACTIVITY_NEW_TASK.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                putExtra("url", myurl)
                            }
                            , null)
                    }
                }
            }
            // The adapter is attached before currentItem is set, so the start position exists in
            // the pager.
            findViewById<ViewPager>(R.id.viewpager).adapter = myPagerAdapter
            // the start page is selected before the listener is added: onCreate reports (and meters) it once
            myPagerAdapter.startIndex = index
            findViewById<ViewPager>(R.id.viewpager).currentItem = index
            findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    updateCurrentSelectedPage(position)
                }
                override fun onPageScrolled( position: Int,  positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
            })
            // Fills the toolbar for the start page now; the updateCurrentSelectedPage call in
            // onCreate repeats this along with reporting and metering.
            updateItemActions(index)
            myPagerAdapter.notifyDataSetChanged()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    private fun setupSeekbar(){
        try {
            // set seek bar value based on range
            val currentTextSizeValue = webViewData.webViewProperties.textSizeMultiplier
            val minValue = 0.25
            val stepSize = 0.25
            // Maps the multiplier onto steps of 0.25 starting at 0.25. Example: 1.0 gives (1.0 -
            // 0.25) / 0.25 = 3 and 1.5 gives 5; a value between steps, such as 1.1, gives 3.4,
            // which is truncated to 3.
            val convertedSourceValue = (currentTextSizeValue - minValue) / stepSize
            // Progress is set before the listener is attached, so opening the reader does not call
            // updateTextSize or send updateFontSize.
            findViewById<CustomSeekBar>(R.id.seekBar).progress = convertedSourceValue.toInt()
            findViewById<CustomSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,value: Int,fromUser: Boolean) {
                    // Reverses the mapping above: step 5 becomes 0.25 + 5 × 0.25 = 1.5. The raw
                    // step is passed along for the host.
                    updateTextSize( minValue.toFloat() + (value * stepSize).toFloat(), value)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun setupPageBrowser(){
        try {
            // Without a page browser, the pager's bottom margin is set to 0 so the pager reaches
            // the bottom; the bar's visibility is left as the layout defines it.
            if(webViewData.webViewProperties.hasPageBrowser){
                findViewById<View>(R.id.page_control).visibility = View.VISIBLE
                // Inside run the receiver is the bar view, so plain findViewById searches the bar,
                // while the pager is looked up through this@WebViewFull.
                findViewById<View>(R.id.page_control).run {
                    findViewById<TextView>(R.id.bottombar_text)
                        .setOnClickListener {
                            prepareAndShowPageBrowser(webViewData.webViewPages)
                        }

                    findViewById<AppCompatTextView>(R.id.next_button)
                        .setOnClickListener {
                            // Next and previous move one page from the pager's current item;
                            // updatePageControl makes each button invisible at its end of the
                            // pages.
                            setViewPagerIndex(this@WebViewFull.findViewById<ViewPager>(R.id.viewpager).currentItem + 1);
                        }

                    findViewById<AppCompatTextView>(R.id.previous_button)
                        .setOnClickListener {
                            setViewPagerIndex(this@WebViewFull.findViewById<ViewPager>(R.id.viewpager).currentItem - 1);
                        }
                }
                val toolbarColor = webViewData.webViewProperties.toolbarColor
                val toolbarIconColor = webViewData.webViewProperties.toolbarIconColor
                if(toolbarColor !=null && toolbarIconColor!=null){
                    // The icon color tints the bar's text and compound drawables, and the toolbar
                    // color tints its background, matching the toolbar.
                    val iconColor = Color.parseColor("#$toolbarIconColor");
                    setTextViewColor(findViewById<View>(R.id.page_control).findViewById(R.id.bottombar_text), iconColor)
                    setTextViewColor(findViewById<View>(R.id.page_control).findViewById(R.id.next_button), iconColor);
                    setTextViewColor(findViewById<View>(R.id.page_control).findViewById(R.id.previous_button), iconColor);
                    setBackgroundDrawableColor(findViewById<View>(R.id.page_control), R.drawable.bottombar, toolbarColor);
                }
                // Sets the initial next and previous visibility for the start position.
                updatePageControl()
            }else{
                (findViewById<ViewPager>(R.id.viewpager).layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun updatePageControl(){
        try {
            if(!webViewData.webViewProperties.hasPageBrowser){
                return;
            }
            // Example: with 5 pages at position 4, next is hidden and previous is shown. INVISIBLE
            // rather than GONE keeps each button's space, so the bar's layout does not shift.
            val hasNext = findViewById<ViewPager>(R.id.viewpager).currentItem < myPagerAdapter.count - 1
            val hasPrevious = findViewById<ViewPager>(R.id.viewpager).currentItem > 0

            val showNext = if (hasNext) View.VISIBLE else View.INVISIBLE
            val showPrevious = if (hasPrevious) View.VISIBLE else View.INVISIBLE

            findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.next_button).visibility = showNext
            findViewById<View>(R.id.page_control).findViewById<AppCompatTextView>(R.id.previous_button).visibility = showPrevious
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Groups pages by section title in the order the sections first appear (mutableMapOf keeps
     * insertion order). Items are numbered by their overall position, so a pick maps straight to a
     * pager index.
     */
    private fun prepareAndShowPageBrowser(webViewPages:ArrayList<WebViewPage>){
        try {
            if(!webViewData.webViewProperties.hasPageBrowser){
                return
            }
            val data :MutableMap<String,MutableList<PageBrowserFragment.PagePickerData>> = mutableMapOf()
            // Counts pages across all sections; this local shadows the field index, which is not
            // changed here.
            var index = 0

            webViewPages.forEach {

                val section = it.section
                if(!data.containsKey(section)) data[section] = mutableListOf()

                var image = it.coverImage
                // When the cover image passes Utils.isStringValid and the page has at least one
                // gallery item, the first gallery image is used as the thumbnail instead.
                if(Utils.isStringValid(image) && it.gallery != null && it.gallery.size > 0){
                    image = it.gallery[0].image
                }
                data[section]?.add(
                    PageBrowserFragment.PagePickerData(
                        index= index,
                        thumbnail = image,
                        title = it.title,
                        description = it.subtitle
                    )
                )

                index++ }

            // Produces one section per distinct title, each holding its pages in list order.
            val sections = data.keys.map {
                PageBrowserFragment.PagePickerSection(
                    title = it,
                    items = data[it]
                )
            }
            showPageBrowser(sections)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun showPageBrowser(pages:List<PageBrowserFragment.PagePickerSection>){
        try {
            // Totals the items across sections, which equals the number of pages. Example: the
            // title "Page {PAGENUM} of {TOTALNUM}" with 12 pages becomes "Page 1 of 12".
            val count = pages.fold(0) { acc, pagePickerSection -> pagePickerSection.items.size + acc }
            var finalValue = webViewData.webViewProperties.pageBrowserTitleString


            if(finalValue.contains("{PAGENUM}")){
                // {PAGENUM} is always replaced by 1
                finalValue = finalValue.replace("{PAGENUM}","1")
            }
            if(finalValue.contains("{TOTALNUM}")){
                finalValue = finalValue.replace("{TOTALNUM}",count.toString())
            }
            val fragment = PageBrowserFragment.getInstance(
                title = finalValue,
                items = pages,
                sectionIndex = 0,
                callback = object : PageBrowserFragment.PageBrowserCallback {
                    // A null pick is ignored; otherwise the pager scrolls to the chosen page,
                    // which reaches updateCurrentSelectedPage through the page listener when the
                    // position changes.
                    override fun onItemClicked(sectionIndex: Int, pagePickerData: PageBrowserFragment.PagePickerData?) {

                        pagePickerData?.let {
                            setViewPagerIndex(it.index)
                        }
                    }
                }
            )
            fragment.show(supportFragmentManager, "PAGEBROWSER")
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Runs for the start page from onCreate and for every onPageSelected. The host gets
     * articleViewed, pageIndex and logEvent for the page. index is updated only after metering,
     * and the bookmark query and button then use the new page.
     */
    private fun updateCurrentSelectedPage(currentSelectedPage: Int) {
        try {
            val status = HashMap<String, Any>()
            status["index"] = currentSelectedPage
            ArticleSDKLauncher.channel?.invokeMethod("articleViewed", status)
            updatePageControl()
            updateItemActions(currentSelectedPage)
            // checkMetering may call finish(); the remaining steps still run on the finishing
            // activity.
            checkMetering(currentSelectedPage)
            ArticleSDKLauncher.channel?.invokeMethod("pageIndex", status)
            index = currentSelectedPage
            ArticleSDKLauncher.channel?.invokeMethod("logEvent", index.toString())
            // Sets the bookmark icon from the host's answer for the new page; error and
            // not-implemented replies leave the icon unchanged.
            ArticleSDKLauncher.channel?.invokeMethod("isBookmarked", index.toString(), object: MethodChannel.Result {
                override fun success(boolean: Any?) {
                    try {
                        if(boolean is Boolean){
                            isSaved = boolean
                            if (isSaved) {
                                findViewById<ImageView>(R.id.bookmark).setImageDrawable(IconHandler.getIcon("bookmarkactive",iconFolder,packageName,resources)?.let { iconId ->
                                    getDrawableCompat(
                                        iconId
                                    )
                                })
                            } else {
                                findViewById<ImageView>(R.id.bookmark).setImageDrawable(IconHandler.getIcon("bookmarkinactive",iconFolder,packageName,resources)?.let { iconId ->
                                    getDrawableCompat(
                                        iconId
                                    )
                                })
                            }
                        }


                    }catch (e:Exception){
                        e.printStackTrace()
                    }

                }

                override fun error( errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }
            })
            // Halts media in every page the adapter holds, including the one just left.
            stopMedia()
            // Page control and toolbar actions are refreshed a second time; this second
            // updateItemActions call finds the speech panel already closed by the first.
            updatePageControl()
            updateItemActions(currentSelectedPage)
            // Refreshes the speech panel's bookmark mark for the new page.
            checkIsTTSBookMarked(index)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun setViewPagerIndex(index: Int) {
        try {
            // Animated scroll; ViewPager clamps the position into range and fires onPageSelected
            // only when it differs from the current one.
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(index, true)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    // a page browser that the system recreated hands its pick here
    override fun onItemClicked(sectionIndex: Int, pagePickerData: PageBrowserFragment.PagePickerData?) {
        pagePickerData?.let { setViewPagerIndex(it.index) }
    }

    /**
     * Animates the panel height between 0 and 250 dp over 400 ms. Example: at density 2.75 the
     * open height is 250 × 2.75 = 687.5, rounded to 688 px.
     */
    private fun toggleTextSizePanel() {
        try {
            val density = resources.displayMetrics.density
            var finalHeight = (250 * density).roundToInt()

            var initialHeight = 0
            // Default description for the closing case; it is replaced below when the panel is
            // about to open.
            findViewById<ImageView>(R.id.textsize).contentDescription = "Open Text Size Picker"
            if(!isTextSizePanelOpen){
                initialHeight = 0
                finalHeight = (250 * density).roundToInt()
                findViewById<ImageView>(R.id.textsize).contentDescription = "Close Text Size Picker"
            }else{
                initialHeight = (250 * density).roundToInt()
                finalHeight = 0
            }
            val anim = ValueAnimator.ofInt(initialHeight, finalHeight)
            anim.duration = 400
            anim.addUpdateListener { valueAnimator ->
                val layoutParams = findViewById<LinearLayout>(R.id.view_textsize).layoutParams
                layoutParams.height = valueAnimator.animatedValue as Int
                findViewById<LinearLayout>(R.id.view_textsize).requestLayout()
            }
            anim.start()
            // The flag flips as soon as the animation starts rather than when it ends, and the
            // icon follows the new state.
            isTextSizePanelOpen = !isTextSizePanelOpen
            if(isTextSizePanelOpen){
                findViewById<ImageView>(R.id.textsize).setImageDrawable(IconHandler.getIcon("text_size_active",iconFolder,packageName,resources)?.let { getDrawableCompat(
                    it
                ) })
            }else{
                findViewById<ImageView>(R.id.textsize).setImageDrawable(IconHandler.getIcon("textsize",iconFolder,packageName,resources)?.let { getDrawableCompat(
                    it
                ) })
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Uses the same height animation as the text size panel, applied to the speech view; after
     * flipping the flag, it reports the new visibility to the host together with
     * mCurrentPageIndex.
     */
    private fun toggleTextToSpeechPanel(){
       try {
           val density = resources.displayMetrics.density
           var finalHeight = (250 * density).roundToInt()

           var initialHeight = 0
           if(!isTextToSpeechPanelOpen){
               initialHeight = 0
               finalHeight = (250 * density).roundToInt()
               findViewById<ImageView>(R.id.textToSpeech).contentDescription = "Close Text To Speech  Dialog"
           }else{
               initialHeight = (250 * density).roundToInt()
               finalHeight = 0
               findViewById<ImageView>(R.id.textToSpeech).contentDescription = "Open Text To Speech Dialog"
           }
           val anim = ValueAnimator.ofInt(initialHeight, finalHeight)
           anim.duration = 400
           anim.addUpdateListener { valueAnimator ->
               val myview = findViewById<TextToSpeechView>(R.id.textToSpeechView)
               val layoutParams = myview.layoutParams
               layoutParams.height = valueAnimator.animatedValue as Int
               myview.requestLayout()
           }
           anim.start()
           isTextToSpeechPanelOpen = !isTextToSpeechPanelOpen
           if(isTextToSpeechPanelOpen){
               findViewById<ImageView>(R.id.textToSpeech).setImageDrawable(IconHandler.getIcon("text_to_speech_active",iconFolder,packageName,resources)?.let { getDrawableCompat(
                   it
               ) })
           }else{
               findViewById<ImageView>(R.id.textToSpeech).setImageDrawable(IconHandler.getIcon("text_to_speech_inactive",iconFolder,packageName,resources)?.let { getDrawableCompat(
                   it
               ) })
           }
           val status = HashMap<String, Any>()
           status["isOpen"] = isTextToSpeechPanelOpen
           status["index"] = mCurrentPageIndex
           ArticleSDKLauncher.channel?.invokeMethod("ttsPanelVisibility", status)
       }catch (e:Exception){
           e.printStackTrace()
       }
   }

    private fun launchGallery(webViewPage:WebViewPage){
        try {
            val galleryIntent = Intent(applicationContext, GalleryActivity::class.java)
            // The page's gallery list is passed as an extra under the key galleryItems.
            galleryIntent.putExtra("galleryItems", webViewPage.gallery)
            startActivity(galleryIntent)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Set drawable background with color.
     *
     * @param view      View on which the drawable is set
     * @param drawableId id of drawable resource to be updated
     * @param color     color for drawableId
     */
    private fun setBackgroundDrawableColor(view: View, drawableId: Int, color: String) {
        try {
            // An empty color means no change; otherwise "1A2B3C" becomes "#1A2B3C", and a value
            // that Color.parseColor rejects throws into the catch, also leaving the view
            // untouched.
            if (TextUtils.isEmpty(color)) return
            val drawable = AppCompatResources.getDrawable(applicationContext, drawableId)!!
            // Wrapping gives a drawable that DrawableCompat can tint on every API level before it
            // becomes the background.
            val wrapped = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrapped, Color.parseColor("#$color"))
            view.background = wrapped
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    internal fun setDrawableTint(color: String, view: ImageView) {
        try {
            if (TextUtils.isEmpty(color)) return
            // The tint list belongs to the ImageView, so icons swapped in later with
            // setImageDrawable keep this color.
            ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(Color.parseColor("#$color")))
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    internal fun getDrawableCompat( resId: Int): Drawable {
        // Throws NullPointerException when the resource cannot be resolved.
        return AppCompatResources.getDrawable(applicationContext, resId)!!
    }

    private fun setTextViewColor( textView: TextView, color: Int) {
        try {
            // SRC_IN keeps each drawable's shape and alpha but replaces its colors, so the
            // drawables match the text; null sides of compoundDrawables are skipped.
            textView.setTextColor(color)
            textView.compoundDrawables.forEach {
                it?.let { drawable -> drawable.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)) }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun updateTextSize(textSize: Float, value: Int) {
        try {
            // Storing the multiplier on the adapter lets pages it creates later start at the new
            // size.
            myPagerAdapter.textSizeMultipler = textSize
            // Calls multiplyFontSize in each WebView the adapter holds, looked up by position with
            // keyAt; a failure on one entry is swallowed, so the loop continues.
            for (iterator in 0..myPagerAdapter.containers.size()) {
                try {
                    myPagerAdapter.containers.get(myPagerAdapter.containers.keyAt(iterator)).evaluateJavascript("multiplyFontSize($textSize)") { }
                } catch (cce: Exception) {
                    // do nothing
                }
            }
            // The host receives the seek bar step, not the multiplier.
            ArticleSDKLauncher.channel?.invokeMethod("updateFontSize", value)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun checkIsTTSBookMarked(index: Int){
        try {
            // Unlike the article bookmark query, the page index is sent as an Int here; the view
            // is updated only on a Boolean reply.
            ArticleSDKLauncher.channel?.invokeMethod("isTTSBookmarked",index , object: MethodChannel.Result {
                override fun success(boolean: Any?) {
                    try {
                        if(boolean is Boolean){
                            isCurrentAudioSaved = boolean
                            if(findViewById<TextToSpeechView>(R.id.textToSpeechView) != null){
                                findViewById<TextToSpeechView>(R.id.textToSpeechView).setBookMarked(isCurrentAudioSaved)
                            }
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                    }

                }

                override fun error( errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }
            })
        }catch (exception: Exception){
            exception.printStackTrace()
        }
    }

    private fun stopMedia(){
        try {
            // Calls the page script stopMedia in each WebView the adapter holds, ignoring failures
            // on single entries.
            for (iterator in 0..myPagerAdapter.containers.size()) {
                try {
                    myPagerAdapter.containers.get(myPagerAdapter.containers.keyAt(iterator)).evaluateJavascript("stopMedia()") { }
                } catch (cce: Exception) {
                    // do nothing
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun checkMetering(currentSelectedPage:Int){
        try {
            // Skips metering when the call comes before setupViewPager has assigned the adapter.
            if(::myPagerAdapter.isInitialized){

                // Only logged-out readers are metered; a page counts when it is marked metered, or
                // when it is marked free while meterFreeArticles is set.
                if (myPagerAdapter.loginState == "loggedout") {
                    if (myPagerAdapter.webViewPages[currentSelectedPage].accessLevel == "metered" || (myPagerAdapter.meterFreeArticles && (myPagerAdapter.webViewPages[currentSelectedPage].accessLevel == "free"))) {
                        // Example: with a maximum of 3 and a count of 3, the check 3 >= 4 fails,
                        // so the count becomes 4 and the host is told to increment. The next
                        // counted page finds 4 >= 4 and, with jumping to login enabled, asks for
                        // login and closes; with it disabled, the count keeps growing.
                        if (myPagerAdapter.jumpToLoginOnMeteringExceded && myPagerAdapter.startMeteringCount >= myPagerAdapter.maxMeteringPages + 1) {
                            ArticleSDKLauncher.channel?.invokeMethod("showLogin", true)
                            finish()
                        } else {
                            myPagerAdapter.startMeteringCount = myPagerAdapter.startMeteringCount + 1
                            ArticleSDKLauncher.channel?.invokeMethod("incrementMetering", true)
                        }
                    }
                }
            }
        }catch (exception: Exception){
            exception.printStackTrace()
        }
    }

    /**
     * The speech view's close request flips the panel as a toolbar tap would, so the icon and the
     * host's visibility state update too.
     */
    override fun onClose() {
        try {
            toggleTextToSpeechPanel()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Forwards the speech position to the host, tagged with the page whose toolbar is shown.
     */
    override fun onSeekBarChanged(seekBarValue: Int) {
try {
    val status = HashMap<String, Any>()
    status["index"] = mCurrentPageIndex
    status["seekBarValue"] = seekBarValue
    ArticleSDKLauncher.channel?.invokeMethod("ttsSeekBarChanged", status)
}catch (e: Exception){
    e.printStackTrace()
}
    }

    /**
     * Only the requested play state and the page index are sent.
     */
    override fun togglePlayback(isPlaying: Boolean) {
        try {
            val status = HashMap<String, Any>()
            status["index"] = mCurrentPageIndex
            status["play"] = isPlaying
            ArticleSDKLauncher.channel?.invokeMethod("ttsTogglePlayback", status)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * After asking the host to toggle, it queries isTTSBookmarked again so the view shows the
     * host's answer.
     */
    override fun onBookmarkClicked() {
        try {
            val status = HashMap<String, Any>()
            status["index"] = mCurrentPageIndex
            ArticleSDKLauncher.channel?.invokeMethod("ttsToggleBookmark", status)
            checkIsTTSBookMarked(mCurrentPageIndex)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Picks saveArticle or removeArticle from the activity's isSaved flag, sends it with the index
     * fixed at construction, updates the bookmark description and then flips isSaved. The icon and
     * tint are refreshed only when both toolbar colors are non-null, and in the removal case the
     * inactive icon is kept.
     */
    internal class WebViewFullBookmarkClickListener(private var imageView: ImageView, private var activity: WebViewFull, private var index: Int, var toolBarColor: String?, var toolBarIconColor: String?):View.OnClickListener {
        override fun onClick(v: View?) {
            var iconName = "bookmarkinactive"
            var icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)
            // Save Bookmark is Selected
            val callbackMethod: String
            val buttonDescription: String
            if (!activity.isSaved) {
                iconName = "bookmarkactive"
                icon = IconHandler.getIcon(iconName, activity.iconFolder, activity.packageName, imageView.resources)

                callbackMethod = "saveArticle"
                buttonDescription = "Remove Bookmark Button"
            } else {
                // Remove Bookmark from stack Selected
                callbackMethod = "removeArticle"
                buttonDescription = "Add Bookmark Button"
            }
            ArticleSDKLauncher.channel?.invokeMethod(callbackMethod, index.toString())

            if (toolBarColor != null && toolBarIconColor != null) {
                imageView.setImageDrawable((if (icon != null) activity.getDrawableCompat(icon) else null))
                activity.setDrawableTint(toolBarIconColor!!, activity.findViewById(R.id.bookmark))
            }

            val view = activity.findViewById<ImageView>(R.id.bookmark)
            view.contentDescription = buttonDescription
            activity.isSaved = !activity.isSaved
        }
    }

    /**
     * Exposes myPagerAdapter as a Kotlin property reference whose get reads the field and whose
     * set casts and assigns it; a value that is not an adapter makes the cast throw.
     */
    internal class WebViewFullMyPagerAdapterReference(receiver: WebViewFull?): MutablePropertyReference0Impl(receiver, WebViewFull::class.java,
            "myPagerAdapter", "getMyPagerAdapter()Lcom/sollario/feedapp/MyPagerAdapter;", 0) {
        override fun get(): Any {
            return (receiver as WebViewFull).myPagerAdapter
        }
        override fun set(value: Any?) {
            (receiver as WebViewFull).myPagerAdapter = value as MyPagerAdapter
        }
    }

    /**
     * Result handler for stopMedia that discards the script's return value.
     */
    internal object WebViewFullStopMediaCallback: ValueCallback<String> {
        override fun onReceiveValue(s: String?) {
        }
    }

    /**
     * Result handler for the font size script that discards the returned value.
     */
    internal object WebViewFullUpdateTextSizeCallback: ValueCallback<String> {
        override fun onReceiveValue(s: String?) {
        }
    }

    companion object {
        /**
         * Log tag taken from the class's simple name, used when an incoming URL is rejected.
         */
        private val TAG = WebViewFull::class.java.simpleName
    }

}
