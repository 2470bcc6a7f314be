/*
 * Tests the article reader. An ArticleSDK loadarticle call with JSON like webViewData() opens
 * WebViewFull, or WebViewFullSimple when ShadowUtils.ramKb reports little memory. Tests tap views
 * by id name, follow links with host.link, and check the exact lines sent to Dart and the HTML
 * loaded into WebViews. The same data drives the gallery and page browser, metering and paywall,
 * the PageViewController and ViewPager platform views, and the in-app browser activities.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sollario.feedapp.gallery.GalleryActivity;
import com.sollario.feedapp.gallery.GalleryImageFragment;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment;

import flutter.host.Host;
import flutter.host.ShadowUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    /**
     * Counted in kilobytes because ShadowUtils.ramKb is. 1024 * 1024 kB is 1 GB, so 8 * GB is
     * 8388608.
     */
    private static final int GB = 1024 * 1024;
    private final Host host = new Host(null);

    /** Two articles as the Dart side sends them: a metered one with a gallery, a free one with a web link. */
    private static String webViewData(int meteringStartCount, int meteringMaxCount, boolean jumpToLogin) {
        // Written with single quotes that are all turned into double quotes at the end, so the
        // content must not contain an apostrophe. The {{{fontMultiplier}}} and
        // {{{User.MeteringExceded}}} placeholders are filled in by the screen; the paywall test
        // expects class=exceded.
        return ("{'contentType':'article','webViewProperties':{'loginState':'loggedout','entitlements':'','meteringMaxCount':"
                + meteringMaxCount + ",'meteringStartCount':" + meteringStartCount + ",'jumpToLoginOnMeteringExceded':" + jumpToLogin + ","
                + "'hasPageBrowser':true,'pageBrowserTitleString':'{PAGENUM} of {TOTALNUM}','toolbarColor':'FFFFFF',"
                + "'toolbarIconColor':'000000','iconFolder':'','userToken':'t0k','startIndex':0,'textSizeMultiplier':1.0},"
                + "'webViewPages':[{'title':'First','section':'News','accessLevel':'metered',"
                + "'actions':['textSize','share','textToSpeech','bookmark'],'htmlContent':"
                + "'<h1>First</h1><p style=zoom:{{{fontMultiplier}}} class={{{User.MeteringExceded}}}>Go</p>"
                + "<a href=app://gallery>Photos</a><a href=app://subscribe>Subscribe</a>',"
                + "'gallery':[{'Image':'http://127.0.0.1:9/one.jpg','ImageCaption':'Harbour'}]},"
                + "{'title':'Second','section':'Sport','accessLevel':'free','actions':['share'],"
                + "'htmlContent':'<h1>Second</h1><a href=https://example.com/more>More</a>"
                + "<a href=https://my.newsdesk.example/story?id=7>Story</a><a href=https://my.publisher.example/story?id=7>Paper</a>'}]}")
                .replace('\'', '"');
    }

    private Activity openArticles(int ramKb, int meteringStartCount, int meteringMaxCount) {
        return openArticles(ramKb, meteringStartCount, meteringMaxCount, true);
    }

    private Activity openArticles(int ramKb, int meteringStartCount, int meteringMaxCount, boolean jumpToLogin) {
        return openArticles(ramKb, webViewData(meteringStartCount, meteringMaxCount, jumpToLogin));
    }

    private Activity openArticles(int ramKb, String webViewData) {
        // Must be set before start() and loadarticle so that the memory check sees it: 8 GB opens
        // the full screen and 2 GB the simple one.
        ShadowUtils.ramKb = ramKb;
        host.start();
        // Registers Dart's reply to isBookmarked before the screen opens and asks for it.
        host.answer("ArticleSDK", "isBookmarked", false);
        Map<String, Object> args = new HashMap<>();
        args.put("webViewData", webViewData);
        assertEquals("success true", host.call("ArticleSDK", "loadarticle", args, 0).text());
        // The screen opened by loadarticle, or MainActivity when that screen closed itself at
        // once, as in the jumpToLogin case.
        return host.top();
    }

    private static String page(WebView webView) {
        // The HTML most recently given to loadDataWithBaseURL.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private boolean sent(String line) {
        // Matches the whole log line, unlike the prefix match in AccountsTest.
        return host.dartLog.contains("invoke " + line);
    }

    private long count(String line) {
        return host.dartLog.stream().filter(("invoke " + line)::equals).count();
    }

    private String browserUrl() {
        // webview2 is the WebView of the browser activity that links open.
        return shadowOf((WebView) host.find("webview2")).getLastLoadedUrl();
    }

    @Test
    public void loadArticleOpensPagerThatReportsPages() {
        WebViewFull screen = (WebViewFull) openArticles(8 * GB, 0, 5);
        // The pager's first child is the WebView of the first article.
        WebView first = (WebView) ((android.view.ViewGroup) screen.findViewById(R.id.viewpager)).getChildAt(0);
        assertTrue(page(first).contains("<h1>First</h1>"));
        assertTrue(sent("ArticleSDK articleViewed {\"index\":0}"));

        // Moving to the second page reports both articleViewed and pageIndex with index 1.
        host.tap("next_button");
        assertTrue(sent("ArticleSDK articleViewed {\"index\":1}"));
        assertTrue(sent("ArticleSDK pageIndex {\"index\":1}"));
    }

    @Test
    public void toolbarAndTextToSpeechPanelReportToDart() {
        WebViewFull screen = (WebViewFull) openArticles(8 * GB, 0, 5);
        host.tap("share");
        host.tap("bookmark");
        // The article index is sent as a JSON string, "0", not as a number.
        assertTrue(sent("ArticleSDK shareArticle \"0\""));
        assertTrue(sent("ArticleSDK bookmark \"0\""));

        // text size: the seek bar starts at the multiplier's step (0.25 + 3 * 0.25 = 1.0); step 5 is 1.5
        CustomSeekBar seekBar = screen.findViewById(R.id.seekBar);
        assertEquals(3, seekBar.getProgress());
        host.tap("textsize");
        host.seek("seekBar", 5);
        // The chosen step goes to Dart as is, and 1.5 is applied to the WebView of the first page
        // through JavaScript.
        assertTrue(sent("ArticleSDK updateFontSize 5"));
        WebView first = (WebView) ((android.view.ViewGroup) screen.findViewById(R.id.viewpager)).getChildAt(0);
        assertEquals("multiplyFontSize(1.5)", shadowOf(first).getLastEvaluatedJavascript());

        host.tap("textToSpeech");
        host.tap("imgPlay");
        // Opening the panel and pressing play report their state together with the article index.
        assertTrue(sent("ArticleSDK ttsPanelVisibility {\"isOpen\":true,\"index\":0}"));
        assertTrue(sent("ArticleSDK ttsTogglePlayback {\"play\":true,\"index\":0}"));
    }

    @Test
    public void textToSpeechSdkMovesThePanelsSeekBar() {
        Activity screen = openArticles(8 * GB, 0, 5);
        Map<String, Object> args = new HashMap<>();
        args.put("max", 10);
        args.put("playIndex", 3);
        host.call("TextToSpeechSDK", "seekBarMaxSize", args, 0);
        View panel = screen.findViewById(R.id.textToSpeechView);
        // playIndex 3 is shown as paragraph 4, one-based, out of max 10.
        assertEquals("Paragraph 4/10", ((TextView) panel.findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void linksOpenGalleryAndBrowser() {
        openArticles(8 * GB, 0, 5);
        host.link("app://gallery");
        assertTrue(host.top() instanceof GalleryActivity);
        assertEquals("View all Images", ((TextView) host.find("bottombar_text")).getText().toString());
        host.back();

        host.tap("next_button");
        host.link("https://example.com/more");
        assertTrue(host.top() instanceof webview);
        assertEquals("https://example.com/more", browserUrl());
        host.tap("toolbar_backBtn");
        assertTrue(host.top() instanceof WebViewFull);

        // the newsdesk's link keeps its query and gets the user token
        host.link("https://my.newsdesk.example/story?id=7");
        assertEquals("https://my.newsdesk.example/story?id=7&token=t0k", browserUrl());
    }

    @Test
    public void meteringCountsEachViewOfAMeteredArticleOnce() {
        openArticles(8 * GB, 0, 5);
        // Opening on the metered first page counts one view. Going to the free page and back
        // counts another, so every return to a metered page counts again.
        assertEquals(1, count("ArticleSDK incrementMetering true"));
        host.tap("next_button");      // the free article
        host.tap("previous_button");
        assertEquals(2, count("ArticleSDK incrementMetering true"));

        // opened at a later article that is metered too
        host.dartLog.clear();
        // Starts at index 1 with meterFreeArticles, so the free second article is counted. It is
        // counted once and reported as viewed once.
        openArticles(8 * GB, webViewData(0, 5, true).replace("\"startIndex\":0", "\"startIndex\":1,\"meterFreeArticles\":true"));
        assertEquals(1, count("ArticleSDK incrementMetering true"));
        assertEquals(1, count("ArticleSDK articleViewed {\"index\":1}"));
    }

    @Test
    public void screensRecreatedByTheSystemShowWhatTheyShowedBefore() throws Exception {
        WebViewFull screen = (WebViewFull) openArticles(8 * GB, 0, 5);
        // Opens the page browser dialog, which is added under the tag PAGEBROWSER.
        host.tap("bottombar_text");
        // the system recreates a fragment with its class's empty constructor and its arguments
        Fragment shown = screen.getSupportFragmentManager().findFragmentByTag("PAGEBROWSER");
        PageBrowserFragment browser = new PageBrowserFragment();
        browser.setArguments(shown.getArguments());
        ((PageBrowserFragment) shown).dismiss();
        browser.show(screen.getSupportFragmentManager(), "PAGEBROWSER");
        host.settle();
        // The title template "{PAGENUM} of {TOTALNUM}" is filled from the arguments alone as "1 of
        // 2".
        assertEquals("1 of 2", ((TextView) browser.getDialog().findViewById(R.id.page_browser_title)).getText().toString());
        LinearLayout items = browser.getDialog().findViewById(R.id.page_browser_items);
        items.getChildAt(3).performClick();      // News, First, Sport, Second
        host.settle();
        assertTrue(sent("ArticleSDK pageIndex {\"index\":1}"));

        // Back on the first page, which holds the gallery link.
        host.tap("previous_button");
        host.link("app://gallery");
        GalleryActivity gallery = (GalleryActivity) host.top();
        GalleryImageFragment image = new GalleryImageFragment();
        // The new fragment gets only the arguments of the fragment shown in gallery_viewpager, and
        // still shows the caption from the gallery data.
        image.setArguments(gallery.getSupportFragmentManager().findFragmentById(R.id.gallery_viewpager).getArguments());
        gallery.getSupportFragmentManager().beginTransaction().add(image, "recreated").commitNow();
        assertEquals("Harbour", ((TextView) image.getView().findViewById(R.id.caption_view)).getText().toString());
    }

    @Test
    public void meteringPastItsCountSendsLoginAndSubscribe() {
        // the count is used up: the metered page shows its paywall, whose link asks to subscribe
        Activity screen = openArticles(8 * GB, 5, 5, false);
        // With jumpToLogin false and the count used up (5 of 5), the screen stays open and shows
        // the paywall.
        assertTrue(screen instanceof WebViewFull);
        WebView first = (WebView) ((android.view.ViewGroup) screen.findViewById(R.id.viewpager)).getChildAt(0);
        assertTrue(page(first).contains("class=exceded>"));
        host.link("app://subscribe");
        assertTrue(sent("ArticleSDK showSubscribe 0"));
        // The subscribe link sends showSubscribe with the index and closes the screen.
        assertTrue(screen.isFinishing());

        // past the count with jumpToLogin: the screen asks for the login and closes
        host.dartLog.clear();
        // With 6 of 5 and jumpToLogin, the article screen closes during loading, so MainActivity
        // is on top again.
        assertTrue(openArticles(8 * GB, 6, 5, true) instanceof MainActivity);
        assertTrue(sent("ArticleSDK showLogin true"));
    }

    @Test
    public void lowMemoryDeviceOpensSimpleScreen() {
        Activity screen = openArticles(2 * GB, 0, 5);
        assertTrue(screen instanceof WebViewFullSimple);
        // The simple screen has a single webContentView whose HTML is swapped on each page change.
        assertTrue(page(screen.findViewById(R.id.webContentView)).contains("<h1>First</h1>"));
        host.tap("next_button");
        assertTrue(page(screen.findViewById(R.id.webContentView)).contains("<h1>Second</h1>"));
        assertTrue(sent("ArticleSDK pageIndex {\"index\":1}"));
        host.link("https://my.newsdesk.example/story?id=7");
        assertEquals("https://my.newsdesk.example/story?id=7&token=t0k", browserUrl());
    }

    @Test
    public void simpleScreenWithoutToolbarColoursShowsTheBookmarksState() {
        // Removes both toolbar colour keys, so the simple screen opens without them.
        Activity screen = openArticles(2 * GB, webViewData(0, 5, true).replace("\"toolbarColor\":\"FFFFFF\",\"toolbarIconColor\":\"000000\",", ""));
        assertTrue(screen instanceof WebViewFullSimple);
        host.tap("bookmark");
        // Here the bookmark tap sends saveArticle, whereas on the full screen it sends bookmark,
        // and the icon switches to bookmarkactive.
        assertTrue(sent("ArticleSDK saveArticle \"0\""));
        ImageView bookmark = (ImageView) host.find("bookmark");
        assertEquals(R.drawable.bookmarkactive, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void platformViewsShowPagersAndAnswerTheirChannel() throws Exception {
        host.start();
        Map<String, Object> params = new HashMap<>();
        params.put("webViewData", webViewData(0, 5, true));
        params.put("index", "0");
        // A PageViewController platform view built from the same data and a string index is a
        // ViewPager whose channel now answers calls.
        assertTrue(host.view("PageViewController", params).getView() instanceof androidx.viewpager.widget.ViewPager);
        // next answers success with null and reports the new page index 1 to Dart.
        assertEquals("success null", host.call("PageViewController", "next", null, 0).text());
        assertTrue(sent("PageViewController pageIndex {\"index\":1}"));
        assertEquals("success null", host.call("PageViewController", "loadUrl", "x", 0).text());
        // the publisher's link keeps its query and gets the user token
        host.link("https://my.publisher.example/story?id=7");
        assertEquals("https://my.publisher.example/story?id=7&token=t0k", browserUrl());
        host.back();

        // The articles value is itself a JSON-encoded array of HTML strings, and its first entry
        // is loaded as the page.
        WebView viewer = (WebView) host.view("ViewPager", new JSONObject("{\"articles\":\"[\\\"<p>Hi</p>\\\"]\"}")).getView();
        assertEquals("<p>Hi</p>", page(viewer));
        // After the ViewPager view is created, the same next call that succeeded above answers
        // notImplemented.
        assertEquals("notImplemented", host.call("PageViewController", "next", null, 0).text());
    }

    @Test
    public void browsersOpenTheirUrl() {
        host.start();
        Map<String, Object> extras = new HashMap<>();
        extras.put("url", "https://example.com/nav");
        extras.put("customNavBar", true);
        host.open("com.sollario.feedapp.webview", extras);
        // With customNavBar true the browser shows close_btn.
        assertEquals(View.VISIBLE, host.find("close_btn").getVisibility());
        assertEquals("https://example.com/nav", shadowOf((WebView) host.find("webview2")).getLastLoadedUrl());
        host.tap("close_btn");

        // Reuses the extras without customNavBar to open the PWA browser, which loads the same
        // URL.
        extras.remove("customNavBar");
        host.open("com.sollario.feedapp.WebViewPWA", extras);
        assertEquals("https://example.com/nav", shadowOf((WebView) host.find("webview2")).getLastLoadedUrl());
    }

    @Test
    public void browserRefusesPageWithBadCertificate() {
        host.start();
        Map<String, Object> extras = new HashMap<>();
        extras.put("url", "https://example.com/");
        Activity browser = host.open("com.sollario.feedapp.webview", extras);
        WebView webView = browser.findViewById(R.id.webview2);
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // Called with a null SslError, the client cancels the load through the handler and shows a
        // Warning dialog.
        webView.getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(((org.robolectric.shadows.ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
    }
}
