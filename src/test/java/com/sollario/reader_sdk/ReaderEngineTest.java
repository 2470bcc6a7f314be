/*
 * Drives the reader SDK through ReaderManager as an app would: init with an API key, then its
 * content, edition and speech managers. Each asynchronous answer is caught in an AtomicReference
 * or list and waited for with host.await, so results are read only after the callbacks land. Every
 * test first calls init with an empty key, which clears the reader left by an earlier test.
 * download() is the shared path: a good key, the edition database ready, then a full edition fetch
 * that must end in a ReaderEdition.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.reader_sdk.component.object.db.dao.EditionDao;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataList;

import flutter.host.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader SDK's engine as the app starts and uses it, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEngineTest {
    /** Waits until the edition manager has heard from its database: only then does it keep download listeners. */
    public static void awaitEditionDatabase(Host host) {
        // Reflection reads the private mDownloadListeners field. A missing field fails the test
        // with an AssertionError instead of being taken as not ready.
        Object editions = ReaderManager.getInstance().getEditionManager();
        host.await(() -> {
            try {
                Field listeners = editions.getClass().getDeclaredField("mDownloadListeners");
                listeners.setAccessible(true);
                return listeners.get(editions) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Edition guid used by the download tests. Its page ids are this guid plus -p and the page
     * number, such as -p2.
     */
    private static final String EDITION = "ed-20240201";
    private final Host host = new Host(null);
    private Application app;

    @Before
    public void start() {
        host.start();
        app = RuntimeEnvironment.getApplication();
        ReaderManager.init(app, "", null);   // no key: forgets an earlier test's reader
    }


    /**
     * Returns the verdict that init delivers, true for an accepted key and false otherwise, after
     * waiting until the callback has set it.
     */
    private Boolean init(String apiKey) {
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        ReaderManager.init(app, apiKey, verdict::set);
        host.await(() -> verdict.get() != null);
        return verdict.get();
    }

    /** Collects an edition download's progress and its outcome. */
    private static class Progress implements IContentManager.IContentProgressListener {
        /**
         * CopyOnWriteArrayList and AtomicReference let the test thread read what the callbacks
         * write.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        /**
         * Holds either the delivered content or the ContentException, so a non-null value means
         * the download has ended.
         */
        final AtomicReference<Object> outcome = new AtomicReference<>();

        public void progressUpdate(String id, int value, PSDownloadState state) { progress.add(value); }
        public void deliverContent(IContent content) { outcome.set(content); }
        public void failed(ContentException e) { outcome.set(e); }
    }

    /**
     * Lets a test pass a content call as a lambda that receives the listener.
     */
    interface Fetch<T extends IContent> { void from(IContentManager.IContentListener<T> listener); }

    /** What a content call delivers: the content, or the ContentException. */
    static <T extends IContent> Object fetch(Host host, Fetch<T> fetch) {
        AtomicReference<Object> result = new AtomicReference<>();
        fetch.from(new IContentManager.IContentListener<T>() {
            public void deliverContent(T content) { result.set(content); }
            public void failed(ContentException e) { result.set(e); }
        });
        // Waits until either callback has run.
        host.await(() -> result.get() != null);
        return result.get();
    }

    /** Downloads the edition through a reader started with a good key. */
    private Progress download() {
        assertTrue(init("reader-key-1"));
        awaitEditionDatabase(host);
        Progress download = new Progress();
        // Fetches EDITION of publication pub-daily.
        ReaderManager.getInstance().getEditionManager().get(EDITION, "pub-daily", download);
        host.await(() -> download.outcome.get() != null);
        // The message shows the outcome, so the text of a ContentException appears when this
        // fails.
        assertTrue(String.valueOf(download.outcome.get()), download.outcome.get() instanceof ReaderEdition);
        return download;
    }

    @Test
    public void initChecksTheApiKeyAndGetConfigParsesTheConfig() {
        // An empty key and an unknown key both give false and leave no ReaderManager instance
        // behind.
        assertFalse(init(""));
        assertFalse(init("not-a-key"));
        assertNull(ReaderManager.getInstance());

        assertTrue(init("reader-key-1"));
        AtomicReference<Object> config = new AtomicReference<>();
        ReaderManager.getInstance().getContentManager().getConfig(new IContentManager.IContentListener<PSConfig>() {
            public void deliverContent(PSConfig content) { config.set(content); }
            public void failed(ContentException e) { config.set(e); }
        });
        host.await(() -> config.get() != null);
        PSConfig psConfig = (PSConfig) config.get();
        assertEquals("#102030", psConfig.reader.getSettings().backgroundColor);
        // The parsed config keeps the URL it was loaded from, which is the reader config URL
        // resource.
        assertEquals(host.top().getString(R.string.urls_reader_config), psConfig.getUrl());
    }

    @Test
    public void editionDownloadsToTheDatabaseAndIsRemoved() {
        Progress download = download();
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        // Progress ends at 100 and passes 50 along the way.
        assertEquals(100, (int) download.progress.get(download.progress.size() - 1));
        assertTrue(download.progress.contains(50));
        assertEquals(PSDownloadState.SUCCESS, editionManager.getState(EDITION));
        AtomicReference<BaseReaderPage> page = new AtomicReference<>();
        // Page ids are the edition guid plus -p and the page number.
        ReaderManager.getInstance().getContentManager().getPageFromDb(EDITION + "-p2", new IContentManager.IContentListener<BaseReaderPage>() {
            public void deliverContent(BaseReaderPage content) { page.set(content); }
            public void failed(ContentException e) { }
        });
        host.await(() -> page.get() != null);
        // The downloaded page is marked as coming from the zip, and its full path leads to the
        // extracted p2.pdf.
        assertTrue(page.get().isFromZip());
        File pdf = new File(page.get().getFullPath());
        assertEquals("p2.pdf", pdf.getName());
        assertTrue(pdf.isFile());

        AtomicReference<Object> removed = new AtomicReference<>();
        editionManager.remove(EDITION, new IContentManager.IContentListener<ReaderEdition>() {
            public void deliverContent(ReaderEdition content) { removed.set(content); }
            public void failed(ContentException e) { removed.set(e); }
        });
        // Waits both for the callback and for the edition to leave getDownloads.
        host.await(() -> removed.get() != null && !editionManager.getDownloads().containsKey(EDITION));
        assertFalse(((ReaderEdition) removed.get()).isDownloaded());
        // Deletion of the page folder is awaited separately, after the removal has answered.
        host.await(() -> !pdf.getParentFile().exists());
    }

    @Test
    public void removingAnEditionKeepsItsBookmarkedPageAndAnswersOnce() {
        download();
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        IContentManager contentManager = ReaderManager.getInstance().getContentManager();
        BaseReaderPage page = (BaseReaderPage) ReaderEngineTest.<BaseReaderPage>fetch(host, l -> contentManager.getPageFromDb(EDITION + "-p1", l));
        File pdf = new File(page.getFullPath());
        // Moving a page into its own content folder answers with the page and leaves its file in
        // place.
        assertTrue(fetch(host, l -> contentManager.moveContent(page, page.getContentDir(), l)) instanceof BaseReaderPage);
        assertTrue(pdf.isFile());   // moved into the folder it is in: still there
        // The bookmark is saved to the database before the edition is removed.
        page.setIsBookmarked(true);
        fetch(host, l -> contentManager.updatePage(page, l));

        List<Object> removed = new CopyOnWriteArrayList<>();
        editionManager.remove(EDITION, new IContentManager.IContentListener<ReaderEdition>() {
            public void deliverContent(ReaderEdition content) { removed.add(content); }
            public void failed(ContentException e) { removed.add(e); }
        });
        host.await(() -> !removed.isEmpty() && !editionManager.getDownloads().containsKey(EDITION));
        // The extra 500 ms gives a second, late callback time to be counted.
        host.waitFor(500);
        // Exactly one answer, a ReaderEdition, and the bookmarked page's pdf still exists after
        // removal.
        assertEquals(1, removed.size());
        assertTrue(removed.get(0) instanceof ReaderEdition);
        assertTrue(pdf.isFile());
    }

    @Test
    public void deleteDownloadEntryDeletesTheRowItReturns() {
        // Uses the database directly, with no init, so only the DAO is under test.
        EditionDao dao = EditionDatabase.create(app).editionDao();
        DownloadEntry entry = new DownloadEntry();
        entry.setEditionGuid(EDITION);
        entry.setState(PSDownloadState.FAILURE);
        dao.insert(entry);

        // deleteDownloadEntry returns the row it deleted, and a lookup afterwards finds nothing.
        assertEquals(EDITION, dao.deleteDownloadEntry(EDITION).getEditionGuid());
        assertNull(dao.getDownloadEntry(EDITION));
    }

    @Test
    public void savedSpeechListSkipsAFileThatIsNotSpeechData() throws Exception {
        assertTrue(init("reader-key-1"));
        // Saved speech data lives in TTSAudio under the app's files folder. The second file is
        // JSON cut off in the middle of a string.
        File folder = new File(app.getFilesDir(), "TTSAudio");
        folder.mkdirs();
        Files.write(new File(folder, "saved").toPath(), "{\"guid\": \"saved\", \"paragraphs\": [\"One\"]}".getBytes("UTF-8"));
        Files.write(new File(folder, "cut-short").toPath(), "{\"guid\": \"cut-short\", \"paragraphs\": [\"One".getBytes("UTF-8"));

        TTSDataList list = (TTSDataList) ReaderEngineTest.<TTSDataList>fetch(host, l -> ReaderManager.getInstance().getTTSManager().getAllSavedTTS(l));
        // Only the complete file is listed; the cut one is skipped and does not fail the whole
        // call.
        assertEquals(1, list.getTtsData().size());
        assertEquals("saved", list.getTtsData().get(0).getGuid());
    }

    @Test
    public void aMissingOrUnreadableEditionEndsInFailure() {
        assertTrue(init("reader-key-1"));
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        awaitEditionDatabase(host);
        Progress download = new Progress();
        // A guid with no edition behind it ends in a ContentException, and its download state
        // settles at FAILURE.
        editionManager.get("ed-missing", "pub-daily", download);
        host.await(() -> download.outcome.get() != null);

        assertTrue(download.outcome.get() instanceof ContentException);
        host.await(() -> editionManager.getState("ed-missing") == PSDownloadState.FAILURE);

        Progress withManifest = new Progress();   // its zip holds a manifest.json
        editionManager.get("ed-20240131", "pub-daily", withManifest);
        host.await(() -> withManifest.outcome.get() != null);
        // A zip holding a manifest.json ends in a ContentException instead of a ReaderEdition.
        assertTrue(withManifest.outcome.get() instanceof ContentException);

        // Requesting the edition with the popup page type and an article JSON as the additional
        // URL also ends in a ContentException.
        ContentOptions articleAsPopupList = new ContentOptions();
        articleAsPopupList.pageType = "popup";
        articleAsPopupList.additionalUrl = "http://127.0.0.1:8089/reader/editions/" + EDITION + "/a1.json";
        assertTrue(ReaderEngineTest.<ReaderEdition>fetch(host, l -> ReaderManager.getInstance().getContentManager().getEdition(EDITION, articleAsPopupList, l)) instanceof ContentException);
    }
}
