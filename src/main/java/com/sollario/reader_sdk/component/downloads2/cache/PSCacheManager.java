/*
 * Keeps cached content on disk and remembers it in memory by url. The map is per instance and
 * starts empty; after a restart only feeds are found again, through getCachedObject looking in the
 * feeds dir for the file named by the url's key. Adding and looking up call their listener on the
 * caller's thread, while deleteCachedDir works on PSThreadManager and afterwards drops records
 * whose files are gone.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PSCacheManager implements ICacheManager {

    private static final String TAG = "PS_" + PSCacheManager.class.getSimpleName();

    private final IPathManager mPathManager;

    // What is cached, by url
    private final Map<String, CachedObject> mCache = new ConcurrentHashMap<>();

    /**
     * The application argument is not kept.
     */
    public PSCacheManager(Application application, IPathManager pathManager) {
        mPathManager = pathManager;
    }

    @Override
    public void addToCache(CachedObject cachedObject, String url, CacheDaoListener listener) {
        try {
            if (cachedObject.data != null) {
                // FileUtils creates missing parent folders; an object without data is only
                // recorded, which is how big downloads are kept.
                FileUtils.writeByteArrayToFile(new File(cachedObject.getFullPath()), cachedObject.data);
            }
            // The object is stored and handed back under the url given here, replacing the one it
            // was built with.
            cachedObject.setUrl(url);
            mCache.put(url, cachedObject);
        } catch (Exception e) {
            Log.e(TAG, "addToCache: " + url, e);
            if (listener != null) listener.failure(e.getMessage());
            return;
        }
        // Called outside the try, so an exception thrown by the listener is not turned into a
        // failure callback.
        if (listener != null) listener.success(cachedObject);
    }

    @Override
    public void addToCache(String dir, String url, CacheDaoListener listener) {
        File file = null;
        try {
            String name = Uri.parse(url).getLastPathSegment();
            File folder = new File(dir);
            if (name != null && folder.isDirectory()) {
                // Searches dir and all its subfolders; with several matches the first one listed
                // is used. Errors are logged and treated as not found.
                Collection<File> found = FileUtils.listFiles(folder, new NameFileFilter(name), TrueFileFilter.INSTANCE);
                file = found.isEmpty() ? null : found.iterator().next();
            }
        } catch (Exception e) {
            Log.e(TAG, "addToCache: " + url, e);
        }
        if (file == null) {
            if (listener != null) listener.failure(url);
            return;
        }
        CachedObject cachedObject = new CachedObject(url, file.getParent(), file.getName());
        cachedObject.setIsFromZip(true);
        mCache.put(url, cachedObject);
        if (listener != null) listener.success(cachedObject);
    }

    @Override
    public void getCachedObject(String url, CacheDaoListener listener) {
        // ConcurrentHashMap.get throws on a null key, so a null url is simply not cached.
        CachedObject cachedObject = url != null ? mCache.get(url) : null;
        if (cachedObject == null && url != null) {
            // A feed cached before this run
            CachedObject feed = new CachedObject(url, mPathManager.getFeedsDir(), null);
            // The same two-step key naming that downloads use, so feeds written to the feeds dir
            // without a requestedPath are found here.
            feed = new CachedObject(url, feed.getDirPath(), feed.getKey());
            if (new File(feed.getFullPath()).exists()) {
                cachedObject = feed;
            }
        }
        // A record whose file is gone fails here but stays in the map.
        if (cachedObject != null && new File(cachedObject.getFullPath()).exists()) {
            listener.success(cachedObject);
        } else {
            listener.failure("Not cached: " + url);
        }
    }

    @Override
    public void getCachedObjectByUrl(String url, CacheDaoListener listener) {
        // The record kept under this url, whether or not its file is still there (its callers read the bytes)
        CachedObject cachedObject = url != null ? mCache.get(url) : null;
        if (cachedObject != null) {
            listener.success(cachedObject);
        } else {
            // A null url reaches getCachedObject and fails with "Not cached: null".
            getCachedObject(url, listener);
        }
    }

    @Override
    public byte[] getCachedBytesFromDisk(CachedObject cachedObject) {
        try {
            return FileUtils.readFileToByteArray(new File(cachedObject.getFullPath()));
        } catch (Exception e) {
            Log.e(TAG, "getCachedBytesFromDisk: " + cachedObject.getFullPath(), e);
            return null;
        }
    }

    @Override
    public void deleteCachedDir(String dir, CacheDaoListener listener) {
        deleteCachedDir(dir, null, listener);
    }

    @Override
    public void deleteCachedDir(String dir, List<String> pathsToOmit, CacheDaoListener listener) {
        // Returns at once; the listener hears of the result on a worker thread.
        PSThreadManager.getInstance().submit(() -> {
            try {
                File folder = new File(dir);
                if (folder.isDirectory()) {
                    for (File file : FileUtils.listFiles(folder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
                        // Compared as path strings, so pathsToOmit must be written as dir joined
                        // with the rest: for dir "/d" keep "/d/a/b.pdf".
                        if (pathsToOmit == null || !pathsToOmit.contains(file.getPath())) {
                            file.delete();
                        }
                    }
                    // Removes folders left empty, including dir itself when nothing was kept.
                    deleteEmptyDirs(folder);
                }
                // The trailing slash keeps "/d/b" from matching records in "/d/bc"; records with
                // no dir become "null/" and never match.
                String path = folder.getPath() + "/";
                for (Map.Entry<String, CachedObject> entry : mCache.entrySet()) {
                    if ((entry.getValue().getDirPath() + "/").startsWith(path)
                            && !new File(entry.getValue().getFullPath()).exists()) {
                        // Only records whose file is gone are dropped, so omitted files keep
                        // theirs; removing while iterating is allowed on a ConcurrentHashMap.
                        mCache.remove(entry.getKey());
                    }
                }
                if (listener != null) listener.success(null);
            } catch (Exception e) {
                Log.e(TAG, "deleteCachedDir: " + dir, e);
                if (listener != null) listener.failure(e.getMessage());
            }
        });
    }

    /**
     * Children are cleared first, then the folder is listed again; listFiles gives null for an
     * unreadable folder, and delete then fails if it still holds anything.
     */
    private void deleteEmptyDirs(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteEmptyDirs(child);
            }
        }
        children = folder.listFiles();
        if (children == null || children.length == 0) {
            folder.delete();
        }
    }
}
