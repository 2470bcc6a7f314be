package com.sollario.reader_sdk.component.downloads2.cache;

import java.util.List;

/**
 * Keeps downloaded content on the device, found again by its url. Adding and looking up answer on the calling
 * thread; deleting a folder runs on a worker thread.
 */
public interface ICacheManager {

    /**
     * Answers one cache call; deleteCachedDir reports success with a null object.
     */
    interface CacheDaoListener {
        void success(CachedObject cachedObject);

        void failure(String message);
    }

    /**
     * Stores the object's data (if it has any) at its full path and keeps it under this url.
     */
    void addToCache(CachedObject cachedObject, String url, CacheDaoListener listener);

    /**
     * Keeps the file for this url (named as the url's last path segment) found in dir, e.g. an extracted zip.
     * Fails with the url when dir holds no such file.
     */
    void addToCache(String dir, String url, CacheDaoListener listener);

    /**
     * Success only when the object's file exists on disk.
     */
    void getCachedObject(String url, CacheDaoListener listener);

    /**
     * Success with the object kept under this url even if its file is gone; otherwise as
     * getCachedObject.
     */
    void getCachedObjectByUrl(String url, CacheDaoListener listener);

    /**
     * The cached file's bytes, or null.
     */
    byte[] getCachedBytesFromDisk(CachedObject cachedObject);

    /**
     * The same as the three-argument form with nothing omitted.
     */
    void deleteCachedDir(String dir, CacheDaoListener listener);

    /**
     * Deletes dir, except the files (full paths) in pathsToOmit, and forgets what was cached in it.
     */
    void deleteCachedDir(String dir, List<String> pathsToOmit, CacheDaoListener listener);
}
