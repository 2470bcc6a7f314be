package com.sollario.reader_sdk.component.content;

import android.util.Log;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;

/**
 * The callback listener for getting the file from the cache so when we're trying to delete the page
 * we send the same object back
 */
class PSContentManagerClosure implements ICacheManager.CacheDaoListener{

    final BaseReaderPage page;
    final PSContentManager contentManager;

    PSContentManagerClosure(PSContentManager contentManager, BaseReaderPage page){
        this.contentManager = contentManager;
        this.page = page;
    }

    @Override
    public void success(CachedObject CachedObject) {
        contentManager.mContentDao.deletePage(page);
    }

    @Override
    public void failure(String message) {
        Log.d(PSContentManager.TAG,"Something went wrong when deleting a corrupted page");
        contentManager.mContentDao.deletePage(page);
    }
}
