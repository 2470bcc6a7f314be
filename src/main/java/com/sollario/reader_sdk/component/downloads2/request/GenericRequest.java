package com.sollario.reader_sdk.component.downloads2.request;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;

/**
 * A download in progress: its url and options, the listeners waiting for it and its HTTP call.
 *
 * @param <T> what the download gives (bytes of a feed, an image or a zip)
 */
public class GenericRequest<T> {

    public final String url;
    public final ContentOptions options;
    /**
     * Iterating never throws ConcurrentModificationException, even when a listener is added
     * meanwhile.
     */
    public final List<IDownloadsManager.IDownloaderListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * volatile, so a value written on one thread is seen by others without locking.
     */
    public volatile Call call;
    public volatile boolean cancelled;

    public GenericRequest(String url, ContentOptions options) {
        this.url = url;
        this.options = options;
    }
}
