package com.sollario.reader_sdk.component.content;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.utilities.Listeners;

import java.util.List;

/**
 * Fetches the reader's content (config, editions, pages, articles, images, zips) from the publisher's server or the
 * device, and keeps editions and pages in the database. Listeners are called on the calling thread when the content
 * is found on the device, else on a worker thread.
 */
public interface IContentManager {

    interface IContentListener<T extends IContent> {
        void deliverContent(T content);

        void failed(ContentException e);
    }

    interface IContentProgressListener extends IContentListener<IContent> {
        void progressUpdate(String id, int progress, PSEditionManager.PSDownloadState state);
    }

    interface IContentListListener<T> {
        void deliverContent(T list);

        void failed(ContentException e);
    }

    /* Config */

    void getConfig(Uri uri, IContentListener<PSConfig> listener);

    /** @param uri an http(s) url, a file (file:///android_asset/... for the app's assets), or a publication's guid */
    void getConfig(String uri, IContentListener<PSConfig> listener);

    /** The config at the endpoint manager's config endpoint. */
    void getConfig(IContentListener<PSConfig> listener);

    /** Fetches the images the config's items show, so that they are cached. */
    void cacheConfigResources(PSConfig config, Listeners.CompleteFailedListener listener);

    /* Editions */

    /** The publication options.uniqueId with up to options.count of its editions, newest first, from the server. */
    void getPublication(ContentOptions options, IContentListener<ReaderPublication> listener);

    void getEdition(String editionGuid, IContentListener<ReaderEdition> listener);

    /** @param pageType "popup" gives the edition's articles as its pages (from its popup list) */
    void getEdition(String editionGuid, String pageType, IContentListener<ReaderEdition> listener);

    void getEdition(String editionGuid, ContentOptions options, IContentListener<ReaderEdition> listener);

    /** The edition with its articles (getArticles()), from its popup list. */
    void getEditionArticlesOnly(ReaderEdition edition, IContentListener<ReaderEdition> listener);

    /** The editions in the database that are (or are not) downloaded. */
    void getEditionListFromDb(boolean downloaded, IContentListListener<List<ReaderEdition>> listener);

    /** Those of these editions in the database that are (or are not) downloaded. */
    void getEditionListFromDb(List<String> editionGuids, boolean downloaded, IContentListListener<List<IContent>> listener);

    LiveData<ReaderEdition> getDistinctLiveEdition(String editionGuid, ContentOptions options);

    /* Pages */

    void getPageFromDb(String pageId, IContentListener<BaseReaderPage> listener);

    /** The edition's pages of the options' page type, from the database. */
    void getPageList(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    /** The page of the options' page type and id (or number) in the edition, as it changes in the database. */
    LiveData<ReaderPage> getLivePage(String editionGuid, ContentOptions options);

    /** The bookmarked pages of this page type, of the edition (or of all editions: null), as they change. */
    LiveData<List<ReaderPage>> getLiveBookmarks(String editionGuid, String pageType);

    void updatePage(BaseReaderPage page, IContentListener<IContent> listener);

    /** Moves the content's files to newPath and stores where they are now. */
    void moveContent(IContent content, String newPath, IContentListener<IContent> listener);

    /* Downloads */

    void getFeed(String url, ContentOptions options, IContentListener<Feed> listener);

    void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener);

    /** Downloads a zip to options.requestedPath, with progress. */
    void getZip(String url, ContentOptions options, IContentProgressListener listener);

    /** Deletes the temporary file of a finished zip download. */
    void deleteTempZip(long downloadId, IContentListener<IContent> listener);

    /** Cancels the download of this url; its listeners are not called. */
    void cancel(String url);
}
