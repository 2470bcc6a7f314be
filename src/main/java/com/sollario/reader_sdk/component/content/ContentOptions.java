package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.images.ImageOptions;

/**
 * How content is fetched, kept and opened: where it goes on the device, its saved state, which page and screen
 * to open it in.
 */
public class ContentOptions {

    /* Fetching and keeping */
    public String apiKey;
    /** "prefer_network": go to the network first and fall back to the cached copy only if the network fails. */
    public String cacheStrategy;
    /** The folder the content is kept in (a path ending in '/'), or null for the default cache. */
    public String requestedPath;
    /** Put the content at requestedPath even if a copy is cached elsewhere. */
    public boolean forceMove;
    /** The saved states to give the content; null leaves them as they are. */
    public Boolean bookmarked;
    public Boolean downloaded;
    /** The publication guid, or a download's id. */
    public String uniqueId;
    /** A second url the content needs (e.g. the popup list, or the zip of a download). */
    public String additionalUrl;
    public int count;

    /* Opening */
    /** "normal" (pages) or "popup" (articles). */
    public String pageType = "normal";
    public int pageNum;
    public String pageId;
    public Class activityClass;
    public Class fragmentClass;
    public int layoutId;
    public boolean wasLoadedFromReader;
    public boolean isRenewal;

    public ContentOptions() {
    }

    public ContentOptions(ImageOptions imageOptions) {
        if (imageOptions != null) {
            requestedPath = imageOptions.requestedPath;
        }
    }

    public ContentOptions(ContentOptions options) {
        apiKey = options.apiKey;
        cacheStrategy = options.cacheStrategy;
        requestedPath = options.requestedPath;
        forceMove = options.forceMove;
        bookmarked = options.bookmarked;
        downloaded = options.downloaded;
        uniqueId = options.uniqueId;
        additionalUrl = options.additionalUrl;
        count = options.count;
        pageType = options.pageType;
        pageNum = options.pageNum;
        pageId = options.pageId;
        activityClass = options.activityClass;
        fragmentClass = options.fragmentClass;
        layoutId = options.layoutId;
        wasLoadedFromReader = options.wasLoadedFromReader;
        isRenewal = options.isRenewal;
    }
}
