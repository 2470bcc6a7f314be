/*
 * Drives the reader's screens end to end under Robolectric: each test downloads or fetches an
 * edition through ReaderManager, opens a screen, then acts on it through clicks or by posting
 * Actions, and checks views, the Actions sent back and cached state. The setup in start must run
 * before anything else. It starts the Host, initialises ReaderManager, loads a fetched config into
 * the config manager and registers an observer that appends each Action it receives to the shared
 * actions list. The seen helper and the assertions read that list. Helpers wait with host.await or
 * host.waitFor so asynchronous work and the main looper settle before a check runs.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.reader.pdf.PSPdfViewCtrl;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.fragment.WebViewFragment;
import com.sollario.reader_sdk.fragment.popups.PSBookmarksFragment;
import com.sollario.reader_sdk.fragment.popups.PSDownloadedEditionsFragment;
import com.sollario.reader_sdk.fragment.reader.PSReader;

import flutter.host.Host;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The reader's screens, opened through ReaderManager on editions from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {
    /**
     * Guid of the edition most tests download; it must come back as EDITION_GUID on PAGE_CHANGED
     * and appear in the shared link.
     */
    private static final String EDITION = "ed-20240201";
    private final Host host = new Host(null);
    /**
     * A copy-on-write list lets the observer append while a test streams over it or indexes into
     * it, without a ConcurrentModificationException.
     */
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    private Application app;
    private ReaderManager readerManager;

    @Before
    public void start() {
        host.start();
        app = RuntimeEnvironment.getApplication();
        // A first init with an empty key and no callback comes before the real one; the test waits
        // only on the second call's verdict.
        ReaderManager.init(app, "", null);
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        ReaderManager.init(app, "reader-key-1", verdict::set);
        // Any verdict, true or false, ends the wait; its value is never checked.
        host.await(() -> verdict.get() != null);
        readerManager = ReaderManager.getInstance();
        // The config is fetched from the content manager through ReaderEngineTest.fetch, which
        // hands the lambda a listener and waits for its result, then is set so the screens opened
        // later have configuration.
        readerManager.getConfigManager().setConfig((PSConfig) ReaderEngineTest.<PSConfig>fetch(host, l -> readerManager.getContentManager().getConfig(l)));
        readerManager.getActionManager().addObserver(action -> actions.add(action));
    }


    /**
     * Downloads EDITION for publication "pub-daily" and returns it, or fails the test if the
     * callback delivered anything other than a ReaderEdition.
     */
    private ReaderEdition download() {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The edition database has to be ready before the edition manager is asked for a download.
        ReaderEngineTest.awaitEditionDatabase(host);
        readerManager.getEditionManager().get(EDITION, "pub-daily", new IContentManager.IContentProgressListener() {
            // Progress is ignored; only the final content or the exception matters.
            public void progressUpdate(String id, int progress, com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState state) { }
            public void deliverContent(IContent content) { outcome.set(content); }
            public void failed(ContentException e) { outcome.set(e); }
        });
        // Either callback ends the wait, because each one stores into outcome; the assertion then
        // uses outcome's string so a ContentException shows in the failure message.
        host.await(() -> outcome.get() != null);
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof ReaderEdition);
        return (ReaderEdition) outcome.get();
    }

    /**
     * Posts an Action with source "test" and gives its handlers 50 ms to run, so a test can read
     * the resulting state and Actions right after.
     */
    private void notify(ActionName name) {
        readerManager.getActionManager().notify(new Action(name, "test"));
        host.waitFor(50);
    }

    private boolean seen(ActionName name) {
        // Enum names are compared by identity.
        return actions.stream().anyMatch(action -> action.getName() == name);
    }

    /** Opens the edition reader and waits until its first page shows its PDF. */
    private PSReaderContainerActivity openReader(ReaderEdition edition, ReaderLoadListener listener) {
        // Default ContentOptions open the edition in the normal reader.
        readerManager.loadReader(app, edition, new ContentOptions(), listener);
        // Both conditions are needed: the activity can be on top before its first page has
        // finished loading and EDITION_LOADED has been sent.
        host.await(() -> host.top() instanceof PSReaderContainerActivity && seen(ActionName.EDITION_LOADED));
        return (PSReaderContainerActivity) host.top();
    }

    private static PSReader<?> reader(Activity activity) {
        // The reader fragment is looked up by its container id, so this works only on an
        // AppCompatActivity that has R.id.reader_fragment_target.
        return (PSReader<?>) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.reader_fragment_target);
    }

    private Fragment hostInActivity(Fragment fragment) {
        // setup() takes a blank AppCompatActivity to resumed, and the fragment goes into
        // android.R.id.content. commit is asynchronous, so the 50 ms wait lets the fragment attach
        // and build its view before the caller uses getView().
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.waitFor(50);
        return fragment;
    }

    @Test
    public void editionReaderShowsPdfPagesAndPagesForwardAndBack() {
        PSReaderContainerActivity activity = openReader(download(), null);
        PSPdfViewCtrl page = activity.findViewById(R.id.pdfviewctrl);
        // The control gets its document and becomes visible asynchronously after the activity
        // opens.
        host.await(() -> page.getDoc() != null && page.getVisibility() == View.VISIBLE);
        // The PDF shown for the first page holds a single page.
        assertEquals(1, page.getDoc().getPageCount());
        ViewGroup pager = activity.findViewById(R.id.readerPager);

        // getCurrentPageIndex counts from zero, while PAGE_NUM counts from one. Moving from index
        // 0 to index 1 therefore reports PAGE_NUM 2.
        notify(ActionName.OPEN_NEXT_PAGE);
        assertEquals(1, reader(activity).getCurrentPageIndex());
        // PAGE_CHANGED must be the last Action recorded, so nothing else may be sent after it
        // within notify's 50 ms wait.
        Action changed = actions.get(actions.size() - 1);
        assertEquals(ActionName.PAGE_CHANGED, changed.getName());
        assertEquals(2, changed.getParam(Action.ActionParam.PAGE_NUM));
        assertEquals(EDITION, changed.getParam(Action.ActionParam.EDITION_GUID));

        notify(ActionName.OPEN_PREVIOUS_PAGE);
        assertEquals(0, reader(activity).getCurrentPageIndex());
        // After paging back the pager holds two child views.
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void bookmarkedPageShowsInTheBookmarksListUntilRemoved() {
        ReaderEdition edition = download();
        openReader(edition, null);
        // Bookmarks the page currently shown, which is the first page (index 0).
        notify(ActionName.ADD_BOOKMARK);

        PSBookmarksFragment bookmarks = (PSBookmarksFragment) hostInActivity(PSBookmarksFragment.newInstance(edition));
        ViewGroup list = bookmarks.getView().findViewById(R.id.saved_list);
        // The list fills asynchronously. Its single row is titled "1", the one-based number of
        // page index 0.
        host.await(() -> list.getChildCount() == 1);
        TextView title = list.getChildAt(0).findViewById(R.id.bookmark_title);
        assertEquals("1", title.getText().toString());

        // A long click and then a click on the row, followed by the delete-selected button, remove
        // the bookmark. Once the list is empty, the none-available view shows.
        list.getChildAt(0).performLongClick();
        list.getChildAt(0).performClick();
        bookmarks.getView().findViewById(R.id.saved_deleteSelected).performClick();
        host.await(() -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, bookmarks.getView().findViewById(R.id.saved_noneAvailable).getVisibility());
    }

    @Test
    public void sharingAPageHandsOnAChooserWithTheMaskedLink() throws Exception {
        openReader(download(), null);
        // Masking is switched on before sharing, so the link in the text is the masked one.
        readerManager.getSharingManager().enableUrlMasking(true);
        // Clearing earlier started activities means the first intent found below comes from this
        // share.
        shadowOf(app).clearNextStartedActivities();
        readerManager.getActionManager().notify(new Action(ActionName.SHARE_PAGE, "test"));
        AtomicReference<Intent> started = new AtomicReference<>();
        // The share is prepared asynchronously. Each round sleeps 20 ms of real time and advances
        // the main looper 20 ms. At most 400 rounds run (about 8 s of sleep), stopping at the
        // first started activity.
        for (int i = 0; i < 400 && started.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            started.set(shadowOf(app).getNextStartedActivity());
        }

        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, started.get().getAction());
        Intent share = started.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text must end with the share link built from the edition guid and page number 1.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://share.reader.example/reader/share/" + EDITION + "/1"));
        // An attachment stream, not only text, goes with the share.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pageBrowserJumpsToTheTappedPage() {
        PSReaderContainerActivity activity = openReader(download(), null);
        notify(ActionName.OPEN_PAGEBROWSER);
        // The page browser opens asynchronously, so the test waits for its pages view to exist.
        host.await(() -> activity.findViewById(R.id.pageBrowser_pages) != null);
        ViewGroup sections = activity.findViewById(R.id.pageBrowser_sections);
        // The section at index 1 must be titled "Sport".
        assertEquals("Sport", ((TextView) sections.getChildAt(1)).getText().toString());

        ((ViewGroup) activity.findViewById(R.id.pageBrowser_pages)).getChildAt(1).performClick();
        // After the tap on the page at index 1, the browser closes (its pages view leaves the
        // hierarchy) and the reader moves to index 1.
        host.waitFor(50);
        assertNull(activity.findViewById(R.id.pageBrowser_pages));
        assertEquals(1, reader(activity).getCurrentPageIndex());
    }

    @Test
    public void articleReaderResizesTextSpeaksAndSavesTheArticle() throws Exception {
        // These options open one article as a popup instead of the page reader. The pageId is the
        // edition guid plus "-a1", on page 1, shown by PSPopupContainerActivity with the class
        // manager's popups fragment.
        ContentOptions options = new ContentOptions();
        options.pageType = "popup";
        options.pageId = EDITION + "-a1";
        options.pageNum = 1;
        options.activityClass = PSPopupContainerActivity.class;
        options.fragmentClass = readerManager.getClassManager().getPopupsClass();
        // The edition is fetched before loadReader is called with only its guid; the fetched value
        // itself is unused.
        ReaderEngineTest.<ReaderEdition>fetch(host, l -> readerManager.getContentManager().getEdition(EDITION, l));
        readerManager.loadReader(app, EDITION, options, null);
        // The test waits until the popup is on top and its WebView exists.
        host.await(() -> host.top() instanceof PSPopupContainerActivity && host.top().findViewById(R.id.webView) != null);
        PSPopupContainerActivity activity = (PSPopupContainerActivity) host.top();
        WebView webView = activity.findViewById(R.id.webView);
        // The article HTML reaches the WebView through loadDataWithBaseURL, which the shadow
        // records.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("The harbour bridge reopened"));

        notify(ActionName.FONT_ADJUSTER);
        ((SeekBar) activity.findViewById(R.id.fontadjuster_seekBar)).setProgress(2);
        // Seek bar progress 2 must give a WebView text zoom of 120.
        host.waitFor(50);
        assertEquals(120, webView.getSettings().getTextZoom());

        // Reflection reaches the popup's ttsPlayer and its mTextToSpeech. ShadowTextToSpeech only
        // keeps the init listener, so the test calls it with SUCCESS itself before playback can
        // start.
        Field player = com.sollario.reader_sdk.activity.popups.PopupContainerActivity.class.getDeclaredField("ttsPlayer");
        player.setAccessible(true);
        Field engine = player.getType().getDeclaredField("mTextToSpeech");
        engine.setAccessible(true);
        TextToSpeech tts = (TextToSpeech) engine.get(player.get(activity));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The TTS button is found in the header by its "tts" tag; play is then pressed.
        activity.findViewById(R.id.psreader_header).findViewWithTag("tts").performClick();
        activity.findViewById(R.id.imgPlay).performClick();
        host.waitFor(50);
        // The first text handed to the engine starts with the article's opening words.
        assertTrue(shadowOf(tts).getSpokenTextList().get(0).startsWith("The harbour bridge reopened"));
        activity.findViewById(R.id.imgPause).performClick();
        // Pausing sends an Action whose FLAG is false, and it must be the latest one recorded.
        assertEquals(false, actions.get(actions.size() - 1).getParam(Action.ActionParam.FLAG));

        // Pressing download saves the spoken audio asynchronously. TTS_SAVED carries the TTSData
        // whose guid the TTS manager must then report as saved.
        activity.findViewById(R.id.imgDownload).performClick();
        host.await(() -> seen(ActionName.TTS_SAVED));
        Action saved = actions.stream().filter(action -> action.getName() == ActionName.TTS_SAVED).findFirst().get();
        assertTrue(readerManager.getTTSManager().isTTSAudioSaved(((TTSData) saved.getParam(Action.ActionParam.TTS_DATA)).getGuid()));
    }

    @Test
    public void downloadedEditionsListDeletesTheSelectedEdition() {
        ReaderEdition edition = download();
        // The downloaded-editions list is hosted in a blank activity; the edition downloaded just
        // before must appear as its single row.
        Fragment downloads = hostInActivity(PSDownloadedEditionsFragment.newInstance(edition));
        ViewGroup list = downloads.getView().findViewById(R.id.saved_list);
        host.await(() -> list.getChildCount() == 1);
        assertEquals("Thursday 1 February 2024", ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_detail)).getText().toString());

        // Here only a long click comes before delete-selected. The edition must leave the edition
        // manager's downloads map, and then the list must be empty.
        list.getChildAt(0).performLongClick();
        downloads.getView().findViewById(R.id.saved_deleteSelected).performClick();
        host.await(() -> !readerManager.getEditionManager().getDownloads().containsKey(EDITION));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aPageWhoseContentIsMissingOrNotAPdfShowsTheErrorCard() {
        // A second edition is fetched without downloading. Its first page cannot be shown, so the
        // error card appears and the load listener's failed receives an exception.
        ReaderEdition edition = (ReaderEdition) ReaderEngineTest.<ReaderEdition>fetch(host, l -> readerManager.getContentManager().getEdition("ed-20240202", l));
        AtomicReference<ContentException> failure = new AtomicReference<>();
        PSReaderContainerActivity activity = openReader(edition, new ReaderLoadListener() {
            public void loaded() { }
            public void failed(ContentException e) { failure.set(e); }
        });
        // The error card is added asynchronously; its message must be the page_error_message
        // string.
        host.await(() -> activity.findViewById(R.id.errorCard_message) != null);
        assertEquals(activity.getString(R.string.page_error_message),
                ((TextView) activity.findViewById(R.id.errorCard_message)).getText().toString());
        assertNotNull(failure.get());

        // retried once bytes that are not a PDF are cached for the page
        String pdfUrl = readerManager.getEndpointManager().getPdfEndpoint(edition.getPages().get(0)).toString();
        // Bytes that are not a PDF are cached under the first page's PDF endpoint URL, with an
        // expiry 60 s ahead so they count as current when the retry reads the cache.
        CachedObject notAPdf = new CachedObject(pdfUrl, app.getCacheDir().getPath(), "not-a-pdf");
        notAPdf.data = "not a PDF".getBytes();
        notAPdf.setExpires(System.currentTimeMillis() + 60_000);
        readerManager.getCacheManager().addToCache(notAPdf, pdfUrl, null);
        // Clearing the earlier failure means the wait below ends only on a failure from the retry.
        failure.set(null);
        activity.findViewById(R.id.errorCard_retry).performClick();
        host.await(() -> failure.get() != null);
        // After the retry fails on the cached bytes, the error container is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_errorContainer).getVisibility());
    }

    @Test
    public void aWebPageThatFailsToLoadIsNotReportedLoaded() {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        // The URL goes to the fragment through its "url" argument; port 9 on the loopback address
        // is the page that cannot be reached.
        arguments.putString("url", "http://127.0.0.1:9/article");
        fragment.setArguments(arguments);
        List<Object> heard = new CopyOnWriteArrayList<>();
        fragment.setWebViewContentLoadListener(new LoadingCallback() {
            public void loaded(boolean loaded) { heard.add(loaded); }
            public void failed(ContentException e) { heard.add(e); }
        });
        hostInActivity(fragment);

        // what the WebView tells its client when the page's server can't be reached
        WebView webView = fragment.getWebView();
        String url = "http://127.0.0.1:9/article";
        // The dynamic proxy answers true to isForMainFrame and the URL to getUrl; every other
        // method answers null.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? Boolean.TRUE : method.getName().equals("getUrl") ? Uri.parse(url) : null);
        // The test plays the callbacks a WebView gives on a refused connection: a main-frame
        // ERROR_CONNECT error, then onPageFinished. The listener must get exactly one call, a
        // ContentException, and no loaded(true).
        webView.getWebViewClient().onReceivedError(webView, mainFrame, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        webView.getWebViewClient().onPageFinished(webView, url);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof ContentException);
    }
}
