package com.sollario.reader_sdk.component.downloads2.edition;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Editions are identified by guid or id strings. Results arrive through listener callbacks rather
 * than return values, so callers must not assume a result is ready when a method returns. Download
 * state is exposed both as separate checks (downloaded, in progress, queued, or combinations of
 * these) and as a single PSDownloadState from getState.
 */
public interface IEditionManager {
    /**
     * Fetch the given edition
     *
     * @param editionGuid       - Guid of the edition being fetched
     * @param publicationGuid   - Guid of the publication of the edition being fetched
     * @param contentProgressListener - Callback for result
     */
    void get(String editionGuid, String publicationGuid, IContentManager.IContentProgressListener contentProgressListener);

    /**
     * Fetch the given edition
     *
     * @param readerEdition           - Edition to fetch (if not cached it will be downloaded)
     * @param contentProgressListener - Callback for result
     */
    void get(ReaderEdition readerEdition, IContentManager.IContentProgressListener contentProgressListener);

    /**
     * Fetch the given edition
     * If not available locally this will download it to local device, always returning the cached version only
     *
     * @param readerEdition           - Edition to fetch (if not cached it will be downloaded)
     * @param contentOptions
     * @param contentProgressListener - Callback for result
     */
    void get(ReaderEdition readerEdition, ContentOptions contentOptions, IContentManager.IContentProgressListener contentProgressListener);

    /**
     * Download the given edition
     *
     * @param readerEdition           - Edition to download
     * @param contentOptions
     * @param contentProgressListener - Callback for result
     */
    void download(ReaderEdition readerEdition, ContentOptions contentOptions, IContentManager.IContentProgressListener contentProgressListener);

    /**
     * Check whether the given editions assets have been downloaded
     *
     * @param readerEdition to check
     * @return true if edition is available offline
     */
    boolean isDownloaded(ReaderEdition readerEdition);

    /**
     * Check whether the given edition is in a downloaded state or downloading state
     *
     * @param readerEdition to check
     * @return true if edition is in either state
     */
    boolean isDownloadedOrDownloading(ReaderEdition readerEdition);

    /**
     * Check whether the given edition is downloading
     *
     * @param readerEdition to check
     * @return true if downloading
     */
    boolean isInProgress(ReaderEdition readerEdition);

    /**
     * Check whether the given edition is in the queue in a downloading state
     *
     * @param readerEdition to check
     * @return true if in queue
     */
    boolean isQueued(ReaderEdition readerEdition);

    /**
     * Check whether the given edition is in the downloading state, in the queue or already downloaded
     *
     * @param readerEdition to check
     * @return true if matching either condition
     */
    boolean isDownloadedOrDownloadingOrQueued(ReaderEdition readerEdition);


    /**
     * Return the current state of given edition
     *
     * @param editionId of the edition being checked
     * @return PSDownloadState that reflects the current state of the edition
     */
    PSEditionManager.PSDownloadState getState(String editionId);

    /**
     * Add download progress listener for given edition
     *
     * @param editionId to check
     * @param contentProgressListener downloads callback
     */
    void addDownloadListener(String editionId, IContentManager.IContentProgressListener contentProgressListener);


    /**
     * For given @ReaderEdition, delete the zip at folder location
     *
     * @param iContent object holding the zip folder that you would like to remove
     */
    void deleteEditionZip(IContent iContent);

    /**
     * Listen for removal of single edition
     * @param readerEdition to listen for removal completion
     * @param contentListener containing Edition post removal from device
     */
    void remove(ReaderEdition readerEdition, IContentManager.IContentListener<ReaderEdition> contentListener);

    /**
     * Listen for removal of single edition
     * @param editionId to listen for removal completion
     * @param contentListener containing Edition post removal from device
     */
    void remove(String editionId, IContentManager.IContentListener<ReaderEdition> contentListener);

    /**
     * The return type is the concrete ConcurrentHashMap rather than Map. Callers can rely on
     * concurrent access, but an implementation cannot switch to another map type without changing
     * every caller.
     */
    ConcurrentHashMap<String, DownloadEntry> getDownloads();
}
