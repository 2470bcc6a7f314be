package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Downloads content over HTTP (or reads it from the app's files and assets) into the cache. A request's id is its
 * url; listeners are called on a worker thread.
 */
public interface IDownloadsManager {

    interface IDownloaderListener {
        void downloadComplete(String requestId, CachedObject cachedObject, GenericRequest<?> request);

        void failed(String requestId, GenericRequest<?> request, ContentException exception);
    }

    interface IDownloaderWithProgressListener extends IDownloaderListener {
        void progressUpdate(String requestId, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> request);
    }

    /**
     * Downloads the url; the result is cached in options.requestedPath (or the feeds folder) and handed over with
     * its bytes. A request for a url already downloading joins it.
     */
    void download(Application application, String url, ContentOptions options, IDownloaderListener listener);

    /**
     * Downloads a large file (a zip) to a temporary file, reporting progress; the cached object handed over names
     * the file it is meant for (options.requestedPath), its download id, and in its options the temporary file's uri.
     */
    void downloadBig(Application application, String url, ContentOptions options, IDownloaderListener listener);

    void cancelDownload(String requestId);

    GenericRequest<?> getActiveRequest(String requestId);

    /**
     * The large download of this edition that is running or done and not yet removed, or null.
     */
    DownloadStub queryBigDownloads(String editionGuid);

    /**
     * Deletes the temporary file of a large download.
     */
    void removeBigDownload(long downloadId);
}
