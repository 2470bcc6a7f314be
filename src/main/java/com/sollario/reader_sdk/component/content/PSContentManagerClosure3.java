package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;

class PSContentManagerClosure3 implements IDownloadsManager.IDownloaderListener {

    final PSContentManager contentManager;

    PSContentManagerClosure3(PSContentManager contentManager){
        this.contentManager = contentManager;
    }

    @Override
    public void downloadComplete(String requestId, CachedObject CachedObject, GenericRequest<?> Request) {
        try{
            Feed feed = new Feed(CachedObject);
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
            if(contentListener != null){
                contentListener.deliverContent(feed);
            }
            contentManager.removeContentListener(requestId, this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void failed(String requestId, GenericRequest<?> mRequest, final ContentException exception) {
        try{
            IContentManager.IContentListener contentListener = contentManager.getDownloadListener(requestId, this);
            if(contentListener != null){
                contentListener.failed(exception);
            }
            contentManager.mDownloadsManager.cancelDownload(requestId);
            contentManager.removeContentListener(requestId, this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
