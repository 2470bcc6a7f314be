package com.sollario.reader_sdk.component.downloads2.cache;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.component.content.ContentOptions;

import java.io.File;

/**
 * A piece of content kept on the device: the url it came from, the file it is kept in (dir + file name) and,
 * when just loaded, its bytes.
 */
public class CachedObject {

    /**
     * The bytes just loaded, or null when the object only points at a file already on disk;
     * addToCache writes them only when set.
     */
    public byte[] data;

    private String mUrl;
    private String mDirPath;
    private String mFilename;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis; 0 until set, which isExpired
     * already counts as expired.
     */
    private long mExpires;
    private boolean mIsFromZip;
    private boolean mIsFromCache;
    /**
     * -1 until a download id is set.
     */
    private long mDownloadId = -1;
    private ContentOptions mContentOptions;

    public CachedObject(String url, String dirPath, String filename) {
        mUrl = url;
        mDirPath = dirPath;
        mFilename = filename;
    }

    /**
     * Its name in the cache, made from the url.
     */
    public String getKey() {
        // Depends only on the url, so two objects for the same url share a key whatever their dir
        // or file name.
        return BufferedDiskBasedCache.getFilenameForKey(mUrl);
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getDirPath() {
        return mDirPath;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getFullPath() {
        // mFilename must not be null here: java.io.File throws NullPointerException for a null
        // child.
        return new File(mDirPath, mFilename).getPath();
    }

    /**
     * Whether it is older than its server allowed it to be kept.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpires;
    }

    public void setExpires(long expires) {
        mExpires = expires;
    }

    public boolean isFromZip() {
        return mIsFromZip;
    }

    public void setIsFromZip(boolean isFromZip) {
        mIsFromZip = isFromZip;
    }

    public boolean isFromCache() {
        return mIsFromCache;
    }

    public void setIsFromCache(boolean isFromCache) {
        mIsFromCache = isFromCache;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long downloadId) {
        mDownloadId = downloadId;
    }

    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    public void setContentOptions(ContentOptions contentOptions) {
        mContentOptions = contentOptions;
    }
}
