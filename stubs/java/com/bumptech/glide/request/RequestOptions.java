// Stands in for com.bumptech.glide.request.RequestOptions (Glide): the placeholder, fallback and error images and
// the cache settings of a request.
package com.bumptech.glide.request;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RequestOptions {
    public int placeholderId, fallbackId, errorId;
    public DiskCacheStrategy diskCacheStrategy;
    public Priority priority;
    public boolean skipMemoryCache;

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return this;
    }

    public RequestOptions priority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public RequestOptions skipMemoryCache(boolean skip) {
        skipMemoryCache = skip;
        return this;
    }

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions fallback(int resourceId) {
        fallbackId = resourceId;
        return this;
    }

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    /** Takes over the options that the other one sets. */
    public RequestOptions apply(RequestOptions other) {
        if (other.placeholderId != 0) placeholderId = other.placeholderId;
        if (other.fallbackId != 0) fallbackId = other.fallbackId;
        if (other.errorId != 0) errorId = other.errorId;
        if (other.diskCacheStrategy != null) diskCacheStrategy = other.diskCacheStrategy;
        if (other.priority != null) priority = other.priority;
        // A false here never clears a true skip flag, and a zero id never clears a set one; Glide
        // takes over any option the other one explicitly set, false or zero included.
        skipMemoryCache |= other.skipMemoryCache;
        return this;
    }

    public RequestOptions copy() {
        return new RequestOptions().apply(this);
    }
}
