package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.IEditionManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import flutter.host.Host;

import java.io.File;
import java.lang.reflect.Field;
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

    private static final String EDITION = "ed-20240201";
    private final Host host = new Host(null);
    private Application app;

    @Before
    public void start() {
        host.start();
        app = RuntimeEnvironment.getApplication();
        ReaderManager.init(app, "", null);   // no key: forgets an earlier test's reader
    }


    private Boolean init(String apiKey) {
        AtomicReference<Boolean> verdict = new AtomicReference<>();
        ReaderManager.init(app, apiKey, verdict::set);
        host.await(() -> verdict.get() != null);
        return verdict.get();
    }

    /** Collects an edition download's progress and its outcome. */
    private static class Progress implements IContentManager.IContentProgressListener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final AtomicReference<Object> outcome = new AtomicReference<>();

        public void progressUpdate(String id, int value, PSDownloadState state) { progress.add(value); }
        public void deliverContent(IContent content) { outcome.set(content); }
        public void failed(ContentException e) { outcome.set(e); }
    }

    @Test
    public void initChecksTheApiKeyAndGetConfigParsesTheConfig() {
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
        assertEquals(host.top().getString(R.string.urls_reader_config), psConfig.getUrl());
    }

    @Test
    public void editionDownloadsToTheDatabaseAndIsRemoved() {
        assertTrue(init("reader-key-1"));
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        awaitEditionDatabase(host);
        Progress download = new Progress();
        editionManager.get(EDITION, "pub-daily", download);
        host.await(() -> download.outcome.get() != null);

        assertTrue(String.valueOf(download.outcome.get()), download.outcome.get() instanceof ReaderEdition);
        assertEquals(100, (int) download.progress.get(download.progress.size() - 1));
        assertTrue(download.progress.contains(50));
        assertEquals(PSDownloadState.SUCCESS, editionManager.getState(EDITION));
        AtomicReference<BaseReaderPage> page = new AtomicReference<>();
        ReaderManager.getInstance().getContentManager().getPageFromDb(EDITION + "-p2", new IContentManager.IContentListener<BaseReaderPage>() {
            public void deliverContent(BaseReaderPage content) { page.set(content); }
            public void failed(ContentException e) { }
        });
        host.await(() -> page.get() != null);
        assertTrue(page.get().isFromZip());
        File pdf = new File(page.get().getFullPath());
        assertEquals("p2.pdf", pdf.getName());
        assertTrue(pdf.isFile());

        AtomicReference<Object> removed = new AtomicReference<>();
        editionManager.remove(EDITION, new IContentManager.IContentListener<ReaderEdition>() {
            public void deliverContent(ReaderEdition content) { removed.set(content); }
            public void failed(ContentException e) { removed.set(e); }
        });
        host.await(() -> removed.get() != null && !editionManager.getDownloads().containsKey(EDITION));
        assertFalse(((ReaderEdition) removed.get()).isDownloaded());
        host.await(() -> !pdf.getParentFile().exists());
    }

    @Test
    public void aMissingEditionEndsInFailure() {
        assertTrue(init("reader-key-1"));
        IEditionManager editionManager = ReaderManager.getInstance().getEditionManager();
        awaitEditionDatabase(host);
        Progress download = new Progress();
        editionManager.get("ed-missing", "pub-daily", download);
        host.await(() -> download.outcome.get() != null);

        assertTrue(download.outcome.get() instanceof ContentException);
        host.await(() -> editionManager.getState("ed-missing") == PSDownloadState.FAILURE);
    }
}
