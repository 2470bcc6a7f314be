/*
 * Calls the "Reader" and "AutoDownload" channels as Dart would, against a content server that
 * ContentServer.stop() can take down. It checks API key setup, download progress, listing and
 * deleting downloads and bookmarks, and the reader screens with their events. It also covers
 * metering, saved TTS audio, the ReaderView view and an autodownload push. Tests build on each
 * other's helpers: ready() sets the key and waits for the database, downloadAgain() waits for a
 * progress percent, and open() adds loadedition on top of a finished download. sent() matches Dart
 * log lines by prefix and substring, and host.await waits until such a line shows up.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.activities.FlutterPopupsReaderContainerActivity;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.metering.UserMetering;

import com.sollario.reader_sdk.ReaderEngineTest;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;

import flutter.host.ContentServer;
import flutter.host.Host;
import flutter.host.PrintSpooler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "Reader" and "AutoDownload" channels, called as the Dart UI calls them, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderChannelsTest {
    /**
     * The edition that downloads and opens use unless a test names another guid.
     */
    private static final String EDITION = "ed-20240201";
    private final Host host = new Host(System.out);
    /**
     * Tapping bar items goes through this field, so they still work once share or print screens
     * sit above the reader.
     */
    private Activity reader;   // the reader screen that open() showed; share and print put other screens above it

    @Before
    public void start() {
        UserMetering.maxPageCount = 0;   // statics outlive a test here
        host.start();
    }


    private boolean sent(String prefix, String part) {
        // True if any Dart log line starts with the prefix and contains the part anywhere.
        return host.dartLog.stream().anyMatch(l -> l.startsWith(prefix) && l.contains(part));
    }

    /** Sets the API key on this channel and lets the reader open its database. */
    private void ready(String channel) {
        // The reply is not checked; setApiKeyAcceptsAGoodKeyOnly shows that an empty key answers
        // "success false".
        host.call(channel, "setApiKey", Map.of("api", ""), 5000);   // forgets an earlier test's reader
        assertEquals("success true", host.call(channel, "setApiKey", Map.of("api", "reader-key-1"), 5000).text());
        // Downloads are started only after the edition database is ready.
        ReaderEngineTest.awaitEditionDatabase(host);
    }

    private void download(String channel, String edition, String percent) {
        ready(channel);
        downloadAgain(channel, edition, percent);
    }

    /** Asks for the download with the reader as it is. */
    private void downloadAgain(String channel, String edition, String percent) {
        assertEquals("success true", host.call(channel, "downloadedition", Map.of("pubguid", "pub-daily", "editionguid", edition), 0).text());
        // Progress comes as "invoke Channel<guid> progress<guid>", so this edition's lines start
        // "invoke Channeled-20240201 progressed-20240201". Percent 100 ends a download and -1
        // marks failure.
        host.await(() -> sent("invoke Channel" + edition + " progress" + edition, "\"percent\":" + percent));
    }

    /** Downloads the edition and opens it with these loadedition arguments. */
    private void open(Map<String, Object> extra, Class<?> screen, String loaded) {
        download("Reader", EDITION, "100");
        // A HashMap lets extra override these defaults, as the metering test does with
        // hasMetering; Map.of alone could not be changed.
        Map<String, Object> args = new HashMap<>(Map.of("editionguid", EDITION, "hasMetering", false, "fixnavbars", true,
                "hideToolbarOnEditionPinchToZoom", false, "page", 1));
        args.putAll(extra);
        assertEquals("success true", host.call("Reader", "loadedition", args, 5000).text());
        // The wait needs both the expected screen on top and the loaded event naming the edition,
        // as either can come first.
        host.await(() -> screen.isInstance(host.top()) && sent("invoke Reader " + loaded, EDITION));
        reader = host.top();
    }

    private void tapBar(int bar, String item) {
        // Bar items are found by their view tag, and the short wait gives the click time to act.
        reader.findViewById(bar).findViewWithTag(item).performClick();
        host.waitFor(50);
    }

    @Test
    public void setApiKeyAcceptsAGoodKeyOnly() {
        assertEquals("success false", host.call("Reader", "setApiKey", Map.of("api", ""), 5000).text());
        assertEquals("success true", host.call("Reader", "setApiKey", Map.of("api", "reader-key-1"), 5000).text());
        assertEquals("success []", host.call("Reader", "init", null, 1000).text());
    }

    @Test
    public void downloadedEditionIsListedUntilDeleted() {
        download("Reader", EDITION, "100");
        String downloads = host.call("Reader", "downloads", null, 3000).text();
        // The reply names the publication "pubGUID", while the request used "pubguid".
        assertTrue(downloads, downloads.contains("\"editionguid\":\"" + EDITION + "\"") && downloads.contains("\"pubGUID\":\"pub-daily\""));

        Map<String, Object> edition = Map.of("editionguid", EDITION, "publicationGuid", "pub-daily");
        assertEquals("success true", host.call("Reader", "deletedownloadedition", Map.of("editionJson", edition), 3000).text());
        // Polled, because the edition can still be listed right after the delete replies.
        host.await(() -> host.call("Reader", "downloads", null, 3000).text().equals("success []"));
    }

    @Test
    public void autoDownloadDownloadsTheEdition() {
        // AutoDownload's init answers with an empty list before any key is set.
        assertEquals("success []", host.call("AutoDownload", "init", null, 1000).text());
        download("AutoDownload", EDITION, "100");
    }

    @Test
    public void anEditionDownloadedAgainReachesAHundredAgain() {
        download("Reader", EDITION, "100");
        // Clearing the log makes the wait below see only the second download's 100, not the first
        // one's.
        host.dartLog.clear();
        downloadAgain("Reader", EDITION, "100");
    }

    @Test
    public void withBothChannelsStartedADownloadReachesAHundredAndIsListed() {
        ready("Reader");
        // With keys set on both channels, a download asked for on Reader must still reach 100 and
        // be listed.
        assertEquals("success true", host.call("AutoDownload", "setApiKey", Map.of("api", "reader-key-1"), 5000).text());
        downloadAgain("Reader", EDITION, "100");
        host.await(() -> host.call("Reader", "downloads", null, 3000).text().contains("\"editionguid\":\"" + EDITION + "\""));
    }

    @Test
    public void aBadEditionEndsInFailureProgress() {
        // An unknown edition's progress ends at -1.
        download("Reader", "ed-nope", "-1");
    }

    @Test
    public void withTheServerUnreachableADownloadOnEitherChannelEndsInFailureProgress() {
        ready("Reader");
        assertEquals("success true", host.call("AutoDownload", "setApiKey", Map.of("api", "reader-key-1"), 5000).text());
        ContentServer.stop();
        host.call("Reader", "downloadedition", Map.of("pubguid", "pub-daily", "editionguid", EDITION), 0);
        host.call("AutoDownload", "downloadedition", Map.of("pubguid", "pub-daily", "editionguid", "ed-20240202"), 0);
        // Each channel reports failure for its own edition: "Channeled-20240202" is "Channel"
        // followed by that guid.
        host.await(() -> sent("invoke Channel" + EDITION, "\"percent\":-1") && sent("invoke Channeled-20240202", "\"percent\":-1"));
    }

    @Test
    public void loadeditionOpensTheEditionReaderWhoseActionsComeBackAsEvents() {
        open(Map.of(), FlutterReaderContainerActivity.class, "editionLoaded");
        assertTrue(sent("invoke Reader editionLoaded", "\"editionDate\":\"Thursday 1 February 2024\""));
        ((ViewPager) host.top().findViewById(R.id.readerPager)).setCurrentItem(1);
        // The page number is 1-based and sent as a string, so pager item 1 gives "2".
        host.await(() -> sent("invoke Reader pageChanged", "\"pageNumber\":\"2\""));
        ((ViewPager) host.top().findViewById(R.id.readerPager)).setCurrentItem(0);
        // Counting jobs first means the later wait only needs one new print job.
        int printed = PrintSpooler.jobs.size();
        tapBar(R.id.psreader_footer, "save");
        tapBar(R.id.psreader_footer, "sharePage");
        tapBar(R.id.psreader_footer, "print");
        // save sends bookmarkState as the string "true", share sends the page's section, and print
        // sends its navigation name.
        host.await(() -> sent("invoke Reader save", "\"bookmarkState\":\"true\"") && sent("invoke Reader share", "\"pageSection\":\"News\"")
                && sent("invoke Reader print", "\"navigationName\":\"print\""));
        host.await(() -> PrintSpooler.jobs.size() > printed);
        while (!(host.top() instanceof MainActivity)) host.back();   // the share and print screens, then the reader
        // isMetering is false because the reader was opened with hasMetering false.
        host.await(() -> sent("invoke Reader closeReader", "\"isMetering\":false"));
    }

    @Test
    public void bookmarksListsASavedPageUntilDeleted() {
        open(Map.of(), FlutterReaderContainerActivity.class, "editionLoaded");
        tapBar(R.id.psreader_footer, "save");
        String bookmarks = "";
        // Polls up to 20 times; the saved page's id is the edition guid plus "-p1".
        for (int i = 0; i < 20 && !bookmarks.contains(EDITION + "-p1"); i++) bookmarks = host.call("Reader", "bookmarks", null, 1000).text();
        assertTrue(bookmarks, bookmarks.contains("\"pageId\":\"ed-20240201-p1\"") && bookmarks.contains("\"type\":\"replica\""));

        // clearAll false asks to delete only this page's bookmark.
        Map<String, Object> args = Map.of("pageId", "ed-20240201-p1", "page", 1, "editionguid", EDITION, "clearAll", false);
        assertEquals("success true", host.call("Reader", "deletebookmark", args, 3000).text());
        host.await(() -> host.call("Reader", "bookmarks", null, 3000).text().equals("success []"));
    }

    @Test
    public void bookmarksOfAnEditionThatTheServerNoLongerHasAnswerAnEmptyList() {
        ready("Reader");
        // A bookmarked page of an edition the server does not have is written straight into the
        // database, and bookmarks must still answer with an empty list.
        ReaderPage page = new ReaderPage();
        page.setId("ed-20230101-p1");
        page.setEditionGuid("ed-20230101");
        page.setPageType("normal");
        page.setIsBookmarked(true);
        EditionDatabase.create(RuntimeEnvironment.getApplication()).contentDao().insertPages(List.of(page));
        assertEquals("success []", host.call("Reader", "bookmarks", null, 3000).text());
    }

    @Test
    public void meteringClosesTheReaderPastMaxPages() {
        // With maxPages 1, moving to the second page closes the reader, and closeReader reports
        // isMetering true.
        open(Map.of("hasMetering", true, "metering", "{}", "maxPages", 1, "meteringEnabled", false), FlutterReaderContainerActivity.class, "editionLoaded");
        ((ViewPager) host.top().findViewById(R.id.readerPager)).setCurrentItem(1);
        host.await(() -> sent("invoke Reader closeReader", "\"isMetering\":true"));
    }

    @Test
    public void articleReaderSendsTtsEventsAndItsSavedAudioCanBeDeleted() {
        // launcharticleview opens the popups reader, whose first event is
        // editionArticlePageChanged.
        open(Map.of("launcharticleview", true, "ttsEnabled", true), FlutterPopupsReaderContainerActivity.class, "editionArticlePageChanged");
        tapBar(R.id.psreader_header, "tts");
        host.await(() -> sent("invoke Reader toggleTTSDialog", "{\"isVisible\":true}"));
        host.top().findViewById(R.id.imgDownload).performClick();
        host.await(() -> sent("invoke Reader saveTTS", "ttsData"));
        String saved = host.dartLog.get(host.dartLog.size() - 1);
        // The TTS data sits as an escaped string inside the log line, so the guid appears as
        // guid\":\"value. The regex captures up to the next backslash.
        Map<String, Object> guid = Map.of("guid", saved.replaceAll(".*guid\\\\\":\\\\\"([^\\\\]+).*", "$1"));
        assertEquals("success true", host.call("Reader", "deleteSaveTTS", guid, 3000).text());
        // Deleting the same guid a second time answers false.
        assertEquals("success false", host.call("Reader", "deleteSaveTTS", guid, 3000).text());
    }

    @Test
    public void readerViewOpensThePublicationsLatestEdition() {
        ready("Reader");
        host.view("ReaderView", new HashMap<>());
        host.await(() -> host.top() instanceof PSReaderContainerActivity);
        // The empty arguments name no edition, yet the reader gets "ed-20240202" as
        // arg_courier_id.
        assertEquals("ed-20240202", host.top().getIntent().getStringExtra("arg_courier_id"));
    }

    @Test
    public void autodownloadPushWhileInTheBackgroundDownloadsTheEdition() throws Exception {
        ready("Reader");
        // The app goes to the background before the push arrives.
        host.home();
        // autodownload is the string "true", not a boolean.
        host.push(Map.of("autodownload", "true", "pubguid", "pub-daily", "editionguid", EDITION));
        host.await(() -> sent("invoke Channel" + EDITION + " progress" + EDITION, "\"percent\":100"));
    }
}
