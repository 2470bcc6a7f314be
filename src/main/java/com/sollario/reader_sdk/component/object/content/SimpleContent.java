package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

/**
 * Content that carries its payload in memory (feed text, downloaded bytes ...).
 * Subclasses write their payload to the parcel themselves.
 */
public class SimpleContent<T> extends BaseContent {

    protected T mContent;

    public SimpleContent() {
        super();
    }

    public SimpleContent(Parcel parcel) {
        super(parcel);
    }

    /**
     * Content fetched or found in the cache: where it came from and where it is kept.
     */
    public SimpleContent(CachedObject cachedObject) {
        mUrl = cachedObject.getUrl();
        mContentDir = cachedObject.getDirPath();
        mFileName = cachedObject.getFilename();
        mKey = cachedObject.getKey();
        mIsFromCache = cachedObject.isFromCache();
        mIsFromZip = cachedObject.isFromZip();
    }

    public T getContent() {
        return mContent;
    }

    public void setContent(T content) {
        this.mContent = content;
    }
}
