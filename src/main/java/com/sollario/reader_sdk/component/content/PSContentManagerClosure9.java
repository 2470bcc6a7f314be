package com.sollario.reader_sdk.component.content;

import android.net.Uri;
import android.text.TextUtils;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.Feed;

class PSContentManagerClosure9 implements ICacheManager.CacheDaoListener {

    final Uri uri;
    final ContentOptions options;
    final PSContentManager contentManager;
    final IContentManager.IContentListener editionListener;

    PSContentManagerClosure9(final PSContentManager editionManager, final Uri uri,
                          final ContentOptions options, final IContentManager.IContentListener editionListener){
        this.contentManager = editionManager;
        this.uri = uri;
        this.options = options;
        this.editionListener = editionListener;
    }

    @Override
    public void success(CachedObject CachedObject) {
        if(CachedObject != null){
            try {
                if(CachedObject.isExpired() && !CachedObject.isFromZip()){
                    contentManager.getFeed(uri.toString(), options, editionListener);
                    return;
                }
                CachedObject.setIsFromCache(true);
                Feed feed;

                if(CachedObject.data != null){
                    // We have data, so extract it
                    feed = new Feed(CachedObject);
                    editionListener.deliverContent(feed);
                    return;
                }
                if(!TextUtils.isEmpty(CachedObject.getDirPath())){
                    // We have a directory, so load the cached bytes from disk
                    CachedObject.data = contentManager.mReaderManager.getCacheManager().getCachedBytesFromDisk(CachedObject);
                    if(CachedObject.data != null){
                        feed = new Feed(CachedObject);
                        editionListener.deliverContent(feed);
                        return;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Nothing usable in the cache, so re-call the API
        contentManager.getFeed(uri.toString(), options, editionListener);
    }

    @Override
    public void failure(String message) {
        // We don't have a cached file, so go to the API
        contentManager.getFeed(uri.toString(), options, editionListener);
    }
}
