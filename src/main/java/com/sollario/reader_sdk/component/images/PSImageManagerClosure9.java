package com.sollario.reader_sdk.component.images;

import android.text.TextUtils;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Listener to handle results of requesting content from local cache.
 */
class PSImageManagerClosure9 implements ICacheManager.CacheDaoListener {

    final PSImageManager imageManager;
    final String url;
    final IContentManager.IContentListener imageContentListener;
    final ImageOptions options;
    final IContentManager.IContentListener contentListener;

    PSImageManagerClosure9(PSImageManager imageManager, String url, ImageOptions options, IContentManager.IContentListener listener, IContentManager.IContentListener imageContentListener) {
        this.imageManager = imageManager;
        this.url = url;
        this.options = options;
        this.contentListener = listener;
        this.imageContentListener = imageContentListener;
    }

    /**
     * Succeeded in querying cache.
     */
    @Override
    public void success(CachedObject cachedImageObject) {
        if (cachedImageObject != null) {
            try {
                if (cachedImageObject.isExpired() && !cachedImageObject.isFromZip()) {
                    imageManager.mReaderManager.getContentManager().getImage(url, new ContentOptions(options), this.contentListener);
                    return;
                }
                cachedImageObject.setIsFromCache(true);
                if (cachedImageObject.data != null) {
                    ByteContent bytes = new ByteContent(cachedImageObject);
                    this.contentListener.deliverContent(bytes);
                    return;
                } else if (!TextUtils.isEmpty(cachedImageObject.getDirPath())) {
                    cachedImageObject.data = imageManager.mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedImageObject);
                    if (cachedImageObject.data != null) {
                        ByteContent bytes = new ByteContent(cachedImageObject);
                        this.contentListener.deliverContent(bytes);
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (this.imageContentListener != null)
                    this.imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSImageManager.TAG, ex));
            }
        }

        //No usable item in cache - go get the content
        imageManager.mReaderManager.getContentManager().getImage(url, new ContentOptions(options), this.contentListener);
    }

    /**
     * Failed to query cache.
     */
    @Override
    public void failure(String failureReason) {
        imageManager.mReaderManager.getContentManager().getImage(url, new ContentOptions(options), this.contentListener);
    }

}
