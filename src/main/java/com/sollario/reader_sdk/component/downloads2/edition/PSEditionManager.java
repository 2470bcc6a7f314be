/*
 * Moves each edition download through a state machine kept in the edition database. Every step
 * writes a DownloadEntry with a new PSDownloadState, and the observer set up in the constructor
 * copies changed rows into mDownloads, reloads the edition with its articles and calls
 * onDownloadStateChanged, which runs the work for that state and writes the next one. A normal run
 * goes QUEUED, then any states reported while downloading, then DOWNLOADED (zip copied to the
 * requested path), EXTRACTING, EXTRACTED, PROCESSING (pages and articles registered in the cache)
 * and SUCCESS; errors write FAILURE. Progress listeners are kept per edition GUID and receive one
 * 0–100 figure: download reports fill 0–50, unzipping 50–75 and cache processing 75–100. Removal
 * keeps bookmarked or downloaded content, moves the rest, counts the callbacks down, then deletes
 * directories and writes DELETED.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.httputils.filemanager.PS_UnZipper.PS_UnZipListener;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener;
import com.sollario.reader_sdk.component.content.IContentManager.IContentProgressListener;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager.CacheDaoListener;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * One instance holds the listener map, the entry map and the progress counters, and these are
 * shared by every edition it handles.
 */
public class PSEditionManager implements IEditionManager {

    private static final String TAG = "PS_" + PSEditionManager.class.getSimpleName();
    private Application mApplication;
    /**
     * Progress listeners keyed by edition GUID. It stays null until the database observer first
     * fires, and addDownloadListener does nothing until then. A list can hold null placeholders
     * and duplicates.
     */
    private HashMap<String, ArrayList<IContentProgressListener>> mDownloadListeners;
    /**
     * Latest DownloadEntry per edition GUID. Only updateDownloadsMap fills it, from database
     * emissions, and removeEntry trims it. It is null before the first emission, and getDownloads
     * returns that null as is.
     */
    private ConcurrentHashMap<String, DownloadEntry> mDownloads;
    /**
     * Pages plus articles of the edition being processed. processPagesArticles sets it and
     * onContentReceived uses it as the total for the 75–100 band. There is one value for the whole
     * manager, not one per edition.
     */
    private int totalSemiphoreCtn = 0;
    private IEndpointManager mEndpointManager;
    private IPathManager mPathManager;
    private EditionDatabase mEditionDatabase;
    /**
     * File count from the unzipper, used as the divisor for extraction progress. deleteEditionZip
     * resets it, together with oldProgress, to -1.
     */
    private int totalFiles;
    private int oldProgress;
    private ICacheManager mCacheManager;
    private ReaderManager mReaderManager;

    /**
     * All setup runs in one try block, so an exception from ReaderManager, the database or the
     * observer is only printed and leaves the fields after it unassigned.
     */
    public PSEditionManager(Application application, IPathManager pathManager) {
        mApplication = application;

        try {

            mReaderManager = ReaderManager.getInstance();
            mEditionDatabase = EditionDatabase.create(application);
            // observeForever keeps this observer for the life of the LiveData and, as LiveData
            // requires, must be called on the main thread. Each emission, the first included,
            // creates the listener map if needed and reconciles the whole list into mDownloads.
            mEditionDatabase.editionDao().getDistinctEntries().observeForever(list -> {
                if (mDownloadListeners == null) {
                    mDownloadListeners = new HashMap<>();
                }
                updateDownloadsMap(list);
            });
            mPathManager = pathManager;
            mEndpointManager = mReaderManager.getEndpointManager();
            mCacheManager = mReaderManager.getCacheManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteEditionZip(IContent zip) {
        // Resets the extraction trackers so the next unzip starts from scratch. A missing file is
        // skipped, and the result of delete is not checked.
        totalFiles = -1;
        oldProgress = -1;
        File file = FileUtils.getFile(zip.getFullPath());
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void get(String id, String publicationGuid, IContentProgressListener listener) {
        get(id, publicationGuid, new ContentOptions(), listener);
    }

    /**
     * Builds an edition with only the GUID and publication id; the rest is loaded later by
     * updateDownloadsMap through the content manager.
     */
    public void get(String id, String publicationGuid, ContentOptions options, IContentProgressListener listener) {
        ReaderEdition edition = new ReaderEdition();
        edition.setEditionGuid(id);
        edition.setPublicationId(publicationGuid);

        get(edition, options, listener);
    }

    @Override
    public void get(ReaderEdition edition, IContentProgressListener editionListener) {
        get(edition, new ContentOptions(), editionListener);
    }

    /**
     * Entry point for a download request. It either delivers an edition that is already downloaded
     * or writes a QUEUED entry, and the database observer then takes the request on.
     */
    @Override
    public void get(ReaderEdition edition, ContentOptions options, IContentProgressListener editionListener) {
        // A rejected edition only gets a failure with INVALID_EDITION, and only when a listener is
        // given. No entry is written.
        if (edition == null || TextUtils.isEmpty(edition.getId())) {
            if (editionListener != null) {
                editionListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        } else {
            // The listener is registered first so that it receives the delivery or the progress
            // from either branch below.
            addDownloadListener(edition.getEditionGuid(), editionListener);

            PSDownloadState state = getState(edition.getEditionGuid());
            // If the edition is already downloaded, the SUCCESS branch of onDownloadStateChanged
            // runs at once: it looks up the cached zip and delivers the edition to every listener.
            // Otherwise a QUEUED entry is written, and the observer starts the download when that
            // row arrives.
            if (matchesState(state, PSDownloadState.SUCCESS)) {
                onDownloadStateChanged(edition);
            } else {
                // Defaults are filled only where the caller left a field empty or null. The
                // options object passed in is changed in place and stored with the entry.
                if (TextUtils.isEmpty(options.requestedPath)) {
                    options.requestedPath = mPathManager.getUpdatedPathForContent(edition);
                }

                if (options.bookmarked == null) {
                    options.bookmarked = !edition.isBookmarked();
                }

                if (options.downloaded == null) {
                    options.downloaded = !edition.isDownloaded();
                }
                addEntry(edition.getEditionGuid(), PSDownloadState.QUEUED, options);
            }
        }
    }

    /**
     * Sends a DOWNLOAD_EDITION_STARTED action, shows a toast and reports 0% with the currently
     * stored state, then passes the zip URL to the content manager. An empty zip URL fails with
     * INVALID_URL, and only a non-null listener is told.
     */
    @Override
    public void download(ReaderEdition edition, ContentOptions options, IContentProgressListener listener) {
        String zipUrl = edition.getZipUrl();
        if (!TextUtils.isEmpty(zipUrl)) {
            Action action = new Action(Action.ActionName.DOWNLOAD_EDITION_STARTED, TAG);
            action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.ACTIVE);
            action.addParam(Action.ActionParam.EDITION_GUID, edition.getEditionGuid());

            mReaderManager.getActionManager().notify(action);
            PSUtils.displayToast(mApplication, mApplication.getString(R.string.downloadManager_downloadingEdition));

            if (listener != null) {
                // The first argument is the zip URL; the listener built in onDownloadStateChanged
                // passes it on as the URL of each progress notification.
                listener.progressUpdate(zipUrl, 0, getState(edition.getEditionGuid()));
            }

            mReaderManager.getContentManager().getZip(zipUrl, options, listener);
        } else if (listener != null) {
            listener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
        }
    }

    /**
     * Unzips the edition zip into its content directory and turns the unzip callbacks into
     * progress and state: setTotal stores the file count, setCurrent reports progress, unZipError
     * goes to onExtractionFailure, and finishedSuccessfully writes EXTRACTED. An exception while
     * setting up is only printed.
     */
    protected void extractZipFile(ReaderEdition edition, IContent zip) {
        try {
            //1.  Send zip for extraction
            PS_UnZipListener unzipListener = new PS_UnZipListener() {

                @Override
                public void setTotal(int total) {
                    try {
                        totalFiles = total;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void setCurrent(int current) {
                    try {
                        if (oldProgress != current) {
                            String editionId = edition.getEditionGuid();
                            PSDownloadState state = getState(editionId);
                            // Maps files unzipped into the 50–75 band. For example, 40 of 80 files
                            // gives 50%; 50 / 4 = 12.5, truncated to 12, plus 50 gives 62.
                            int percentComplete = (int) (((double) current / (double) totalFiles) * 100d);
                            percentComplete = (int) ((double) percentComplete / 4) + 50;

                            notifyDownloadProgressUpdate(editionId, edition.getZipUrl(), percentComplete, state);
                            oldProgress = (int) (((double) current / (double) totalFiles) * 100d);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void unZipError(Exception e) {
                    e.printStackTrace();
                    onExtractionFailure(zip, edition, e);
                }

                @Override
                public void progressBarMax(int max) {
                }

                @Override
                public void progressBarUpdate(int progress) {
                }

                @Override
                public void finishedSuccessfully() {
                    // This does not call onExtractionSuccess directly. The EXTRACTED row reaches
                    // it through the database observer and onDownloadStateChanged.
                    addEntry(edition.getEditionGuid(), PSDownloadState.EXTRACTED);
                }
            };

            PS_UnZipper unzipper = new PS_UnZipper("", zip.getFullPath(), zip.getContentDir(), unzipListener);
            unzipper.unzip();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for the EXTRACTED state. If the content directory exists it reports 75% and writes
     * PROCESSING; otherwise, or on an exception, the download fails.
     */
    public void onExtractionSuccess(String contentDir, IContent zip, ReaderEdition edition) {
        //1. Send notification that extraction was successful and processing is about to begin.
        try {
            File zipDir = new File(contentDir);
            if (zipDir.exists()) {
                String editionGuid = edition.getEditionGuid();
                notifyDownloadProgressUpdate(editionGuid, edition.getUrl(), 75, getState(editionGuid));
                addEntry(editionGuid, PSDownloadState.PROCESSING);
            } else {
                onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            }
        } catch (Exception e) {
            onDownloadFailure(zip, edition, e);
        }

    }

    /**
     * Runs for the PROCESSING state with the unzipped directory. It loads the edition with its
     * pages through the content manager, then the articles, and passes both to
     * processPagesArticles. If the articles fail to load, it continues with the pages alone. If
     * the edition fails to load, only the listeners are told.
     */
    public void processDownload(String zipLocation, IContent zip, String editionGuid) {

        File zipDir = new File(zipLocation);
        if (zipDir.exists()) {
            boolean valid;
            try {
                // The manifest path is joined by plain string concatenation, so it lies inside
                // zipLocation only when zipLocation ends with a separator.
                valid = FileUtils.directoryContains(zipDir, new File(zipLocation + "manifest.json"));
            } catch (IOException e) {
                e.printStackTrace();
                valid = false;
            }

            if (!valid) {

                // These options point the content manager at the unzipped directory, ask it to
                // move the content and mark it as downloaded.
                ContentOptions options = new ContentOptions();
                options.requestedPath = zipLocation;
                options.forceMove = true;
                options.downloaded = true;

                IContentListener<ReaderEdition> editionListener = new IContentListener<ReaderEdition>() {
                    @Override
                    public void deliverContent(ReaderEdition editionWithPages) {
                        IContentListener<ReaderEdition> articlesListener = new IContentListener<ReaderEdition>() {
                            @Override
                            public void deliverContent(ReaderEdition articlesFromZip) {
                                editionWithPages.setArticles(articlesFromZip.getArticles());

                                processPagesArticles(zipLocation, zip, editionGuid, editionWithPages);
                            }

                            @Override
                            public void failed(ContentException e) {
                                processPagesArticles(zipLocation, zip, editionGuid, editionWithPages);
                            }
                        };

                        mReaderManager.getContentManager().getEditionArticlesOnly(editionWithPages, articlesListener);
                    }

                    @Override
                    public void failed(ContentException e) {
                        // This path notifies the listeners but writes no FAILURE entry and keeps
                        // them registered.
                        notifyDownloadFailure(editionGuid, e);
                    }
                };

                mReaderManager.getContentManager().getEdition(editionGuid, options, editionListener);
            } else {
                ReaderEdition edition = new ReaderEdition();
                edition.setId(editionGuid);
                onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            }
        } else {
            ReaderEdition edition = new ReaderEdition();
            edition.setId(editionGuid);
            onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
        }


    }

    /**
     * Registers each page and article file from the unzipped directory with the cache manager. It
     * counts down one callback per page and one per article; when the count reaches zero,
     * onContentReceived finishes the download.
     */
    public void processPagesArticles(String zipLocation, IContent zip, String editionGuid, ReaderEdition editionWithPages) {

        try {

            // Shared listener for the lookups that do not count toward completion, the page images
            // and page XML. It only logs, and only in debug builds; a message that is a URL is
            // reworded into a not-found message.
            CacheDaoListener zipLookupListener = new CacheDaoListener() {
                @Override
                public void success(CachedObject cachedObject) {

                    if (PSUtils.isDebug()) {
                        Log.d(TAG, "zip contains: " + cachedObject.getUrl());
                    }
                }

                @Override
                public void failure(String message) {
                    if (PSUtils.isDebug()) {
                        if (PSUtils.isValidUrl(message)) {
                            message = "Entry for: " + message + " was not found " + "in the zip";
                        }
                        Log.e(TAG, message);
                    }
                }
            };

            // The count is pages plus articles; for example, 12 pages and 30 articles give 42.
            // With neither list present it stays 0, so no callback reaches onContentReceived and
            // no SUCCESS is written from here.
            final AtomicInteger semaphoreCount = new AtomicInteger();
            IContentManager contentManager = mReaderManager.getContentManager();

            final List<? extends BaseReaderPage> pages = editionWithPages.getPages();
            final List<? extends BaseReaderPage> articles = editionWithPages.getArticles();

            if (pages != null) {
                semaphoreCount.addAndGet(pages.size());
            }

            if (articles != null) {
                semaphoreCount.addAndGet(articles.size());
            }

            totalSemiphoreCtn = semaphoreCount.get();

            //Process the Pages
            if (pages != null) {
                for (final BaseReaderPage page : pages) {
                    // For a page, only this PDF callback counts down, on success and on failure.
                    // On success the page is pointed at its cached file, marked as from the zip
                    // and saved through the content manager.
                    CacheDaoListener pageCacheCallback = new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            page.setFileName(cachedObject.getFilename());
                            page.setContentDir(cachedObject.getDirPath());
                            page.setKey(cachedObject.getKey());
                            page.setIsFromZip(true);

                            contentManager.updatePage(page, null);
                            onContentReceived(zip, editionWithPages, semaphoreCount);
                        }

                        @Override
                        public void failure(String message) {
                            zipLookupListener.failure(message);
                            onContentReceived(zip, editionWithPages, semaphoreCount);
                        }
                    };

                    String pdfUrl = page.getUrl();
                    // A page with no URL gets its PDF endpoint, and that URL is also stored on the
                    // page, so the saved page and the cache lookup use the same URL.
                    if (TextUtils.isEmpty(pdfUrl)) {
                        pdfUrl = mEndpointManager.getPdfEndpoint(page).toString();
                        page.setUrl(pdfUrl);
                    }

                    mCacheManager.addToCache(zipLocation, pdfUrl, pageCacheCallback);

                    // The image and page XML are added with the logging-only listener, so what
                    // happens to them does not affect completion.
                    String jpgUrl = mEndpointManager.getPageJpgEndpoint(page.getIosPid()).toString();
                    mCacheManager.addToCache(zipLocation, jpgUrl, zipLookupListener);

                    String pxmlUrl = mEndpointManager.getPXMLEndpoint(page).toString();
                    mCacheManager.addToCache(zipLocation, pxmlUrl, zipLookupListener);
                }
            }

            //Process the Articles
            if (articles != null) {
                for (final BaseReaderPage article : articles) {
                    CacheDaoListener articleCacheCallback = new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            article.setFileName(cachedObject.getFilename());
                            article.setContentDir(cachedObject.getDirPath());
                            article.setKey(cachedObject.getKey());
                            article.setIsFromZip(true);
                            contentManager.updatePage(article, null);

                            onContentReceived(zip, editionWithPages, semaphoreCount);
                        }

                        @Override
                        public void failure(String message) {
                            zipLookupListener.failure(message);
                            onContentReceived(zip, editionWithPages, semaphoreCount);
                        }
                    };

                    // Articles are cached by their own URL, with no endpoint fallback, and each
                    // counts down once.
                    mCacheManager.addToCache(zipLocation, article.getUrl(), articleCacheCallback);
                }
            }
        } catch (Exception e) {
            // Any exception here fails the whole download with ZIP_ERROR, even if some cache
            // requests were already made.
            e.printStackTrace();
            ReaderEdition edition = new ReaderEdition();
            edition.setId(editionGuid);
            onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
        }
    }


    /**
     * Called once per page or article callback. At zero it removes the edition's temp directory,
     * reports 100% and writes SUCCESS, and the observer then runs onDownloadSuccess. Otherwise it
     * reports progress in the 75–100 band.
     */
    public void onContentReceived(IContent zip, ReaderEdition edition, AtomicInteger semaphore) {

        try {
            int semaphoreCount = semaphore.decrementAndGet();

            String editionGuid = edition.getEditionGuid();

            if (semaphoreCount == 0) {
                //1. Get the temp dir and clean up (just incase)
                String tempDir = mPathManager.getTempDirFor(edition.getPublicationId(), editionGuid);
                mCacheManager.deleteCachedDir(tempDir, null);

                //2. Add download success message
                notifyDownloadProgressUpdate(editionGuid, edition.getZipUrl(), 100, PSDownloadState.SUCCESS);
                addEntry(editionGuid, PSDownloadState.SUCCESS);
            } else {
                PSDownloadState downloadState = getState(editionGuid);

                // For example, a total of 40 with 10 remaining gives position 30; 30/40*100 = 75,
                // /4 = 18.75, +75 = 93.75, sent as 93.
                double position = (double) (totalSemiphoreCtn - semaphoreCount);
                double percentComplete = ((position / (double) totalSemiphoreCtn) * 100d) / 4d;
                percentComplete = 75d + percentComplete;

                notifyDownloadProgressUpdate(editionGuid, edition.getZipUrl(), (int) percentComplete, downloadState);

            }
        } catch (Exception e) {
            onDownloadFailure(zip, edition, e);
        }

    }


    /**
     * Wraps the cause with reason ZIP_ERROR before taking the common failure path.
     */
    public void onExtractionFailure(IContent zip, ReaderEdition edition, Exception e) {
        onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG, e));
    }

    /**
     * Java picks this overload whenever the argument's static type is Exception. A
     * ContentException held in an Exception variable is therefore wrapped again, with reason
     * EXCEPTION.
     */
    public void onDownloadFailure(IContent zip, ReaderEdition edition, Exception e) {
        onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
    }


    /**
     * Common failure path: writes FAILURE, notifies and then drops every listener of the edition,
     * and sends DOWNLOAD_EDITION_FAILED. The zip, when given, is deleted after the try block, so
     * it is deleted even if one of those steps threw.
     */
    public void onDownloadFailure(IContent zip, ReaderEdition edition, ContentException e) {
        //1. Create download failure notification
        try {
            String editionGuid = edition.getEditionGuid();

            addEntry(editionGuid, PSDownloadState.FAILURE);

            // A null exception is replaced with ZIP_ERROR so listeners never receive null.
            if (e == null) {
                e = new ContentException(ContentException.Reason.ZIP_ERROR, TAG);
            }

            notifyDownloadFailure(editionGuid, e);
            // Listeners are removed after being told, so a later get call has to register its
            // listener again.
            removeDownloadListener(editionGuid);

            Action action = new Action(Action.ActionName.DOWNLOAD_EDITION_FAILED, TAG);
            action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
            action.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
            mReaderManager.getActionManager().notify(action);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (zip != null) {
            deleteEditionZip(zip);
        }
    }

    /**
     * Last step, reached from the SUCCESS state. It deletes the downloaded zip, delivers the
     * edition to every listener, removes them and sends DOWNLOAD_EDITION_FINISHED. Any exception
     * becomes a failure, which writes FAILURE over the SUCCESS entry.
     */
    public void onDownloadSuccess(IContent zip, ReaderEdition edition) {
        try {
            Log.d(TAG, "onDownloadSuccess: " + edition.getDisplayName() + ", " + edition.getUrl() + ", " + edition.getEditionGuid());
            //1. Delete the file and clean up
            deleteEditionZip(zip);

            //2. Get the edition and notify download listeners
            String editionGuid = edition.getEditionGuid();
            notifyDownloadSuccess(editionGuid, edition);
            removeDownloadListener(editionGuid);

            //3. Send notification that the download was successful
            Action action = new Action(Action.ActionName.DOWNLOAD_EDITION_FINISHED, TAG);
            action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.INACTIVE);
            action.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
            mReaderManager.getActionManager().notify(action);
        } catch (Exception e) {
            onDownloadFailure(zip, edition, e);
        }

    }

    /**
     * Loads the edition and then its articles, so that remove(ReaderEdition) sees both. If the
     * articles fail to load, the pages are still removed; if the edition fails to load, the caller
     * gets the error. An empty GUID fails with INVALID_EDITION.
     */
    @Override
    public void remove(String editionGuid, final IContentListener<ReaderEdition> contentListener) {


        try {
            if (!TextUtils.isEmpty(editionGuid)) {

                // Get both the edition and it's articles and delete those too

                IContentListener<ReaderEdition> editionListener = new IContentListener<ReaderEdition>() {
                    @Override
                    public void failed(ContentException e) {
                        if (contentListener != null) {
                            contentListener.failed(e);
                        }
                    }

                    @Override
                    public void deliverContent(final ReaderEdition edition) {

                        // Get the remaining the articles for deletion
                        IContentListener<ReaderEdition> articlesListener = new IContentListener<ReaderEdition>() {
                            @Override
                            public void deliverContent(ReaderEdition articlesOnly) {
                                edition.setArticles(articlesOnly.getArticles());
                                remove(edition, contentListener);
                            }

                            @Override
                            public void failed(ContentException e) {
                                remove(edition, contentListener);
                            }
                        };

                        mReaderManager.getContentManager().getEditionArticlesOnly(edition, articlesListener);

                    }
                };

                mReaderManager.getContentManager().getEdition(editionGuid, editionListener);
            } else if (contentListener != null) {
                contentListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
        1.  Move the content that isn't bookmarked or downloaded
        2.  When complete delete the cache
     */
    @Override
    public void remove(final ReaderEdition edition, final IContentListener<ReaderEdition> contentListener) {
        // A null edition returns without calling the listener.
        if (edition == null) {
            return;
        }

        // Kept content (bookmarked or downloaded pages, bookmarked articles) is recorded in
        // pathsToOmit and left in place; everything else is moved to newPath. Each item, plus two
        // lookups per kept page, counts down through onEditionContentRemoved, which deletes the
        // directories once the count falls below 1.
        try {
            final String newPath = mPathManager.getUpdatedPathForContent(edition);
            // With no new path, nothing is moved or deleted and the listener is never called.
            if (!TextUtils.isEmpty(newPath)) {

                final AtomicInteger semaphoreCount = new AtomicInteger();
                final List<String> pathsToOmit = new ArrayList<>();

                // Count the pages
                final List<? extends BaseReaderPage> pages = edition.getPages();
                // The count starts at one per page and one per article; for example, 5 pages and 3
                // articles start at 8.
                semaphoreCount.addAndGet(pages.size());

                // Count the articles
                final List<? extends BaseReaderPage> articles = edition.getArticles();
                if (articles != null) {
                    semaphoreCount.addAndGet(articles.size());
                }

                // Used for the image and page XML lookups of kept pages. A cached file that is
                // found is also added to the kept paths, and either outcome counts down once.
                final CacheDaoListener cachedObjectListener = new CacheDaoListener() {
                    @Override
                    public void success(CachedObject cachedObject) {
                        pathsToOmit.add(cachedObject.getFullPath());
                        onEditionContentRemoved(edition, newPath, contentListener, pathsToOmit, semaphoreCount);
                    }

                    @Override
                    public void failure(String message) {
                        onEditionContentRemoved(edition, newPath, contentListener, pathsToOmit, semaphoreCount);
                    }
                };


                // Each moved page or article counts down once, whether the move succeeded or
                // failed.
                final IContentListener<IContent> moveListener = new IContentListener<IContent>() {
                    @Override
                    public void deliverContent(IContent object) {
                        onEditionContentRemoved(edition, newPath, contentListener, pathsToOmit, semaphoreCount);
                    }

                    @Override
                    public void failed(ContentException e) {
                        onEditionContentRemoved(edition, newPath, contentListener, pathsToOmit, semaphoreCount);
                    }
                };

                for (final BaseReaderPage page : pages) {

                    //Check if we are persisting this page (if not, remove it, otherwise do nothing)
                    if (page.isBookmarked() || page.isDownloaded()) {
                        //Leave the download in place; its image and page xml lookups below count too
                        pathsToOmit.add(page.getFullPath());
                        // A kept page accounts for three decrements: its own slot from the
                        // starting count plus the two lookups added here. Its own slot is released
                        // at once, so with 1 kept page the count goes 1, +2 = 3, -1 = 2, and the
                        // two lookups bring it to 0.
                        semaphoreCount.addAndGet(2);
                        onEditionContentRemoved(edition, newPath, contentListener, pathsToOmit, semaphoreCount);

                        String imageJpg = mEndpointManager.getPageJpgEndpoint(page.getIosPid()).toString();
                        mCacheManager.getCachedObject(imageJpg, cachedObjectListener);

                        String pxml = mEndpointManager.getPXMLEndpoint(page).toString();
                        mCacheManager.getCachedObject(pxml, cachedObjectListener);
                    } else {
                        //Move the page to the new path so that it can be deleted later
                        mReaderManager.getContentManager().moveContent(page, newPath, moveListener);
                    }
                }

                //Articles
                if (articles != null) {
                    for (final BaseReaderPage article : articles) {
                        // Every article is marked as not downloaded before the check, so only
                        // bookmarking keeps an article.
                        article.setIsDownloaded(false);
                        if (article.isBookmarked()) {
                            //Leave the download in place
                            pathsToOmit.add(article.getFullPath());
                            // A kept article releases its slot at once, with no extra lookups.
                            onEditionContentRemoved(edition, newPath, contentListener, pathsToOmit, semaphoreCount);
                        } else {
                            //Move the article to the new path so that it can be deleted later
                            mReaderManager.getContentManager().moveContent(article, newPath, moveListener);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishing step of removal, run once the count falls below 1. It moves the edition to
     * newPath, deletes its current directory except the kept paths, deletes the new zip directory
     * in full, writes DELETED and delivers the edition to the caller.
     */
    private void onEditionContentRemoved(ReaderEdition edition, String newPath, IContentListener<ReaderEdition> contentListener, List<String> pathsToOmit, AtomicInteger semaphore) {
        try {
            int semaphoreCount = semaphore.decrementAndGet();
            Log.d(TAG, "onEditionContentRemoved: " + semaphoreCount);

            if (semaphoreCount < 1) {
                //Step 1.  Set the edition be saved and downloaded to get it's current path
                edition.setIsBookmarked(true);
                edition.setIsDownloaded(true);

                //Get the path of the current zip
                String currentPath = mPathManager.getCurrentPathForContent(edition);

                //Step 2.  Set the edition not to be saved or downloaded to get it's new path
                edition.setIsBookmarked(false);
                edition.setIsDownloaded(false);
                //Move the edition to the new path
                mReaderManager.getContentManager().moveContent(edition, newPath, null);

                //Get the path of the zip that will have it's contents moved
                String newZipPath = mPathManager.getCurrentPathForContent(edition);

                //Step 3.  Delete the current dir and the new dir
                mCacheManager.deleteCachedDir(currentPath, pathsToOmit, null);
                mCacheManager.deleteCachedDir(newZipPath, null);

                //Step 4.  Mark the entry as deleted so it gets removed from the database
                addEntry(edition.getEditionGuid(), PSDownloadState.DELETED);

                if (contentListener != null) {
                    contentListener.deliverContent(edition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The status checks read only the in-memory map. An unknown GUID has a null state, which
     * matches nothing, so every check returns false for it.
     */
    @Override
    public boolean isDownloaded(ReaderEdition edition) {
        PSDownloadState state = getState(edition.getEditionGuid());
        return matchesState(state, PSDownloadState.SUCCESS);
    }

    @Override
    public boolean isDownloadedOrDownloading(ReaderEdition edition) {
        return isDownloaded(edition) || isInProgress(edition);
    }

    @Override
    public boolean isDownloadedOrDownloadingOrQueued(ReaderEdition edition) {
        return isDownloadedOrDownloading(edition) || isQueued(edition);
    }

    @Override
    public boolean isInProgress(ReaderEdition edition) {
        PSDownloadState state = getState(edition.getEditionGuid());

        // The non-short-circuit | runs every comparison, but the result is the same as with ||.
        return matchesState(state, PSDownloadState.DOWNLOADING)
                | matchesState(state, PSDownloadState.DOWNLOADED)
                | matchesState(state, PSDownloadState.EXTRACTING)
                | matchesState(state, PSDownloadState.EXTRACTED)
                | matchesState(state, PSDownloadState.PROCESSING);
    }

    @Override
    public boolean isQueued(ReaderEdition edition) {
        return matchesState(getState(edition.getEditionGuid()), PSDownloadState.QUEUED);
    }

    /**
     * Unless new options are given, these overloads keep the stored ones. They pass null for
     * zipLocation unless one is supplied, so the stored zip location is replaced by null on every
     * state change except the write of DOWNLOADED.
     */
    public void addEntry(String editionGuid, PSDownloadState state) {
        addEntry(editionGuid, state, null, getOptions(editionGuid));
    }

    public void addEntry(String editionGuid, PSDownloadState state, String zipLocation) {
        addEntry(editionGuid, state, zipLocation, getOptions(editionGuid));
    }

    public void addEntry(String editionGuid, PSDownloadState state, ContentOptions options) {
        addEntry(editionGuid, state, null, options);
    }

    /**
     * Works on a clone of any existing entry rather than the object held in mDownloads, which
     * changes only when the database emission comes back. If the clone fails, the error is printed
     * and nothing is written.
     */
    public void addEntry(String editionGuid, PSDownloadState state, String zipLocation, ContentOptions options) {
        try {
            DownloadEntry entry = getEntry(editionGuid);
            if (entry == null) {
                entry = new DownloadEntry();
            } else {
                entry = (DownloadEntry) entry.clone();
            }
            entry.setZipLocation(zipLocation);
            entry.setEditionGuid(editionGuid);
            entry.setState(state);
            entry.setContentOptions(options);

            addEntry(entry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only queues the insert on PSThreadManager. mDownloads and the pipeline move on only when the
     * observer reports the new row, so getState returns the previous state until then.
     */
    public void addEntry(final DownloadEntry entry) {

        if (entry == null) {
            return;
        }

        PSThreadManager.getInstance().submit(() -> mEditionDatabase.editionDao().insert(entry), true);
    }

    public void removeEntry(String editionGuid, PSDownloadState state) {
        DownloadEntry entry = new DownloadEntry();
        entry.setEditionGuid(editionGuid);
        entry.setState(state);
        removeEntry(entry);
    }

    /**
     * Removes the entry from the map at once and deletes it from the database in the background.
     * It does nothing before mDownloads exists or for a null entry.
     */
    public void removeEntry(final DownloadEntry entry) {
        try {
            if (mDownloads != null && entry != null) {
                mDownloads.remove(entry.getEditionGuid());
                PSThreadManager.getInstance().submit(() -> mEditionDatabase.editionDao().delete(entry), true);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs the work for the stored state of this edition. Each branch ends by writing the next
     * state, directly or through a callback, so each emission moves the pipeline on by one step.
     */
    private void onDownloadStateChanged(final ReaderEdition edition) {
        try {
            final String editionGuid = edition.getEditionGuid();

            // Listener handed to download. A progress report is stored as a new state when it
            // differs and passed on at half scale; delivered content saves its id, URL and file
            // name in the options and writes DOWNLOADED; a failure goes to onDownloadFailure with
            // no zip.
            IContentProgressListener listener = new IContentProgressListener() {
                @Override
                public void progressUpdate(String editionGuid, int progress, PSDownloadState state) {

                    try {
                        //Check if the download state has changed, if so, update it
                        String editionId = edition.getEditionGuid();
                        // Comparing enum references with != is enough, because each constant
                        // exists once.
                        if (getState(editionId) != state) {
                            addEntry(edition.getEditionGuid(), state, getOptions(editionId));
                        }

                        // Download progress fills the 0–50 band; for example, 60 becomes 30.
                        progress /= 2;
                        // The parameter named editionGuid carries the URL sent by download, and it
                        // is passed on here as the zipUrl argument.
                        notifyDownloadProgressUpdate(editionId, editionGuid, progress, state);
                    } catch (Exception e) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG, e);
                        failed(exception);
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    onDownloadFailure(null, edition, exception);
                }

                @Override
                public void deliverContent(IContent content) {
                    try {

                        ContentOptions options = getOptions(editionGuid);
                        // uniqueId is later parsed as a long download id for deleteTempZip.
                        // additionalUrl is the key that each later state uses to look up the
                        // cached zip.
                        options.uniqueId = content.getId();
                        options.additionalUrl = content.getUrl();

                        if (options.requestedPath != null) {
                            // requestedPath is used as a prefix, so it must end with a separator
                            // for the file to land inside that directory.
                            options.requestedPath = options.requestedPath + content.getFileName();
                        }

                        // The cast expects the content manager to deliver ByteContent; any other
                        // type throws ClassCastException and fails the download.
                        addEntry(editionGuid, PSDownloadState.DOWNLOADED, ((ByteContent) content).getZipLocation(), options);
                    } catch (Exception e) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG, e);
                        failed(exception);
                    }
                }
            };

            // Without an entry in mDownloads for this GUID, nothing runs.
            DownloadEntry entry = getEntry(edition.getEditionGuid());
            if (entry != null) {

                PSDownloadState state = entry.getState();
                ContentOptions options = getOptions(editionGuid);

                // Check if the a download is already in progress before creating a duplicate.
                DownloadStub downloadStub = mReaderManager.getDownloadsManager().queryBigDownloads(editionGuid);

                // A DOWNLOADING entry is restarted only when no listener is registered for the
                // edition, as when the entry comes from the database without a live request. A
                // null placeholder is added first so that a repeat emission does not restart it
                // again.
                if (matchesState(state, PSDownloadState.DOWNLOADING)) {
                    ArrayList<IContentProgressListener> list = mDownloadListeners.get(edition.getEditionGuid());
                    boolean isEmpty = (list == null || list.isEmpty());

                    // Check if this listener is already associated to this edition's progress
                    if (isEmpty) {
                        addDownloadListener(editionGuid, null);
                    }

                    // Restart the download.
                    if (isEmpty) {
                        // The download is restarted when the download manager knows no such
                        // download or reports STATUS_RUNNING; any other status leaves it alone.
                        if (downloadStub == null) {
                            download(edition, options, listener);
                        } else if (downloadStub.status == DownloadManager.STATUS_RUNNING && isEmpty) {
                            download(edition, getOptions(editionGuid), listener);
                            Log.d(TAG, "recovering download: " + edition.getDisplayName() + ", " + edition.getUrl());
                        }
                    }
                } else if (matchesState(state, PSDownloadState.QUEUED)) {
                    download(edition, options, listener);
                } else if (matchesState(state, PSDownloadState.DOWNLOADED)) {
                    // zipLocation is parsed as a content URI and copied to requestedPath,
                    // replacing any file already there. If the resolver returns no stream, the
                    // state stays DOWNLOADED.
                    InputStream inputStream = mApplication.getContentResolver().openInputStream(Uri.parse(entry.getZipLocation()));
                    final File destinationFile = new File(options.requestedPath);

                    // Delete file if already exists
                    if (destinationFile.exists()) {
                        FileUtils.deleteQuietly(destinationFile);
                    }

                    if (inputStream != null) {
                        FileUtils.copyInputStreamToFile(inputStream, destinationFile);

                        try {
                            // A uniqueId that is null or not a number only logs an error; the copy
                            // still counts, and EXTRACTING is written.
                            long downloadId = Long.parseLong(options.uniqueId);
                            mReaderManager.getContentManager().deleteTempZip(downloadId, null);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "download id was null when attempting to delete the temporary zip", e);
                        }

                        addEntry(editionGuid, PSDownloadState.EXTRACTING);
                    }
                } else if (matchesState(state, PSDownloadState.EXTRACTING)) {
                    // The last four states all find the zip through the download URL saved in
                    // additionalUrl and build a ByteContent from the cached object before their
                    // step. A cache miss fails the download.
                    String zipUrl = options.additionalUrl;

                    mCacheManager.getCachedObjectByUrl(zipUrl, new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            ByteContent zip = new ByteContent(cachedObject);
                            extractZipFile(edition, zip);
                        }

                        @Override
                        public void failure(String message) {
                            onExtractionFailure(null, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                        }
                    });
                } else if (matchesState(state, PSDownloadState.EXTRACTED)) {

                    String zipUrl = options.additionalUrl;

                    mCacheManager.getCachedObjectByUrl(zipUrl, new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            ByteContent zip = new ByteContent(cachedObject);
                            onExtractionSuccess(zip.getContentDir(), zip, edition);
                        }

                        @Override
                        public void failure(String message) {
                            onExtractionFailure(null, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                        }
                    });

                } else if (matchesState(state, PSDownloadState.PROCESSING)) {
                    String zipUrl = options.additionalUrl;

                    mCacheManager.getCachedObjectByUrl(zipUrl, new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            ByteContent zip = new ByteContent(cachedObject);
                            processDownload(zip.getContentDir(), zip, edition.getEditionGuid());
                        }

                        @Override
                        public void failure(String message) {
                            onDownloadFailure(null, edition, new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                        }
                    });

                } else if (matchesState(state, PSDownloadState.SUCCESS)) {

                    // Reached both from a new SUCCESS row and from get for an edition that is
                    // already downloaded.
                    String zipUrl = options.additionalUrl;

                    mCacheManager.getCachedObjectByUrl(zipUrl, new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            ByteContent zip = new ByteContent(cachedObject);
                            onDownloadSuccess(zip, edition);
                        }

                        @Override
                        public void failure(String message) {
                            onDownloadFailure(null, edition, new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Exceptions in this method, such as an IOException from the copy, fail the download
            // with reason EXCEPTION.
            onDownloadFailure(null, edition, e);
        }
    }


    /**
     * Reconciles each emitted row with mDownloads and starts the work for every edition whose
     * state changed. A null list is ignored, and one exception stops the rest of the list.
     */
    private void updateDownloadsMap(List<DownloadEntry> entries) {
        if (entries == null) return;

        try {
            if (mDownloads == null) {
                mDownloads = new ConcurrentHashMap<>();
            }

            for (DownloadEntry entry : entries) {
                boolean update;
                String editionGuid = entry.getEditionGuid();
                PSDownloadState newState = entry.getState();
                PSDownloadState oldState = null;
                DownloadEntry oldEntry = mDownloads.get(editionGuid);
                if (oldEntry != null) {
                    oldState = oldEntry.getState();
                    // A row without options takes the cached entry's options, so they survive
                    // writes that change only the state.
                    if (entry.getContentOptions() == null) {
                        entry.setContentOptions(oldEntry.getContentOptions());
                    }
                }

                // DELETED and CANCELLED rows are removed from the map and the database and
                // announced, but never passed to onDownloadStateChanged.
                if (newState.equals(PSDownloadState.DELETED) || newState.equals(PSDownloadState.CANCELLED)) {
                    removeEntry(entry);
                    update = false;

                    Action action = new Action(Action.ActionName.DELETED_EDITION, TAG);
                    action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                    action.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
                    mReaderManager.getActionManager().notify(action);
                } else {
                    // A row whose state matches the cached one is skipped, so the work below runs
                    // once per state change, not once per emission.
                    update = (oldState != newState);
                }


                if (update) {
                    // The map is updated before the edition loads, so getState already returns the
                    // new state when onDownloadStateChanged runs.
                    mDownloads.put(editionGuid, entry);


                    IContentListener<ReaderEdition> editionListener = new IContentListener<ReaderEdition>() {
                        @Override
                        public void deliverContent(final ReaderEdition edition) {

                            // Get the edition's articles as well
                            IContentListener<ReaderEdition> articlesListener = new IContentListener<ReaderEdition>() {
                                @Override
                                public void deliverContent(ReaderEdition articlesOnly) {
                                    edition.setArticles(articlesOnly.getArticles());
                                    onDownloadStateChanged(edition);
                                }

                                @Override
                                public void failed(ContentException e) {
                                    onDownloadStateChanged(edition);
                                }
                            };

                            mReaderManager.getContentManager().getEditionArticlesOnly(edition, articlesListener);
                        }

                        @Override
                        public void failed(ContentException e) {
                            // An edition with only its id set is built to carry the failure
                            // through the common path.
                            ReaderEdition edition = new ReaderEdition();
                            edition.setId(editionGuid);
                            onDownloadFailure(null, edition, e);
                        }
                    };

                    // The edition and then its articles are loaded so that onDownloadStateChanged
                    // sees both. If the articles fail to load, it still runs with the pages alone.
                    mReaderManager.getContentManager().getEdition(editionGuid, editionListener);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong when updating the download entry map", e);
        }
    }

    /**
     * Returns null before the first emission, for a null GUID, or when the edition has no entry.
     */
    private DownloadEntry getEntry(String editionGuid) {
        if (mDownloads != null && editionGuid != null) {
            return mDownloads.get(editionGuid);
        }

        return null;
    }

    /**
     * Without an entry it returns a new default ContentOptions. With an entry it returns that
     * entry's options as stored.
     */
    private ContentOptions getOptions(String editionGuid) {
        DownloadEntry entry = getEntry(editionGuid);
        if (entry != null) {
            return entry.getContentOptions();
        }
        return new ContentOptions();
    }

    /**
     * Returns null for an unknown edition. Callers compare through matchesState, where null
     * matches nothing.
     */
    @Override
    public PSDownloadState getState(String editionGuid) {
        DownloadEntry entry = getEntry(editionGuid);
        return entry != null ? entry.getState() : null;
    }

    /**
     * Returns the map itself, which is null before the first database emission.
     */
    @Override
    public ConcurrentHashMap<String, DownloadEntry> getDownloads() {
        return mDownloads;
    }

    /**
     * Listeners are called in the order they were registered, and null placeholders are skipped.
     * The failure and progress helpers below follow the same pattern.
     */
    private void notifyDownloadSuccess(String editionGuid, ReaderEdition edition) {
        ArrayList<IContentProgressListener> list = getDownloadListeners(editionGuid);
        if (list != null && list.size() > 0) {
            for (IContentProgressListener listener : list) {
                if (listener != null) {
                    listener.deliverContent(edition);
                }
            }
        }
    }

    private void notifyDownloadFailure(String editionGuid, ContentException e) {
        ArrayList<IContentProgressListener> list = getDownloadListeners(editionGuid);
        if (list != null && list.size() > 0) {
            for (IContentProgressListener listener : list) {
                if (listener != null) {
                    listener.failed(e);
                }
            }
        }

    }

    private void notifyDownloadProgressUpdate(String editionGuid, String zipUrl, int progress, PSDownloadState state) {
        ArrayList<IContentProgressListener> list = getDownloadListeners(editionGuid);
        if (list != null && list.size() > 0) {
            for (IContentProgressListener listener : list) {
                if (listener != null) {
                    listener.progressUpdate(zipUrl, progress, state);
                }
            }
        }
    }

    /**
     * Returns null before the observer has created the map or for an empty GUID; callers treat
     * that as having no listeners.
     */
    private ArrayList<IContentProgressListener> getDownloadListeners(String editionGuid) {
        if (mDownloadListeners != null && !TextUtils.isEmpty(editionGuid)) {
            return mDownloadListeners.get(editionGuid);
        }

        return null;
    }

    /**
     * Appends without checking for duplicates and accepts null. It does nothing while the listener
     * map is null or the GUID is empty.
     */
    @Override
    public void addDownloadListener(String editionGuid, IContentProgressListener listener) {
        if (mDownloadListeners != null && !TextUtils.isEmpty(editionGuid)) {
            ArrayList<IContentProgressListener> list = mDownloadListeners.get(editionGuid);
            if (list == null) {
                list = new ArrayList<>();
            }

            list.add(listener);
            mDownloadListeners.put(editionGuid, list);
        }
    }

    /**
     * Drops every listener of the edition at once.
     */
    private void removeDownloadListener(String editionGuid) {
        if (mDownloadListeners != null && !TextUtils.isEmpty(editionGuid)) {
            mDownloadListeners.remove(editionGuid);
        }
    }

    /**
     * Identity comparison is enough for enum constants, and a null on either side gives false.
     */
    public boolean matchesState(PSDownloadState state, PSDownloadState stateToMatch) {
        return stateToMatch != null && state != null && stateToMatch == state;
    }

    /**
     * States stored in each entry. A normal run writes QUEUED, then any states reported while
     * downloading, then DOWNLOADED, EXTRACTING, EXTRACTED, PROCESSING and SUCCESS, which is not
     * the declaration order. FAILURE ends a failed run, and DELETED or CANCELLED rows are removed
     * by updateDownloadsMap.
     */
    public enum PSDownloadState {
        SUCCESS, FAILURE, DOWNLOADING, DOWNLOADED, EXTRACTING, EXTRACTED, PROCESSING, QUEUED, CANCELLED, DELETED
    }
}
