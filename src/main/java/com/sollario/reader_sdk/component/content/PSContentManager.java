/*
 * Fetches the reader's configs, editions, publications, images and zips, and keeps editions and
 * pages in the ContentDao. Each request goes through download(), which files the caller's content
 * listener in mDownloadListeners under the url and a newly made downloader listener; the
 * downloader callbacks (FeedDownloadListener, ByteContentDownloadListener) look that listener up,
 * answer it and remove its entry, and cancel() drops a url's entries so later answers reach
 * nobody. Edition requests first ask the cache manager: CachedFeedListener either hands a usable
 * cached Feed to EditionFeedListener or falls back to getFeed. EditionFeedListener parses the
 * feed, merges it with the stored edition, stores it and delivers it, fetching a popup list's
 * articles first. Database reads and writes for pages and edition lists run as tasks on
 * PSThreadManager, and their listeners are called from there.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.reader_sdk.component.object.db.dao.ContentDao;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.ListParser;
import com.sollario.reader_sdk.component.parser.config.ConfigParser;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.utilities.Listeners;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PSContentManager implements IContentManager {

    /**
     * Source tag of the ContentExceptions and log lines built here, including those of the inner
     * listener classes.
     */
    static final String TAG = "PS_" + PSContentManager.class.getSimpleName();

    private final Application mApplication;
    private final IEndpointManager mEndpointManager;
    /**
     * Package-visible so the inner listener classes can reach it through their contentManager
     * reference.
     */
    final IDownloadsManager mDownloadsManager;
    final IParserManager mParserManager;
    final ReaderManager mReaderManager;
    /**
     * Not final; the inner listeners read and write the database through it.
     */
    ContentDao mContentDao;

    // The content listeners of the running downloads, by request id (url) and downloader listener
    private final Map<String, Map<IDownloadsManager.IDownloaderListener, IContentListener>> mDownloadListeners = new ConcurrentHashMap<>();

    public PSContentManager(Application application, IEndpointManager endpointManager, IDownloadsManager downloadsManager,
                            IParserManager parserManager, IPathManager pathManager) {
        mApplication = application;
        mEndpointManager = endpointManager;
        mDownloadsManager = downloadsManager;
        mParserManager = parserManager;
        // The ReaderManager singleton supplies the cache manager used for every cache lookup
        // below.
        mReaderManager = ReaderManager.getInstance();
        mContentDao = EditionDatabase.create(application).contentDao();
    }

    //region CONFIG

    @Override
    public void getConfig(Uri uri, IContentListener<PSConfig> listener) {
        // Kept as a string so ConfigFeedListener can record it as the config's url or content dir
        // when the feed has no url of its own.
        String endpoint = uri.toString();
        ContentOptions options = new ContentOptions();
        // The option travels with getFeed into the downloads manager, which reads the cache
        // strategy.
        options.cacheStrategy = "prefer_network";
        // The scheme lets ConfigFeedListener choose: one starting with "http" (http or https)
        // makes the endpoint the config's url, while a scheme such as "file", or none, makes it
        // the content dir.
        getFeed(endpoint, options, new ConfigFeedListener(this, endpoint, uri.getScheme(), listener));
    }

    @Override
    public void getConfig(String uri, IContentListener<PSConfig> listener) {
        Uri parsed = Uri.parse(uri);
        // A bare guid parses to a Uri without a scheme, whereas a url or a file uri has one; only
        // the scheme-less case is turned into a server endpoint.
        if (parsed.getScheme() == null) {
            // Neither a url nor a file: a publication's guid, whose config is on the server
            ReaderEdition edition = new ReaderEdition();
            edition.setPublicationId(uri);
            parsed = mEndpointManager.getConfigEndpoint(edition);
        }
        getConfig(parsed, listener);
    }

    @Override
    public void getConfig(IContentListener<PSConfig> listener) {
        getConfig(mEndpointManager.getConfigEndpoint(), listener);
    }

    @Override
    public void cacheConfigResources(PSConfig config, Listeners.CompleteFailedListener listener) {
        // A null config and a config without cachable images both complete at once, without any
        // download.
        List<String> images = config != null ? config.getCachableImages() : null;
        if (images == null || images.isEmpty()) {
            listener.complete();
            return;
        }
        // Counts down one per answered image, success or failure; only the answer that reaches
        // zero reports, so the listener is called once. With 3 images of which one fails, the
        // count goes 2, 1, 0, and at 0 the failed flag makes it call failed().
        AtomicInteger remaining = new AtomicInteger(images.size());
        // One failed image makes the whole result a failure, but the other downloads still run to
        // the end.
        AtomicBoolean failed = new AtomicBoolean();
        for (String image : images) {
            getImage(image, new ContentOptions(), new IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent content) {
                    done();
                }

                @Override
                public void failed(ContentException e) {
                    failed.set(true);
                    done();
                }

                private void done() {
                    // getImage with an empty url fails at once on this thread, and that answer is
                    // counted here too.
                    if (remaining.decrementAndGet() == 0) {
                        if (failed.get()) listener.failed();
                        else listener.complete();
                    }
                }
            });
        }
    }

    //endregion

    //region EDITIONS

    @Override
    public void getEdition(String editionGuid, IContentListener<ReaderEdition> listener) {
        getEdition(editionGuid, new ContentOptions(), listener);
    }

    @Override
    public void getEdition(String editionGuid, String pageType, IContentListener<ReaderEdition> listener) {
        ContentOptions options = new ContentOptions();
        options.pageType = pageType;
        getEdition(editionGuid, options, listener);
    }

    /**
     * The edition feed (for "popup" the popup list: options.additionalUrl or the stored edition's), from the cache
     * while it is fresh (answering on the calling thread); with options.forceMove from the server into
     * options.requestedPath.
     */
    @Override
    public void getEdition(String editionGuid, ContentOptions options, IContentListener<ReaderEdition> listener) {
        // A null options object is replaced so the pageType, forceMove and additionalUrl reads
        // below cannot throw.
        final ContentOptions editionOptions = options != null ? options : new ContentOptions();
        try {
            String url;
            if ("popup".equals(editionOptions.pageType)) {
                // additionalUrl wins; otherwise the popup list url stored with the edition is read
                // from the DAO, on the calling thread.
                url = !TextUtils.isEmpty(editionOptions.additionalUrl) ? editionOptions.additionalUrl
                        : mContentDao.getPopupListUrlForEditionGuid(editionGuid);
            } else {
                url = mEndpointManager.getEditionEndpoint(editionGuid).toString();
            }
            // An empty url, for example a popup request for an edition whose popup list url was
            // never stored, ends here with INVALID_URL and nothing fetched.
            if (TextUtils.isEmpty(url)) {
                listener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
                return;
            }
            EditionFeedListener feedListener = new EditionFeedListener(this, editionGuid, editionOptions, listener);
            // forceMove bypasses the cache and always downloads the feed.
            if (editionOptions.forceMove) {
                getFeed(url, editionOptions, feedListener);
            } else {
                // Otherwise CachedFeedListener decides between the cached copy and the network,
                // and passes whatever it gets to feedListener.
                mReaderManager.getCacheManager().getCachedObject(url, new CachedFeedListener(this, Uri.parse(url), editionOptions, feedListener));
            }
        } catch (Exception e) {
            // Any exception while building the url or starting the request is reported as
            // EXCEPTION instead of being thrown to the caller.
            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void getEditionArticlesOnly(ReaderEdition edition, IContentListener<ReaderEdition> listener) {
        // Builds popup options around the edition's own popup list url, so getEdition skips the
        // DAO lookup for it.
        ContentOptions options = new ContentOptions();
        options.pageType = "popup";
        options.additionalUrl = edition.getPopupListUrl();
        getEdition(edition.getId(), options, listener);
    }

    /**
     * Stores the edition if it is new (a stored one keeps its saved states) and its pages, each keeping what the
     * device knows of it. An edition's popup list only adds its articles.
     */
    void insertEditionIfNeeded(ReaderEdition edition, List<? extends BaseReaderPage> pages, String pageType, IContentListener listener) {
        try {
            // Looked up by id to decide between insert and update.
            ReaderEdition stored = mContentDao.getEdition(edition.getId());
            if (stored == null) {
                mContentDao.insertEdition(edition);
            } else if (!"popup".equals(pageType)) {
                // The saved flags are OR-ed: a feed saying not bookmarked cannot clear a stored
                // true, while a true from either side wins, so stored true and feed false stay
                // true.
                edition.setIsBookmarked(edition.isBookmarked() || stored.isBookmarked());
                edition.setIsDownloaded(edition.isDownloaded() || stored.isDownloaded());
                mContentDao.updateEdition(edition);
            }
            for (BaseReaderPage page : pages) {
                // Each page is merged with its stored copy, found by edition guid, page type and
                // id, before the batch insert replaces the rows.
                page.combineWith(mContentDao.getPage(page.getEditionGuid(), page.getPageType(), page.getId()));
            }
            mContentDao.insertPages(pages);
        } catch (Exception e) {
            Log.e(TAG, "insertEditionIfNeeded: " + edition.getId(), e);
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Fetches each article (from the cache while it is fresh), then delivers the edition with them as its articles.
     */
    void downloadEditionArticles(String editionGuid, ContentOptions options, ReaderEdition edition,
                                 List<? extends BaseReaderPage> articles, IContentListener listener) {
        // The articles are attached before any fetch, so the delivered edition carries them even
        // if fetches fail.
        edition.setArticles(articles);
        // With no articles the edition is delivered right away, since the countdown below would
        // never reach zero.
        if (articles.isEmpty()) {
            listener.deliverContent(edition);
            return;
        }
        // One count per article; successes and failures both count down, and the edition is
        // delivered once, after the last answer. With 2 articles of which one fails, the failure
        // is logged and the edition is delivered on the second answer.
        AtomicInteger remaining = new AtomicInteger(articles.size());
        for (BaseReaderPage article : articles) {
            IContentListener<Feed> articleListener = new IContentListener<Feed>() {
                @Override
                public void deliverContent(Feed feed) {
                    done();
                }

                @Override
                public void failed(ContentException e) {
                    Log.e(TAG, "Article not fetched: " + article.getUrl(), e);
                    done();
                }

                private void done() {
                    if (remaining.decrementAndGet() == 0) {
                        listener.deliverContent(edition);
                    }
                }
            };
            // An article without a url counts as failed at once, on this thread, and still counts
            // down.
            if (TextUtils.isEmpty(article.getUrl())) {
                articleListener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
            } else {
                // Fresh options carry only requestedPath, so the edition's pageType, forceMove and
                // other settings don't reach the article fetches.
                ContentOptions articleOptions = new ContentOptions();
                articleOptions.requestedPath = options.requestedPath;
                // Each article goes through CachedFeedListener, which uses a fresh cached copy or
                // downloads it.
                mReaderManager.getCacheManager().getCachedObject(article.getUrl(),
                        new CachedFeedListener(this, Uri.parse(article.getUrl()), articleOptions, articleListener));
            }
        }
    }

    @Override
    public void getPublication(ContentOptions options, IContentListener<ReaderPublication> listener) {
        // The feed is fetched with default options; of the caller's options only uniqueId and
        // count are used.
        getFeed(mEndpointManager.getPublicationEndpoint(options.uniqueId).toString(), new ContentOptions(), new IContentListener<Feed>() {
            @Override
            public void deliverContent(Feed feed) {
                // The list parser runs an edition parser over a blank Feed; a result that is not a
                // List leaves the publication with no editions.
                Object parsed = mParserManager.parse(new ListParser<>(new ReaderEditionParser(new Feed())), feed.getContent(), null);
                List<ReaderEdition> editions = new ArrayList<>();
                for (Object item : parsed instanceof List ? (List<?>) parsed : new ArrayList<>()) {
                    ReaderEdition edition = (ReaderEdition) item;
                    // Only the first options.count editions are kept, stored and returned; with
                    // count 2 and five parsed items, items three to five are skipped, and a count
                    // of 0 keeps none.
                    if (editions.size() < options.count) {
                        // Each kept edition gets its server endpoint as url before it is stored.
                        edition.setUrl(mEndpointManager.getEditionEndpoint(edition.getEditionGuid()).toString());
                        // Stored as "normal" pages with no listener, on whichever thread delivered
                        // the feed.
                        insertEditionIfNeeded(edition, edition.getPages(), "normal", null);
                        editions.add(edition);
                    }
                }
                ReaderPublication publication = new ReaderPublication();
                publication.setId(options.uniqueId);
                publication.setEditions(editions);
                listener.deliverContent(publication);
            }

            @Override
            public void failed(ContentException e) {
                listener.failed(e);
            }
        });
    }

    @Override
    public void getEditionListFromDb(boolean downloaded, IContentListListener<List<ReaderEdition>> listener) {
        // The DAO read runs on a PSThreadManager task; the listener is called from that task, and
        // a DAO exception becomes CACHE_ERROR.
        PSThreadManager.getInstance().submit(() -> {
            try {
                listener.deliverContent(mContentDao.getEditions(downloaded));
            } catch (Exception e) {
                listener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, e));
            }
        });
    }

    @Override
    public void getEditionListFromDb(List<String> editionGuids, boolean downloaded, IContentListListener<List<IContent>> listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // The editions are copied into a List<IContent> to match the listener's type.
                listener.deliverContent(new ArrayList<IContent>(mContentDao.getEditions(editionGuids, downloaded)));
            } catch (Exception e) {
                listener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, e));
            }
        });
    }

    @Override
    public LiveData<ReaderEdition> getDistinctLiveEdition(String editionGuid, ContentOptions options) {
        return new DistinctLiveData<ReaderEdition>() {
            @Override
            protected boolean equals(ReaderEdition local, ReaderEdition api) {
                // Returns false whenever local is null, and otherwise compares with
                // ReaderEdition.equals.
                return local != null && local.equals(api);
            }

            @Override
            protected LiveData<ReaderEdition> load() {
                // The DAO's live query for this edition is the source that DistinctLiveData
                // watches.
                return mContentDao.getLiveEdition(editionGuid);
            }
        }.asLiveData();
    }

    //endregion

    //region PAGES

    @Override
    public void getPageFromDb(String pageId, IContentListener<BaseReaderPage> listener) {
        PSThreadManager.getInstance().submit(() -> {
            // Runs on a PSThreadManager task; a page id with no stored row is reported as
            // INVALID_PAGES.
            ReaderPage page = mContentDao.getPage(pageId);
            if (page != null) {
                listener.deliverContent(page);
            } else {
                listener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
            }
        });
    }

    @Override
    public void getPageList(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // Reads the edition's stored pages of options.pageType.
                listener.deliverContent(mContentDao.getPages(editionGuid, options.pageType));
            } catch (Exception e) {
                listener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, e));
            }
        });
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, ContentOptions options) {
        // The DAO's live query is returned directly, with no task on the thread manager.
        return mContentDao.getLivePage(editionGuid, options.pageType, options.pageId);
    }

    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarks(String editionGuid, String pageType) {
        // With an edition guid only that edition's bookmarked pages are watched; with none, the
        // DAO's live pages query is used for every edition.
        LiveData<List<ReaderPage>> pages = editionGuid != null ? mContentDao.getLiveBookmarkedPages(editionGuid, true)
                : mContentDao.getLivePages(true);
        // The wrapper filters the source again: only pages that are bookmarked and, when pageType
        // is not null, of that page type are passed on.
        return new LiveData<List<ReaderPage>>() {
            // Observers of LiveData run on the main thread, so setValue below may be called from
            // here.
            private final Observer<List<ReaderPage>> mPagesObserver = list -> {
                List<ReaderPage> bookmarks = new ArrayList<>();
                for (ReaderPage page : list) {
                    if (page.isBookmarked() && (pageType == null || pageType.equals(page.getPageType()))) {
                        bookmarks.add(page);
                    }
                }
                setValue(bookmarks);
            };

            @Override
            protected void onActive() {
                // The source is watched only while this LiveData has active observers, and
                // onInactive removes the forever-observer, so it isn't kept alive after the last
                // observer leaves.
                pages.observeForever(mPagesObserver);
            }

            @Override
            protected void onInactive() {
                pages.removeObserver(mPagesObserver);
            }
        };
    }

    @Override
    public void updatePage(BaseReaderPage page, IContentListener<IContent> listener) {
        PSThreadManager.getInstance().submit(() -> {
            // The upsert runs on a PSThreadManager task, and the listener, when given, gets the
            // same page object back.
            mContentDao.upsertPage(page);
            if (listener != null) {
                listener.deliverContent(page);
            }
        });
    }

    @Override
    public void moveContent(IContent content, String newPath, IContentListener<IContent> listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                String fullPath = content.getFullPath();
                // A file is moved only when the content names a file and its full path points at
                // an existing regular file; otherwise only the stored content dir changes.
                if (!TextUtils.isEmpty(content.getFileName()) && fullPath != null && new File(fullPath).isFile()) {
                    File moved = new File(newPath, content.getFileName());
                    // Moving a file onto itself is skipped, since the delete below would remove
                    // the only copy.
                    if (!moved.equals(new File(fullPath))) {
                        // FileUtils.moveFile refuses an existing destination, so a file left at
                        // the target is deleted first.
                        FileUtils.deleteQuietly(moved);
                        FileUtils.moveFile(new File(fullPath), moved);
                    }
                }
                ((BaseContent) content).setContentDir(newPath);
                // Pages are upserted and editions updated; any other IContent only gets its
                // content dir changed in memory.
                if (content instanceof BaseReaderPage) {
                    mContentDao.upsertPage((BaseReaderPage) content);
                } else if (content instanceof ReaderEdition) {
                    mContentDao.updateEdition((ReaderEdition) content);
                }
                if (listener != null) {
                    listener.deliverContent(content);
                }
            } catch (Exception e) {
                // A failed move or DAO write is logged and, when a listener was given, reported as
                // EXCEPTION.
                Log.e(TAG, "moveContent: " + content.getId(), e);
                if (listener != null) {
                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });
    }

    //endregion

    //region DOWNLOADS

    private void download(String url, ContentOptions options, IDownloadsManager.IDownloaderListener downloaderListener,
                          IContentListener listener, boolean big) {
        // An empty url fails before anything is registered or downloaded.
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
            }
            return;
        }
        // Entries are keyed first by url, then by the downloader listener object; every request
        // makes a new one, so two requests for the same url keep separate content listeners.
        // Without a content listener the download still runs, but its answer reaches no one.
        if (listener != null) {
            mDownloadListeners.computeIfAbsent(url, key -> new ConcurrentHashMap<>()).put(downloaderListener, listener);
        }
        // Zips go through downloadBig, the only path whose listener gets progress updates; feeds
        // and images use download.
        if (big) {
            mDownloadsManager.downloadBig(mApplication, url, options, downloaderListener);
        } else {
            mDownloadsManager.download(mApplication, url, options, downloaderListener);
        }
    }

    /**
     * Returns null when the request was cancelled, already answered, or started without a content
     * listener.
     */
    IContentListener getDownloadListener(String requestId, IDownloadsManager.IDownloaderListener downloaderListener) {
        Map<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mDownloadListeners.get(requestId);
        return listeners != null ? listeners.get(downloaderListener) : null;
    }

    /**
     * Removes only this downloader listener's entry; the url's inner map stays in
     * mDownloadListeners even when empty.
     */
    void removeContentListener(String requestId, IDownloadsManager.IDownloaderListener downloaderListener) {
        Map<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mDownloadListeners.get(requestId);
        if (listeners != null) {
            listeners.remove(downloaderListener);
        }
    }

    @Override
    public void getFeed(String url, ContentOptions options, IContentListener<Feed> listener) {
        // Feeds get a FeedDownloadListener, which wraps the cached object in a Feed.
        download(url, options, new FeedDownloadListener(this), listener, false);
    }

    @Override
    public void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener) {
        // Images and zips get a ByteContentDownloadListener, which wraps the cached object in
        // ByteContent; zips also get progress.
        download(url, options, new ByteContentDownloadListener(this), listener, false);
    }

    @Override
    public void getZip(String url, ContentOptions options, IContentProgressListener listener) {
        download(url, options, new ByteContentDownloadListener(this), listener, true);
    }

    @Override
    public void deleteTempZip(long downloadId, IContentListener<IContent> listener) {
        // Removes the big download by id, then answers with null content.
        mDownloadsManager.removeBigDownload(downloadId);
        if (listener != null) {
            listener.deliverContent(null);
        }
    }

    @Override
    public void cancel(String url) {
        // The listeners go first, so any answer still arriving for this url finds none and
        // delivers nothing.
        mDownloadListeners.remove(url);
        mDownloadsManager.cancelDownload(url);
    }

    //endregion

    /**
     * The callback listener for getting the file from the cache so when we're trying to delete the page
     * we send the same object back
     */
    class PageDeletionListener implements ICacheManager.CacheDaoListener{

        final BaseReaderPage page;
        final PSContentManager contentManager;

        PageDeletionListener(PSContentManager contentManager, BaseReaderPage page){
            this.contentManager = contentManager;
            this.page = page;
        }

        @Override
        public void success(CachedObject cachedObject) {
            contentManager.mContentDao.deletePage(page);
        }

        @Override
        public void failure(String message) {
            Log.d(PSContentManager.TAG,"Something went wrong when deleting a corrupted page");
            contentManager.mContentDao.deletePage(page);
        }
    }

    /**
     * Answers image and zip downloads: it finds the content listener filed under the request id
     * and this object, delivers ByteContent or the failure, then drops that entry.
     */
    class ByteContentDownloadListener implements IDownloadsManager.IDownloaderWithProgressListener {

        final PSContentManager contentManager;

        ByteContentDownloadListener(PSContentManager contentManager){
            this.contentManager = contentManager;
        }

        @Override
        public void progressUpdate(String requestId, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> request) {
            try{
                IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
                // Progress goes only to a progress listener, which getZip registers; the entry
                // stays registered until the download completes or fails.
                if(contentListener instanceof IContentManager.IContentProgressListener){
                    IContentManager.IContentProgressListener progressListener = (IContentManager.IContentProgressListener) contentListener;
                    progressListener.progressUpdate(requestId, progress, state);
                }
            }catch(Exception e){
                // Exceptions from the listener are printed and go no further, so they cannot reach
                // the downloads manager.
                e.printStackTrace();
            }
        }

        @Override
        public void downloadComplete(String requestId, CachedObject cachedObject, GenericRequest<?> request) {
            try{
                ByteContent byteContent = new ByteContent(cachedObject);
                IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
                if(contentListener != null){
                    contentListener.deliverContent(byteContent);
                }
                // The entry is removed after delivering, so any later callback for this request
                // finds no listener.
                contentManager.removeContentListener(requestId, this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void failed(String requestId, GenericRequest<?> request, final ContentException exception) {
            try{
                IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
                if(contentListener != null){
                    contentListener.failed(exception);
                }
                contentManager.removeContentListener(requestId, this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers feed downloads the same way, wrapping the cached object in a Feed.
     */
    class FeedDownloadListener implements IDownloadsManager.IDownloaderListener {

        final PSContentManager contentManager;

        FeedDownloadListener(PSContentManager contentManager){
            this.contentManager = contentManager;
        }

        @Override
        public void downloadComplete(String requestId, CachedObject cachedObject, GenericRequest<?> request) {
            try{
                Feed feed = new Feed(cachedObject);
                IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
                if(contentListener != null){
                    contentListener.deliverContent(feed);
                }
                contentManager.removeContentListener(requestId, this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void failed(String requestId, GenericRequest<?> request, final ContentException exception) {
            try{
                IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
                if(contentListener != null){
                    contentListener.failed(exception);
                }
                // On failure it also asks the downloads manager to cancel the request, then drops
                // the entry.
                contentManager.mDownloadsManager.cancelDownload(requestId);
                contentManager.removeContentListener(requestId, this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * An event listener fired when looking for a config; it parses the feed, records where the
     * config came from and passes it on to the chained callback.
     */
    class ConfigFeedListener implements IContentManager.IContentListener<Feed> {

        final String scheme;
        final PSContentManager contentManager;
        final String configEndpointString;
        final IContentManager.IContentListener contentListener;

        /**
         * Create a new config listener
         * @param contentManager Instance of psContentManager
         * @param configEndpointString The string URI from where the call was made
         * @param scheme The scheme of the endpoint, deciding between url and content directory
         * @param callback A callback receiving the parsed config or the failure
         */
        ConfigFeedListener(PSContentManager contentManager, String configEndpointString, String scheme, IContentManager.IContentListener callback){
            this.contentManager = contentManager;
            this.configEndpointString = configEndpointString;
            this.scheme = scheme;
            this.contentListener = callback;
        }

        @Override
        public void deliverContent(Feed feed) {
            ConfigParser configParser = new ConfigParser();
            // Anything the parser returns that is not a PSConfig is reported below as CACHE_ERROR.
            Object config = contentManager.mParserManager.parse(configParser, feed.getContent(), null);
            if(config instanceof PSConfig){
                PSConfig psConfig = (PSConfig)config;

                // The feed's own url wins; the endpoint string is used only when the feed carries
                // none.
                if(!TextUtils.isEmpty(feed.getUrl())){
                    psConfig.setUrl(feed.getUrl());
                }else if(!TextUtils.isEmpty(configEndpointString)){
                    // For an http or https scheme the endpoint string becomes the config's url;
                    // for any other scheme or none it becomes the content dir, as with a local
                    // file.
                    if(!TextUtils.isEmpty(scheme) && scheme.startsWith("http")){
                        psConfig.setUrl(configEndpointString);
                    }else{
                        psConfig.setContentDir(configEndpointString);
                    }
                }
                contentListener.deliverContent(psConfig);
            }else{
                contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
            }
        }

        @Override
        public void failed(final ContentException contentException) {
            contentListener.failed(contentException);
        }
    }

    /**
     * Parses an edition feed, merges it with the stored edition when it came from the cache,
     * stores the result and delivers it, fetching a popup list's articles before delivering.
     */
    class EditionFeedListener implements IContentManager.IContentListener<Feed> {

        final String editionGuid;
        final ContentOptions options;
        final PSContentManager contentManager;
        final IContentManager.IContentListener contentListener;

        EditionFeedListener(final PSContentManager contentManager, final String guid,
                              final ContentOptions options,
                              final IContentManager.IContentListener callback){
            this.contentManager = contentManager;
            this.editionGuid = guid;
            this.options = options;
            this.contentListener = callback;
        }

        @Override
        public void deliverContent(Feed feed) {
            try {
                // The feed takes the requested guid as its id before the edition parser reads it.
                feed.setId(editionGuid);
                Object parsedEdition = contentManager.mParserManager.parse(new ReaderEditionParser(feed), feed.getContent(), null);
                if (parsedEdition instanceof ReaderEdition) {
                    ReaderEdition readerEdition = (ReaderEdition)parsedEdition;
                    ReaderEdition useEdition = null;

                    // A cached feed is merged into the stored edition with pages of this type, so
                    // saved states and fields stored on the device are kept; a downloaded feed is
                    // used as parsed.
                    if(feed.isFromCache()){
                        useEdition = contentManager.mContentDao.getEditionWithPages(readerEdition.getId(), options.pageType);
                        if(useEdition != null && useEdition.getPages().isEmpty()){
                            useEdition = null; // its pages of this type were never stored: the feed's are the ones
                        }
                        if(useEdition != null){
                            // The parsed edition's content is added onto the stored one, which is
                            // then used instead.
                            useEdition.addContent(readerEdition);
                        }
                    }
                    if(useEdition == null){
                        useEdition = readerEdition;
                    }

                    List<? extends BaseReaderPage> readerPages = useEdition.getPages();
                    if(useEdition != null && readerPages != null){
                        if(readerPages != null){
                            for(BaseReaderPage page : readerPages){
                                // Every page takes the edition's from-cache flag, so pages from a
                                // downloaded feed are not marked as cached.
                                page.setIsFromCache(useEdition.isFromCache());
                            }
                        }

                        if(options != null) {
                            // bookmarked and downloaded are nullable; only a set value overrides
                            // the edition's flag.
                            if(options.bookmarked != null){
                                useEdition.setIsBookmarked(options.bookmarked);
                            }
                            if(options.downloaded != null){
                                useEdition.setIsDownloaded(options.downloaded);
                            }
                        }

                        // Save our edition and page in the database if necessary
                        contentManager.insertEditionIfNeeded(useEdition, readerPages, options.pageType, contentListener);

                        // A popup list answers only after its articles are fetched; any other page
                        // type answers at once.
                        if(options.pageType.equals("popup")){
                            // Download the article data for popup pages
                            contentManager.downloadEditionArticles(editionGuid, options, useEdition, readerPages, contentListener);
                        }else{
                            contentListener.deliverContent(useEdition);
                        }
                    }else{
                        contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
                    }
                }else{
                    // A result that is not a ReaderEdition goes through this listener's own
                    // failed(), which skips a null callback.
                    failed(new ContentException(ContentException.Reason.PARSE_FAILED, PSContentManager.TAG));
                }
            }catch(Exception e){
                e.printStackTrace();
                failed(new ContentException(ContentException.Reason.EXCEPTION, PSContentManager.TAG, e));
            }
        }

        @Override
        public void failed(final ContentException contentException) {
            if(contentListener != null){
                contentListener.failed(contentException);
            }
        }
    }

    /**
     * Chooses, for one url, between the cached object and a fresh download, and passes the
     * resulting Feed to the given listener.
     */
    class CachedFeedListener implements ICacheManager.CacheDaoListener {

        final Uri uri;
        final ContentOptions options;
        final PSContentManager contentManager;
        final IContentManager.IContentListener editionListener;

        CachedFeedListener(final PSContentManager contentManager, final Uri uri,
                              final ContentOptions options, final IContentManager.IContentListener editionListener){
            this.contentManager = contentManager;
            this.uri = uri;
            this.options = options;
            this.editionListener = editionListener;
        }

        @Override
        public void success(CachedObject cachedObject) {
            if(cachedObject != null){
                try {
                    // An expired object is downloaded again, unless it came from a zip; a zip's
                    // copy is used even when expired.
                    if(cachedObject.isExpired() && !cachedObject.isFromZip()){
                        contentManager.getFeed(uri.toString(), options, editionListener);
                        return;
                    }
                    // Marks it as cached, which makes EditionFeedListener merge it with the stored
                    // edition.
                    cachedObject.setIsFromCache(true);
                    Feed feed;

                    // Data already in memory is used first; only without it are the bytes read
                    // from the object's directory on disk.
                    if(cachedObject.data != null){
                        // We have data, so extract it
                        feed = new Feed(cachedObject);
                        editionListener.deliverContent(feed);
                        return;
                    }
                    if(!TextUtils.isEmpty(cachedObject.getDirPath())){
                        // We have a directory, so load the cached bytes from disk
                        cachedObject.data = contentManager.mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                        if(cachedObject.data != null){
                            feed = new Feed(cachedObject);
                            editionListener.deliverContent(feed);
                            return;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Nothing usable in the cache, so re-call the API
            contentManager.getFeed(uri.toString(), options, editionListener);
        }

        @Override
        public void failure(String message) {
            // We don't have a cached file, so go to the API
            contentManager.getFeed(uri.toString(), options, editionListener);
        }
    }
}
