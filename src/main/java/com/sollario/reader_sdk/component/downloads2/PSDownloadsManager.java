/*
 * Fetches content for a url and hands the result to every listener registered for that url. Http
 * urls are fetched with OkHttp, and file and asset urls are read from disk, on a shared daemon
 * thread pool. mActiveRequests holds one request per url from start until complete, fail or
 * cancelDownload, so a second call for a url that is running joins it. Small bodies are read into
 * memory, given an expiry from Cache-Control and stored through the cache manager before listeners
 * hear of them. Big bodies are streamed into a temporary file under the app's cache dir and
 * tracked by a DownloadStub kept under a generated id until removeBigDownload. An IOException
 * under the "prefer_network" strategy falls back to the cached copy.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PSDownloadsManager implements IDownloadsManager {

    private static final String TAG = "PS_" + PSDownloadsManager.class.getSimpleName();
    private static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * Captures the seconds of a Cache-Control max-age; for "public, max-age=600" group(1) is
     * "600".
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    /**
     * Static, so the client and the thread pool below are shared by every instance of this class.
     */
    private static final OkHttpClient sClient = new OkHttpClient();
    /**
     * Threads are daemons so idle or running downloads do not keep the process from exiting; the
     * pool grows as needed, one thread per concurrent download.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Starts at the clock time in milliseconds and counts up; each big download takes the next
     * value as its id and as its temporary file's name.
     */
    private static final AtomicLong sDownloadIds = new AtomicLong(System.currentTimeMillis());

    private final Application mApplication;
    private final ICacheManager mCacheManager;
    private final IPathManager mPathManager;
    /**
     * Not created here; receiveBig creates it when the first big download arrives.
     */
    private final File mTempDir;

    /**
     * Keyed by url, which is also the request id given to listeners and to cancelDownload.
     */
    private final Map<String, GenericRequest<?>> mActiveRequests = new ConcurrentHashMap<>();
    // Large downloads by id: the url, and the stub that DownloadManager would report
    private final Map<Long, String> mBigDownloadUrls = new ConcurrentHashMap<>();
    /**
     * Entries stay after success or failure, until removeBigDownload; queryBigDownloads reads this
     * map.
     */
    private final Map<Long, DownloadStub> mBigDownloads = new ConcurrentHashMap<>();

    public PSDownloadsManager(Application application, ICacheManager cacheManager, IPathManager pathManager) {
        mApplication = application;
        mCacheManager = cacheManager;
        mPathManager = pathManager;
        mTempDir = new File(application.getCacheDir(), "downloads");
    }

    @Override
    public void download(Application application, String url, ContentOptions options, IDownloaderListener listener) {
        // The application argument is not used; the one given to the constructor reads assets.
        start(url, options, listener, false);
    }

    @Override
    public void downloadBig(Application application, String url, ContentOptions options, IDownloaderListener listener) {
        start(url, options, listener, true);
    }

    private void start(String url, ContentOptions options, IDownloaderListener listener, boolean big) {
        // Null options become defaults, so later reads of apiKey, cacheStrategy and requestedPath
        // need no null checks.
        final ContentOptions contentOptions = options != null ? options : new ContentOptions();
        GenericRequest<byte[]> request;
        // The lock makes the lookup and the put one step, so two threads asking for the same url
        // at once cannot both start a request.
        synchronized (mActiveRequests) {
            GenericRequest<?> running = mActiveRequests.get(url);
            if (running != null) {
                // The joining call's options and its big flag are ignored; it gets whatever the
                // running request produces.
                running.listeners.add(listener);
                return;
            }
            request = new GenericRequest<>(url, contentOptions);
            request.listeners.add(listener);
            mActiveRequests.put(url, request);
        }

        // Local urls never go through receiveBig, even from downloadBig; readLocal tells assets
        // from other file urls.
        if (url.startsWith(ASSET_PREFIX) || url.startsWith("file:")) {
            sExecutor.execute(() -> readLocal(request));
            return;
        }
        Request.Builder builder;
        try {
            // Builder.url throws for a url it cannot parse; the failure is then reported on the
            // caller's thread, not a worker.
            builder = new Request.Builder().url(url);
        } catch (Exception e) {
            fail(request, new ContentException(ContentException.Reason.INVALID_URL, TAG, e));
            return;
        }
        if (contentOptions.apiKey != null) {
            builder.header("apiKey", contentOptions.apiKey);
        }
        // Kept on the request before it runs so cancelDownload can cancel it.
        request.call = sClient.newCall(builder.build());
        sExecutor.execute(() -> {
            try (Response response = request.call.execute()) {
                // A non-2xx answer fails at once; only an IOException can fall back to the cache.
                if (!response.isSuccessful()) {
                    fail(request, new ContentException(ContentException.Reason.CONNECTION_ERROR,
                            "HTTP " + response.code() + " " + url, TAG));
                } else if (big) {
                    receiveBig(request, response);
                } else {
                    byte[] data = response.body().bytes();
                    Matcher maxAge = MAX_AGE.matcher(String.valueOf(response.header("Cache-Control")));
                    // Without the header, String.valueOf gives "null", nothing matches, and
                    // expires is now, so isExpired is already true; with max-age=600 it is now +
                    // 600000 ms.
                    long expires = System.currentTimeMillis() + (maxAge.find() ? Long.parseLong(maxAge.group(1)) * 1000 : 0);
                    CachedObject cachedObject = newCachedObject(request, data);
                    cachedObject.setExpires(expires);
                    // If storing fails, listeners still get the object, with its bytes, though it
                    // was not cached.
                    mCacheManager.addToCache(cachedObject, url, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject stored) {
                            complete(request, stored);
                        }

                        @Override
                        public void failure(String message) {
                            complete(request, cachedObject);
                        }
                    });
                }
            } catch (IOException e) {
                // Cancelling the call makes execute or the body read throw an IOException; the
                // flag reports it as CANCELLED rather than a connection error.
                if (request.cancelled) {
                    fail(request, new ContentException(ContentException.Reason.CANCELLED, TAG, e));
                } else if ("prefer_network".equals(contentOptions.cacheStrategy)) {
                    fromCache(request, new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                } else {
                    fail(request, new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                }
            } catch (Exception e) {
                fail(request, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        });
    }

    /**
     * The first object exists only to compute getKey from the url; the second stores the data
     * under that key as its file name, in requestedPath or else the feeds dir.
     */
    private CachedObject newCachedObject(GenericRequest<?> request, byte[] data) {
        String dir = !TextUtils.isEmpty(request.options.requestedPath) ? request.options.requestedPath : mPathManager.getFeedsDir();
        CachedObject cachedObject = new CachedObject(request.url, dir, null);
        cachedObject = new CachedObject(request.url, dir, cachedObject.getKey());
        cachedObject.data = data;
        cachedObject.setContentOptions(request.options);
        return cachedObject;
    }

    /**
     * The object gets no dir or file name and is not added to the cache; its bytes go straight to
     * the listeners. Any failure, including a bad path, is reported as FILE_NOT_FOUND.
     */
    private void readLocal(GenericRequest<byte[]> request) {
        try {
            byte[] data;
            if (request.url.startsWith(ASSET_PREFIX)) {
                try (InputStream in = mApplication.getAssets().open(request.url.substring(ASSET_PREFIX.length()))) {
                    data = in.readAllBytes();
                }
            } else {
                data = java.nio.file.Files.readAllBytes(new File(Uri.parse(request.url).getPath()).toPath());
            }
            CachedObject cachedObject = new CachedObject(request.url, null, null);
            cachedObject.data = data;
            cachedObject.setContentOptions(request.options);
            complete(request, cachedObject);
        } catch (Exception e) {
            fail(request, new ContentException(ContentException.Reason.FILE_NOT_FOUND, TAG, e));
        }
    }

    /**
     * Streams a large download into a temporary file, reporting progress as it goes.
     */
    private void receiveBig(GenericRequest<byte[]> request, Response response) throws IOException {
        // incrementAndGet, so the first id is one above the starting clock value.
        long downloadId = sDownloadIds.incrementAndGet();
        File tempFile = new File(mTempDir, downloadId + ".tmp");
        mTempDir.mkdirs();
        DownloadStub stub = new DownloadStub();
        stub.status = DownloadManager.STATUS_RUNNING;
        stub.localUri = Uri.fromFile(tempFile).toString();
        // Registered before streaming so queryBigDownloads sees the download as running while it
        // arrives.
        mBigDownloads.put(downloadId, stub);
        mBigDownloadUrls.put(downloadId, request.url);

        // contentLength is -1 when the server sends no length; progress then stays 0 and is
        // reported once.
        long total = response.body().contentLength();
        long done = 0;
        int lastProgress = -1;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tempFile)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // The product is a long, so big files do not overflow; with total 1000000 and done
                // 16384 progress is 1. Progress is reported only when the percentage changes, at
                // most 101 times.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    for (IDownloaderListener listener : request.listeners) {
                        if (listener instanceof IDownloaderWithProgressListener) {
                            ((IDownloaderWithProgressListener) listener).progressUpdate(request.url, progress,
                                    PSEditionManager.PSDownloadState.DOWNLOADING, request);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The temporary file and its map entries stay after a failure; the rethrown
            // IOException reaches start's catch, which picks CANCELLED, the cache fallback or
            // CONNECTION_ERROR.
            stub.status = DownloadManager.STATUS_FAILED;
            throw e;
        }

        // Cached as the file it is meant to become; its options tell where the download is now
        String name = Uri.parse(request.url).getLastPathSegment();
        String dir = !TextUtils.isEmpty(request.options.requestedPath) ? request.options.requestedPath : mPathManager.getFeedsDir();
        CachedObject cachedObject = new CachedObject(request.url, dir, name);
        cachedObject.setDownloadId(downloadId);
        ContentOptions downloadOptions = new ContentOptions(request.options);
        downloadOptions.requestedPath = stub.localUri;
        cachedObject.setContentOptions(downloadOptions);
        // The object carries no data, so by ICacheManager's contract nothing is written; only the
        // record is kept under the url.
        mCacheManager.addToCache(cachedObject, request.url, new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject stored) {
                complete(request, stored);
                // Set after the listeners run, so a listener calling queryBigDownloads from
                // downloadComplete still sees STATUS_RUNNING.
                stub.status = DownloadManager.STATUS_SUCCESSFUL;
            }

            @Override
            public void failure(String message) {
                stub.status = DownloadManager.STATUS_FAILED;
                fail(request, new ContentException(ContentException.Reason.CACHE_ERROR, message, TAG));
            }
        });
    }

    /**
     * Expiry of the cached copy is not checked; the bytes are read again from disk and may be null
     * if that read fails.
     */
    private void fromCache(GenericRequest<byte[]> request, ContentException networkFailure) {
        mCacheManager.getCachedObject(request.url, new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cachedObject) {
                cachedObject.data = mCacheManager.getCachedBytesFromDisk(cachedObject);
                cachedObject.setIsFromCache(true);
                complete(request, cachedObject);
            }

            @Override
            public void failure(String message) {
                fail(request, networkFailure);
            }
        });
    }

    private void complete(GenericRequest<?> request, CachedObject cachedObject) {
        synchronized (mActiveRequests) {
            // remove(url, request) drops the entry only if it is still this request, so a newer
            // request started for the url after a cancel is left in place.
            mActiveRequests.remove(request.url, request);
        }
        for (IDownloaderListener listener : request.listeners) {
            listener.downloadComplete(request.url, cachedObject, request);
        }
    }

    private void fail(GenericRequest<?> request, ContentException exception) {
        synchronized (mActiveRequests) {
            mActiveRequests.remove(request.url, request);
        }
        for (IDownloaderListener listener : request.listeners) {
            listener.failed(request.url, request, exception);
        }
    }

    @Override
    public void cancelDownload(String requestId) {
        // Removed at once, so a new download of the url can start while the cancelled one winds
        // down. File and asset reads have no call; the flag is set but readLocal does not check
        // it, so such a read still completes.
        GenericRequest<?> request = mActiveRequests.remove(requestId);
        if (request != null) {
            request.cancelled = true;
            if (request.call != null) {
                request.call.cancel();
            }
        }
    }

    @Override
    public GenericRequest<?> getActiveRequest(String requestId) {
        // Guarded because ConcurrentHashMap.get throws on a null key.
        return requestId != null ? mActiveRequests.get(requestId) : null;
    }

    @Override
    public DownloadStub queryBigDownloads(String editionGuid) {
        for (Map.Entry<Long, String> download : mBigDownloadUrls.entrySet()) {
            // Matches when the guid appears anywhere in the url; with several downloads for one
            // edition, which stub is returned follows the map's unspecified order. Failed stubs
            // are returned as well.
            if (editionGuid != null && download.getValue().contains(editionGuid)) {
                return mBigDownloads.get(download.getKey());
            }
        }
        return null;
    }

    @Override
    public void removeBigDownload(long downloadId) {
        // Does not stop a download still streaming; an unknown id does nothing.
        DownloadStub stub = mBigDownloads.remove(downloadId);
        mBigDownloadUrls.remove(downloadId);
        if (stub != null) {
            new File(Uri.parse(stub.localUri).getPath()).delete();
        }
    }
}
